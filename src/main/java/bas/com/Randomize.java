/*
 * Chooses or generates a boot animation zip and installs it over the system one through a root
 * shell, running as a foreground intent service. onCreate resolves the animation, temp and output
 * locations from Module and the default preferences. onHandleIntent reads the settings into fields
 * and calls randomize, which gets the animation from getRandomAnimation (an existing zip, or one
 * built from text or gallery photos), optionally backs up the current animations, and copies the
 * new one into place with cat under su. Generated animations are stored-method zips holding a
 * desc.txt header and JPEG frames in part folders. Progress and results go out as notifications
 * and as toasts posted to the handler.
 */
package bas.com;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Randomize extends IntentService
{
	private static final String TAG = "Randomize";
	private static final String NOTIFICATION_CHANNEL_ID = Randomize.class.getName();
    private static final int NOTIFICATION_ID_FOREGROUND_SERVICE = 3;
	/**
	 * Frames per second written into desc.txt; it also converts the photo pause from seconds to
	 * frames, so a 1.0 second pause becomes 20 frames.
	 */
	private static final int FRAME_RATE = 20;
	/**
	 * Number of times the whole sequence of photo parts is listed in desc.txt, so 10 photos give
	 * 150 part lines.
	 */
	private static final int PHOTO_ITERATIONS = 15;
	private SharedPreferences settings;
	private Module module;
	/**
	 * Created on the main thread in onCreate; toast posts to it because onHandleIntent runs on the
	 * service's worker thread.
	 */
	private Handler handler;
	private Context context;
	/**
	 * Working directory from module.getTemp(); it is deleted and recreated before each generated
	 * animation and holds temp.jpg and custom.zip.
	 */
	private File customFile;
	File bootAnimations;
	private File customFileZip;
	private File temp;
	private boolean enabled;
	private boolean notify;
	private String option;
	/**
	 * Set in onHandleIntent and read by createCustomPhotoAnimation and by createTransformation for
	 * its progress maximum.
	 */
	private int photoCount;
	private String transitionType;
	NotificationManager notificationManager;
	/**
	 * JPEG quality for photo frames; createCustomPhotoAnimation sets it before any
	 * createTransformation call reads it.
	 */
	private int photoQuality;
	private boolean backup;

	/**
	 * The no-argument constructor lets the system instantiate the service; the name only labels
	 * the IntentService worker thread.
	 */
	public Randomize()
	{
		this("unnamed");
	}

	public Randomize(String name)
	{
		super(name);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		handler = new Handler();
		context = this.getApplicationContext();

		module = new Module(context);
		bootAnimations = module.getAnimations();
		customFile = module.getTemp();
		// Scratch file that bitmapToZipEntry compresses each frame into before copying it into the
		// zip.
		temp = new File(customFile, "temp.jpg");
		customFileZip = new File(customFile, "custom.zip");
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected void onHandleIntent(Intent intent)
	{
		Log.i(TAG, "onHandleIntent called");

		// On Android O and later the channel must exist before startForeground so the foreground
		// notification can be shown.
		tryCreateNotificationChannel();

		startForeground(NOTIFICATION_ID_FOREGROUND_SERVICE, new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(R.drawable.icon)
				.build());

		// Settings are read on every intent, so a changed preference takes effect on the next run;
		// the second arguments are the defaults.
		enabled = settings.getBoolean("enabled", true);
		backup = settings.getBoolean("backup", true);
		notify = settings.getBoolean("notify", true);
		option = settings.getString("option", "all");
		photoCount = settings.getInt("photoCount", 10);
		transitionType = settings.getString("transitionType", "slide");

		try
		{
			randomize();
		}
		catch (IOException e)
		{
			toast("Error: " + e.getMessage());
			Log.e(TAG, "Unable to randomize", e);
		}

		stopSelf();
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void tryCreateNotificationChannel(){
		// Channels exist only from Android O; on older versions the builder's channel id is simply
		// not used.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					context.getString(R.string.randomize_notification_randomizationStatus),
					NotificationManager.IMPORTANCE_MIN);

			channel.setShowBadge(false);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void randomize() throws IOException
	{
		String mountPoint = "/system";
		File bootanimationdata = new File("/data/local/", "bootanimation.zip");
		File bootanimationsystem = new File("/system/customize/resource/", "bootanimation.zip");

		// Prefers the customize path and falls back to /system/media; the fallback is used even
		// when it does not exist, and later becomes the copy target.
		if (!bootanimationsystem.exists())
			bootanimationsystem = new File("/system/media/", "bootanimation.zip");

		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		// d starts as the current time in milliseconds and keeps that value whenever parse throws;
		// it makes backup names distinct per run, such as backup-<millis>.zip.
		String d = "" + System.currentTimeMillis();
		try
		{
			d = df.parse("MM/dd/yyy-HH:mm:ss-a").toString();
		}
		catch (Exception e)
		{
		}

		File newBackup = new File(module.getAnimations(), "backup-" + d + ".zip");

		// The animation is chosen, and a photo or text one generated, before the enabled check, so
		// generation runs even when installing is off.
		File newAnimation = getRandomAnimation();

		if (enabled)
		{
			// A first su process is told to exit and is waited on and closed before a second one
			// is opened for the real commands.
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream toProcess = new DataOutputStream(p.getOutputStream());
			toProcess.writeBytes("exit\n");
			toProcess.flush();
			try
			{
				p.waitFor();
			}
			catch (InterruptedException e)
			{
			}
			p.destroy();
			toProcess.close();
			p = Runtime.getRuntime().exec("su");
			toProcess = new DataOutputStream(p.getOutputStream());
						
			// Debug output only; the command text built here is never written to the shell.
			Log.d("=====", "mount -o rw,remount -t " + getFileSystem(mountPoint) + " " + getMountLocation(mountPoint) + " " + mountPoint + "\n");
			
			getFileSystem(mountPoint);
			// /data and /system are remounted read-write using the type and device found in
			// /proc/mounts; getFileSystem and getMountLocation throw RuntimeException when no line
			// matches, which the IOException catch in onHandleIntent does not handle.
			toProcess.writeBytes("mount -o rw,remount -t " + getFileSystem("/data") + " " + getMountLocation("/data") + " /data\n");
			toProcess.flush();
			toProcess.writeBytes("mount -o rw,remount -t " + getFileSystem("/system") + " " + getMountLocation("/system") + " /system\n");
			toProcess.writeBytes("echo remounted\n");
			toProcess.flush();
			// Reading the echoed line blocks until the shell has run the remounts, so the later cp
			// calls, which use their own su processes, see writable mounts.
			new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();

			// The /data copy is saved as backup-d.zip and the name then switches to
			// backup-system-d.zip so the system copy cannot overwrite it; if only the system file
			// exists it takes the plain backup name.
			if (backup)
			{
				if (bootanimationdata.exists())
				{
					Log.d("=====", "data exists");
					cp(p, bootanimationdata, newBackup);
					// Deletes the fresh backup if it is one of this app's generated animations or
					// byte-identical to another file in the animations directory.
					preventDuplicates(newBackup);
					newBackup = new File(module.getAnimations(), "backup-system-" + d + ".zip");
				}

				if (bootanimationsystem.exists())
				{
					Log.d("=====", "system exists");
					cp(p, bootanimationsystem, newBackup);
					preventDuplicates(newBackup);
				}
			}

			// newAnimation is null when no zip was found, too few photos exist or text generation
			// failed; isFile also rejects a single or multi selection naming a missing file.
			if (newAnimation != null && newAnimation.isFile())
			{
				// Delete the /data one, through the root shell, as only root may
				toProcess.writeBytes("rm -f " + shellQuote(bootanimationdata.getPath()) + "\n");
								
				// Copy the new animation to /system
				cp(p, newAnimation, bootanimationsystem);

				// Chmod it
				toProcess.writeBytes("chmod 0777 \"" + bootanimationsystem.getAbsolutePath() + "\"\n");

				// /system goes back to read-only once the new animation is in place; /data stays
				// read-write, as the running system needs it.
				toProcess.writeBytes("mount -o rw,remount -t " + getFileSystem("/data") + " " + getMountLocation("/data") + " /data\n");
				toProcess.flush();
				closeRootShell(p, toProcess);
				
				toast("Boot animation set: " + newAnimation.getName());

				if (notify)
				{
					Intent onClickIntent = new Intent(context, Randomize.class);
					// Tapping the notification starts this service again, which picks and installs
					// another animation.
					PendingIntent onClick = PendingIntent.getService(context, 0, onClickIntent, 0);
					NotificationCompat.Builder n = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID);
					Bitmap thumb;
					try
					{
						// The thumbnail is the animation's name with .png in the thumbnails
						// directory; any exception while opening or reading it falls back to the
						// app icon.
						FileInputStream thumbStream = new FileInputStream(new File(module.getThumbnails(), newAnimation.getName().replace(".zip", ".png")));
						thumb = BitmapFactory.decodeStream(thumbStream);
						thumbStream.close();
					}
					catch (Exception e)
					{
						thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
					}
					Bitmap largeIcon = Module.roundBitmap(thumb, 20);

					n.setContentIntent(onClick)
							.setSmallIcon(R.drawable.icon)
							.setLargeIcon(largeIcon)
							.setTicker("Tap to reshuffle")
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(true)
							.setContentTitle("Boot Animation Shuffle")
							.setContentText(newAnimation.getName().replace(".zip", "") + " - Tap to reshuffle");

					// Id 1 keeps this result notification apart from the progress notification (2)
					// and the foreground one (3).
					notificationManager.notify(1, n.build());
				}
			}
			else
			{
				closeRootShell(p, toProcess);
				toast("ERROR: Failed to select valid new animation");
			}
		}
	}

	/**
	 * Puts /system back to read-only and ends the root shell, waiting for it to exit.
	 */
	private void closeRootShell(Process p, DataOutputStream toProcess) throws IOException
	{
		toProcess.writeBytes("mount -o ro,remount -t " + getFileSystem("/system") + " " + getMountLocation("/system") + " /system\n");

		// exit followed by waitFor lets the shell run every queued command before the streams are
		// closed and the process destroyed.
		toProcess.writeBytes("exit\n");
		toProcess.flush();

		try
		{
			p.waitFor();
		}
		catch (InterruptedException ignored)
		{
		}

		toProcess.close();
		p.destroy();
	}

	/**
	 * Scans /proc/mounts and returns the third space-separated field, the file system type, of the
	 * first line containing location; for a line "/dev/block/x /system ext4 ro 0 0" it returns
	 * ext4. Throws RuntimeException when no line matches or the read fails.
	 */
	private String getFileSystem(String location)
	{
		DataInputStream dis = null;
		BufferedReader br = null;

		try
		{
			dis = new DataInputStream(new FileInputStream(new File("/proc/mounts")));
			br = new BufferedReader(new InputStreamReader(dis));
			String line;
			while ((line = br.readLine()) != null)
			{
				// A plain substring test, so the first line containing the text anywhere, in the
				// device, mount point or options, is the one used.
				if (line.contains(location))
				{
					br.close();
					Log.i("filesystem", line.split(" ")[2]);
					return line.split(" ")[2];
				}
			}
			br.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			br.close();
		}
		catch (Exception e)
		{
		}
		throw new RuntimeException();
	}

	/**
	 * Same scan as getFileSystem but returns the first field, the mounted device, and also throws
	 * RuntimeException when nothing matches.
	 */
	private String getMountLocation(String location) throws RuntimeException
	{
		DataInputStream dis = null;
		BufferedReader br = null;
		String line;

		try
		{
			dis = new DataInputStream(new FileInputStream(new File("/proc/mounts")));
			br = new BufferedReader(new InputStreamReader(dis));

			while ((line = br.readLine()) != null)
			{
				if (line.contains(location))
				{
					br.close();
					Log.i("mountLocation", line.split(" ")[0]);
					return line.split(" ")[0];
				}
			}
			br.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			br.close();
		}
		catch (Exception e)
		{
		}
		throw new RuntimeException();
	}

	/**
	 * Copies a file or a directory tree recursively; each directory is created with mkdir before
	 * its children, so parents always exist when recursion reaches them.
	 */
	private void copyDirectory(File sourceLocation, File targetLocation)
			throws IOException
	{

		if (sourceLocation.isDirectory())
		{
			if (!targetLocation.exists())
			{
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (String child : children)
			{
				copyDirectory(new File(sourceLocation, child),
						new File(targetLocation, child));
			}
		}
		else
		{

			FileInputStream in = new FileInputStream(sourceLocation);

			FileOutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from input stream to output stream
			byte[] buf = new byte[65536];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}

	// Quotes a value for the shell so that no part of it is interpreted
	private static String shellQuote(String value)
	{
		// Wraps the value in single quotes and turns each embedded quote into '\'' so it closes,
		// escapes and reopens; it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Starts a separate su process for each copy, runs cat with a redirect that creates or
	 * truncates the target as root, then waits, so the copy is done when cp returns.
	 */
	private void cp(Process suProcess, File source, File target) throws IOException
	{
		suProcess = Runtime.getRuntime().exec("su");

		DataOutputStream toProcess = new DataOutputStream(suProcess.getOutputStream());
		toProcess.writeBytes("cat " + shellQuote(source.getPath()) + " > " + shellQuote(target.getPath()) + "\n");
		toProcess.flush();
		toProcess.writeBytes("exit\n");
		toProcess.flush();
		toProcess.close();

		try
		{
			suProcess.waitFor();
		}
		catch (InterruptedException e)
		{
		}
		suProcess.destroy();
	}

	/**
	 * Returns true when it deletes file. A zip containing the first frame name written by the
	 * generators counts as generated and is deleted; otherwise file is compared with every other
	 * entry in the animations directory.
	 */
	private boolean preventDuplicates(File file)
	{
		try
		{
			ZipFile zip = new ZipFile(file);
			if (zip.getEntry("part0/customBootAnimationShuffle_00000.jpg") != null || zip.getEntry("part0/customBootAnimationShuffle_00000.png") != null)
			{
				file.delete();
				zip.close();
				return true;
			}
			else
				zip.close();
		}
		catch (Exception e)
		{
		}

		File[] files = module.getAnimations().listFiles();
		if (files != null)
		{
			for (File aFile : files)
			{
				// Skips the file itself, matched by name.
				if (file.getName().equals(aFile.getName()))
					continue;

				// Lengths are compared first so MD5 digests are only computed for files of equal
				// size.
				if (file.length() == aFile.length())
				{
					if (Arrays.equals(Module.getMD5(file), Module.getMD5(aFile)))
					{
						file.delete();
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Dispatches on option: photo and text build a new zip, all picks any zip in the animations
	 * directory, multi picks from the saved list, single uses the saved name; any other value
	 * returns null.
	 */
	private File getRandomAnimation()
	{
		if (option.equals("photo"))
			return createCustomPhotoAnimation();
		else if (option.equals("text"))
			return createCustomTextAnimation();
		File[] files = bootAnimations.listFiles();
		if (files == null)
			return null;
		LinkedList<File> animations = new LinkedList<File>();

		for (File file : files)
		{
			if (file.isFile() && file.getName().endsWith(".zip"))
				animations.add(file);
		}

		if (animations.size() < 1)
			return null;

		if (option.equals("all"))
		{
			// floor(random * size) gives an index from 0 to size-1; with 4 zips and random 0.6 it
			// picks index 2.
			return animations.get((int) Math.floor(Math.random() * animations.size()));
		}
		else if (option.equals("multi"))
		{
			// Names no longer on disk are dropped first, so the pick only lands on existing files;
			// an empty list splits to one empty name, which resolves to the directory and fails
			// the later isFile check.
			fixMulti();
			String[] multi = settings.getString("multi", "").split("/");
			return new File(module.getAnimations(), multi[(int) Math.floor(Math.random() * multi.length)]);
		}
		else if (option.equals("single"))
		{
			// The saved selection has no extension, so .zip is appended.
			return new File(module.getAnimations(), settings.getString("singleSelection", "") + ".zip");
		}
		return null;
	}

	/**
	 * Rewrites the slash-separated multi preference keeping only names present in the animations
	 * directory, so "a.zip/b.zip/c.zip" with b.zip gone becomes "a.zip/c.zip".
	 */
	private void fixMulti()
	{
		String[] multi = settings.getString("multi", "").split("/");
		File[] files = bootAnimations.listFiles();
		LinkedList<String> list = new LinkedList<String>();

		for (File file : files)
		{
			list.add(file.getName());
		}

		for (int i = 0; i < multi.length; i++)
		{
			if (!list.contains(multi[i]))
				multi[i] = "";
		}

		SharedPreferences.Editor e = settings.edit();
		String newMulti = "";
		for (String m : multi)
			if (!"".equals(m))
				newMulti = newMulti + m + "/";

		// Removes the trailing slash left by the loop; an empty result stays empty.
		newMulti = "".equals(newMulti) ? newMulti : newMulti.substring(0, newMulti.length() - 1);
		e.putString("multi", newMulti);
		e.commit();
	}

	private void toast(final String msg)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/* =============================
	 * Custom Text Boot Animation
	 * 
	 */

	private File createCustomTextAnimation()
	{
		// Builds a 90-frame looping animation of the text scrolling right to left, with fixed or
		// random colours.
		String text = settings.getString("textText", "");
		int textColor = Color.WHITE;
		int backgroundColor = Color.BLACK;

		if (settings.getBoolean("textRandomColors", false))
		{
			textColor = Color.rgb((int) Math.floor(Math.random() * 256), (int) Math.floor(Math.random() * 256), (int) Math.floor(Math.random() * 256));
			backgroundColor = Color.rgb((int) Math.floor(Math.random() * 256), (int) Math.floor(Math.random() * 256), (int) Math.floor(Math.random() * 256));
		}
		else
		{
			textColor = settings.getInt("textColor", Color.WHITE);
			backgroundColor = settings.getInt("textBackground", Color.BLACK);
		}
		int textSize = settings.getInt("textSize", 50);

		// Progress notification id 2; its maximum is changed to 101 and then steps + 1 as frames
		// are written.
		NotificationCompat.Builder n = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
				.setOngoing(true)
				.setProgress(91, 0, false)
				.setSmallIcon(R.drawable.icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, NewGui.class), 0))
				.setContentTitle("Boot Animation Shuffle")
				.setContentText("Generating Boot Animation text...");
		notificationManager.notify(2, n.build());

		// Deleting and recreating the working directory ensures no frames or zip from an earlier
		// run remain.
		Module.deleteFile(customFile);
		customFile.mkdirs();
		ZipOutputStream zip = null;
		try
		{
			zip = new ZipOutputStream(new FileOutputStream(customFileZip));
		}
		catch (Exception e)
		{
		}
		// Stored entries need their size and CRC set before putNextEntry, which bitmapToZipEntry
		// and stringToZipEntry both do.
		zip.setMethod(ZipOutputStream.STORED);

		try
		{
			int screenWidth = module.getScreenWidth(context);
			int screenHeight = module.getScreenHeight(context);
			Log.i("screen size", screenWidth + " " + screenHeight);
			// In the boot animation desc.txt format the first line is width, height and frame
			// rate, and "p 0 0 part0" plays part0 with count 0, which loops until boot finishes,
			// and no pause.
			String str = screenWidth + " " + screenHeight + " " + FRAME_RATE + "\n" + "p 0 0 part0\n";
			stringToZipEntry(str, "desc.txt", zip);

			n.setProgress(101, 1, false);
			notificationManager.notify(2, n.build());

			Bitmap b = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			Paint p = new Paint();
			p.setColor(textColor);
			p.setTextSize(textSize);

			// Random baseline between textSize and screenHeight - textSize; with height 800 and
			// size 50 it falls in 50 to 799.
			float y = (float) Math.floor(Math.random() * (screenHeight - 2 * textSize)) + textSize;
			float steps = 90;
			for (int i = 0; i < steps; i++)
			{
				c.drawColor(backgroundColor);
				// Two copies a screen width apart make the text wrap as it scrolls; with width 720
				// at frame 45 they are drawn at x 360 and -360.
				c.drawText(text, screenWidth * (1 - i / steps), y, p);
				c.drawText(text, screenWidth * (1 - i / steps) - screenWidth, y, p);
				// Keeps the last five digits, so frame 7 becomes 00007 and names sort in frame
				// order.
				String frame = "00000" + i;
				bitmapToZipEntry(b, 100, "part0/customBootAnimationShuffle_" + frame.substring(frame.length() - 5) + ".jpg", zip);
				n.setProgress((int) steps + 1, i + 1, false);
				notificationManager.notify(2, n.build());
			}
			zip.close();
		}
		catch (IOException ignored)
		{
			// On a write failure the notifications are cancelled and null is returned, which
			// randomize reports as no valid animation.
			notificationManager.cancelAll();
			return null;
		}
		notificationManager.cancelAll();

		return customFileZip;
	}

	/* =============================
	 * Custom Photo Boot Animation
	 * 
	 */

	private File createCustomPhotoAnimation()
	{
		// photoFrames is the number of transition frames generated per photo.
		int photoTransition = settings.getInt("photoFrames", 10);
		float photoPause = settings.getFloat("photoPause", 1.0f);
		photoQuality = settings.getInt("photoQuality", 20);
		int count = 0;

		NotificationCompat.Builder n = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID)
				.setOngoing(true)
				.setProgress(photoCount * photoTransition + 1, 0, false)
				.setSmallIcon(R.drawable.icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setContentTitle("Boot Animation Shuffle")
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, NewGui.class), 0))
				.setContentText("Generating Boot Animation from gallery...");
		notificationManager.notify(2, n.build());

		Module.deleteFile(customFile);
		customFile.mkdirs();
		String imagePath = null;

		String[] proj =
				{
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA
				};
		// Queries every image in external media for its name and file path; empty selection and
		// sort order add no filter.
		Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "", null, "");
		Set<Integer> set = new HashSet<Integer>(photoCount);

		int photos = imageCursor.getCount();
		// Collects photoCount distinct random row indexes; the set drops repeats, and the loop
		// ends because there are at least photoCount rows.
		if (photos >= photoCount)
		{

			while (set.size() < photoCount)
			{
				set.add((int) Math.floor(Math.random() * photos));
			}
		}
		else
		{
			n.setAutoCancel(true)
					.setContentText("ERROR: Not enough photos found...")
					.setOngoing(false)
					.setProgress(0, 0, false);
			notificationManager.notify(2, n.build());
			imageCursor.close();
			return null;
		}

		// Walks every row with count as the row index and decodes only rows whose index was
		// chosen.
		if (imageCursor.moveToFirst())
		{
			String fileName;
			int fileNameColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			int fileDataColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
			Display display = ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int w = display.getWidth();
			int h = display.getHeight();

			customFileZip.delete();
			ZipOutputStream zip = null;
			try
			{
				zip = new ZipOutputStream(new FileOutputStream(customFileZip));
			}
			catch (Exception ignored)
			{
			}
			zip.setMethod(ZipOutputStream.STORED);

			try
			{
				// Each of the 15 iterations lists every photo part once with count 1 and a pause
				// of photoPause * 20 frames, so 1.5 seconds gives 30.
				String str = w + " " + h + " " + FRAME_RATE + "\n";
				for (int j = 0; j < PHOTO_ITERATIONS; j++)
					for (int i = 0; i < photoCount; i++)
					{
						str += "p 1 " + (int) (photoPause * FRAME_RATE) + " part" + i + "\n";
					}
				stringToZipEntry(str, "desc.txt", zip);
			}
			catch (IOException ignored)
			{
				imageCursor.close();
				notificationManager.cancelAll();
				return null;
			}

			n.setProgress(photoCount * photoTransition + 1, 1, false);
			notificationManager.notify(2, n.build());

			// The first canvas is black, so the first transition comes in from black.
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Bitmap a;
			Canvas aC;
			aC = new Canvas(b);
			aC.drawColor(Color.BLACK);
			int f = 0;
			do
			{
				if (set.contains(count++))
				{
					fileName = imageCursor.getString(fileNameColumn);
					imagePath = imageCursor.getString(fileDataColumn);

					try
					{
						a = BitmapFactory.decodeFile(imagePath);

						float pw = a.getWidth(), ph = a.getHeight();
						// Scales to fit while keeping aspect ratio: a 2000x1000 photo on a
						// 720x1280 screen becomes 720x360, then is centred on black.
						if (pw > w)
						{
							ph = ph * (w / pw);
							pw = w;
						}
						if (ph > h)
						{
							pw = pw * (h / ph);
							ph = h;
						}
						a = Bitmap.createScaledBitmap(a, (int) pw, (int) ph, false);
						Bitmap aT = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
						aC = new Canvas(aT);
						aC.drawColor(Color.BLACK);
						aC.drawBitmap(a, (w - pw) / 2, (h - ph) / 2, null);
						a.recycle();
						System.gc();
						// Frames for this photo are numbered from f; afterwards the previous image
						// is recycled and the new one becomes the start of the next transition.
						createTransformation(b, aT, zip, f, photoTransition, n);
						b.recycle();
						f = f + photoTransition;
						b = aT;
					}
					catch (Exception e)
					{
						// A photo that fails to load or scale is logged and skipped; f is not
						// advanced, so the next photo takes that part number.
						Log.println(Log.ERROR, "imageprint", " nameColumn=" + fileName + " Error: " + e.getMessage());
					}
					Log.i("ListingImages",
							f / (double) photoTransition / photoCount + "% complete");
				}
			} while (imageCursor.moveToNext());

			try
			{
				zip.close();
			}
			catch (IOException e)
			{
				Log.w("randomize", e.getMessage());
			}
			imageCursor.close();
		}

		notificationManager.cancelAll();
		notificationManager.cancel(2);

		return customFileZip;
	}

	/**
	 * Writes transitionImages frames numbered f to f + transitionImages - 1, each blending from
	 * into to by step (i + 1 - f) of transitionImages according to transitionType.
	 */
	private void createTransformation(Bitmap from, Bitmap to, ZipOutputStream zip, int f, int transitionImages, NotificationCompat.Builder n) throws IOException
	{
		Bitmap realBitmap = Bitmap.createBitmap(from.getWidth(), from.getHeight(), Bitmap.Config.RGB_565);
		Canvas realCanvas = new Canvas(realBitmap);
		realCanvas.drawBitmap(from, new Matrix(), new Paint());
		for (int i = f; i < f + transitionImages; i++)
		{
			Matrix m = new Matrix();
			Paint p = new Paint();
			if (transitionType.equals("fade"))
			{
				realCanvas.drawBitmap(from, m, p);
				// Fade raises the new image's alpha each step; with 10 frames, step 3 gives 255 *
				// 3 / 10 = 76.
				p.setAlpha((int) (255 * (float) (i + 1 - f) / transitionImages));
				realCanvas.drawBitmap(to, m, p);
			}
			else if (transitionType.equals("slide"))
			{
				realCanvas.drawBitmap(to, m, p);
				// Slide draws the new image underneath and shifts the old one right by step *
				// width / frames, until it is fully off screen at the last step.
				m.setTranslate((i + 1 - f) * realCanvas.getWidth() / transitionImages, 0);
				realCanvas.drawBitmap(from, m, p);
			}
			else if (transitionType.equals("swoop"))
			{
				realCanvas.drawBitmap(from, m, p);
				// Swoop scales the new image by step / frames and offsets it by width / 2 - step *
				// width / (2 * frames), so it grows out from the centre to full size.
				m.setTranslate((-1 * (i + 1 - f) * realCanvas.getWidth()) / (2f * transitionImages) + realCanvas.getWidth() / 2f, (-1 * (i + 1 - f) * realCanvas.getHeight()) / (2f * transitionImages) + realCanvas.getHeight() / 2f);
				m.preScale(((i + 1 - f) / (float) transitionImages), ((i + 1 - f) / (float) transitionImages));
				realCanvas.drawBitmap(to, m, p);
			}
			else if (transitionType.equals("rotate"))
			{
				realCanvas.drawBitmap(from, m, p);
				// Rotate turns the new image about the top-left corner from -90 degrees toward 0.
				m.setRotate(-90 + 90f * (i + 1 - f) / transitionImages);
				realCanvas.drawBitmap(to, m, p);
			}
			String frame = "00000" + i;
			// Because f advances by transitionImages per photo, f / transitionImages is that
			// photo's index and its part folder.
			bitmapToZipEntry(realBitmap, photoQuality, "part" + f / transitionImages + "/customBootAnimationShuffle_" + frame.substring(frame.length() - 5) + ".jpg", zip);
			n.setProgress(photoCount * transitionImages + 1, i, false);
			notificationManager.notify(2, n.build());
		}
	}

	/**
	 * JPEG-compresses the bitmap into temp, reads it once to compute the CRC and again to copy it,
	 * as a stored entry needs its CRC and sizes before the data is written.
	 */
	private void bitmapToZipEntry(Bitmap b, int quality, String name, ZipOutputStream zip) throws IOException
	{
		temp.delete();//make sure temp is not there	

		FileOutputStream out = new FileOutputStream(temp);
		b.compress(Bitmap.CompressFormat.JPEG, quality, out);
		out.close();

		FileInputStream fis = new FileInputStream(temp);
		CRC32 crc = new CRC32();
		int len;
		byte[] buffer = new byte[65536];

		while ((len = fis.read(buffer)) > 0)
		{
			crc.update(buffer, 0, len);
		}
		fis.close();
		fis = new FileInputStream(temp);

		ZipEntry entry = new ZipEntry(name);
		entry.setCrc(crc.getValue());
		entry.setCompressedSize(temp.length());
		entry.setSize(temp.length());
		entry.setMethod(ZipOutputStream.STORED);
		zip.putNextEntry(entry);

		while ((len = fis.read(buffer)) > 0)
		{
			zip.write(buffer, 0, len);
		}
		zip.closeEntry();
		fis.close();

		temp.delete();
	}

	/**
	 * Stores the string's bytes in the platform default charset as an uncompressed entry, with CRC
	 * and sizes computed from those same bytes.
	 */
	private void stringToZipEntry(String str, String name, ZipOutputStream zip) throws IOException
	{
		ZipEntry entry = new ZipEntry(name);
		CRC32 crc = new CRC32();
		crc.update(str.getBytes());
		entry.setCrc(crc.getValue());
		entry.setCompressedSize(str.getBytes().length);
		entry.setSize(str.getBytes().length);
		entry.setMethod(ZipOutputStream.STORED);
		zip.putNextEntry(entry);
		zip.write(str.getBytes());
		zip.closeEntry();
	}

	/**
	 * Returns null so the service cannot be bound and is only started with intents.
	 */
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
