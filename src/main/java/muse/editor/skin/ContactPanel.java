/*
 * Provides the skin editor's tab for editing a skin's contact points and for previewing another
 * skin attached to one of them. A combo box lists the current skin's contact names, and choosing
 * one copies that contact's rotation, translation and sphere radius into validated float fields.
 * Pressing Enter or leaving a field checks the value's range, and applyFields then writes every
 * field back to the contact point and asks the editor to redraw. Each contact also has a
 * ContactState, indexed like the contact list, which remembers the attached preview skin and the
 * point it hangs from; m_attachedSkin holds the one shown for the selected contact. setSkin must
 * come before any selection, because selectContact reads the current skin and a state at the
 * chosen index.
 */
package muse.editor.skin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import muse.editor.ui.OnlineHelp;
import muse.editor.ui.ValidatedTextField;
import muse.util.TextManager;
import muse.util.character.AnimationSequence;
import muse.util.character.ContactPointCore;
import muse.util.character.Skin;

/**
 * The panel is its own listener. Action events come from the two combo boxes and the Load and
 * Unload buttons, and key and focus events come from the seven validated float fields.
 */
public class ContactPanel extends JPanel implements ActionListener, KeyListener, FocusListener
{
   /**
    * Skin whose contact points are edited. It is null until setSkin is called, and while it is
    * null refreshContacts lists nothing.
    */
   private Skin m_currentSkin;
   /**
    * Preview skin attached to the selected contact. AttachPointComboModel reads this field live,
    * so it must be assigned before the attach combo's selection changes.
    */
   private Skin m_attachedSkin;
   /**
    * ContactState objects indexed by contact number. refreshContacts only appends to this list and
    * resetFields empties it, so the states survive a refresh of the same skin.
    */
   private Vector m_contactStates = new Vector();
   /**
    * Names shown by ContactComboModel, rebuilt in contact order on every refresh.
    */
   private Vector m_contactNames = new Vector();
   private int m_selectedIndex;
   /**
    * Contact point currently bound to the fields. It is null until selectContact runs, and both
    * applyFields and validateField dereference it.
    */
   private ContactPointCore m_contactPoint;
   private SkinEditor m_parent;
   private JPanel m_detailsPanel;
   private JPanel m_previewPanel;
   private JTable m_contactTable;
   private JPanel m_tablePanel;
   private ContactTableModel m_contactModel;
   private JTextField m_skinNameField;
   private JScrollPane m_scrollPane;
   private JButton m_loadButton;
   private JButton m_unloadButton;
   private JButton m_extraButton;
   private JComboBox m_attachPointCombo;
   private JComboBox m_contactCombo;
   private ValidatedTextField m_rotationXField;
   private ValidatedTextField m_rotationYField;
   private ValidatedTextField m_rotationZField;
   private ValidatedTextField m_translationXField;
   private ValidatedTextField m_translationYField;
   private ValidatedTextField m_translationZField;
   private ValidatedTextField m_sphereRadiusField;
   /**
    * Scratch arrays, refilled from the fields on every applyFields call and then passed to the
    * contact point.
    */
   float[] rotation = new float[3];
   float[] translation = new float[3];
   private String m_unusedLabel;
   private int pendingIndex = -1;
   private AnimationSequence selectedSequence = null;
   private String[] defaultAttachNames = {"Origin"};
   
   public ContactPanel(SkinEditor parent)
   {
      super(new BorderLayout());
      m_parent = parent;
      buildUi();
   }
   
