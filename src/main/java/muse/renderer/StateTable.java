/*
 * Turns CSV rows of (level, symbol, action) into a lookup table, then walks that table one symbol
 * at a time. load builds row 0 for level-0 symbols plus one extra row per distinct positive level.
 * It also keeps every row in entries so that getPairsFor can search by action. Callers reset
 * before each encoding, then feed symbols through step, which may switch into a level's row and
 * back out again; state and inSub carry this position between calls.
 */
package muse.renderer;

import java.io.InputStream;

import muse.util.csv.CsvTextReader;

public class StateTable
{
    private final int maxDepth = 5;
    /**
     * Every symbol and level number must be below 512, the width of each table row.
     */
    private final int tableWidth = 512;
    private int[][] table;
    private int[] levels;
    private int state = 0;
    private boolean inSub = false;
    private int[][] entries;

    public StateTable(final InputStream inFile)
    {
        levels = new int[maxDepth];
        load(inFile);
    }

    public void load(final InputStream inFile)
    {
        // Each non-empty row must begin with three integer columns, or Integer.parseInt throws
        // NumberFormatException.
        CsvTextReader reader = new CsvTextReader(inFile, (byte) 0, "#");
        reader.load();
        final String[][] descriptions = reader.getRows();
        int entryCount = 0;
        // Counts the non-empty rows first so that entries can be sized exactly, then parses them.
        for (int i = 0; i < descriptions.length; i++)
        {
            if (descriptions[i].length > 0)
            {
                entryCount++;
            }
        }
        entries = new int[entryCount][];
        int count = 0;
        for (int i = 0; i < descriptions.length; i++)
        {
            if (descriptions[i].length > 0)
            {
                entries[count] = new int[3];
                entries[count][0] = Integer.parseInt(descriptions[i][0]);
                entries[count][1] = Integer.parseInt(descriptions[i][1]);
                entries[count][2] = Integer.parseInt(descriptions[i][2]);
                count++;
            }
        }
        int depth = 0;
        for (int i = 0; i < descriptions.length; i++)
        {
            if (descriptions[i].length == 0)
            {
                continue;
            }
            // Positive first columns are levels; each distinct level takes the next free slot in
            // levels, in order of first appearance. Unused zero slots never match, because only
            // positive values are compared.
            if (Integer.parseInt(descriptions[i][0]) > 0)
            {
                boolean added = false;
                for (int j = 0; j < levels.length; j++)
                {
                    if (levels[j] == Integer.parseInt(descriptions[i][0]))
                    {
                        added = true;
                        break;
                    }
                }
                if (!added)
                {
                    levels[depth] = Integer.parseInt(descriptions[i][0]);
                    depth++;
                }
            }
        }
        // Builds row 0 plus one row per level, with every cell set to -1 to mean no entry. With
        // rows (0,10,7), (3,20,9) and (4,20,12), the levels are 3 and 4 and the table has three
        // rows.
        table = new int[depth + 1][tableWidth];
        for (int j = 0; j < table.length; j++)
        {
            for (int i = 0; i < table[j].length; i++)
            {
                table[j][i] = -1;
            }
        }
        for (int i = 0; i < descriptions.length; i++)
        {
            if (descriptions[i].length == 0)
            {
                continue;
            }
            if (Integer.parseInt(descriptions[i][0]) > 0)
            {
                int start = 0;
                for (int j = 0; j < levels.length; j++)
                {
                    if (Integer.parseInt(descriptions[i][0]) == levels[j])
                    {
                        start = j + 1;
                        break;
                    }
                }
                // Row 0 maps a level number to its row index, and that row maps the symbol to the
                // action. In the example, table[0][3]=1, table[1][20]=9, table[0][4]=2,
                // table[2][20]=12 and table[0][10]=7.
                table[0][Integer.parseInt(descriptions[i][0])] = start;
                table[start][Integer.parseInt(descriptions[i][1])] = Integer.parseInt(descriptions[i][2]);
            }
            else
            {
                table[0][Integer.parseInt(descriptions[i][1])] = Integer.parseInt(descriptions[i][2]);
            }
        }
    }

    /**
     * reset() call this when attempting to begin reading an operation encoding
     */
    public void reset()
    {
        inSub = false;
        state = 0;
    }

    /**
     * step() call this per-symbol during the reading of an operation encoding
     *
     * @param index The symbol being read.
     * @param isInTable Whether or not this symbol is in the Operation table.
     * @return the operation being fed
     */
    public int step(final int index, final boolean isInTable)
    {
        int dest = 0;
        if (isInTable)
        {
            // Outside a level, a row-0 value from 0 to maxDepth (other than -1) is read as a row
            // index: the walk enters that row and looks up the same symbol there. In the example,
            // step(3, true) moves to row 1 and returns table[1][3], which is -1; a following
            // step(20, true) then returns 9.
            if (!inSub)
            {
                dest = table[state][index];
                if (dest <= maxDepth && dest != -1)
                {
                    inSub = true;
                    state = dest;
                    dest = table[state][index];
                }
            }
            else
            {
                dest = table[state][index];
            }
        }
        else
        {
            // A symbol that is not in the table leaves the level when row 0 maps it to the current
            // row, and 0 is returned; step(3, false) while in row 1 is an example. Otherwise the
            // current row is looked up as usual.
            if (inSub)
            {
                if (table[0][index] == state)
                {
                    inSub = false;
                    state = 0;
                }
                else
                {
                    dest = table[state][index];
                }
            }
            else
            {
                dest = table[state][index];
            }
        }
        // An unmapped symbol gives -1.
        return dest;
    }

    /**
     * Sets an entry of the current state's row.
     */
    public void setEntry(int indexOfIn, int indexOfOut)
    {
        table[state][indexOfIn] = indexOfOut;
    }

    /**
     * Returns the (level, symbol) pairs that lead to the requested action, or null if none do.
     */
    public int[][] getPairsFor(final int requestedAction)
    {
        // Counts first so the result array is sized exactly, then copies the level and symbol of
        // each matching entry in file order.
        int numThatMatch = 0;
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i][2] == requestedAction)
            {
                numThatMatch++;
            }
        }
        if (numThatMatch > 0)
        {
            final int[][] matchArray = new int[numThatMatch][];
            int count = 0;
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i][2] == requestedAction)
                {
                    matchArray[count] = new int[2];
                    matchArray[count][0] = entries[i][0];
                    matchArray[count][1] = entries[i][1];
                    count++;
                }
            }
            return matchArray;
        }
        return null;
    }
}
