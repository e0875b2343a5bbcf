/*
 * Edits a three-component value in one panel: X, Y and Z labels alternate with three validated
 * text fields in a left-aligned flow row. setProperty reads the PropertyInfo held by the CellData
 * and fills the fields with its int or float defaults. getIntValues or getFloatValues parse the
 * texts back. One caller-supplied listener object is attached to the fields by setListeners and
 * detached by removeListeners. updateFocusedCell or setFocusedCell choose which field setCellText,
 * getCellText, selectCellText and requestFocus act on.
 */
package muse.editor.assembler.gui.cell;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import muse.editor.assembler.model2.CellData;
import muse.editor.ui.ValidatedTextField;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;

public class CustomArrayPanel extends JPanel
{
  private String label;
  private CellData propertyModel;
  private JPanel fieldPanel;
  private JLabel[]  axisLabels;
  private ValidatedTextField[] fields;
  /**
   * Index 0 to 2 of the field the single-cell methods act on, or -1 when updateFocusedCell found
   * no focused field; it starts at 0, so the X field is the target before any focus update.
   */
  private int focusedIndex;
  /**
   * The one object passed to setListeners, kept so removeListeners can detach it; null means
   * nothing is attached.
   */
  private Object focusListener;

  /**
   * Reused buffers: getIntValues and getFloatValues overwrite and return these same arrays on each
   * call, so a caller keeping a returned array sees it change on the next read.
   */
  private int[] intValues;
  private float[] floatValues;

  public CustomArrayPanel( String s, CellData model )
  {
    setLayout( new BorderLayout() );

    focusListener = null;

    propertyModel = model;
    label = s;
    intValues = new int[3];
    floatValues = new float[3];
    focusedIndex = 0;

    axisLabels = new JLabel[3];
    axisLabels[0] = new JLabel( "X " );
    axisLabels[1] = new JLabel( "Y " );
    axisLabels[2] = new JLabel( "Z " );

    fields = new ValidatedTextField[3];
    fields[0] = new ValidatedTextField( 4 );
    // A line border of thickness 0 replaces the field's default border, so the field draws no
    // outline.
    fields[0].setBorder( BorderFactory.createLineBorder( Color.black, 0 ) );
    fields[1] = new ValidatedTextField( 4 );
    fields[1].setBorder( BorderFactory.createLineBorder( Color.black, 0 ) );
    fields[2] = new ValidatedTextField( 4 );
    fields[2].setBorder( BorderFactory.createLineBorder( Color.black, 0 ) );

    // setProperty touches only the fields, so it can run here before fieldPanel is built.
    setProperty( model );

    // Labels and fields are added alternately, so fieldPanel holds six components in label, field
    // order for X, Y and Z; the listener methods iterate over exactly these.
    fieldPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
    fieldPanel.add( axisLabels[0] );
    fieldPanel.add( fields[0] );
    fieldPanel.add( axisLabels[1] );
    fieldPanel.add( fields[1] );
    fieldPanel.add( axisLabels[2] );
    fieldPanel.add( fields[2] );
    add( fieldPanel, BorderLayout.CENTER );
  }

  public void setProperty( CellData model )
  {
    // Throws ClassCastException if the model's value is not a PropertyInfo.
    PropertyInfo info = (PropertyInfo) model.getValue();
    // Type 4 is filled from int defaults and type 5 from float defaults. Both apply applyPropertyInfo.
    // Any other type leaves the fields empty.
    if( info.getType() == 4 )
    {
      fields[0].applyPropertyInfo( info );
      fields[1].applyPropertyInfo( info );
      fields[2].applyPropertyInfo( info );
      setIntValues( info.getDefaultAsArrayInt() );
    }
    else if( info.getType() == 5 )
    {
      fields[0].applyPropertyInfo( info );
      fields[1].applyPropertyInfo( info );
      fields[2].applyPropertyInfo( info );
      setFloatValues( info.getDefaultAsArrayFloat() );
    }
    else
    {
      DebugLog.debugPrint( "CustomArrayPanel.setText(): unsupported type" );
      return;
    }
  }

  public void setColors( Color foreground, Color background )
  {
    setForeground( foreground );
    setBackground( background );

    fieldPanel.setForeground( foreground );
    fieldPanel.setBackground( background );

    axisLabels[0].setForeground( foreground );
    axisLabels[0].setBackground( background );
    axisLabels[1].setForeground( foreground );
    axisLabels[1].setBackground( background );
    axisLabels[2].setForeground( foreground );
    axisLabels[2].setBackground( background );

    fields[0].setForeground( foreground );
    fields[0].setBackground( background );
    fields[1].setForeground( foreground );
    fields[1].setBackground( background );
    fields[2].setForeground( foreground );
    fields[2].setBackground( background );
  }

