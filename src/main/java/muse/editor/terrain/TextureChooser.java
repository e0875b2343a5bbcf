/*
 * A panel with File and Tabs menus and a tabbed pane in which each imported directory becomes one
 * tab of thumbnails. Importing loads every file ending in .gif, .png or .jpg as a Texture2 into a
 * ThumbnailPanel. The panel paints them in a grid five cells wide and records the one the user
 * clicks. The thumbnails array holds the panels in tab order, at most maxTabs of them, so
 * getSelectedTexture can index it by the selected tab. Deleting a tab rebuilds the array from the
 * tab components to keep that order.
 */
package muse.editor.terrain;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import muse.editor.dialogs.MuseFileFilter;
import muse.texture.Texture2;
import muse.util.DebugLog;
import muse.util.MediaLocation;

/** 
 * A standalone widget for browsing and selecting
 * 2D textures. imports an entire directory of images into a 
 * single scrollable texture browser. 
 *
 */
public class TextureChooser extends JPanel implements ActionListener {

    private JTabbedPane tabs;
    private JMenuBar menuBar;
    private File textureDir;
    private int maxTabs = 20;
    /**
     * Kept in step with the tab indices; only the first tabCount entries are in use.
     */
    private ThumbnailPanel[] thumbnails = new ThumbnailPanel[maxTabs];
    private int tabCount = 0;

    /**
     * Creates a new instance of TextureChooser 
     */
    public TextureChooser() {
        //load resources
        textureDir = new File(MediaLocation.getMediaDir() + "/texture/");
        //build display
        initLayout();
    }

    private void importDirectory(File dir) {
        if (dir.isDirectory() == false) {
            DebugLog.debugObjectMessage(this, "importDirectory", dir.getPath() + " is not a directory!");
            return;
        }
        // Suffixes are matched case-sensitively, so e.g. PHOTO.JPG is skipped.
        String[] files = dir.list(new ImageFileFilter());
        if (files.length == 0) {
            DebugLog.debugObjectMessage(this, "importDirectory", "No image files in the requested directory");
            return;
        } else if (tabCount >= maxTabs) {
            DebugLog.debugObjectMessage(this, "importDirectory", "Maximum number of tabs already open");
            return;
        } else {
            thumbnails[tabCount++] = new ThumbnailPanel(this, dir, files);
            // tabCount was already incremented, so tabCount - 1 is the slot just filled, and it
            // matches the new tab's index.
            tabs.addTab(dir.getName(), new JScrollPane(thumbnails[tabCount - 1]));
        }

    }

