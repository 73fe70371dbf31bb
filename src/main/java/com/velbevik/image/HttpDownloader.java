/*
 * Downloads the text of a URL, or, for a URL ending in .zip, saves the archive under a directory,
 * unzips it there and reads the extracted file. executeRequest picks the transport: a caller whose
 * cancellable reports it cannot be cancelled gets a plain HttpURLConnection that follows one
 * redirect hop, and every other caller, including one with a null cancellable, goes through the
 * lazily built shared OkHttp client. Client calls carry the DL_DATA_QUERY tag so cancelDataQueries
 * can cancel them in bulk. Failures are logged and become null, or an empty string from
 * fetchContent.
 */
package com.velbevik.image;

import com.velbevik.Cancellable;
import com.velbevik.http.ServerSetting;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

public final class HttpDownloader {

	/**
	 * Built once by getClient; read it only through that method so the lazy init stays under its
	 * lock.
	 */
	private static OkHttpClient httpClient;

	public static String fetchContent(final String url, final String dirPath, final Cancellable cancellable) throws Exception {
		try{
			// Text after the last slash, e.g. a URL ending in /files/data.zip gives data.zip,
			// saved as dirPath/data.zip and read back as dirPath/data after unzipping.
			final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
			if (!url.endsWith(".zip")) {
				return executeRequest(url, false, null, cancellable, 30000, 30000);
			}
			final String response = executeRequest(url, true, dirPath + "/" + fileName, cancellable, 30000, 30000);
			// Any other result, NOK or null, falls through to the empty string.
			if("OK".equalsIgnoreCase(response)){ //$NON-NLS-1$
				StringUtils.unzip(dirPath + "/" + fileName, dirPath);
				return StringUtils.readFile(dirPath + "/" + fileName.substring(0, fileName.length() - ".zip".length())); //$NON-NLS-1$
			}
		} catch (Exception e){
			Log.e(" with url >" + url + "<"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ""; //$NON-NLS-1$
	}

	// Either with valid cancellable or not depending on the caller,
	// may return null, or "OK" / "NOK" if storeToFile is true
	public static String executeRequest(final String url, final boolean storeToFile, final String fileName,
			final Cancellable cancellable, final int connectTimeout, final int readTimeout) throws Exception {

		// A null cancellable does not take this branch; it uses the OkHttp client below.
		if (cancellable != null && !cancellable.isCancellable()) {// not cancellable: plain connection
			return fetchWithRedirects(url, storeToFile, fileName);
		}
		else { // then we use the http client
			final Request request = new Request.Builder()
					.url(url)
					.tag(Object.class, "DL_DATA_QUERY") //$NON-NLS-1$
					.build();
			// newBuilder shares the base client's dispatcher, so calls made with these per-request
			// timeouts still show up in cancelDataQueries; try-with-resources closes the response.
			try (Response response = getClient().newBuilder().connectTimeout(connectTimeout, TimeUnit.MILLISECONDS).readTimeout(readTimeout, TimeUnit.MILLISECONDS)
					.build().newCall(request).execute()) {
				// In file mode the result is OK or NOK from saveResponse, with no status check
				// here.
				if(storeToFile){
					if(StringUtils.saveResponse(response, fileName)){
						return "OK";
					} else {
						return "NOK";
					}
				}
				else if(response.isSuccessful() && response.body() != null){
					return response.body().string();
				}
				return null;
			} catch (Exception e) {
				Log.e(" with url >" + url + "<"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}


	}

	private static String fetchWithRedirects(final String urlString, final boolean storeToFile, final String fileName) throws Exception {

		HttpURLConnection conn = null;
		HttpURLConnection redirectConn = null;
		try {
			// The URL goes through ServerSetting.rewrite before connecting, but the redirect
			// target below is used as given.
			final URL url = new URL(ServerSetting.rewrite(urlString));
			conn = (HttpURLConnection) url.openConnection();
			final int responseCode;
			try{
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setRequestMethod("GET"); //$NON-NLS-1$

				conn.connect();
				responseCode =  conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					if(storeToFile){
						return StringUtils.copyToFile(conn.getInputStream(), fileName) ? "OK" : "NOK"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					return StringUtils.readStream(conn.getInputStream());
				}
			} catch (Exception e) {
				Log.e(" with url >" + urlString + "<"); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			// Following redirects
			String redirect = null;
			String cookies = null;
			// Only 301, 302 and 303 are followed, and only one hop; any other status, or a
			// redirect that itself redirects, gives null.
			switch (responseCode) {
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_SEE_OTHER:
				redirect = conn.getHeaderField("Location"); //$NON-NLS-1$
				cookies = conn.getHeaderField("Set-Cookie"); //$NON-NLS-1$
				break;
			default:
				return null;
			}
			// A missing Location header makes this throw, which the outer catch turns into null.
			final URL redirectUrl = new URL(redirect);
			redirectConn = (HttpURLConnection) redirectUrl.openConnection();
			// Carries the cookie from the first response over to the redirect target.
			redirectConn.setRequestProperty("Cookie", cookies); //$NON-NLS-1$
			redirectConn.addRequestProperty("Accept-Language", "en-US,en;q=0.8"); //$NON-NLS-1$ //$NON-NLS-2$
			redirectConn.addRequestProperty("User-Agent", "Mozilla"); //$NON-NLS-1$ //$NON-NLS-2$
			redirectConn.addRequestProperty("Referer", "google.com"); //$NON-NLS-1$ //$NON-NLS-2$

			redirectConn.setConnectTimeout(30000);
			redirectConn.setReadTimeout(30000);
			redirectConn.setRequestMethod("GET"); //$NON-NLS-1$

			redirectConn.connect();
			if (redirectConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if(storeToFile){
					return StringUtils.copyToFile(redirectConn.getInputStream(), fileName) ? "OK" : "NOK"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				return StringUtils.readStream(redirectConn.getInputStream());
			}

			return null;
		} catch (Exception e) {
			Log.e(" with url >" + urlString + "<"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		} finally {
			// once redirected, both connections are closed
			closeConnection(redirectConn);
			// Redirect connection closed first, then the original; either may be null.
			closeConnection(conn);
		}
	}

	/**
	 * Returns null for a null or unsuccessful response or a failed read; the body is closed in
	 * every case.
	 */
	public static String readBody(final Response response) {
		ResponseBody body = null;
		try {
			body = response != null && response.isSuccessful() ? response.body() : null;
			return body != null ? body.string() : null;
		} catch (final Exception ex) {
			return null;
		} finally {
			IOUtils.closeQuietly(body);
		}
	}

	/**
	 * Synchronized so concurrent first calls build just one client.
	 */
	public static synchronized OkHttpClient getClient() {
		if(httpClient == null){
			httpClient = ServerSetting.apply(new OkHttpClient.Builder()).build();
		}
		return httpClient;
	}

	//cancel all dataQueries
	public static void cancelDataQueries(){
		// Both queued and running calls are scanned, and the tag is compared case-insensitively.
		final Dispatcher dispatcher = getClient().dispatcher();
		for (final Call call : dispatcher.queuedCalls()) {
			if("DL_DATA_QUERY".equalsIgnoreCase(StringUtils.asString(call.request().tag(Object.class)))){ //$NON-NLS-1$
				call.cancel();
			}
		}
		for (final Call call : dispatcher.runningCalls()) {
			if("DL_DATA_QUERY".equalsIgnoreCase(StringUtils.asString(call.request().tag(Object.class)))){ //$NON-NLS-1$
				call.cancel();
			}
		}
	}

	private static void closeConnection(final HttpURLConnection connection) {
		if(connection != null){
			// getInputStream can throw, e.g. after an error status, so it is guarded and
			// disconnect still runs.
			try{
				IOUtils.closeQuietly(connection.getInputStream());
			} catch (Exception e) {
				// ignore
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
	}
}
