/*
 * Mutable record with public fields carrying one int, float, String and boolean parameter for a
 * script, plus a multi-line toString.
 */
package muse.util.script;

/** Holds a set of generic parameters for a script.
 */
public class ScriptData
{
    public int intParamA;
    public float floatParamA;
    public String stringParamA;
    public boolean booleanParamA;

    /**
     * Adds one labelled line per field after the header. For example, intParamA = 3 gives the line
     * "intParamA     : 3", and a null stringParamA prints as "null".
     */
    public String toString() {
        String stringToReturn = "ScriptData: ";
        stringToReturn = new StringBuffer().append(stringToReturn).append("\nintParamA     : ").append(intParamA).toString();
        stringToReturn = new StringBuffer().append(stringToReturn).append("\nfloatParamA   : ").append(floatParamA).toString();
        stringToReturn = new StringBuffer().append(stringToReturn).append("\nstringParamA  : ").append(stringParamA).toString();
        stringToReturn = new StringBuffer().append(stringToReturn).append("\nbooleanParamA : ").append(booleanParamA).toString();

        return stringToReturn;
    }
}
