/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast carrying filename, playlist id
 * or status extras. Load, expand and save record a PlaylistStatus in a field and in private shared
 * preferences, so other components can check progress through the static readStatus helpers
 * without binding to the service. The static loadedPlaylist passes results between steps: a
 * successful load or expansion stores its playlist there, and a later expand or save reads it.
 * Cancellation skips the queue: onStartCommand sets volatile flags on the main thread while
 * onHandleIntent may still be working.
 */
package com.fenneto.bestcarsound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
	Handles asynchronous loading, expanding, and saving of playlists.
*/
public class PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name below starts with this prefix, and getActionPrefix() returns
	 * it.
	 */
	private static final String ACTION_PREFIX = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.";
	private static final String ACTION_LOAD = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager.broadcast.ERROR";
	/**
	 * Extras use their own namespace; EXTRA_FILENAME appears both in requests and in outgoing
	 * broadcasts, and EXTRA_STATUS always holds a PlaylistStatus name().
	 */
	private static final String EXTRA_FILENAME = "com.fenneto.bestcarsound.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenneto.bestcarsound.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.fenneto.bestcarsound.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenneto.bestcarsound.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenneto.bestcarsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * One preferences file links setStatus(), which writes it on the worker thread, to the static
	 * readStatus(), which any ContextWrapper can call.
	 */
	private static final String PREF_NAME = "com.fenneto.bestcarsound.Audioplayer_1590776723_87eeb20502.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts as UNKNOWN for each service instance; volatile because onDestroy() reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The most recently loaded or expanded playlist.
	private static Playlist loadedPlaylist = null;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after a load and before
	 * an expansion; nothing here clears it for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, and read from the main thread by onStartCommand() and
	 * onDestroy() to cancel whatever is in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public PlaylistManager()
	{
		// The name given to IntentService's worker thread.
		super("Audioplayer_1590776723_87eeb20502_PlaylistManager");
	}

	/**
	 * Lets other classes seed the playlist that a later EXPAND or SAVE works on.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// LocalBroadcastManager delivers only to receivers registered inside this app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel the loader unless a save is in progress; always cancel the expander.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here on the main thread, since onHandleIntent() runs intents one by
		// one and a CANCEL would otherwise wait behind the job it is meant to stop.
		String action = "";
		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is queued here for onHandleIntent() on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding() is
				// true as soon as the job starts.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Max age defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A missing or empty filename gives ERROR_LOADING and an error broadcast with only
				// the status extra, because broadcastError() skips null values.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// loadPlaylist() leaves the status at LOADING when the loader is cancelled, so the
				// final CANCELLED_LOADING status is set here, after any of the three cancel
				// sources.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// The broadcast carries whatever status loadPlaylist() left: NOT_FOUND, STALE,
					// or ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
				else
				{
					// Besides broadcasting, this stores the playlist as loadedPlaylist for later
					// EXPAND or SAVE intents.
					broadcastPlaylistLoaded(filename, playlist);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The compact source is whatever loadedPlaylist holds now, from an earlier load,
				// expansion or setLoadedPlaylist().
				Playlist compactPlaylist = loadedPlaylist, expandedPlaylist = null;
				if (compactPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = compactPlaylist.id;
				// Resource ids default to 0 when the extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the extra set to true; with no
				// filename extra at all the check passes, and savePlaylist() then reports
				// ERROR_SAVING for the null name.
				boolean saveAfterExpanding = !"".equals(filename);
				saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						// A fresh expander replaces the field, so a CANCEL arriving during
						// expand() reaches this one.
						playlistExpander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
						if (playlistExpander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Playback state comes from the compact playlist; only the track lists come
							// from the resource arrays.
							playlistExpander.currentIndex = compactPlaylist.currentIndex;
							playlistExpander.shuffle = compactPlaylist.shuffle;
							playlistExpander.repeat = compactPlaylist.repeat;
							playlistExpander.position = compactPlaylist.position;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getResult();
						}
					}
				}
				// Cancellation wins over a null result, so a cancelled run reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					// AudioService is given the expanded playlist, which
					// broadcastPlaylistExpanded() also makes the new loadedPlaylist.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(filename, expandedPlaylist);
					if (saveAfterExpanding)
					{
						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING, and a second broadcast follows.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds when this intent is reached, for example the
				// result of a preceding EXPAND.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Note that the playlist loader or expander will have been cancelled immediately by onStartCommand(), so this code just returns.
				return;
			}
		}
	}

	/**
	 * Returns a playlist only if the file is fresh enough. Otherwise it returns null with status
	 * NOT_FOUND, STALE or ERROR_LOADING (also when the loader reported failure), or with status
	 * unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		long currentTimeMillis, ageMillis;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load() so age is measured from when the read began.
				currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				ageMillis = currentTimeMillis - playlistLoader.timestamp;
				// Example with the default one-day limit: now 100,000,000 and file timestamp
				// 10,000,000 give age 90,000,000, above 86,400,000, so STALE. A max age of 0 or
				// less accepts any age; a timestamp later than now gives a negative age, which
				// counts as STALE unless the limit is disabled.
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
				{
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent() sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so catching it first is what
				// separates NOT_FOUND from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the write and ends at ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field; while status is SAVING, onDestroy() leaves it
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, /*playlistId*/null);
				return;
			}
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, /*playlistId*/null);
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus() in any component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings;
		SharedPreferences.Editor preferenceEditor;
		settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			preferenceEditor = settings.edit();
			if (preferenceEditor != null)
			{
				preferenceEditor.putString(key, status.name());
				preferenceEditor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		SharedPreferences settings;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		settings = wrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS))
		{
			// Present only after setStatus() has run at least once; otherwise UNKNOWN is returned.
			status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component makes startService() deliver this intent to PlaylistManager.
		Intent intent = new Intent(ACTION_LOAD, /*Uri*/null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent;
		intent = new Intent();
		if (intent != null)
		{
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent;
		intent = new Intent();
		if (intent != null)
		{
			intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent intent = null;
		if (playlist != null)
		{
			intent = new Intent();
			if (intent != null)
			{
				intent.setAction(ACTION_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Storing here makes the broadcast and the loadedPlaylist update happen together;
				// a null playlist sends nothing and leaves loadedPlaylist unchanged.
				loadedPlaylist = playlist;
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intent);
			}
		}
	}

	private void broadcastPlaylistExpanded(String filename, Playlist playlist)
	{
		Intent intent = null;
		if (playlist != null)
		{
			intent = new Intent();
			if (intent != null)
			{
				intent.setAction(ACTION_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = playlist;
				// Unlike the loaded broadcast, this one carries only the playlist id and no
				// filename.
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intent);
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; filename and playlist id are added only when
		// non-null, so receivers must allow for their absence.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix()
	{
		// Receivers can use this to match the action names this service uses.
		return ACTION_PREFIX;
	}
}
