/*
 * Lets the user browse folders under external storage and import boot animations into the folder
 * returned by module.getAnimations(). refreshDir lists currentDir as "../", then the sorted folder
 * names, then the sorted .zip and .gif file names. Each row's click handler calls click, which
 * either moves into a folder and relists it, or imports the chosen file. The back key moves up one
 * level until sdCardPath is reached, then closes the activity. currentDir is the shared state, and
 * refreshDir must run after every change to it.
 */
package bas.com;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FilePicker extends ListActivity {
	
	private final static String TAG = "FilePicker";

	final String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private File currentDir = new File(sdCardPath);
	/**
	 * rootDir is the bound that refreshDir enforces; currentDir starts at the same path.
	 */
	private final File rootDir = new File(sdCardPath);
	/**
	 * Created in onCreate; click uses it for the target folder and the screen size.
	 */
	private Module module;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		module = new Module(getApplicationContext());

		refreshDir();
		// The toasts in click read this field; it is set before onCreate returns, so before any
		// row can be clicked.
		context = getApplicationContext();
	}

	private void refreshDir() {
		// A path outside the root is reset to it. For example, with root "/storage/emulated/0",
		// moving to "/storage/emulated" does not contain the root string, so the listing falls
		// back to the root.
		if (!currentDir.getAbsolutePath().contains(rootDir.getAbsolutePath())) {
			currentDir = rootDir;
		}
		// Returns null when currentDir cannot be listed; the list then holds only "../".
		final File[] fileList = currentDir.listFiles();
		final List<String> myList = new LinkedList<String>();
		final List<String> myAnimations = new LinkedList<String>();
		// "../" is sorted along with the folder names, so it stays first only while no folder name
		// sorts before '.'.
		myList.add("../");

		if (fileList != null) {
			for (final File file : fileList) {
				final String name = file.getName();
				if (file.isFile()) {
					final String lowerName = name.toLowerCase(Locale.US);
					// The match ignores case, so "Boot.ZIP" is listed; every other file is hidden.
					if (lowerName.endsWith(".zip") || lowerName.endsWith(".gif")) {
						myAnimations.add(name);
					}
				} else {
					myList.add(name);
				}
			}
		}
		Collections.sort(myList);
		Collections.sort(myAnimations);
		// File names always follow all folder names.
		myList.addAll(myAnimations);
		final String[] files = myList.toArray(new String[0]);
		ArrayAdapter<String> adapter = new MyArrayAdapter(this, files);
		setListAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only the first back event is handled here; repeats from a held key go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			try {
				if (!currentDir.getAbsolutePath().equals(sdCardPath)) {
					// getCanonicalFile resolves "..", e.g. "/sd/a/b/.." becomes "/sd/a". On
					// IOException currentDir stays unchanged, but the key is still consumed.
					currentDir = new File(currentDir, "../").getCanonicalFile();
					refreshDir();
				} else {
					finish();
				}
			} catch (final IOException e) {
				// ignore
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Mirrors a directory tree recursively, or copies a single file byte for byte; click passes a
	 * zip file, so only the file branch runs there.
	 */
	public void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation,
						children[i]));
			}
		} else {
			// Creates any missing parent folders before the output stream opens.
			targetLocation.getParentFile().mkdirs();
			InputStream in = new FileInputStream(sourceLocation);
			FileOutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			try {
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
		}
	}

	/**
	 * Compares the MD5 of the new file with every other file in the animations folder. Files with
	 * the same name are skipped so the file cannot match itself. On the first match the new file
	 * is deleted and true is returned.
	 */
	public boolean preventDuplicates(File btAnimation) {
		for (File file : module.getAnimations().listFiles()) {
			if (!btAnimation.getName().equals(file.getName()) && Arrays.equals(Module.getMD5(btAnimation), Module.getMD5(file))) {
				// duplicate found
				btAnimation.delete();
				Toast.makeText(context, "Boot animation already exists. Duplicate not created",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		}
		return false;
	}
	
	public void click(final View v) {
		TextView textView;
		try {
			// Both row listeners pass the TextView, but a row view fails the cast and is searched
			// for the selection view instead.
			textView = (TextView) v;
		} catch (final Exception e) {
			textView = v.findViewById(R.id.selection);
		}
		final String fileName = String.valueOf(textView.getText());
		// The target name is derived before the code checks whether the selection is a folder.
		File newBtAnimation = new File(module.getAnimations(), fileName);
		while (newBtAnimation.exists() && newBtAnimation.getName().endsWith(".zip")) {
			// An existing name gets "-" before ".zip", e.g. "boot.zip" becomes "boot-.zip", then
			// "boot--.zip"; names without ".zip" stay unchanged.
			newBtAnimation = new File(newBtAnimation.getParent(), newBtAnimation.getName().replace(".zip", "-.zip"));
		}
		final File selectedFile = new File(currentDir, fileName);
		
		// Anything that is not a file, "../" included, is treated as a folder to enter.
		if (!selectedFile.isFile()) {
			try {
				currentDir = selectedFile.getCanonicalFile();
			} catch (final IOException e) {
				Log.w("BAS", "Unable to get the canonical path of '" + selectedFile.getAbsolutePath() + "': " + e);
				currentDir = selectedFile.getAbsoluteFile();
			}
			refreshDir();
		} else {
			if (selectedFile.getName().toLowerCase().endsWith(".zip")) {
				ZipFile btZip = null;
				try {
					// Content that is not a zip throws ZipException, which ends the import
					// silently with no toast.
					btZip = new ZipFile(selectedFile);
					// A desc.txt entry at the zip root marks a ready-made boot animation, which is
					// copied unchanged.
					ZipEntry btZipEntry = btZip.getEntry("desc.txt");
					if (btZipEntry != null) {
						// boot animation file
						copyDirectory(selectedFile, newBtAnimation);
						if (!preventDuplicates(newBtAnimation))
							Toast.makeText(context, "'" + fileName + "' imported successfully", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						if (Module.hasDonate(this)) {
							// Only when Module.hasDonate allows it, an inner animation is searched
							// for, under data/local first and then under system/media.
							btZipEntry = btZip.getEntry("data/local/bootanimation.zip");
							if (btZipEntry == null) {
								btZipEntry = btZip.getEntry("system/media/bootanimation.zip");
							}
							if (btZipEntry != null) {
								// found zipped boot animation file.
								Toast.makeText(context, "Extracting boot animation from '" + fileName + "' (Rom or Theme)", Toast.LENGTH_SHORT).show();
								// The inner entry is streamed straight into newBtAnimation.
								final FileOutputStream outputStream = new FileOutputStream(newBtAnimation);
						
								final InputStream inputStream = btZip.getInputStream(btZipEntry);
								byte[] buf = new byte[1024];
								int len;
								try {
									while((len = inputStream.read(buf)) != -1) {
										outputStream.write(buf, 0, len);
									}
								} finally {
									outputStream.close();
									inputStream.close();
								}
								if (!preventDuplicates(newBtAnimation))
									Toast.makeText(context, "Boot animation from '" + fileName + "' imported successfully", Toast.LENGTH_SHORT).show();
								// Closes the zip and returns so that the close at the end of the
								// try is not reached a second time.
								finish();
								btZip.close();
								return;
							}
						}
						// Reached when there is no desc.txt and either the hasDonate check fails
						// or neither inner entry exists.
						Toast.makeText(context, "'" + fileName + "' is not a valid boot animation file", Toast.LENGTH_SHORT).show();
					}
					btZip.close();
				} catch (ZipException ze) {
					// not a bt animation file
					try {
						if (btZip != null) {
							btZip.close();
						}
					} catch (IOException e) {
						// do nothing
					}
				} catch (IOException ioe) {
					// unable to open or copy the zip file: what was copied is removed
					newBtAnimation.delete();
					Toast.makeText(context, "'" + fileName + "' could not be imported: " + ioe.getMessage(), Toast.LENGTH_SHORT).show();
					try {
						if (btZip != null) {
							btZip.close();
						}
					} catch (IOException e) {
						// do nothing
					}
				}
			} else if (selectedFile.getName().toLowerCase().endsWith(".gif")) {
				// create conversion from gif to png -- kinda hacky
				try {
					Log.d("gif", "start");
					// Always writes to the same temp.png inside the customFile subfolder,
					// overwriting the previous result. A missing folder throws here and lands in
					// the catch below.
					final FileOutputStream fos = new FileOutputStream(new File(module.getAnimations(), "customFile/temp.png"));
					Log.d("gif", "file opened");
					byte[] bytes = Module.fileToByteArray(selectedFile);
					Log.d("gif", "file to array complete: " + (bytes==null?"empty":bytes.length));
					// decodeByteArray returns null for undecodable data; the following duration
					// call then throws, which the catch below reports.
					final Movie movie =	Movie.decodeByteArray(bytes, 0, bytes.length);
					Log.d("gif", "movie decoded");
					// The frame is drawn unscaled at the top-left of a bitmap the size of the
					// screen.
					final Bitmap bitmap = Bitmap.createBitmap(module.getScreenWidth(context), module.getScreenHeight(context), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(bitmap);
					Log.d("gif", "canvas made");
					final int duration = movie.duration();
					// Selects the frame shown at the end of the animation.
					movie.setTime(duration);
					movie.draw(c, 0.0f, 0.0f);
					Log.d("gif", "movie drawn");
					// PNG is lossless, so the quality value of 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					Log.d("gif", "bitmap saved");
					Toast.makeText(context, "gif " + selectedFile.getAbsolutePath() + " " + duration, Toast.LENGTH_SHORT).show();
					fos.close();
				} catch (final Exception ex) {
					Log.e(TAG, "Unable to create gif animation from gif", ex);
					Toast.makeText(context, "Unable to create gif animation from gif: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Renders each name as a clickable row; getView inflates a new row on every call rather than
	 * reusing convertView.
	 */
	private class MyArrayAdapter extends ArrayAdapter<String> {
		private final String[] vals;

		public MyArrayAdapter(Context context, String[] objects) {
			super(context, R.layout.filepicker, objects);
			this.vals = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.filepicker, parent, false);
			final TextView textView = rowView.findViewById(R.id.selection);
			textView.setText(vals[position]);
			// Text clicks and row clicks both reach click with the same TextView, so either tap
			// selects the entry.
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					click(v);
				}
			});
			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					click(v.findViewById(R.id.selection));
				}
			});
			return rowView;
		}
	}
}
