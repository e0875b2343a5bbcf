/*
 * Keeps one CsvRecord per symbol in a Hashtable. addSymbol stores a placeholder record. refresh
 * joins every record's rawLine into one comma-separated request appended to the shared static
 * quoteUrl. It fetches that request and hands each response line to the record whose key equals
 * the line's first field. describeQuotes and getSymbols then read the records.
 */
package muse.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** StockPortfolio manages a set of stock quotes, keeping the last fetched
 *  values in a local cache.
 */

public class StockPortfolio
{
    /** The table of quotes, keyed by the ticker symbol
     */
    Hashtable quotes = new Hashtable();

    /** the url from which to fetch the quotes;
	* it can be replaced with setQuoteUrl()
	*/
    static String quoteUrl = "http://quote.yahoo.com/d?f=snl1d1t1c1p2va2bapomwerr1dyj1&s=";  

    public StockPortfolio() {
    }

    public void setQuoteUrl(String url) 
    {
        // A null or empty url keeps the current one; since quoteUrl is static, a change reaches
        // every portfolio.
        if ((url != null) && (url.length () > 0)) {
            quoteUrl = url;
        }
    }

    public void addSymbols (String speratedSymbolList) 
    {
        // Splits on "|" and trims, so " IBM | SUN" adds "IBM" and "SUN"; empty tokens as in "A||B"
        // are skipped. All additions share one refresh.
        StringTokenizer st = new StringTokenizer(speratedSymbolList, "|");
        while (st.hasMoreTokens()) {
           addSymbol (st.nextToken().trim());
        }
        refresh();
    }

    public void addSymbol (String symbol) 
    {
        CsvRecord dummy = new CsvRecord(symbol);
        // Replaces any existing record for the symbol, dropping its fetched values.
        quotes.put (symbol, dummy);
    }

    public void removeSymbol (String symbol) 
    {
        quotes.remove (symbol);
    }

    public CsvRecord getQuote (String symbol)
    {
        return (CsvRecord) quotes.get (symbol);
    }

    public void refresh ()
    {
        try {
            // Records with rawLine A and B give quoteUrl + "A,B"; Hashtable order is unspecified.
            // An empty table fetches the bare quoteUrl.
            String url = quoteUrl;
            boolean first = true;
            Enumeration quoteList = quotes.elements();
            while (quoteList.hasMoreElements()) {
                if (first == false) {
                    url += ",";
                }
                first = false;
                CsvRecord sd = (CsvRecord) quoteList.nextElement();
                url += sd.rawLine;
            }
            InputStream ins = (InputStream) (new URL(url)).getContent();
            try {
                BufferedReader reader = new BufferedReader( new InputStreamReader(ins) );
                String s;
                while ((s = reader.readLine ()) != null) {
                    // Response lines whose first field matches no key are ignored.
                    CsvRecord sd = getQuote (CsvRecord.extractFirstField(s));
                    if (sd != null) {
                        sd.parse (s);
                    }
                }
            } finally {
                ins.close();
            }
        } catch (Exception e) {
            Log.logWarning("StockPortfolio - Exception: " + e.toString());
            e.printStackTrace ();
        }
    }

    public String describeQuotes ()
    {
        // Entries are joined by "\n" with no trailing newline; an empty table yields "".
        String outs = new String();
        boolean first = true;
        Enumeration quoteList = quotes.elements();
        while (quoteList.hasMoreElements()) {
            if (first == false) {
                outs += "\n";
            }
            first = false;
            CsvRecord sd = (CsvRecord) quoteList.nextElement();
            outs += sd.rawLine + " " + sd.column2 + " (" + sd.column6 + ")";
        }
        return outs;
    }

    public String[] getSymbols ()
    {
        String[] retList = new String[quotes.size()];
        int idx = 0;
        Enumeration quoteList = quotes.elements();
        while (quoteList.hasMoreElements()) {
            CsvRecord sd = (CsvRecord) quoteList.nextElement();
            retList[idx++] = sd.rawLine;
        }
        return retList;
    }

    public static void main (String[] args)
    {
        StockPortfolio sp = new StockPortfolio();
        // Exits with status -1 when no symbols are given.
        if (args.length == 0) {
            System.out.println ("Usage: StockPorfolio <symbol1> <symbol2> ...");
            System.exit (-1);
        }
        for (int idx = 0; idx < args.length; idx++) {
            sp.addSymbol (args[idx]);
        }
        sp.refresh ();
        System.out.println(sp.describeQuotes());
    }
}
