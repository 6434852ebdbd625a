package org.lorrano.intelapp;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Echoes the reader process's stderr.
 */
class UtilNFCClosure extends Thread {
    
    final UtilNFC owner;
    
    /**
     * The name becomes the thread name.
     */
    UtilNFCClosure(UtilNFC nfc, String name) {
        super(name);
        owner = nfc;
    }
    
    @Override
    public void run() {
        String line;
        // The stream is taken once, so stop clearing the owner's field does not end the loop with
        // a NullPointerException; closing it ends the loop with an IOException.
        BufferedReader stderr = owner.stderr;
        try {
            while ((line = stderr.readLine()) != null) {
                System.err.println(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("finish reading stderr");
    }
}
