/*
 * Keeps the editor's model of one placed entity: a list of cloned PropertyInfo objects whose
 * defaults hold the current values, and a live Entity that mirrors them. Values come in through
 * the constructors, both setProperty variants, setPropertyVector, setCellName and read. Each path
 * updates the PropertyInfo first and then calls push, which forwards the value to the entity
 * through the template's system. The name field and cellNames[0] are kept in step with the "name"
 * and "cell" properties. write and read turn the object into a text block and back; read rebuilds
 * the properties and the entity from the saved values.
 */
package muse.editor.assembler.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.assembler.model2.EntityTemplate;
import muse.entity.Entity;
import muse.entity.PropertyInfo;
import muse.entity.PropertyInfoInformer;
import muse.util.DebugLog;
import muse.util.character.Skin;

/**
 * An entity placed in a locale: a wizard Entity created from an EntityTemplate, with its own copy
 * of the template's properties. The "default" of each PropertyInfo holds the object's current
 * value, and every change is pushed to the entity. Saved as a brace-delimited text block of "key:
 * value" lines, like EntryInfo; the cell it belongs to is its single attachment.
 */
public class EntityObject implements AssemblerObject, Cloneable, Comparable
{
    /**
     * Used by toString, compareTo and write; updated whenever the "name" property is set through
     * setProperty, and by read.
     */
    private String name = UNKNOWN_NAME;

    /**
     * Null when the importer constructor finds no template of the entity's class or read meets an
     * unknown template name; push then does nothing.
     */
    private EntityTemplate template;

    private Entity entity;

    /** Copies of the template's PropertyInfos, current values as defaults */
    private Vector properties = new Vector(20, 10);

    private boolean selected;

    private boolean hidden;

    /**
     * Holds at most one source, because onAttached clears the vector before adding; getAttachments
     * returns this vector itself.
     */
    private Vector sources = new Vector(2);

    /**
     * One-element array whose element 0 mirrors the "cell" property; getAliases hands out the
     * array itself.
     */
    private String[] cellNames = new String[] {UNKNOWN_NAME};

    /** Read back by read() */
    public EntityObject()
    {
    }

    /**
     * A new object of the template's type with the given name.
     */
    public EntityObject(Object template, String name)
    {
        // Properties must be copied before createEntity so the new entity receives every value;
        // the name is set after it so the entity also gets it through push.
        this.template = (EntityTemplate) template;
        this.name = name;
        copyProperties();
        createEntity();
        setValue("name", name);
    }

    /**
     * Wraps an entity that an importer created; its template is the one of the same class.
     */
    public EntityObject(Entity e, Vector templates, Object caller)
    {
        // The imported entity is kept rather than recreated. With no matching template, properties
        // stays empty, so no "name" property is found and only the field is set.
        this.entity = e;
        this.template = findTemplate(templates, e.getClass());
        if (template != null)
        {
            copyProperties();
        }
        // Simple class name: for a class "a.b.Door", lastIndexOf('.') points at the last dot and
        // the result is "Door"; for a class without a package, -1 + 1 gives the whole name.
        name = e.getClass().getName().substring(e.getClass().getName().lastIndexOf('.') + 1);
        PropertyInfo namePi = getPropertyInfo("name");
        if (namePi != null)
        {
            // Only the PropertyInfo default changes here; push is not called, so the entity's own
            // name is left as the importer set it.
            setFromString(namePi, name);
        }
    }

    /**
     * Returns the first template whose class name equals the class's full name, or null.
     */
    private static EntityTemplate findTemplate(Vector templates, Class cl)
    {
        if (templates != null)
        {
            for (int i = 0; i < templates.size(); i++)
            {
                Object o = templates.elementAt(i);
                if (o instanceof EntityTemplate && cl.getName().equals(((EntityTemplate) o).getClassName()))
                {
                    return (EntityTemplate) o;
                }
            }
        }
        return null;
    }

