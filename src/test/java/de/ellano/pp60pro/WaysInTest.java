/*
 * Opens the app by its other entries and checks where each one leads: a .cld handed over as a file
 * URI or through a content provider, the manual button with and without a PDF viewer, and the info
 * screens. A handed-over intent must resolve to the start screen, which then starts the editor;
 * openHandedOver checks both steps and returns the built editor. Test files come from cldBytes,
 * which writes a one-entry project through the app's own writer for a fixed clock. The provider
 * nested at the end answers name queries, either with a display name or with only a size, so both
 * ways of naming the copy are used.
 */
package de.ellano.pp60pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldData;
import de.ellano.pp60pro.clocks.CldIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The ways in besides the launcher: a .cld handed over by another app, the manual, the info screens. */
@RunWith(RobolectricTestRunner.class)
public class WaysInTest {

	/**
	 * The clock cldBytes saves for; its name is written into the file head and replaced in the
	 * unknown-clock case.
	 */
	private static final String CLOCK = "SC08.11 pro";
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void handedOverFileOpensInTheEditor() throws Exception {
		File dir = new File(app.getCacheDir(), "Download");
		// The folder may not exist in the test's cache, so it is created before the file is
		// written.
		dir.mkdirs();
		File cld = new File(dir, "plan.cld");
		Files.write(cld.toPath(), cldBytes());
		MainActivity editor = openHandedOver(new Intent(Intent.ACTION_VIEW, Uri.fromFile(cld)));
		// The editor's info line ends with the file name after a colon.
		assertTrue(editorText(editor).endsWith(": plan.cld"));

		// a name with a space and an umlaut reaches the editor as a path without %-escapes
		File named = new File(dir, "Gartenh\u00e4uschen Haus.cld");
		Files.copy(cld.toPath(), named.toPath());
		editor = openHandedOver(new Intent(Intent.ACTION_VIEW, Uri.fromFile(named)));
		assertTrue(editorText(editor).endsWith(": Gartenh\u00e4uschen Haus.cld"));
		// The file holds one entry, shown as one group in the editor's list.
		assertEquals(1, ((ExpandableListView) editor.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupCount());

		// a file for no known clock: the message, and the editor closes
		File unknown = new File(dir, "other.cld");
		// For example "SC" gives "S\0C"; the final zero is left out, so the match needs only a
		// zero between characters.
		String name = String.join("\0", CLOCK.split(""));	// each character is stored with a zero byte
		Files.write(unknown.toPath(), new String(cldBytes(), StandardCharsets.ISO_8859_1)
				.replace(name, name.replace('0', '9')).getBytes(StandardCharsets.ISO_8859_1));
		// An unknown clock ends the editor instead of showing the project.
		assertTrue(openHandedOver(new Intent(Intent.ACTION_VIEW, Uri.fromFile(unknown))).isFinishing());
		assertEquals(app.getString(R.string.cld_old), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void attachmentIsCopiedUnderAFreeNameAndOpens() throws Exception {
		Robolectric.setupContentProvider(MailProvider.class, "mail.test");
		Uri uri = Uri.parse("content://mail.test/attachment/7");
		byte[] bytes = cldBytes();
		// The resolver hands these bytes to whoever opens the URI.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		// An existing plan.cld makes the copy take the first free numbered name.
		new File(app.getExternalFilesDir(null), "plan.cld").createNewFile();
		MainActivity editor = openHandedOver(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream"));
		// The copy goes to the app's external files folder with the bytes unchanged.
		File copy = new File(app.getExternalFilesDir(null), "plan(1).cld");
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
		assertTrue(editorText(editor).endsWith(": plan(1).cld"));

		// a provider that gives no display name: the URI's last segment names the copy
		Uri unnamed = Uri.parse("content://mail.test/unnamed/plan");
		shadowOf(app.getContentResolver()).registerInputStream(unnamed, new ByteArrayInputStream(bytes));
		editor = openHandedOver(new Intent(Intent.ACTION_VIEW).setDataAndType(unnamed, "application/octet-stream"));
		// The last segment "plan" gets the extension, and with plan.cld and plan(1).cld both taken
		// it becomes plan(2).cld.
		assertTrue(editorText(editor).endsWith(": plan(2).cld"));
	}

	@Test
	public void manualOpensInAPdfViewerOrSaysThereIsNone() throws Exception {
		Activity pro = Robolectric.buildActivity(StartupActivity_easy_pro.class,
				new Intent().putExtra("easy", "pro")).setup().get();
		pro.findViewById(R.id.manual).performClick();
		// With no activity for PDFs registered, the button only shows a toast.
		assertEquals(app.getString(R.string.pdf_viewer), ShadowToast.getTextOfLatestToast());

		ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.View");
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataType("application/pdf");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		// Registering a filter for VIEW with the default category and the PDF type lets the next
		// tap resolve to this activity.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		Activity easy = Robolectric.buildActivity(StartupActivity_easy_pro.class,
				new Intent().putExtra("easy", "easy")).setup().get();
		easy.findViewById(R.id.manual).performClick();
		Intent shown = shadowOf(easy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals("application/pdf", shown.getType());
		File copy = new File(shown.getData().getPath());
		// The manual is copied out of the assets under its own name before the viewer is started.
		assertEquals(app.getString(R.string.manual_nfc), copy.getName());
		try (InputStream asset = app.getAssets().open("manual/" + app.getString(R.string.manual_nfc))) {
			// The copy must equal the asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}

	/**
	 * A tap on the editor's info line shows the project's clock, file, places and channels; the
	 * lesser twin shows type and file from the same extras.
	 */
	@Test
	public void infoScreensShowTheProjectAndLeadBackOrHome() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each row holds the line, the type text shown, the total and free places and the channel
		// count; free is total minus 3, for example 200 minus 3 is 197.
		String[][] projects = {{"pro", "SC 28.21 pro", "200", "197", "2"}, {"easy", "SC18.20easy // 170420easy", "56", "53", "2"}};
		Activity info = null;
		Intent extras = null;
		for (String[] project : projects) {
			StartupActivity_easy_pro start = ProjectsTest.startScreen(project[0]);
			// The clock list shows a line break where the type text shows " // ", so the name is
			// changed before the lookup.
			int clock = Arrays.asList(CkgData.getClockNames(-1)).indexOf(project[1].replace(" // ", "\n"));
			MainActivity editor = ProjectsTest.newProject(start, "Info", 0, clock).get();
			editor.findViewById(R.id.btnAdd).performClick();
			// Checking a second channel makes this entry take two places; with the next entry that
			// makes three.
			ProjectsTest.pick(ProjectsTest.dialog(), 1);	// channel B as well: two places
			ProjectsTest.pressOk(ProjectsTest.dialog());
			editor.findViewById(R.id.btnAdd).performClick();
			ProjectsTest.pressOk(ProjectsTest.dialog());
			editor.findViewById(R.id.textInfo).performClick();
			// The extras the editor sends to the info screen are reused for the lesser screen
			// below.
			extras = shadowOf(editor).getNextStartedActivity();
			info = Robolectric.buildActivity(InfoActivity.class, extras).setup().get();
			assertEquals(app.getString(R.string.infoTextTyp) + ": " + project[1], text(info, R.id.tvInfoTyp));
			assertEquals(app.getString(R.string.infoTextFilename) + ": Info.cld", text(info, R.id.tvInfoProject));
			assertEquals(app.getString(R.string.totalStorage) + " " + project[2], text(info, R.id.InfoTotalStorage));
			assertEquals(app.getString(R.string.freeStorage) + " " + project[3], text(info, R.id.InfoFreeStorage));
			assertEquals(app.getString(R.string.channels) + " " + project[4], text(info, R.id.InfoChannelsCount));
		}

		// These extras are from the last pass, the easy project.
		Activity programm = Robolectric.buildActivity(ProgrammInfoActivity.class, extras).setup().get();
		assertEquals(app.getString(R.string.infoTextFilename) + ": Info.cld", text(programm, R.id.tvInfoProject));
		for (Activity screen : new Activity[]{info, programm}) {
			// Home starts the line's start screen.
			screen.findViewById(R.id.buttonHomeInfo).performClick();
			assertEquals(StartupActivityLine.class.getName(),
					shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			screen.findViewById(R.id.btnBackInfo).performClick();
			assertTrue(screen.isFinishing());
		}
	}

	/** The intent resolves to the start screen, which hands the file to the editor. */
	private MainActivity openHandedOver(Intent view) {
		assertEquals(StartupActivity_easy_pro.class.getName(), app.getPackageManager()
				.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		Activity start = Robolectric.buildActivity(StartupActivity_easy_pro.class, view).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The editor is built from the intent the start screen sent.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** A project with one entry, saved by the app's own writer for a known clock. */
	private byte[] cldBytes() throws Exception {
		// CkgData reads the clock files through this static field, so it must be set before the
		// clock is chosen.
		StartupActivity_easy_pro.assetManager = app.getAssets();
		// The writer uses the current clock, so the known clock is set first.
		assertTrue(CkgData.compareClockNamesAndSet(CLOCK));
		File f = File.createTempFile("saved", ".cld");
		CldData cld = new CldData();
		cld.addEntry();
		try (FileOutputStream out = new FileOutputStream(f)) {
			new CldIO().saveFile(cld, out);
		}
		return Files.readAllBytes(f.toPath());
	}

	private static String editorText(MainActivity editor) {
		// A finishing editor would show no project, so the text is read only from a running one.
		assertTrue(!editor.isFinishing());
		return text(editor, R.id.textInfo);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A stand-in for a mail app's attachment provider: it names the attachment, except under "unnamed". */
	public static class MailProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Paths under /unnamed get no display name column, so the app must name the copy
			// another way.
			boolean named = !uri.getPath().startsWith("/unnamed");
			MatrixCursor c = new MatrixCursor(new String[]{named ? OpenableColumns.DISPLAY_NAME : OpenableColumns.SIZE});
			// One row: the display name plan.cld, or a size of 100 for the unnamed case.
			c.addRow(new Object[]{named ? "plan.cld" : 100});
			return c;
		}
		@Override public String getType(Uri uri) { return "application/octet-stream"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
