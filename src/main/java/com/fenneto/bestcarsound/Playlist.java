/*
 * Holds a playlist's tracks and its resume state, plus two helpers that produce one.
 * PlaylistLoader reads or writes the playlist in a private app file through Data streams.
 * PlaylistExpander builds it from parallel string arrays. Both expose progress through volatile
 * fields that another thread may poll, or set to cancel. The field order in save must match load
 * exactly, because the file carries no names or markers.
 */
package com.fenneto.bestcarsound;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the playback state a player resumes from (the track, shuffle,
 * repeat and the position in the track).
 */
public class Playlist {
    public String id;
    public String title;
    /**
     * Never null on a new playlist. The loader and the expander add to this list in place.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Stored and restored as it is. Neither helper checks it against the size of items.
     */
    public int currentIndex;
    public boolean shuffle;
    public boolean repeat;
    public long position;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads or writes a playlist in the app's private file of the given name: the time it was
     * saved, the id, title and playback state, then the tracks. A state set to CANCELLED from
     * another thread stops a load before the next track.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by the loop in load.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds from System.currentTimeMillis at save. On load, it is the file's first
         * long.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The read order mirrors save: timestamp, id, title, currentIndex, shuffle,
                // repeat, position, item count, then five strings per item.
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second is the title.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.currentIndex = in.readInt();
                loaded.shuffle = in.readBoolean();
                loaded.repeat = in.readBoolean();
                loaded.position = in.readLong();
                // A cancel stops reading before the next item, and the partial list still replaces
                // playlist below.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    AudioItem item = new AudioItem();
                    item.title = in.readUTF();
                    item.description = in.readUTF();
                    item.url = in.readUTF();
                    item.type = in.readUTF();
                    item.path = in.readUTF();
                    loaded.items.add(item);
                }
                playlist = loaded;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancelled load stays CANCELLED rather than DONE, even though playlist already
            // holds the partial list.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            // MODE_PRIVATE replaces any existing file of the same name.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // Taken after the file is opened. The loader keeps it even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.title);
                out.writeInt(playlist.currentIndex);
                out.writeBoolean(playlist.shuffle);
                out.writeBoolean(playlist.repeat);
                out.writeLong(playlist.position);
                out.writeInt(playlist.items.size());
                // Each string goes through writeUTF, which does not take null. A
                // NullPointerException from it is not caught, so state stays SAVING.
                for (AudioItem item : playlist.items) {
                    out.writeUTF(item.title);
                    out.writeUTF(item.description);
                    out.writeUTF(item.url);
                    out.writeUTF(item.type);
                    out.writeUTF(item.path);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Reached only after the stream has closed, so DONE means the buffered bytes were
            // flushed. An IOException on close is caught above as FAILED.
            state = State.DONE;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Returns the playlist given to the constructor or the last one a load finished reading,
         * including a partial list from a cancelled load. It is null if there is neither.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist of one track per file from string arrays, with the playback state set on
     * the expander. cancel() may come from another thread while expand() runs.
     */
    public static class PlaylistExpander {
        /**
         * These four values are copied into the playlist when expand starts, so they must be set
         * before calling it.
         */
        public int currentIndex;
        public boolean shuffle;
        public boolean repeat;
        public long position;
        private final Playlist playlist;
        /**
         * Volatile, so a thread polling isRunning, or one calling cancel, sees changes made by the
         * thread running expand.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /** Titles, descriptions and types go with the file at the same index; a missing one is "". */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            playlist.currentIndex = currentIndex;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.position = position;
            // With three files, a titles array of length two and no cancel, the items get titles
            // titles[0], titles[1] and "".
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = entry(titles, i);
                item.description = entry(descriptions, i);
                item.type = entry(trackTypes, i);
                playlist.items.add(item);
            }
            // Set even when a cancel ended the loop early, so isRunning turns false either way.
            finished = true;
            // Returns itself so the caller can chain getResult.
            return this;
        }

        private static String entry(String[] values, int index) {
            // An index past the end gives "" rather than an exception. A null array is not
            // accepted.
            return index < values.length ? values[index] : "";
        }

        /** Null once cancelled. */
        public Playlist getResult() {
            // A cancel made after expand has finished also makes this null.
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True until expand begins, so an expander cancelled before running still counts as
            // pending.
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }
}