    /**
     * A null templateName never equals a name, so a block without a "template" line yields null.
     */
    private static EntityTemplate findTemplate(Vector templates, String templateName)
    {
        if (templates != null)
        {
            for (int i = 0; i < templates.size(); i++)
            {
                Object o = templates.elementAt(i);
                if (o instanceof EntityTemplate && ((EntityTemplate) o).getName4().equals(templateName))
                {
                    return (EntityTemplate) o;
                }
            }
        }
        return null;
    }

    private void copyProperties()
    {
        // Clearing keeps repeated calls from doubling the list; later edits go to the clones, not
        // to the template's PropertyInfo objects.
        properties.clear();
        Enumeration en = template.getPropertyInfoList();
        while (en.hasMoreElements())
        {
            try
            {
                properties.add(((PropertyInfo) en.nextElement()).clone());
            }
            catch (CloneNotSupportedException e)
            {
                // PropertyInfo is Cloneable
            }
        }
        try
        {
            // Added only when the template lacks them, so the name and cell handling that follows
            // can find them.
            if (getPropertyInfo("name") == null)
            {
                properties.add(new PropertyInfo("name", 0, 64, ""));
            }
            if (getPropertyInfo("cell") == null)
            {
                properties.add(new PropertyInfo("cell", 0, Integer.MAX_VALUE, UNKNOWN_NAME));
            }
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("EntityObject: could not add the name and cell properties", e);
        }
    }

    // The template's entity with this object's values.
    private void createEntity()
    {
        // If the template returns null, no values are pushed and the entity stays null.
        entity = (Entity) template.createEntity();
        if (entity != null)
        {
            Enumeration en = properties.elements();
            while (en.hasMoreElements())
            {
                push((PropertyInfo) en.nextElement());
            }
        }
    }

    // Passes the value of the property to the entity, by type as EntityTemplate.createEntity does.
    private void push(PropertyInfo pi)
    {
        // Skips objects without an entity or template, such as one read with an unknown template
        // name.
        if (entity == null || template == null)
        {
            return;
        }
        try
        {
            if (pi.getName().equals("name"))
            {
                // The name property's change handler needs the entity's locale, which an entity
                // placed in the editor doesn't have: the name is given to the entity directly.
                entity.setEntityName(pi.getDefaultAsString());
                return;
            }
            // Types 2, 4 and 5 are sent as int, int array and float array; the arrays are cloned
            // so the entity does not hold the PropertyInfo's own array. Any other type goes as
            // text, with null turned into "".
            switch (pi.getType())
            {
                case 2:
                    template.getSystem().setProperty(template, entity, pi.getName(), pi.getDefaultAsInt());
                    break;
                case 4:
                    template.getSystem().setProperty(template, entity, pi.getName(), (int[]) pi.getDefaultAsArrayInt().clone());
                    break;
                case 5:
                    template.getSystem().setProperty(template, entity, pi.getName(), (float[]) pi.getDefaultAsArrayFloat().clone());
                    break;
                default:
                    String value = pi.getDefaultAsString();
                    template.getSystem().setProperty(template, entity, pi.getName(), value == null ? "" : value);
            }
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("EntityObject " + name + ": could not set " + pi.getName(), e);
        }
    }

    /**
     * Does nothing when the object has no such property.
     */
    private void setValue(String property, String value)
    {
        PropertyInfo pi = getPropertyInfo(property);
        if (pi != null)
        {
            setFromString(pi, value);
            push(pi);
        }
    }

    // Sets the default of the property from its text form ("x|y|z" for vectors).
    private void setFromString(PropertyInfo pi, String value)
    {
        try
        {
            // The vector length comes from the current default, so "1|2" into a three-element int
            // vector gives {1, 2, 0} and extra tokens are ignored. If parsing throws, setDefault
            // is never reached and the old value stays.
            if (pi.getType() == 4)
            {
                int[] values = new int[pi.getDefaultAsArrayInt().length];
                parseInts(value, "|", values);
                pi.setDefault(values);
            }
            else if (pi.getType() == 5)
            {
                float[] values = new float[pi.getDefaultAsArrayFloat().length];
                parseFloats(value, "|", values);
                pi.setDefault(values);
            }
            else
            {
                pi.setDefault(value);
            }
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("EntityObject " + name + ": invalid value " + value + " for " + pi.getName(), e);
        }
    }

