/*
 * Shows a modal, centered dialog with a locale-specific HTML page of keyboard commands, loaded
 * from the class path into a read-only editor pane. The constructor stores the log tag and owner,
 * then builds the whole interface at once. The OK button and the Escape binding both send the "OK"
 * action command to actionPerformed, which disposes the dialog.
 */
package muse.editor.assembler.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import muse.editor.assembler.gui.Assembler;
import muse.util.Log;
import muse.util.TextManager;

public class KeyboardCommandsDialog extends JDialog implements ActionListener {

   // instance variables

   private String logTag;
   private Assembler parent;

   // constructors

   public KeyboardCommandsDialog(String locale, String logTag, Assembler parent) {
      // The second argument makes the dialog modal over the Assembler's frame, so the caller's
      // setVisible(true) blocks until the dialog is disposed.
      super(parent.getFrame(), true);
      this.logTag = logTag;
      this.parent = parent;
      buildGui(locale);
   }

   // internal methods

   /**
    * Builds the dialog's gui.
    */
   private void buildGui(String locale) {
      this.getContentPane().setLayout(new BorderLayout());

      Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
      int width = scrnSize.width;
      int frameWidth = (width / 2);
      int height = scrnSize.height;
      int frameHeight = (width / 3);
      // Centers the dialog on the screen: a 1920 by 1080 screen gives a 960 by 640 dialog at x
      // 480, y 220.
      int x = (width / 2) - (frameWidth / 2);
      int y = (height / 2) - (frameHeight / 2);

      this.setSize(frameWidth, frameHeight);
      this.setLocation(x, y);
      this.setTitle(TextManager.translate("worldAssembler", 
      	"DLG_KEYBOARD_COMMANDS"));

      JEditorPane htmlPane = new JEditorPane();
      htmlPane.setEditable(false);
      
      try {
		  // A class path resource, shipped with the program's classes. Locale "en" gives
		  // KeyCommands_en.html.
		  String urlString = "muse/editor/assembler/KeyCommands_"+ locale +".html"; 
	      URL url = getClass().getClassLoader().getResource(urlString);
		  // If the resource is missing, url is null and setPage throws. The scroll pane below is
		  // then never added, and the dialog shows only the OK button.
		  htmlPane.setPage(url);		 
	      JScrollPane scrPane = new JScrollPane(htmlPane);
	      scrPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS); 
	      getContentPane().add(scrPane, BorderLayout.CENTER);
      }
      catch (Exception ex) {
		  Log.logWarningTaggedException(logTag, "KeyboardCommandsDialog.createGUI: could not create/load HTML for keyboard commands", ex);
      }

      JPanel buttonPanel = new JPanel();
      JButton cancelButton = new JButton(TextManager.translate("worldAssembler", "BTN_OK"));
      cancelButton.addActionListener(this);
      // The Escape binding below sends this same "OK" command, so actionPerformed handles both the
      // button and the key.
      cancelButton.setActionCommand("OK");
      buttonPanel.add(cancelButton);

      getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      // Escape closes the dialog wherever the focus is inside it.
      getRootPane().registerKeyboardAction(this, "OK", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
   }

   // interface implementations

   /**
    * Handles all button click events.
    *
    * @param e
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equals("OK")) {
		 dispose();
	  }
   }

   /**
    * Escape and Enter close the dialog.
    *
    * @param  evt
    */
   protected void processKeyEvent(KeyEvent evt) {
      // Only key events delivered to the dialog itself reach this method, and here Enter closes
      // the dialog as well as Escape.
      if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
         this.dispose();
      } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
         this.dispose();
      } else {
         super.processKeyEvent(evt);
      }
   }
}
