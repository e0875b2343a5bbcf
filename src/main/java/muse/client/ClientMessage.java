/*
 * Carries a message for the client to show: a type, a code, an optional name with arguments, and a
 * fallback text. The handler and the locale loader build these and pass them with a SHOW_MESSAGE
 * transition.
 */
package muse.client;

public class ClientMessage
{
   public static final int SEVERITY_INFO    = 1;
   public static final int SEVERITY_WARNING = 2;
   public static final int SEVERITY_NONE    = 0;

   /**
    * ACTION values are distinct powers of two, so they can be combined as bits; for example,
    * ACTION_SHOW | ACTION_EXIT gives 5.
    */
   public static final int ACTION_SHOW      = 1;
   public static final int ACTION_RETRY     = 2;
   public static final int ACTION_EXIT      = 4;
   public static final int ACTION_LOG       = 8;

   private int    type;
   private int    code;
   private String name;
   private String text;
   private Object args[];

   /**
    * Private, so instances come only from the two constructors below.
    */
   private ClientMessage()
   {
   }

   /**
    * Leaves the name and arguments null and uses a fixed generic text.
    */
   public ClientMessage(int type, int code)
   {
      this.type = type;
      this.code = code;
      this.name = null;
      this.args = null;
      this.text = "User Information!";
   }

   public ClientMessage(int type, int code, String name, Object args[], String text)
   {
      this.type = type;
      this.code = code;
      this.name = name;
      this.args = args;
      this.text = text;
   }

   public int getType()
   {
      return type;
   }

   public int getCode()
   {
      return code;
   }

   public String getName()
   {
      return name;
   }

   public String getText()
   {
      return text;
   }

   public Object[] getArgs()
   {
      return args;
   }
}
