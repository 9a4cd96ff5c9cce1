/*
 * Static helpers that the Robolectric tests call. setUp ensures the local servers are up, clears
 * maintenance and restores AmemApp's mutable statics from a snapshot taken on the first call.
 * idleUntil and idleFor pump the main looper so background results land. The remaining helpers
 * plant accounts, image files and the maintenance file.
 */
package com.beldeza;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Environment;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the replacement server, AmemApp's static fields as they start, waiting for
 * background work, a Google account on the device, pictures on external storage and the server's
 * maintenance switch.
 */
public final class TestSupport {

    /**
     * Values of AmemApp's non-final static fields at the first setUp, keyed by field; null until
     * then.
     */
    private static Map<Field, Object> initial;

    private TestSupport() {}

    /** Starts the replacement server (once) and puts AmemApp's static fields back as they start. */
    public static void setUp() throws Exception {
        LocalServers.start();
        // Removes any maintenance file left by an earlier test, so each test starts with the
        // server out of maintenance.
        maintenance(null);
        if (initial == null) {
            initial = new HashMap<>();
            for (Field f : AmemApp.class.getDeclaredFields()) {
                // Final fields are skipped; only non-final statics are recorded and restored.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) initial.put(f, copy(f.get(null)));
            }
        }
        // Each restore hands out a fresh copy, so a test that mutates a restored list never
        // changes the snapshot.
        for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, copy(e.getValue()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) {
        // Collections become ArrayLists and maps become HashMaps, as shallow copies whose elements
        // are shared; every other value, arrays included, is restored as the same reference.
        if (value instanceof Collection) return new ArrayList((Collection) value);
        if (value instanceof Map) return new HashMap((Map) value);
        return value;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Gives up after 20 s with an AssertionError, so a wait that never ends fails the
            // test.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    /** Runs the main looper for the given time. */
    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    /** A real PNG of the given size on external storage. */
    public static File picture(String name, int width, int height) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        // ImageIO writes real PNG bytes; a new BufferedImage of this type is all black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Switches the replacement server into maintenance with that message, or back (null). */
    public static void maintenance(String message) throws Exception {
        File file = new File("target/maintenance");
        if (message == null) {
            // Deleting a file that is not there just returns false, which is ignored.
            file.delete();
        } else {
            try (FileWriter w = new FileWriter(file)) {
                w.write(message);
            }
        }
    }
}
