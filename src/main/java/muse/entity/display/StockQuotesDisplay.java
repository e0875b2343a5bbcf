package muse.entity.display;

import muse.util.CsvRecord;
import muse.util.DebugLog;
import muse.util.StockPortfolio;

/**
 * StockQuotesDisplay is a real-time text display that shows stock quotes.
 */
public class StockQuotesDisplay implements DisplaySource {
    private boolean loaded;
    private StockPortfolio quotes;

    /**
     * Creates the display together with its stock portfolio.
     */
    public StockQuotesDisplay() {
        quotes = new StockPortfolio();
    }

    /**
     * Set up the real-time display object.
     * 
     * @param url
     *            The url of the place the financial data will come from.
     */
    @Override
    public void load(String url) {
        quotes.setQuoteUrl(url);
    }

    /**
     * Set the stock symbols to be displayed.
     * 
     * @param symbolsCsv
     *            A comma separated values string of stock symbols to be
     *            displayed.
     */
    public void setSymbols(String symbolsCsv) {
        if (symbolsCsv.length() > 0) {
            quotes.addSymbols(symbolsCsv);
            loaded = true;
        } else {
            loaded = false;
        }
    }

    /**
     * Get the real-time information data.
     * 
     * @return The <code>String</code> representation of the displays state.
     */
    @Override
    public String getData() {
        if (loaded) {
            int i;

            // get fresh quotes
            DebugLog
                    .debugPrint("\tStockQuotesRealTimeDisplay - getting live financial information from Yahoo Finance");
            quotes.refresh();

            // Get the symbol list
            String[] symbolList = quotes.getSymbols();

            // build the data string using the quotes
            StringBuffer data = new StringBuffer("");
            CsvRecord line;

            // add the company information for each stock
            for (i = 0; i < symbolList.length; i++) {
                line = quotes.getQuote(symbolList[i]);

                // change the quote into a data String
                data.append(i);
                data.append("|" + line.column1);
                String columns = line.column2 + " "
                        + line.column6 + " " + line.column8;
                data.append("|" + columns);
                data.append("|yahoofinance.png");
                data.append("|http://finance.yahoo.com");

                // Provided there are more lines, append a line seperator.
                if (i != symbolList.length - 1) {
                    data.append(";");
                }
            }
            return data.toString();
        } else {
            // nothing to return - no company info set
            return null;
        }
    }

    /**
     * Close and free up the resources this stock quotes display source is
     * using.
     */
    @Override
    public void close() {
        // nulling these lets the garbage collector clean up
        loaded = false;
        quotes = null;
    }
}
