/*
 * Packet type codes for the CDUPacket hierarchy, with bounds on the valid range. MIN_VALID_PACKET
 * equals the lowest code, ENTITY (3). MAX_VALID_PACKET (17) is one above the highest code,
 * RESOURCE_CONNECT (16). NO_CELL (-1) is a cell ID sentinel.
 */
package muse.net;

/**
 * CDUConstants Subset of the constants used in the CDUPacket Hierarchy
 */
public interface CDUConstants {
	public static final byte MIN_VALID_PACKET = 3;

	public static final byte ENTITY = 3;
	public static final byte BRAIN_ENTITY = 4;
	public static final byte RESOURCE_REQUEST = 5;
	public static final byte INTER_ENTITY = 6;
	public static final byte IMPORT = 7;
	public static final byte PROPERTY_CHANGE = 8; // trigger changes in property
													// database
	public static final byte RESOURCE = 9;
	public static final byte CONTROL = 10;
	public static final byte INVENTORY = 11;
	public static final byte SCONTROL = 12;
	public static final byte LOGIN = 13;
	public static final byte PATCH = 14;
	public static final byte CONNECT = 15;
	public static final byte RESOURCE_CONNECT = 16;

	public static final byte MAX_VALID_PACKET = 17;

	public static final int NO_CELL = -1;
}