  /**
   * o must implement FocusListener, KeyListener and MouseListener, otherwise the casts throw
   * ClassCastException. The inner panel gets only focus events; each text field gets all three
   * kinds, and the instanceof test skips the axis labels.
   */
  public void setListeners( Object o )
  {
		focusListener = o;
    fieldPanel.addFocusListener( (FocusListener)o );

    for( int i = 0; i < fieldPanel.getComponentCount(); i++ )
    {
      Component component = fieldPanel.getComponent( i );

      if( component instanceof ValidatedTextField )
      {
        component.addFocusListener( (FocusListener) o );
        component.addKeyListener( (KeyListener) o );
        component.addMouseListener( (MouseListener) o );
      }
    }
  }

  public void removeListeners()
  {
    // Does nothing unless setListeners ran. The loop also visits the labels, but removing a
    // listener a component never had has no effect in AWT.
    if( focusListener != null )
		{
      fieldPanel.removeFocusListener( (FocusListener) focusListener );

      for( int i = 0; i < fieldPanel.getComponentCount(); i++ )
      {
        Component component = fieldPanel.getComponent( i );
        component.removeFocusListener( (FocusListener) focusListener );
        component.removeKeyListener( (KeyListener) focusListener );
        component.removeMouseListener( (MouseListener) focusListener );
      }
		}

		focusListener = null;
  }

  public int[] getIntValues()
    throws java.lang.NumberFormatException
  {
    // Each field must hold an integer such as "12"; text like "1.5" or an empty field makes
    // parseInt throw NumberFormatException, and entries parsed before the failure are already
    // written into intValues.
    intValues[0] = Integer.parseInt( fields[0].getText() );
    intValues[1] = Integer.parseInt( fields[1].getText() );
    intValues[2] = Integer.parseInt( fields[2].getText() );

    return intValues;
  }

  /**
   * Needs at least three entries; any beyond index 2 are ignored.
   */
  public void setIntValues( int[] intArray )
  {
    fields[0].setText( String.valueOf( intArray[0] ) );
    fields[1].setText( String.valueOf( intArray[1] ) );
    fields[2].setText( String.valueOf( intArray[2] ) );
  }

  public float[] getFloatValues()
    throws java.lang.NumberFormatException
  {
    // Float.parseFloat accepts text like "1", "1.5" or "2e3"; anything else throws
    // NumberFormatException.
    floatValues[0] = Float.parseFloat( fields[0].getText() );
    floatValues[1] = Float.parseFloat( fields[1].getText() );
    floatValues[2] = Float.parseFloat( fields[2].getText() );
    return floatValues;
  }

  public void setFloatValues( float[] floatArray )
  {
    fields[0].setText( String.valueOf( floatArray[0] ) );
    fields[1].setText( String.valueOf( floatArray[1] ) );
    fields[2].setText( String.valueOf( floatArray[2] ) );
  }

  public void setCellText( String s )
  {
    // When no field is chosen (index -1) the text is dropped.
    if( focusedIndex > -1 && focusedIndex < fields.length )
      fields[focusedIndex].setText( s );
  }

  public void updateFocusedCell()
  {
		// Reset to -1 first, so if none of the three fields has focus, setCellText and
		// selectCellText do nothing and getCellText returns an empty string.
		focusedIndex = -1;
    for( int i = 0; i < 3; i++ )
      if( fields[i].hasFocus() )
      {
				focusedIndex = i;
        break;
      }
  }

  public void setFocusedCell( int i )
  {
    // Out-of-range values such as 3 or -1 are ignored and keep the previous index.
    if( i > -1 && i < fields.length )
      focusedIndex = i;
  }

  public int getFocusedCell()
  {
    return focusedIndex;
  }

  public void requestFocus()
  {
    // With no chosen field the panel itself asks for focus instead.
    if( focusedIndex > -1 && focusedIndex < fields.length )
      fields[focusedIndex].requestFocus();
		else
      super.requestFocus();
  }

  public void selectCellText()
  {
    if( focusedIndex > -1 && focusedIndex < fields.length )
      fields[focusedIndex].selectAll();
  }

  public String getCellText()
  {
    if( focusedIndex > -1 && focusedIndex < fields.length )
      return fields[focusedIndex].getText();
    return "";
  }
}
