/*
 * Tests the file browser activity. It starts at the external storage root and lists a "../" row,
 * then folders, then zip and gif files, and it imports the file that is tapped. Rows are read as
 * strings from the adapter and tapped by building a row view and clicking it. The tests cover
 * navigation and the back key, and importing zips with duplicates found by content. They also
 * cover taking system/media/bootanimation.zip out of a larger zip only once the donation package
 * is installed, and saving a gif's last frame at screen size.
 */
package bas.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
	private final Module module = new Module(RuntimeEnvironment.getApplication());
	private final File root = Environment.getExternalStorageDirectory();

	private static List<String> rows(FilePicker picker) {
		ListAdapter adapter = picker.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add((String) adapter.getItem(i));
		return rows;
	}

	private static void click(FilePicker picker, String name) {
		// Finds the row by its label, so the names the tests tap must be unique in the listing.
		int position = rows(picker).indexOf(name);
		picker.getListAdapter().getView(position, null, picker.getListView()).performClick();
	}

	private FilePicker open() {
		return Robolectric.buildActivity(FilePicker.class).setup().get();
	}

	@Test
	public void browsesFoldersFirstAndGoesUpNeverAboveTheRoot() throws IOException {
		new File(root, "zfolder/inner").mkdirs();
		Zips.zip(new File(root, "a.zip"), "x", "y");
		new File(root, "b.gif").createNewFile();
		new File(root, "c.txt").createNewFile();
		FilePicker picker = open();
		// zfolder lists before a.zip although it sorts later, so folders come first; c.txt is left
		// out.
		assertEquals("[../, zfolder, a.zip, b.gif]", rows(picker).toString());
		// At the root, "../" leaves the listing unchanged.
		click(picker, "../");
		assertEquals("[../, zfolder, a.zip, b.gif]", rows(picker).toString());
		click(picker, "zfolder");
		assertEquals("[../, inner]", rows(picker).toString());
		click(picker, "inner");
		// Going up from inner returns to zfolder's listing.
		click(picker, "../");
		assertEquals("[../, inner]", rows(picker).toString());
		// Back steps up one folder; the second Back, at the root, finishes the activity.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("[../, zfolder, a.zip, b.gif]", rows(picker).toString());
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void importsABootAnimationAndRefusesADuplicateOrAnotherZip() throws IOException {
		File animation = Zips.animation(new File(root, "anim.zip"), Zips.DESC);
		FilePicker picker = open();
		click(picker, "anim.zip");
		assertEquals("'anim.zip' imported successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
		// The MD5 digests must match, so the stored copy must equal the source byte for byte.
		assertArrayEquals(Module.getMD5(animation), Module.getMD5(new File(module.getAnimations(), "anim.zip")));
		// Renaming keeps the bytes, so copy.zip is the same content under a new name and must be
		// refused as a duplicate.
		animation.renameTo(new File(root, "copy.zip"));
		Zips.zip(new File(root, "other.zip"), "readme.txt", "no animation");
		picker = open();
		click(picker, "copy.zip");
		assertEquals("Boot animation already exists. Duplicate not created", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(module.getAnimations(), "copy.zip").exists());
		click(picker, "other.zip");
		assertEquals("'other.zip' is not a valid boot animation file", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(module.getAnimations(), "other.zip").exists());
	}

	@Test
	public void extractsFromARomZipOnlyWithTheDonationKey() throws IOException {
		byte[] animation = Module.fileToByteArray(Zips.animation(new File(module.getTemp(), "inner.zip"), Zips.DESC));
		// ISO-8859-1 maps each byte to one char and back, so the inner zip's bytes survive being
		// passed as a string.
		Zips.zip(new File(root, "rom.zip"), "system/media/bootanimation.zip", new String(animation, "ISO-8859-1"));
		FilePicker picker = open();
		// Without the donation package, the ROM zip is rejected like any zip without an animation.
		click(picker, "rom.zip");
		assertEquals("'rom.zip' is not a valid boot animation file", ShadowToast.getTextOfLatestToast());
		PackageInfo key = new PackageInfo();
		key.packageName = "bas.com.donate";
		// Registering a package named bas.com.donate makes Module.hasDonate return true.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(key);
		click(picker, "rom.zip");
		assertEquals("Boot animation from 'rom.zip' imported successfully", ShadowToast.getTextOfLatestToast());
		// The extracted zip is stored under the outer zip's name and must equal the inner zip's
		// bytes.
		assertArrayEquals(animation, Module.fileToByteArray(new File(module.getAnimations(), "rom.zip")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowGifMovie.class)
	public void savesAGifsLastFrameScreenSized() throws Exception {
		// Writes an 8 by 8 gif with two frames, red then blue, each given a delayTime of 10
		// through the GIF image metadata tree.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(new File(root, "anim.gif"));
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (int rgb : new int[] {0xFF0000, 0x0000FF}) {
			BufferedImage frame = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			// nCopies fills all 64 pixels with the frame's colour.
			frame.setRGB(0, 0, 8, 8, Collections.nCopies(64, rgb).stream().mapToInt(Integer::intValue).toArray(), 0, 8);
			IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
			IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
			((IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0)).setAttribute("delayTime", "10");
			metadata.setFromTree("javax_imageio_gif_image_1.0", tree);
			writer.writeToSequence(new IIOImage(frame, null, metadata), null);
		}
		writer.endWriteSequence();
		out.close();
		FilePicker picker = open();
		click(picker, "anim.gif");
		byte[] png = Module.fileToByteArray(new File(module.getTemp(), "temp.png"));
		Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(module.getScreenWidth(picker), saved.getWidth());
		assertEquals(module.getScreenHeight(picker), saved.getHeight());
		// Blue at the centre shows that the last frame, not the first, was kept after scaling to
		// the screen.
		assertEquals(Color.BLUE, saved.getPixel(4, 4));
	}
}
