/*
 * Loads a locale's cells one index at a time through a LocaleCellIO reader. Each loaded cell is
 * written into the same array object as localeData.cellList, so it is visible through the
 * LocaleData too. unload() drops the held references.
 */
package muse.renderer;

import muse.entity.LocaleBody;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.util.DebugLog;
import muse.util.localeio.LocaleCellIO;

public final class CellLoader {
    private LocaleCellIO loader;
    private LocaleBody localeBody;
    private LocaleData localeData;
    private Cell[] cells;

    public CellLoader(LocaleBody localeBody, LocaleData localeData) {
        this.localeBody = localeBody;
        this.localeData = localeData;
        this.cells = localeData.cellList;
        
        this.loader = new LocaleCellIO();
    }
    
    public void unload() {
        DebugLog.debugPrint("CellLoader: unloading locale");

        localeBody = null;
        localeData = null;
        cells = null;
    }
    
    
    /**
     * Any exception is logged and turned into a null return, including a bad index or a call after
     * unload() has nulled the arrays. On success the cell is also kept in the shared array at
     * cellIndex.
     */
    public final Cell loadCell(int cellIndex) {
        try {
            cells[cellIndex] = loader.loadCell(localeData, cellIndex);         
            return cells[cellIndex];
        } catch (Exception e) {
            DebugLog.warnWithException("Error loading cell "+cellIndex, e);
        }
        return null;
    }
}
