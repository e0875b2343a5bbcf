/*
 * Declares named short codes, each with a boxed Short counterpart built once, for use by other
 * protocol classes in the client. Fields in an interface are implicitly public, static and final,
 * so any class that implements or names this interface shares the same values.
 */
package muse.client.protocol;

/**
 * <p>Interface containing protocol codes</p>
 */
public interface ProtocolCodes {
  public final short code24 = 24;

    public final short code16 = 16;
    /**
     * Each boxed constant is a single instance made when the interface is first initialized. Code
     * that needs an object, such as a collection key, can use it without boxing again. Because
     * each comes from new Short, compare boxed values with equals rather than ==.
     */
    public final Short codeBox16  = new Short(code16);
    public final short code32 = 32;
    public final Short codeBox32 =new  Short(code32);
    public final short code48 = 48;
    public final Short codeBox48 =new  Short(code48);
    public final short code64 = 64;
    public final Short codeBox64 =new  Short(code64);
    public final short code80 = 80;
    public final Short codeBox80 =new  Short(code80);
    public final short code96 = 96;
    public final Short codeBox96 =new  Short(code96);
    public final short code112 = 112;
    public final Short codeBox112 =new  Short(code112);
    public final short code17 = 17;
    public final short code33 = 33;
    public final short code34 = 34;
    public final short code35 = 35;
    public final short code49 = 49;
    public final short code65 = 65;
    public final short code81 = 81;
    public final short code82 = 82;
    public final short code83 = 83;
    public final short code85 = 85;
    public final short code86 = 86;
    public final short code87 = 87;
    public final short code88 = 88;
    public final short code89 = 89;
    public final short code97 = 97;
    public final short code98 = 98;
    public final short code99 = 99;
    public final short code113 = 113;
    public final short code114 = 114;
    public final short code115 = 115;
    public final short code116 = 116;
    public final short code117 = 117;
    public final short code118 = 118;
    /**
     * These boxed values mirror the short codes declared just above, one for each, and keep the
     * same numbers.
     */
    public final Short codeBox17 = new Short(code17);
    public final Short codeBox33 = new Short(code33);
    public final Short codeBox34 = new Short(code34);
    public final Short codeBox35 = new Short(code35);
    public final Short codeBox49 = new Short(code49);
    public final Short codeBox65 = new Short(code65);
    public final Short codeBox81 = new Short(code81);
    public final Short codeBox82 = new Short(code82);
    public final Short codeBox83 = new Short(code83);
    public final Short codeBox85 = new Short(code85);
    public final Short codeBox86 = new Short(code86);
    public final Short codeBox87 = new Short(code87);
    public final Short codeBox88 = new Short(code88);
    public final Short codeBox89 = new Short(code89);
    public final Short codeBox97 = new Short(code97);
    public final Short codeBox98 = new Short(code98);
    public final Short codeBox99 = new Short(code99);
    public final Short codeBox113 = new Short(code113);
    public final Short codeBox114 = new Short(code114);
    public final Short codeBox115 = new Short(code115);
    public final Short codeBox116 = new Short(code116);
    public final Short codeBox117 = new Short(code117);
    public final Short codeBox118 = new Short(code118);
}
