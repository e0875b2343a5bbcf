/*
 * Program entry point that passes its arguments to the inherited launch(). It drops the last
 * argument when that argument names an existing file, and passes all arguments on otherwise.
 */
package media.prod.kvs.scripts;

import java.io.File;

import muse.util.Log;

public class Main extends muse.client.Main {
   private static final String defaultConfig = "media/prod/kvs/scripts/default.config";

   public static void main(String[] args) {
      boolean useDefault = false;
      File defaultFile = null;
      int i;
      // With no arguments, nothing is checked and the empty array goes to launch unchanged.
      if ((i = args.length) == 0) {
         useDefault = true;
      } else {
         String configPath;
         // Only the last argument is tested as a path. For example, {"-x", "game.config"} with
         // game.config present launches with {"-x"}, while a missing game.config launches with
         // both arguments.
         if (!(new File(configPath = args[i - 1])).exists()) {
            Log.logDebug((new StringBuffer()).append("Config file not found! file=").append(configPath).append(" Using default").toString());
            useDefault = true;
         }
      }

      if (useDefault) {
         defaultFile = new File("media/prod/kvs/scripts/default.config");
      }

      // When a config file was given, it is stripped from the arguments passed on
      String[] launchArgs;
      // The break leaves the labeled block before the assignment below, so the trimmed copy
      // survives. When useDefault is set, the loop is skipped and args is passed through as it is.
      label35: {
         if (!useDefault) {
            launchArgs = new String[args.length - 1];
            i = 0;

            while(true) {
               if (i >= launchArgs.length) {
                  break label35;
               }

               launchArgs[i] = args[i];
               ++i;
            }
         }

         launchArgs = args;
      }

      launch(launchArgs);
   }
}
