/*
 * Declares one method, getMostProps, through which an implementer supplies an int.
 */
package muse.editor.assembler.model2;

public interface MostPropsProvider
{
    int getMostProps();
}
