package de.ellano.pp60pro;

import static de.ellano.pp60pro.ProjectsTest.dialog;
import static de.ellano.pp60pro.ProjectsTest.folder;
import static de.ellano.pp60pro.ProjectsTest.newProject;
import static de.ellano.pp60pro.ProjectsTest.pick;
import static de.ellano.pp60pro.ProjectsTest.pressOk;
import static de.ellano.pp60pro.ProjectsTest.startScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import de.ellano.pp60pro.services.NetworkService;
import de.ellano.pp60pro.stubs.UploadServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Cleared after every test so no later test starts with an upload address set.
	 */
	@After
	public void clearServer() {
		System.clearProperty(NetworkService.UPLOAD_URL_PROPERTY);
	}

	/**
	 * A new project of the line (a two-channel year clock), one entry added in the editor, then
	 * the editor is left with the upload server set to the given address.
	 */
	private File editAndLeave(String line, String name, String server) {
		StartupActivity_easy_pro start = startScreen(line);
		ActivityController<MainActivity> editor = newProject(start, name, 1, 1);
		editor.get().findViewById(R.id.btnAdd).performClick();
		pick(dialog(), 1);
		pressOk(dialog());
		// Set just before the editor is taken down, so the address is in place when leaving
		// triggers the upload.
		System.setProperty(NetworkService.UPLOAD_URL_PROPERTY, server);
		editor.pause().stop().destroy();
		// The file lies in the line's project folder under the project name plus .cld.
		return new File(folder(start, line), name + ".cld");
	}

	@Test
	public void leavingTheEditorUploadsTheSavedProjectWithItsLine() throws Exception {
		UploadServerStandIn server = new UploadServerStandIn();
		try {
			File file = editAndLeave("easy", "Garden", server.url());
			// The server must receive, under line easy and name Garden.cld, exactly the bytes on
			// disk, within await's limit of 10000.
			assertArrayEquals(Files.readAllBytes(file.toPath()), server.await("easy", "Garden.cld", 10000));
		} finally {
			server.stop();
		}
	}

	@Test
	public void saveWithoutReachableServerStillWritesTheFile() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket at once leaves a port this
		// test does not listen on, so the upload cannot connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertTrue(editAndLeave("pro", "offline", "http://127.0.0.1:" + closed.getLocalPort() + "/upload").length() > 0);
	}
}
