/*
 * Runs the same cases against five playlist manager IntentServices whose static accessors have
 * different names, reaching each one through a Manager record in MANAGERS. setUp listens for five
 * broadcast actions under every manager's prefix. Each case builds a service, calls onHandleIntent
 * on the test thread, then checks the broadcasts sent, the stored status and the STATUS extra of
 * the last broadcast. tearDown clears every static playlist and AudioService.playlist so no loaded
 * playlist leaks into the next case. The cases cover error statuses, a save and load round trip
 * with staleness, expansion from array resources, cancellation and the status readers.
 */
package com.fenneto.bestcarsound;

import static com.fenneto.bestcarsound.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Runs each case once for each of the five playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * One extra-key prefix is shared by all five managers, so the same extras drive each of them;
     * PlayerScreensTest builds its FILENAME extra from it too.
     */
    static final String X = "com.fenneto.bestcarsound.PlaylistManager.extra.";

    /** A manager's own static members, whose names differ from one manager to the next. */
    record Manager(Class<? extends IntentService> cls, String prefix, Supplier<Playlist> get, Consumer<Playlist> set,
                   BiFunction<Context, String, Intent> load, Function<ContextWrapper, PlaylistStatus> status,
                   Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> busy, Predicate<ContextWrapper> working) {
    }

    /**
     * The order is relied on: PlayerScreensTest looks managers up by index 0, 2, 3 and 4, and its
     * first test pairs index 1 with its screen through tearDown's reset loop. Readers such as
     * isBusy and isWorking are mapped onto busy and working, so that assertReaders checks one
     * truth table for all five.
     */
    static final List<Manager> MANAGERS = asList(
            new Manager(PlaylistManager.class, PlaylistManager.getActionPrefix(),
                    PlaylistManager::getLoadedPlaylist, PlaylistManager::setLoadedPlaylist,
                    PlaylistManager::createLoadIntent, PlaylistManager::readStatus, PlaylistManager::isExpanding,
                    PlaylistManager::isLoadingOrExpanding, PlaylistManager::isSavingOrExpanding),
            new Manager(Audioplayer_1590776724_e318cf5641_PlaylistManager.class,
                    Audioplayer_1590776724_e318cf5641_PlaylistManager.getActionPrefix(),
                    Audioplayer_1590776724_e318cf5641_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1590776724_e318cf5641_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1590776724_e318cf5641_PlaylistManager::createLoadIntent,
                    Audioplayer_1590776724_e318cf5641_PlaylistManager::readStatus,
                    Audioplayer_1590776724_e318cf5641_PlaylistManager::isExpanding,
                    Audioplayer_1590776724_e318cf5641_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1590776724_e318cf5641_PlaylistManager::isSavingOrExpanding),
            new Manager(Audioplayer_1590776725_b5f90ed4ae_PlaylistManager.class,
                    Audioplayer_1590776725_b5f90ed4ae_PlaylistManager.getActionPrefix(),
                    Audioplayer_1590776725_b5f90ed4ae_PlaylistManager::getPlaylist,
                    Audioplayer_1590776725_b5f90ed4ae_PlaylistManager::setPlaylist,
                    Audioplayer_1590776725_b5f90ed4ae_PlaylistManager::newLoadIntent,
                    Audioplayer_1590776725_b5f90ed4ae_PlaylistManager::getStatus,
                    Audioplayer_1590776725_b5f90ed4ae_PlaylistManager::isExpanding,
                    Audioplayer_1590776725_b5f90ed4ae_PlaylistManager::isBusy,
                    Audioplayer_1590776725_b5f90ed4ae_PlaylistManager::isSavingOrExpanding),
            new Manager(Audioplayer_1590776725_c9efef9cd4_PlaylistManager.class,
                    Audioplayer_1590776725_c9efef9cd4_PlaylistManager.getActionPrefix(),
                    Audioplayer_1590776725_c9efef9cd4_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1590776725_c9efef9cd4_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1590776725_c9efef9cd4_PlaylistManager::createLoadIntent,
                    Audioplayer_1590776725_c9efef9cd4_PlaylistManager::getStatus,
                    Audioplayer_1590776725_c9efef9cd4_PlaylistManager::isExpanding,
                    Audioplayer_1590776725_c9efef9cd4_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1590776725_c9efef9cd4_PlaylistManager::isSavingOrExpanding),
            new Manager(Audioplayer_1590828050_7de3ddd8da_PlaylistManager.class,
                    Audioplayer_1590828050_7de3ddd8da_PlaylistManager.getActionPrefix(),
                    Audioplayer_1590828050_7de3ddd8da_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1590828050_7de3ddd8da_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1590828050_7de3ddd8da_PlaylistManager::createLoadIntent,
                    Audioplayer_1590828050_7de3ddd8da_PlaylistManager::getStatus,
                    Audioplayer_1590828050_7de3ddd8da_PlaylistManager::isExpanding,
                    Audioplayer_1590828050_7de3ddd8da_PlaylistManager::isBusy,
                    Audioplayer_1590828050_7de3ddd8da_PlaylistManager::isWorking));

    /**
     * Expected describe() output after EXPAND with the AudioplayerActivity arrays: the compact
     * playlist's id, title, index 2, shuffle false, repeat true and position 90 are kept, followed
     * by three tracks whose path is an empty string. The descriptions contain commas, so the
     * string is only compared whole, never split.
     */
    static final String EXPANDED_LIST = "p2,Road,2,false,true,90|Idle,Engine Sounds, track 1,https://example.com/audio/engine1.mp3,"
            + "audio/mpeg,|Rev,Engine Sounds, track 2,https://example.com/audio/engine2.mp3,audio/mpeg,"
            + "|Start,Engine Sounds, track 3,https://example.com/audio/engine3.mp3,audio/mpeg,";

    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        List<String> actions = new ArrayList<>();
        for (Manager m : MANAGERS) {
            for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                actions.add(m.prefix() + "broadcast." + name);
            }
        }
        // Five actions are registered for each of the five prefixes, 25 in all, so a broadcast
        // from any manager is recorded.
        broadcasts = new Broadcasts(context, actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        broadcasts.close();
        for (Manager m : MANAGERS) m.set().accept(null);
        AudioService.playlist = null;
    }

    private Intent action(Manager m, String name) {
        // The intent is explicit, naming the manager class, and has a null data Uri; the action is
        // the prefix followed by "action." and the name.
        return new Intent(m.prefix() + "action." + name, null, context, m.cls());
    }

    private Intent expand(Manager m) {
        // Passes the resource ids of the four parallel arrays that EXPAND turns into tracks;
        // without them EXPAND ends in ERROR_EXPANDING, as the first test shows.
        return action(m, "EXPAND").putExtra(X + "FILES_RES_ID", R.array.AudioplayerActivity_files)
                .putExtra(X + "TITLES_RES_ID", R.array.AudioplayerActivity_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.AudioplayerActivity_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.AudioplayerActivity_track_types);
    }

    /** Has a new service of the manager handle the intent, as the host does. */
    private void expect(Manager m, Intent intent, PlaylistStatus status, String... sent) {
        // A fresh service is built for each intent, so no cancel flag or other state set on an
        // earlier instance applies.
        expect(m, Robolectric.buildIntentService(m.cls(), intent).create().get(), intent, status, sent);
    }

    /**
     * Handles the intent on this thread as IntentServiceController.handleIntent() does; checks the
     * stored status, the one a NOT_LOADED or ERROR carries, and the broadcasts (if given).
     */
    private void expect(Manager m, IntentService service, Intent intent, PlaylistStatus status, String... sent) {
        // Cleared first so actions() holds only what this intent caused.
        broadcasts.received.clear();
        // onHandleIntent is protected, so it is called by reflection; it runs synchronously on
        // this thread and its broadcasts follow.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // The condition is always true, so the call is there only for what Broadcasts.await does
        // before it tests the condition, ahead of reading the received broadcasts.
        Broadcasts.await(() -> true);
        // The broadcast list is compared only when sent is given, and the manager's class name
        // labels any failure.
        if (sent.length > 0) assertEquals(m.cls().getSimpleName(), asList(sent), broadcasts.actions());
        assertEquals(m.cls().getSimpleName(), status, m.status().apply(context));
        // Assumes at least one broadcast arrived; with none, get(-1) throws
        // IndexOutOfBoundsException.
        Intent last = broadcasts.received.get(broadcasts.received.size() - 1);
        if (last.hasExtra(X + "STATUS")) assertEquals(status.name(), last.getStringExtra(X + "STATUS"));
    }

    private void assertReaders(Manager m, PlaylistStatus status) {
        // Truth table: EXPANDING makes all three readers true, LOADING only busy, SAVING only
        // working, and SAVED or any other status none of them.
        assertEquals(status == EXPANDING, m.expanding().test(context));
        assertEquals(status == LOADING || status == EXPANDING, m.busy().test(context));
        assertEquals(status == SAVING || status == EXPANDING, m.working().test(context));
    }

    /**
     * Builds a comparable string from every field of the playlist and its items; String.join
     * writes a null field as "null", so a field left unset is still caught.
     */
    private static String describe(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "," + p.title + "," + p.currentIndex + "," + p.shuffle + ","
                + p.repeat + "," + p.position);
        for (AudioItem i : p.items) s.append("|").append(String.join(",", i.title, i.description, i.url, i.type, i.path));
        return s.toString();
    }

    @Test
    public void missingFileEmptyNameAndNoPlaylistEndInTheirStatus() {
        for (Manager m : MANAGERS) {
            // The order covers a file never saved (NOT_FOUND), an empty name (ERROR_LOADING),
            // EXPAND with no resource extras (ERROR_EXPANDING) and SAVE while no playlist is set
            // (ERROR_SAVING).
            expect(m, m.load().apply(context, "never-saved.pls"), NOT_FOUND, "PLAYLIST_NOT_LOADED");
            expect(m, m.load().apply(context, ""), ERROR_LOADING, "ERROR");
            expect(m, action(m, "EXPAND"), ERROR_EXPANDING, "ERROR");
            expect(m, action(m, "SAVE").putExtra(X + "FILENAME", "none.pls"), ERROR_SAVING, "ERROR");
        }
    }

    @Test
    public void savedPlaylistLoadsBackAndStaleOneDoesNot() throws Exception {
        for (Manager m : MANAGERS) {
            // Every item field, shuffle and position are set, so the round trip compared by
            // describe() checks each one.
            Playlist saved = new Playlist("p1", "Drive");
            AudioItem item = new AudioItem();
            item.title = "Song";
            item.description = "A song";
            item.url = "http://127.0.0.1/song.mp3";
            item.type = "audio/mpeg";
            item.path = "/cache/song.mp3";
            saved.items.add(item);
            saved.shuffle = true;
            saved.position = 4200L;
            m.set().accept(saved);
            // Each manager uses its own file name so one manager never loads what another saved.
            String file = m.cls().getSimpleName() + ".pls";
            expect(m, action(m, "SAVE").putExtra(X + "FILENAME", file), SAVED, "PLAYLIST_SAVED");

            m.set().accept(null);
            expect(m, m.load().apply(context, file), FRESH, "PLAYLIST_LOADED");
            assertEquals("p1", broadcasts.last("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
            assertEquals(describe(saved), describe(m.get().get()));
            // A successful load also publishes the very same instance to AudioService.playlist.
            assertSame(m.get().get(), AudioService.playlist);

            // After a 5 ms sleep the file is at least 5 ms old, which exceeds the 1 ms limit given
            // next, so the load must report STALE.
            Thread.sleep(5);
            Intent load = m.load().apply(context, file).putExtra(X + "MAX_AGE_MILLISECS", 1L);
            expect(m, load, STALE, "PLAYLIST_NOT_LOADED");
        }
    }

    @Test
    public void expandBuildsTracksKeepsPlaybackStateAndSaves() {
        for (Manager m : MANAGERS) {
            Playlist compact = new Playlist("p2", "Road");
            compact.currentIndex = 2;
            compact.repeat = true;
            compact.position = 90L;
            m.set().accept(compact);
            String file = m.cls().getSimpleName() + ".pls";
            Intent intent = expand(m).putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
            // With SAVE_AFTER_EXPANDING, EXPANDED must be broadcast before SAVED, and the stored
            // status ends as SAVED, so every reader answers false.
            expect(m, intent, SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals(EXPANDED_LIST, describe(m.get().get()));
            assertSame(m.get().get(), AudioService.playlist);
            assertReaders(m, SAVED);

            m.set().accept(null);
            // Reloading the saved file after clearing the playlist shows the expanded tracks and
            // playback state were written to disk.
            expect(m, m.load().apply(context, file), FRESH, "PLAYLIST_LOADED");
            assertEquals(EXPANDED_LIST, describe(m.get().get()));
        }
    }

    @Test
    public void cancelEndsLaterExpandAndLoadCancelled() {
        for (Manager m : MANAGERS) {
            m.set().accept(new Playlist("p3", "Night"));
            // Built with a null intent; the cancel is given through onStartCommand, and this same
            // instance then handles EXPAND and LOAD, each expected to end cancelled with an ERROR
            // broadcast.
            IntentService service = Robolectric.buildIntentService(m.cls(), null).create().get();
            service.onStartCommand(action(m, "CANCEL"), 0, 1);
            expect(m, service, expand(m), CANCELLED_EXPANDING, "ERROR");
            expect(m, service, m.load().apply(context, "never-saved.pls"), CANCELLED_LOADING, "ERROR");
        }
    }

    @Test
    public void statusReadersAnswerFromStoredStatus() {
        for (Manager m : MANAGERS) {
            // The preferences file is named by the action prefix without its last character;
            // STATUS is written there directly with commit(), which finishes before the readers
            // are called.
            String prefs = m.prefix().substring(0, m.prefix().length() - 1);
            for (PlaylistStatus status : asList(LOADING, EXPANDING, SAVING)) {
                context.getSharedPreferences(prefs, 0).edit().putString("STATUS", status.name()).commit();
                assertEquals(status, m.status().apply(context));
                assertReaders(m, status);
            }
        }
    }
}
