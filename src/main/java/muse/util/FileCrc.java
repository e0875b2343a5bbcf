package muse.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * FileCrc computes a 32-bit CRC for a file.
 * It can be used as simple command line utility.
 * <p>
 * The CRC is an unsigned 32-bit number.
 * It is packed into the least significant 32-bits of a long integer.
 * <p>
 * Example:
 * <pre>
 * // compute the CRC-32 value of the file named "image.bmp"
 * FileCrc fcrc = new FileCrc();
 * fcrc.computeCrc( "image.bmp" );
 * </pre>
 * <p>
 */
public class FileCrc {
  /** The input stream buffer size */
  private final int BUFFER_SIZE = 1024;

  /** The instance of the CRC32 to use for the computation */
  private CRC32 crc;

  /** The input stream CRC wrapper */
  private CheckedInputStream crcStream;

  /** The input stream buffer */
  private byte[] buffer;

  /**
   * Constructs a new FileCrc initializing the internal member variables.
   */
  public FileCrc() {
    // The CRC and buffer are reused by every call; computeCrc resets the CRC, so one instance
    // serves one file at a time.
    this.crc = new CRC32();
    this.buffer = new byte[ BUFFER_SIZE ];
  }

  /**
   * Computes the CRC-32 code of the file with the given filename.
   *
   * @param fileName the file name of the input file.
   * @return the 32-bit CRC code in the lower 32bit of the long return value.
   */
  public long computeCrc( String fileName )
      throws Exception {
    // reset the current crc value.
    this.crc.reset();

    // Open a file stream
    this.crcStream = new CheckedInputStream(
        new BufferedInputStream(
            new FileInputStream( fileName ) ), crc );

    try {
      // read all the data into the buffer
      while ( this.crcStream.read( this.buffer, 0, this.buffer.length ) >= 0 ) {
        /* nothing to do */
      }
    }
    finally {
      // close the stream
      this.crcStream.close();
      // The CRC is updated as bytes pass through the CheckedInputStream; what lands in the buffer is
      // ignored.
      this.crcStream = null;
    }

    // return the computed crc values
    return this.crc.getValue();
  } // computeCrc

  public static void main( String args[ ] ) {
    // check command line arguments
    if ( args.length < 1 ) {
      System.out.println( "Usage: QuickCRC filename" );
      System.exit( -1 );
    }

    // compute the CRC-32 code of the given file
    try {
      long crc = ( new FileCrc() ).computeCrc( args[ 0 ] );
      // Long.toHexString drops leading zeros, e.g. 0x0000ABCD prints as ABCD.
      System.out.println(
          "CRC of " + args[ 0 ] + " is " +
          Long.toHexString( crc ).toUpperCase() );
    }
    catch ( Exception e ) {
      // Failures are printed to standard output and main then returns normally, unlike the usage
      // error above.
      System.out.println( "Exception: " + e.getMessage() );
    }
  } // main
}
