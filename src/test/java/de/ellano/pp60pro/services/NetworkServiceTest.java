package de.ellano.pp60pro.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import de.ellano.pp60pro.clocks.CldData;
import de.ellano.pp60pro.clocks.CldIO;
import de.ellano.pp60pro.stubs.UploadServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void clearServer() {
		System.clearProperty(NetworkService.UPLOAD_URL_PROPERTY);
	}

	/** The steps of MainActivity.saveFile: write the project with CldIO into the line's folder, then upload it. */
	private File save(String name, String line) throws Exception {
		File dir = line.equals("easy") ? new File(app.getExternalFilesDir(null), "easy") : app.getExternalFilesDir(null);
		dir.mkdirs();
		File file = new File(dir, name);
		CldData cld = new CldData();
		cld.setProjectName(name);
		OutputStream os = new FileOutputStream(file);
		new CldIO().saveFile(cld, os);
		os.close();
		NetworkService.uploadcurrentCLD(app, file, line);
		return file;
	}

	@Test
	public void saveUploadsTheProjectWithItsLine() throws Exception {
		UploadServerStandIn server = new UploadServerStandIn();
		try {
			System.setProperty(NetworkService.UPLOAD_URL_PROPERTY, server.url());
			File file = save("Garten Licht.cld", "easy");
			assertArrayEquals(Files.readAllBytes(file.toPath()), server.await("easy", "Garten Licht.cld", 10000));
		} finally {
			server.stop();
		}
	}

	@Test
	public void saveWithoutReachableServerStillWritesTheFile() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty(NetworkService.UPLOAD_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/upload");
		long start = System.currentTimeMillis();
		File file = save("offline.cld", "pro");
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertTrue(file.length() > 0);
	}
}
