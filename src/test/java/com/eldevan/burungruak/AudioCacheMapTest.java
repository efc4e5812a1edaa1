/*
 * Tests AudioCacheMap apart from any service: the bound on its size together with the callback for
 * a dropped item, merging two maps, and loading and saving its index file in the application's
 * files directory under a CancelFlag.
 */
package com.eldevan.burungruak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void anItemDroppedPastTheBoundHasItsFileDeletedAndReported() throws IOException {
        List<String> deleted = new ArrayList<>();
        // With bound 2, adding b, c and then d drops the two oldest keys, a and b. Only a had a
        // downloaded file, so the listener hears a alone, with its flag true; b is dropped
        // silently.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File first = File.createTempFile("first", ".mp3");
        map.setPath("a", first.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        map.setStatus("c", CacheItem.Status.QUEUED);
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertEquals(List.of("a true"), deleted);
        assertFalse(first.exists());
        assertFalse(map.contains("a"));
        assertFalse(map.contains("b"));
        assertTrue(map.contains("d"));
    }

    @Test
    public void mergeKeepsADownloadedItemAgainstOneThatIsNot() {
        AudioCacheMap map = new AudioCacheMap();
        // kept is downloaded on this side only, so merge keeps this side's file name over other's;
        // new, present only in other, comes across.
        map.setDownloaded("kept", true);
        map.setFileName("kept", "mine.mp3");
        AudioCacheMap other = new AudioCacheMap();
        other.setFileName("kept", "theirs.mp3");
        other.setDownloaded("new", true);
        map.merge(other);
        assertEquals("mine.mp3", map.getFileName("kept"));
        assertTrue(map.isDownloaded("new"));
    }

    @Test
    public void loadTellsAnAbsentFileFromADamagedOneAndACancelledSaveLeavesTheFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        try {
            // An absent file must surface as FileNotFoundException.
            map.load(app, "absent", new CancelFlag());
            fail();
        } catch (FileNotFoundException expected) {
        }
        // These bytes form no readable index, so load must throw a plain IOException rather than
        // FileNotFoundException; that lets callers tell a damaged file from a missing one.
        Files.write(app.getFileStreamPath("damaged").toPath(), new byte[] {0, 0, 0, 3, 0});
        try {
            map.load(app, "damaged", new CancelFlag());
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }

        map.setDownloaded("x", true);
        CancelFlag cancelled = new CancelFlag();
        cancelled.cancel();
        // With the flag already cancelled, save must leave the existing file byte for byte as it
        // was.
        map.save(app, "damaged", cancelled);
        assertArrayEquals(new byte[] {0, 0, 0, 3, 0}, Files.readAllBytes(app.getFileStreamPath("damaged").toPath()));
    }
}
