/*
 * Drives the audio player screens under Robolectric, against a local HTTP server and one shared
 * audio cache service. setUp serves three identical MP3 bodies and registers the cache's binder,
 * so any screen that binds to AudioCacheService gets the same instance the test inspects. open()
 * builds a screen from an intent, then runs the services it started before the test asserts
 * anything. tearDown destroys every opened screen, the cache, the server and Glide's state, and
 * clears each manager's static playlist, because that state would otherwise carry into later
 * tests.
 */
package com.fenneto.bestcarsound;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.bumptech.glide.GlideReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same 4000 bytes are served for every track, so a downloaded file can be compared byte
     * for byte with this array.
     */
    private final byte[] body = TestServer.bytes(4000);
    /**
     * Every screen built by open() is collected here so tearDown can destroy it; a test that
     * destroys one early must also remove it from this list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private TestServer server;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = new TestServer();
        // All three paths answer 200 without gating; "broken" differs from the others only through
        // the metadata exception registered later in the test.
        for (String name : asList("tagged", "plain", "broken")) server.serve("/" + name + ".mp3", 200, "audio/mpeg", body, false);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        IBinder binder = cacheController.get().onBind(new Intent());
        cache = ((LocalServiceBinder<AudioCacheService>) binder).getService();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class), binder);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) screen.destroy();
        cacheController.destroy();
        server.stop();
        GlideReset.tearDown();
        // Each manager keeps its playlist in static state, so it is reset to null here or the next
        // test would start with it.
        for (PlaylistManagersTest.Manager m : PlaylistManagersTest.MANAGERS) m.set().accept(null);
    }

    /** Opens the screen the intent names, letting its playlist manager and the audio cache work. */
    private AudioplayerActivity open(Intent intent) throws Exception {
        // The screen class is taken from the intent's component, so the intent must name an
        // explicit Activity class; asSubclass throws ClassCastException for any other class.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // Runs the services started during setup, such as the playlist manager and the cache, so
        // their work has finished when open() returns.
        Host.runStartedServices();
        // The cast assumes every screen opened by these tests is an AudioplayerActivity or a
        // subclass of it.
        return (AudioplayerActivity) screen.get();
    }

    /**
     * Reads each adapter item as a String, which holds only while the track list's adapter holds
     * title strings.
     */
    private static List<String> listed(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add((String) list.getAdapter().getItem(i));
        return titles;
    }

    /** Dialog 2's text. Robolectric's removeDialog forgets a dialog without dismissing it. */
    private static String dialogText(Activity screen) {
        AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
        // Returns "" when no dialog 2 exists, so the startsWith checks passed to Broadcasts.await
        // fail until the dialog appears instead of throwing NullPointerException.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void tileOpensScreenWithArrayTracksThenWithSavedPlaylist() throws Exception {
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The looper is idled so the recycler has laid out its rows;
        // findViewHolderForAdapterPosition returns null for a row that is not yet laid out.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) dashboard.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent started by the tile is kept and opened twice: first with no saved playlist,
        // then after one has been saved.
        Intent tile = shadowOf(dashboard).getNextStartedActivity();

        List<String> titles = asList(context.getResources().getStringArray(R.array.Audioplayer_1590776724_e318cf5641_titles));
        // On the first open no saved file exists, so the listed titles must come from the array
        // resource.
        assertEquals(titles, listed(open(tile).findViewById(R.id.track_list)));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1590776724_e318cf5641_PlaylistManager.readStatus(context));

        // The first screen is destroyed and removed from screens so tearDown does not destroy it a
        // second time.
        screens.remove(0).destroy();
        // The index is moved to 2 and saved under the name the screen loads from; the second open
        // is then expected to check row 2.
        Audioplayer_1590776724_e318cf5641_PlaylistManager.getCurrentPlaylist().currentIndex = 2;
        Host.run(new Intent(Audioplayer_1590776724_e318cf5641_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                context, Audioplayer_1590776724_e318cf5641_PlaylistManager.class)
                .putExtra(PlaylistManagersTest.X + "FILENAME", "Audioplayer_1590776724_e318cf5641_playlist"));
        // Clearing the in-memory playlist forces the second open to read the saved file rather
        // than reuse the current one.
        Audioplayer_1590776724_e318cf5641_PlaylistManager.setCurrentPlaylist(null);

        ListView list = open(tile).findViewById(R.id.track_list);
        assertEquals(titles, listed(list));
        assertEquals(2, list.getCheckedItemPosition());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590776724_e318cf5641_PlaylistManager.readStatus(context));
    }

    @Test
    public void longPressDownloadsAndTapShowsTrackInfoInEachCallbackSet() throws Exception {
        // Screen, its manager, and the tag and track field its dialog shows beside title, artist and album.
        Object[][] sets = {
                {AudioplayerActivity.class, 0, "Pop", "path"},
                {Audioplayer_1590776725_b5f90ed4ae.class, 2, "20200501", "description"},
                {Audioplayer_1590776725_c9efef9cd4.class, 3, "1999", "path"},
                {Audioplayer_1590828050_7de3ddd8da.class, 4, "Pop", "url"}};
        for (Object[] set : sets) {
            Class<?> type = (Class<?>) set[0];
            PlaylistManagersTest.Manager m = PlaylistManagersTest.MANAGERS.get((Integer) set[1]);
            Playlist playlist = new Playlist("p", "Test");
            for (String name : asList("tagged", "plain", "broken")) {
                AudioItem item = new AudioItem();
                item.title = name + " title";
                item.description = name + " description";
                item.url = server.url("/" + name + ".mp3");
                playlist.items.add(item);
            }
            // The playlist is saved under the screen's own file name and then cleared, so each
            // screen starts by loading it from that file.
            m.set().accept(playlist);
            Host.run(new Intent(m.prefix() + "action.SAVE", null, context, m.cls())
                    .putExtra(PlaylistManagersTest.X + "FILENAME", type.getSimpleName() + "_playlist"));
            m.set().accept(null);

            AudioplayerActivity screen = open(new Intent().setClassName(context, type.getName()));
            ListView list = screen.findViewById(R.id.track_list);
            // Long presses on rows 0 and 2 download "tagged" and "broken"; row 1 ("plain") is
            // never downloaded and so has no cached file.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
            Host.runStartedServices();

            AudioItem tagged = playlist.items.get(0);
            String path = cache.getFilePath(tagged.url);
            // The cached file matching body shows the whole 4000-byte response was written to the
            // path the cache reports.
            assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
            // Metadata can be registered only now, since the cached file path is known only after
            // the download.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "20200501");
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                    cache.getFilePath(playlist.items.get(2).url)), new IllegalArgumentException("unreadable"));
            // The field is the cached path, the track URL or the description; for example the row
            // with "url" must show the server URL of tagged.mp3.
            String field = set[3].equals("path") ? path : set[3].equals("url") ? tagged.url : tagged.description;

            shadowOf(list).performItemClick(0);
            Broadcasts.await(() -> dialogText(screen).startsWith("tagged title"));
            for (String shown : asList("Artist", "Album", (String) set[2], field)) {
                assertTrue(type + " " + dialogText(screen), dialogText(screen).contains(shown));
            }

            shadowOf(list).performItemClick(1);
            Broadcasts.await(() -> dialogText(screen).startsWith("plain title"));
            assertFalse(dialogText(screen).contains("Artist"));

            // The toast count is taken before the click so the wait below ends only on a new
            // toast, not on one shown earlier.
            int toasts = ShadowToast.shownToastCount();
            shadowOf(list).performItemClick(2);
            Broadcasts.await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Besides the error toast, no dialog with id 3 may be registered for the unreadable
            // track.
            assertNull(shadowOf(screen).getDialogById(3));
        }
    }
}
