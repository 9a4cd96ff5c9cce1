/*
 * Tests how Task reads a saved upload-task JSON file. Its name is the file name without the final
 * ".dat", and fields are read in a fixed order. A missing number stops reading, leaving that field
 * and every later one at its default, while null text only blanks its own field.
 */
package com.beldeza.upload;

import com.beldeza.TestSupport;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void missingFilesGiveNoImagesAndMissingNumberStopsReading() throws Exception {
        Task noFiles = new Task(file("a.b.dat", "{\"email\":\"t@mail.example\",\"addToYouTube\":true,\"videoWidth\":640,"
                + "\"videoHeight\":360,\"musicFromDevice\":false,\"seconds\":4,\"timeType\":1,\"transitionType\":2,\"waitid\":\"w1\"}"));
        // Only the last extension is removed: "a.b.dat" becomes "a.b".
        assertEquals("a.b", noFiles.name);
        // With no "files" key but every number present, images is empty rather than null.
        assertTrue(noFiles.images.isEmpty());
        assertEquals(4, noFiles.seconds);
        assertEquals("w1", noFiles.waitId);
        // hash is not read from the file.
        assertNull(noFiles.hash);

        // No videoWidth. Fields before it are set, but seconds, musicFromDevice, images and waitId
        // stay at their defaults even though some are in the JSON.
        Task noWidth = new Task(file("c.dat", "{\"email\":\"t@mail.example\",\"addToYouTube\":true,\"seconds\":4,"
                + "\"files\":[\"/p.png\"],\"waitid\":\"w2\"}"));
        assertEquals("t@mail.example", noWidth.email);
        assertTrue(noWidth.addToYouTube);
        assertEquals(0, noWidth.videoWidth);
        assertEquals(0, noWidth.seconds);
        assertFalse(noWidth.musicFromDevice);
        assertNull(noWidth.images);
        assertNull(noWidth.waitId);
    }

    @Test
    public void nullTextReadsAsMissing() throws Exception {
        // A null email reads as null, and the field after it is still read.
        Task task = new Task(file("e.dat", "{\"email\":null,\"addToYouTube\":true}"));
        assertNull(task.email);
        assertTrue(task.addToYouTube);
    }

    @Test
    public void numberWrittenAsTextIsNotCaught() throws Exception {
        File task = file("d.dat", "{\"addToYouTube\":false,\"videoWidth\":\"640\"}");
        // A number written as a string makes the constructor throw ClassCastException.
        assertThrows(ClassCastException.class, () -> new Task(task));
    }

    private static File file(String name, String json) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(json);
        }
        return file;
    }
}
