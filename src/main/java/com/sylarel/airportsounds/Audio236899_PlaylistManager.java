/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, chosen by the
 * intent action, and reports each outcome by broadcast. A loaded or expanded playlist is kept in a
 * static field, and SAVE writes whatever that field holds, so a load or expand must come before a
 * save. Every status change is also committed to private shared preferences, which the static
 * query methods read back through any ContextWrapper. A CANCEL intent is handled as soon as it
 * arrives rather than waiting in the queue: it flags the current file operation and expander so
 * the worker reports a cancellation.
 */
package com.sylarel.airportsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio236899_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a service instance. It is set after a successful load or expand and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist	currentPlaylist;

	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy while the worker
	 * reads them in onHandleIntent, hence volatile. cancelled is never reset once a CANCEL
	 * arrives.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile	playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio236899_PlaylistManager()
	{
		super("Audio236899_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a Playlist only when the file reads without failure or cancellation and is fresh
	 * enough. Otherwise it returns null, and the reason is left in status for the caller's
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist p = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			long now, age;

			try
			{
				// The clock is read before loading, so the age is measured from the start of the
				// request, not from after the read.
				now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load returns null without setting a status, so the status stays as
				// the caller left it. A FAILED load returns null with ERROR_LOADING.
				if (!playlistFile.isCancelled() && !(playlistFile.state == Playlist.PlaylistFile.FileState.FAILED))
				{
					age = now - playlistFile.lastModified;
					// With maxAge 86,400,000 (one day) and a file modified 90,000,000 ms earlier,
					// age exceeds maxAge, so the result is STALE and null. A negative age, meaning
					// a timestamp ahead of the clock, is stale too. A maxAge of zero or less skips
					// the check.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						p = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnf)
			{
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers with no service
	 * instance can query it. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs;

		sharedPrefs = cw.getSharedPreferences("com.sylarel.airportsounds.Audio236899.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED, then returns. A null playlist, a
	 * null or empty filename, or a write failure all fall through to ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				DataOutputStream dos = null;
				// WRITING marks the operation as unfinished, which onDestroy checks before marking
				// it cancelled.
				playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
				try
				{
					try
					{
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistFile.write(dos);
						playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
					}
					catch (IOException ioe)
					{
						// FAILED is recorded and the exception rethrown, so the outer catch skips
						// the SAVED broadcast and execution falls through to ERROR_SAVING.
						playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
						throw ioe;
					}
					finally
					{
						if (dos != null)
						{
							// The flush sits in a try whose finally closes the stream, so the file
							// is closed even when flushing throws.
							try
							{
								dos.flush();
							}
							finally
							{
								dos.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					// broadcast this playlist has been saved
					Intent intent = new Intent();
					intent.setAction("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
			else
				return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call right after this sees the new value. The
	 * in-memory field is updated first for broadcastError.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		SharedPreferences sharedPrefs;
		SharedPreferences.Editor editor;

		status = newStatus;
		sharedPrefs = getSharedPreferences("com.sylarel.airportsounds.Audio236899.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which error occurred. The filename
	 * and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			error.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks rely on the persisted status, so they report LOADING, SAVING or EXPANDING while
	 * a job is in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save, with status SAVING, is left alone. Only READING or WRITING becomes
		// CANCELLED, so a finished DONE or FAILED state is kept.
		if (status != PlaylistStatus.SAVING && playlistFile != null && 
				((playlistFile.state == Playlist.PlaylistFile.FileState.READING)
					|| (playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)))
		{
			// mark the unfinished file operation as cancelled
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// Only an expander that has not finished, CREATED or EXPANDING, is cancelled.
		if (expander != null
				&& ((expander.expandState == Playlist.PlaylistExpander.ExpandState.CREATED)
					|| (expander.expandState == Playlist.PlaylistExpander.ExpandState.EXPANDING)))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action, filename, playlistId;
		boolean saveAfterExpanding;
		long maxAge;
		Playlist playlist = null;
		Intent broadcast;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		Resources resources;
		Playlist expandedPlaylist;

		if (intent != null)
		{
			action = intent.getAction();
			if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME");
				// A missing MAX_AGE extra defaults to one day; passing zero or less disables the
				// staleness check.
				maxAge = intent.getLongExtra("com.sylarel.airportsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// load this Playlist
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is rechecked after loading because a CANCEL can arrive on the
					// main thread while the worker is reading.
					if (!cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							// broadcast this Playlist has been loaded
							broadcast = new Intent();
							broadcast.setAction("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
						else
						{
							// broadcast that the Playlist is not loaded
							broadcast = new Intent();
							broadcast.setAction("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra gives the reason, for example STALE, NOT_FOUND or
							// ERROR_LOADING, as set by loadPlaylist.
							broadcast.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// use the current Playlist if it exists
				playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					playlistId = playlist.playlistId;
					// extract the resource IDs
					filesResId = intent.getIntExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.sylarel.airportsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.sylarel.airportsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.sylarel.airportsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME");
					// Saving after expansion is requested only when the flag is true and the
					// filename is not the empty string.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.sylarel.airportsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
					resources = null;
					expandedPlaylist = null;
					// A CANCEL received before this job started is reported here without building
					// an expander.
					if (cancelled)
					{
						// the service has been stopped
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
					}
					else
					{
						resources = (playlist != null ? getResources() : null);
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.description);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// copy the remaining Playlist fields to the expander
								expander.title = playlist.title;
								expander.category = playlist.category;
								expander.location = playlist.location;
								expander.comments = playlist.comments;
								// Builds a new Playlist from four resource string arrays, with the
								// copied header fields, keeping the original playlist ID.
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expander is reported
					// as CANCELLED_EXPANDING even if build produced a result.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast this Playlist has been expanded
						if (expandedPlaylist != null)
						{
							broadcast = new Intent();
							broadcast.setAction("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
							sendBroadcast(broadcast);
						}
						// The save runs in the same job, after the expanded playlist has become
						// current, and reports its own SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so a LOAD must run
					// first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME");
				// Saves the static current playlist; if none exists, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio236899_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so CANCEL acts immediately instead of
		// waiting behind the running job in the worker queue.
		if (intent != null)
		{
			if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				// mark the file operation as cancelled
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				// cancel playlist expansion
				if (expander != null)
					expander.cancel();
				// super.onStartCommand still queues this intent, but onHandleIntent has no work
				// for CANCEL.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
