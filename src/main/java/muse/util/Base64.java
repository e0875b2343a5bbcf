package muse.util;

/**
 * Class provides static methods for encoding
 * raw byte arrays into an array of ASCII characters and decoding them back.
 * This is done using the Base-64 technique.
 */
public class Base64 {

    /** Encoding table */
    private static char[] ENCODE_TABLE =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    //  0...63                                                                  64

    /** Decoding table */
    private static byte[] DECODE_TABLE = new byte[ 256 ];
    static {
	// Fill all decoding bytes with a -1 character.
	for( int i = 0; i < 256; i++ ) { DECODE_TABLE[ i ] = -1; }
	DECODE_TABLE['A'] = 0;
	DECODE_TABLE['B'] = 1;
	DECODE_TABLE['C'] = 2;
	DECODE_TABLE['D'] = 3;
	DECODE_TABLE['E'] = 4;
	DECODE_TABLE['F'] = 5;
	DECODE_TABLE['G'] = 6;
	DECODE_TABLE['H'] = 7;
	DECODE_TABLE['I'] = 8;
	DECODE_TABLE['J'] = 9;
	DECODE_TABLE['K'] = 10;
	DECODE_TABLE['L'] = 11;
	DECODE_TABLE['M'] = 12;
	DECODE_TABLE['N'] = 13;
	DECODE_TABLE['O'] = 14;
	DECODE_TABLE['P'] = 15;
	DECODE_TABLE['Q'] = 16;
	DECODE_TABLE['R'] = 17;
	DECODE_TABLE['S'] = 18;
	DECODE_TABLE['T'] = 19;
	DECODE_TABLE['U'] = 20;
	DECODE_TABLE['V'] = 21;
	DECODE_TABLE['W'] = 22;
	DECODE_TABLE['X'] = 23;
	DECODE_TABLE['Y'] = 24;
	DECODE_TABLE['Z'] = 25;
	DECODE_TABLE['a'] = 26;
	DECODE_TABLE['b'] = 27;
	DECODE_TABLE['c'] = 28;
	DECODE_TABLE['d'] = 29;
	DECODE_TABLE['e'] = 30;
	DECODE_TABLE['f'] = 31;
	DECODE_TABLE['g'] = 32;
	DECODE_TABLE['h'] = 33;
	DECODE_TABLE['i'] = 34;
	DECODE_TABLE['j'] = 35;
	DECODE_TABLE['k'] = 36;
	DECODE_TABLE['l'] = 37;
	DECODE_TABLE['m'] = 38;
	DECODE_TABLE['n'] = 39;
	DECODE_TABLE['o'] = 40;
	DECODE_TABLE['p'] = 41;
	DECODE_TABLE['q'] = 42;
	DECODE_TABLE['r'] = 43;
	DECODE_TABLE['s'] = 44;
	DECODE_TABLE['t'] = 45;
	DECODE_TABLE['u'] = 46;
	DECODE_TABLE['v'] = 47;
	DECODE_TABLE['w'] = 48;
	DECODE_TABLE['x'] = 49;
	DECODE_TABLE['y'] = 50;
	DECODE_TABLE['z'] = 51;
	DECODE_TABLE['0'] = 52;
	DECODE_TABLE['1'] = 53;
	DECODE_TABLE['2'] = 54;
	DECODE_TABLE['3'] = 55;
	DECODE_TABLE['4'] = 56;
	DECODE_TABLE['5'] = 57;
	DECODE_TABLE['6'] = 58;
	DECODE_TABLE['7'] = 59;
	DECODE_TABLE['8'] = 60;
	DECODE_TABLE['9'] = 61;
	DECODE_TABLE['+'] = 62;
	DECODE_TABLE['/'] = 63;
	// Note that the '=' padding character is always treated as a -1
    }

    public static int encode( byte[] in, int len, char[] out ) {
	int encodeLen = ((len + 2) / 3 ) * 4;  // works, note Java int truncation as free ceiling function
	if( out.length < encodeLen ) {
	    DebugLog.warnWithException( "Base64[encode]: 'out' array is not big enough!", new Throwable() );
	    return -1;
	}
	int i = 0, j = 0;
	while( i < len ) {
	    boolean multi1 = false, multi2 = false;
	    int u = (in[i] & 0xFF) << 8;
	    if( i + 1 < len ) {
		u |= (in[i + 1] & 0xFF);
		multi1 = true;
	    }
	    u <<= 8;
	    if( i + 2 < len ) {
		u |= (in[i + 2] & 0xFF);
		multi2 = true;
	    }
	    out[j + 3] = ENCODE_TABLE[multi2 ? u & 0x3F : 64];
	    u >>= 6;
	    out[j + 2] = ENCODE_TABLE[multi1 ? u & 0x3F : 64];
	    u >>= 6;
	    out[j + 1] = ENCODE_TABLE[u & 0x3F];
	    u >>= 6;
	    out[j + 0] = ENCODE_TABLE[u & 0x3F];
	    i += 3;
	    j += 4;
	}
	return encodeLen;
    }

    public static int decode( char[] in, int len, byte[] out ) {
	int decodeLen = ((len + 3) / 4) * 3;
	if( len > 0 && in[len - 1] == '=' ) decodeLen--;
	if( len > 1 && in[len - 2] == '=' ) decodeLen--;
	if( out.length < decodeLen ) {
	    DebugLog.warnWithException( "Base64: 'out' array is to small!", new Throwable() );
	    return -1;
	}
	int shift = 0; // # of excess bits stored in accum
	int accum = 0; // excess bits
	int index = 0;
	for( int i = 0; i < len; i++ ) {
	    byte value = DECODE_TABLE[in[i] & 0xFF];
	    if( value >= 0 ) { // skip over non-code
		accum <<= 6; // bits shift up by 6 each time thru
		shift += 6; // loop, with new bits being put in
		accum |= value; // at the bottom.
		if( shift >= 8 ) { // whenever there are 8 or more shifted in,
		    shift -= 8; // write them out (from the top, leaving any
		    out[index++] = // excess at the bottom for next iteration.
			(byte) ((accum >> shift) & 0xff);
		}
	    }
	}
	if( index != decodeLen ) { System.out.println( "Possible error: index = " + index + " out.length = " + decodeLen ); }
	return decodeLen;
    }
    
    /** Test rig */
    public static final void main( String args[] ) {
	byte[] out1 = new byte[10000];
	char[] out2 = new char[10000];
	String tests = "Demo Rules";
	System.out.println( "Test 1: encoding = " + tests );
	int len = encode( tests.getBytes(), tests.length(), out2 );
	System.out.println( "Test 1: encoded length = " + len );
	System.out.println( "Test 1: encoded = " + new String( out2, 0, len ) );
	int outLen = decode( out2, len, out1 );
	System.out.println( "Test 1: result = :" + new String( out1, 0, outLen ) + ":" );
	String test2 = "424";
	System.out.println( "Test 2: encoding = " + test2 );
	len = encode( test2.getBytes(), test2.length(), out2 );
	System.out.println( "Test 2: encoded length = " + len );
	System.out.println( "Test 2: encoded = " + new String( out2, 0, len ) );
	outLen = decode( out2, len, out1 );
	System.out.println( "Test 2: result = :" + new String( out1, 0, outLen ) + ":" );
    }
    
}
