/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.net.HTTP): written from its callers
 * in this project, only the members they call.
 */
package com.sk_jp.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/**
 * One HTTP request and its result, over HttpURLConnection. Without a default proxy the JVM's own
 * proxy settings apply (-Dhttp.proxyHost / -Dhttp.proxyPort).
 */
public class HTTP {

	private static volatile Proxy defaultProxy;

	/** Connect and read timeout in milliseconds; 0 = none. */
	private static volatile int defaultTimeout;

	private static volatile boolean defaultThrowIfIllegalStatus = true;

	private final int status;

	private HTTP(int status) {
		this.status = status;
	}

	/**
	 * Sends a GET request and reads the whole answer.
	 *
	 * @throws IOException when the request fails, or the status is not 2xx while
	 *         setDefaultThrowIfIllegalStatus(true) is in force (the default)
	 */
	public static HTTP get(String url) throws IOException {
		URL u = URI.create(url).toURL();
		Proxy proxy = defaultProxy;
		URLConnection c = (proxy == null) ? u.openConnection() : u.openConnection(proxy);
		if (!(c instanceof HttpURLConnection)) {
			throw new IOException("not an HTTP URL: " + url);
		}
		HttpURLConnection conn = (HttpURLConnection) c;
		conn.setConnectTimeout(defaultTimeout);
		conn.setReadTimeout(defaultTimeout);
		conn.setRequestMethod("GET");
		try {
			int status = conn.getResponseCode();
			InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				try (InputStream body = in) {
					body.readAllBytes();
				}
			}
			if (defaultThrowIfIllegalStatus && status / 100 != 2) {
				throw new IOException("HTTP status " + status + ": " + url);
			}
			return new HTTP(status);
		} finally {
			conn.disconnect();
		}
	}

	/** @return the status code of the answer, e.g. 200. */
	public int getStatus() {
		return status;
	}

	/** Proxy for the requests from now on; null for the JVM's proxy settings. */
	public static void setDefaultProxy(Proxy proxy) {
		defaultProxy = proxy;
	}

	/** Connect and read timeout in milliseconds for the requests from now on; 0 = none. */
	public static void setDefaultTimeout(int ms) {
		defaultTimeout = ms;
	}

	/** Whether get throws an IOException on a status other than 2xx. */
	public static void setDefaultThrowIfIllegalStatus(boolean b) {
		defaultThrowIfIllegalStatus = b;
	}
}
