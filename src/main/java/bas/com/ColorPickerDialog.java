/*
 * Shows a single-choice dialog of the nine named colours and pre-checks the one whose parsed value
 * equals the current colour. A row tap only changes the held colour. OK then reports that held
 * colour to the listener, and Default reports defaultColor; both use the same key. Closing the
 * dialog any other way makes no listener call.
 */
package bas.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

/**
 * Lets the user choose a colour from a list of named colours, or the default one, and hands it to
 * the listener under the given key.
 */
public class ColorPickerDialog {
	public interface OnColorChangedListener {
		void colorChanged(String key, int color);
	}

	/**
	 * Each name is passed to Color.parseColor, so each must be a name it recognises; the same
	 * strings are the row labels.
	 */
	private static final String[] COLORS = {"white", "black", "gray", "red", "green", "blue", "yellow", "cyan", "magenta"};
	private final Context context;
	private final OnColorChangedListener listener;
	private final String key;
	private final int defaultColor;
	/**
	 * Starts as initialColor and is overwritten by each row tap, so OK reports the last tapped
	 * row, or the initial colour if no row was tapped.
	 */
	private int color;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String key, int initialColor, int defaultColor) {
		this.context = context;
		this.listener = listener;
		this.key = key;
		this.color = initialColor;
		this.defaultColor = defaultColor;
	}

	public void show() {
		// -1 leaves no row checked when the colour matches none of the names, for example a
		// half-transparent red.
		int checked = -1;
		for (int i = 0; i < COLORS.length; i++)
			if (Color.parseColor(COLORS[i]) == color)
				checked = i;
		new AlertDialog.Builder(context)
				.setTitle("Choose colour")
				.setSingleChoiceItems(COLORS, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only records the choice; the dialog stays open until a button is
						// pressed.
						color = Color.parseColor(COLORS[which]);
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.colorChanged(key, color);
					}
				})
				.setNeutralButton("Default", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.colorChanged(key, defaultColor);
					}
				})
				.show();
	}
}
