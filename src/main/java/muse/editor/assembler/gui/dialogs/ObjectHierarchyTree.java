/*
 * Shows the assembler's volumes as a Swing tree, with the tri groups, portals, entry infos and
 * entities attached to each volume nested under it, and unattached objects listed at the top
 * level. It keeps that tree and the shared AssemblerContext in step both ways. User selections
 * flow out through valueChanged, which sorts the chosen nodes by type, pushes them into the
 * context with setSelectedObjects and fires one model event. Context changes flow in through
 * onModelChanged, which rebuilds, reselects or repaints, and the ignoreSelection flag is raised
 * around every selection made from code so those changes are not echoed back. Drag and drop
 * attaches objects to volume nodes, as tree paths from this tree or as object arrays under a
 * second flavor, and each attachment fires an event that rebuilds the tree.
 */
package muse.editor.assembler.gui.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import muse.editor.assembler.gui.Assembler;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.EntityObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.ModelChangeListener;
import muse.editor.assembler.model.Portal;
import muse.editor.assembler.model.Volume;
import muse.editor.assembler.model2.CellTransferable;
import muse.editor.assembler.model2.EntityTemplate;
import muse.editor.block.EntryInfo;
import muse.editor.block.LocaleInfo;
import muse.editor.block.TriGroup;
import muse.editor.ui.OnlineHelp;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TextManager;

/**
 *  ObjectHierarchyTree - the hierarchy tree of the world assembler.
 *  This tree lists the volumes with the objects attached to them, as well
 *  as the objects not attached to any volume, and supports dragging objects
 *  onto volumes.
 */
