/*
 * Starts an external process and waits for it to finish. Its standard output and standard error
 * are each read on their own thread into separate buffers while the process runs. Only the output
 * buffer is returned; error text is collected but not used.
 */
package com.sydalia.ifweb.Collection.Filters.proxyFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs a command, given as its program and arguments, and returns its standard output with
 * surrounding whitespace trimmed.
 */
public class CmdRun {

    /**
     * Appended after each line read; the trailing separator after the last line is removed by the
     * trim in runCommandLine.
     */
    private static String NEW_LINE_STR = System.getProperty("line.separator");

    /**
     * Drains one process stream into a shared buffer until end of stream; an IOException just ends
     * reading and keeps what was already appended.
     */
    private static class StreamReader extends Thread {
        private InputStream is;
        private StringBuffer sb;

        StreamReader (InputStream is, StringBuffer sb){
            this.is = is;
            this.sb = sb;
        }

        public void run() {
            BufferedReader br = null;
            try {
                InputStreamReader isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                String line = null;
                // readLine strips line terminators, so the platform separator is added back to
                // keep lines apart.
                while ((line = br.readLine()) != null)
                    sb.append(line).append(NEW_LINE_STR);
            } catch (IOException ioe) {
            } finally {
                if (br != null) try { br.close(); } catch (IOException ex) { }
            }
        }
    }


    public static String runCommandLine(String[] cmd, String dir) throws IOException {
        Runtime rt = Runtime.getRuntime();
        Process p = null;
        try {
            // A null environment lets the child inherit this process's environment; a null dir
            // runs it in the current working directory.
            p = rt.exec(cmd, null, dir != null ? new File(dir) : null);
            // Closing stdin gives the child end of input at once, so a script that reads input
            // cannot wait forever.
            p.getOutputStream().close();

//			work with an internal buffer ...

            StringBuffer sbIn = new StringBuffer();
            StringBuffer sbErr = new StringBuffer();

            // Both pipes are drained at the same time; otherwise the child could block on a full
            // pipe and waitFor would never return.
            StreamReader inStreamReader = new StreamReader(p.getInputStream(), sbIn);
            inStreamReader.start();

            StreamReader errorStreamReader = new StreamReader(p.getErrorStream(), sbErr);
            errorStreamReader.start();

            p.waitFor();

            // Joining makes sure the readers have finished appending before the buffer is read;
            // the exit code is ignored.
            inStreamReader.join();
            errorStreamReader.join();

            return sbIn.toString().trim();
        } catch (InterruptedException eint) {
            // An interrupted wait yields "", which a caller parsing a number will reject.
            return "";
        } finally {
            if (p != null) {
                p.getInputStream().close();
                p.getErrorStream().close();
            }
        }
    }
}
