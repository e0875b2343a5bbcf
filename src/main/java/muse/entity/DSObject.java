/*
 * Holds one named value tagged by a type. getString returns the text only while the type is
 * STRING, and an empty string for NONE. set(String) is the only setter that changes the type, so
 * after set(int) or set(float) alone getString still returns an empty string.
 */
package muse.entity;

public class DSObject
{
    public static final byte NONE = 0;
    public static final byte STRING = 1;
    public static final byte INT = 2;
    public static final byte REAL = 3;
    public static final byte ENTITY = 4;
    
    private String name;
    private byte type = NONE;
    
    String valStr;
    int valInt;
    float valReal;
    Entity valEntity;
    
    public DSObject(String name) {
        this.name = name;
    }
    
    public void set(String valStr) {
        this.valStr = valStr;
        this.type = STRING;
    }
    
    public void set(int valInt) {
        this.valInt = valInt;
    }
    
    public void set(float valReal) {
        this.valReal = valReal;
    }
    
    public String getString() {
        switch (type) {
        case NONE:
            return "";
        case STRING:
            return valStr;
        default:
            System.out.println("DSObject[getString]: Unknown type: " + type);
            return "";
        }
    }
}