public class ObjectHierarchyTree extends JScrollPane implements MouseListener,
    TreeSelectionListener,
    ModelChangeListener,
    DropTargetListener,
    DragSourceListener,
    DragGestureListener {
  private String logTag;
  private Assembler parent;
  private AssemblerContext assemblerData;
  private DefaultMutableTreeNode rootNode;
  private DefaultTreeModel treeModel;
  private JTree tree;
  /**
   * Raised while the tree's selection is changed from code, so valueChanged returns at once
   * instead of pushing that selection back into the context and firing another event.
   */
  private boolean ignoreSelection = false;
  /**
   * Filled by rebuildTree with each volume node mapped to itself, and cleared at the start of
   * every rebuild.
   */
  private Hashtable nodeMap;
  private Vector pendingNodes;
  private Hashtable nodeCache;
  private Vector tempList;
  /**
   * The five selected-item lists are reused by valueChanged, which clears all of them at the start
   * of each call and refills them from the current tree selection.
   */
  private Vector selectedEntryInfos;
  private Vector selectedEntities;
  private Vector selectedPortals;
  private Vector selectedVolumes;
  private Vector selectedGeomGroups;
  private DropTarget dropTarget = null;
  private DragSource dragSource = null;
  private final int iconSize = 18;
  /**
   * Created on first use and reused by showPortalWarning as the one-element argument array for
   * each message it formats.
   */
  private String[] messageArgs;

  public ObjectHierarchyTree(String logTag, Assembler parent, AssemblerContext aData) {
    this.logTag = logTag;
    this.parent = parent;
    assemblerData = aData;
    assemblerData.addModelChangeListener(this);

    // createRootNode reads the locale from the context, so assemblerData must be assigned before
    // this call.
    rootNode = createRootNode();
    treeModel = new DefaultTreeModel(rootNode);

    // Must run before expandPath, because rebuildTree clears nodeMap and would fail on a table
    // that does not exist yet.
    initCollections();

    // Default list sizes for selected items
    selectedEntryInfos = new Vector(5, 4);
    // Vector(10, 5) starts with room for 10 items and grows by 5 at a time, so adding an eleventh
    // item grows it to 15.
    selectedPortals = new Vector(10, 5);
    selectedVolumes = new Vector(10, 5);
    selectedGeomGroups = new Vector(10, 5);
    selectedEntities = new Vector(10, 5);

    // Only builds the nodes here: with a null argument expandPath returns before it touches tree,
    // which initTree has not created yet.
    expandPath(null);
    initTree();
  }


  /**
   * Creates the tree component and connects its listeners, renderer and
   * drag and drop support.
   */
  private void initTree() {
    tree = new JTree(treeModel);

    setViewportView(tree);
    setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    tree.setName("OBJECT_HIERARCHY_TREE");
    tree.addTreeSelectionListener(this);
    tree.setCellRenderer(new HierarchyCellRenderer(this));
    tree.addMouseListener(this);

    // connect up the tree drop target
    dropTarget = new DropTarget(tree, this);
    // The default recognizer reports mouse drags on the tree to dragGestureRecognized, which
    // starts a move drag of the current selection; drops arrive in drop through the DropTarget
    // above.
    dragSource = new DragSource();
    dragSource.createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_MOVE, this);
    // Registers the help key on this scroll pane with an initial help id; valueChanged later swaps
    // the id to match the selection.
    OnlineHelp.enableHelpKey(this, "top");

  }

  public void initCollections() {
    // Capacity 50 that grows by 10 elements whenever it fills.
    pendingNodes = new Vector(50, 10);
    // A load factor of 10 lets a table of capacity 50 hold up to 500 entries before it rehashes.
    nodeMap = new Hashtable(50, 10.0f);
    tempList = new Vector(50, 10);
    nodeCache = new Hashtable(50, 10.0f);
  }

  public void valueChanged(TreeSelectionEvent e) {
    // Ignore changes in selections caused via the model notifying us
    if (ignoreSelection == true) return;

    // getSelectionPaths returns null, not an empty array, when nothing is selected; that case
    // leaves every list empty and falls through to the Locale branch.
    TreePath[] paths = tree.getSelectionPaths();
    DefaultMutableTreeNode node;

    // The lowest value found decides which change event and help id are sent.
    // 9 means nothing was selected and falls back to the Locale.
    int helpIdToSet = 9;
    // Holds the template name of the last entity seen in the loop, used as the help id when the
    // entity case wins.
    String entityHelpId = null;

    // clear off any previous selections
    selectedPortals.clear();
    selectedVolumes.clear();
    selectedGeomGroups.clear();
    selectedEntryInfos.clear();
    selectedEntities.clear();

    if (paths != null) {
      for (int i = 0; i < paths.length; i++) {
        // Grab the last node in the path.
        node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
        // Grab the data contained in the last node in the path
        // and sort it into the list for its type.
        Object obj1 = node.getUserObject();

        if (obj1 instanceof String) {
          // a text root node selects the locale
          if (paths[i].getPathCount() == 1) {
            helpIdToSet = 0;
          }
        } else {
          Volume containingVolume = null;
          // Component 1 is the top-level node under the root, which for an item nested under a
          // volume is that volume. A top-level node holding something other than a Volume makes
          // the cast throw, leaving containingVolume null.
          if (paths[i].getPathCount() > 1) { 
            try {
             containingVolume = (Volume) ((DefaultMutableTreeNode) paths[i].getPathComponent(1)).getUserObject();
            } catch (Exception ee) {
                containingVolume = null;
            }
          }
          // Each case lowers helpIdToSet only if its value is smaller, so volumes outrank portals,
          // portals outrank entry infos, and so on; selecting a portal and an entity together ends
          // at 2 and sends the portal event and help id.
          switch (((AssemblerObject) obj1).getType()) {
            case AssemblerObject.TYPE_VOLUME:
              selectedVolumes.add((Volume)obj1);
              if (helpIdToSet > 1) helpIdToSet = 1;
              break;
            case AssemblerObject.TYPE_PORTAL:
              selectedPortals.add((Portal)obj1);
              if (helpIdToSet > 2) helpIdToSet = 2;
              break;
            case AssemblerObject.TYPE_ENTRY_INFO:
              selectedEntryInfos.add((EntryInfo)obj1);
              if (helpIdToSet > 3) helpIdToSet = 3;
              break;
            case AssemblerObject.TYPE_ENTITY:
              EntityObject eo = (EntityObject) obj1;
              selectedEntities.add(eo);
              entityHelpId = eo.getTemplateName();
              if (helpIdToSet > 4) helpIdToSet = 4;
              break;
            case AssemblerObject.TYPE_TRI_GROUP:
              selectedGeomGroups.add((TriGroup)obj1);
              if (helpIdToSet > 6) helpIdToSet = 6;
              break;
            default:
              // we don't support any other types in the tree
              Log.logInfoTagged(logTag, "**** Unexpected Object type was selected...");
              Log.logInfoTagged(logTag, "Value Changed: " + obj1.toString() + " " + paths[i]);
              Log.logInfoTagged(logTag, "Node selected: " + node + "  ( " + obj1.getClass().getName() + " )");
              break;
          }
          // Selecting a nested item also selects its parent volume, once. For example, picking
          // entity E under volume V leaves selectedEntities [E] and selectedVolumes [V], while
          // helpIdToSet stays 4 because V itself was not clicked.
          if (containingVolume != null && ((AssemblerObject) obj1).getType() != AssemblerObject.TYPE_VOLUME) {
            if (!selectedVolumes.contains(containingVolume)) {
              selectedVolumes.add(containingVolume);
            }            
          }
        } // else
      }
    }

    // now Update the selected items in the assemblerData
    assemblerData.setSelectedObjects(selectedEntryInfos.toArray(), AssemblerObject.TYPE_ENTRY_INFO, this, true);
    assemblerData.setSelectedObjects(selectedPortals.toArray(), AssemblerObject.TYPE_PORTAL, this, true);
    assemblerData.setSelectedObjects(selectedVolumes.toArray(), AssemblerObject.TYPE_VOLUME, this, true);
    assemblerData.setSelectedObjects(selectedGeomGroups.toArray(), AssemblerObject.TYPE_TRI_GROUP, this, true);
    assemblerData.setSelectedObjects(selectedEntities.toArray(), AssemblerObject.TYPE_ENTITY, this, true);
    // The tree builds no light or waypoint nodes, so those two types are always passed a null
    // selection.
    assemblerData.setSelectedObjects(null, AssemblerObject.TYPE_LIGHT_OBJECT, this, true);
    assemblerData.setSelectedObjects(null, AssemblerObject.TYPE_WAYPOINT, this, true);

    ModelChangeEvent mEvt;
    // Maps the winning helpIdToSet to an event code and a help id; 0, 9 and any other value share
    // the Locale branch.
    switch (helpIdToSet) {
      case 1:
        mEvt = assemblerData.createEvent(this, 601, null);
        OnlineHelp.setHelpId(this, "TYPE_VOLUME");
      break;

      case 2:
        mEvt = assemblerData.createEvent(this, 600, null);
        OnlineHelp.setHelpId(this, "TYPE_PORTAL");
      break;

      case 3:
        mEvt = assemblerData.createEvent(this, 606, null);
        OnlineHelp.setHelpId(this, "TYPE_ENTRY_INFO");
      break;

      case 4:
        mEvt = assemblerData.createEvent(this, 604, null);
        // When helpIdToSet is 4 the same loop set entityHelpId, so the TYPE_LOCALE fallback
        // applies only if the template name came back null.
        if (entityHelpId != null) {
          OnlineHelp.setHelpId(this, entityHelpId);
        } else {
          OnlineHelp.setHelpId(this, "TYPE_LOCALE");
        }
      break;

      case 6:
        mEvt = assemblerData.createEvent(this, 607, null);
        OnlineHelp.setHelpId(this, "TYPE_TRIGROUP");
      break;

      case 0:
      case 9:
      default:
        mEvt = assemblerData.createEvent(this, 602, null);
        OnlineHelp.setHelpId(this, "TYPE_LOCALE");
      break;

    }
    // The event carries this tree as its source, which lets onModelChanged keep the user's
    // selection instead of clearing it.
    assemblerData.fireModelChanged(mEvt);
  }

  public void onModelChanged(ModelChangeEvent modelEvt) {
    // Structural changes rebuild the tree, selection changes only repaint it.

    switch (modelEvt.type) {
      // Rebuilds with nothing selected and, if the payload is a TreePath, reopens the top-level
      // row with the same name.
      case 5:
      case 10:
      case 25:
        clearTreeSelection();
        expandPath(modelEvt.payload);
      break;

      // These codes rebuild the tree from scratch and leave nothing selected.
      case 20:
      case 35:
      case 45:
      case 65:
      case 75:
        clearTreeSelection();
        rebuildTree();
      break;

      // These codes rebuild and then highlight the payload object through selectObject, which
      // finds it by name and type among the new nodes.
      case 30:
      case 40:
      case 60:
        clearTreeSelection();
        rebuildTree();
        // only the currently added objects should be selected
        selectObject(modelEvt.payload);
      break;

      // Repaints the existing nodes without rebuilding. The selection is cleared only when another
      // component fired the event, since an event from valueChanged already matches what the tree
      // shows.
      case 600:
      case 601:
      case 602:
      case 604:
      case 605:
      case 606:
      case 607:
      case 608:
      case 609:
        tree.repaint();
        // only clear if we did not fire the change
        if (modelEvt.source != this) {
          clearTreeSelection();
        }
      break;

      case 650:
      case 700:
        tree.repaint();
      break;

      // Code 1002 is fired by drop once per attached object, so a drop of several items rebuilds
      // once per item and leaves the last one selected.
      case 1002:
      case 1003:
        clearTreeSelection();
        rebuildTree();
        selectObject(modelEvt.payload);
      break;

      default:
      break;
    }
    // Runs for every event code, including unhandled ones, and decrements the event's inUse count
    // once this listener is done with it.
    modelEvt.inUse--;
  }

  /**
   * Clears off the selection value by issuing a clear selection command out to the tree
   * while setting the ignoreSelection flag. This keeps to a minimum the work our own
   * tree listener does internally.
   */
  private final void clearTreeSelection() {
    // The flag does not nest: it is reset to false here, so a caller that needs it held longer,
    // such as selectObject, must raise it again after this returns.
    ignoreSelection = true;
    tree.clearSelection();
    ignoreSelection = false;
  }

  /**
   * Rebuilds the tree from the volumes and the unattached objects in the assembler data.
   */
  private void rebuildTree() {
    Volume vol = null;
    DefaultMutableTreeNode child = null;

    // A new root replaces the old one entirely, dropping every node and its expansion state;
    // setRoot also notifies the tree that the model changed.
    rootNode = createRootNode();
    treeModel.setRoot(rootNode);
    nodeMap.clear();

    Vector v = assemblerData.getVolumes();
    // Collections.sort uses the natural ordering, so volumes must be Comparable; the top-level
    // volume rows follow that order.
    Collections.sort(v);
    for (int i = 0; i < v.size(); i++) {
      vol = (Volume) v.elementAt(i);
      // add the volume node
      child = new DefaultMutableTreeNode(vol);
      // Children appear under each volume grouped by type in this fixed order: tri groups,
      // portals, entry infos, then entities, each group sorted by addChildrenOfType.
      addChildrenOfType(child, vol.getTriGroups(), AssemblerObject.TYPE_TRI_GROUP);
      addChildrenOfType(child, vol.getPortals(),   AssemblerObject.TYPE_PORTAL);
      addChildrenOfType(child, vol.getEntryInfos(),AssemblerObject.TYPE_ENTRY_INFO);
      addChildrenOfType(child, vol.getEntities(),  AssemblerObject.TYPE_ENTITY);

      rootNode.add(child);
      nodeMap.put(child, child);
    }
    // Unattached objects are appended after all volume rows, so volumes always come first at the
    // top level.
    addRootChildren(rootNode);

    treeModel.nodeStructureChanged(rootNode);

  }

  /* Rebuilds the tree. If a TreePath is given, the top level row whose
   * name matches the last component of that path is expanded.
   */

  private void expandPath(Object obj) {
    rebuildTree();

    // Any payload that is not a TreePath, including null, just leaves the freshly rebuilt tree
    // collapsed as it is.
    if (obj == null || !(obj instanceof TreePath)) return;

    // find the top level node with the same name and expand its row.
    TreePath path = (TreePath) obj;
    int idx = -1;
    // Matching compares the last path component's string with each top-level node's toString, and
    // the first equal node wins.
    String name = path.getLastPathComponent().toString();

    DefaultTreeModel tm = (DefaultTreeModel) tree.getModel();
    Object root = tm.getRoot();

    for (int i=0, cnt = tm.getChildCount(root); i<cnt; i++) {
      Object child = tm.getChild(root,i);

      if (child.toString().equals(name)) {
        idx = i+1; // account for root...
        break;
      }
    }

    // After a rebuild the root is row 0 and its children are collapsed, so top-level child i sits
    // on row i+1; a match at index 2 expands row 3.
    if (idx > -1) tree.expandRow(idx);
  }

  /**
   * Sorts items in place and appends one child node per item to parent, in that order. The casts
   * check each item against the expected type, and an unsupported childDataType returns at the
   * first item without adding any node.
   */
  private void addChildrenOfType(DefaultMutableTreeNode parent, Vector items, byte childDataType) {
    DefaultMutableTreeNode child = null;
    AssemblerObject obj = null;
    Collections.sort(items);
    for (int i = 0; i < items.size(); i++) {
      obj = (AssemblerObject) items.elementAt(i);
      switch (childDataType) {
        case AssemblerObject.TYPE_ENTITY:
          child = new DefaultMutableTreeNode((EntityObject)obj);
          break;
        case AssemblerObject.TYPE_ENTRY_INFO:
          child = new DefaultMutableTreeNode((EntryInfo)obj);
          break;
        case AssemblerObject.TYPE_PORTAL:
          child = new DefaultMutableTreeNode((Portal)obj);
        break;
        case AssemblerObject.TYPE_TRI_GROUP:
          child = new DefaultMutableTreeNode((TriGroup)obj);
        break;

        default:
          Log.logWarningTagged(logTag,"addToVolumeNode(): unsupported data type: "+childDataType);
          return;
      }
      parent.add(child);
    }
  }

  /**
   * Builds top-level rows for tri groups, entry infos and entities that have no attachments, and
   * for portals whose attachment count is anything but two. Unlike volume children, these are
   * added in the context's order without sorting.
   */
  private void addRootChildren(DefaultMutableTreeNode root) {
    AssemblerObject obj = null;

    // Geometries
    Vector v = assemblerData.getTriGroups();
    for (int i = 0; i < v.size(); i++) {
      obj = (AssemblerObject) v.elementAt(i);
      if (obj.getAttachments().size() == 0) {
        root.add(new DefaultMutableTreeNode((TriGroup) obj));
      }
    }

    // Entry Infos
    v = assemblerData.getEntryInfos();
    for (int i = 0; i < v.size(); i++) {
      obj = (AssemblerObject) v.elementAt(i);
      if (obj.getAttachments().size() == 0) {
        root.add(new DefaultMutableTreeNode((EntryInfo) obj));
      }
    }

    // Portals
    v = assemblerData.getPortals();
    for (int i = 0; i < v.size(); i++) {
      obj = (AssemblerObject) v.elementAt(i);
      if (obj.getAttachments().size() != 2) {
        root.add(new DefaultMutableTreeNode((Portal) obj));
      }
    }

    // Entities
    v = assemblerData.getEntities();
    for (int i = 0; i < v.size(); i++) {
      obj = (AssemblerObject) v.elementAt(i);
      if (obj.getAttachments().size() == 0) {
        root.add(new DefaultMutableTreeNode((EntityObject) obj));
      }
    }
  }

  private void scanVolumes(byte obj) {
    Volume child = null;
    Vector v = assemblerData.getVolumes();
    for (int i = 0; i < v.size(); i++) {
      child = (Volume) v.elementAt(i);
    }
  }

  /* =============================================================================
   *  Tree Drop Target methods
   * =============================================================================
   */

  /* (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
   */
  public void dragEnter(DropTargetDragEvent dtde) {
    // Every drag entering the tree is accepted as a move; checking what is dropped and where is
    // left to drop.
    dtde.acceptDrag(DnDConstants.ACTION_MOVE);
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
   */
  public void dragExit(DropTargetEvent dte) {
    //Empty
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
   */
  public void dragOver(DropTargetDragEvent dtde) {
    // Auto-scrolls while a drag hovers near the top or bottom edge of the visible area.
    Point p = dtde.getLocation();
    scrollVertically(p);
  }

  /**
   * A drop is accepted and completed once, with its first item; the event allows no second
   * acceptDrop.
   */
  private static void acceptWithFirstItem(DropTargetDropEvent dtde, int i) {
    // For a drop of three items, indices 1 and 2 pass through without touching the event, so the
    // accepted action and success flag come from item 0 alone.
    if (i == 0) {
      dtde.acceptDrop(DnDConstants.ACTION_MOVE);
      dtde.dropComplete(true);
    }
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
   */
  public void drop(DropTargetDropEvent dtde) {
    TreePath destination;
    
    Point pt = dtde.getLocation();
    // getClosestPathForLocation snaps to the nearest row, so a drop in the empty space below the
    // last row targets that last row.
    destination = tree.getClosestPathForLocation((int) pt.x, (int) pt.y);

    /**
     * Each supported flavor is checked in turn. The dropped objects are
     * attached to the volume found at the drop location; drops onto anything
     * other than a volume, and unsupported object types, are rejected.
     */

    try {
      Transferable tr = dtde.getTransferable();
      // Flavor 0 carries TreePath arrays; dragGestureRecognized packs the tree's own selection
      // under it, so this branch handles moves within the tree.
      if (tr.isDataFlavorSupported(parent.getDataFlavor(0))) {
        TreePath[] dragPaths = (TreePath[])tr.getTransferData(parent.getDataFlavor(0));
        DefaultMutableTreeNode dropNode = (DefaultMutableTreeNode) destination.getLastPathComponent();
        AssemblerObject dropData = (AssemblerObject)dropNode.getUserObject();
        ModelChangeEvent mEvt;

        for (int i=0; i<dragPaths.length; i++) {
          AssemblerObject dragData = (AssemblerObject) ((DefaultMutableTreeNode)dragPaths[i].getLastPathComponent()).getUserObject();

          // dropData is the same for every item, so a target that is not a volume is rejected on
          // the first iteration, before anything is attached.
          if (dropData.getType() == AssemblerObject.TYPE_VOLUME) {
            switch (dragData.getType()) {
              case AssemblerObject.TYPE_LIGHT_OBJECT:
              case AssemblerObject.TYPE_ENTRY_INFO:
              case AssemblerObject.TYPE_ENTITY:
              case AssemblerObject.TYPE_WAYPOINT:
              case AssemblerObject.TYPE_TRI_GROUP:
                // we only allow attachment of an object to a single volume.
                // thus, a drop of one of these things is a move, not a 'copy'.
                Vector oldV = dragData.getAttachments();
                ((Volume) dropData).addObject(dragData);
                // Only the first previous attachment is considered, and the delete is skipped when
                // that volume is the drop target itself.
                if (oldV.size() > 0) {
                   Volume aVol = (Volume) oldV.elementAt(0);
                   if (aVol != null && oldV.elementAt(0) != dropData)
                     aVol.deleteObject(dragData);
                  }
                dragData.onAttached(dropData);
                acceptWithFirstItem(dtde, i);
                // Fired once per item; onModelChanged answers each one by rebuilding the tree and
                // selecting dragData.
                mEvt = assemblerData.createEvent(this, 1002, dragData);
                assemblerData.fireModelChanged(mEvt);
              break;

              case AssemblerObject.TYPE_PORTAL:
                // A portal is attached only while it has fewer than two volumes; one that already
                // has two is left as is, the user is warned, and the drop still counts as
                // accepted.
                if (dragData.getAttachments().size() < 2) {
                  ((Volume) dropData).addObject(dragData);
                  dragData.onAttached(dropData);
                  acceptWithFirstItem(dtde, i);
                  mEvt = assemblerData.createEvent(this, 1002, dragData);
                  assemblerData.fireModelChanged(mEvt);
                } else {
                  showPortalWarning(dragData.getName4());
                  acceptWithFirstItem(dtde, i);
                }
              break;

              default:
                //dropped something other than those items. Drop fails.
                Log.logInfoTagged(logTag, "Destination Selected: " + destination + " " + pt);
                Log.logInfoTagged(logTag, "Drop Data           : " + dragData.getType());
                Log.logInfoTagged(logTag, "Unsupported data type dropped. Rejecting...");
                // Stops at the first unsupported item; the remaining items are not examined.
                dtde.rejectDrop();
                return;
            }
          } else {
            dtde.rejectDrop();
            return;
          }
        }
      } else if (tr.isDataFlavorSupported(parent.getDataFlavor(1))) {

           // Flavor 1 carries an array of AssemblerObject instances under a data flavor supplied
           // by the parent.
           Object drop = tr.getTransferData(parent.getDataFlavor(1));
           DefaultMutableTreeNode dropNode = (DefaultMutableTreeNode) destination.getLastPathComponent();
           AssemblerObject dropData = (AssemblerObject) dropNode.getUserObject();
           // Here the target is checked once, before the loop, so a non-volume target rejects the
           // whole drop up front.
           if (dropData.getType() != AssemblerObject.TYPE_VOLUME) {
             dtde.rejectDrop();
             return;
           }

           AssemblerObject[] dragArray = (AssemblerObject[]) drop;
           ModelChangeEvent mEvt;

           for (int i=0; i<dragArray.length; i++) {
            switch (dragArray[i].getType()){
              case AssemblerObject.TYPE_PORTAL:
                // a portal can be attached to at most two volumes
                if (dragArray[i].getAttachments().size() < 2) {
                  ((Volume) dropData).addObject(dragArray[i]);
                  dragArray[i].onAttached(dropData);
                  acceptWithFirstItem(dtde, i);
                  mEvt = assemblerData.createEvent(this, 1002, dragArray[i]);
                  assemblerData.fireModelChanged(mEvt);
                } else {
                  showPortalWarning(dragArray[i].getName4());
                  acceptWithFirstItem(dtde, i);
                }
              break;
              case AssemblerObject.TYPE_LIGHT_OBJECT:
              case AssemblerObject.TYPE_ENTRY_INFO:
              case AssemblerObject.TYPE_ENTITY:
              case AssemblerObject.TYPE_WAYPOINT:
              case AssemblerObject.TYPE_TRI_GROUP:
                ((Volume) dropData).addObject(dragArray[i]);
                Vector oldV = dragArray[i].getAttachments();
                 if (oldV.size() > 0) {
                   Volume aVol = (Volume) oldV.elementAt(0);
                   if (aVol != null && oldV.elementAt(0)!= dropData)
                     aVol.deleteObject(dragArray[i]);
                 }
                 dragArray[i].onAttached(dropData);
                 acceptWithFirstItem(dtde, i);
                 mEvt = assemblerData.createEvent(this, 1002, dragArray[i]);
                 assemblerData.fireModelChanged(mEvt);
              break;
              // A template creates a new entity from the camera's position and rotation, and an
              // entity from the context is attached to the target volume.
              case AssemblerObject.TYPE_ENTITY_TEMPLATE:
                EntityTemplate et = (EntityTemplate)dragArray[i];
                //get camera position and orientation when drag-drop occurs
                float[] points = new float[3];
                float[] point = parent.getCameraPosition(points);
                float[] rotations = new float[3];
                float[] rotation = parent.getCameraRotation(rotations);
                // The first rotation component is forced to 0 before the entity is created; the
                // other two keep the camera's values.
                rotation[0] = 0;
                assemblerData.createNewObject(AssemblerObject.TYPE_ENTITY, et, point, rotation);
                // The entity attached is element 0 of the array getObjectsOfType returns for
                // TYPE_ENTITY.
                Object dragObject[] = assemblerData.getObjectsOfType(AssemblerObject.TYPE_ENTITY);
                ((Volume) dropData).addObject((EntityObject)dragObject[0]);
                ((EntityObject)dragObject[0]).onAttached(dropData);
                acceptWithFirstItem(dtde, i);
                // Fires code 40 with that entity, which onModelChanged answers by rebuilding the
                // tree and selecting it.
                mEvt = assemblerData.createEvent(this, 40, dragObject[0]);
                assemblerData.fireModelChanged(mEvt);
              break;
              default:
                Log.logInfoTagged(logTag, "Drop Data           : " + dragArray[i].getType());
                Log.logInfoTagged(logTag, "Unsupported data type dropped. Rejecting...");
                dtde.rejectDrop();
                return;
            } // switch
          } // for loop

        } else {
            // Not our type. Reject the drop...
            dtde.rejectDrop();
        }
     } catch (UnsupportedFlavorException ufe) {
         // Each failure path logs and rejects the drop, leaving any attachments already made in
         // place.
         Log.logWarningTaggedException(logTag, "Got a data drop of unsupported flavor.", ufe);
         dtde.rejectDrop();
     } catch (IOException ioe) {
         Log.logWarningTaggedException(logTag, "Got a data drop of null data.", ioe);
         dtde.rejectDrop();
     } catch (Exception e) {
         Log.logWarningTaggedException(logTag, "Exception", e);
         // Wrapped in its own try because the event may already have been accepted or rejected
         // before the exception, and a second call on it would throw.
         try {
             dtde.rejectDrop();
         } catch (Exception ee) {
         }
     }
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
   */
  public void dropActionChanged(DropTargetDragEvent dtde) {
    //Empty
  }

  /*
   * ===========================================================================
   * Tree Drag Source methods
   * ===========================================================================
   */

  /**
   * A Drag and Drop operation has concluded.
   *
   * @param dsde a DragSourceDropEvent
   */
  public void dragDropEnd(DragSourceDropEvent dsde) {
    if (dsde.getDropSuccess()) {
    }
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragSourceListener#dragEnter(java.awt.dnd.DragSourceDragEvent)
   */
  public void dragEnter(DragSourceDragEvent dsde) {
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragSourceListener#dragExit(java.awt.dnd.DragSourceEvent)
   */
  public void dragExit(DragSourceEvent dse) {
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragSourceListener#dragOver(java.awt.dnd.DragSourceDragEvent)
   */
  public void dragOver(DragSourceDragEvent dsde) {
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragSourceListener#dropActionChanged(java.awt.dnd.DragSourceDragEvent)
   */
  public void dropActionChanged(DragSourceDragEvent dsde) {
  }

  /*
   * ===========================================================================
   * Mouse Drag Gesture Recognizer methods
   * ===========================================================================
   */

  /* (non-Javadoc)
   * @see java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
   */
  public void dragGestureRecognized(DragGestureEvent dge) {
    // Drags whatever is selected, not only the node under the mouse; with no selection no drag
    // starts.
    TreePath dragPaths[] = tree.getSelectionPaths();
    if (dragPaths == null)
      return;
    try {
      // Uses flavor 0 so the paths come back through the tree-path branch of drop.
      CellTransferable transferable = new CellTransferable(dragPaths,parent.getDataFlavor(0));
      // DefaultMoveDrop is the platform move cursor; this object receives the DragSourceListener
      // callbacks.
      dragSource.startDrag(dge, DragSource.DefaultMoveDrop, transferable, this);
    } catch (Exception e) {
      Log.logWarningTaggedException(logTag, "Exception occurred while dragging started.", e);
    }
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
   */
  public void mouseClicked(MouseEvent me) {
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
   */
  public void mouseEntered(MouseEvent me) {
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
   */
  public void mouseExited(MouseEvent me) {
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
   */
  public void mousePressed(MouseEvent me) {
    // Both press and release forward to the parent because platforms differ in which of the two is
    // the popup trigger.
    parent.maybeShowPopup(me);
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
   */
  public void mouseReleased(MouseEvent me) {
    parent.maybeShowPopup(me);
  }

  public Object getObjectAt(int x, int y) {
    TreePath treePath = tree.getClosestPathForLocation(x, y);
    // The closest row is used, so a point below the last row returns the last row's user object.
    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
    return treeNode.getUserObject();
  }

  public TreePath getPathAt(int x, int y) {
    return tree.getClosestPathForLocation(x, y);
  }

  /**
   * Gets the last object in the selected tree path of the specified type or null
   * if the path does not have an object of the correct type.
   * @param parent the path to search
   * @param type the object type to look for
   * @return the last object of that type in the path, or null
   */
  public Object lastObjectOfType(TreePath parent, byte type) {
    DefaultMutableTreeNode treeNode = null;
    Object data = null;
    // Walks from the last path component toward the root and returns the first object of the
    // requested type. For root > V > E and the volume type it checks E, then returns V; String
    // user objects are skipped by the continue, which already decrements the index.
    int elementIdx = parent.getPathCount();
    while (elementIdx > 0) {
      try {
        treeNode = (DefaultMutableTreeNode) parent.getPathComponent(elementIdx - 1);
        data = treeNode.getUserObject();
        if (data instanceof String) {
          elementIdx--;
          continue;
        } else {
          if (((AssemblerObject) data).getType() == type) {
            return data;
          }
        }
      } catch (Exception e) {
        // A user object that is neither a String nor an AssemblerObject makes the cast throw,
        // which ends the search with null instead of looking further up.
        Log.logWarningTaggedException(logTag,
          "lastObjectByType() - illegal data type at index: " + (elementIdx - 1) + " - " + parent, e);
        return null;
      }
      elementIdx--;
    }
    return null;
  }

  public void scrollToRect(Rectangle aRect) {
  }

  private void scrollVertically(Point p) {
    int margin = 10;            // pixels from edge to invoke scroll
    int scroll = 0;             // direction to scroll (-1/1) 0 = no scroll

    Dimension visSize = this.getViewport().getSize();
    Point viewPos = this.getViewport().getViewPosition();
    // Example: with the view at y=100 and 300 pixels high, a drag at y=105 lies in the top
    // 10-pixel band (below 110) and scrolls up, and one at y=395 is past 390 and scrolls down.
    if (p.y < margin + viewPos.y) {
      scroll = -1;
    }
    if (p.y > viewPos.y + visSize.height - margin) {
      scroll = 1;
    }

    JScrollBar vsb = this.getVerticalScrollBar();
    int curValue = vsb.getValue();
    int increment = vsb.getBlockIncrement();
    int min = vsb.getMinimum();
    int max = vsb.getMaximum();

    // Moves one block increment per dragOver call, clamped to the scroll bar's minimum and
    // maximum.
    if (scroll == -1) {
      if (curValue > min) {
        curValue -= increment;
      }
      if (curValue < min) {
        curValue = min;
      }
      vsb.setValue(curValue);
    }
    if (scroll == 1) {
      if (curValue < max) {
        curValue += increment;
      }
      if (curValue > max) {
        curValue = max;
      }
      vsb.setValue(curValue);
    }
  }


  /**
   * Selects the object in the Tree and ensures that the selected path
   * is visible. Does not broadcast this selection event to the assembler data.
   * @param object the object to select - one of the assembler object subclasses
   */
  private final void selectObject(Object object) {
    // clear selection silently - avoid the model change event
    clearTreeSelection();
    // Raised again because clearTreeSelection reset it; it stays up for every selection change
    // below so valueChanged ignores them all.
    ignoreSelection = true;
    // find the object in the tree and highlight it
    TreeNode[] nodes = findObjectNodes(object);
    // findObjectNodes returns root-to-node arrays of length 2 for a top-level object or 3 for one
    // nested under a volume; the path is built from those nodes.
    if (nodes != null) {
      TreePath path = new TreePath(nodes[0]).pathByAddingChild(nodes[1]);
      TreePath newPath;
      if (nodes.length == 2) {
        tree.setSelectionPath(path);
        // scrollPathToVisible also expands the parent volume, so a nested node can be shown.
        tree.scrollPathToVisible(path);
      } else {
        newPath = path.pathByAddingChild(nodes[2]);
        tree.setSelectionPath(newPath);
        tree.scrollPathToVisible(newPath);
      }

      int[] origRows = tree.getSelectionRows();
      tree.repaint();
      // re-apply the selected rows after the repaint
      tree.setSelectionRows(origRows);
    } else {
      // A null means no node matched by name and type, or the object was not an AssemblerObject;
      // the tree is left with no selection.
      DebugLog.debugPrint("setSelectedItem: findObject returned null path for item "+
                           object);
    }
    ignoreSelection = false;
  }

  /**
   * Finds the path of the specified AssemblerObject object.
   * @param item the object to locate
   * @return a TreeNode array for use in constructing a tree path, or
   * null if the item was invalid or not found.
   */
  private TreeNode[] findObjectNodes(Object item) {
    TreeNode[] nodes = null;
    DefaultTreeModel tm = null;

    try {
      AssemblerObject objToMatch = (AssemblerObject) item;
      // Objects are matched by a case-insensitive name plus equal type, not by identity, because
      // rebuildTree creates fresh nodes; two objects of one type whose names differ only in case
      // resolve to the first one found.
      String name = objToMatch.getName4();
      DefaultMutableTreeNode root, child, grandChild;
      AssemblerObject obj;

      tm = (DefaultTreeModel) tree.getModel();
      root = (DefaultMutableTreeNode) tm.getRoot();

      // The root's own user object is never compared; only its children and grandchildren are
      // searched, two levels deep.
      for (int i = 0, cnt = tm.getChildCount(root); i < cnt; i++) {
        child = (DefaultMutableTreeNode) tm.getChild(root, i);
        obj = (AssemblerObject) child.getUserObject();

        if (obj.getName4().equalsIgnoreCase(name) && objToMatch.getType() == obj.getType()) {
         nodes = child.getPath();
         break;
        }

        // check the children of this node for a match
        for (int j = 0, cnt1 = child.getChildCount(); j < cnt1; j++) {
          grandChild = (DefaultMutableTreeNode) child.getChildAt(j);
          obj = (AssemblerObject) grandChild.getUserObject();
          if (obj.getName4().equalsIgnoreCase(name) && obj.getType() == objToMatch.getType()) {
            nodes = grandChild.getPath();
           // Setting i to cnt ends the outer loop after the inner break, so the first grandchild
           // match wins.
           i = cnt;
           break;
          }
        }
      }
    } catch (Exception e) {
      // Any exception, such as one from an item that is not an AssemblerObject, is logged and the
      // method returns null.
      Log.logWarningTaggedException(logTag, "ObjectHierarchyTree.findObject: passed non-WorldAssemblerData!", e);
    }
    return nodes;
  }

  private DefaultMutableTreeNode createRootNode() {
    // With no locale in the context a new LocaleInfo is created, so the root always holds one; the
    // true flag lets the root have children.
    LocaleInfo l = assemblerData.getLocale();
    if (l == null) {
      l = new LocaleInfo();
    }
    return new DefaultMutableTreeNode(l, true);
  }


  /**
   * Paints every cell with this single label, resetting its text, colours and icon on each call
   * and returning itself.
   */
  static class HierarchyCellRenderer extends JLabel implements TreeCellRenderer {

    JLabel spareLabel;
    Color selectionFg;
    Color textFg;
    Color selectionBg;
    Color textBg;
    ImageIcon worldIcon;
    ImageIcon entityIcon;
    ImageIcon entryInfoIcon;
    ImageIcon geomGroupIcon;
    ImageIcon portalIcon;
    ImageIcon volumeIcon;
    ImageIcon airburstIcon;
    String iconPath;
    private final ObjectHierarchyTree owner;

    /**
     * Creates a new instance of HierarchyCellRenderer
     */
    public HierarchyCellRenderer(ObjectHierarchyTree owner) {
      this.owner = owner;
      // A relative path; ImageIcon(String) reads it as a file name relative to the working
      // directory.
      iconPath = "muse/editor/assembler/gui/images/";
      // Opaque so setBackground actually paints the selection colour behind the text, since a
      // JLabel is transparent by default.
      setOpaque(true);
      this.setFont(new Font("SansSerif", Font.PLAIN, 12));
      // Colours come from the current look and feel and are read once, at construction.
      selectionFg = UIManager.getColor("Tree.selectionForeground");
      textFg = UIManager.getColor("Tree.textForeground");
      selectionBg = UIManager.getColor("Tree.selectionBackground");
      textBg = UIManager.getColor("Tree.textBackground");

      worldIcon = new ImageIcon(iconPath + "world.png");
      entityIcon = new ImageIcon(iconPath + "entity.png");
      entryInfoIcon = new ImageIcon(iconPath + "entryinfo.png");
      geomGroupIcon = new ImageIcon(iconPath + "geomgroup.png");
      portalIcon = new ImageIcon(iconPath + "portal.png");
      volumeIcon = new ImageIcon(iconPath + "volume.png");
      airburstIcon = new ImageIcon(iconPath + "airburst.png");
      // Each icon is replaced by a smoothly scaled 18 by 18 copy so every row's icon has the same
      // size.
      worldIcon = new ImageIcon(worldIcon.getImage().getScaledInstance(18,18,Image.SCALE_SMOOTH));
      entityIcon = new ImageIcon(entityIcon.getImage().getScaledInstance(18,18,Image.SCALE_SMOOTH));
      entryInfoIcon = new ImageIcon(entryInfoIcon.getImage().getScaledInstance(18,18,Image.SCALE_SMOOTH));
      geomGroupIcon = new ImageIcon(geomGroupIcon.getImage().getScaledInstance(18,18,Image.SCALE_SMOOTH));
      portalIcon = new ImageIcon(portalIcon.getImage().getScaledInstance(18,18,Image.SCALE_SMOOTH));
      volumeIcon = new ImageIcon(volumeIcon.getImage().getScaledInstance(18,18,Image.SCALE_SMOOTH));
      airburstIcon = new ImageIcon(airburstIcon.getImage().getScaledInstance(18,18,Image.SCALE_SMOOTH));
    }

    public Component getTreeCellRendererComponent(JTree tree,
           Object value, boolean selected, boolean expanded, boolean leaf,
           int row, boolean hasFocus) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      AssemblerObject obj = null;
      String name = null;
      try {
        // The text is set before the cast, so a node whose user object is not an AssemblerObject
        // still shows its text when the cast below throws into the empty catch.
        this.setText(value.toString());
        Color fg = textFg;
        Color bg = textBg;
        obj = (AssemblerObject) node.getUserObject();
        if (selected) {
          fg = selectionFg;
          bg = selectionBg;
        }
        // Hidden objects are drawn gray even when selected, overriding the selection foreground.
        if (obj.isHidden2()) {
          fg = Color.gray;
        }
        this.setForeground(fg);
        this.setBackground(bg);
        switch (obj.getType()) {
          case AssemblerObject.TYPE_VOLUME:
            this.setIcon(volumeIcon);
            break;

          case AssemblerObject.TYPE_PORTAL:
            this.setIcon(portalIcon);
            break;

          case AssemblerObject.TYPE_LOCALE_INFO:
            // A Locale object is present, set its name if it hasn't been
            // set by the user, and set its icon
            name = ((AssemblerObject) obj).getName4();
            // A locale without a name gets a translated default title instead of its toString
            // text.
            if (name == null) {
              setText(TextManager.translate("worldAssembler", "OHTREE_WORLD"));
            }
            this.setIcon(worldIcon);
          break;

          case AssemblerObject.TYPE_ENTRY_INFO:
            this.setIcon(entryInfoIcon);
            break;

          case AssemblerObject.TYPE_ENTITY:
            this.setIcon(entityIcon);
            break;
          case AssemblerObject.TYPE_WAYPOINT:
            this.setIcon(airburstIcon);
            break;
          case AssemblerObject.TYPE_TRI_GROUP:
            this.setIcon(geomGroupIcon);
            break;
          default:
            break;
        }
      } catch (Exception e) {
      }
      return this;
    }
  }
  private void showPortalWarning(String portalName) {
    if (messageArgs == null) messageArgs = new String[1];
    messageArgs[0] = portalName;
    // Formats the warning from the worldAssembler text resources with the portal name and shows it
    // as a modal warning dialog over the parent.
    String msg = TextManager.format("worldAssembler", "DLG_PORTAL_FULLY_CONTAINED", messageArgs);
    JOptionPane.showMessageDialog(parent, msg, TextManager.translate("worldAssembler", "DLG_WARNING"), JOptionPane.WARNING_MESSAGE);
  }
}
