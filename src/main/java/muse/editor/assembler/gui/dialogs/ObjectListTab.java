/*
 * Shows the model's entities, entity templates, lights, portals, volumes, entry infos and
 * waypoints as seven sorted lists in tabs, and keeps list selection and model selection in step.
 * Model change events refill one or all lists, clear selections made elsewhere, or repaint the
 * current list. A selection the user makes in the visible tab is passed to the model after every
 * selection type there is cleared. The ignoreSelection flag, shared by these paths, stops list
 * updates made by the code, and a running drag, from echoing back to the model as user selections.
 */
package muse.editor.assembler.gui.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import muse.editor.assembler.gui.Assembler;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.EntityObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.ModelChangeListener;
import muse.editor.assembler.model.Portal;
import muse.editor.assembler.model.Volume;
import muse.editor.assembler.model2.CellDataFlavor;
import muse.editor.assembler.model2.CellTransferable;
import muse.editor.assembler.model2.EntityTemplate;
import muse.editor.block.EntryInfo;
import muse.editor.block.WaypointInfo;
import muse.editor.ui.OnlineHelp;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.TextManager;

/**
 * Lists Entity and Cell objects in tabbed JList panels and supports
 * drag and drop.
 */
public class ObjectListTab extends JTabbedPane 
   implements ListCellRenderer, ModelChangeListener, DragSourceListener, 
			  DragGestureListener, ListSelectionListener, MouseListener, MouseMotionListener {

   // instance variables

   private String logTag;

   /**
    * Supplies the template list, the drag data flavor and the popup handling.
    */
   private Assembler parent;

   /**
    * The model whose selection this tab sets and whose change events it receives.
    */
   private AssemblerContext model;

   private JScrollPane[] scrollPanes;

   /**
    * Indexed by the TAB_ constants, so entry i is the list shown in tab i.
    */
   private JList[] lists;

   /**
    * One label paints every cell of every list; getListCellRendererComponent sets it up again for
    * each cell.
    */
   private JLabel renderLabel;

   /**
    * One drag source (and gesture recognizer) per list; the light list
    * has none.
    */
   private DragSource[] dragSources;
   
   /**
    * Reused buffer for the visible tab's selected items. It is cleared at each selection change
    * and passed to the model as an array.
    */
   private Vector selectedItems;

   /**
    * While true, valueChanged ignores selection events. It is set around setListData and
    * clearSelection calls, and from the start of a drag until the drag ends.
    */
   private boolean ignoreSelection = false;

   /**
    * Last tab passed to clearOtherSelections, and -1 before the first call.
    */
   private int selectedTab = -1;

   // tab indices

   public final int TAB_COUNT = 7;
    
   /**
    * These values must match the order of the addTab calls in buildTabs, because
    * getSelectedIndex() is used directly as an index into lists.
    */
   public final int TAB_ENTITY = 0;
      
   public final int TAB_ENTITY_TEMPLATE = 1;

   public final int TAB_LIGHT = 2;

   public final int TAB_PORTAL = 3;

   public final int TAB_VOLUME = 4;
   
   public final int TAB_ENTRY_INFO = 5;
   
   public final int TAB_WAYPOINT = 6;

   // constructors

   public ObjectListTab(String logTag, Assembler parent,
      AssemblerContext model) {
      this.logTag = logTag;
      this.parent = parent;
      this.model = model;
      this.model.addModelChangeListener(this);
      selectedItems = new Vector(10, 5);
      buildTabs();
      // Must follow buildTabs, because it fills the lists that buildTabs creates.
      refreshAllLists();
   }

   /**
    * Creates the lists and their tabs.
    */
   private void buildTabs() {
      renderLabel = new JLabel();
      // Opaque so that the label paints its background, which is how the selection background
      // color shows.
      renderLabel.setOpaque(true);

      scrollPanes = new JScrollPane[TAB_COUNT];
      lists = new JList[TAB_COUNT];
      dragSources = new DragSource[TAB_COUNT];

      for (int i = 0; i < TAB_COUNT; i++) {
		 lists[i] = new JList();
		 scrollPanes[i] = new JScrollPane(lists[i]);
         // Every list reports to this one object, so the handlers pick the list by the selected
         // tab rather than by the event source.
         lists[i].addListSelectionListener(this);
		 lists[i].addMouseListener(this);
		 lists[i].addMouseMotionListener(this);
		 lists[i].setCellRenderer(this);
		 
		 // the light list gets no drag source
		 if (i == TAB_LIGHT) {
			continue;
		 }
		 
		 // The recognizer calls dragGestureRecognized, with move as the only allowed drag action.
		 dragSources[i] = new DragSource();
		 dragSources[i].createDefaultDragGestureRecognizer(lists[i], 
			DnDConstants.ACTION_MOVE, this);
      }

      // Tabs are added in index order, so tab i shows scrollPanes[i] and the TAB_ constants double
      // as tab indices.
      addTab(TextManager.translate("worldAssembler","OLT_ENTITY"), scrollPanes[0]);
      addTab(TextManager.translate("worldAssembler","OLT_ENTITY_TEMPLATE"), scrollPanes[1]);
      addTab(TextManager.translate("worldAssembler","OLT_LIGHT"), scrollPanes[2]);
      addTab(TextManager.translate("worldAssembler","OLT_PORTAL"), scrollPanes[3]);
      addTab(TextManager.translate("worldAssembler","OLT_VOLUME"), scrollPanes[4]);
      addTab(TextManager.translate("worldAssembler","OLT_ENTRY_INFO"), scrollPanes[5]);
      addTab(TextManager.translate("worldAssembler","OLT_WAYPOINT"), scrollPanes[6]);
      
      // the template list allows only single selection
      lists[TAB_ENTITY_TEMPLATE].setSelectionMode(
		 ListSelectionModel.SINGLE_SELECTION);
		 
	  // The help key starts on the "top" topic; valueChanged later switches it to match the
	  // selection.
	  OnlineHelp.enableHelpKey(this, "top");
   }

   // ModelChangeListener interface

   /**
    * Refreshes lists or selections according to the event type.
    *
    * @param evt
    */
   public void onModelChanged(ModelChangeEvent evt) {
      // Event types are grouped: some refresh every list, some refresh one list from the model,
      // the 600 group clears selections, and 700 redraws the current list.
      switch (evt.type) {

		 case 5:
		 case 10:
		 case 25:
			refreshAllLists();
			break;
		 
		 case 30:
		 case 35:
			Vector entries = model.getEntryInfos();
			setListItems(entries, TAB_ENTRY_INFO);
			break;

		 case 40:
		 case 45:
			Vector entities = model.getEntities();
			setListItems(entities, TAB_ENTITY);
			break;
			
		 case 90:
		 case 95:
			Vector waypoints = model.getWaypoints();
			setListItems(waypoints, TAB_WAYPOINT);
			break;
			
		 case 600:
		 case 601:
		 case 602:
		 case 604:
		 case 605:
		 case 606:
		 case 607:
		 case 608:
		 case 609:
			// An event from another source clears every list. An event from this tab clears all
			// lists except the visible one.
			clearOtherSelections(evt.source, getSelectedIndex());
			break;
			
		case 700:
			// The selected indices are saved before the repaint and set again after it, so the
			// visible list keeps its selection.
			int[] selectedIndices = lists[getSelectedIndex()].getSelectedIndices();
			lists[getSelectedIndex()].repaint();
			lists[getSelectedIndex()].setSelectedIndices(selectedIndices);
			break;
      }

      // Decremented once for every event, including types that no case matches.
      evt.inUse--;
   }

   // internal methods

   /**
    * This updates all lists.
    */
   private void refreshAllLists() {
      // The template list comes from the Assembler; the other six come from the model.
      setListItems(model.getVolumes(), TAB_VOLUME);
      setListItems(model.getPortals(), TAB_PORTAL);
      setListItems(model.getEntryInfos(), TAB_ENTRY_INFO);
      setListItems(parent.getTemplateList(), TAB_ENTITY_TEMPLATE);
      setListItems(model.getEntities(), TAB_ENTITY);
      setListItems(model.getLights(), TAB_LIGHT);
      setListItems(model.getWaypoints(), TAB_WAYPOINT);
   }

   /**
    * Sorts the items and shows them in the given tab's list.
    *
    * @param v the items, may be null
    * @param tab the tab index
    */
   private final void setListItems(Vector v, int tab) {
      if ((tab < 0) || (tab > TAB_COUNT)) {
		 return;
      } else {
		 // Selections in the other lists are cleared even when v is null. With null, the list
		 // keeps its old items.
		 clearOtherSelections(this, tab);
		 if(v!=null)
		 {
        	// Sorts the given vector in place, so the caller's vector is reordered; its elements
        	// must be mutually comparable.
        	Collections.sort(v);
        	// setListData can fire selection events, and the flag keeps valueChanged from passing
        	// them on to the model.
        	ignoreSelection = true;
        	lists[tab].setListData(v);
        	ignoreSelection = false;
         }
      }
   }

   /**
    * We allow item selection in only one list at a time. This keeps the
    * distinction between volumes and entities clear. So if one tab is
    * selected, make sure all other tabs are deselected.
    *
    * @param src Event source as object.
    * @param tab Tab selected index.
    */
   private final void clearOtherSelections(Object src, int tab) {
      // Raised so that the clearSelection calls below do not reach valueChanged as user
      // selections.
      ignoreSelection = true;

      for (int i = 0; i < TAB_COUNT; i++) {
		 if (src != this) {
			// A source other than this tab clears every list, including the list at tab.
			lists[i].clearSelection();
		 } else {
			if (i != tab) {
			   lists[i].clearSelection();
			}
		 }
      }

      selectedTab = tab;
      ignoreSelection = false;
   }

   /* * *  interface  implementations  * * */

   /**
    * Called when a drag ends.
    *
    * @param evt
    */
   public void dragDropEnd(DragSourceDropEvent evt) {
      // Clears the flag set in dragGestureRecognized whether or not the drop succeeded, so list
      // selections reach the model again.
      DebugLog.debugPrint("ObjectListTab.dragDropEnd: " + evt.getDropSuccess());
      
      ignoreSelection = false;
   }

   public void dragEnter(DragSourceDragEvent evt) {}

   public void dragExit(DragSourceEvent evt) {}

   public void dragOver(DragSourceDragEvent evt) {}

   public void dropActionChanged(DragSourceDragEvent evt) {}

   /**
    * Starts dragging the selected items of the current list.
    *
    * @param evt
    */
   public void dragGestureRecognized(DragGestureEvent evt) {
      // The tab index picks both the list and its drag source. Gestures come only from the lists
      // that have a recognizer, and the light list has none.
      int index = getSelectedIndex();
      Object[] selectedItems = lists[index].getSelectedValues();
		if(selectedItems==null)
			return;
      // Every selected value must be an AssemblerObject, or the cast below throws before any drag
      // starts.
      AssemblerObject[] items = new AssemblerObject[selectedItems.length];

      for (int i = 0; i < selectedItems.length; i++) {
		 items[i] = (AssemblerObject) selectedItems[i];
      }

      try {
			// Flavor 1 from the Assembler tags the transferred objects, and a drop target must
			// accept that flavor.
			final CellDataFlavor dataFlavor = parent.getDataFlavor(1);
			final Transferable trans = new CellTransferable(items, dataFlavor);
			dragSources[index].startDrag(evt, DragSource.DefaultMoveDrop, trans, this);			  
         	// Set only after startDrag returns normally. If it throws, the warning is logged and
         	// selection events keep flowing.
         	ignoreSelection = true;
      } catch (Exception x) {
         Log.logWarningTaggedException(logTag,
            "Exception occurred while dragging started.", x);
      }
   }

   /**
    * Passes the selection of the current list on to the model.
    *
    * @param evt
    */
   public void valueChanged(ListSelectionEvent evt) {
      // Skips events caused by the code's own list updates, and events raised during a drag.
      if (ignoreSelection) {
		 return;
      }

      // first clear the work sets
      model.setSelectedObjects(null, AssemblerObject.TYPE_ENTRY_INFO, this, true);
      model.setSelectedObjects(null, AssemblerObject.TYPE_PORTAL, this, true);
      model.setSelectedObjects(null, AssemblerObject.TYPE_VOLUME, this, true);
      model.setSelectedObjects(null, AssemblerObject.TYPE_TRI_GROUP, this, true);
      model.setSelectedObjects(null, AssemblerObject.TYPE_LIGHT_OBJECT, this, true);
      model.setSelectedObjects(null, AssemblerObject.TYPE_ENTITY, this, true);
      model.setSelectedObjects(null, AssemblerObject.TYPE_WAYPOINT, this, true);
      selectedItems.clear();

      // Only the visible tab's list is read; clearOtherSelections keeps selections out of the
      // other lists.
      switch (getSelectedIndex()) {

		 case TAB_ENTITY:
			Object[] selections = lists[0].getSelectedValues();
         Object obj = null;
			String helpId = null;
			
			if (selections != null) {
				for (int i = 0; i < selections.length; i++) {
					selectedItems.add(selections[i]);
					// After the loop, helpId holds the template name of the last selected entity.
					// With no selection, help falls back to "top".
					helpId = ((EntityObject)selections[i]).getTemplateName();
				}				
			}
			
			model.setSelectedObjects(selectedItems.toArray(), AssemblerObject.TYPE_ENTITY, 
				this);
			
			if (helpId != null) {
				OnlineHelp.setHelpId(this, helpId);
			} else {
				OnlineHelp.setHelpId(this, "top");
			}
		 	break;
		 
		 case TAB_ENTITY_TEMPLATE:
			selections = lists[TAB_ENTITY_TEMPLATE].getSelectedValues();

         if (selections != null) {
            for (int i = 0; i < selections.length; i++) {
               // The template list allows single selection only, so this loop runs at most once
               // and the help id becomes that template's getName4 value.
               selectedItems.add((EntityTemplate) selections[i]);
               OnlineHelp.setHelpId(this, ((EntityTemplate) selections[i]).getName4());
            }
         }

         model.setSelectedObjects(selectedItems.toArray(),
            AssemblerObject.TYPE_ENTITY_TEMPLATE, this);
		 	break;
      
	case TAB_LIGHT:
         selections = lists[TAB_LIGHT].getSelectedValues();

         if (selections != null) {
            for (int i = 0; i < selections.length; i++) {
               selectedItems.add(selections[i]);
            }
         }

         model.setSelectedObjects(selectedItems.toArray(),
            AssemblerObject.TYPE_LIGHT_OBJECT, this);
         // The lights, portals, volumes, entry infos and waypoints tabs each set a fixed help id
         // per object type.
         OnlineHelp.setHelpId(this, "TYPE_LIGHT_OBJECT");
		 	break;
		 	
		 case TAB_PORTAL:
			selections = lists[TAB_PORTAL].getSelectedValues();

         if (selections != null) {
            for (int i = 0; i < selections.length; i++) {
               selectedItems.add((Portal) selections[i]);
            }
         }

         model.setSelectedObjects(selectedItems.toArray(),
            AssemblerObject.TYPE_PORTAL, this);
         OnlineHelp.setHelpId(this, "TYPE_PORTAL");
		 	break;
		 
		 case TAB_VOLUME:
			selections = lists[TAB_VOLUME].getSelectedValues();

         if (selections != null) {
            for (int i = 0; i < selections.length; i++) {
               selectedItems.add((Volume) selections[i]);
            }
         }

         model.setSelectedObjects(selectedItems.toArray(),
            AssemblerObject.TYPE_VOLUME, this);
         OnlineHelp.setHelpId(this, "TYPE_VOLUME");
		 	break;
		 
		 case TAB_ENTRY_INFO:
			selections = lists[TAB_ENTRY_INFO].getSelectedValues();

         if (selections != null) {
            for (int i = 0; i < selections.length; i++) {
               selectedItems.add((EntryInfo) selections[i]);
            }
         }

         model.setSelectedObjects(selectedItems.toArray(),
            AssemblerObject.TYPE_ENTRY_INFO, this);
         OnlineHelp.setHelpId(this, "TYPE_ENTRY_INFO");
		 	break;
		 
		 case TAB_WAYPOINT:
			selections = lists[TAB_WAYPOINT].getSelectedValues();

         if (selections != null) {
            for (int i = 0; i < selections.length; i++) {
               selectedItems.add((WaypointInfo) selections[i]);
            }
         }

         model.setSelectedObjects(selectedItems.toArray(),
            AssemblerObject.TYPE_WAYPOINT, this);
         OnlineHelp.setHelpId(this, "TYPE_WAYPOINT");
		 	break;
      }
   }

   public void mouseClicked(MouseEvent evt) {}

   public void mouseEntered(MouseEvent evt) {}

   public void mouseExited(MouseEvent evt) {}

   public void mousePressed(MouseEvent evt) {
      // Press and release are both passed on, and the Assembler decides whether either one shows
      // its popup.
      parent.maybeShowPopup(evt);
   }

   public void mouseReleased(MouseEvent evt) {
      parent.maybeShowPopup(evt);
   }

   /**
    * This renders the JList lists.
    *
    * @param l The JList component being painted.
    * @param value The value returned by list.getModel().getElementAt(index).
    * @param index The cell's index.
    * @param isSelected True if the specified cell was selected.
    * @param cellHasFocus True if the specified cell has the focus.
    * @return A rendering component of the item.
    */
   public Component getListCellRendererComponent(JList l, Object value,
      int index, boolean isSelected, boolean cellHasFocus) {
      String item = value.toString();
      Color fg = l.getForeground();
      Color bg = l.getBackground();

      // Selected cells take the list's selection colors; otherwise the list's own colors are used.
      if (isSelected) {
		 fg = l.getSelectionForeground();
		 bg = l.getSelectionBackground();
      }
      
      // a hidden assembler object is drawn gray
      try {
         // Values that are not AssemblerObjects make this cast throw, and the empty catch keeps
         // their colors. Hidden objects are drawn gray even when selected.
         AssemblerObject obj = (AssemblerObject) value;
         if (obj.isHidden2()) {
            fg = Color.gray;
         }
      } catch (Exception x) {
      }
      
      renderLabel.setText(item);
      renderLabel.setForeground(fg);
      renderLabel.setBackground(bg);
      renderLabel.setEnabled(l.isEnabled());
      renderLabel.setFont(l.getFont());

      // The list paints the returned label straight away, so one label can serve every cell.
      return renderLabel;
   }

   public void mouseDragged(MouseEvent ev) {}

   public void mouseMoved(MouseEvent ev) {}
}
