/*
 * Plays one boot animation zip on screen. onCreate empties the temp folder, unpacks the zip named
 * by the "animation" extra, reads desc.txt for width, height, fps and four-token part groups, and
 * sizes the preview. Each part holds the sorted frame files of its folder. A CountDownTimer used
 * as a one-shot delay shows one frame per firing and restarts itself, while Holder tracks the
 * current part and frame, so onPause, onStart and pause stop and resume the same timer. While
 * paused, a long press saves the shown frame as the thumbnail.
 */
package bas.com;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AnimationViewer extends Activity {
	private final static String TAG = "AnimationViewer";
	private int width,height,fps;
	private AnimationPart[] ap;
	private String animation;
	private Context context;
	private ImageView iv;
	/**
	 * Stays null when loading fails with fps 0, and is set back to null when the animation has
	 * finished, which is why onPause, onStart and pause check for null.
	 */
	CountDownTimer ct = null;
	private boolean paused = false;
	private Module module;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animationviewer);
		iv = findViewById(R.id.animationPreview);
		context = getApplicationContext();
		module = new Module(context);
		iv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) { // Handle when long clicked, don't do anything if not paused.
				if(paused) {
					v.performHapticFeedback((HapticFeedbackConstants.LONG_PRESS));
					File location = module.getThumbnails();
					location.mkdir();//Make the location
					Drawable d = iv.getDrawable();
					// Renders the current drawable at its intrinsic size, then cuts it to 100x100
					// and writes it as PNG under the zip name with .png, the name the animation
					// list looks up.
					Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					d.draw(canvas);
					Bitmap tb = Module.cropScaleBitmap(bitmap, 100,100);
					try {
						FileOutputStream fos = new FileOutputStream(new File(location,animation.replace(".zip",".png")));
						tb.compress(Bitmap.CompressFormat.PNG, 100,fos);
						fos.close();
						Toast.makeText(context, "Thumbnail created from frame", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					return true; // We handled this event, return true.
				}
				return false;
			}
		});
		animation = getIntent().getExtras().getString("animation");
		//Load and unpack the animation into the temp dir
		try {
			File animationDir = module.getTemp();
			// Emptied first so frames of an earlier animation cannot mix into this one's part
			// folders.
			Module.deleteFile(animationDir);//Delete the dir
			animationDir.mkdir();//Make the dir.
			decompressFile(module.getAnimations().getAbsolutePath() + "/" + animation, animationDir.getAbsolutePath());
			//Load the desc
			InputStream is = new BufferedInputStream(new FileInputStream(new File(animationDir, "desc.txt")));
			String content = "";
			byte data[] = new byte[64 * 1024];
			int read;
			while ((read = is.read(data)) > 0)
				content += new String(data, 0, read);
			is.close();
			// Splits on any whitespace run, so line breaks in desc.txt carry no meaning. Tokens
			// 0-2 are width, height and fps, and each following four tokens form one part.
			String[] args = content.split("[\\s]+");
			try {
				width = Integer.parseInt(args[0]);
				height = Integer.parseInt(args[1]);
				fps = Integer.parseInt(args[2]);
			} catch (NumberFormatException e) {
				// Fields not yet parsed stay 0, so a bad fps ends at the fps == 0 check below.
				Log.i(TAG, "Unable to parse desc: " + content, e);
				Toast.makeText(context, "Animation file's desc.txt has invalid metadata", Toast.LENGTH_SHORT).show();
			}
			// Integer division drops an incomplete trailing group: 11 tokens give (11-3)/4 = 2
			// parts, and 13 tokens also give 2.
			ap = new AnimationPart[ (args.length - 3) / 4];
			for (int i = 0; i < (args.length - 3) / 4; i++) {
				ap[i] = new AnimationPart(args[(i * 4) + 3], args[(i * 4) + 4], args[(i * 4) + 5], args[(i * 4) + 6]);
			}
			Point dim = Module.getSize(getWindowManager().getDefaultDisplay());
			// An animation that fits the display is shown at its exact pixel size; a larger one
			// fills the view with center crop.
			if (width <= dim.x && height <= dim.y) {
				ViewGroup.LayoutParams lp = iv.getLayoutParams();
				lp.width = width;
				lp.height = height;
				iv.setLayoutParams(lp);
			} else {
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			Toast.makeText(context,"width: " + width + "px height: " + height + "px fps: " + fps, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(context,"Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		// An fps of 0 would divide by zero in 1000 / fps, so playback is skipped and ct stays
		// null.
		if(fps == 0) {
			Toast.makeText(context,"Error: Invalid animation file",Toast.LENGTH_SHORT).show();
			return;
		}
		final Holder holder = new Holder();
		// The countdown length is the frame delay: onFinish fires after 1000 / fps ms, 33 ms at 30
		// fps, and onTick does nothing.
		ct = new CountDownTimer(1000 / fps, 10000000L) {
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				try {
					// Any exception while loading a frame is swallowed so playback moves on to the
					// next frame.
					iv.setImageDrawable(ap[holder.partIndex].loadDrawable(holder.imageIndex));
				} catch (Exception e) {}
				iv.invalidate();
				if (ap[holder.partIndex].images.length > holder.imageIndex + 1) {
					holder.imageIndex++;
					start();
				} else {
					// After a part's last frame, a second timer waits sleep frames' worth of time
					// before restarting ct: sleep 15 at 30 fps is 15 * 1000 / 30 = 500 ms. The
					// index updates below run before it fires.
					new CountDownTimer(ap[holder.partIndex].sleep * 1000 / fps, 1000000000) {

						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							// The pause after the last part ends without restarting the frames.
							if (holder.partIndex < ap.length) ct.start();
						}
					}.start();

					// loops above 1 counts down and replays the part, exactly 1 moves to the next
					// part, and 0 replays the part without end.
					if (ap[holder.partIndex].loops > 1) {
						ap[holder.partIndex].loops--;
						holder.imageIndex = 0;
					} else if (ap[holder.partIndex].loops == 1) {
						holder.partIndex++;
						holder.imageIndex = 0;
					} else if (ap[holder.partIndex].loops == 0) {
						holder.imageIndex = 0;
					}
					if (holder.partIndex >= ap.length) {
						ct.cancel();
						ct = null;
						Toast.makeText(context, "Animation finished", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}
	@Override
	public void onPause() {
		super.onPause();
		if(ct!=null) ct.cancel();
	}
	public void pause(View v) { // Handle when view touched, toggle paused and modify activity based on new paused state.
		paused = !paused;
		if(ct != null) {
			if(paused) {
				ct.cancel();
			} else {
				hideNavBar();
				ct.start();
			}
		}
	}
	@Override
	public void onStart(){
		super.onStart();
		// This begins playback, since onCreate only builds the timer; restarting shows the frame
		// at the current Holder indices.
		if(ct!=null) ct.start();
		hideNavBar();
	}
	private void hideNavBar(){
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // Hide the navigation bar
		decorView.setSystemUiVisibility(uiOptions);
	}
	/**
	 * Extracts each entry under location, making directories for directory entries. The first
	 * entry that resolves outside location stops extraction with an IOException and leaves earlier
	 * files in place.
	 */
	public void decompressFile(String zipFile, String location) throws IOException {
		File f = new File(location);
		if(!f.exists()) {
			f.mkdir();
		}
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry ze;
		while ((ze = zin.getNextEntry()) != null) {
			String path = location + File.separator + ze.getName();
			if(!isWithin(f, new File(path))) {
				zin.close();
				throw new IOException("Invalid entry in animation file: " + ze.getName());
			}

			if(ze.isDirectory()) {
				File unzipFile = new File(path);
				unzipFile.mkdir();
			} else
				extractFile(zin, path);
		   
			zin.closeEntry();
		}
		zin.close();
    }
	/**
	 * Canonical paths resolve ".." and links first. The trailing separator keeps a sibling such as
	 * /tmp/anim2 from passing as inside /tmp/anim.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	private void extractFile(ZipInputStream zin, String path) throws IOException {
		int size;
		final int BUFFER = 1024 * 64;
		// mkdirs on the full path and then deleting its last directory leaves every parent folder
		// ready for the file.
		new File(path).mkdirs();
		new File(path).delete();
		BufferedOutputStream bufout = new BufferedOutputStream(new FileOutputStream(path));
		byte buf[] = new byte[BUFFER];
		while ((size = zin.read(buf))!=-1)
			bufout.write(buf, 0, size);

		bufout.close();

	}
	/**
	 * One part of desc.txt: its first token is kept in mystery and only printed by toString, and
	 * the folder name is resolved inside the temp folder.
	 */
	class AnimationPart {
		public final String mystery;
		/**
		 * Not final because the player decrements it while replaying the part.
		 */
		public int loops;
		public final int sleep;
		public final File folder;
		public final File[] images;
		public AnimationPart(String line) throws IOException {
			this(line.split("[\\s]+"));
		}
		public AnimationPart(String[] args) throws IOException {
			this(args[0], args[1], args[2], args[3]);
		}
		//Here is the argument constructor
		public AnimationPart(String arg0, String arg1, String arg2, String arg3) throws IOException {
			mystery = arg0;
			try {
				loops = Integer.parseInt(arg1);
				sleep = Integer.parseInt(arg2);
			} catch (NumberFormatException e) {
				Log.i(TAG, "Invalid animation part. Unable to parse loops or sleep", e);
				throw new IOException(e);
			}
			folder = new File(module.getTemp(), arg3);
			// A part folder missing from the zip gives a part with no frames.
			File[] files = folder.listFiles();
			images = files != null ? files : new File[0];
			// Frames play in plain name order, so "10.png" comes before "2.png"; only names of
			// equal width keep numeric order.
			Arrays.sort(images, new Comparator<File>() { // Comparator to sort list of images alphabetically.
				@Override
				public int compare(File lhs, File rhs) {
					return lhs.getName().compareTo(rhs.getName());
				}
			});
		}
		@Override
		public String toString() {
			return "m: " + mystery + " l: " + loops + " s: " + sleep + " f: " + folder;
		}
		public Drawable loadDrawable(int imageIndex) {
			return Drawable.createFromPath(images[imageIndex].getAbsolutePath());
		}
	}

	/**
	 * Class to hold animation state so it can be referenced within timer.
	 */
	public static class Holder {
		int imageIndex = 0, partIndex = 0;
	}
}
