/*
 * Checks the constructor checks on AppRelease one field at a time, and then its version
 * comparison. Each refused case changes a single argument of an otherwise valid release, so the
 * IllegalArgumentException can only come from that field.
 */
package com.prisafen.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that both app update paths, through Google Play and from the website, rest on. */
public class AppReleaseTest {
    private static final String ID = "com.prisafen.game";
    /**
     * Sixty-four lowercase hex characters, the length of a SHA-256 digest in hex; the last two
     * cases show that uppercase or a 65th character is refused.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);

    @Test
    public void refusesEachBadField() {
        // The valid baseline must construct without throwing, or none of the refusals below would
        // prove anything.
        new AppRelease(ID, ID, 2, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk", 1024, HASH);
        assertRefused(() -> new AppRelease("com.other", ID, 2, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk", 1024, HASH));
        assertRefused(() -> new AppRelease(ID, ID, 0, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk", 1024, HASH));
        assertRefused(() -> new AppRelease(ID, ID, 2_100_000_001L, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk", 1024, HASH));
        assertRefused(() -> new AppRelease(ID, ID, 2, "1.1.0", 0, "PrisaFen-Android-1.1.0.apk", 1024, HASH));
        assertRefused(() -> new AppRelease(ID, ID, 2, "1.1.0", 65_536, "PrisaFen-Android-1.1.0.apk", 1024, HASH));
        assertRefused(() -> new AppRelease(ID, ID, 2, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk", 0, HASH));
        assertRefused(() -> new AppRelease(ID, ID, 2, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk",
                AppRelease.MAX_APK_BYTES + 1, HASH));
        assertRefused(() -> new AppRelease(ID, ID, 2, "1", 7, "PrisaFen-Android-1.apk", 1024, HASH));
        // The file name must carry the same versionName, so 1.2.0 in the name against 1.1.0 is
        // refused.
        assertRefused(() -> new AppRelease(ID, ID, 2, "1.1.0", 7, "PrisaFen-Android-1.2.0.apk", 1024, HASH));
        assertRefused(() -> new AppRelease(ID, ID, 2, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk", 1024, HASH.toUpperCase()));
        assertRefused(() -> new AppRelease(ID, ID, 2, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk", 1024, HASH + "0"));
    }

    @Test
    public void needsUpdateOnlyForAnOlderInstalledBuild() {
        AppRelease release = new AppRelease(ID, ID, 5, "1.1.0", 7, "PrisaFen-Android-1.1.0.apk", 1024, HASH);
        assertTrue(release.needsUpdate(4));
        assertFalse(release.needsUpdate(5));
        // An installed build newer than the release, 6 against 5, is refused with an exception
        // rather than answered false.
        assertRefused(() -> release.needsUpdate(6));
    }

    private static void assertRefused(org.junit.function.ThrowingRunnable release) {
        assertThrows(IllegalArgumentException.class, release);
    }
}
