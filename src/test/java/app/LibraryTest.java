/*
 * Unit tests for two helpers: GattUuid.matches, which compares UUID strings regardless of case and
 * rejects null, and the StringHelper builder and concatenation methods.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.b.h.g.h1;
import app.bluetooth.scan.GattUuid;
import app.text.StringHelper;

import org.junit.Test;

public class LibraryTest {

    @Test
    public void gattUuidMatchingIgnoresCase() {
        assertTrue(GattUuid.Volume.matches("6CE9115D-7C60-4D60-B37F-F5E00057CB29"));
        assertFalse(GattUuid.Volume.matches(GattUuid.Equalizer.toString()));
        assertFalse(GattUuid.Volume.matches(null));
        // Passes because InitComplete and A2DPCoeffs share one UUID, so matching by string cannot
        // tell them apart.
        assertTrue(GattUuid.InitComplete.matches(GattUuid.A2DPCoeffs.uuid.toString()));
    }

    @Test
    public void stringHelperAppends() {
        StringBuilder builder = StringHelper.newBuilder("a");
        h1 part = new h1() {
            @Override
            public String r() {
                return "-b";
            }
        };
        // appendResult appends part.r() to the builder in place and returns the builder's text, so
        // both the result and the builder read "a-b".
        assertEquals("a-b", StringHelper.appendResult(part, builder));
        assertEquals("a-b", builder.toString());
        // concatInt puts the int between the two strings as decimal text.
        assertEquals("x5y", StringHelper.concatInt("x", 5, "y"));
        assertEquals("xy", StringHelper.concat("x", "y"));
    }
}
