package muse.editor.assembler.gui.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import muse.editor.assembler.gui.Assembler;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.LayoutNode;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.ModelChangeListener;
import muse.editor.assembler.model.Portal;
import muse.editor.assembler.model.Volume;
import muse.editor.assembler.model2.CheckTreeNode;
import muse.editor.ui.OnlineHelp;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Panel containing the JTree for visibility mode.
 */
public class VisibilityTreePanel extends JScrollPane
    implements MouseListener, TreeSelectionListener, TreeExpansionListener,
    CellEditorListener, ModelChangeListener {
    private String logTag;

    private AssemblerContext model;

    /* the root node of the tree */
    private CheckTreeNode rootNode;

    /* the JTree model */
    private DefaultTreeModel treeModel;

    /* the JTree */
    private JTree tree;

    /* the parent Assembler class for dispatching popup menu and initiating
     * model changes */
    private Assembler parent;

    /* flag to temporarily ignore selection changes */
    private boolean ignoreSelection = false;
    /**
     * These lists are cleared and refilled on every selection change or finished edit.
     */
    private Vector selectedPortals;
    private Vector selectedVolumes;

    private Hashtable rootNodeCache;
    private Hashtable visibleNodes;
    private Hashtable  nodeCache;

    public VisibilityTreePanel(String l, Assembler parent, AssemblerContext c) {
        logTag = l;
        this.parent = parent;
        this.model = c;
        this.model.addModelChangeListener(this);

        // A load factor of 10 lets the table hold 200 entries (20 × 10) before rehashing. The
        // caches below allow 500 and 1000.
        visibleNodes = new Hashtable(20, (float)10.0);

        LayoutNode layoutRoot = c.getCellTree();
        rootNode = new CheckTreeNode(layoutRoot);
        treeModel = new DefaultTreeModel(rootNode);

        // initialize the display
        initCollections();
        // refresh needs only treeModel and visibleNodes, both set above. The JTree does not exist
        // yet, and rebuildTree never touches it. The root created above is replaced by the rebuilt
        // one.
        refresh(null);

        // initialize the tree
        initTree();
    }

    private void initTree() {
        tree = new JTree(treeModel);
        tree.setName("CELL_VISIBILITY_TREE");

        // configure the tree
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        this.setViewportView(tree);
        setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_ALWAYS);
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
        tree.addTreeSelectionListener(this);

        // create and install the custom editor for the tree
        VisibilityCellRenderer r = new VisibilityCellRenderer(this);
        NodeCellEditor e = new NodeCellEditor();

        tree.setCellRenderer(r);
        // The editor gets its own renderer instance, separate from the one used for painting. Each
        // renderer returns a single shared panel, so painting other rows cannot reconfigure the
        // component being edited.
        tree.setCellEditor(new VisibilityCellEditor(this, tree, new VisibilityCellRenderer(this), e));

        // configure the editor
        tree.setEditable(true);
        tree.addMouseListener(this);
        tree.addTreeExpansionListener(this);
        // listen for finished checkbox edits
        tree.getCellEditor().addCellEditorListener(this);

        // register help key on viewport
        OnlineHelp.enableHelpKey(this, "top");
    }

    public void initCollections() {
        selectedPortals = new Vector(50, 10);
        selectedVolumes = new Vector(50, 10);
        rootNodeCache = new Hashtable(50, (float)10.0);
        nodeCache = new Hashtable(50, (float)20.0);
    }

    /********************
     * Implement tree events
     ********************/
    /**
     * Implementation of TreeSelectionListener
     */
    public void valueChanged(TreeSelectionEvent tse) {
        // drop out if we should ignore this event
        if (ignoreSelection)
            return;

        // clear out the selected objects
        selectedPortals.clear();
        selectedVolumes.clear();

        // using all currently selected paths, add Portals and Volumes as the
        // selectedObjects (appropriate for display)
        TreePath[] paths = tree.getSelectionPaths();
        String toolTip = null;

        if (paths != null) {
            for (int i = 0; i < paths.length; ++i) {
                CheckTreeNode node = (CheckTreeNode)paths[i].getLastPathComponent();

                if (node.isCell()) {
                    selectedVolumes.add(node.getCell());
                } else if (node.isPortal()) {
                    selectedPortals.add(node.getPortal());
                }
            }
        }

        // Type 2 is used for portals and 1 for volumes, the same codes the renderer switches on.
        model.setSelectedObjects(selectedPortals.toArray(),
            AssemblerObject.TYPE_PORTAL, this, true);
        model.setSelectedObjects(selectedVolumes.toArray(),
            AssemblerObject.TYPE_VOLUME, this, true);

        ModelChangeEvent c = null;

        // Portals take precedence. The event is 600 if any portal is selected, 601 for volumes
        // only, and 602 for an empty selection, with the help id matching.
        if (selectedPortals.size() > 0) {
            c = model.createEvent(this, 600, null);
            OnlineHelp.setHelpId(this, "TYPE_PORTAL");
        } else {
            if (selectedVolumes.size() > 0) {
                c = model.createEvent(this, 601, null);
                OnlineHelp.setHelpId(this, "TYPE_VOLUME");
            } else {
                c = model.createEvent(this, 602, null);
                OnlineHelp.setHelpId(this, "TYPE_LOCALE");
            }
        }

        model.fireModelChanged(c);
    }

    /**
     * Implementation of TreeExpansionListener
     */
    public void treeCollapsed(TreeExpansionEvent e) {
        if (e.getSource() == this)
            return;
    }

    /**
     * Implementation of TreeExpansionListener
     */
    public void treeExpanded(TreeExpansionEvent e) {
        if (e.getSource() == this)
            return;
    }

    /********************
    * Implement editor events
    ********************/

    /**
     * Implement editX methods comprising CellEditorListener interface.
     */
    public void editingCanceled(ChangeEvent e) {
    }

    /**
     * Implement editX methods comprising CellEditorListener interface.
     */
    public void editingStopped(ChangeEvent e) {
        NodeCellEditor src = (NodeCellEditor)e.getSource();

        CheckTreeNode node = (CheckTreeNode)src.getEditingNode();

        // toggle visibility of the editing node
        if (node.getCheckBox().isSelected()) {
            node.setAllowsChildren(true);
            updateChildVisibility(node);
            tree.expandPath(tree.getEditingPath());
        } else {
            node.setAllowsChildren(false);
            tree.collapsePath(tree.getEditingPath());
        }

        // clear the selections, and build up a selection list out of all the
        // selected portal paths or Volumes
        selectedPortals.clear();
        selectedVolumes.clear();

        // counter for all the selected objects
        int counter = 0;

        // add the checked portals and the volumes on the path leading to the
        // tree node being edited
        TreeNode[] path = node.getPath();
        // getPath runs from the root to the edited node. Every volume on it is selected, but only
        // portals on it that are checked.
        if (path != null) {
            for (int i = 0; i < path.length; ++i) {
                CheckTreeNode pNode = (CheckTreeNode)path[i];

                if ((pNode.isPortal()) && (pNode.isAllowsChildren()) && (pNode != node))
                    selectedPortals.add(pNode.getPortal());
                else if (pNode.isCell())
                    selectedVolumes.add(pNode.getCell());
            }
        }

        // When the edited node was unchecked, nothing below it is added, so its whole subtree
        // drops out of the portal selection.
        boolean allowsChildren = node.isAllowsChildren();

        // add the checked portals at and below the edited node
        Enumeration depthFirstList = node.preorderEnumeration();

        while (depthFirstList.hasMoreElements()) {
            CheckTreeNode aNode = (CheckTreeNode)depthFirstList.nextElement();
            counter++;

            if (allowsChildren && aNode.isPortal() && aNode.isAllowsChildren()) {
                selectedPortals.add(aNode.getPortal());
            }
        }

        // tell the model to update selection, and post an appropriate event
        model.setSelectedObjects(selectedPortals.toArray(),
            AssemblerObject.TYPE_PORTAL, this, true);
        model.setSelectedObjects(selectedVolumes.toArray(),
            AssemblerObject.TYPE_VOLUME, this, true);

        ModelChangeEvent c = null;

        if (selectedPortals.size() > 0)
            c = model.createEvent(this, 600, null);
        else if (selectedVolumes.size() > 0)
            c = model.createEvent(this, 601, null);
        else
            c = model.createEvent(this, 602, null);

        model.fireModelChanged(c);
    }

    /**
     * Helper method for editingStopped(). Adds the Portals visible from the
     * editing node as its children.
     */
    private void updateChildVisibility(CheckTreeNode node) {
        Volume visibleVolume = null,
            volume1 = null,
            volume2 = null;

        // visibleNodes is scratch space for one call. Only its keys are tested, so the values may
        // be portals or tree nodes.
        visibleNodes.clear();

        try {
            AssemblerObject obj = (AssemblerObject)node.getUserObject();

            if (node.isPortal()) {
                // remember the portals on the path to this node
                CheckTreeNode aNode;
                TreeNode[] path = node.getPath();

                // Index 0 is the root and is skipped. Portals already on the path are recorded, so
                // a portal leading back toward an ancestor is not added again below it.
                for (int i = 1; i < path.length; ++i) {
                    aNode = (CheckTreeNode)path[i];

                    if (aNode.isPortal())
                        visibleNodes.put(aNode.getDisplayName(), aNode.getPortal());
                }

                Vector attachedTo = obj.getAttachments();

                if (attachedTo.size() > 0)
                    volume1 = (Volume)attachedTo.elementAt(0);

                if (attachedTo.size() > 1)
                    volume2 = (Volume)attachedTo.elementAt(1);

                // find out which way to work out the visible volume (need
                // to look from top)
                CheckTreeNode parent = (CheckTreeNode)node.getParent();

                // see if we are expanding a regular tree node or a root node
                if (parent.isPortal()) {
                    // regular tree node
                    AssemblerObject parentObject = (AssemblerObject)parent.getUserObject();
                    Vector attach = parentObject.getAttachments();

                    for (int i = 0; i < attach.size(); ++i) {
                        Volume aVolume = (Volume)attach.elementAt(i);

                        if (aVolume == volume1) {
                            visibleVolume = volume2;

                            break;
                        }

                        if (aVolume == volume2) {
                            visibleVolume = volume1;

                            break;
                        }
                    }
                } else {
                    // we are starting from a volume, because this is a root
                    Volume parentVolume = (Volume)parent.getUserObject();

                    if (parentVolume == volume1)
                        visibleVolume = volume2;

                    if (parentVolume == volume2)
                        visibleVolume = volume1;
                }
            } else
                visibleVolume = (Volume)node.getUserObject();

            // Existing children are recorded first, which keeps repeated calls from duplicating
            // them. Keys come from getDisplayName here and are tested with getName4 below, so the
            // two must agree for a portal to count as present.
            if (visibleVolume != null) {
                Enumeration children = node.children();

                while (children.hasMoreElements()) {
                    CheckTreeNode aNode = (CheckTreeNode)children.nextElement();
                    visibleNodes.put(aNode.getDisplayName(), aNode);
                }

                // add in any unique visible children from this parent
                Vector portals = visibleVolume.getPortals();

                for (int i = 0; i < portals.size(); ++i) {
                    Portal aPortal = (Portal)portals.elementAt(i);

                    if (!visibleNodes.containsKey(aPortal.getName4())) {
                        // add the actual portal as new child to the LayoutNode
                        LayoutNode portalNode = new LayoutNode(aPortal);

                        // allowsChildren is the flag that editingStopped and the checkbox listener
                        // set from the check state, so a newly added portal starts off.
                        portalNode.setAllowsChildren(false);
                        // The portal is added to the LayoutNode model as well as to the check
                        // tree, so a later rebuildTree sees it again as an ordinary child.
                        node.getWrapped().addChild(portalNode);

                        // add in a new CheckTreeNode to the CheckTreeNode
                        CheckTreeNode child = new CheckTreeNode(portalNode);
                        visibleNodes.put(aPortal.getName4(), aPortal);
                        node.addChild2(child);
                    }
                }
            }
        } catch (Exception err) {
            Log.logWarningTaggedException(logTag,
                "getNextDepth(): " + node, err);
        }
    }

    /*********************************
     * Implement all the MouseListener
     * interface methods
     *********************************/

    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    /**
     * Dispatch the mousePressed event to the parent for processing as the
     * mouse popup menu. parent maybeShowPopup(MouseEvent e) will handle
     * delegation of the popup.
     */
    public void mousePressed(MouseEvent evt) {
        parent.maybeShowPopup(evt);
    }

    /**
     * See mousePressed(MouseEvent e).
     */
    public void mouseReleased(MouseEvent evt) {
        parent.maybeShowPopup(evt);
    }

    /*********************************
     * Implement ModelChangeListener to receive ModelChangeEvents
     *********************************/

    public void onModelChanged(ModelChangeEvent modelEvent) {
        // This panel's own events are not applied again, which would rebuild the tree and drop the
        // selection it just made. The usage counter is still decremented on this early return,
        // exactly as at the end of the method, so every listener lowers it once.
        if (modelEvent.source == this) {
            --modelEvent.inUse;

            return;
        }

        // Every listed type except 700 rebuilds the whole tree. 700 only repaints it.
        switch (modelEvent.type) {
        case 5:
        case 10:
        case 25:
            refresh(modelEvent.payload);

            break;

        case 15:
        case 20:
            refresh(modelEvent.payload);

            break;

        case 60:
        case 65:
            refresh(modelEvent.payload);

            break;

        case 70:

        case 75:
            refresh(modelEvent.payload);

            break;

        case 700:
            tree.repaint();

            break;
        }

        // ignoreSelection is raised around clearSelection so that valueChanged returns at once.
        // Otherwise, clearing the tree in response to a model event would push an empty selection
        // and a 602 event back into the model.
        if (modelEvent.source != this) {
            // turn off selection events
            ignoreSelection = true;
            // clear selections
            tree.clearSelection();
            // turn selection events back on
            ignoreSelection = false;
        }

        // decrement the usage counter for this event
        --modelEvent.inUse;
    }

    /**
     * Replaces the whole check tree with one built fresh from the model's layout root. Previous
     * nodes and their expansion are discarded, and the views are told once after the full build.
     */
    public void rebuildTree() {
        CheckTreeNode node = null;

        // get the root node and build the tree starting from top
        LayoutNode layoutRoot = model.getCellTree();
        rootNode = new CheckTreeNode(layoutRoot);
        treeModel.setRoot(rootNode);
        buildNodes(rootNode, layoutRoot, 0);

        // tell the model of changed structure
        treeModel.nodeStructureChanged(rootNode);
    }

    private void refresh(Object payload) {
        // the whole tree is rebuilt; the payload is not used
        rebuildTree();
    }

    /**
     * Rebuilds the check tree recursively from the layout tree. depth counts from 0 for the root's
     * direct children.
     */
    private void buildNodes(CheckTreeNode rootNode, LayoutNode node, int depth) {
        // get all the children of the root volume
        if (node.getChildCount() > 0) {
            for (int i = 0; i < node.getChildCount(); ++i) {
                LayoutNode layoutChild = (LayoutNode)node.getChild(i);
                CheckTreeNode child =
                    new CheckTreeNode(layoutChild);

                // The child's own subtree is built before visibility is filled in. Its existing
                // children are then seen by updateChildVisibility and not duplicated.
                buildNodes(child, layoutChild, depth + 1);
                rootNode.addChild2(child);

                // Nodes are expanded down to as many levels as there are visibility levels. For
                // example, with 2 levels, children found at depth 0 and 1 are filled in, while
                // deeper ones are not.
                if (depth < model.getVisibilityLevels().size())
                    updateChildVisibility(child);
            }
        }
    }

    /**
     * Create copies of CheckTreeNodes wrapping visible Portal entities.
     */
    private int collectVisiblePortals(CheckTreeNode rootNode,
        CheckTreeNode parentNode, CheckTreeNode node, Hashtable visibleList,
        int depth) {
        int num = 0;
        Portal wrapped = node.getPortal();

        if (visibleList.containsKey(wrapped.getName4())) {
            // already hit this Portal, drop it
            return 0;
        }

        // printout debug
        if (depth > 0) {
            parentNode.addChild2(node);
            DebugLog.debugPrint("findVisiblePortalList - " +
                node.getToolTip() + " DEPTH: " + depth);
        } else {
            DebugLog.debugPrint("findVisiblePortalList - " +
                rootNode.getToolTip() + " - " + parentNode + " - " +
                node.getToolTip() + " DEPTH: " + depth);
        }

        // add to visible list
        ++num;
        visibleList.put(wrapped.getName4(), wrapped);

        // now continue to loop thru this Portal's other attached Volumes and
        // get their other Portals
        Vector vols = wrapped.getAttachments();
        Volume srcVol = rootNode.getCell();
        Volume v;
        Vector portals;

        for (int i = 0; i < vols.size(); ++i) {
            v = (Volume)vols.elementAt(i);

            if (v == null)
                continue;

            if (v == srcVol)
                continue;

            // At the top level, the starting node goes under rootNode instead of under a parent,
            // once for each attached volume other than the source.
            if (depth == 0) {
                node.setAllowsChildren(true);
                rootNode.addChild2(node);
            }

            CheckTreeNode volumeRoot = findRootNode(v);
            portals = v.getPortals();

            for (int j = 0; j < portals.size(); ++j) {
                Portal portal = (Portal)portals.elementAt(j);

                // the CheckTreeNode version of the Portal
                CheckTreeNode aNode = new CheckTreeNode(null);
                num += collectVisiblePortals(volumeRoot, node, aNode, visibleList,
                        depth + 1);
            }
        }

        // remove the Portal from the visible list
        visibleList.remove(wrapped.getName4());

        return num;
    }

    /**
     * Create copies of CheckTreeNodes wrapping visible Portal entities.
     */
    private int collectVisiblePortalsDepth(CheckTreeNode rootNode,
        CheckTreeNode parentNode, CheckTreeNode node, Hashtable visibleList,
        int maxDepth, int depth) {
        int num = 0;
        Portal wrapped = node.getPortal();

        if (visibleList.containsKey(wrapped.getName4())) {
            // already hit this Portal, drop it
            return 0;
        }

        // printout debug
        if (depth > 0) {
            parentNode.addChild2(node);
            ++num;
            DebugLog.debugPrint("findVisiblePortalList - " +
                node.getToolTip());
        } else {
            DebugLog.debugPrint("findVisiblePortalList - " +
                rootNode.getToolTip() + " - " + parentNode + " - " +
                node.getToolTip());
        }

        if (maxDepth == depth)
            return num;

        // add to visible list
        num = 1;
        visibleList.put(wrapped.getName4(), wrapped);

        // now continue to loop thru this Portal's other attached Volumes and
        // get their other Portals
        Vector vols = wrapped.getAttachments();
        Volume srcVol = rootNode.getCell();
        Volume v;
        Vector portals;

        for (int i = 0; i < vols.size(); ++i) {
            v = (Volume)vols.elementAt(i);

            if (v == null)
                continue;

            if (v == srcVol)
                continue;

            if (depth == 0) {
                node.setAllowsChildren(true);
                rootNode.addChild2(node);
            }

            CheckTreeNode volumeRoot = findRootNode(v);
            portals = v.getPortals();

            for (int j = 0; j < portals.size(); ++j) {
                Portal portal = (Portal)portals.elementAt(j);

                // the CheckTreeNode version of the Portal
                CheckTreeNode aNode = new CheckTreeNode(null);
                num += collectVisiblePortalsDepth(volumeRoot, node, aNode, visibleList,
                    maxDepth, depth + 1);
            }
        }

        // remove the Portal from the visible list
        visibleList.remove(wrapped.getName4());

        return num;
    }

    /**
     * Get the object underlying the CheckTreeNode at the specified location x, y.
     * Used to associate mouse clicks with the underlying object.
     */
    public Object getObjectAt(int x, int y) {
        // The closest row is used, so a click below the last row still returns that row's object.
        // null is returned only when the path is null.
        TreePath path = tree.getClosestPathForLocation(x, y);

        if (path != null) {
            CheckTreeNode node =
                (CheckTreeNode)path.getLastPathComponent();

            return node.getWrapped().getUserObject();
        }

        return null;
    }

    /**
     * Cache keys are "ROOT|" plus the volume name. null is returned when the entry is absent or is
     * not a volume node, so callers must handle null.
     */
    public CheckTreeNode findRootNode(Volume v) {
        // first get the root node for this volume
        Object obj = rootNodeCache.get("ROOT|" +
                v.getName4());

        if (obj != null) {
            CheckTreeNode checkNode = (CheckTreeNode)obj;

            if (checkNode.isCell())
                return checkNode;
        }

        return null;
    }

    public int countNodes() {
        return ((CheckTreeNode)treeModel.getRoot()).countNodes();
    }

    /********************************************************************
    *                     Inner Class Definitions
    ********************************************************************/

    /********************************************************************
    * Inner Class VisibilityCellEditor
    * Handles editing the CheckTreeNode objects contained in the tree.
    ********************************************************************/
    static class VisibilityCellEditor extends DefaultTreeCellEditor {
        /* VisibilityCellRenderer to render the nodes in the tree */
        private VisibilityCellRenderer renderer;
        private final VisibilityTreePanel owner;

        public VisibilityCellEditor(VisibilityTreePanel owner, JTree tree,
            VisibilityCellRenderer renderer, NodeCellEditor editor) {
            super(tree, renderer, editor);
            this.owner = owner;
            this.renderer = renderer;
        }

        /**
         * Only mouse events can start editing immediately, and only when isOutsideCheckbox agrees.
         * Keyboard and other events always return false here.
         */
        protected boolean canEditImmediately(EventObject event) {
            boolean edit = false;

            if (event instanceof MouseEvent)
                edit = isOutsideCheckbox((MouseEvent)event);

            return edit;
        }
        
        /**
         * Returns true for a portal row when the click falls outside the row bounds shifted right
         * by offset plus a 15-pixel checkbox width. For example, with the row at x=40, width 100
         * and offset 0, the test rectangle spans x 55..155, so a click at x=50 returns true.
         * Non-portal rows, and clicks that hit no path (the exception is caught), return false.
         * lastRow and offset are inherited DefaultTreeCellEditor state.
         */
        public boolean isOutsideCheckbox(MouseEvent event) {
            boolean outside = false;

            try {
                // check to see if we've clicked on a checkbox
                CheckTreeNode data =
                    (CheckTreeNode)tree.getPathForLocation(
                        event.getX(), event.getY()).getLastPathComponent();
                if (data.isPortal()) {
                    Rectangle r = tree.getRowBounds(lastRow);

                    Dimension checkBoxSize = new Dimension(15, 0);
                    Dimension delta = new Dimension(offset + checkBoxSize.width,
                                        checkBoxSize.height);
                    r.translate(delta.width, delta.height);
                    outside = !r.contains(event.getPoint());
                }
            } catch (Exception e) {
                // don't care, bad path not in tree or tree is collapsing
            }

            return outside;
        }
        
        /**
         * Only select the cell if the mouse click occurs outside of the
         * checkbox.
         */
        public boolean shouldSelectCell(EventObject event) {
            boolean selected = false;

            if (event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent)event;
                CheckTreeNode data =
                    (CheckTreeNode)tree.getPathForLocation(
                        mouseEvent.getX(), mouseEvent.getY()).getLastPathComponent();
                // Any non-portal row is selected. A portal row is selected only when
                // isOutsideCheckbox returns false for the click.
                selected = !(data.isPortal()) || !isOutsideCheckbox(mouseEvent);
            }
            return selected;
        }
    }

    /********************************************************************
    * Inner class NodeCellEditor
    * Implement a custom cell editor
    ********************************************************************/
    class NodeCellEditor extends javax.swing.AbstractCellEditor implements javax.swing.tree.TreeCellEditor {
        protected int clickCount = 1;

        /* VisibilityCellRenderer to render the nodes in the tree */
        private VisibilityCellRenderer renderer;

        /* the node being currently edited */
        private CheckTreeNode currentNode;

        /* the check box used as the actual editor */
        private JCheckBox checkBox;

        public NodeCellEditor() {
            // initialize the renderer and the check box used for editing
            renderer = new VisibilityCellRenderer(VisibilityTreePanel.this);
            checkBox = renderer.getCheckBox();

            // add an action listener to sync the state of the CheckTreeNode
            // with the state of the checkbox
            checkBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        currentNode.setAllowsChildren(checkBox.isSelected());

                        // actually stop the cell editing and fire the event
                        stopCellEditing();
                    }
                });  
        }

        /** Implementation of TreeCellEditor */
        public Component getTreeCellEditorComponent(JTree myTree,
                                                    Object value,
                                                    boolean isSelected,
                                                    boolean expanded,
                                                    boolean leaf, int row) {
            currentNode = (CheckTreeNode)value;

            return renderer.getTreeCellRendererComponent(myTree, value,
                isSelected, expanded, leaf, row, true);
        }

        /**
         * Returns the node's underlying object, not the checkbox state.
         */
        public Object getCellEditorValue() {
            return currentNode.getUserObject();
        }

        public Object getEditingNode() {
            return currentNode;
        }
    }

    /********************************************************************
    * Inner Class VisibilityCellRenderer
    * Handles rendering the CheckTreeNode objects contained in the tree.
    ********************************************************************/

    static class VisibilityCellRenderer extends DefaultTreeCellRenderer {
        JPanel panel;
        JCheckBox checkBox;
        ImageIcon portalIcon;
        ImageIcon volumeIcon;
        String iconPath;
        private final VisibilityTreePanel owner;

        public VisibilityCellRenderer(VisibilityTreePanel owner) {
            this.owner = owner;
            iconPath = "muse/editor/assembler/gui/images/";
            portalIcon =
                new ImageIcon(iconPath + "portal.png");
            volumeIcon =
                new ImageIcon(iconPath + "volume.png");
            portalIcon =
                new ImageIcon(
                    portalIcon.getImage()
                        .getScaledInstance(16, 16,
                            Image.SCALE_SMOOTH));
            volumeIcon =
                new ImageIcon(
                    volumeIcon.getImage()
                        .getScaledInstance(16, 16,
                            Image.SCALE_SMOOTH));

            // panel and checkBox used for Volume/Portal level instances
            setClosedIcon(null);
            setLeafIcon(null);
            setOpenIcon(null);
            // Tree icons are cleared and the gap set to zero so the label sits directly against
            // the checkbox in the panel.
            setIconTextGap(0);

            panel = new JPanel();
            panel.setBackground(UIManager.getColor("Tree.textBackground"));
            panel.setOpaque(false);
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            checkBox = new JCheckBox();
            checkBox.setOpaque(false);
            checkBox.setIcon(null);
            checkBox.setMargin(new Insets(0, 0, 0, 0));
            panel.add(this);
            panel.add(checkBox);
        }

        /*
         * Renders a Portal as a checkbox and a Volume as an icon with its
         * name, both inside the shared panel.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object obj,
            boolean selected, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
            // The super call sets the label's selection colours and default text before they are
            // overwritten below.
            super.getTreeCellRendererComponent(tree, obj, selected, expanded,
                leaf, row, hasFocus);

            CheckTreeNode node = (CheckTreeNode)obj;

            try {
                // Objects that are not AssemblerObjects fail the cast and keep the default label
                // text.
                AssemblerObject obj2 = (AssemblerObject)node.getUserObject();

                switch (obj2.getType()) {
                // portal
                case AssemblerObject.TYPE_PORTAL: {
                    JCheckBox checkBox2 = node.getCheckBox();
                    checkBox.setVisible(true);
                    checkBox.setSelected(checkBox2.isSelected());
                    checkBox.setText(checkBox2.getText());
                    setIcon(null);
                    setText("");
                    break;
                }

                // volume
                case AssemblerObject.TYPE_VOLUME: {
                    checkBox.setVisible(false);
                    setIcon(volumeIcon);
                    setText(obj2.getName4());
                    break;
                }

                }
            } catch (Exception e) {
                // not an assembler object, keep the default rendering
            }

            return panel;
        }

        public JCheckBox getCheckBox() {
            return checkBox;
        }
    }
}
