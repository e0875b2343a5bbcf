/*
 * Constant type names and mode numbers for path tasks, and PathFinder's getName returns
 * TYPE_GET_PATH.
 */
package muse.server.a.path;

public final class PathTypes
{
	// The different types
	public final static String TYPE_NAVIGATE="NAVIGATE";
	public final static String TYPE_GOTO="GOTO";
	public final static String TYPE_DETOUR="DETOUR";
	public final static String TYPE_GET_PATH="GetPath";
	public final static int MODE_LINE=0;
	public final static int MODE_ROUTE=1;
	public final static int MODE_WAYPOINT=2;
}
