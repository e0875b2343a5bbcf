package muse.client;

/** The class file to check to see if browser is running from a jar file or not.
* Main clears its jarMode flag when this class can be loaded.
*                                                                    
* @see     Main
*/

public class JarCheck {

}
