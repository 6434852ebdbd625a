/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.io.FileWatcher): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.io;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Watches the files in a folder (and, if recursive, in its sub-folders) by looking at them about
 * once a second on a thread of its own, and tells the handler of each file created, modified
 * (length or last-modified time changed) or deleted. The files present at start() give no event.
 * The folder need not exist yet: files in it later are reported as created.
 */
public class FileWatcher {

	private static final Log log = LogFactory.getLog(FileWatcher.class);

	/** Milliseconds between two looks. */
	private static final long INTERVAL = 1000;

	/**
	 * Told of the changes, on the watcher's thread.
	 */
	public interface Handler {
		void fileChanged(File f, Op op);
	}

	public enum Op {
		CREATED, MODIFIED, DELETED
	}

	private record Stamp(long length, long lastModified) {
	}

	private final File dir;

	private final Handler handler;

	private final boolean recursive;

	/** The running watcher thread; null when stopped. */
	private volatile Thread thread;

	public FileWatcher(File dir, Handler handler, boolean recursive) {
		this.dir = dir;
		this.handler = handler;
		this.recursive = recursive;
	}

	/**
	 * Takes the snapshot of the present files and starts watching; does nothing if running.
	 */
	public synchronized void start() {
		if (thread != null) {
			return;
		}
		final Map<File, Stamp> snapshot = scan();
		Thread t = new Thread(() -> watch(snapshot), "FileWatcher " + dir);
		t.setDaemon(true);
		thread = t;
		t.start();
	}

	/**
	 * Stops watching; no event is given after the look in progress.
	 */
	public synchronized void stop() {
		Thread t = thread;
		thread = null;
		// a handler that stops its own watcher is not interrupted in what it does next
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
		}
	}

	public boolean isRunning() {
		return thread != null;
	}

	private void watch(Map<File, Stamp> known) {
		Thread me = Thread.currentThread();
		while (thread == me) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			Map<File, Stamp> now = scan();
			for (Map.Entry<File, Stamp> e : now.entrySet()) {
				Stamp before = known.get(e.getKey());
				if (before == null) {
					tell(me, e.getKey(), Op.CREATED);
				} else if (!before.equals(e.getValue())) {
					tell(me, e.getKey(), Op.MODIFIED);
				}
			}
			for (File f : known.keySet()) {
				if (!now.containsKey(f)) {
					tell(me, f, Op.DELETED);
				}
			}
			known = now;
		}
	}

	private void tell(Thread me, File f, Op op) {
		if (thread != me) {
			return;
		}
		try {
			handler.fileChanged(f, op);
		} catch (RuntimeException e) {
			log.warn("handler failed on " + op + " " + f, e);
		}
	}

	/** @return the files now under the folder with their length and time, by path. */
	private Map<File, Stamp> scan() {
		Map<File, Stamp> files = new TreeMap<File, Stamp>();
		scan(dir, files);
		return files;
	}

	private void scan(File folder, Map<File, Stamp> files) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File c : children) {
			if (c.isDirectory()) {
				if (recursive) {
					scan(c, files);
				}
			} else {
				files.put(c, new Stamp(c.length(), c.lastModified()));
			}
		}
	}
}
