/*
 * Tests the preview activity, which plays the zip named in the "animation" extra; the main looper
 * is stepped by set milliseconds to move playback on. It checks the size and fps toast, the
 * finished toast and the error toast for bad zips. It also checks that a tap freezes the frame and
 * that a long press while paused writes a 100-pixel-wide thumbnail.
 */
package bas.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnimationViewerTest {
	private final Module module = new Module(RuntimeEnvironment.getApplication());

	private AnimationViewer preview(String desc) throws IOException {
		Zips.animation(new File(module.getAnimations(), "a.zip"), desc);
		return open("a.zip");
	}

	private static AnimationViewer open(String animation) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimationViewer.class).putExtra("animation", animation);
		return Robolectric.buildActivity(AnimationViewer.class, intent).setup().get();
	}

	private static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	@Test
	public void playsEachPartWithItsLoopsAndPausesThenSaysFinished() throws IOException {
		// At 10 fps, part0 plays 2 loops with a pause of 10 and part1 plays 1 loop with a pause of
		// 5; the test expects playback unfinished at 1.5 s and finished by 3.5 s.
		AnimationViewer viewer = preview("4 4 10\np 2 10 part0\np 1 5 part1\n");
		assertEquals("width: 4px height: 4px fps: 10", ShadowToast.getTextOfLatestToast());
		idle(1500);
		assertNotNull(((ImageView) viewer.findViewById(R.id.animationPreview)).getDrawable());
		assertFalse("Animation finished".equals(ShadowToast.getTextOfLatestToast()));
		idle(2000);
		assertEquals("Animation finished", ShadowToast.getTextOfLatestToast());
		// The later idle and the two taps run after the end, with no assertion.
		idle(5000);
		ImageView preview = viewer.findViewById(R.id.animationPreview);
		preview.performClick();
		preview.performClick();
		idle(1000);
	}

	@Test
	public void playsNoFramesForAPartWhoseFolderIsMissing() throws IOException {
		// A pause of 0 and a part folder the zip does not hold must still finish within one
		// second.
		preview("4 4 10\np 1 0 part0\np 1 0 missing\n");
		idle(1000);
		assertEquals("Animation finished", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saysSoWithoutAValidDesc() throws IOException {
		preview("not a desc");
		assertEquals("Error: Invalid animation file", ShadowToast.getTextOfLatestToast());
		// A zip with a frame but no desc.txt gets the same error as an unreadable desc.
		Zips.zip(new File(module.getAnimations(), "b.zip"), "part0/0.png", null);
		open("b.zip");
		assertEquals("Error: Invalid animation file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapPausesAndLongPressWhilePausedSavesTheThumbnail() throws IOException {
		AnimationViewer viewer = preview(Zips.DESC);
		ImageView preview = viewer.findViewById(R.id.animationPreview);
		idle(150);
		File thumbnail = new File(module.getThumbnails(), "a.png");
		// While playing, a long press is not consumed and writes no thumbnail.
		assertFalse(preview.performLongClick());
		assertFalse(thumbnail.exists());
		preview.performClick();
		Object shown = preview.getDrawable();
		idle(1000);
		// Comparing identity shows the drawable did not change over a second of pause.
		assertTrue(shown == preview.getDrawable());
		assertTrue(preview.performLongClick());
		assertEquals(100, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
		preview.performClick();
		idle(150);
		// A second tap resumes playback, so a new frame appears within 150 ms.
		assertFalse(shown == preview.getDrawable());
	}
}
