/*
 * Finds and runs the pairing wizard of the vendor Bluetooth stack on Windows.
 * getToshibaPairingWizardPath searches the registry's uninstall entries for the stack by display
 * name and falls back to two fixed install folders. It returns the canonical path of the wizard
 * executable, or null when that file does not exist. pairing runs the executable and waits for it,
 * turning any failure into a log entry and a warning dialog.
 */
package org.lorrano.api.diagnosis;

import com.roxes.win32.Registry;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UtilApp{

    //--------------------------------------------------------------------------------
    // field
    //--------------------------------------------------------------------------------
    protected static final Log log = LogFactory.getLog(UtilApp.class);


    //--------------------------------------------------------------------------------
    // pairing
    //--------------------------------------------------------------------------------
    public static String getToshibaPairingWizardPath(){

        Registry reg = new Registry(Registry.HKEY_LOCAL_MACHINE,"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
        
        String path = null;
        // Entries without a display name are skipped. The first entry whose display name matches
        // exactly is used, and a match that lacks InstallLocation throws instead of falling back.
        for(Registry app : reg){
            if(!app.hasValue("DisplayName")){
                continue;
            }
            if(app.getSubKey().contains("CEBB")){
                log.info("detect");
            }
            if(!"Bluetooth Stack for Windows by Toshiba".equals(app.getStringValue("DisplayName"))){
                continue;
            }
            if(!app.hasValue("InstallLocation")){
                throw new RuntimeException("cannot read TOSHIBA-BT-stack registory entory.");
            }
            path = app.getStringValue("InstallLocation");
            break;
        }
        if(path == null){
            log.warn("cannot find TOSHIBA-BT-stack registory entry. use specific path.");
            // Used when no entry matched. The 32-bit Program Files folder is taken if it exists;
            // otherwise the plain Program Files folder is taken unchecked, because the
            // executable's existence is tested below.
            path = "C:/Program Files (x86)/Toshiba/Bluetooth Toshiba Stack/";
            if(!new File(path).exists()){
                path = "C:/Program Files/Toshiba/Bluetooth Toshiba Stack/";
            }
        }
        // The install location may end with a separator or not.
        String cmd = new File(path, "ECCenter1.exe").getPath();
        try{
            // If canonicalising fails, the joined path is kept and is still checked for existence.
            cmd = new File(cmd).getCanonicalPath();
        }catch(IOException e){
            log.warn("",e);
        }
        if(!new File(cmd).exists()){
            log.warn("does not exist: " + cmd);
            return null;
        }
        return cmd;
    }

    /**
     * blocking
     */
    public static void pairing(){
        try{
            String pairingWizardCmd = getToshibaPairingWizardPath();
            // A missing wizard is turned into an exception, so it ends in the same log entry and
            // dialog as a launch failure.
            if(pairingWizardCmd == null){
                throw new RuntimeException("pairing command not found");
            }
            Process p = Runtime.getRuntime().exec(new String[]{ pairingWizardCmd, "W", "/AUTOMODE" });
            // Waits for the wizard to exit before reading its exit code, because exitValue throws
            // if the process is still running.
            p.waitFor();
            log.info("exit code of ECCenter1.exe: " + p.exitValue());
        }catch(Exception e){
            log.warn("An error occured at pairing phase.",e);
            JOptionPane.showMessageDialog(null,"Cannot launch TOSHIBA pairing wizard.","WARNING",JOptionPane.WARNING_MESSAGE );
        }
    }

}
