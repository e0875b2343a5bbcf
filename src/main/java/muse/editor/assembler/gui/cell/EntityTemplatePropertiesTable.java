/*
 * Shows a single entity template: loadData rebuilds the rows each time with a name row, a
 * class-name row and one row per template property, drawing cells from a pooled factory. Each
 * row's help key comes from the property name, prefixed with a short form of the template's class
 * string unless the property is primary, so attributes with the same name on different templates
 * get distinct help entries.
 */
package muse.editor.assembler.gui.cell;

import java.awt.Component;
import java.util.Enumeration;

import muse.editor.assembler.gui.dialogs.PropertiesPanel;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model2.CellData;
import muse.editor.assembler.model2.CellDataFactory;
import muse.editor.assembler.model2.CellTableModel;
import muse.editor.assembler.model2.EntityTemplate;
import muse.editor.ui.OnlineHelp;
import muse.entity.PropertyInfo;
import muse.util.Log;
import muse.util.TextManager;

/**
 * A table that displays the properties of EntityTemplates.
 */
public class EntityTemplatePropertiesTable extends AbstractPropertiesTable {
	
	/* Flyweight factory for CellData objects */
	private CellDataFactory cellFactory;
	/* The current EntityTemplate being inspected */
	private EntityTemplate currentTemplate = null;
	/* A prefix to prepend to Entity attribute property names, so that their
	 * help keys are unique */
	private String templatePrefix;
	
	public EntityTemplatePropertiesTable(String aLogTag, PropertiesPanel aParent, AssemblerContext aController, CellTableModel aModel) {
		super(aLogTag, aParent, aController, aModel);
		
		Log.logInfoTagged(logTag,"EntityTemplatePropertiesTable<init>: setting cell data factory size: "+(aModel.getPropertyCount()*2));
		// The pool holds (getPropertyCount()+1)*2 cells; a count of 5 gives 12, room for six
		// label/value pairs.
		cellFactory = new CellDataFactory((aModel.getPropertyCount()+1)*2);		
	}
	
	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#onModelChanged(muse.editor.assembler.model.ModelChangeEvent)
	 */
	public void onModelChanged(ModelChangeEvent anEvent) {
		// Types 50 and 605 reload from the controller's entity templates; inUse is decremented for
		// every event received, handled or not.
		switch(anEvent.type) {
			case 50:
			case 605:
				loadData(controller.getObjectsOfType(AssemblerObject.TYPE_ENTITY_TEMPLATE));
				break;
		}
		anEvent.inUse--;
	}
	
	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#loadData(java.lang.Object)
	 */
	public void loadData(Object anObject) {
		CellTableModel model = (CellTableModel)getModel();
		
		try {
		    // Rows, pooled cells and the prefix are reset before any check, so a null argument or
		    // an array of zero or several templates leaves the table empty.
		    model.clearRows();
		    cellFactory.releaseAll();
		    templatePrefix = null;
		    
			if(anObject == null) return;
			
			Object[] objects = (Object[])anObject;
			if(objects == null) return;
			
			if(objects.length == 1) {
				EntityTemplate template = (EntityTemplate)objects[0];
				currentTemplate = template;
				templatePrefix = template.getClassString();
				if(templatePrefix != null) {
				    // The prefix is the text after the last '.' minus its last four characters,
				    // e.g. "a.b.TorchDefn" gives "Torch"; with no '.' the whole class string is
				    // kept. A segment shorter than four characters makes substring throw, which is
				    // logged and leaves no rows.
				    int index = templatePrefix.lastIndexOf('.');
				    if(index > -1) 
				        templatePrefix = templatePrefix.substring(index+1, templatePrefix.length()-4);
				}
				// Name
				CellData cell1 = cellFactory.create(TextManager.translate("worldAssembler", "PT_NAME_LABEL"), false);
				CellData cell2 = cellFactory.create(template.getName4(), false);
				model.addCellPair(cell1, cell2);
				
				
				// ClassName
				cell1 = cellFactory.create(TextManager.translate("worldAssembler", "PT_ENTITY_CLASSNAME"), false);
				cell2 = cellFactory.create(template.getClassName(), false);
				model.addCellPair(cell1, cell2);
				
				// Attributes
				
				Enumeration plist = template.getPropertyInfoList();
				while(plist.hasMoreElements()) {
					PropertyInfo info = (PropertyInfo)plist.nextElement();
					// Skipped because row 0 already shows the template's name from getName4.
					if(info.getName().equals("name")) continue;
					cell1 = cellFactory.create(info.getName(), false);
					// The value cell holds the PropertyInfo; it is editable only for
					// templates that are not read-only.
					if(template.isReadOnly())
					    cell2 = cellFactory.create(info, false);
					else
					    cell2 = cellFactory.create(info, true);
					model.addCellPair(cell1, cell2);
				}
			}
		}
		catch(Exception e) {
			Log.logWarningTaggedException(logTag,"Error during EntityTemplatePropertiesTable.load",e);
		}
	}
	
	/**
	 * Rows 0 and 1 get fixed keys; other rows use the PropertyInfo name of a value cell, or the
	 * toString of a label cell. With prefix "Torch", a non-primary "radius" gives "Torch_radius";
	 * without a current template or prefix, or for a primary property, the bare name is used.
	 */
	private final String buildCellText(int row, int column) {
		String text = null;
		PropertyInfo info = null;
		String name = null;
		
		CellData cellData = (CellData)getModel().getValueAt(row,column);
		try {
			info = (PropertyInfo)cellData.getValue();
			name = info.getName();
		}
		catch(Exception e) {
			info = null;
			name = cellData.toString();
		}
		
		// Prepend the template prefix to the property name
		// to make a unique help key.
		if(row == 0)
		    text = "ENTITY_TEMPLATE_NAME";
		else if(row == 1)
		    text = "PT_ENTITY_CLASSNAME";
		else if(info == null) {
		    if(currentTemplate == null || templatePrefix == null || currentTemplate.hasPrimaryProperty(name)) 
		        text = name;
		    else
				text = templatePrefix+"_"+name;
		}
		else if(info != null && currentTemplate != null && templatePrefix != null && !currentTemplate.hasPrimaryProperty(info.getName())) { 
			text = templatePrefix+"_"+name;
		}
		else
		    text = name;
		
		return text;
	}
	
	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#getCellText(int, int)
	 */
	public String getCellText(int row, int column) {
		return buildCellText(row,column);
	}
	
	/* (non-Javadoc)
	 * @see muse.editor.assembler.gui.cell.AbstractPropertiesTable#decorateComponent(java.awt.Component, int, int)
	 */
	public void decorateComponent(Component component, int row, int column) {
		// A null key falls back to the base class's "top" key.
		String key = buildCellText(row,column);
		if(key != null)
			OnlineHelp.enableHelpKey(component, key);
		else super.decorateComponent(component, row, column);
	}
}
