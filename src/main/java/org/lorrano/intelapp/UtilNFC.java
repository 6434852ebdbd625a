/*
 * Runs an external card-reader executable as a child process and turns its stdout lines of the
 * form "name : value" into on and off calls on a listener. One shared instance is used: listen
 * stores the listener and calls start, which launches the process, then starts one thread that
 * reads stdout through run and a UtilNFCClosure thread that echoes stderr. stop asks the process
 * to quit over stdin, waits for it to exit, then closes the streams and clears the process and
 * stream fields.
 */
package org.lorrano.intelapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UtilNFC implements Runnable {
    protected final static Log log = LogFactory.getLog(UtilNFC.class);
    
    public static final UtilNFC INSTANCE = new UtilNFC();

    NFCListener listener;
    Process process;
    BufferedReader stdout;
    BufferedReader stderr;
    OutputStream stdin;
    Thread stdoutReader;
    Thread stderrReader;
    
    
    
    /**
     * The listener is set before start because the stdout thread calls it as soon as a line
     * arrives.
     */
    public static UtilNFC listen(NFCListener l)
            throws IOException {
        INSTANCE.setListener(l);
        INSTANCE.start();
        return INSTANCE;
    }

    /**
     * Starts the reader process; its stdout is read by this instance on a thread of its own and its
     * stderr by UtilNFCClosure. Without the reader the program goes on with no card events.
     */
    public void start() throws IOException {
        try {
            // If the executable cannot be started, the failure is only logged and process stays
            // null, which makes stop do nothing.
            process = Runtime.getRuntime().exec(new String[]{ "felicareader.exe" });
        } catch (IOException ex) {
            log.warn("cannot start felicareader.exe", ex);
            return;
        }
        stdin = process.getOutputStream();
        stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
        stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        stdoutReader = new Thread(this, "felicareader stdout");
        stdoutReader.start();
        stderrReader = new UtilNFCClosure(this, "felicareader stderr");
        stderrReader.start();
    }
    
    public void stop() {
        if (process == null) {
            return;
        }
        try {
            // Sends QUIT and blocks until the process exits; the finally block closes the streams
            // and destroys the process even if writing or waiting fails.
            stdin.write("QUIT\n".getBytes());
            stdin.flush();
            process.waitFor();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                stdin.close();
                stdout.close();
                stderr.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            process.destroy();
            process = null;
            stdin = null;
            stdout = null;
            stderr = null;
        }
        log.info("finishd: felicareader.exe");
    }
    
    @Override
    public void run() {
        String line;
        try {
            // The loop ends when the process closes stdout or stop closes the reader; any
            // exception, including one thrown by the listener, also ends it.
            while ((line = stdout.readLine()) != null) {
                System.err.println(line);

                // Log format is ... "phase : data"
                int sep = line.indexOf(':');
                if (sep == -1) {
                    continue;
                }
                // Splits at the first colon and trims both sides, so "on : 0123:ab" calls
                // listener.on("0123:ab"); lines with no colon or with another name are only
                // echoed.
                String name = line.substring(0, sep).trim();
                String value = line.substring(sep + 1).trim();

                if ("on".equals(name)) {
                    listener.on(value);
                }
                if ("off".equals(name)) {
                    listener.off(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("finish reading stdout");
    }
    
    public interface NFCListener {
        public void on(String data);
        public void off(String data);
    }

    public void setListener(NFCListener listener) {
        this.listener = listener;
    }

}
