/*
 * Settings screen where the "option" choice decides what the "additionalSettings" entry does.
 * updatePreferences runs once on creation with the stored value, default "all", and again on every
 * change with the new value. "all" disables the entry, "multi" opens Multiple, "single" shows a
 * chooser that stores the picked animation in "singleSelection", and "photo" or "text" opens
 * SpecialSettings.
 */
package bas.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import java.util.List;

@SuppressWarnings({"deprecation"})
public class BASSettings extends PreferenceActivity {
	private Module module;
	private SharedPreferences settings;
	private Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_xml);
		context = this;
		module = new Module(this);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		findPreference("option").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				updatePreferences((String)newValue);
				// Returning true lets the new value be saved.
				return true;
			}
		});
		updatePreferences(null);
	}
	public void updatePreferences(String o) {
		if(o == null) o = settings.getString("option","all");
		Preference p = findPreference("additionalSettings");
		if(o.equals("all")) {
			// Listeners set by an earlier choice stay attached; disabling the entry is what stops
			// them.
			p.setEnabled(false);
		} else if(o.equals("multi")) {
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(context,Multiple.class));
					return true;
				}
			});
			p.setEnabled(true);
		} else if(o.equals("single")) {
			p.setEnabled(false);
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Choose animation");
					String[] ca = new String[1];
					final List<String> animations = module.getAnimationList();
					// With no animations the click is consumed and no dialog opens.
					if(animations.size() == 0) return true;//No animations to choose from.
					animations.toArray(ca);
					// The stored selection is checked in advance. A name missing from the list
					// gives index -1, so nothing is checked.
					builder.setSingleChoiceItems(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, animations),animations.indexOf(settings.getString("singleSelection","")), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							settings.edit().putString("singleSelection",animations.get(which)).apply();
						}
					});
					builder.show();
					return true;
				}
			});
			p.setEnabled(true);
		} else if(o.equals("photo") || o.equals("text")) {
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(context,SpecialSettings.class));
					return true;
				}
			});
			p.setEnabled(true);
		}
	}
}
