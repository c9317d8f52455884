/*
 * Writes each listed file into one archive by copying it through a 2048-byte buffer into an entry
 * named after its base name; the archive stream is closed on every path.
 */
package de.ellano.pp60pro.utilities;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packs a list of files into one ZIP archive, each under its base name. */
public class ZipFiles {

	private static final int BUFFER = 2048;
	private final String[] files;
	private final String zipFile;

	public ZipFiles(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() {
		byte[] buffer = new byte[BUFFER];
		// try-with-resources closes the archive, which also writes its directory. An error in any
		// one file ends the whole run and is only logged.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String name : files) {
				File file = new File(name);
				// Two files with the same base name give a duplicate entry, which ZipOutputStream
				// rejects with a ZipException; the catch below handles it.
				out.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					int count;
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				}
				out.closeEntry();
			}
		} catch (IOException e) {
			Log.e("ZipFiles", "zip failed: " + zipFile, e);
		}
	}
}
