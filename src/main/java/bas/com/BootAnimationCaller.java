/*
 * Starts the Randomize service once the device has booted, accepting the standard boot-completed
 * action and two quick-boot power-on actions. Null or other actions are only logged.
 */
package bas.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootAnimationCaller extends BroadcastReceiver {
	private static final String TAG = "BootAnimationCaller";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action == null) {
			Log.w(TAG, "Intent with null action being ignored");
			return;
		}

		switch (action) {
			case Intent.ACTION_BOOT_COMPLETED:
			case "android.intent.action.QUICKBOOT_POWERON":
			case "com.htc.intent.action.QUICKBOOT_POWERON":
				Log.i(TAG, "Received BOOT_COMPLETED broadcast");
				Intent i = new Intent(context, Randomize.class);
				// From Android O on, background service starts are limited, so the service is
				// started as a foreground service there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(i);
				} else {
					context.startService(i);
				}
				break;
			default:
				Log.w(TAG, String.format("Intent received from unexpected action %s", action));
		}
	}
}
