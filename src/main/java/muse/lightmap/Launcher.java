package muse.lightmap;

public class Launcher {

    /**
     * Entry point.  Creates the application object, passing in the supplied
     * command line arguments, or prints the usage when help is requested.
     */
    public static void main(String[] args) {
        // With no arguments or a help flag only usage is printed; otherwise all arguments go to
        // LightCompiler.
        if (args.length < 1 || args[0].equals("/h") || args[0].equals("-h") || args[0].equals("-?") || args[0].equals("-help")) {
            LightCompiler.printUsage();
        } else {
            LightCompiler application = new LightCompiler(args);
        }
    }
}
