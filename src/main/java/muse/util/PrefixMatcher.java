package muse.util;

import java.util.Vector;

/**
   PrefixMatcher provides services for getting items from a large list
   based on looking up where items in the list start with a given string.
   Repeated calls to nextMatch() cycle through the possible completions.
*/

public class PrefixMatcher 
{

    // list of all items that we are prefixing
    private Vector items = new Vector(20, 10);

    // index in items where the next search starts
    private int cursor;

    // the base prefix provided by the user
    private String prefix = "NONE";

    // the current match offered to the user
    private String current = "NONE";

    // count the number of items which have this prefix
    private int matchCount;

    // true when the match count has to be recomputed
    private boolean dirty;
    
    public PrefixMatcher()
    {
    }

    public void addItem(String item)
    {
        items.addElement(item);
        dirty = true;
    }
    
    public void removeItem(String item)
    {
        items.remove(item);
        dirty = true;
    }
        
    /**
     * The prefix is trimmed, so " ab" and "ab" match the same items. An empty prefix matches every
     * item.
     */
    public void setPrefix(String newPrefix) 
    {
        prefix = newPrefix.trim();
        cursor = 0;
        dirty = true;
    }
    
    public String getPrefix()
    {
        return this.prefix;
    }

    /**
     * With several matches, each call returns the next one after cursor and wraps to the start. A
     * single match is returned with a trailing space and resets current to "NONE". Returns null
     * when nothing matches.
     */
    public String nextMatch()
    {
    	if (this.dirty) {
			countMatches();
			this.dirty = false;
		}
		if (matchCount == 0) 
		    return null;

		for (int i = this.cursor; i < this.items.size(); i++)
		{
			String candidate = (String)this.items.elementAt(i);
			if (candidate.startsWith(this.prefix)){
				this.cursor = (i + 1);
				if (matchCount == 1)
				{
					this.current = "NONE";
					return candidate + ' ';
				}
				this.current = candidate;
				return this.current;
			}
		}
		// A pass that started at 0 and found nothing ends the search instead of recursing again.
		if (this.cursor == 0) return null;  // no dup looks
		this.cursor = 0;
		return nextMatch();
    }

	private void countMatches()
	{
		this.matchCount = 0;
		for (int i = 0; i < this.items.size(); i++)
		{
			if (((String)this.items.elementAt(i)).startsWith(this.prefix))
			    this.matchCount++;
		}
	}
	
	public boolean isCurrent(String match)
	{
		// a single match resets current to "NONE"
		if (this.current.equals(match))
		    return true;
		else return false;
	}
}