   /**
    * Every float field gets this panel as its key and focus listener, so Enter or loss of focus
    * leads to keyPressed and validation. The Load and Unload buttons start disabled, and only
    * selectContact enables them.
    */
   public void buildUi()
   {
      OnlineHelp.enableHelpKey(this,"TAB_CONTACTS");
   
      JPanel translationPanel = new JPanel(new GridLayout(1, 3, 2, 2));
      translationPanel.add(m_translationXField = new ValidatedTextField("0.0", "FLOAT"));
      translationPanel.add(m_translationYField = new ValidatedTextField("0.0", "FLOAT"));
      translationPanel.add(m_translationZField = new ValidatedTextField("0.0", "FLOAT"));
      m_translationXField.addKeyListener(this);
      m_translationYField.addKeyListener(this);
      m_translationZField.addKeyListener(this);
      m_translationXField.addFocusListener(this);
      m_translationYField.addFocusListener(this);
      m_translationZField.addFocusListener(this);
      OnlineHelp.enableHelpKey(m_translationXField, "LABEL_TRANSLATION");
      OnlineHelp.enableHelpKey(m_translationYField, "LABEL_TRANSLATION");
      OnlineHelp.enableHelpKey(m_translationZField, "LABEL_TRANSLATION");
      
      JPanel rotationPanel = new JPanel(new GridLayout(1, 3, 2, 2));
      rotationPanel.add(m_rotationXField = new ValidatedTextField("0.0", "FLOAT"));
      rotationPanel.add(m_rotationYField = new ValidatedTextField("0.0", "FLOAT"));
      rotationPanel.add(m_rotationZField = new ValidatedTextField("0.0", "FLOAT"));
      m_rotationXField.addKeyListener(this);
      m_rotationYField.addKeyListener(this);
      m_rotationZField.addKeyListener(this);
      m_rotationXField.addFocusListener(this);
      m_rotationYField.addFocusListener(this);
      m_rotationZField.addFocusListener(this);
      OnlineHelp.enableHelpKey(m_rotationXField, "LABEL_ROTATION");
      OnlineHelp.enableHelpKey(m_rotationYField, "LABEL_ROTATION");
      OnlineHelp.enableHelpKey(m_rotationZField, "LABEL_ROTATION");
     
      // Three label and value rows: translation, rotation and sphere radius.
      m_detailsPanel = new JPanel(new GridLayout(3, 2));        
      m_detailsPanel.setBorder(new TitledBorder(new EtchedBorder(), TextManager.translate("skinEditor", "LABEL_CONTACT_DETAILS")));
      m_detailsPanel.add(new JLabel(TextManager.translate("skinEditor", "LABEL_TRANSLATION")));
      m_detailsPanel.add(translationPanel);
      m_detailsPanel.add(new JLabel(TextManager.translate("skinEditor", "LABEL_ROTATION")));
      m_detailsPanel.add(rotationPanel);
      m_detailsPanel.add(new JLabel(TextManager.translate("skinEditor", "LABEL_SPHERE_RADIUS")));      
      m_detailsPanel.add(m_sphereRadiusField = new ValidatedTextField("0.0", "FLOAT"));
      m_sphereRadiusField.addKeyListener(this);
      m_sphereRadiusField.addFocusListener(this);
      OnlineHelp.enableHelpKey(m_sphereRadiusField, "LABEL_SCALE");

      JPanel skinPanel = new JPanel(new GridLayout(1,3,2,2));
      skinPanel.add(m_skinNameField = new JTextField());
      // Read-only display of the attached skin's ID, filled in by setAttachedSkin.
      m_skinNameField.setEditable(false);
      m_skinNameField.setBorder(null);
      m_loadButton = WidgetFactory.createButton("BTN_LOAD", "LOAD", this, false);
      OnlineHelp.enableHelpKey(m_loadButton, "BTN_LOAD;BTN_UNLOAD");
      m_unloadButton = WidgetFactory.createButton("BTN_UNLOAD", "UNLOAD", this, false);
      OnlineHelp.enableHelpKey(m_unloadButton, "BTN_LOAD;BTN_UNLOAD");
      skinPanel.add(m_loadButton);
      skinPanel.add(m_unloadButton);

      Font font = m_loadButton.getFont();
      // Both buttons are shrunk to 90 percent of the default font size, for example from 12 point
      // to 10.8, and lose their margins.
      Font smallFont = font.deriveFont(font.getSize()*.9f);
      m_loadButton.setFont(smallFont);
      m_loadButton.setMargin(new Insets(0,0,0,0));
      m_unloadButton.setFont(smallFont);
      m_unloadButton.setMargin(new Insets(0,0,0,0));
     
      m_previewPanel = new JPanel(new GridLayout(2,2));
      m_previewPanel.setBorder(new TitledBorder(new EtchedBorder(), "Preview"));
      m_previewPanel.add(new JLabel(TextManager.translate("skinEditor", "LABEL_ATTACHED_SKIN")));
      m_previewPanel.add(skinPanel);
      m_previewPanel.add(new JLabel(TextManager.translate("skinEditor", "LABEL_ATTACHED_POINT")));
      // The model derives its entries from m_attachedSkin, so this combo stays empty until a skin
      // is loaded.
      m_attachPointCombo = new JComboBox(new AttachPointComboModel(this));
      m_attachPointCombo.setActionCommand("AttachPoint");
      m_attachPointCombo.addActionListener(this);
      OnlineHelp.enableHelpKey(m_attachPointCombo, "LABEL_ATTACHED_POINT");
      m_previewPanel.add(m_attachPointCombo);

      JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
      mainPanel.add(m_previewPanel, BorderLayout.NORTH);

      // Create two panels, one to hold the top stuff, and one to hold the preview stuff
      JPanel topPanel = new JPanel(new BorderLayout(5,5));
      JPanel contactNamePanel = new JPanel(new FlowLayout());
      // Its model reads m_contactNames directly. Selecting an entry fires USE_CONTACT, which loads
      // that contact into the fields.
      m_contactCombo = new JComboBox(new ContactComboModel(this));
      m_contactCombo.addActionListener(this);
      m_contactCombo.setActionCommand("USE_CONTACT");
      OnlineHelp.enableHelpKey(m_contactCombo, "LABEL_CONTACT_NAME");
      contactNamePanel.add(m_contactCombo);      

      topPanel.add(contactNamePanel, BorderLayout.NORTH);
      topPanel.add(m_detailsPanel, BorderLayout.CENTER);

      add(topPanel, BorderLayout.NORTH);
      add(mainPanel, BorderLayout.CENTER);
   }
   
