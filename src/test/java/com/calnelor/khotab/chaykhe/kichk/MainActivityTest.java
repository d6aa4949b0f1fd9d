/*
 * Runs MainActivity under Robolectric to check that it fills a grid with the shipped playlist
 * tracks, writes the playlist file, and starts a FileDownloader when a cell is tapped. It also
 * checks how ColumnGridLayoutManager picks its column count from the screen and the grid's width.
 * setUp hands the activity a real AudioCacheService binder. launch then drains every service the
 * activity started, through TestServices, before the grid is read.
 */
package com.calnelor.khotab.chaykhe.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application application;

    @Before
    public void setUp() {
        // Statics from earlier tests (broadcast manager, cache maps, current playlist) are cleared
        // first so they cannot leak into this one.
        TestServices.reset();
        application = RuntimeEnvironment.getApplication();
        // Robolectric does not start a service on bindService, so the binder of a created
        // AudioCacheService is registered for this intent, and the activity's bind receives it.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, AudioCacheService.class),
            new ComponentName(application, AudioCacheService.class), service.onBind(null));
    }

    private RecyclerView launch(ActivityController<MainActivity> controller) throws Exception {
        // setup drives the activity to resumed. The services it queued, such as loading the
        // playlist, then run on this thread, so the adapter is filled before it is read.
        controller.setup();
        TestServices.runStartedServices();
        // The cast assumes the activity's content view is the RecyclerView itself, as the first
        // child of the content frame.
        return (RecyclerView)((ViewGroup)controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsTheShippedTracksAndDownloadsOnTap() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        RecyclerView grid = launch(first);
        String[] titles = application.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        // startsWith allows the cell to show more text after the title.
        assertTrue(((TextView)grid.getChildAt(0)).getText().toString().startsWith(titles[0]));
        assertTrue(application.getFileStreamPath(MainActivity.PLAYLIST_FILE).exists());

        // launch already drained the queue of started services, so the next started service can
        // only be the one this tap on the second cell starts.
        grid.getChildAt(1).performClick();
        Intent download = shadowOf(application).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The tapped cell has index 1, so the download source must be entry 1 of the files array.
        assertEquals(application.getResources().getStringArray(R.array.playlist_files)[1],
            download.getStringExtra(TestServices.PREFIX + "extra.FROM_URI"));
        first.destroy();

        // With the statics cleared there is no current playlist in memory, yet the second launch
        // must still show every track and leave the stored status FRESH.
        TestServices.reset();
        grid = launch(Robolectric.buildActivity(MainActivity.class));
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(application));
    }

    /**
     * The grid is laid out at the given width before it is attached, so the manager sees that
     * width at attach time. A width of 0 leaves it unmeasured.
     */
    private static RecyclerView grid(Activity activity, int width) {
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        grid.setLayoutParams(new FrameLayout.LayoutParams(width, 100));
        grid.layout(0, 0, width, 100);
        return grid;
    }

    /**
     * 2560 px expecting 4 columns and 3840 px expecting 6 both give 640 px per column. Removing
     * and re-adding the grid must not change its count.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void tabletPicksTheColumnCountNearestTheBaseWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = (FrameLayout)activity.findViewById(android.R.id.content);
        RecyclerView wide = grid(activity, 2560);
        content.addView(wide);
        assertEquals(4, ((GridLayoutManager)wide.getLayoutManager()).getSpanCount());
        content.removeView(wide);
        content.addView(wide);
        assertEquals(4, ((GridLayoutManager)wide.getLayoutManager()).getSpanCount());

        // This grid reports width 0 when attached, so it keeps the base of 2 until later work has
        // the wider layout params applied.
        RecyclerView unmeasured = grid(activity, 0);
        unmeasured.setLayoutParams(new FrameLayout.LayoutParams(3840, 100));
        content.addView(unmeasured);
        assertEquals(2, ((GridLayoutManager)unmeasured.getLayoutManager()).getSpanCount());
        // Idling runs the work posted to the main looper, after which the 3840 px width yields 6
        // columns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((GridLayoutManager)unmeasured.getLayoutManager()).getSpanCount());
    }

    /**
     * With the default qualifiers the base count of 2 holds even at 2560 px.
     */
    @Test
    public void phoneKeepsTheBaseColumnCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView wide = grid(activity, 2560);
        ((FrameLayout)activity.findViewById(android.R.id.content)).addView(wide);
        assertEquals(2, ((GridLayoutManager)wide.getLayoutManager()).getSpanCount());
    }
}
