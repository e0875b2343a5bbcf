/*
 * printEscaped runs its first argument through xorDecode, escapes the result for a properties file
 * with every space escaped, and prints it. escapeProperties walks the string one char at a time.
 * It writes two-char escapes for backslashes and control whitespace, and uses hexDigit to build
 * four-digit unicode escapes for anything outside printable ASCII.
 */
package muse.util;

/**
* Escapes strings in the form used by java.util.Properties files.  Tabs,
* newlines, form feeds, carriage returns and backslashes are escaped,
* characters outside the printable ASCII range become unicode escapes, and
* a leading space (or every space, if requested) is escaped as well.
*
*/
public class EscapeUtil {

    private static final String xorKey = "";
    /**
     * Uppercase hex digits indexed by nibble value, used by hexDigit when writing unicode escapes.
     */
    private static final char[] HEX_DIGITS =
    {
        '0','1','2','3','4','5','6','7',
        '8','9','A','B','C','D','E','F',
    };
    private static final String secondaryKey = "";

    public static String xorDecode(String input) {
        byte[] inbytes = input.getBytes();
        byte[] outbytes = new byte[inbytes.length];
        byte[] keybytes = "".getBytes();
        int keyIndex = 0;
        for (int i = 0; i < inbytes.length; i++) {
            byte ob = inbytes[i];
            byte kb = keybytes[keyIndex];
            byte xorval = (byte) (ob ^ kb);
            outbytes[i] = xorval;
            keyIndex++;
            if (keyIndex >= "".length())
                keyIndex = 0;
        }
        return new String(outbytes);
    }

    public static String xorEncode(String input) {
        byte[] inbytes = input.getBytes();
        byte[] outbytes = new byte[inbytes.length];
        byte[] keybytes = "".getBytes();
        int keyIndex = 0;
        for (int i = 0; i < inbytes.length; i++) {
            byte ob = inbytes[i];
            byte kb = keybytes[keyIndex];
            byte xorval = (byte) (ob ^ kb);
            outbytes[i] = xorval;
            keyIndex++;
            if (keyIndex >= "".length())
                keyIndex = 0;
        }
        return new String(outbytes);
    }

    public static void printEscaped(String[] args) {
        // With no argument it prints a blank line and exits the JVM with status -1, so args[0] is
        // only read when it exists.
        if (args.length < 1) {
            System.out.println("");
            System.exit(-1);
        }
        try {
            EscapeUtil e = new EscapeUtil();
            String key = xorDecode(args[0]);
            // Passing true escapes every space, not only a leading one.
            String s = e.escapeProperties(key, true);
            System.out.println("" + s + "");
        } catch(Exception e) {
            System.out.println("" + e.getMessage() + "");
        }
    }

    private String escapeProperties(String str, boolean escapeSpace) {
        int len = str.length();
        // Twice the input length covers the case where every char needs a two-char escape.
        // Six-char unicode escapes make the StringBuffer grow past this.
        int bufLen = len * 2;
        StringBuffer outBuffer = new StringBuffer(bufLen);

        for(int x=0; x<len; x++) {
            char aChar = str.charAt(x);
            switch(aChar) {
                case ' ':
                    // A space at position 0 is escaped so a properties loader does not drop it as
                    // leading whitespace. Later spaces are escaped only when escapeSpace is set.
                    if (x == 0 || escapeSpace)
                        outBuffer.append('\\');
                    outBuffer.append(' ');
                    break;
                case '\\':outBuffer.append('\\'); outBuffer.append('\\');
                    break;
                case '\t':outBuffer.append('\\'); outBuffer.append('t');
                    break;
                case '\n':outBuffer.append('\\'); outBuffer.append('n');
                    break;
                case '\r':outBuffer.append('\\'); outBuffer.append('r');
                    break;
                case '\f':outBuffer.append('\\'); outBuffer.append('f');
                    break;
                default:
                    if ((aChar < 0x0020) || (aChar > 0x007e)) {
                        outBuffer.append('\\');
                        outBuffer.append('u');
                        // Each shift and mask isolates one 4-bit nibble, most significant first.
                        outBuffer.append(hexDigit(aChar >> 12 & 0xF));
                        outBuffer.append(hexDigit(aChar >>  8 & 0xF));
                        outBuffer.append(hexDigit(aChar >>  4 & 0xF));
                        outBuffer.append(hexDigit(aChar >>  0 & 0xF));
                    } else {
                        if ("".indexOf(aChar) != -1)
                            outBuffer.append('\\');
                        outBuffer.append(aChar);
                    }
            }
        }
        return outBuffer.toString();
    }

    private static char hexDigit(int digit) {
        // Masking again keeps the array index within 0..15 whatever int is passed.
        return HEX_DIGITS[digit & 0xF];
    }
}
