package muse.client.patch;

/**
 * A single patch command. Implementations carry out the command described by
 * their arguments and return a result code.
 */
public 
interface
PatchAction {
    
//##################################
//# Constants
//##################################
    // Strings:
    /** This is our "RollBack" file name.*/
    public static final String ROLLBACK_ARCHIVE_NAME= "patch_rollback.zip";
    /** Name of the substitution archive. */
    public final String SUBSTITUTION_ARCHIVE_NAME= "substitution.dmz";
    
    // Result codes.
    byte RESULT_OK= 0x00;
    byte RESULT_CODE_55= 0x37;
    byte RESULT_FAILED= 0x01;
    byte RESULT_CODE_2= 0x02;
    
    //----------------------------------
    int ARG_0= 0;
    int ARG_1= 1;
    int ARG_2= 2;
    int ARG_3= 3;
    int ARG_4= 4;
    int ARG_5= 5;
    int ARG_6= 6;
    int ARG_7= 7;
    int ARG_8= 8;
    int ARG_9= 9;
    int ARG_10= 10;
    
    //----------------------------------
    byte CODE_1= 0x01;
    byte CODE_2= 0x02;
    byte CODE_3= 0x03;
    byte CODE_4= 0x04;
    byte CODE_5= 0x05;
    byte CODE_6= 0x06;
    byte CODE_7= 0x07;
    byte CODE_8= 0x08;
    byte CODE_9= 0x09;
    byte CODE_10= 0x0A;
    byte CODE_11= 0x0B;
    byte CODE_12= 0x0C;
    byte CODE_13= 0x0D;
    /** Returned by PerformRestart when a restart was requested. */
    byte CODE_RESTART= 0x0E;
    byte CODE_15= 0x0F;
    byte CODE_16= 0x10;
    byte CODE_17= 0x11;
    byte CODE_18= 0x12;
    /** Highest code value above. */
    int CODE_MAX= 0x12;
    
    //-------------------------------------------------
	byte FLAG_1= 0x01;
	byte FLAG_2= 0x02;
	byte FLAG_3= 0x03;
	byte FLAG_4= 0x04;
	byte FLAG_5= 0x05;
	byte FLAG_6= 0x06;
	byte FLAG_7= 0x07;
	byte FLAG_8= 0x08;
	byte FLAG_9= 0x09;
	byte FLAG_10= 0x0A;
	byte FLAG_11= 0x0B;
	byte FLAG_12= 0x0C;
	byte FLAG_13= 0x0D;
    
//##################################
//# Messages
//##################################
    
    //============================================
    public byte
    performAction2(StringBuffer[] args, byte resultCode);

    
} //------------------  end interface PatchAction
