/*
 * Tests the shuffle service by calling onHandleIntent directly with the install step off, then
 * reading custom.zip in the temp folder as the result. It checks that boot broadcasts start the
 * service and that the multi setting loses the names of missing zips. It also checks the desc.txt
 * and part folders made in text and photo modes, with photos served by a test content provider
 * under the "media" authority.
 */
package bas.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class RandomizeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	private final Module module = new Module(app);

	/** The gallery: serves the image files of the folder it is given. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so a test sets the files before the provider is queried; it starts empty.
		 */
		static File[] photos = new File[0];

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Serves only the display name and path columns, whatever projection, selection or
			// order is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA});
			for (File photo : photos)
				cursor.addRow(new Object[] {photo.getName(), photo.getPath()});
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Runs the shuffle in a mode, with the install step (a rooted phone's) switched off. */
	private ZipFile shuffle(String option) throws IOException {
		// Puts the mode and the disabled install flag in place before the service is created.
		settings.edit().putBoolean("enabled", false).putString("option", option).commit();
		Randomize service = Robolectric.buildService(Randomize.class).create().get();
		service.onHandleIntent(new Intent(app, Randomize.class));
		File zip = new File(module.getTemp(), "custom.zip");
		// Null when the run made no zip, as when there are too few photos.
		return zip.exists() ? new ZipFile(zip) : null;
	}

	private static Set<String> parts(ZipFile zip) {
		Set<String> parts = new TreeSet<String>();
		for (ZipEntry entry : Collections.list(zip.entries()))
			parts.add(entry.getName().replaceAll("/.*", ""));
		return parts;
	}

	private String size() {
		return module.getScreenWidth(app) + " " + module.getScreenHeight(app);
	}

	private static String desc(ZipFile zip) throws IOException {
		ZipEntry entry = zip.getEntry("desc.txt");
		byte[] desc = new byte[(int) entry.getSize()];
		new DataInputStream(zip.getInputStream(entry)).readFully(desc);
		return new String(desc);
	}

	@Test
	public void bootBroadcastsStartTheShuffleAndOthersDoNot() {
		// Each of the three boot actions must start Randomize, and "other" must start nothing.
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON", "other"}) {
			app.sendBroadcast(new Intent(action));
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(app).getNextStartedService();
			if (action.equals("other"))
				assertNull(started);
			else
				assertEquals(Randomize.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void multiDropsTheNamesWhoseZipsAreGone() throws IOException {
		Zips.animation(new File(module.getAnimations(), "a.zip"), Zips.DESC);
		Zips.animation(new File(module.getAnimations(), "b.zip"), Zips.DESC);
		// gone.zip has no file, so it is dropped, and a and b keep their order.
		settings.edit().putString("multi", "a.zip/gone.zip/b.zip").commit();
		shuffle("multi");
		assertEquals("a.zip/b.zip", settings.getString("multi", ""));
	}

	@Test
	public void textModeWritesNinetyFramesOfText() throws IOException {
		ZipFile zip = shuffle("text");
		// Screen width and height, 20 fps, and one part with a loop count of 0, which the boot
		// animation format plays until boot ends, and no pause.
		assertEquals(size() + " 20\np 0 0 part0\n", desc(zip));
		assertEquals("[desc.txt, part0]", parts(zip).toString());
		// 91 entries: desc.txt plus 90 frames in part0.
		assertEquals(91, zip.size());
	}

	@Test
	public void photoModeJoinsGalleryPhotosOrSaysThereAreTooFew() throws IOException {
		Robolectric.buildContentProvider(Gallery.class).create("media");
		// Three 8-pixel PNGs in the file root are what the gallery serves.
		Gallery.photos = new File[3];
		for (int i = 0; i < Gallery.photos.length; i++) {
			Gallery.photos[i] = new File(module.getFileRoot(), i + ".png");
			FileOutputStream out = new FileOutputStream(Gallery.photos[i]);
			out.write(Zips.png(8, 8));
			out.close();
		}
		// Asking for 5 photos when only 3 exist makes no zip and posts notification 2 with the
		// error.
		settings.edit().putInt("photoCount", 5).commit();
		assertNull(shuffle("photo"));
		Notification error = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		assertEquals("ERROR: Not enough photos found...", error.extras.getString(Notification.EXTRA_TEXT));
		// 2 photos at 5 frames each give 10 frames, plus desc.txt, for 11 entries. desc lists
		// part0, part1, then part0 again, each played once with a pause of 20.
		settings.edit().putInt("photoCount", 2).putInt("photoFrames", 5).putString("transitionType", "fade").commit();
		ZipFile zip = shuffle("photo");
		assertTrue(desc(zip).startsWith(size() + " 20\np 1 20 part0\np 1 20 part1\np 1 20 part0\n"));
		assertEquals("[desc.txt, part0, part1]", parts(zip).toString());
		assertEquals(11, zip.size());
	}
}