    public Texture2 getSelectedTexture() {
        int index = tabs.getSelectedIndex();
        // -1 means no tab exists.
        if (index == -1) {
            return null;
        }
        // Returns null as well when the selected tab has no thumbnail picked.
        return thumbnails[index].getSelectedTexture();
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JMenuItem) {
            JFileChooser fileChooser;
            int returnValue;
            String command = e.getActionCommand();
            // These strings must match the item labels given in buildMenu.
            if (command.equals("Import Directory...")) {
                if (textureDir != null) {
                    fileChooser = new JFileChooser(textureDir);
                } else {
                    fileChooser = new JFileChooser();
                }
                fileChooser.setDialogTitle("Select Import Directory");
                String[] imgExtensions = {"png", "jpg", "gif", "bmp"};
                String[] allFiles = {"*.*", "*"};
                // These filters only change what the dialog lists. The import itself uses
                // ImageFileFilter, which does not take .bmp.
                MuseFileFilter imgFilter = new MuseFileFilter("Image Files (*.png, *.jpg, *.gif, *.bmp)", imgExtensions);
                MuseFileFilter allFilter = new MuseFileFilter("All files (*.*)", allFiles);
                fileChooser.setFileFilter(imgFilter);
                fileChooser.addChoosableFileFilter(imgFilter);
                fileChooser.addChoosableFileFilter(allFilter);

                //open a file choosing window
                returnValue = fileChooser.showOpenDialog(this);
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    if (fileChooser.getSelectedFile() != null) {
                        // The chooser selects files, so the import takes the directory the dialog
                        // is showing when the user approves. That directory is also where the
                        // dialog starts next time.
                        textureDir = fileChooser.getCurrentDirectory();
                        importDirectory(textureDir);
                    } else {
                        JOptionPane.showMessageDialog(
                                this, "Can't open file!\nNo file selected.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }

            } else if (command.equals("Delete Current Tab")) {

                if (tabCount == 0) {
                    return;
                }
                //get selected tab
                int index = tabs.getSelectedIndex();
                //delete textures
                thumbnails[index].disposeTextures();
                //delete tab
                tabs.removeTabAt(tabs.getSelectedIndex());
                // By this point the selected panel's textures have been released and its tab
                // removed. Then the last slot is cleared and the count dropped, and the loop
                // refills slots from the remaining tabs. For example, deleting B from A, B, C
                // leaves A in slot 0 and C in slot 1.
                thumbnails[tabCount - 1] = null;
                //keep count
                tabCount--;
                //regenerate thumbnail panel ids from the gui ids in order to make 
                //sure gui tab matches array order
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    // Each tab component is the JScrollPane added in importDirectory, whose
                    // viewport view is the panel.
                    JScrollPane sp = (JScrollPane) tabs.getComponentAt(i);
                    thumbnails[i] = (ThumbnailPanel) sp.getViewport().getView();
                }
                //take out the trash
                System.gc();
            } else if (command.equals("Refresh Tab")) {
                int index = tabs.getSelectedIndex();
                if (index != -1) {
                    thumbnails[index].refresh();
                }
            } else if (command.equals("Close")) {
                //hide the enclosing frame or dialog
                Container c = this.getParent();

                // Climbs the parents to the first Frame or Dialog and hides it, so this works in
                // either kind of window. If there is neither, nothing happens.
                while (c != null) {
                    if (c instanceof Frame | c instanceof Dialog) {
                        c.setVisible(false);
                        break;
                    } else {
                        c = c.getParent();
                    }
                }
            }
        }
    }

    private void initLayout() {
        //initialize top level panels and menus
        setLayout(new BorderLayout());
        tabs = new JTabbedPane();

        add(tabs, BorderLayout.CENTER);
        buildMenu();
    }

    private void buildMenu() {
        menuBar = new JMenuBar();
        JMenu menu, tabsMenu;
        JMenuItem menuItem;

        menu = new JMenu("File");
        menu.setName("File");
        menuItem = new JMenuItem("Import Directory...");
        menu.add(menuItem);
        menuItem.addActionListener(this);
        menuItem = new JMenuItem("Close");
        menuItem.addActionListener(this);
        menu.add(menuItem);

        tabsMenu = new JMenu("Tabs");
        menuItem = new JMenuItem("Delete Current Tab");
        tabsMenu.add(menuItem);
        menuItem.addActionListener(this);
        menuItem = new JMenuItem("Refresh Tab");
        tabsMenu.add(menuItem);
        menuItem.addActionListener(this);

        menuBar.add(menu);
        menuBar.add(tabsMenu);

        // The menu bar sits at the top inside the panel rather than on a frame, so the chooser
        // carries its own menus wherever it is placed.
        add("North", menuBar);
    }

    public class ImageFileFilter implements FilenameFilter {

        public boolean accept(File file, String name) {
            if (name.endsWith(".gif")) {
                return true;
            }
            if (name.endsWith(".png")) {
                return true;
            }
            if (name.endsWith(".jpg")) {
                return true;
            }
            return false;
        }
    }

    public static void main(String[] args) {
        // Runs the chooser alone in a frame. setBounds after pack fixes the window at 300 by 300.
        JFrame f = new JFrame();
        f.getContentPane().add(new TextureChooser());
        f.pack();
        f.setBounds(100, 100, 300, 300);
        f.setVisible(true);
    }

    /** A component for autopacking and painting thumbnails*/
    private static class ThumbnailPanel extends JPanel implements MouseListener{

        private File directory;
        private String[] fileNames;
        private int cellWidth, cellHeight;
        private Texture2[] textures;
        private int selectedIndex;
        private JPanel spacer;
        private int padding;
        private final TextureChooser outer;

