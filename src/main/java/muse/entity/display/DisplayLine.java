package muse.entity.display;

import java.util.Vector;

import muse.util.DebugLog;

/**
 * The <code>DisplayLine</code> class represents a real-time textual
 * information "line".
 */
public class DisplayLine {

    /**
     * The line's display id.
     */
    private int id;

    /**
     * The line label.
     */
    private String label;

    /**
     * The line text.
     */
    private String text;

    /**
     * The colour the text part of the line should be.
     */
    private String colour;

    /**
     * The url the line links to.
     */
    private String url;

    /**
     * The label of the line wrapped into lines of at most a given number of
     * characters.
     */
    private Vector labelLines;

    /**
     * The text of the line wrapped into lines of at most a given number of
     * characters.
     */
    private Vector textLines;

    public DisplayLine() {
    }

    /**
     * Get the display id.
     * 
     * @return Int value of the lines display id.
     */
    public int getId() {
        return id;
    }

    /**
     * Set the display id.
     * 
     * @param id
     *            Set the lines display id.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get the line label.
     * 
     * @return String value of the line label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Get the line label wrapped into lines of at most a given number of
     * characters.
     * 
     * @return A <code>Vector</code> containing the wrapped label.
     */
    public Vector getLabelLines() {
        return labelLines;
    }

    /**
     * Set the line label.
     * 
     * @param label
     *            Set the String value of the line label.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Wrap the lines label into an array of lines of at most
     * <code>columns</code> characters.
     * 
     * @param columns
     *            Int value describing how many characters the line can be wide.
     */
    public void wrapLabel(int columns) {
        labelLines = wrap(label, columns);
    }

    /**
     * Get the line text.
     * 
     * @return String value of the line text.
     */
    public String getText() {
        return text;
    }

    /**
     * Get the line text wrapped into lines of at most a given number of
     * characters.
     * 
     * @return A <code>Vector</code> containing the wrapped text.
     */
    public Vector getTextLines() {
        return textLines;
    }

    /**
     * Set the line text value. Backslashes are turned into line breaks.
     * 
     * @param text
     *            Set the value of the line text.
     */
    public void setText(String text) {
        if (text != null) {
            this.text = text.replace('\\', '\n');
        } else {
            this.text = "";
        }
    }

    /**
     * Wrap the lines text into an array of lines of at most
     * <code>columns</code> characters.
     * 
     * @param columns
     *            Int value describing how many characters the line can be wide.
     */
    public void wrapText(int columns) {
        textLines = wrap(text, columns);
    }

    /**
     * Get the line colour.
     * 
     * @return String value of the line colour.
     */
    public String getColour() {
        return colour;
    }

    /**
     * Set the line colour.
     * 
     * @param colour
     *            The <code>String</code> representation of the colour line,
     *            from the static CSV file.
     */
    public void setColour(String colour) {
        this.colour = colour;
    }

    /**
     * Get the line url.
     * 
     * @return String value of the lines url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the line url.
     * 
     * @param url
     *            The <code>String</code> representation of the url the line
     *            links to, from the static CSV file.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A helper method that wraps a string.
     * 
     * @param sourceString
     *            A <code>String</code> that needs wrapping.
     * @param columns
     *            Int value describing how many characters the line can be wide.
     * @return <code>Vector</code> - an array of lines of at most
     *         <code>columns</code> characters.
     */
    private Vector wrap(String sourceString, int columns) {

        int i = 0, len = 0, leftToWrap = 0;
        boolean endOfLine = false;
        Vector lines = new Vector(1);

        try {
            while (i < sourceString.length()) {
                endOfLine = false;

                // base the range to split at on how many characters need
                // splitting and the width available
                leftToWrap = sourceString.length() - i;
                len = leftToWrap;

                // check if the range is shortened to the end of line
                int nextPos = sourceString.indexOf('\n', i);
                if (nextPos > -1) {
                    len = nextPos - i;
                    endOfLine = true;
                }

                // check if the range is calculated from the width
                if (len > columns) {
                    len = leftToWrap;
                    endOfLine = false;
                    nextPos = sourceString.lastIndexOf(' ', i + columns);
                    // only a space inside the current line can end it
                    if (nextPos >= i) {
                        len = nextPos - i;
                        endOfLine = true;
                    }
                }

                // shorten the range if it is too long for the width available
                if (len > columns) {
                    len = columns;
                }

                // create a char array to hold the line of the string
                char line[] = new char[len];

                // copy the sub array of characters from the input string
                sourceString.getChars(i, i + len, line, 0);

                // store the line of the string
                lines.add(line);

                // move index to the next line after the end of line char
                i = i + len + (endOfLine ? 1 : 0);
            }

        } catch (Exception e) {
            DebugLog.warnWithException("start=" + i + " range=" + len
                    + " leftToWrap=" + leftToWrap + " string=" + sourceString,
                    e);
        }

        return lines;
    }
}
