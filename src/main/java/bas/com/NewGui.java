package bas.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: shuffles now, or opens the animation manager or the settings.
 */
public class NewGui extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newgui);
	}

	public void shuffle(View v) {
		startService(new Intent(this, Randomize.class));
	}

	public void manage(View v) {
		startActivity(new Intent(this, AnimationManager.class));
	}

	public void settings(View v) {
		startActivity(new Intent(this, BASSettings.class));
	}
}