   /**
    * Only a different skin resets the fields and discards every ContactState, so attached preview
    * skins are kept when the same skin is set again. refreshContacts then rebuilds the names and
    * selects the first contact.
    */
   public void setSkin(Skin skin)
   {
      if (skin != m_currentSkin)
         resetFields();
      m_currentSkin = skin;
      refreshContacts();   
   }
       
   /**
    * Rebuilds the name list and appends states until there is one per contact. For example, with
    * three contacts and one stored state, two new states are added. Selecting index 0 fires the
    * combo's action event, which runs selectContact(0); with no contacts, nothing is selected.
    */
   void refreshContacts()
   {
      m_contactNames.clear();
      
      if (m_currentSkin != null)
      {
         int count = m_currentSkin.getCore().getContactPointCount();
         for (int i = 0; i < count; i++)
         {
            ContactPointCore point = m_currentSkin.getCore().getContactPoint(i);
            m_contactNames.add(point.getName());
            // True when index i has no state yet, that is, while the state list holds fewer than i
            // + 1 entries.
            if (i + 1 > m_contactStates.size())
               m_contactStates.add(new ContactState());
         }
         if (count > 0)
            m_contactCombo.setSelectedIndex(0);
      }
   }
   
   public void refresh()
   {
      refreshContacts();
   }
 
   /**
    * Writes all seven fields to the selected contact point and records the attachment in that
    * contact's ContactState, so selectContact must have run first. Float.parseFloat throws
    * NumberFormatException if any field holds non-numeric text. enableSave is true for edits to
    * the skin itself and false for preview-only changes such as attaching a skin.
    */
   public void applyFields(boolean enableSave)
   {
      rotation[0] = Float.parseFloat(m_rotationXField.getText());
      rotation[1] = Float.parseFloat(m_rotationYField.getText());
      rotation[2] = Float.parseFloat(m_rotationZField.getText());        
      m_contactPoint.setCoreRotation(rotation);
      
      translation[0] = Float.parseFloat(m_translationXField.getText());
      translation[1] = Float.parseFloat(m_translationYField.getText());
      translation[2] = Float.parseFloat(m_translationZField.getText());    
      m_contactPoint.setCoreTranslation(translation);
      
      m_contactPoint.setSphereRadius(Float.parseFloat(m_sphereRadiusField.getText()));
      
      ContactState state = (ContactState)m_contactStates.elementAt(m_selectedIndex);
      state.attachedSkin = m_attachedSkin;
      // attachIndex is the loaded skin's index for the chosen point name, or -1 when no skin is
      // attached. selectContact adds one to it to get the combo position, because position 0 is
      // the Origin entry.
      if (state.attachedSkin != null)
      {
         String name = (String)m_attachPointCombo.getSelectedItem();
         state.attachIndex = m_attachedSkin.getCore().getContactPointIndex(name);
      }
      else
         state.attachIndex = -1;
      
      m_parent.enableSave(enableSave);
      m_parent.redraw();
   }
   
