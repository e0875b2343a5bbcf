/*
 * Holds a primary and a secondary short plus a label on a CONTROL event. It overrides neither
 * write nor read, so the inherited stream form carries only the type and eventTime; primary,
 * secondary and label are not sent.
 */
package muse.entity.event;

/** The ControlEvent carries a primary and a secondary value and a label. */

public class ControlEvent extends Event {


  public static final short SUBTYPE_1 = 1;

  public static final short SUBTYPE_2 = 2;

  public static final short SUBTYPE_3 = 3;

  public static final short SUBTYPE_4 = 4;

  public static final short SUBTYPE_5 = 5;

  public static final short SUBTYPE_6 = 6;

  public static final short SUBTYPE_7 = 7;

  public static final short SUBTYPE_13 = 13;
  public static final short SUBTYPE_14 = 14;
  public static final short SUBTYPE_17 = 17;
  public static final short SUBTYPE_18 = 18;
  public static final short SUBTYPE_19 = 19;

  public static final short SUBTYPE_15 = 15;
  public static final short SUBTYPE_16 = 16;


    /**
     * The values are transient and never written, so they are only seen locally.
     */
    public transient short primary;
    public transient short secondary;




    public transient String label;




    public ControlEvent(boolean isServerSide) {
        super(CONTROL, isServerSide);
    }




    /**
     * Changes only primary and leaves secondary as it was.
     */
    public void setPrimary(short primary) {

        this.primary = primary;
    }




    public void setValues(short primary, short secondary) {

        this.primary = primary;
        this.secondary = secondary;
    }




    /**
     * Returns a fixed 10, not the CONTROL code (4) held in type.
     */
    public final int getType() {
        return 10;
    }


}
