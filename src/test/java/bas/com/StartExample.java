/*
 * Resolves the app's launcher activity from the package's launch intent and starts it with that
 * intent. It then prints the title and, depth first through the decor view, the text of every
 * shown TextView.
 */
package bas.com;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher would and prints what its screen shows. Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("bas.com");
		// The launcher class is loaded by name and must be an Activity, or asSubclass throws.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getSimpleName() + ": " + screen.getTitle());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Only shown text views print; groups are still walked whatever their visibility.
		if (view instanceof TextView && view.isShown())
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
