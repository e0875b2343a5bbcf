package muse.entity;

/**
* A DreamScript holds a script; executing it only logs its name.
*/
public class DreamScript extends EntityScript {

    /** The script text. */
    private String script;

    /** Parsed script objects. */
    private DSObject[] objects;

    /** Raw script data. */
    private byte[] data;

    /** Creates an empty script. */
    public DreamScript() {
        // Both constructors set type 3.
        setType((byte) 3);
    }

    /** Creates a script with the given name and id. */
    public DreamScript(String name, String id) {
        super(name, id);
        setType((byte) 3);
    }

    /**
     * Execute this script.
     */
    final boolean execute(
        LocaleCore localeCore,
        Entity source,
        Entity sourceTarget) {
        // Only logs the name. It always returns false.
        System.out.println("DreamScript: executing script = " + getName());
        return false;
    }

    /**
     * Does nothing; the script text is not stored.
     */
    public final void setScript(String script) {
    }

    /** Return the String cut of the script. */
    public final String getScript() {
        // The private script field is never assigned in this class, so this always returns null.
        return script;
    }
    public final void setName(String name) {
        System.out.println("Setting DreamScript name = " + name);
        this.name = name;
    }
}
