/*
 * Table cell editor on a borderless text field. Editing starts on a single click, and the whole
 * text is selected when the field gains focus, so typing replaces the old value.
 */
package muse.editor.skin;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class FocusSelectingCellEditor extends DefaultCellEditor implements FocusListener
{
   private JTextField editorField;

   public FocusSelectingCellEditor(JTextField textField)
   {
      super(textField);
      this.editorField = textField;
      textField.addFocusListener(this);
      textField.setBorder(null);
      setClickCountToStart(1);
   }

   public void focusGained(FocusEvent evt)
   {
      editorField.selectAll();
   }

   public void focusLost(FocusEvent evt)
   {
   }
}
