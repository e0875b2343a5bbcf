package muse.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class ProcessExecutor {
    private String command;

     private String arguments[];

     private PrintStream output;

     private Process process = null;

     private ProcessThread runner = null;

     private StreamPump stdoutPump = null;

     private StreamPump stderrPump = null;

     private static transient String cvsHeader = "$Header: /projects/cvs/muse/util/ExecProcess.java,v 1.13 2004/05/28 15:22:56 devuser Exp $";

    /**
     * Create a ProcessExecutor with a command line and printstream for capturing
     * error and console output.
     * 
     * @param commandLine
     *            a command line like "ipconfig /all"
     * @param output
     *            console output and error output are sent to this printstream.
     */
    public ProcessExecutor(String commandLine, PrintStream output) {
        this.command = commandLine;
        arguments = null;
        this.output = output;
    }

    /**
     * Create a ProcessExecutor with a command, an array of strings handed to
     * Runtime.exec as its second argument (the process environment, as
     * name=value pairs) and a printstream for capturing error and console
     * output. Console output and error stream output are sent to 'output'
     * 
     * @param command
     *            the command to execute eg "echo"
     * @param arguments
     *            the environment settings for the process, as name=value strings
     * @param output
     *            used to print out stdout and stderr
     */
    public ProcessExecutor(String command, String[] arguments,
            PrintStream output) {
        this.command = command;
        this.arguments = arguments;
        this.output = output;
    }

    /**
     * An empty url does nothing, and a null url throws. Other systems than Windows open the url
     * through BrowserLauncher.
     */
    public static void openUrl(String url) throws Exception {
        if (url.equals("")) {
            return;
        }

        String os = System.getProperty("os.name").toLowerCase();

        // This test must come before the generic "win" test, because "windows nt" and "windows
        // 2000" also contain "win".
        if ((os.indexOf("nt") != -1) || (os.indexOf("2000") != -1)) {
            DebugLog.debugPrint("Starting URL " + url + " on NT");

            Runtime.getRuntime().exec("cmd /c START " + escapeForCmd(url));
        } else if (os.indexOf("win") != -1) {
            if (os.indexOf("xp") != -1) {
                DebugLog.debugPrint("Starting URL " + url + " on Windows XP");
                Runtime.getRuntime().exec("cmd /c START " + escapeForCmd(url));
            } else {
                DebugLog.debugPrint("Starting URL " + url + " on Windows");
                Runtime.getRuntime().exec("cmd /c START " + escapeForCmd(url));
            }
        } else {
            // prefix http:// when the url has no protocol
            if (url.indexOf("://") < 0) {
                url = "http://" + url;
            }

            DebugLog.debugPrint("Starting URL " + url + " on " + System.getProperty("os.name"));
            BrowserLauncher.openUrl(url);
        }

    }

    /**
     * Prefixes each cmd metacharacter with a caret so START receives it literally: "a&b" becomes
     * "a^&b". The buffer is sized for the case where every character is escaped.
     */
    private static String escapeForCmd(String s) {
        StringBuffer sb = new StringBuffer(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ("^&|<>()%!\"".indexOf(c) >= 0) {
                sb.append('^');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Run an executable and return its exit value, or -1 if it could not be
     * launched.
     * 
     * @return return value of the command or -1 if trouble invoking the command
     */
    public int execute() {
        // -1 also means the command could not be launched, so a command that itself exits with -1
        // gives the same result.
        int returnValue = -1;

        try {
            Process started;
            if (arguments != null) {
                // arguments is passed to exec as the environment. When it is null, the
                // single-argument form is used and the child inherits this process's environment.
                started = Runtime.getRuntime().exec(command, arguments);
            } else {
                started = Runtime.getRuntime().exec(command);
            }
            process = started;

            if (started != null) {
                // Both pumps start before waitFor so the child never stalls on a full stdout or
                // stderr pipe. Their lines go to the same PrintStream and can interleave.
                stdoutPump = new StreamPump(this, started.getInputStream(),
                        output);
                stderrPump = new StreamPump(this, started.getErrorStream(),
                        output);
                stdoutPump.start();
                stderrPump.start();

                try {
                    started.waitFor();
                } catch (InterruptedException e) {
                    output.println(e);
                }

                returnValue = started.exitValue();
            }
        } catch (IOException e) {
            output.println("IO Exception: " + e);
            returnValue = -1;
        }

        // Cleared once the process has finished, so a later stop() does not destroy a process that
        // has already ended.
        process = null;

        return returnValue;
    }

    /**
     * Runs execute() on a daemon thread, so it does not keep the JVM alive. The exit value is
     * discarded.
     */
    public void start() {
        runner = new ProcessThread(this);
        runner.setDaemon(true);
        runner.start();
    }

    /**
     * Does nothing unless start() was called. Only then is a still-recorded process destroyed.
     */
    public void stop() {
        if (runner != null) {
            Process running = process;
            if (running != null) {
                running.destroy();
                process = null;
            }

            runner = null;
        }
    }

    static class ProcessThread extends Thread {
        private transient String cvsHeader;

        private final ProcessExecutor owner;

        ProcessThread(ProcessExecutor owner) {
            this.owner = owner;
            this.cvsHeader = "$Header: /projects/cvs/muse/util/ExecProcess.java,v 1.13 2004/05/28 15:22:56 devuser Exp $";
        }

        public void run() {
            owner.execute();
        }
    }

    static class StreamPump extends Thread {
        BufferedReader reader;

        String line;

        InputStream stream;

        PrintStream output;

        private transient String cvsHeader;

        private final ProcessExecutor owner;

        public StreamPump(ProcessExecutor owner, InputStream stream,
                PrintStream output) {
            this.owner = owner;
            this.cvsHeader = "$Header: /projects/cvs/muse/util/ExecProcess.java,v 1.13 2004/05/28 15:22:56 devuser Exp $";
            this.output = output;
            this.stream = stream;
            setDaemon(true);
        }

        /**
         * Copies the stream line by line until readLine returns null at end of stream.
         */
        public void run() {
            reader = new BufferedReader(new InputStreamReader(stream));

            do {
                try {
                    line = reader.readLine();

                    if (line != null) {
                        output.println(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace(output);
                    line = null;
                }
            }
            while (line != null);
        }
    }
}
