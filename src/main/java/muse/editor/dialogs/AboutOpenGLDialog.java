/*
 * Builds and shows a dialog with two tabs that report the OpenGL driver and hardware details from
 * a JoglCanvas. The General tab shows vendor, renderer and version, and the Extensions tab shows
 * the supported extensions as a scrolling list. Every label is looked up through TextManager under
 * BUNDLE_NAME, so the bundle must be loaded before the layout is built. Both constructors end in
 * initLayout, which also makes the dialog visible.
 */
package muse.editor.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;

import jogl.JoglCanvas;

import muse.util.TextManager;

/**
 * <code>AboutOpenGLDialog</code>:
 *
 * Shows information about OpenGL drivers, hardware, and supported extensions.
 */
public class AboutOpenGLDialog extends JDialog
                               implements ActionListener {

  private JButton okButton;
  private JPanel contentPanel;
  private JTabbedPane tabs;
  private JoglCanvas canvas;
  private String bundleName;
  private Font font;

  private static final String BUNDLE_NAME = "museEditorAboutOpenGL";

  /**
   * Constructs <code>AboutOpenGLDialog</code>.
   *
   * @param canvas <code>JoglCanvas</code> from which to extract OpenGL information.
   * @param locale <code>Locale</code> for current language and country.
   */
  public AboutOpenGLDialog(JoglCanvas canvas, Locale locale) {
    // The canvas must be set before initLayout, because the tab builders query it for OpenGL
    // strings.
    this.canvas = canvas;
    // The bundle has to be loaded before initLayout, since every title, tab and label is
    // translated from it.
    TextManager.loadBundle(BUNDLE_NAME, locale.getLanguage(), "muse/editor/util/gui/AboutOpenGLBundle.properties", false);
    initLayout();
  }

  /**
   * Constructs <code>AboutOpenGLDialog</code>.
   *
   * @param parent <code>JFrame</code> to be used for owner of dialog.
   * @param canvas <code>JoglCanvas</code> from which to extract OpenGL information.
   * @param locale <code>Locale</code> for current language and country.
   */
  public AboutOpenGLDialog(JFrame parent, JoglCanvas canvas, Locale locale) {
    // The owner is passed with modal set to true, so the setVisible call at the end of initLayout
    // blocks, and this constructor returns only after the dialog is disposed.
    super(parent, true);
    TextManager.loadBundle(BUNDLE_NAME, locale.getLanguage(), "muse/editor/util/gui/AboutOpenGLBundle.properties", false);
    this.canvas = canvas;
    initLayout();
  }

  /**
   * Instantiates internal GUI components and sets size of dialog frame.
   */
  private void initLayout() {
    Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
    int screenHeight = dimension.height;
    int screenWidth = dimension.width;
    this.font = new Font("SansSerif", Font.PLAIN, 12);

    getContentPane().setLayout(new BorderLayout());
    // The dialog takes half of each screen dimension and is centred. For example, on a 1920x1080
    // screen it is 960x540 and placed at (480, 270).
    setSize((int)(screenWidth / 2.0f), (int)(screenHeight / 2.0f));
    setLocation((int)((screenWidth - (screenWidth / 2.0f)) / 2.0f), (int)((screenHeight - (screenHeight / 2.0f)) / 2.0f));
    setTitle(TextManager.translate(BUNDLE_NAME, "frame_title"));

    contentPanel = new JPanel(new BorderLayout());
    contentPanel.setMinimumSize(new Dimension(85, 0));
    contentPanel.setMaximumSize(new Dimension(300, 0));
    contentPanel.setPreferredSize(new Dimension(180, 0));
    contentPanel.setBorder(new EtchedBorder());

    tabs = new JTabbedPane();
    tabs.addTab(TextManager.translate(BUNDLE_NAME, "tab_general"), createGeneralPanel());
    tabs.addTab(TextManager.translate(BUNDLE_NAME, "tab_extensions"), createExtensionsPanel());
    contentPanel.add(tabs, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel();

    okButton = new JButton(TextManager.translate(BUNDLE_NAME, "button_ok"));
    buttonPanel.add(okButton);
    okButton.addActionListener(this);
    okButton.setActionCommand("OK");
    okButton.setMnemonic('O');
    // Escape and Enter are bound to the same "OK" command as the button, so either key closes the
    // dialog through actionPerformed while any component in the window has focus.
    getRootPane().registerKeyboardAction(this, "OK", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(this, "OK", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    getContentPane().add(contentPanel, BorderLayout.CENTER);

    // Showing the dialog is the last step, after all components have been added, so it first
    // appears fully built.
    setVisible(true);
  }

  private JPanel createGeneralPanel() {
    JPanel generalPanel = new JPanel(new BorderLayout());

    // Zero rows with three columns lets the grid grow one row per addInfoRow call. Each call adds
    // exactly three cells, which keeps the description, value and filler columns aligned.
    JPanel infoPanel = new JPanel(new GridLayout(0, 3));
    infoPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

    // 7936, 7937, 7938: GL_VENDOR, GL_RENDERER, GL_VERSION
    infoPanel = addInfoRow(infoPanel, TextManager.translate(BUNDLE_NAME, "label_vendor"), canvas.getGLString(JoglCanvas.GL_VENDOR));
    infoPanel = addInfoRow(infoPanel, TextManager.translate(BUNDLE_NAME, "label_renderer"), canvas.getGLString(JoglCanvas.GL_RENDERER));
    infoPanel = addInfoRow(infoPanel, TextManager.translate(BUNDLE_NAME, "label_version"), canvas.getGLString(JoglCanvas.GL_VERSION));

    generalPanel.add(infoPanel, BorderLayout.NORTH);

    return generalPanel;
  }

  /**
   * Helper method for adding rows to an information panel.
   */
  private JPanel addInfoRow(JPanel infoPanel, String description, String value) {
    // This returns the same panel it was given, after appending three cells: the description, the
    // value in the plain 12-point font set up in initLayout, and an empty filler panel for the
    // third column.
    JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    leftPanel.add(new JLabel(description));
    infoPanel.add(leftPanel);

    JPanel centerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
    JLabel label = new JLabel(value);
    label.setFont(font);
    label.setForeground(Color.black);
    centerPanel.add(label);
    infoPanel.add(centerPanel);

    JPanel rightPanel = new JPanel();
    infoPanel.add(rightPanel);

    return infoPanel;
  }

  private JPanel createExtensionsPanel() {
    JPanel extensionsPanel = new JPanel(new GridLayout(1, 1));

    JLabel listLabel = new JLabel(TextManager.translate(BUNDLE_NAME, "label_supported_extensions"));

    // 7939: GL_EXTENSIONS, a space-separated list
    StringTokenizer tokenizer = new StringTokenizer(canvas.getGLString(7939));
    Vector extensions = new Vector();
    while(tokenizer.hasMoreTokens() == true) extensions.addElement(tokenizer.nextToken());

    JList extensionsList = new JList(extensions);
    JScrollPane scrollWrapper = new JScrollPane(extensionsList);
    // The label is placed in the scroll pane's column header, so it stays in view while the list
    // scrolls.
    scrollWrapper.setColumnHeaderView(listLabel);
    extensionsPanel.add(scrollWrapper);

    extensionsPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

    return extensionsPanel;
  }

  /**
   * Handles <code>ActionEvent</code> for this dialog.
   */
  public void actionPerformed(ActionEvent ae) {
    // Only the "OK" command closes the dialog. Any other action command is ignored.
    if(ae.getActionCommand().equals("OK") == true) dispose();
  }

  /**
   * Handles <code>KeyEvent</code> for this dialog.
   */
  protected void processKeyEvent(KeyEvent e) {
    // Escape and Enter dispose the dialog, and every other key goes to the default JDialog
    // handling.
    if(e.getKeyCode() == KeyEvent.VK_ESCAPE) dispose();
    else if(e.getKeyCode() == KeyEvent.VK_ENTER) dispose();
    else super.processKeyEvent(e);
  }

}