   /**
    * i is a combo position: 0 for Origin, and k for the loaded skin's contact k-1. m_attachedSkin
    * is assigned first because the combo's model takes its size from it, and JComboBox rejects an
    * index outside that size. Selecting an entry also fires the AttachPoint action, so
    * applyFields(false) stores the attachment.
    */
   private void setAttachedSkin(Skin skin, int i)
   {
      m_attachedSkin = skin;
      if (m_attachedSkin != null)
      {
         m_skinNameField.setText(m_attachedSkin.getID());
         m_skinNameField.setText(m_attachedSkin.getID());
         m_attachPointCombo.setSelectedIndex(i);
         // The model's entries change without any add or remove events, so updateUI is called to
         // rebuild the combo's display from it.
         m_attachPointCombo.updateUI();
         m_attachPointCombo.setEnabled(true);
      }
      else
      {
         // With no skin the attach combo has no entries, so no AttachPoint event fires. The caller
         // must apply the change itself, as UNLOAD does.
         m_skinNameField.setText("");
         m_attachPointCombo.updateUI();
         m_attachPointCombo.setEnabled(false);
      }
   }
   
   /**
    * Pushes a rotation from outside the panel into the fields; applyFields(true) then writes it to
    * the contact point and enables saving.
    */
   void setRotationFields(float[] rotation)
   {
      m_rotationXField.setText(Float.toString(rotation[0]));
      m_rotationYField.setText(Float.toString(rotation[1]));
      m_rotationZField.setText(Float.toString(rotation[2]));
      applyFields(true);
   }
   
   /**
    * Same as setRotationFields, but for the translation.
    */
   void setTranslationFields(float[] translation)
   {
      m_translationXField.setText(Float.toString(translation[0]));
      m_translationYField.setText(Float.toString(translation[1]));
      m_translationZField.setText(Float.toString(translation[2]));
      applyFields(true);
   }
   
   /**
    * Commands are matched by string, so the action commands set in buildUi and passed to
    * WidgetFactory.createButton must match these literals.
    */
   public void actionPerformed(ActionEvent event)
   {
      String command = event.getActionCommand();
      
      // The contact combo-box has been updated so show the selected contact.
      if (command.equals("USE_CONTACT"))
      {
         // The combo position is also the contact's index in the skin core and in m_contactStates.
         selectContact(m_contactCombo.getSelectedIndex());
         m_parent.redraw();
      }
      else if (command.equals("AttachPoint"))
         applyFields(false);
      
      if (event.getSource() instanceof JButton)
      {
         if (command.equals("LOAD"))
         {
            File loadFile = m_parent.chooseSkin();
            if (loadFile != null)
            {
               // A loaded skin that has contact points starts attached at its first point (combo
               // position 1); a skin without any starts at Origin (position 0).
               if (m_parent.loadSkin(loadFile).getContactPointCount() > 0)
                  setAttachedSkin(m_parent.loadSkin(loadFile), 1);
               else
                  setAttachedSkin(m_parent.loadSkin(loadFile), 0);
            }
         }
         if (command.equals("UNLOAD"))
         {
            setAttachedSkin(null, 0);
            // This explicit apply is needed because the emptied combo fires no AttachPoint event;
            // the state's attachIndex becomes -1.
            applyFields(false);
         }
      }   
   }
   
   /**
    * saveText stores the text on entry, so that resetText in keyPressed can restore it if the
    * field is left empty. Selecting all the text lets typing replace the value.
    */
   public void focusGained(FocusEvent event)
   {
      if (event.getSource() instanceof ValidatedTextField)
      {
         ValidatedTextField validatedTextField = (ValidatedTextField)event.getSource();
         validatedTextField.saveText();
         validatedTextField.selectAll();
      }
   }
   
