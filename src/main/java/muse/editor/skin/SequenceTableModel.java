/*
 * Presents a skin core's animation sequences as a three-column table of name, first frame and last
 * frame. setCore must run before any edit, because loading and every row insertion or removal hand
 * the sequence vector to the core through setAnimationSequences and then fire a table change. Cell
 * edits change the AnimationSequence objects in place, and they ask the editor to enable saving
 * only when a value actually differs.
 */
package muse.editor.skin;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import muse.util.TextManager;
import muse.util.character.AnimatedSkinCore;
import muse.util.character.AnimationSequence;

class SequenceTableModel extends AbstractTableModel
{
   SkinEditor editor;
   AnimatedSkinCore core;
   Vector sequences = new Vector(200);

   String[] columnNames;
   /**
    * All three columns are editable.
    */
   boolean[] editableColumns =
   {
      true, true, true
   };

   public SequenceTableModel(SkinEditor editor)
   {
      this.editor = editor;
      columnNames = new String[]
      {
         TextManager.translate("skinEditor", "LABEL_SEQUENCE"), TextManager.translate("skinEditor", "LABEL_FROM"), TextManager.translate("skinEditor", "LABEL_TO")
      };
   }

   // Give the SequenceTableModel access to a skin core
   void setCore(AnimatedSkinCore core)
   {
      this.core = core;
      loadSequences(core);
   }

   // Load up the animation sequences.
   void loadSequences(AnimatedSkinCore skinCore)
   {
      clearSequences();
      for (int i = 0; i < skinCore.getAnimationSequenceCount(); i++)
         addSequence(skinCore.getAnimationSequence(i));

      if (skinCore != core)
      {
      }
      core.setAnimationSequences(sequences);
   }

   public void addSequence(AnimationSequence sequence)
   {
      // A null from the core is dropped here, so it is absent from the vector later handed back to
      // the core.
      if (sequence == null)
         return;

      sequences.addElement(sequence);
      fireTableDataChanged();
   }

   public void clearSequences()
   {
      sequences.removeAllElements();
      fireTableDataChanged();
   }

   public int getColumnCount()
   {
      return columnNames.length;
   }

   public int getRowCount()
   {
      return sequences.size();
   }

   public Object getValueAt(int row, int column)
   {
      AnimationSequence tempSeq = (AnimationSequence)sequences.elementAt(row);

      switch (column)
      {
         case 0:
            return tempSeq.name;
         case 1:
            return Short.toString(tempSeq.fromFrame);
         case 2:
            return Short.toString(tempSeq.toFrame);
      }
      return "Invalid";
   }

   public String getColumnName(int column)
   {
      return columnNames[column];
   }

   public boolean isCellEditable(int row, int column)
   {
      return editableColumns[column];
   }

   // Remove the given rows from the model, except the NEUTRAL sequence.
   // The rows are processed backwards so removals don't shift pending indexes.
   public void removeRows(int[] rows)
   {
      // Names are uppercased on edit, so a sequence renamed "neutral" becomes NEUTRAL and is
      // protected from removal too.
      for (int i = sequences.size(); i >= 0; i--)
      {
         for (int j = 0; j < rows.length; j++)
         {
            if (i == rows[j])
            {
               if (!((AnimationSequence)sequences.elementAt(i)).name.equals("NEUTRAL"))
                  sequences.remove(i);
            }
         }
      }
      core.setAnimationSequences(sequences);
      fireTableDataChanged();
   }

   // Insert a row at a specific index
   public void insertSequenceAt(int index)
   {
      // Accepts only existing row positions 0 to size-1, so nothing can be inserted into an empty
      // table. For example, with 3 rows an index of 3 is ignored. The new row is named NEW.
      if (index < 0 || index > sequences.size() - 1)
         return;

      AnimationSequence sequence = new AnimationSequence();
      sequence.name = "NEW";
      sequences.insertElementAt(sequence, index);
      core.setAnimationSequences(sequences);
      fireTableDataChanged();
   }

   public void insertSequenceAfter(int index)
   {
      if (index < 0 || index > sequences.size() - 1)
         return;

      AnimationSequence sequence = new AnimationSequence();
      sequence.name = "NEW";

      // The last row appends: with 3 rows, index 2 adds the new row at position 3. Any other valid
      // index inserts at index + 1.
      if (index == sequences.size() - 1)
         sequences.add(sequence);
      else
         sequences.insertElementAt(sequence, index + 1);
      core.setAnimationSequences(sequences);
      fireTableDataChanged();
   }

   public void setValueAt(Object value, int row, int column)
   {
      AnimationSequence tempSeq = (AnimationSequence)sequences.elementAt(row);

      switch (column)
      {
         case 0:
            // Names are stored in uppercase. Typing "walk" over WALK changes nothing and leaves
            // saving disabled.
            String tempString = ((String)value).toUpperCase();
            if (!tempString.equals(tempSeq.name))
            {
               tempSeq.name = tempString;
               editor.enableSave(true);
            }
            break;

         case 1:
            // Text that does not parse as a short, such as "abc" or 40000, leaves 0 here, so the
            // frame becomes 0.
            short tempIntFrom = 0;
            try
            {
               tempIntFrom = Short.parseShort((String)value);
            }
            catch (Exception e)
            {
            }
            // Only a parsed negative number such as -5 reaches this error, and the frame keeps its
            // old value.
            if ((int)tempIntFrom < (short)0)
            {
               editor.errorMessage("You cannot specify a negative value for a frame");
               break;
            }
            else if (tempIntFrom != tempSeq.fromFrame)
            {
               tempSeq.fromFrame = tempIntFrom;
               editor.enableSave(true);
            }
            break;

         case 2:
            short tempIntTo = 0;
            try
            {
               tempIntTo = Short.parseShort((String)value);
            }
            catch (Exception e)
            {
            }
            // Same rule as the From column: unparsable text gives 0, and a negative number keeps
            // the old value.
            if ((int)tempIntTo < (short)0)
            {
               editor.errorMessage("You cannot specify a negative value for a frame");
               break;
            }
            else if (tempIntTo != tempSeq.toFrame)
            {
               tempSeq.toFrame = tempIntTo;
               editor.enableSave(true);
            }
      }
   }
}
