/*
 * Defines integer codes for keys, mouse buttons and joystick controls, plus flag constants that
 * sit above every code. Codes 8 to 127 equal the ASCII value of the character they name. Keypad,
 * navigation, function, lock and modifier keys run from 256 to 321, mouse inputs from 350 to 354
 * and joystick inputs from 361 to 376. The largest code, 376, stays below the lowest flag bit,
 * 65536, so combining a code with CTRL_MASK, SHIFT_MASK or isChar leaves the code's own bits
 * unchanged.
 */
package muse.jni.dmgl;

/**
 * Interface fields are implicitly public static final, so a class that implements this interface
 * can use every constant here without qualifying it.
 */
public interface DmglKeys {
    /**
     * Bit 16 (0x10000). Ctrl+A as JVK_A | CTRL_MASK is 65 + 65536 = 65601, and 65601 & CTRL_MASK
     * is nonzero, which tests the flag.
     */
    final static int CTRL_MASK = 65536;
    /**
     * Bit 17 (0x20000), one above CTRL_MASK, so both flags can be set at once: JVK_A | CTRL_MASK |
     * SHIFT_MASK = 65 + 65536 + 131072 = 196673.
     */
    final static int SHIFT_MASK = 131072;
    /**
     * Bit 30 (0x40000000). The sign bit stays clear, so a code carrying only this flag is still a
     * positive int.
     */
    final static int isChar = 1073741824;
    /**
     * The bitwise complement of isChar: every bit set except bit 30, which makes the int negative.
     * ANDing with it clears isChar and keeps everything else, e.g. (JVK_a | isChar) = 1073741921,
     * and 1073741921 & CHAR_MASK = 97.
     */
    final static int CHAR_MASK = -1073741825;
    /**
     * These are the plain ints 1 and 0, outside the flag bits. Being ints, they cannot be passed
     * where a boolean parameter is required without a comparison.
     */
    final static int REPEAT = 1;
    final static int NO_REPEAT = 0;
    /**
     * From here through JVK_DELETE each value is the ASCII code of the named key or character, so
     * the char '\b' equals JVK_BACK_SPACE (8) and 'A' equals JVK_A (65).
     */
    final static int JVK_BACK_SPACE = 8;
    final static int JVK_TAB = 9;
    final static int JVK_CLEAR = 12;
    /**
     * JVK_ENTER and JVK_RETURN both hold 13. Java rejects duplicate case labels, so a switch over
     * these codes can list only one of the two.
     */
    final static int JVK_ENTER = 13;
    final static int JVK_RETURN = 13;
    final static int JVK_PAUSE = 19;
    final static int JVK_ESCAPE = 27;
    final static int JVK_SPACE = 32;
    final static int JVK_EXCLAIM = 33;
    final static int JVK_DBL_QUOTE = 34;
    final static int JVK_HASH = 35;
    final static int JVK_DOLLAR = 36;
    final static int JVK_AMPERSAND = 38;
    final static int JVK_QUOTE = 39;
    final static int JVK_LEFTPAREN = 40;
    final static int JVK_RIGHTPAREN = 41;
    final static int JVK_ASTERISK = 42;
    final static int JVK_PLUS = 43;
    final static int JVK_COMMA = 44;
    final static int JVK_MINUS = 45;
    final static int JVK_PERIOD = 46;
    final static int JVK_SLASH = 47;
    final static int JVK_0 = 48;
    final static int JVK_1 = 49;
    final static int JVK_2 = 50;
    final static int JVK_3 = 51;
    final static int JVK_4 = 52;
    final static int JVK_5 = 53;
    final static int JVK_6 = 54;
    final static int JVK_7 = 55;
    final static int JVK_8 = 56;
    final static int JVK_9 = 57;
    final static int JVK_COLON = 58;
    final static int JVK_SEMICOLON = 59;
    final static int JVK_LESS = 60;
    final static int JVK_EQUALS = 61;
    final static int JVK_GREATER = 62;
    final static int JVK_QUESTION = 63;
    final static int JVK_AT = 64;
    /**
     * Upper- and lower-case letters are separate codes, always 32 apart: JVK_a - JVK_A = 97 - 65 =
     * 32.
     */
    final static int JVK_A = 65;
    final static int JVK_B = 66;
    final static int JVK_C = 67;
    final static int JVK_D = 68;
    final static int JVK_E = 69;
    final static int JVK_F = 70;
    final static int JVK_G = 71;
    final static int JVK_H = 72;
    final static int JVK_I = 73;
    final static int JVK_J = 74;
    final static int JVK_K = 75;
    final static int JVK_L = 76;
    final static int JVK_M = 77;
    final static int JVK_N = 78;
    final static int JVK_O = 79;
    final static int JVK_P = 80;
    final static int JVK_Q = 81;
    final static int JVK_R = 82;
    final static int JVK_S = 83;
    final static int JVK_T = 84;
    final static int JVK_U = 85;
    final static int JVK_V = 86;
    final static int JVK_W = 87;
    final static int JVK_X = 88;
    final static int JVK_Y = 89;
    final static int JVK_Z = 90;
    final static int JVK_LEFT_BRACKET = 91;
    final static int JVK_BACK_SLASH = 92;
    final static int JVK_RIGHT_BRACKET = 93;
    final static int JVK_CARET = 94;
    final static int JVK_UNDERSCORE = 95;
    final static int JVK_BACK_QUOTE = 96;
    final static int JVK_a = 97;
    final static int JVK_b = 98;
    final static int JVK_c = 99;
    final static int JVK_d = 100;
    final static int JVK_e = 101;
    final static int JVK_f = 102;
    final static int JVK_g = 103;
    final static int JVK_h = 104;
    final static int JVK_i = 105;
    final static int JVK_j = 106;
    final static int JVK_k = 107;
    final static int JVK_l = 108;
    final static int JVK_m = 109;
    final static int JVK_n = 110;
    final static int JVK_o = 111;
    final static int JVK_p = 112;
    final static int JVK_q = 113;
    final static int JVK_r = 114;
    final static int JVK_s = 115;
    final static int JVK_t = 116;
    final static int JVK_u = 117;
    final static int JVK_v = 118;
    final static int JVK_w = 119;
    final static int JVK_x = 120;
    final static int JVK_y = 121;
    final static int JVK_z = 122;
    /**
     * DELETE (127) is the last ASCII-valued code. Every later code starts at 256, above any
     * single-byte value, so none can clash with a byte-sized character code.
     */
    final static int JVK_DELETE = 127;
    /**
     * Keypad digits are consecutive, so JVK_NUMPAD0 + n gives digit n for n from 0 to 9, e.g. 256
     * + 7 = 263 = JVK_NUMPAD7.
     */
    final static int JVK_NUMPAD0 = 256;
    final static int JVK_NUMPAD1 = 257;
    final static int JVK_NUMPAD2 = 258;
    final static int JVK_NUMPAD3 = 259;
    final static int JVK_NUMPAD4 = 260;
    final static int JVK_NUMPAD5 = 261;
    final static int JVK_NUMPAD6 = 262;
    final static int JVK_NUMPAD7 = 263;
    final static int JVK_NUMPAD8 = 264;
    final static int JVK_NUMPAD9 = 265;
    final static int JVK_NUMPAD_PERIOD = 266;
    final static int JVK_NUMPAD_DIVIDE = 267;
    final static int JVK_NUMPAD_MULTIPLY = 268;
    final static int JVK_NUMPAD_MINUS = 269;
    final static int JVK_NUMPAD_PLUS = 270;
    final static int JVK_NUMPAD_ENTER = 271;
    final static int JVK_NUMPAD_EQUALS = 272;
    /**
     * The arrow, insert, home, end and page keys take the consecutive codes 273 to 281.
     */
    final static int JVK_UP = 273;
    final static int JVK_DOWN = 274;
    final static int JVK_RIGHT = 275;
    final static int JVK_LEFT = 276;
    final static int JVK_INSERT = 277;
    final static int JVK_HOME = 278;
    final static int JVK_END = 279;
    final static int JVK_PAGE_UP = 280;
    final static int JVK_PAGE_DOWN = 281;
    /**
     * F1 to F15 are consecutive, so function key n is JVK_F1 + (n - 1), e.g. F12 = 282 + 11 = 293.
     */
    final static int JVK_F1 = 282;
    final static int JVK_F2 = 283;
    final static int JVK_F3 = 284;
    final static int JVK_F4 = 285;
    final static int JVK_F5 = 286;
    final static int JVK_F6 = 287;
    final static int JVK_F7 = 288;
    final static int JVK_F8 = 289;
    final static int JVK_F9 = 290;
    final static int JVK_F10 = 291;
    final static int JVK_F11 = 292;
    final static int JVK_F12 = 293;
    final static int JVK_F13 = 294;
    final static int JVK_F14 = 295;
    final static int JVK_F15 = 296;
    /**
     * Lock and modifier keys have their own codes, separate from the CTRL_MASK and SHIFT_MASK flag
     * bits. Left and right sides are distinct codes, so testing for either shift key means
     * checking both 303 and 304.
     */
    final static int JVK_NUM_LOCK = 300;
    final static int JVK_CAPS_LOCK = 301;
    final static int JVK_SCROLL_LOCK = 302;
    final static int JVK_RSHIFT = 303;
    final static int JVK_LSHIFT = 304;
    final static int JVK_RCONTROL = 305;
    final static int JVK_LCONTROL = 306;
    final static int JVK_RALT = 307;
    final static int JVK_LALT = 308;
    final static int JVK_RMETA = 309;
    final static int JVK_LMETA = 310;
    final static int JVK_LSUPER = 311;
    final static int JVK_RSUPER = 312;
    final static int JVK_MODE = 313;
    final static int JVK_COMPOSE = 314;
    final static int JVK_HELP = 315;
    final static int JVK_PRINTSCREEN = 316;
    final static int JVK_SYSREQ = 317;
    final static int JVK_BREAK = 318;
    final static int JVK_MENU = 319;
    final static int JVK_POWER = 320;
    final static int JVK_EURO = 321;
    /**
     * Mouse buttons and wheel steps share the key code space, so one int can identify a key or a
     * mouse input without any overlap.
     */
    final static int JVK_MOUSE_LEFT = 350;
    final static int JVK_MOUSE_MIDDLE = 351;
    final static int JVK_MOUSE_RIGHT = 352;
    final static int JVK_MOUSE_WHEEL_UP = 353;
    final static int JVK_MOUSE_WHEEL_DOWN = 354;
    /**
     * Joystick buttons 1 to 12 are consecutive, so button n is JVK_JS1_BUTTON1 + (n - 1), e.g.
     * button 10 = 361 + 9 = 370. The four hat directions follow at 373 to 376.
     */
    final static int JVK_JS1_BUTTON1 = 361;
    final static int JVK_JS1_BUTTON2 = 362;
    final static int JVK_JS1_BUTTON3 = 363;
    final static int JVK_JS1_BUTTON4 = 364;
    final static int JVK_JS1_BUTTON5 = 365;
    final static int JVK_JS1_BUTTON6 = 366;
    final static int JVK_JS1_BUTTON7 = 367;
    final static int JVK_JS1_BUTTON8 = 368;
    final static int JVK_JS1_BUTTON9 = 369;
    final static int JVK_JS1_BUTTON10 = 370;
    final static int JVK_JS1_BUTTON11 = 371;
    final static int JVK_JS1_BUTTON12 = 372;
    final static int JVK_JS1_HATUP = 373;
    final static int JVK_JS1_HATDOWN = 374;
    final static int JVK_JS1_HATRIGHT = 375;
    final static int JVK_JS1_HATLEFT = 376;
}
