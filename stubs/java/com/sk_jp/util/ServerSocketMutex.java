/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.util.ServerSocketMutex): written from
 * its callers in this project, only the members they call.
 */
package com.sk_jp.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A lock between processes on one machine: whoever binds the loopback port holds it until the
 * process ends.
 */
public class ServerSocketMutex {

	private final int port;

	private ServerSocket socket;

	public ServerSocketMutex(int port) {
		this.port = port;
	}

	/**
	 * @return true if this object holds the lock (now or already), false if another process holds
	 *         the port.
	 */
	public synchronized boolean tryLock() {
		if (socket != null) {
			return true;
		}
		try {
			socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
