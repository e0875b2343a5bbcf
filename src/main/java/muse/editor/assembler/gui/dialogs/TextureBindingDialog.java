/*
 * Shows a small non-modal information dialog, centered on the screen, that tells the user how many
 * textures are being bound and asks them to wait. It has no buttons and ignores the window's close
 * button, so the code that opens it must also dispose of it.
 */
package muse.editor.assembler.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import muse.util.TextManager;

public class TextureBindingDialog extends JDialog {

   // internal vars

   private String name;

   private JLabel messageLabel;

   private int textureCount;

   // constructor

   /**
    * Constructs a new <code>TextureBindingDialog</code> instance.
    *
    * @param name The name.
    * @param f The parent JFrame.
    * @param textureCount The count of texture to bind.
    */
   public TextureBindingDialog(String name,JFrame f, int textureCount) {
      // JDialog(Frame) creates a non-modal dialog, so the caller keeps running while it is shown.
      super(f);
      this.name = name;
      this.textureCount = textureCount;
      buildLayout();
   }

   /**
    * Builds the dialog's layout.
    */
   private void buildLayout() {
      getContentPane().setLayout(new BorderLayout());

      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

      Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();

      int width = scrnSize.width;
      int frameWidth = (width / 4);
      int height = scrnSize.height;
      // Both sides come from the screen width: on a 1920-pixel-wide screen the dialog is 480 by
      // 160, centered.
      int frameHeight = (width / 12);
      int x = (width / 2) - (frameWidth / 2);
      int y = (height / 2) - (frameHeight / 2);

      this.setSize(frameWidth, frameHeight);
      this.setLocation(x, y);

      setTitle(TextManager.translate("worldAssembler", "DLG_INFORMATION"));

      // setup icon panel
      JPanel iconPanel = new JPanel();
      Icon myicon = UIManager.getIcon("OptionPane.informationIcon");
      JLabel l = new JLabel(myicon);
      iconPanel.add(l);
      getContentPane().add(iconPanel, BorderLayout.WEST);

      // setup message area
      JPanel messagePanel = new JPanel(new GridLayout(2,0));

      // The texture count is filled into the translated DLG_BINDING_TEXTURES pattern.
      String text = TextManager.format("worldAssembler", "DLG_BINDING_TEXTURES",
      	new String[] {Integer.toString(textureCount)});
      messageLabel = new JLabel(text);
      messagePanel.add(messageLabel);

      messagePanel.add(new JLabel(TextManager.translate("worldAssembler", "DLG_PLEASE_WAIT")));
      getContentPane().add(messagePanel, BorderLayout.CENTER);

      // setup spacer panel
      JPanel spacerPanel = new JPanel();
      // Top padding is a fifth of the dialog height, which is 32 pixels for a 160-pixel-high
      // dialog.
      spacerPanel.setBorder(BorderFactory.createEmptyBorder((int)(frameHeight*.20F), 0, 0, 0));
      getContentPane().add(spacerPanel, BorderLayout.SOUTH);
   }
}
