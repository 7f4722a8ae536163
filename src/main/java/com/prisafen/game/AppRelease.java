/*
 * Describes one published update APK and rejects inconsistent metadata in its constructor, so
 * every instance that exists has passed all the range and format checks. needsUpdate compares an
 * installed version code against the published one.
 */
package com.prisafen.game;

/** Immutable APK publication, validated on construction. */
final class AppRelease {
    /**
     * 512 MiB, which is 536,870,912 bytes; anything larger is rejected.
     */
    static final long MAX_APK_BYTES = 512L * 1024L * 1024L;

    final String packageName;
    final long versionCode;
    final String versionName;
    final int nativeBuild;
    final String fileName;
    final long bytes;
    final String sha256;

    /**
     * versionName needs two to four dot-separated numbers, so "1" and "1.2.3.4.5" both fail.
     */
    AppRelease(String packageName, String applicationId, long versionCode,
               String versionName, int nativeBuild, String fileName,
               long bytes, String sha256) {
        // Every field is checked together. For example, versionName "1.4.2" requires fileName
        // "PrisaFen-Android-1.4.2.apk", and sha256 must be 64 lowercase hex digits.
        if (!applicationId.equals(packageName)
                || versionCode < 1L
                || versionCode > 2_100_000_000L
                || nativeBuild < 1 || nativeBuild > 65_535
                || bytes < 1 || bytes > MAX_APK_BYTES
                || !versionName.matches("[0-9]+(?:\\.[0-9]+){1,3}")
                || !fileName.equals("PrisaFen-Android-" + versionName + ".apk")
                || !sha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Publicación Android no válida");
        }
        // applicationId is only compared with packageName and is not stored.
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.nativeBuild = nativeBuild;
        this.fileName = fileName;
        this.bytes = bytes;
        this.sha256 = sha256;
    }

    /**
     * With a published versionCode of 12, installed 11 returns true and 12 returns false.
     * Installed 13 throws, because an installed build newer than the publication is treated as an
     * error.
     */
    boolean needsUpdate(long installedVersionCode) {
        if (installedVersionCode > versionCode) {
            throw new IllegalArgumentException("Esta versión todavía no está publicada");
        }
        return installedVersionCode < versionCode;
    }
}
