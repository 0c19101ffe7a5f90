/*
 * Shows each animation zip name as a checkable row, checks the ones listed in the "multi" setting,
 * and rewrites that setting after every tap.
 */
package bas.com;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

/**
 * Chooses the animations that the "multi" mode shuffles among. The setting holds the checked zip
 * file names joined by "/".
 */
public class Multiple extends ListActivity {
	private List<String> animations;
	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		animations = new Module(this).getAnimationList();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, animations));
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// An empty setting splits into one empty string, which equals no name plus ".zip", so no
		// row starts checked.
		List<String> multi = Arrays.asList(settings.getString("multi", "").split("/"));
		for (int i = 0; i < animations.size(); i++)
			getListView().setItemChecked(i, multi.contains(animations.get(i) + ".zip"));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SparseBooleanArray checked = l.getCheckedItemPositions();
		String multi = "";
		// Walks rows in list order, so the saved order follows the sorted list, not the tap order;
		// checking b and then a saves "a.zip/b.zip".
		for (int i = 0; i < animations.size(); i++)
			if (checked.get(i))
				multi += (multi.length() == 0 ? "" : "/") + animations.get(i) + ".zip";
		// When no row is checked, an empty string is stored.
		settings.edit().putString("multi", multi).apply();
	}
}
