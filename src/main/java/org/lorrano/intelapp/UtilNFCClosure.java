package org.lorrano.intelapp;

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
        try {
            // This reads the owner's current stream. It fails if stop has already cleared it.
            while ((line = owner.stderr.readLine()) != null) {
                System.err.println(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("finish reading stderr");
    }
}