   /**
    * Leaving a field is treated as pressing Enter, so an edit is validated and applied whichever
    * way the user commits it.
    */
   public void focusLost(FocusEvent event)
   {
      if (event.getSource() instanceof JTextField)
         keyPressed(new KeyEvent((Component)event.getSource(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER));
   }
   
   public void keyTyped(KeyEvent e)
   {
   }
   
   /**
    * Only Enter on a validated field acts. Empty text is reverted; any other text is validated and
    * then selected again.
    */
   public void keyPressed(KeyEvent e)
   {
      Object source = e.getSource();
      if (e.getKeyCode() == KeyEvent.VK_ENTER && source instanceof ValidatedTextField)
      {
         ValidatedTextField field = (ValidatedTextField)source;
         if (field.getText().length() > 0)
         {
            validateField(field);
            ((ValidatedTextField)source).selectAll();
         }
         else
            field.resetText();
      }
   }
   
   public void keyReleased(KeyEvent e)
   {
   }
   
   /**
    * Each field is applied only when its text differs from the contact point's current value and
    * validateFloatRange accepts it. The ranges are -360 to 360 for rotation, -10000 to 10000 for
    * translation, and 0 to 10000 for sphere radius, and the current model value is passed as the
    * last argument. Because an unchanged value skips applyFields, losing focus on an untouched
    * field does not mark the skin as modified.
    */
   private void validateField(ValidatedTextField field)
   {
      if (field == m_rotationXField && !field.matchesFloat(getRotation(0)))
      {
         if (field.validateFloatRange(-360, 360, getRotation(0), true))
            applyFields(true);
      }
      
      if (field == m_rotationYField && !field.matchesFloat(getRotation(1)))
      {         
         if (field.validateFloatRange(-360, 360, getRotation(1), true))
            applyFields(true);
      }
         
      if (field == m_rotationZField && !field.matchesFloat(getRotation(2)))
      {
         if (field.validateFloatRange(-360, 360, getRotation(2), true))
            applyFields(true);
      }
         
      if (field == m_translationXField && !field.matchesFloat(getTranslation(0)))
      {
         if (field.validateFloatRange(-10000, 10000, getTranslation(0), true))
            applyFields(true);
      }
         
      if (field == m_translationYField && !field.matchesFloat(getTranslation(1)))
      {
         if (field.validateFloatRange(-10000, 10000, getTranslation(1), true))
            applyFields(true);
      }
         
      if (field == m_translationZField && !field.matchesFloat(getTranslation(2)))
      {
         if (field.validateFloatRange(-10000, 10000, getTranslation(2), true))
            applyFields(true);
      }
         
      if (field == m_sphereRadiusField && !field.matchesFloat(m_contactPoint.getSphereRadius()))
      {
         if (field.validateFloatRange(0, 10000, m_contactPoint.getSphereRadius(), true))
            applyFields(true);
      }
   }
   
   /**
    * Returns the panel to its no-contact state. The fields show 0 (the radius shows 5) and are
    * disabled, every ContactState is dropped, and the buttons stay disabled until selectContact
    * runs. The next refreshContacts creates a new state for each contact.
    */
   public void resetFields()
   {
      m_rotationXField.setText("0");
      m_rotationYField.setText("0");
      m_rotationZField.setText("0");
      m_translationXField.setText("0");
      m_translationYField.setText("0");
      m_translationZField.setText("0");
      m_sphereRadiusField.setText("5");
      m_rotationXField.setEnabled(false);
      m_rotationYField.setEnabled(false);
      m_rotationZField.setEnabled(false);
      m_sphereRadiusField.setEnabled(false);
      m_translationXField.setEnabled(false);
      m_translationYField.setEnabled(false);
      m_translationZField.setEnabled(false);
      m_contactStates.clear();      
      m_loadButton.setEnabled(false);
      m_unloadButton.setEnabled(false);            
   }
   
   /**
    * index must be valid for both the skin core and m_contactStates. The fields are filled before
    * setAttachedSkin is called because, when a skin is attached, its combo selection triggers
    * applyFields(false), which parses the fields back into the contact point. Filling them first
    * means that write-back stores the same values.
    */
   public void selectContact(int index)
   {
      m_selectedIndex = index;
      m_contactPoint = m_currentSkin.getCore().getContactPoint(m_selectedIndex);

      m_rotationXField.setText(String.valueOf(getRotation(0)));
      m_rotationYField.setText(String.valueOf(getRotation(1)));
      m_rotationZField.setText(String.valueOf(getRotation(2)));
      m_translationXField.setText(String.valueOf(getTranslation(0)));
      m_translationYField.setText(String.valueOf(getTranslation(1)));
      m_translationZField.setText(String.valueOf(getTranslation(2)));
     
      m_rotationXField.setEnabled(true);
      m_rotationYField.setEnabled(true);
      m_rotationZField.setEnabled(true);
      m_sphereRadiusField.setEnabled(true);
      m_translationXField.setEnabled(true);
      m_translationYField.setEnabled(true);
      m_translationZField.setEnabled(true);
      m_sphereRadiusField.setText(String.valueOf(m_contactPoint.getSphereRadius()));
      
      ContactState state = (ContactState)m_contactStates.elementAt(index);
      // A new ContactState holds no skin, so the null branch runs and the position is ignored.
      // Otherwise, an attachIndex of -1 maps to Origin at position 0.
      setAttachedSkin(state.attachedSkin, state.attachIndex+1);

      m_loadButton.setEnabled(true);
      m_unloadButton.setEnabled(true);            
   }
   
   int getSelectedIndex()
   {
      return m_selectedIndex;
   }

   /**
    * A contact point with no rotation array reads as 0 on every axis; getTranslation does the same
    * for a missing translation array.
    */
   private float getRotation(int i)
   {
      if (m_contactPoint.coreRotation == null)
         return 0;
      return m_contactPoint.coreRotation[i];
   }
   
   private float getTranslation(int i)
   {
      if (m_contactPoint.coreTranslation == null)
         return 0;
      return m_contactPoint.coreTranslation[i];
   }
   
   /**
    * An index at or beyond the number of states throws ArrayIndexOutOfBoundsException, for example
    * before setSkin has been called. getAttachIndex behaves the same way.
    */
   public Skin getContactSkin(int contact)
   {
      ContactState state = (ContactState)m_contactStates.elementAt(contact);
      return state.attachedSkin;
   }
   
   public int getAttachIndex(int contact)
   {
      ContactState state = (ContactState)m_contactStates.elementAt(contact);
      return state.attachIndex;
   }
   
   /**
    * Table model with one read-only column, "Contact name", whose rows are the strings added
    * through addRow. getValueAt returns "Invalid" for any other column number.
    */
   static class ContactTableModel extends AbstractTableModel
   {
      private final ContactPanel m_parent;
      
      String[] columnNames;
      Vector rows;
      boolean[] editable;

      ContactTableModel(ContactPanel parent)
      {
         m_parent = parent;
         columnNames = new String[]
         {
            "Contact name"
         };
         rows = new Vector(30);
         editable = new boolean[]
         {
            false
         };
      }
      
      public void clearRows()
      {
         rows.removeAllElements();
      }

      public int getColumnCount()
      {
         return columnNames.length;
      }

      public int getRowCount()
      {
         return rows.size();
      }

      public Object getValueAt(int row, int column)
      {
         switch (column)
         {
            case 0:
               return rows.elementAt(row);
            default:
               return new String("Invalid");
         }
      }

      public String getColumnName(int column)
      {
         return columnNames[column];
      }

      public boolean isCellEditable(int row, int column)
      {
         return editable[column];
      }

      public void setValueAt(Object value, int row, int column)
      {
         switch (column)
         {
            case 0:
               rows.setElementAt(value, row);
               break;
         }
      }
      
      public void addRow(String newRow)
      {
         rows.addElement(newRow);
      }
   }

   /**
    * Preview attachment for one contact: the attached skin and its attach index. applyFields sets
    * the index to -1 when no skin is attached; a fresh state has a null skin and index 0.
    */
   class ContactState
   {
      Skin attachedSkin;
      int attachIndex;
      
      ContactState()
      {
      }
   }

   /**
    * Reads contact names straight from the panel's m_contactNames, so the list follows
    * refreshContacts without copying. The selected item is still kept by DefaultComboBoxModel.
    */
   static class ContactComboModel extends DefaultComboBoxModel
   {
      private final ContactPanel m_parent;
      
      ContactComboModel(ContactPanel parent)
      {
         m_parent = parent;
      }

      public int getSize()
      {
         return m_parent.m_contactNames.size();
      }

      public Object getElementAt(int index)
      {
         return m_parent.m_contactNames.elementAt(index);
      }
   }
   
   /**
    * Lists Origin followed by each contact point of the attached skin, and is empty when no skin
    * is attached. For example, a skin with two points gives Origin, point 0 and point 1, so
    * position p maps to contact p-1.
    */
   static class AttachPointComboModel extends DefaultComboBoxModel
   {
      private final ContactPanel m_parent;
      
      String originLabel;
      
      AttachPointComboModel(ContactPanel parent)
      {
         m_parent = parent;
         originLabel = "Origin";
      }

      public int getSize()
      {
         if (m_parent.m_attachedSkin == null)
            return 0;
         return 1+m_parent.m_attachedSkin.getCore().getContactPointCount();
      }

      public Object getElementAt(int index)
      {
         if (m_parent.m_attachedSkin == null)
            return null;
         if (index == 0)
            return originLabel;
         return m_parent.m_attachedSkin.getCore().getContactPoint(index-1).getName();
      }
   }
}
