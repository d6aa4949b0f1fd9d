/*
 * Feeds three asynchronous sources into one adapter: PlaylistManager's playlist broadcasts, the
 * bound AudioCacheService, and that service's status callback. onCreate builds the adapter first,
 * then registers the receiver and binds the service, and only then requests the load. That order
 * means no callback finds the adapter null and the load's answer cannot be missed. Each callback
 * simply refreshes the whole list.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The launcher: the current playlist's tracks in a grid, each with its cache status. It loads the
 * playlist, or on the first run expands a new one from the shipped arrays and saves it, and binds
 * the cache service. A tap on a track downloads it.
 */
public class MainActivity extends Activity {

    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";

    private Playlist playlist;
    private AudioCacheService cacheService;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On NOT_LOADED, an empty playlist with id "main" and the app name as title becomes
            // current right away. An expansion from the resource arrays into PLAYLIST_FILE is also
            // started, and a later broadcast then takes the refresh path below.
            if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Playlist.Expander expander = new Playlist.Expander("main", new ArrayList<Playlist.Track>());
                expander.title = getString(R.string.app_name);
                PlaylistManager.setCurrentPlaylist(expander.build());
                startService(PlaylistManager.createExpandIntent(MainActivity.this,
                    R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                    R.array.playlist_track_types, PLAYLIST_FILE));
                return;
            }
            // For LOADED and EXPANDED the playlist is read from PlaylistManager, not from the
            // Intent.
            playlist = PlaylistManager.getCurrentPlaylist();
            adapter.notifyDataSetChanged();
        }
    };

    private final StatusListener.StatusCallback statusCallback = new StatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            // The adapter may only be touched on the main thread, so the refresh is posted there
            // whatever thread reports the change.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for a binder from the same process, which is what LocalBinder
            // provides.
            cacheService = ((LocalBinder<AudioCacheService>)binder).getService();
            // The cache is switched before the listener is set, then the list is refreshed so rows
            // show statuses now that the service is there.
            cacheService.switchCache(CACHE_FILE, true);
            cacheService.setStatusListener(statusCallback);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service reconnects, rows show no status and taps do nothing.
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        this.adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // An anonymous subclass is needed because ViewHolder is abstract; each row is a
                // bare TextView.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Declared final so the click listener can capture it. position is valid because
                // getItemCount returns 0 while playlist is null.
                final Playlist.Track track = playlist.tracks.get(position);
                ((TextView)holder.itemView).setText(track.title + "\n"
                    + (cacheService != null ? cacheService.getItem(track.file).status.name() : ""));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (cacheService != null) {
                            // Taps made before the service is bound are ignored.
                            cacheService.downloadWithoutOverwrite(track.file);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return playlist != null ? playlist.tracks.size() : 0;
            }
        };
        recyclerView.setAdapter(this.adapter);
        setContentView(recyclerView);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is requested, so the load's broadcast cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        // The listener is cleared before unbinding, so the service stops calling back into this
        // finished activity.
        if (this.cacheService != null) {
            this.cacheService.setStatusListener(null);
        }
        unbindService(this.cacheConnection);
        super.onDestroy();
    }
}
