package bas.com;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Shared helpers: the app's folders on external storage, bitmap and file utilities, and the
 * donation check.
 */
public class Module {
	private final File fileRoot;

	/** Makes sure the animations, thumbnails and temp folders exist. */
	public Module(Context context) {
		fileRoot = context.getExternalFilesDir(null);
		getThumbnails().mkdirs();
		getTemp().mkdirs();
	}

	public File getFileRoot() {
		return fileRoot;
	}

	public File getAnimations() {
		return new File(fileRoot, "animations");
	}

	public File getThumbnails() {
		return new File(getAnimations(), "thumbnails");
	}

	public File getTemp() {
		return new File(getAnimations(), "customFile");
	}

	/** The names of the animation zips, without ".zip", sorted. */
	public List<String> getAnimationList() {
		List<String> result = new LinkedList<String>();
		File[] files = getAnimations().listFiles();
		if (files != null)
			for (File file : files)
				if (file.isFile() && file.getName().endsWith(".zip"))
					result.add(file.getName().replace(".zip", ""));
		Collections.sort(result);
		return result;
	}

	public int getScreenWidth(Context context) {
		return getSize(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).x;
	}

	public int getScreenHeight(Context context) {
		return getSize(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).y;
	}

	public static Point getSize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/** Upper-cases the first letter of each word: "my anim.zip" gives "My Anim.zip". */
	public static String wordCapitalize(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			if (i == 0 || Character.isWhitespace(chars[i - 1]))
				chars[i] = Character.toUpperCase(chars[i]);
		return new String(chars);
	}

	public static Bitmap roundBitmap(Bitmap bitmap, int radius) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return result;
	}

	/** Cuts the centre to the w:h ratio and scales it to w by h. */
	public static Bitmap cropScaleBitmap(Bitmap bitmap, int w, int h) {
		int cropWidth = Math.min(bitmap.getWidth(), bitmap.getHeight() * w / h);
		int cropHeight = Math.min(bitmap.getHeight(), bitmap.getWidth() * h / w);
		Bitmap crop = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2,
				(bitmap.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
		return Bitmap.createScaledBitmap(crop, w, h, true);
	}

	/** Deletes a file, or a folder with all it holds. */
	public static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteFile(child);
		return file.delete();
	}

	/** The MD5 digest of the file's bytes, or null if it cannot be read. */
	public static byte[] getMD5(File file) {
		try {
			return MessageDigest.getInstance("MD5").digest(fileToByteArray(file));
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] fileToByteArray(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		return bytes;
	}

	/** The index of the entry equal to the text, -1 if none. */
	public static int indexOf(CharSequence text, String[] array) {
		for (int i = 0; i < array.length; i++)
			if (array[i].equals(text.toString()))
				return i;
		return -1;
	}

	/** Makes the named animation (without ".zip") the single one and runs the shuffle. */
	public static void setSingleAnimation(Context context, String name) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("option", "single").putString("singleSelection", name).apply();
		context.startService(new Intent(context, Randomize.class));
	}

	/** True only when the donation key app is installed. */
	public static boolean hasDonate(Context context) {
		try {
			context.getPackageManager().getPackageInfo("bas.com.donate", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
