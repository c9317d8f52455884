/*
 * Reads a whole file into memory and posts it on a background thread. uploadcurrentCLD checks the
 * server setting and starts the thread. upload builds the address with its query, sends the bytes
 * with a fixed length and checks the answer code. Nothing is returned to the caller; every outcome
 * ends in the log.
 */
package de.ellano.pp60pro.services;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a saved project (.cld) to the upload server: an HTTP POST to the address in the system
 * property "pp60pro.upload.url" with the file's bytes as body and its name and product line
 * ("easy"/"pro") as the query parameters "name" and "line". Without that setting nothing is sent.
 * The upload runs on its own thread; a failure is only logged, the save is never held up.
 */
public class NetworkService {

	private static final String TAG = "NetworkService";
	public static final String UPLOAD_URL_PROPERTY = "pp60pro.upload.url";

	public static void uploadcurrentCLD(Context context, File file, String line) {
		// The empty default makes an unset property stop here, before any thread starts.
		final String server = System.getProperty(UPLOAD_URL_PROPERTY, "");
		if (server.isEmpty()) {
			Log.i(TAG, "No upload server set, " + file.getName() + " not uploaded");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					upload(server, file, line);
				} catch (Exception e) {
					Log.w(TAG, "Upload of " + file.getName() + " failed: " + e);
				}
			}
		}, "uploadcurrentCLD").start();
	}

	private static void upload(String server, File file, String line) throws IOException {
		// Sized from file.length(); readFully throws if the file turns out shorter when read.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		// A server address that already has a query gets the parameters joined with "&".
		// URLEncoder uses form encoding, so a space in the file name becomes "+".
		URL url = new URL(server + (server.contains("?") ? "&" : "?")
				+ "name=" + URLEncoder.encode(file.getName(), "UTF-8")
				+ "&line=" + URLEncoder.encode(line, "UTF-8"));
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			// A fixed length sets Content-Length and streams the body without buffering it first.
			con.setFixedLengthStreamingMode(data.length);
			OutputStream out = con.getOutputStream();
			out.write(data);
			out.close();
			int code = con.getResponseCode();
			// Any code outside 200..299 is logged; the upload is not repeated.
			if (code / 100 != 2) Log.w(TAG, "Upload of " + file.getName() + " answered " + code);
		} finally {
			con.disconnect();
		}
	}
}
