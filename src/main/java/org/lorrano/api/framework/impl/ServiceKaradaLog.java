package org.lorrano.api.framework.impl;

import com.sk_jp.NotFoundException;
import com.sk_jp.UnauthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import org.lorrano.api.framework.StorageService;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.Value;

/**
 * KaradaLog storage service, reached by plain HTTP at its own host (the JVM's proxy setting applies).
 * POST /auth and POST /data take a form with id and password; /data also takes one record:
 * type, created, deviceId, deviceSerial and one field per value.
 * The service answers 200 when done, 401 for a wrong password, 404 for an unknown account,
 * 400 when it refuses the data and 5xx when it cannot take it now.
 */
public class ServiceKaradaLog implements StorageService {
	static final String SITE_URL = "http://karadalog.example/";
	static final int TIMEOUT = 20 * 1000;

	public String getSiteUrl() {
		return SITE_URL;
	}

	public String getDisplayName() {
		return "KaradaLog";
	}

	public void auth(String userId, String password)
			throws UnauthorizedException, IOException {
		HttpURLConnection con = post("auth", form(userId, password));
		int status = con.getResponseCode();
		String answer = answer(con);
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new UnauthorizedException(answer);
		if (status == HttpURLConnection.HTTP_NOT_FOUND)
			throw new NotFoundException(answer);
		if (status != HttpURLConnection.HTTP_OK)
			throw new IOException("KaradaLog answered " + status + ": " + answer);
	}

	/**
	 * Posts each record in turn; the first one that fails stops the rest.
	 */
	public void send(String userId, String password, List<HealthcareData> data)
			throws UnauthorizedException, NeedsResendException, AbortException {
		for (HealthcareData d : data) {
			StringBuilder form = form(userId, password);
			add(form, "type", d.getClass().getSimpleName());
			add(form, "created", d.getCreated() == null ? null
					: new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(d.getCreated()));
			add(form, "deviceId", d.getDeviceId());
			add(form, "deviceSerial", d.getDeviceSerial());
			for (Value v : d)
				add(form, v.getKey(), v.getValue());
			int status;
			String answer;
			try {
				HttpURLConnection con = post("data", form);
				status = con.getResponseCode();
				answer = answer(con);
			} catch (IOException e) {
				throw new NeedsResendException("KaradaLog cannot be reached", e);
			}
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new UnauthorizedException(answer);
			if (status >= 500)
				throw new NeedsResendException("KaradaLog answered " + status + ": " + answer);
			if (status != HttpURLConnection.HTTP_OK)
				throw new AbortException("KaradaLog refused the data (" + status + "): " + answer);
		}
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	static StringBuilder form(String userId, String password) {
		StringBuilder form = new StringBuilder();
		add(form, "id", userId);
		add(form, "password", password);
		return form;
	}

	/**
	 * A null value is left out of the form.
	 */
	static void add(StringBuilder form, String name, String value) {
		if (value == null)
			return;
		if (form.length() > 0)
			form.append('&');
		form.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	static HttpURLConnection post(String path, StringBuilder form) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(SITE_URL + path).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return con;
	}

	/**
	 * The text of the answer, for messages.
	 */
	static String answer(HttpURLConnection con) throws IOException {
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		if (in == null)
			return "";
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}
}
