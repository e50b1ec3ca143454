/*
 * Sends blocking requests through HttpURLConnection and downloads responses to files, streams or
 * text. Every request starts in open, which adds a Cookie header built from the stored cookies
 * that match the URL. The response then passes through check, which stores any Set-Cookie values
 * before testing the status. For a POST, post writes the form body before anything reads the
 * response. getFileFromPathAndSave, getSize and readText disconnect when they finish, while
 * getInputStreamFromPath hands its open stream to the caller.
 */
package com.galdaro.visor.resourcesmanager;

import android.net.Uri;

import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.utils.IOUtils;
import com.galdaro.visor.utils.LogUtils;
import com.loopj.android.http.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * Peticiones HTTP bloqueantes. Todas comparten el almacén de cookies persistente de la aplicación
 * (las cookies de login e ISAPI se envían en las siguientes peticiones). Una respuesta que no sea
 * 2xx lanza HttpResponseException con su código.
 */
public class HTTPResourceLoader implements IResourceLoader {

	private static final String LOG_TAG = "HTTPResourceLoader";
	/**
	 * Only sets how many bytes each read in the download copy loop takes at most.
	 */
	private static final int BUFFER_SIZE = 4096;

	@Override
	public File getFileFromPathAndSave(String URL, File dir) throws IOException {
		// Opened before the try, so if building the connection fails there is nothing to
		// disconnect.
		HttpURLConnection connection = open(URL, "GET");
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = read(connection);
			// The mkdirs result is ignored; a folder that could not be created shows up as an
			// exception from the FileOutputStream below.
			dir.mkdirs();
			File file = new File(dir, Uri.parse(URL).getLastPathSegment());
			out = new FileOutputStream(file);
			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return file;
		} finally {
			// Runs on success and on failure: the file is closed first, then the response stream,
			// then the connection.
			IOUtils.silentClose(out);
			IOUtils.silentClose(in);
			connection.disconnect();
		}
	}

	@Override
	public long getSize(String URL) {
		try {
			// HEAD asks only for the headers, so no body is transferred.
			HttpURLConnection connection = open(URL, "HEAD");
			check(connection);
			// HttpURLConnection reports -1 when the server sends no length, which is the same
			// value returned on failure.
			long size = connection.getContentLengthLong();
			connection.disconnect();
			return size;
		} catch (IOException e) {
			LogUtils.info(LOG_TAG, "getSize " + URL, e);
			return -1;
		}
	}

	@Override
	public InputStream getInputStreamFromPath(String URL) throws IllegalStateException, IOException {
		// Nothing here disconnects the connection; closing the returned stream is left to the
		// caller.
		return read(open(URL, "GET"));
	}

	/**
	 * Con postParams se envía un formulario por POST; sin ellos, un GET. Las líneas de la respuesta
	 * se unen sin saltos de línea salvo con keepLineBreaks.
	 */
	public StringBuffer getStringBufferFromURL(String URL, String encoding, HashMap<String, String> postParams, boolean keepLineBreaks) throws IOException {
		HttpURLConnection connection;
		// Only null selects GET; an empty map still sends a POST with an empty body.
		if (postParams == null) {
			connection = open(URL, "GET");
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> param : postParams.entrySet())
				params.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			// The map is a HashMap, so the order of the fields in the body is not fixed.
			connection = post(URL, params, encoding);
		}
		return readText(connection, encoding, keepLineBreaks);
	}

	public String getStringBufferPOSTRequest(String URL, List<NameValuePair> params) throws IOException {
		// UTF-8 is used both to encode the body and to decode the reply, and the lines are joined
		// without separators.
		return readText(post(URL, params, "UTF-8"), "UTF-8", false).toString();
	}

	/**
	 * El almacén de cookies compartido. clearExpired descarta antes las caducadas y clearAll lo vacía.
	 */
	public static PersistentCookieStore getPersistentCookies(boolean clearExpired, boolean clearAll) {
		PersistentCookieStore store = VisorApp.getInstance().getCookieStore();
		// clearAll takes priority, so with both flags set the expired-only pass is skipped.
		if (clearAll)
			store.clear();
		else if (clearExpired)
			store.clearExpired(new Date());
		return store;
	}

	private static HttpURLConnection open(String URL, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
		connection.setRequestMethod(method);
		// The header is added only when at least one stored cookie applies.
		String cookies = cookieHeader(connection.getURL());
		if (cookies.length() > 0)
			connection.setRequestProperty("Cookie", cookies);
		return connection;
	}

	private static HttpURLConnection post(String URL, List<NameValuePair> params, String encoding) throws IOException {
		// The body is encoded before the connection is opened, so an unknown encoding fails before
		// any request exists.
		byte[] body = formBody(params, encoding).getBytes(encoding);
		HttpURLConnection connection = open(URL, "POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
		// Sets Content-Length from the encoded byte count and streams the body without buffering
		// it; this has to happen before getOutputStream.
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			IOUtils.silentClose(out);
		}
		return connection;
	}

	/**
	 * URLEncoder turns spaces into '+', so [("user","a b"),("pass",null)] becomes
	 * "user=a+b&pass=".
	 */
	private static String formBody(List<NameValuePair> params, String encoding) throws UnsupportedEncodingException {
		StringBuilder body = new StringBuilder();
		for (NameValuePair param : params) {
			if (body.length() > 0)
				body.append('&');
			String value = param.getValue() != null ? param.getValue() : "";
			body.append(URLEncoder.encode(param.getName(), encoding)).append('=').append(URLEncoder.encode(value, encoding));
		}
		return body.toString();
	}

	private static void check(HttpURLConnection connection) throws IOException {
		// Sends the request if it has not gone out yet; cookies are stored before the status is
		// checked, so an error response can still set them.
		int status = connection.getResponseCode();
		storeCookies(connection);
		if (status < 200 || status >= 300) {
			String message = connection.getResponseMessage();
			connection.disconnect();
			throw new HttpResponseException(status, message + " [" + connection.getURL() + "]");
		}
	}

	private static InputStream read(HttpURLConnection connection) throws IOException {
		check(connection);
		return connection.getInputStream();
	}

	private static StringBuffer readText(HttpURLConnection connection, String encoding, boolean keepLineBreaks) throws IOException {
		StringBuffer text = new StringBuffer();
		BufferedReader reader = null;
		try {
			// readLine strips "\n", "\r" and "\r\n" endings, so readText either drops them or adds
			// back a single '\n'.
			reader = new BufferedReader(new InputStreamReader(read(connection), encoding));
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line);
				if (keepLineBreaks)
					text.append('\n');
			}
		} finally {
			IOUtils.silentClose(reader);
			connection.disconnect();
		}
		return text;
	}

	/**
	 * Joins the unexpired matching cookies as "name=value" pairs separated by "; ", for example
	 * "a=1; b=2"; returns an empty string when none apply.
	 */
	private static String cookieHeader(URL url) {
		StringBuilder header = new StringBuilder();
		Date now = new Date();
		for (Cookie cookie : getPersistentCookies(false, false).getCookies()) {
			if (!cookie.isExpired(now) && matches(cookie, url)) {
				if (header.length() > 0)
					header.append("; ");
				header.append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		return header.toString();
	}

	private static boolean matches(Cookie cookie, URL url) {
		String host = url.getHost().toLowerCase(Locale.US);
		String domain = cookie.getDomain();
		if (domain != null) {
			domain = domain.toLowerCase(Locale.US);
			if (domain.startsWith("."))
				domain = domain.substring(1);
			if (!host.equals(domain) && !host.endsWith("." + domain))
				return false;
		}
		// An empty URL path counts as "/", and the cookie path is matched as a plain prefix.
		String path = url.getPath().length() > 0 ? url.getPath() : "/";
		return (cookie.getPath() == null || path.startsWith(cookie.getPath()))
				&& (!cookie.isSecure() || "https".equals(url.getProtocol()));
	}

	private static void storeCookies(HttpURLConnection connection) {
		PersistentCookieStore store = getPersistentCookies(false, false);
		URL url = connection.getURL();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// The status line is stored under a null key, and equalsIgnoreCase(null) is false, so
			// it is skipped.
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey()))
				continue;
			for (String value : header.getValue()) {
				try {
					for (HttpCookie parsed : HttpCookie.parse(value)) {
						if (parsed.getDomain() != null) {
							String host = url.getHost().toLowerCase(Locale.US);
							String domain = parsed.getDomain().toLowerCase(Locale.US);
							if (domain.startsWith("."))
								domain = domain.substring(1);
							// A cookie whose Domain does not cover the responding host is dropped.
							if (!host.equals(domain) && !host.endsWith("." + domain))
								continue;
						}
						BasicClientCookie cookie = new BasicClientCookie(parsed.getName(), parsed.getValue());
						// With no Domain the cookie is tied to the request host, and with no Path
						// it gets "/".
						cookie.setDomain(parsed.getDomain() != null ? parsed.getDomain() : url.getHost());
						cookie.setPath(parsed.getPath() != null ? parsed.getPath() : "/");
						cookie.setSecure(parsed.getSecure());
						// Max-Age 0 caduca la cookie y el almacén la elimina.
						if (parsed.getMaxAge() >= 0)
							cookie.setExpiryDate(new Date(System.currentTimeMillis() + parsed.getMaxAge() * 1000L));
						// A negative Max-Age, which is what HttpCookie reports when none is given,
						// leaves the expiry date unset.
						store.addCookie(cookie);
					}
				} catch (IllegalArgumentException e) {
					// Only the header value that failed to parse is skipped; the other values are
					// still stored.
					LogUtils.info(LOG_TAG, "Cookie no valida [" + value + "]", e);
				}
			}
		}
	}
}