        /** 
         * Creates a new instance of ThumbnailPanel from
         * a directory of files to load into this panel
         */
        ThumbnailPanel(TextureChooser outer, File dir, String[] list) {
            //inner class immediate ancestor reference
            this.outer=outer;
            // Each cell holds a 100-pixel image plus two text lines below it, at y + 110 and y +
            // 122, with spare room between cells.
            cellWidth = 105;
            cellHeight = 130;
            // -1 means nothing is selected.
            selectedIndex = -1;
            directory = dir;
            fileNames = list;
            textures = new Texture2[fileNames.length];
            // Every file is loaded here, one texture per name, so a whole directory is read before
            // its tab is added.
            for (int i = 0; i < fileNames.length; i++) {
                DebugLog.debugObjectMessage(this, "<>", "Loading: " + directory.getPath() + File.separator + fileNames[i]);
                textures[i] = new Texture2(directory.getPath() + File.separator + fileNames[i]);
            }
            this.addMouseListener(this);

        }

        Texture2 getSelectedTexture() {
            if (selectedIndex != -1) {
                return textures[selectedIndex];
            } else {
                return null;
            }
        }

        public String getSelectedName() {
            // Requires a selection; with selectedIndex at -1 the array access throws.
            return fileNames[selectedIndex];
        }

        /** nulify references, reclaim some memory */
        void disposeTextures() {
            // After this the panel must not be painted or sized again, since paint and
            // getPreferredSize read fileNames. The Delete command removes its tab straight
            // afterwards.
            for (int i = 0; i < fileNames.length; i++) {
                textures[i].release();
                textures[i] = null;
                fileNames[i] = null;
            }
            textures = null;
            fileNames = null;
        }

        /** refresh textures */
        void refresh() {
        }

        public void paint(Graphics g) {
            super.paint(g);
            //make room for the borders
            int x = 5;
            int y = 5;

            // Cells go left to right and wrap after every fifth. For example, index 7 lands in the
            // second row, third column, at (215, 135).
            for (int i = 0; i < fileNames.length; i++) {
                if (i != 0) {
                    if (i % 5 != 0) {
                        x += cellWidth;
                    } else {
                        y += cellHeight;
                        x = 5;
                    }
                }
                g.drawImage(textures[i].toImage(this), x, y, 100, 100, null);
                // Names longer than 15 characters are cut to their first 15.
                if (fileNames[i].length() > 15) {
                    g.drawString(fileNames[i].substring(0, 15), x, y + 110);
                } else {
                    g.drawString(fileNames[i], x, y + 110);
                }
                g.drawString(textures[i].getWidth() + "x" + textures[i].getHeight(), x, y + 122);

                // The selected cell gets three nested white rectangles around the image and its
                // labels, and the previous color is restored afterwards.
                if (i == selectedIndex) {
                    Color c = g.getColor();
                    g.setColor(Color.white);
                    g.drawRect(x - 1, y - 1, 102, 126);
                    g.drawRect(x - 2, y - 2, 104, 128);
                    g.drawRect(x - 3, y - 3, 106, 130);
                    g.setColor(c);
                }
            }
        }

        public Dimension getPreferredSize() {
            int w;
            int h;

            // Width covers up to five cells, and height gives one row per five images, each cell
            // with 5 pixels extra. For example, 7 images give 550 by 270 and 3 images give 330 by
            // 135.
            if (fileNames.length != 0) {
                //5 is the number of images in one row
                //before wrapping occurs
                if (fileNames.length >= 5) {
                    w = (cellWidth + 5) * 5;
                } else {
                    w = (cellWidth + 5) * (fileNames.length % 5);
                }

                //number of rows, rounded up
                h = (cellHeight + 5) * (((fileNames.length - 1) / 5) + 1);
            } else {
                w = 1;
                h = 1;
            }

            return new Dimension(w, h);
        }

        public void mouseClicked(MouseEvent event) {
            Point start = event.getPoint();

            // Turns the click into an index: x picks the column and y the row, times five. A click
            // at (220, 140) gives 2 + 5 = 7, which matches where paint drew index 7.
            int row = start.x / cellWidth;
            int col = (start.y / cellHeight) * 5;

            // A click right of the fifth column or past the last image clears the selection.
            if (row < 5 && col + row < textures.length) {
                selectedIndex = col + row;
            } else {
                selectedIndex = -1;
            }
            repaint();
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }
    }
}
