/*
 * Turns a waypoint list into sector cells. Each waypoint that passes the type-flag test feeds the
 * NavCell of its leading id (start or end point, plus a link to the trailing id) and the NavCell
 * of its trailing id (trailing start or end). Cells updated exactly four times get their bounds
 * computed and are returned in `to` sorted by list index. The rest have their links cleared and
 * are left out.
 */
package muse.locale;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import muse.util.DebugLog;

public class QuadSectors {

  /**
   * Id-to-NavCell map shared by every call and emptied at the end of each build.
   */
  private static HashMap sectors = new HashMap();
  private static float[] scratch = new float[3];

  /**
   * Orders cells by ascending list index.
   */
  private static class SectorComparator implements Comparator
  {
    public int compare(final Object o1, final Object o2)
    {
      final NavCell info1 = (NavCell) o1;
      final NavCell info2 = (NavCell) o2;
      return (info1.getListIndex() - info2.getListIndex());
    }

    public boolean equals(final Object o)
    {
      return false;
    }
  }

  public static void buildSectors(final List from, final List to) {
    Waypoint wp;
    int i;
    Integer leadingID;
    Integer trailingID;
    NavCell info;
    NavCell trailingInfo;

    to.clear();

    for (i = 0; i < from.size(); ++i) {
      wp = (Waypoint) from.get(i);
      // Flag 2048 must be set and flag 128 clear.
      if (!wp.hasTypeFlag(128L) && wp.hasTypeFlag(2048L)) {
        wp.getPosition(scratch);
        leadingID = new Integer(wp.getLeadingID());
        trailingID = new Integer(wp.getTrailingID());

        info = (NavCell) sectors.get(leadingID);
        if (info == null) {
          info = new NavCell(leadingID);
          sectors.put(leadingID, info);
        }

        // Sequence 0 gives a start point and carries offsets and type flags; any other sequence
        // gives an end point.
        if (wp.getSequence() == 0) {
          info.setLeadingStart(scratch);
          info.setOffsetA(wp.getRacingOffset());
          info.setOffsetB(wp.getOvertakingOffset());
          info.setFlag(wp.getTypeFlags(), true);
        }
        else {
          info.setLeadingEnd(scratch);
        }
        info.addLinkIndex(trailingID);

        trailingInfo = (NavCell) sectors.get(trailingID);
        if (trailingInfo == null) {
          trailingInfo = new NavCell(trailingID);
          sectors.put(trailingID, trailingInfo);
        }

        if (wp.getSequence() == 0) {
          trailingInfo.setTrailingStart(scratch);
        }
        else {
          trailingInfo.setTrailingEnd(scratch);
        }
      }
    }

    for (Iterator infoIt = sectors.values().iterator(); infoIt.hasNext();)
    {
      info = (NavCell) infoIt.next();
      // Four updates are expected: the leading start and end plus the trailing start and end.
      if (info.getUpdateCount() != 4)
      {
        DebugLog.debugPrint(new StringBuffer()
          .append("Invalid sector - require 4 nodes but has: ")
          .append(info.getUpdateCount()).toString());

        info.clearLinks();
      }
      else
      {
        info.computeBounds(info.getOffsetA(), info.getOffsetB());
        to.add(info);
      }
    }

    Collections.sort(to, new SectorComparator());
    sectors.clear();
  }
  
}
