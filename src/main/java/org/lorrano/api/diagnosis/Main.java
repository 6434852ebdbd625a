/*
 * Starts the diagnosis tool. It configures resources, HTTP defaults and the look and feel, then
 * takes a lock on a fixed local port so that a second copy cannot run, and then opens the wizard
 * window. Closing the window goes through a confirmation dialog instead of closing outright. The
 * static dialog helpers use mainWindow as the parent of their dialogs, and mainWindow is null
 * until the window has been built.
 */
package org.lorrano.api.diagnosis;

import com.sk_jp.gui.UtilSwing;
import com.sk_jp.net.HTTP;
import com.sk_jp.res.RES;
import com.sk_jp.util.ServerSocketMutex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Main {
	public static final String URL_HELP = "http://example.com/";

	//--------------------------------------------------------------------------------
	// fields
	//--------------------------------------------------------------------------------
	protected static final Log log = LogFactory.getLog(Main.class);

	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	// lock /////////////////////////////////////////////////////

	// lock: only one application
	static ServerSocketMutex mutex = new ServerSocketMutex(29879);

	static DiagnosisWindow mainWindow;
	
	//--------------------------------------------------------------------------------
	// init
	//--------------------------------------------------------------------------------
	public static void main(String[] args){
		// Must run first, because the resource lookups below, in the window and in alert, depend
		// on it.
		RES.init("resources","/res/images/",null);
		HTTP.setDefaultThrowIfIllegalStatus(false);
		HTTP.setDefaultTimeout(20000); // 20sec

		UtilSwing.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");

		// Fails when another running instance holds the port; the message is then shown and the
		// process exits with status 0 before any window is made.
		if(!mutex.tryLock()){
			alert(RES.get("error.duplicate"));
			System.exit(0);
		}
		try{
			mainWindow = new DiagnosisWindow();
			// Closing does nothing by itself; the listener calls exit(), which quits only if the
			// user confirms.
			mainWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			mainWindow.addWindowListener(new WindowAdapter(){
				public void windowClosing(WindowEvent e){
					exit();
				}
			});
			mainWindow.setVisible(true);

		}catch(Throwable e){
			// Catches Throwable, so errors from building the window, not just exceptions, are
			// logged and shown before the process exits with status -1.
			log.error("",e);
			JOptionPane.showMessageDialog(null,e.toString());
			System.exit(-1);
		}
	}
	
	
	//--------------------------------------------------------------------------------
	// utility
	//--------------------------------------------------------------------------------
	static void exit(){
		if(confirm(RES.get("message.confirm.exit"))){
			System.exit(0);
		}
	}

	static void alert(Object s){
		JOptionPane.showMessageDialog(mainWindow,s,"",JOptionPane.INFORMATION_MESSAGE);
	}

	static void alert(Object s,String title){
		JOptionPane.showMessageDialog(mainWindow,s,title,JOptionPane.INFORMATION_MESSAGE);
	}

	static boolean confirm(Object s){
		// True only for OK; Cancel or dismissing the dialog returns false.
		return JOptionPane.showConfirmDialog(mainWindow,s,"",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION;
	}
}
