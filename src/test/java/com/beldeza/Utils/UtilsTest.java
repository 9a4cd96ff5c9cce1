/*
 * Pins down two string helpers in Utils: which email addresses pass validation, and how getFileExt
 * picks an extension.
 */
package com.beldeza.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void validEmailAddresses() {
        for (String ok : new String[]{"a.b@x-y.com", "first_last@mail.example.org", "UP@CASE.COM"})
            assertTrue(ok, Utils.isValidEmailAddress(ok));
        // Rejected: no dot in the domain, a one-letter or digit-bearing top-level part, a missing
        // @, a space, a doubled @, a leading dot and the empty string.
        for (String bad : new String[]{"a@b", "a@b.c", "no-at.example.com", "a b@mail.com", "a@@mail.com", ".a@mail.com", "a@mail.c0m", ""})
            assertFalse(bad, Utils.isValidEmailAddress(bad));
    }

    @Test
    public void fileExtensions() {
        assertEquals("mp4", Utils.getFileExt("clip.mp4"));
        assertEquals("c", Utils.getFileExt("a.b.c"));
        // A name that is only a leading dot counts as having no extension.
        assertEquals("", Utils.getFileExt(".nomedia"));
        assertEquals("", Utils.getFileExt("noext"));
        // 254 'x' characters. With ".mp3" the name is 258 characters and yields "mp3", but at 259
        // characters it yields "", so the whole name's length limits the lookup.
        String name = new String(new char[254]).replace('\0', 'x');
        assertEquals("mp3", Utils.getFileExt(name + ".mp3"));
        assertEquals("", Utils.getFileExt(name + "x.mp3"));
    }
}
