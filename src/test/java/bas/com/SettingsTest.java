/*
 * Robolectric tests that drive the settings screens the way a user would and check what lands in
 * the default SharedPreferences. They cover the mode list of BASSettings, the checked list in
 * Multiple, the single-animation dialog, and the radio groups and colour pickers of
 * SpecialSettings. Each test reads the saved values back through the settings field. Where a
 * screen must show stored values, the test then builds a fresh activity so they are reloaded from
 * preferences.
 */
package bas.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * Used only for its animations folder, which the animations helper fills before a screen lists
	 * it.
	 */
	private final Module module = new Module(RuntimeEnvironment.getApplication());

	/**
	 * Writes each name as name.zip with DESC and two frame parts; for example "a", "b" give a.zip
	 * and b.zip.
	 */
	private void animations(String... names) throws IOException {
		for (String name : names)
			Zips.animation(new File(module.getAnimations(), name + ".zip"), Zips.DESC);
	}

	/** Chooses the mode as the list does, then clicks the mode's extra entry. */
	private BASSettings chooseMode(String mode) {
		BASSettings screen = Robolectric.buildActivity(BASSettings.class).setup().get();
		ListPreference option = (ListPreference) screen.findPreference("option");
		// The value is stored only if the screen's listener accepts it, as a real ListPreference
		// does, so a rejected mode leaves "option" unchanged.
		if (option.getOnPreferenceChangeListener().onPreferenceChange(option, mode))
			option.setValue(mode);
		Preference extra = screen.findPreference("additionalSettings");
		// Clicked only while enabled, so in a mode whose extra entry is disabled nothing is
		// started.
		if (extra.isEnabled())
			extra.getOnPreferenceClickListener().onPreferenceClick(extra);
		return screen;
	}

	@Test
	public void eachModeWiresItsExtraEntry() {
		BASSettings screen = chooseMode("all");
		assertFalse(screen.findPreference("additionalSettings").isEnabled());
		assertEquals("all", settings.getString("option", ""));
		chooseMode("multi");
		// getNextStartedActivity returns the oldest intent not yet taken; choosing "all" started
		// nothing, so this is the one from "multi".
		assertEquals(Multiple.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		chooseMode("photo");
		assertEquals(SpecialSettings.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void multipleSavesTheCheckedZips() throws IOException {
		animations("a", "b", "c");
		// A stored "c.zip" must come up checked, which puts c at position 2 of the a, b, c list.
		settings.edit().putString("multi", "c.zip").apply();
		ListView list = Robolectric.buildActivity(Multiple.class).setup().get().getListView();
		assertTrue(list.isItemChecked(2));
		shadowOf(list).performItemClick(0);
		// Checked names are saved joined by "/" in list order; clicking 0 adds a.zip before the
		// already checked c.zip.
		assertEquals("a.zip/c.zip", settings.getString("multi", ""));
		shadowOf(list).performItemClick(2);
		// Clicking a checked row unchecks it, leaving only a.zip.
		assertEquals("a.zip", settings.getString("multi", ""));
	}

	@Test
	public void singleDialogSavesTheChosenAnimation() throws IOException {
		animations("a", "b");
		chooseMode("single");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1);
		// Item 1 is the second animation; it is saved by name without ".zip".
		assertEquals("b", settings.getString("singleSelection", ""));
	}

	private SpecialSettings special() {
		return Robolectric.buildActivity(SpecialSettings.class).setup().get();
	}

	/**
	 * Finds a radio button by its visible label and fails with that label when none matches. Every
	 * child of the group is cast to RadioButton.
	 */
	private static RadioButton button(SpecialSettings screen, int group, String label) {
		RadioGroup radios = screen.findViewById(group);
		for (int i = 0; i < radios.getChildCount(); i++)
			if (((RadioButton) radios.getChildAt(i)).getText().toString().equals(label))
				return (RadioButton) radios.getChildAt(i);
		throw new AssertionError(label);
	}

	@Test
	public void photoSettingsAreSavedAndShownAgain() {
		settings.edit().putString("option", "photo").apply();
		SpecialSettings screen = special();
		// Defaults shown before anything is saved; the rate group has no asserted default.
		assertTrue(button(screen, R.id.special_photo_count, "10").isChecked());
		assertTrue(button(screen, R.id.special_photo_transition, "Slide").isChecked());
		assertTrue(button(screen, R.id.special_photo_pause, "1.0").isChecked());
		assertTrue(button(screen, R.id.special_photo_quality, "20").isChecked());
		// groups and labels are parallel: index i clicks labels[i] in groups[i].
		int[] groups = {R.id.special_photo_count, R.id.special_photo_transition, R.id.special_photo_rate, R.id.special_photo_pause, R.id.special_photo_quality};
		String[] labels = {"20", "Rotate", "5", "1.5", "70"};
		for (int i = 0; i < groups.length; i++)
			button(screen, groups[i], labels[i]).performClick();
		assertEquals(20, settings.getInt("photoCount", 0));
		// The "Rotate" label is stored lower-cased, "1.5" as a float and the numeric labels as
		// ints.
		assertEquals("rotate", settings.getString("transitionType", ""));
		assertEquals(5, settings.getInt("photoFrames", 0));
		assertEquals(1.5f, settings.getFloat("photoPause", 0), 0);
		assertEquals(70, settings.getInt("photoQuality", 0));
		// A new activity proves the choices are read back from preferences rather than kept in the
		// old views.
		screen = special();
		for (int i = 0; i < groups.length; i++)
			assertTrue(labels[i], button(screen, groups[i], labels[i]).isChecked());
	}

	@Test
	public void textSettingsAreSavedAndShownAgain() {
		settings.edit().putString("option", "text").apply();
		SpecialSettings screen = special();
		((EditText) screen.findViewById(R.id.special_text_text)).setText("Hello");
		button(screen, R.id.special_text_size, "90").performClick();
		screen.findViewById(R.id.special_text_color).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 of the picker followed by the positive button must give Color.RED.
		shadowOf(picker).clickOnItem(3);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the dialog click before the saved colour and the button
		// background are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(Color.RED, settings.getInt("textColor", 0));
		assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.special_text_color).getBackground()).getColor());
		screen.findViewById(R.id.special_text_background).performClick();
		// The neutral button of the background picker must store Color.BLACK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Color.BLACK, settings.getInt("textBackground", 0));
		((CheckBox) screen.findViewById(R.id.special_text_random_colors)).setChecked(true);
		// Random colours disables the text colour button at once.
		assertFalse(screen.findViewById(R.id.special_text_color).isEnabled());
		screen = special();
		assertEquals("Hello", ((EditText) screen.findViewById(R.id.special_text_text)).getText().toString());
		assertEquals(90, settings.getInt("textSize", 0));
		assertTrue(button(screen, R.id.special_text_size, "90").isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.special_text_random_colors)).isChecked());
		// After reopening, the background button is disabled too, while the colour button still
		// shows the red saved earlier.
		assertFalse(screen.findViewById(R.id.special_text_background).isEnabled());
		assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.special_text_color).getBackground()).getColor());
	}
}
