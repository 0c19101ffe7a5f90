package bas.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** A fragment representing a list of animations. */
public class AnimationManagerListFragment extends ListFragment
{
	private static final String TAG = AnimationManagerListFragment.class.getName();
	/**
	 * Bundle key under which createWithArgs stores the folder path and onCreate reads it back.
	 */
	public static final String ANIMATION_FOLDER_ARG = "animation folder";
	private static final int CONTEXT_MENU_ID_RENAME = 0;
	private static final int CONTEXT_MENU_ID_DELETE = 1;
	private static final int CONTEXT_MENU_ID_SET_AS_ANIMATION = 2;

	private File mAnimationFolder;
	
	public static AnimationManagerListFragment createWithArgs(File path) {
		Bundle b = new Bundle();
		b.putString(ANIMATION_FOLDER_ARG, path.toString());
		AnimationManagerListFragment result = new AnimationManagerListFragment();
		result.setArguments(b);
		return result;
	}

	/**
	 * No-argument constructor the framework needs to re-create the fragment. It sets no arguments,
	 * so onCreate finds a folder only when arguments were set, as createWithArgs does.
	 */
	@Deprecated
	public AnimationManagerListFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAnimationFolder = new File(getArguments().getString(ANIMATION_FOLDER_ARG));
		// Starts with an empty adapter so the list is valid before refreshDir replaces it with
		// real rows.
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.animation_manager_list_fragment, new String[] {}));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View result = inflater.inflate(R.layout.animation_manager_list_fragment, container, false);
		result.findViewById(R.id.import_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getContext(), FilePicker.class));
			}
		});
		return result;
	}

	/**
	 * Rebuilds the rows on each call. A missing or unreadable folder makes listFiles give null and
	 * shows an empty list. Only regular files ending in ".zip" are kept, and names are sorted
	 * case-sensitively: b.zip, A.zip, notes.txt and a thumbnails directory give the rows A.zip
	 * then b.zip.
	 */
	public void refreshDir() {
		File[] fileList = mAnimationFolder.listFiles();
		if (fileList == null) fileList = new File[0];

		// Convert array to set of names of zip files.
		List<String> vals = new LinkedList<>();
		for (File file : fileList)
			if (file.isFile() && file.getName().endsWith(".zip"))
				vals.add(file.getName());

		// Sort alphabetically.
		Collections.sort(vals);

		// Set.
		AnimationArrayAdapter adapter = new AnimationArrayAdapter(getContext(), vals.toArray(new String[0]));
		setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The list view exists only once the view is created, so the context menu is registered
		// here rather than in onCreate.
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent i = new Intent(getContext(), AnimationViewer.class);
		// Rows show names without .zip, so the extension is added back: a row reading "Space"
		// opens "Space.zip".
		i.putExtra("animation", ((TextView) v.findViewById(R.id.animationSelection)).getText() + ".zip");
		getContext().startActivity(i);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_MENU_ID_RENAME, 0, "Rename");
		menu.add(0, CONTEXT_MENU_ID_DELETE, 0, "Delete");
		menu.add(0, CONTEXT_MENU_ID_SET_AS_ANIMATION, 0, "Set as boot animation");
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		super.onContextItemSelected(item);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The adapter item is the full file name with .zip, unlike the row text.
		final String fileName = (String) getListAdapter().getItem(info.position);

		switch (item.getItemId()) {
			case CONTEXT_MENU_ID_RENAME:
				final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				alert.setTitle("Rename");
				alert.setMessage("Current name: '" + fileName + "'");
				final EditText input = new EditText(getContext());
				alert.setView(input);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String value = input.getText().toString();
						String toast;
						// Blank input and names starting with a dot are refused before any file is
						// touched.
						if(value.trim().length() == 0 || value.charAt(0) == '.') {
							toast = "ERROR: Must contain at least one non-whitespace character";
						} else {
							// Wordcap it.
							value = Module.wordCapitalize(value);
							// Add extension.
							value = value.replace(".zip", "").trim() + ".zip";
							// Attempt to rename.
							File oldName = new File(mAnimationFolder.getAbsolutePath(), fileName);
							// Both paths sit in the animation folder. The capitalized text had
							// every ".zip" removed, was trimmed and got one ".zip" appended, so
							// "Space.zip " ends as "Space.zip".
							File newName = new File(mAnimationFolder.getAbsolutePath(), value);
							// The preference and thumbnail updates run only after the zip itself
							// was renamed. Another animation's name is refused, so it is not
							// replaced; a change of case alone is not another name.
							if((!newName.exists() || value.equalsIgnoreCase(fileName)) && oldName.renameTo(newName)) {
								// Update preferences
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
								// The "multi" preference keeps animation names in one string, and
								// every occurrence of the old file name is replaced so that choice
								// follows the rename.
								String currentMult = prefs.getString("multi", "");
								prefs.edit().putString("multi", currentMult.replace(fileName, value)).apply();
								// Move associated thumbnail as well.
								new File(mAnimationFolder.getAbsolutePath() + "/thumbnails/", fileName.replace(".zip", ".png")).renameTo(new File(mAnimationFolder.getAbsolutePath() + "/thumbnails/", value.replace(".zip", ".png")));
								// Success depends on the zip rename alone. The thumbnail rename
								// above ignores its result, so an animation without a thumbnail
								// still reports success.
								toast = "'" + fileName + "' successfully renamed to '" + value + "'";
								// Refresh.
								refreshDir();
							} else
								toast = "ERROR: '" + fileName + "' renaming failed";
						}
						Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
					}
				});
				alert.show();
				break;
			case CONTEXT_MENU_ID_DELETE:
				// Attempt to delete.
				if(new File(mAnimationFolder.getAbsolutePath(), fileName).delete()) {
					// The thumbnail and properties files are removed only after the zip itself was
					// deleted, and their own results are ignored.
					String toast ="'" + fileName.replace(".zip","") + "' deleted";
					// Also delete thumbnail associated
					new File(mAnimationFolder.getAbsolutePath() + "/thumbnails/", fileName.replace(".zip", ".png")).delete();
					// Also delete properties.
					new File(mAnimationFolder.getAbsolutePath() + "/properties/", fileName.replace(".zip", ".txt")).delete();
					Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(getContext(), "ERROR: Cannot delete", Toast.LENGTH_SHORT).show();
				// Refresh, as list has changed.
				refreshDir();
				break;
			case CONTEXT_MENU_ID_SET_AS_ANIMATION:
				// Passes the name without its extension, so "Space.zip" becomes "Space".
				Module.setSingleAnimation(getContext(), fileName.replace(".zip", ""));
				break;
		}
		return true;
	}

	/**
	 * Builds each row from the sorted zip names: a rounded thumbnail plus the name without .zip.
	 */
	private static class AnimationArrayAdapter extends ArrayAdapter<String>
	{
		private final String[] vals;

		public AnimationArrayAdapter(Context c, String[] values) {
			super(c, R.layout.animation_manager_row, values);
			this.vals = values;
		}

		@Override
		public View getView(int position, View ignored, ViewGroup parent) {
			// First, inflate the row view
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; the recycled view is not reused.
			View row = inflater.inflate(R.layout.animation_manager_row, parent, false);
			ImageView thumbnail = row.findViewById(R.id.animationThumb);
			TextView textView = row.findViewById(R.id.animationSelection);
			// Set the thumbnail.
			try {
				// Looks up the thumbnail in the module's thumbnails folder under the zip name with
				// .png. Any exception, such as a missing file, is logged and the row is shown
				// without a loaded thumbnail.
				FileInputStream thumbStream = new FileInputStream(new File(new Module(getContext()).getThumbnails(), vals[position].replace(".zip", ".png")));
				thumbnail.setImageBitmap(Module.roundBitmap(BitmapFactory.decodeStream(thumbStream),20));
				thumbStream.close();
			} catch(Exception e) {
				Log.w(TAG, "Unable to render thumbnail", e);
			}
			thumbnail.refreshDrawableState();
			textView.setText(vals[position].replace(".zip",""));
			return row;
		}
	}
}
