/*
 * Loads a portal visibility file into normalized text, then parses one cell's block from it into
 * trees of Node2. These trees hang off that cell's portal visibility nodes. loadFile or setSource
 * must run first. readCellBlock moves between cells by using each portal's link as an index into
 * the cell array.
 */
package muse.bsp.compile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;

import muse.locale.Cell;
import muse.locale.Node2;
import muse.util.DebugLog;

/**
 * CellVisibility.</br>
 * </br>
 * The CellVisibility class is used to store portal visibility.
 */
class CellVisibility
{
	/**
	 * Normalized text with one entry per line; null means no data.
	 */
	private String source = null; 

	boolean setSource(String source)
	{
		this.source = source;
		return hasData();
	}

	/** Returns true if portal has visibility data */
	boolean hasData()
	{
		return (source != null);		
	}
	
	boolean loadFile(String filename)
	{
		// Cleared first, so a missing file or a failed read leaves hasData false.
		source = null;
		
		File file = new File(filename);
		if(!file.exists())
		{
			DebugLog.warn("CellVisibility: portal visibility list file does not exist: "+filename);
			return false;
		}
		BufferedReader in = null;
		try {
			source = "";
			
			in = new BufferedReader(new FileReader(file));
			
			String line = in.readLine();
			
			while (line != null) 
			{
				if (line.trim().length() == 0) {
					line = in.readLine();
					continue;
				}				
				if (line.trim().startsWith("#")) {
					line = in.readLine();
					continue;
				}
				
				/* If there is a comment, remove it 
				 */
				String cline = line.trim();
				int start = cline.indexOf("#");
				if (start != -1) {
					cline = cline.substring(0, start);
					cline = cline.trim();
				}
				
				/* Get rid of white spaces next to the cell tag */
				String value = "cell:";
				// Text before the tag and spaces around the name are dropped, so "  cell:Hall"
				// becomes "cell: Hall", the exact form readCellBlock matches.
				int index = cline.indexOf(value);
				if (index != -1) {					
					String name = cline.substring(index + value.length());
					name = name.trim();
					cline = "cell:" + " " + name;
				}
				
				source = source + cline + "\n";
				
				line = in.readLine();
			}				
			return true;
		}
		catch(Exception e){
			DebugLog.warnWithException("CellVisibility: error loading cell visibility file: "+filename, e);
		}
		finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) {}
			}
		}
		source = null;
		return false;		
	}
	
	
	void readCellBlock(Cell[] cell, int Index)
	{
		Cell tCell = cell[Index];
		BufferedReader in = new BufferedReader(new StringReader(source));

		String line;
		
		/* Check to see if we have a portal entry in this cell that matches tCell.name
		 */
		String cellTag = "cell: "+tCell.name;
		line = null;
		
		try {
			line = in.readLine();
			while(line != null)
			{
				if (line.equals(cellTag))
				{
					System.out.println("CellVisibility: found cell tag: "+line);
					break;
				}
				line = in.readLine();
			}
			if (line == null)
			{
				DebugLog.debugPrint("CellVisibility:  did not find cell block for portal visibility: "+cellTag);
				return;
			}
			
			String nr = in.readLine();

			// If the text ends here, nr is null and the exception is caught below.
			if (!nr.equals("{")){
				DebugLog.fatal("CellVisibility: invalid line.  Was expectiong '{', got: "+nr);
			}
			
			int openBraceCount = 0;
			// tNode[d] is the current node at brace depth d, so nesting deeper than 49 levels
			// overflows the array.
			Node2[] tNode = new Node2[50];
			tNode[0] = null;
			openBraceCount++;
			
			while (openBraceCount != 0) {
									
				String val = in.readLine();
				
				if (val.equals("{")) {
					openBraceCount++;
				}
				else if (val.equals("}")) {
					openBraceCount--;
				}
				else {
					// A depth-1 name restarts the chain at this cell's own visibility node for
					// that portal, keyed by the cell the portal links to.
					if (openBraceCount == 1) {
						
						for (int i = 0; i < 50; i++)
							tNode[i] = null;
						
						for (int i = 0; i < tCell.portalCount; i++) {
							if (tCell.portalName[i].equals(val)) {
								tNode[1] = tCell.pVisNodeList[i];
								tNode[1].setKey(tCell.portalLink[i]);
								break;
							}
						}
						if (tNode[1] == null) {
							DebugLog.fatal("CellVisibility: Unable to find portal \""+val+"\" in cell \""+tCell.name+"\" specified in portal visibility file");
						}	
						
					}
					else {
						// Deeper names are looked up in the cell reached through the parent's key.
						// For "door1 { door2 }", door2 must be a portal of the cell door1 links
						// to; its node is keyed by door2's link and added under door1's node.
						Node2 parent = tNode[openBraceCount-1];
						Cell pCell = cell[parent.key];
						
						int pIndex = -1;
						for (int i = 0; i < pCell.portalCount; i++) {
							if (pCell.portalName[i].equals(val)) {
								pIndex = i;
								// Setting i to portalCount stops the search at the first match.
								i = pCell.portalCount;
							}
						}					
						
						if (pIndex == -1) {
							DebugLog.fatal("CellVisibility: inner portal reference is invalid: "+val+" in cell: "+tCell.name+"  parent's cell: "+cell[parent.key].name+"["+parent.key+"]");
						}
						
						tNode[openBraceCount] = new Node2(pCell.portalName[pIndex], openBraceCount);
						tNode[openBraceCount].setKey(pCell.portalLink[pIndex]);
						tNode[openBraceCount-1].addChild(tNode[openBraceCount], pIndex);
					}
				}
			}
			System.out.println("CellVisibility: exited cell block: "+tCell.name);
		}
		catch(Exception e) {
			DebugLog.warn("CellVisibility: error finding cell visibility block for: "+cellTag);
		}		
	}	
}
