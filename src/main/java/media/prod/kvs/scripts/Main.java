package media.prod.kvs.scripts;

import java.io.File;

import muse.util.Log;

public class Main extends muse.client.Main {
   private static final String defaultConfig = "media/prod/kvs/scripts/default.config";

   /**
    * The last argument is taken as the config file. With no arguments, or when that path does not
    * exist, the default config is used.
    */
   public static void main(String[] var0) {
      boolean var1 = false;
      File var2 = null;
      int var3;
      if ((var3 = var0.length) == 0) {
         var1 = true;
      } else {
         String var5;
         if (!(new File(var5 = var0[var3 - 1])).exists()) {
            Log.logDebug((new StringBuffer()).append("Config file not found! file=").append(var5).append(" Using default").toString());
            var1 = true;
         }
      }

      if (var1) {
         var2 = new File("media/prod/kvs/scripts/default.config");
      }

      // When a config file was given, it is stripped from the arguments passed on
      String[] var4;
      label35: {
         if (!var1) {
            // Drops only the last argument, so {"-x", "my.config"} is launched as {"-x"}.
            var4 = new String[var0.length - 1];
            var3 = 0;

            while(true) {
               if (var3 >= var4.length) {
                  break label35;
               }

               var4[var3] = var0[var3];
               ++var3;
            }
         }

         var4 = var0;
      }

      launch(var4);
   }
}
