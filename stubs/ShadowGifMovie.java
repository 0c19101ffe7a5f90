/*
 * Makes Movie decode GIFs in tests with the JDK reader. Each frame starts at the sum of the
 * earlier delays, converted from hundredths of a second to milliseconds. setTime only stores the
 * time, and draw paints the last frame that has started by then.
 */
package bas.com;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * Stand-in for the phone's native GIF decoder behind android.graphics.Movie, which Robolectric
 * lacks: decodes the frames and their delays with javax.imageio and draws the frame shown at the
 * time set.
 */
@Implements(Movie.class)
public class ShadowGifMovie {
	private final List<BufferedImage> frames = new ArrayList<BufferedImage>();
	private final List<Integer> starts = new ArrayList<Integer>();
	private int duration;
	private int time;

	@Implementation
	protected static Movie decodeByteArray(byte[] data, int offset, int length) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length)));
		Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
		ShadowGifMovie shadow = Shadow.extract(movie);
		for (int i = 0; i < reader.getNumImages(true); i++) {
			IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
			shadow.frames.add(reader.read(i));
			shadow.starts.add(shadow.duration);
			shadow.duration += control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
		}
		return movie;
	}

	@Implementation
	protected int duration() {
		return duration;
	}

	@Implementation
	protected boolean setTime(int time) {
		this.time = time;
		return true;
	}

	@Implementation
	protected void draw(Canvas canvas, float x, float y) {
		int shown = 0;
		while (shown + 1 < frames.size() && starts.get(shown + 1) <= time)
			shown++;
		BufferedImage frame = frames.get(shown);
		int[] pixels = frame.getRGB(0, 0, frame.getWidth(), frame.getHeight(), null, 0, frame.getWidth());
		canvas.drawBitmap(Bitmap.createBitmap(pixels, frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888), x, y, null);
	}
}