    //---------- AssemblerObject ----------

    public byte getType()
    {
        return AssemblerObject.TYPE_ENTITY;
    }

    public void setSelected(boolean sel)
    {
        selected = sel;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setHiddenRecursive(Object caller, boolean h)
    {
        hidden = h;
    }

    public boolean isHidden2()
    {
        return hidden;
    }

    /**
     * A new source replaces the old one and gives the cell name.
     */
    public void onAttached(AssemblerObject source)
    {
        // Re-attaching the current source changes nothing; a different source replaces the old
        // one.
        if (!sources.contains(source))
        {
            sources.clear();
            sources.add(source);
            refreshCellName();
        }
    }

    public void onDetached(AssemblerObject source)
    {
        // Clears every source, whichever one is passed, and resets the cell to UNKNOWN_NAME.
        sources.clear();
        refreshCellName();
    }

    private void refreshCellName()
    {
        String cell = UNKNOWN_NAME;
        // Only a Volume gives a cell name; any other source leaves UNKNOWN_NAME.
        if (!sources.isEmpty() && sources.elementAt(0) instanceof Volume)
        {
            cell = ((Volume) sources.elementAt(0)).getName4();
        }
        setCellName(cell);
    }

    public void setCellName(String cellName)
    {
        // Updates both the alias array and the "cell" property, and pushes it to the entity.
        cellNames[0] = cellName;
        setValue("cell", cellName);
    }

    public Vector getAttachments()
    {
        return sources;
    }

    public String getName4()
    {
        return name;
    }

    /**
     * The live array; element 0 is the name of the cell.
     */
    public String[] getAliases()
    {
        return cellNames;
    }

    public float[] getCentroid()
    {
        // A fresh array that stays {0, 0, 0} when there is no "position" property.
        return getPositionInto(new float[3]);
    }

    public float[] getPositionInto(float[] dest)
    {
        return copyVector("position", dest);
    }

    public float[] getRotationInto(float[] dest)
    {
        return copyVector("rotation", dest);
    }

    private float[] copyVector(String property, float[] dest)
    {
        // Copies the first three elements; ints become floats, and a property of any other type
        // leaves dest untouched.
        PropertyInfo pi = getPropertyInfo(property);
        if (pi != null)
        {
            if (pi.getType() == 5)
            {
                float[] v = pi.getDefaultAsArrayFloat();
                dest[0] = v[0];
                dest[1] = v[1];
                dest[2] = v[2];
            }
            else if (pi.getType() == 4)
            {
                int[] v = pi.getDefaultAsArrayInt();
                dest[0] = v[0];
                dest[1] = v[1];
                dest[2] = v[2];
            }
        }
        return dest;
    }

    public String toString()
    {
        return name;
    }

    public int compareTo(Object o)
    {
        // Case-insensitive by name, so "door" and "Door" compare as equal.
        return toString().compareToIgnoreCase(o.toString());
    }

    //---------- Entity ----------

    public Entity getEntity()
    {
        return entity;
    }

    public boolean hasModel()
    {
        return entity != null && entity.getSkin() != null;
    }

    public int getEntityId()
    {
        // Needs a non-null entity; it is null after read meets an unknown template.
        return entity.getEntityID();
    }

    public EntityTemplate getTemplate()
    {
        return template;
    }

    public EntityTemplate getParentTemplate()
    {
        return template;
    }

    public String getTemplateName()
    {
        return template == null ? null : template.getName4();
    }

    //---------- Properties ----------

    public PropertyInfo getPropertyInfo(String property)
    {
        // Stored properties win; an "entityID" PropertyInfo is built fresh on each call only when
        // none is stored, so changes to it are not kept.
        for (int i = 0; i < properties.size(); i++)
        {
            PropertyInfo pi = (PropertyInfo) properties.elementAt(i);
            if (pi.getName().equals(property))
            {
                return pi;
            }
        }
        if (property.equals("entityID") && entity != null)
        {
            try
            {
                return new PropertyInfo("entityID", Integer.MIN_VALUE, Integer.MAX_VALUE, entity.getEntityID());
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * The property; an informer passed along validates entity references.
     */
    public PropertyInfo getPropertyInfo(String property, Object informer)
    {
        PropertyInfo pi = getPropertyInfo(property);
        // The informer is set on the stored PropertyInfo itself, so later callers see it too.
        if (pi != null && informer instanceof PropertyInfoInformer)
        {
            pi.setPropertyInfoInformer((PropertyInfoInformer) informer);
        }
        return pi;
    }

    /**
     * The primary properties of the template.
     */
    public Enumeration getPropertyInfoList()
    {
        // Empty without a template; the added "name" and "cell" show up only if the template lists
        // them as primary.
        Vector primary = new Vector();
        for (int i = 0; i < properties.size(); i++)
        {
            PropertyInfo pi = (PropertyInfo) properties.elementAt(i);
            if (template != null && template.hasPrimaryProperty(pi.getName()))
            {
                primary.add(pi);
            }
        }
        return primary.elements();
    }

    /**
     * All properties.
     */
    public Enumeration getCorePropertyInfoList()
    {
        return properties.elements();
    }

    public String getPropertyString(String property)
    {
        PropertyInfo pi = getPropertyInfo(property);
        return pi == null ? null : pi.getDefaultAsString();
    }

    /**
     * Copies the changed value into the object's own property and on to the entity.
     */
    public void setProperty(PropertyInfo original, PropertyInfo changed)
    {
        try
        {
            // A Skin is stored as its ID. If setDefault fails, the name field and the entity are
            // left unchanged.
            Object value = changed.getDefault();
            if (value instanceof Skin)
            {
                value = ((Skin) value).getID();
            }
            original.setDefault(value);
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("EntityObject " + name + ": could not set " + original.getName(), e);
            return;
        }
        if (original.getName().equals("name"))
        {
            name = original.getDefaultAsString();
        }
        push(original);
    }

    /**
     * Sets the property from its text form: "x|y|z" for vectors.
     */
    public void setProperty(PropertyInfo pi, String value)
    {
        // A null value clears a type 6 property; any other value is parsed as text. If parsing
        // fails, push still runs and resends the unchanged value.
        if (value == null && pi.getType() == 6)
        {
            try
            {
                pi.setDefault(null);
            }
            catch (Exception e)
            {
                return;
            }
        }
        else
        {
            setFromString(pi, value);
        }
        if (pi.getName().equals("name"))
        {
            name = pi.getDefaultAsString();
        }
        push(pi);
    }

    public void setPropertyVector(PropertyInfo pi, float[] value)
    {
        try
        {
            // Int vectors are rounded: 2.5f becomes 3 and -2.5f becomes -2. Float vectors are
            // cloned, so later changes to the caller's array do not reach the property.
            if (pi.getType() == 4)
            {
                int[] rounded = new int[value.length];
                for (int i = 0; i < value.length; i++)
                {
                    rounded[i] = Math.round(value[i]);
                }
                pi.setDefault(rounded);
            }
            else
            {
                pi.setDefault(value.clone());
            }
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("EntityObject " + name + ": could not set " + pi.getName(), e);
            return;
        }
        push(pi);
    }

    public void parseFloats(String s, String separator, float[] out)
    {
        // StringTokenizer skips empty fields, so "1||3" fills out[0] = 1 and out[1] = 3, leaving
        // out[2] as it was.
        StringTokenizer st = new StringTokenizer(s, separator);
        for (int i = 0; i < out.length && st.hasMoreTokens(); i++)
        {
            out[i] = Float.parseFloat(st.nextToken().trim());
        }
    }

    public void parseInts(String s, String separator, int[] out)
    {
        StringTokenizer st = new StringTokenizer(s, separator);
        for (int i = 0; i < out.length && st.hasMoreTokens(); i++)
        {
            // Parsed as float, then rounded: "1.5|-0.5" gives 2 and 0.
            out[i] = Math.round(Float.parseFloat(st.nextToken().trim()));
        }
    }

    //---------- Persistence ----------

    /**
     * A copy with its own properties and entity, in the same cell.
     */
    public EntityObject duplicate(String newName)
    {
        // The copy builds its own entity; each property except name, "cell" included, goes through
        // setProperty, so every one is pushed to the copy's entity.
        EntityObject copy = new EntityObject(template, newName);
        for (int i = 0; i < properties.size(); i++)
        {
            PropertyInfo pi = (PropertyInfo) properties.elementAt(i);
            if (!pi.getName().equals("name"))
            {
                PropertyInfo target = copy.getPropertyInfo(pi.getName());
                if (target != null)
                {
                    copy.setProperty(target, pi);
                }
            }
        }
        copy.cellNames[0] = cellNames[0];
        // Sources are added directly, bypassing onAttached, so refreshCellName does not run for
        // the copy.
        copy.sources.addAll(sources);
        return copy;
    }

    public void write(BufferedWriter out) throws IOException
    {
        out.write("{");
        out.newLine();
        // Header lines come first. A null template is written as "template: null".
        out.write("    blockType: ENTITY");
        out.newLine();
        out.write("    name: " + name);
        out.newLine();
        out.write("    template: " + getTemplateName());
        out.newLine();
        out.write("    cell: " + cellNames[0]);
        out.newLine();
        for (int i = 0; i < properties.size(); i++)
        {
            PropertyInfo pi = (PropertyInfo) properties.elementAt(i);
            // Name and cell come from the fields above; properties whose text form is null are
            // left out.
            if (pi.getName().equals("name") || pi.getName().equals("cell"))
            {
                continue;
            }
            String value = pi.getDefaultAsString();
            if (value != null)
            {
                out.write("    " + pi.getName() + ": " + value);
                out.newLine();
            }
        }
        out.write("}");
        out.newLine();
    }

    /**
     * Reads the lines after "blockType: ENTITY" up to "}". Without a known template the entity
     * stays null and a warning goes to messages.
     */
    public void read(BufferedReader in, Vector messages, Vector templates) throws IOException
    {
        Vector keys = new Vector();
        Vector values = new Vector();
        // Starts after the header line and stops at "}" or end of stream. Lines without a colon,
        // or starting with one, are skipped; the split is at the first colon, so values may
        // contain colons.
        String line = in.readLine();
        while (line != null && !line.trim().equals("}"))
        {
            line = line.trim();
            int colon = line.indexOf(':');
            if (colon > 0)
            {
                keys.add(line.substring(0, colon).trim());
                values.add(line.substring(colon + 1).trim());
            }
            line = in.readLine();
        }
        String templateName = null;
        for (int i = 0; i < keys.size(); i++)
        {
            // For repeated keys the last line wins.
            if (keys.elementAt(i).equals("name"))
            {
                name = (String) values.elementAt(i);
            }
            else if (keys.elementAt(i).equals("template"))
            {
                templateName = (String) values.elementAt(i);
            }
            else if (keys.elementAt(i).equals("cell"))
            {
                cellNames[0] = (String) values.elementAt(i);
            }
        }
        // On an unknown template the object keeps its name and cell but has no properties and no
        // entity.
        template = findTemplate(templates, templateName);
        if (template == null)
        {
            messages.add("WARNING: Entity '" + name + "' has an unknown template: " + templateName);
            return;
        }
        copyProperties();
        for (int i = 0; i < keys.size(); i++)
        {
            PropertyInfo pi = getPropertyInfo((String) keys.elementAt(i));
            // Every saved key that names a property is applied, in file order. "template" is
            // skipped so a template property of that name is not overwritten by the template's own
            // name.
            if (pi != null && !keys.elementAt(i).equals("template"))
            {
                setFromString(pi, (String) values.elementAt(i));
            }
        }
        // Name and cell are applied again from the fields so they win over the loop. The entity is
        // created last, from the final values.
        setFromString(getPropertyInfo("name"), name);
        setFromString(getPropertyInfo("cell"), cellNames[0]);
        createEntity();
    }
}
