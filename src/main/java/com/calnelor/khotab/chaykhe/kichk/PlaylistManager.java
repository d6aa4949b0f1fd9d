/*
 * Loads, expands and saves playlists on one background queue, handling one request at a time.
 * Callers build intents with the static create methods and start the service. onHandleIntent
 * dispatches on the action, while a CANCEL intent is acted on earlier, in onStartCommand, by
 * flagging whichever loader or expander is running. The resulting playlist is kept in a static
 * field, so later EXPAND and SAVE requests work from it. Every step records its status in a field
 * and in shared preferences before sending a local broadcast.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.calnelor.khotab.chaykhe.kichk.Playlist.Expander.ExpanderState;
import com.calnelor.khotab.chaykhe.kichk.Playlist.Loader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. Status is also written to shared
 * preferences so the static isLoading/isExpanding/isSaving checks can read it without a service
 * instance. Results go out as local broadcasts whose action is getActionPrefix() plus a suffix
 * below.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Request actions. onHandleIntent compares them with equals, so an intent carrying any other
	 * action does nothing.
	 */
	private static final String ACTION_LOAD = "com.calnelor.khotab.chaykhe.kichk.Audioplayer_1587232149_6bc779ef96.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.calnelor.khotab.chaykhe.kichk.Audioplayer_1587232149_6bc779ef96.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.calnelor.khotab.chaykhe.kichk.Audioplayer_1587232149_6bc779ef96.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand. The copy that reaches the queue falls into the empty branch at
	 * the end of onHandleIntent.
	 */
	private static final String ACTION_CANCEL = "com.calnelor.khotab.chaykhe.kichk.Audioplayer_1587232149_6bc779ef96.PlaylistManager.action.CANCEL";

	// Appended to the action prefix
	private static final String ACTION_LOADED = "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finishes without a playlist. It carries the status that tells receivers
	 * why.
	 */
	private static final String ACTION_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent only from broadcastSaved, after the write has succeeded.
	 */
	private static final String ACTION_PART_SAVED = "broadcast.PLAYLIST_SAVED";
	/**
	 * Shared by every failure and cancellation. The status extra tells them apart.
	 */
	private static final String ACTION_PART_ERROR = "broadcast.ERROR";

	/**
	 * The FILENAME key is used both in requests and in outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
	 */
	private static final String EXTRA_STATUS = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * createExpandIntent sets this true exactly when it was given a non-null filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file. readStatus and storeStatusPref must both use it with
	 * PREF_KEY_STATUS, or the static checks read nothing.
	 */
	private static final String PREF_KEY = "com.calnelor.khotab.chaykhe.kichk.Audioplayer_1587232149_6bc779ef96.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent has no max-age extra, and
	 * createLoadIntent always sets 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the result outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Assigned in onCreate. The broadcast helpers assume the service has already been created.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand runs on the main thread and onHandleIntent on the worker
	 * thread, and both touch these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and by each save. Cancel and onDestroy therefore act only on the most
	 * recent one.
	 */
	private volatile Playlist.Loader loader;
	/**
	 * Set only by EXPAND and left in place afterward. The cancellation check in LOAD also consults
	 * it.
	 */
	private volatile Playlist.Expander expander;
	/**
	 * Set only when a CANCEL intent arrives.
	 */
	private volatile boolean cancelled;

	public PlaylistManager() {
		// The name passed to super labels the IntentService worker thread.
		super("PlaylistManager");
	}

	// Intent to load playlist
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this class, with the LOAD action and no data URI.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Intent to add the tracks of four string arrays to the current playlist, and to save it to
	// filename after, unless filename is null
	static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, String filename) {
		// Resource ids travel as int extras. Only the filename decides whether a save follows.
		Intent intent = new Intent(ACTION_EXPAND, null, context,
				PlaylistManager.class);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An empty string still sets this true. onHandleIntent filters that case out when it
		// computes save.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, filename != null);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. For
	 * cancelled or failed loads the status is left as it was, normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A fresh Loader goes into the field before load runs, so onStartCommand can mark it
		// cancelled mid-load.
		loader = new Playlist.Loader();
		try {
			// Taken before loading, so time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			// A missing file surfaces as FileNotFoundException and becomes NOT_FOUND below. Any
			// other IOException becomes ERROR_LOADING.
			loader.load(this, filename);
			if (!loader.isCancelled()
					&& (loader.state != LoaderState.FAILED)) {
				long age = now - loader.timestamp;
				// With maxAgeMillis 86400000 and a timestamp 1000 ms old, the age is 1000 and the
				// playlist is fresh. A timestamp later than now gives a negative age, which counts
				// as stale unless the check is off.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					// The Playlist is built from the loader's data. FRESH is stored before
					// AudioService is told about it.
					playlist = new Playlist(loader, this);
					updateStatus(PlaylistStatus.FRESH);
					// Let the AudioService know about the current playlist
					AudioService.onPlaylistLoaded(playlist);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own status.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Opens the same private preferences file that storeStatusPref writes to.
		SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
					status.name()));
		}
		return status;
	}

	/**
	 * Ends with a dot. Receivers must register for this prefix plus the "broadcast." suffix.
	 */
	public static String getActionPrefix() {
		// Request actions share this prefix. For example, prefix + "action.LOAD" equals
		// ACTION_LOAD, and prefix + "broadcast.PLAYLIST_LOADED" is the loaded broadcast.
		return "com.calnelor.khotab.chaykhe.kichk.Audioplayer_1587232149_6bc779ef96.PlaylistManager.";
	}

	// Changes the current playlist to use when expanding and saving
	static void setCurrentPlaylist(Playlist playlist) {
		// Takes effect for the next EXPAND or SAVE request handled. A successful LOAD or EXPAND
		// overwrites it.
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
	 * Only a successful write sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Only a non-null playlist with a non-empty filename reaches the write. Every other input
		// drops to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a Loader, which performs the write. Storing it in the field
			// lets onDestroy see that a save is running.
			loader = new Playlist.Loader(playlist);
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the error status and error broadcast for the failure path
				// only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// playlistId is null, so the error broadcast names at most the filename.
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field is set before the preference, so a broadcastError that follows sends the same
		// status that readers will find.
		this.status = status;
		storeStatusPref(PREF_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_PART_SAVED);
		// Every outgoing intent carries CATEGORY_DEFAULT. A receiver's IntentFilter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatusPref(String key, PlaylistStatus status) {
		// Same file and private mode as readStatus, so the static checks see what is written here.
		SharedPreferences pref = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_PART_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers update the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Current playlist used when expanding and saving
	static Playlist getCurrentPlaylist() {
		// Static, so any component in the process can read it without binding to the service.
		return currentPlaylist;
	}

	// Status
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	//**************************************************************************
	// IntentService methods

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once per instance. Every broadcast goes through this process-local manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// earlier work is still running. The flag is never reset, so anything still queued in this
		// instance reports as cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Marking the loader CANCELLED lets the running load notice and stop. The null
				// check covers the case where no load has started yet.
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Asks the service to stop, which leads to onDestroy below.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING)) {
			loader.state = LoaderState.CANCELLED;
		}
		// Only an expander that is still pending or running is cancelled. A finished one is left
		// alone.
		if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated, so isLoading reports true as
				// soon as this request starts.
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename is rejected before any file access, with
				// ERROR_LOADING and an error broadcast.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading so that a cancel arriving mid-load reports
				// CANCELLED_LOADING, not a result.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()
							+ ACTION_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers calling getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					// The id lets receivers match later EXPANDED or error broadcasts to this
					// playlist.
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()
							+ ACTION_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING for a failed
					// load.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (PlaylistManager.ACTION_EXPAND.equals(action)) {
				String prevPlaylistId = null;
				String saveFilename = null;
				boolean save = false;
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the current playlist. With none set it fails at
				// once.
				Playlist previousPlaylist = currentPlaylist;
				// Checked before anything else, because the expander needs the previous id and
				// tracks.
				if (previousPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept in a local so the error broadcasts after expansion can still name the
				// source playlist.
				prevPlaylistId = previousPlaylist.id;
				// All four array ids are needed. A missing extra gives 0, and getStringArray
				// throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				// With createExpandIntent, a filename "list" gives save true, while null gives
				// save false through the boolean extra.
				saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				save = !"".equals(saveFilename)
						&& intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;

				// A CANCEL that arrived before this point stops the expansion before any resources
				// are read.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylist.id);
					return;
				} else {
					// If getResources returns null, playlist stays null and ERROR_EXPANDING is
					// reported below.
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expand runs, so a CANCEL on the main thread
						// can reach it during expansion.
						expander = new Playlist.Expander(
								previousPlaylist.id,
								previousPlaylist.tracks);
						String[] files = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// Carries the title, shuffle, repeat and position over to the expanded
						// playlist.
						expander.title = previousPlaylist.title;
						expander.shuffle = previousPlaylist.shuffle;
						expander.repeat = previousPlaylist.repeat;
						expander.currentIndex = previousPlaylist.currentIndex;
						// expand takes the four parallel arrays, and build produces a new
						// Playlist. currentPlaylist is replaced only once this succeeds.
						playlist = expander.expand(files, titles,
								descriptions, trackTypes)
								.build();
					}
				}
				// Checked after expand returns, because cancel() may have been called from the
				// main thread while it ran.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylistId);
					return;
				}
				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// Let the AudioService know previous playlist has expanded
					AudioService.onPlaylistExpanded(previousPlaylist);
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()
							+ ACTION_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Updated before sendBroadcast, so receivers that read getCurrentPlaylist get
					// the expanded playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, saveFilename);
					}
				} else {
					// Reached when resources were unavailable or build returned null.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, prevPlaylistId);
				}
			} else if (PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist. A null or empty filename ends
				// in ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist was loaded, expanded or set last. With none,
				// ERROR_SAVING is reported.
				savePlaylist(currentPlaylist, filename);
			} else if (PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is done in onStartCommand
			}
		}
	}

}
