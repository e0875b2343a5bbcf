/*
 * Runs a stored Python script text through one Jython interpreter that every instance shares. Each
 * script keeps its own locals dictionary and installs it before each run, so variables survive
 * from one run to the next. On a Python exception it records the error, adds execute permission 6
 * and reports failure. Only the script text is added to the superclass stream format.
 */
package muse.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public final class ScriptPython extends EntityScript
{
	private String        script;
	/**
	 * Static, so it is created lazily by whichever constructor runs first, and all scripts share
	 * it.
	 */
	private static PythonInterpreter interpreter;

	//Dictionary to store locals across triggers/execs
	private PyObject locals;

	/**
	 *  Empty constructor
	 *  */
	ScriptPython()
	{
		super();
		setType((byte) 1);
		
		if (interpreter == null)
			interpreter = new PythonInterpreter();
	}

	public ScriptPython(String name, String description)
	{
		super(name, description);
		setType((byte) 1);

		script = "";
		
		if (interpreter == null)
			interpreter = new PythonInterpreter();
	}

	final boolean execute(LocaleCore lc, Entity entity, Entity owner)
	{
		// The script runs only when hasExecutePerm(2) is false. Otherwise the method returns true
		// without running anything.
		if (!hasExecutePerm(2))
		{	
	        // Reusing the same dictionary lets variables set by earlier runs still be seen now.
	        if (locals != null)
	        {
	        	interpreter.setLocals(locals);
	        }	   
	        else
	        {
	        	//Start with empty dictionary
	        	locals = new PyDictionary();
	        	//Set locals
	        	interpreter.setLocals(locals);
	        	
	        	//Default objects to start
	        	interpreter.set("self", owner);
	        }
	        
			try
			{
				interpreter.exec(script);
			}
			catch (PyException e)
			{	    
		        System.out.println("ScriptPython: in entity \""
		                + owner.getEntityName() + "\", a python script threw exception : "
		                + getFullInfo() + ":" + e);	    
				
				// The exception is kept on the script and permission 6 is added before reporting
				// failure.
				setException(e);
				addExecutePerm(6);
				return false;
			}
		}
		
	    return true;
	}   

	public final String getScript()
	{
		return script;
	}  
	
	public final void setScript(String s)
	{
		script = s;
        super.setScript(s);
	}
		                          
	final void write(DataOutputStream dos) throws IOException
	{
		super.write(dos);
		// The text goes after the superclass fields, so read must call super.read first to stay in
		// order.
		dos.writeUTF(script);
	}
	
	final void read(DataInputStream dis) throws IOException
	{
		super.read(dis);
		script = dis.readUTF();
	}
}
