/*
 * Drives the animation manager activity under Robolectric. Each test seeds the animations folder
 * through open(), acts on the list fragment through row views, taps and context-menu items, and
 * then checks files, settings, toasts and started intents. The tests pick context items by number:
 * 0 renames, 1 deletes and 2 sets the boot animation, with the menu info carrying the row
 * position. The last two tests remount /system and /data through a shell and let the Randomize
 * service install the chosen zip.
 */
package bas.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AnimationManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Module module = new Module(app);
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<AnimationManager> controller;

	/**
	 * Writes b.zip before a.zip, so the listing's sort is tested against creation order. It also
	 * adds a non-zip file that must not be listed and a 100-pixel thumbnail for a only, then
	 * starts the activity and returns the fragment in R.id.container.
	 */
	private AnimationManagerListFragment open() throws IOException {
		for (String name : new String[] {"b.zip", "a.zip"})
			Zips.animation(new File(module.getAnimations(), name), Zips.DESC);
		new File(module.getAnimations(), "notes.txt").createNewFile();
		FileOutputStream thumb = new FileOutputStream(new File(module.getThumbnails(), "a.png"));
		thumb.write(Zips.png(100, 100));
		thumb.close();
		controller = Robolectric.buildActivity(AnimationManager.class).setup();
		return (AnimationManagerListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private View row(AnimationManagerListFragment fragment, int position) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so the
		// row reflects the adapter's current data.
		return fragment.getListAdapter().getView(position, null, fragment.getListView());
	}

	private void select(int itemId, final int position) {
		// Passing the context-menu feature id makes the activity handle this as a context item;
		// getMenuInfo supplies the row position as both position and id.
		controller.get().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
			@Override
			public AdapterView.AdapterContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
		// Runs any work the item posted to the main looper before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listsTheZipsSortedWithThumbnailsAndReloadsOnReturn() throws IOException {
		AnimationManagerListFragment fragment = open();
		ListAdapter list = fragment.getListAdapter();
		assertEquals(2, list.getCount());
		assertEquals("a", ((TextView) row(fragment, 0).findViewById(R.id.animationSelection)).getText().toString());
		assertEquals("b", ((TextView) row(fragment, 1).findViewById(R.id.animationSelection)).getText().toString());
		// Listing b must not create a thumbnail for it.
		assertFalse(new File(module.getThumbnails(), "b.png").exists());
		BitmapDrawable thumb = (BitmapDrawable) ((ImageView) row(fragment, 0).findViewById(R.id.animationThumb)).getDrawable();
		assertEquals(100, thumb.getBitmap().getWidth());
		Zips.animation(new File(module.getAnimations(), "c.zip"), Zips.DESC);
		// Pausing and resuming reloads the list, which picks up c.zip written after the first
		// load, so 2 rows become 3.
		controller.pause().resume();
		assertEquals(3, fragment.getListAdapter().getCount());
	}

	@Test
	public void tapPreviewsAndImportOpensThePicker() throws IOException {
		AnimationManagerListFragment fragment = open();
		View row = row(fragment, 1);
		// Row 1 is b after sorting, so the preview intent carries "b.zip".
		fragment.getListView().performItemClick(row, 1, 1);
		assertEquals("b.zip", shadowOf(app).getNextStartedActivity().getStringExtra("animation"));
		fragment.getView().findViewById(R.id.import_button).performClick();
		assertEquals(FilePicker.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the rename dialog for row 0 (a.zip), types the name into its EditText and confirms.
	 */
	private void rename(String name) {
		select(0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void renameCapitalisesAndMovesThumbnailAndMulti() throws IOException {
		AnimationManagerListFragment fragment = open();
		// Both names are listed, so the check shows that only the renamed entry changes and that
		// it keeps its place in the string.
		settings.edit().putString("multi", "a.zip/b.zip").apply();
		// Lower-case input checks the capitalising: "my anim" becomes "My Anim".
		rename("my anim");
		assertTrue(new File(module.getAnimations(), "My Anim.zip").isFile());
		assertTrue(new File(module.getThumbnails(), "My Anim.png").isFile());
		assertEquals("My Anim.zip/b.zip", settings.getString("multi", ""));
		assertEquals("My Anim", ((TextView) row(fragment, 0).findViewById(R.id.animationSelection)).getText().toString());
	}

	@Test
	public void renameRefusesABlankHiddenOrTakenName() throws IOException {
		open();
		// Capitalising turns "taken" into "Taken", the name of this existing zip, so that rename
		// must fail.
		Zips.zip(new File(module.getAnimations(), "Taken.zip"), "desc.txt", "taken");
		rename("taken");
		assertEquals("ERROR: 'a.zip' renaming failed", ShadowToast.getTextOfLatestToast());
		rename("  ");
		assertEquals("ERROR: Must contain at least one non-whitespace character", ShadowToast.getTextOfLatestToast());
		// A name that starts with a dot is refused with the same message as a blank name.
		rename(".hidden");
		assertEquals("ERROR: Must contain at least one non-whitespace character", ShadowToast.getTextOfLatestToast());
		// After three refused renames, a.zip is still in place.
		assertTrue(new File(module.getAnimations(), "a.zip").isFile());
	}

	@Test
	public void deleteRemovesTheZipThumbnailAndProperties() throws IOException {
		AnimationManagerListFragment fragment = open();
		// A properties text named after the zip without ".zip" must be removed along with it.
		File properties = new File(module.getAnimations(), "properties/a.txt");
		properties.getParentFile().mkdirs();
		properties.createNewFile();
		select(1, 0);
		assertFalse(new File(module.getAnimations(), "a.zip").exists());
		assertFalse(new File(module.getThumbnails(), "a.png").exists());
		assertFalse(properties.exists());
		assertEquals(1, fragment.getListAdapter().getCount());
	}

	@Test
	public void setAsBootAnimationMakesItTheSingleOneAndShuffles() throws IOException {
		open();
		// Item 2 on row 1 stores b, without ".zip", as the single selection and starts Randomize.
		select(2, 1);
		assertEquals("single", settings.getString("option", ""));
		assertEquals("b", settings.getString("singleSelection", ""));
		assertEquals(Randomize.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Remounts the stand-in phone's /system and /data. */
	private static void remount(String mode) throws Exception {
		Runtime.getRuntime().exec(new String[] {"sh", "-c", "mount -o " + mode + ",remount /system && mount -o " + mode + ",remount /data"}).waitFor();
	}

	private void installThroughTheRootShell() {
		settings.edit().putBoolean("enabled", true).commit();
		select(2, 1);
		Intent intent = shadowOf(app).getNextStartedService();
		// Builds the service from the intent that the item started and calls onHandleIntent on the
		// test thread, then idles so its toasts are posted.
		Robolectric.buildService(Randomize.class, intent).create().get().onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void setAsBootAnimationInstallsItThroughTheRootShell() throws Exception {
		// The seed zips are written while both mounts are writable, and then both are set
		// read-only, so the overwrite checked later needs the install to make them writable again.
		remount("rw");
		File system = Zips.zip(new File("/system/media/bootanimation.zip"), "desc.txt", "system");
		File data = Zips.zip(new File("/data/local/bootanimation.zip"), "desc.txt", "data");
		byte[] systemBytes = Files.readAllBytes(system.toPath()), dataBytes = Files.readAllBytes(data.toPath());
		remount("ro");
		open();
		installThroughTheRootShell();
		assertEquals("Boot animation set: b.zip", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(new File(module.getAnimations(), "b.zip").toPath()), Files.readAllBytes(system.toPath()));
		assertFalse(data.exists());
		// Creating a file here shows that /data was left writable after the install.
		assertTrue(new File("/data/local/written").createNewFile());
		int backups = 0;
		// Each existing boot zip must be backed up once under a "backup-" prefix; the "system-"
		// part of the name tells which original bytes to compare.
		for (File backup : module.getAnimations().listFiles())
			if (backup.getName().startsWith("backup-")) {
				backups++;
				assertArrayEquals(backup.getName().startsWith("backup-system-") ? systemBytes : dataBytes, Files.readAllBytes(backup.toPath()));
			}
		assertEquals(2, backups);
	}

	@Test
	public void setAsBootAnimationOfAZipSinceGonePutsSystemBackReadOnly() throws Exception {
		// /system starts read-only and b.zip is removed after listing, so the install fails;
		// /proc/mounts must still show /system read-only afterwards.
		remount("ro");
		open();
		new File(module.getAnimations(), "b.zip").delete();
		installThroughTheRootShell();
		assertEquals("ERROR: Failed to select valid new animation", ShadowToast.getTextOfLatestToast());
		assertTrue(new String(Files.readAllBytes(new File("/proc/mounts").toPath())).contains(" /system tmpfs ro,"));
	}
}
