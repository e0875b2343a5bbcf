/*
 * Swing text field that filters typing and pasting through one of four reusable documents. The
 * plain one does no checks, the string one caps length from a PropertyInfo range, and the integer
 * and float ones accept an edit only if the resulting text still parses. The constructors, setType
 * or applyPropertyInfo choose the document, and a rejected edit beeps and leaves the text
 * unchanged. The remaining methods compare the text with a saved copy or with given values, or
 * check numeric ranges by showing an error dialog, resetting or clearing the field and returning
 * false.
 */
package muse.editor.ui;

import java.awt.Toolkit;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import muse.entity.PropertyInfo;
import muse.util.DebugLog;

/**
 * <p>Customized JTextField that verifies input characters using a
 * custom document.
 */
public class ValidatedTextField extends JTextField
{
    /**
     * Caps the length only when propertyInfo carries an int[] range, whose second element is the
     * maximum text length; with no PropertyInfo, as after setType, there is no limit.
     */
    private class StringDocument extends PlainDocument
    {
        public void insertString(int offset, String str, AttributeSet a)
                throws BadLocationException
        {

            if (str == null)
            {
                super.insertString(offset, str, a);
                return;
            }
            try
            {
                int[] range = null;
                if (propertyInfo != null)
                {
                    if (!(propertyInfo.getRange() instanceof String[]))
                    {
                        // A range of any other non-String[] type fails this cast, and the catch
                        // below refuses the insert with a beep.
                        range = (int[]) propertyInfo.getRange();
                    }
                    else
                    {
                        super.insertString(offset, str, a);
                        return;
                    }

                }

                if (range == null)
                {
                    super.insertString(offset, str, a);
                    return;
                }

                String oldStr = getText(0, getLength());
                String newStr = oldStr + str;
                int newStrLen = newStr.length();


                // The length counts the whole current text plus the inserted string. With range[1]
                // = 8, six characters plus a three-character paste makes 9, so the paste is
                // refused whole rather than cut to fit.
                if ( newStrLen <= range[1] )
                {
                    super.insertString(offset, str, a);

                    return;
                }
                else
                {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
            catch (Exception e)
            {
                Toolkit.getDefaultToolkit().beep();

            }
        }
    }

    /**
     * Splices the inserted string into the current text at the offset and accepts the edit only if
     * the result parses as a float, so '1.5' can grow to '1.55' but '1.5x' is refused.
     */
    private class FloatDocument extends PlainDocument
    {
        public void insertString(int offset, String str, AttributeSet a)
                throws BadLocationException
        {

            if (str == null)
            {
                super.insertString(offset, str, a);
                return;
            }
            try
            {
                String oldStr = getText(0, getLength());
                String startStr = "";
                try
                {
                    startStr = oldStr.substring(0, offset);
                }
                catch( IndexOutOfBoundsException e ) {}

                // Only a '.' inserted at offset 0 gets a leading zero: typing '.' into an empty
                // field inserts '0.', and '.5' pasted before '' becomes '0.5'.
                if( str.startsWith(".") && startStr.length() == 0 )
                {
                    str = new StringBuffer().append("0").append(str).toString();
                }

                String endStr = "";
                try
                {
                    endStr = oldStr.substring(offset);
                }
                catch ( IndexOutOfBoundsException e) {}

                String newStr = startStr + str + endStr;
                // A lone "-" (or "-.") skips parsing, so it can be typed before the digits of a
                // negative number.
                if ( newStr.equals("-") || newStr.equals("-.") )
                {
                    super.insertString(offset, str, a);

                    return;
                }
                // The parsed value is used only as a check; the possibly zero-prefixed str is what
                // gets inserted.
                float value2 = Float.parseFloat(newStr);

                super.insertString(offset, str, a);
            }
            catch (Exception e)
            {
                Toolkit.getDefaultToolkit().beep();

            }
        }
    }

    /**
     * Same splice-and-parse check as FloatDocument but with Integer.parseInt and no leading-zero
     * rule; only a lone '-' skips parsing.
     */
    private class IntegerDocument extends PlainDocument
    {

        public void insertString(int offset, String str, AttributeSet a)
                throws BadLocationException
        {

            if (str == null)
            {
                super.insertString(offset, str, a);
                return;
            }
            try
            {
                String oldStr = getText(0, getLength());

                String startStr = "";
                try
                {
                    startStr = oldStr.substring(0, offset);
                }
                catch( IndexOutOfBoundsException e ) {}

                String endStr = "";
                try
                {
                    endStr = oldStr.substring(offset);
                }
                catch ( IndexOutOfBoundsException e) {}

                String newStr = startStr + str + endStr;
                if ( newStr.equals("-") )
                {
                    super.insertString(offset, str, a);

                    return;
                }
                // parseInt also refuses values outside the int range, so appending 0 to
                // '2147483647' beeps.
                int value2 = Integer.parseInt(newStr);

                super.insertString(offset, str, a);
            }
            catch (Exception e)
            {
                Toolkit.getDefaultToolkit().beep();

            }
        }
    }


    private PropertyInfo propertyInfo;
    private IntegerDocument integerDocument;
    private FloatDocument floatDocument;
    private StringDocument stringDocument;
    private PlainDocument plainDocument;
    private String savedText;
    private String defaultText;

    public ValidatedTextField(String defaultText)
    {
        super(defaultText);

        initDocuments();
        setDocument(plainDocument);
        // super stored the text in the default document, which setDocument just replaced, so the
        // text has to be set again.
        setText(defaultText);
        this.defaultText = defaultText;
    }

    /**
     * Creates all documents and selects the one for the given type, matched case-insensitively. An unknown name
     * logs a warning and falls back to a plain document.
     */
    public ValidatedTextField(String defaultText, String type)
    {

        super(defaultText);
        initDocuments();
        setType(type);

        // The text is set after setType so the default goes through the chosen document's check; a
        // default that fails it, such as 'abc' for INTEGER, is refused and the field starts empty.
        setText(defaultText);
        this.defaultText = defaultText;
    }

    public ValidatedTextField(int columns)
    {
        super(columns);
        initDocuments();
        setDocument(plainDocument);
    }

    /**
     * Each document keeps its own text and setDocument swaps the whole model. Switching type
     * therefore shows whatever that document last held instead of carrying the current text over.
     */
    private void initDocuments()
    {
        this.propertyInfo = null;
        integerDocument = new IntegerDocument();
        floatDocument = new FloatDocument();
        plainDocument = new PlainDocument();
        stringDocument = new StringDocument();
    }

    public void applyPropertyInfo(PropertyInfo info)
    {
        propertyInfo = info;

        if (propertyInfo == null)
        {
            setDocument(plainDocument);
            return;
        }

        // Unlike setType, propertyInfo stays set here, so a string property gets StringDocument's
        // length cap.
        switch (propertyInfo.getType())
        {
        case 2:
        case 4:
            setDocument(integerDocument);
            break;
        case 5:
        case 7:
            setDocument(floatDocument);
            break;
        case 1:
            setDocument(stringDocument);
            break;
        default:
            DebugLog.warn("ValidatedJTextField.setType: invalid PropertyInfo specified ["
                    + propertyInfo.getType() + "], using PlainDocument!");
            setDocument(plainDocument);
            break;
        }
    }

    public void setType(String type)
    {
        propertyInfo = null;

        if (type.equalsIgnoreCase("STRING"))
        {
            setDocument(stringDocument);
        }
        else if (type.equalsIgnoreCase("INTEGER"))
        {
            setDocument(integerDocument);
        }
        else if (type.equalsIgnoreCase("FLOAT"))
        {
            setDocument(floatDocument);
        }
        else
        {
            DebugLog.warn("ValidatedJTextField.setType: invalid type specified ["
                    + type + "], using PlainDocument!");
            setDocument(plainDocument);
        }
    }

    /*
     * Text accessors
     */
    public void saveText()
    {
        savedText = getText();
    }

    public boolean isTextChanged()
    {
        // Before any saveText call, savedText is null and this returns true.
        return !getText().equals(savedText);
    }

    public void resetText()
    {
        setText(defaultText);
    }

    public int getIntValue() throws NumberFormatException
    {
        return Integer.parseInt(getText());
    }

    public float getFloatValue() throws NumberFormatException
    {
        return Float.parseFloat(getText());
    }

    /**
     * Empty or unparsable text counts as no match rather than an error.
     */
    public boolean matchesInt(int newInt)
    {
        try
        {
            int curInt = getIntValue();
            if (curInt != newInt)
            {
                return false;
            }
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }

        return true;
    }

    public boolean matchesFloat(float newFloat)
    {
        try
        {
            // Compares with float !=, so 0.0f and -0.0f match while NaN never matches.
            float curFloat = getFloatValue();
            if (curFloat != newFloat)
            {
                return false;
            }
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }

        return true;
    }

    /**
     * newStr must not be null; the comparison is exact and case-sensitive.
     */
    public boolean matchesString(String newStr)
    {
        String curStr = getText();
        if (newStr.equals(curStr))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Both bounds are inclusive: with min 1 and max 10, 10 passes and 11 fails. On failure the
     * field is reset to defaultVal or cleared, then selected and focused before a modal error
     * dialog. Text that is not a valid int, such as a lone '-', makes parseInt throw
     * NumberFormatException to the caller.
     */
    public boolean validateIntRange(int min, int max, int defaultVal, boolean resetOnError)
    {

        if( getText().length() == 0 )
        {
            setText(resetOnError ? Integer.toString(defaultVal) : null);
            selectAll();
            requestFocus();
            JOptionPane.showMessageDialog(this,
                    "Empty field. You must enter a value between " + min + " and " + max,
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        int intValue = Integer.parseInt(getText());
        if ((intValue < min) || (intValue > max))
        {
            setText(resetOnError ? Integer.toString(defaultVal) : null);
            selectAll();
            requestFocus();
            JOptionPane.showMessageDialog(this,
                    "Invalid range. Value must be between " + min + " and " + max,
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Same flow and inclusive bounds as validateIntRange, parsing with Float.valueOf; a lone '-'
     * or '-.' left by FloatDocument throws NumberFormatException to the caller.
     */
    public boolean validateFloatRange(float min, float max, float defaultVal, boolean resetOnError)
    {
        if( getText().length() == 0 )
        {
            setText(resetOnError ? Float.toString(defaultVal) : null);
            selectAll();
            requestFocus();
            JOptionPane.showMessageDialog(this,
                    "Empty field. You must enter a value between " + min + " and " + max,
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        float floatValue = Float.valueOf(getText()).floatValue();
        if ((floatValue < min) || (floatValue > max))
        {
            setText(resetOnError ? Float.toString(defaultVal) : null);
            selectAll();
            requestFocus();
            JOptionPane.showMessageDialog(this,
                    "Invalid range. Value must be between " + min + " and " + max,
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
}
