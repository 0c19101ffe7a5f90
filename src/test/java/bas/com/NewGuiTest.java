/*
 * Taps each of the launcher's three buttons and reads the next started intent. The shuffle button
 * must start the Randomize service, manage the animation manager, and settings the settings
 * activity.
 */
package bas.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewGuiTest {
	@Test
	public void eachButtonStartsWhatItNames() {
		Activity gui = Robolectric.buildActivity(NewGui.class).setup().get();
		gui.findViewById(R.id.shuffle).performClick();
		assertEquals(Randomize.class.getName(), shadowOf(gui).getNextStartedService().getComponent().getClassName());
		gui.findViewById(R.id.manage).performClick();
		assertEquals(AnimationManager.class.getName(), shadowOf(gui).getNextStartedActivity().getComponent().getClassName());
		gui.findViewById(R.id.settings).performClick();
		assertEquals(BASSettings.class.getName(), shadowOf(gui).getNextStartedActivity().getComponent().getClassName());
	}
}
