/*
 * Builds zip files in the test's file system from name and content pairs; null content becomes a
 * small blank PNG. animation combines a desc.txt with two parts of two frames each.
 */
package bas.com;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes the zips that the tests import, preview and shuffle. */
class Zips {
	static final String DESC = "4 4 10\np 1 0 part0\np 0 0 part1\n";

	/** Names and texts in pairs; a null text writes a PNG frame. */
	static File zip(File file, String... entries) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// Entries come in pairs, so an odd count fails on the last name.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			// ISO-8859-1 writes each character of the text as one byte.
			zip.write(entries[i + 1] == null ? png(4, 4) : entries[i + 1].getBytes("ISO-8859-1"));
		}
		zip.close();
		return file;
	}

	static File animation(File file, String desc) throws IOException {
		return zip(file, "desc.txt", desc, "part0/0.png", null, "part0/1.png", null, "part1/0.png", null, "part1/1.png", null);
	}

	static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
