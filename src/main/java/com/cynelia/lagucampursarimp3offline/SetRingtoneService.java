/*
 * Runs one request at a time on the IntentService worker thread. The track is opened from assets,
 * from the audio cache or through the content resolver, and is copied to the public folder for its
 * sound type. The copy replaces any earlier MediaStore row for the same path and is set as the
 * system default for that type. The action sent back starts as ERROR and becomes RINGTONE_SET only
 * when every step succeeds.
 */
package com.cynelia.lagucampursarimp3offline;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied to
 * the matching shared folder of external storage, added to the MediaStore as that kind of sound
 * and set as the default of its RingtoneManager type. The result goes out as a local RINGTONE_SET
 * or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
	public static final String AUDIO_ITEM =
			"com.cynelia.lagucampursarimp3offline.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER =
			"com.cynelia.lagucampursarimp3offline.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE =
			"com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET =
			"com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR =
			"com.cynelia.lagucampursarimp3offline.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	/**
	 * Runs on the worker thread. Any failure to read, copy, add or set the track ends in ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A request without a type is handled as a ringtone.
		int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// Starts as ERROR, so an exception, or an insert that returns no uri, still sends a
		// result.
		String action = ERROR;
		try
		{
			File soundFile = copyToSoundFolder(audioItem, folder, ringtoneType);
			Uri soundUri = addToMediaStore(soundFile, audioItem.title, ringtoneType);
			if (soundUri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
				action = RINGTONE_SET;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			// WRITE_SETTINGS or the storage permission was withdrawn after the screen checked.
			e.printStackTrace();
		}

		Intent resultIntent = new Intent(action);
		// The default category is added so that receivers whose filters are built with it match
		// the broadcast.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A local broadcast, so it reaches only receivers in this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * Copies the track under its own file name to Ringtones, Notifications or Alarms, replacing an
	 * earlier copy.
	 */
	private File copyToSoundFolder(AudioItem audioItem, String folder, int ringtoneType)
			throws IOException
	{
		String directory;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				directory = Environment.DIRECTORY_ALARMS;
				break;
			}
			// TYPE_RINGTONE and any other value both go to the ringtone folder.
			default:
			{
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			}
		}

		File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
		// The result of mkdirs is not checked; a folder that cannot be made shows up as an
		// IOException when the file is opened.
		soundFolder.mkdirs();
		// The copy is named after the last path segment of the track's uri, so two tracks with the
		// same file name overwrite each other's copy.
		File soundFile = new File(soundFolder, Uri.parse(audioItem.uri).getLastPathSegment());

		InputStream in = openTrack(audioItem, folder);
		try
		{
			// FileOutputStream truncates an existing file, which is how an earlier copy gets
			// replaced.
			OutputStream out = new FileOutputStream(soundFile);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}

		return soundFile;
	}

	/**
	 * Assets are read as folder/uri, or as the uri alone when there is no folder, the way the
	 * screens open them. Remote tracks are read from their copy in the audio cache; local URIs
	 * through the content resolver.
	 */
	private InputStream openTrack(AudioItem audioItem, String folder) throws IOException
	{
		if (audioItem.isAsset())
		{
			String assetFile = audioItem.uri;
			// An empty folder string is handled like a missing one, so the uri is opened from the
			// asset root.
			if (folder != null && folder.length() > 0)
			{
				assetFile = folder + "/" + assetFile;
			}
			return getAssets().open(assetFile);
		}

		if (audioItem.isRemote())
		{
			String cachePath = getCachePath(audioItem.uri);
			if (cachePath == null)
			{
				throw new FileNotFoundException("Not in the audio cache: " + audioItem.uri);
			}
			return new FileInputStream(cachePath);
		}

		// Anything that is neither an asset nor remote is taken to be a content or file URI.
		return getContentResolver().openInputStream(Uri.parse(audioItem.uri));
	}

	/**
	 * Binds the audio cache for the path of the url's cached file. Returns null when the cache
	 * does not answer within ten seconds or holds no complete copy of the url. The binding is answered on the
	 * main thread, so this must run on the worker thread.
	 */
	private String getCachePath(String url)
	{
		final CountDownLatch connected = new CountDownLatch(1);
		// A one-element array, because the anonymous connection can only assign through an
		// effectively final variable.
		final AudioCacheService[] cacheService = new AudioCacheService[1];
		ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				if (service instanceof ServiceBinder)
				{
					cacheService[0] = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				}
				// Counts down even when the binder is not a ServiceBinder, so the wait ends at
				// once and the cache path comes back null.
				connected.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};

		String cachePath = null;
		if (bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE))
		{
			try
			{
				// The return value is ignored: after a timeout the service slot is still null, and
				// the method returns null. The latch also makes the slot written on the main
				// thread visible here. Called on the main thread, the wait would always time out,
				// since the connection callback could not run until it ended.
				connected.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so that the IntentService thread can still see it.
				Thread.currentThread().interrupt();
			}

			AudioCacheService cache = cacheService[0];
			if (cache != null && cache.isCached(url))
			{
				cachePath = cache.getCachePath(url);
			}
			// Unbinds only after a successful bind, and only once the path has been read.
			unbindService(cacheConnection);
		}
		return cachePath;
	}

	/**
	 * Adds the copy to the MediaStore as a sound of the given type only. A row left for the same
	 * path by an earlier copy is removed first, so the path is listed once.
	 */
	private Uri addToMediaStore(File soundFile, String title, int ringtoneType)
	{
		String path = soundFile.getAbsolutePath();
		String fileName = soundFile.getName();
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		// Falls back to the file name when the track has no title.
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		// Marks the copy as not music, so it is flagged only as the chosen kind of sound.
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Picks the MediaStore audio table for the storage volume the path lies on.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// The earlier row is deleted first, so the insert below leaves a single row for this path.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		// insert may return null, which makes onHandleIntent send ERROR.
		return getContentResolver().insert(contentUri, values);
	}
}
