/*
 * Prints the API version string, waits for one byte of standard input, then exits.
 */
package org.lorrano.api;

public class Version {
    public static final String VERSION = "continua_api version 0.1";
    
    public static void main(String[] args) throws Exception {
        System.out.println(VERSION);
        System.in.read();
        System.exit(0);
    }
}
