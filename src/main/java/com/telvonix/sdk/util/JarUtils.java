/*
 * Checks that a plugin package is a fully signed jar. The file is opened as a verifying JarFile,
 * and every entry is drained so that the JarFile compares it against the manifest digests. Then
 * every non-directory entry outside META-INF/ must report signer certificates. Every failure is
 * logged through TPFLog and turned into false.
 */
package com.telvonix.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 插件包（jar 签名的 zip）签名校验
 */
public class JarUtils {

    private static final String TAG = "TPF_JarUtils";

    /**
     * Checks the jar signature of the package: every entry is read in full (which makes JarFile
     * check each digest and throw on a tampered one), then every file outside META-INF/ must
     * carry signer certificates.
     *
     * @return false for a missing, unsigned, partly signed or tampered package
     */
    public static boolean verify(String filePath) {
        // The true flag turns verification on; a missing file or a non-zip throws an IOException,
        // which is caught below.
        try (JarFile jar = new JarFile(filePath, true)) {
            if (jar.getManifest() == null) {
                TPFLog.e(TAG, "no manifest: " + filePath);
                return false;
            }
            byte[] buffer = new byte[8192];
            boolean signedEntry = false;
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading to the end verifies the entry's digest
                    }
                }
                // Directories and the signature files under META-INF/ carry no certificates of
                // their own; toUpperCase also catches a lower-case meta-inf/.
                if (entry.isDirectory() || entry.getName().toUpperCase().startsWith("META-INF/")) {
                    continue;
                }
                // This is only valid after the entry's stream has been read to the end above,
                // since JarEntry learns its certificates from that read.
                Certificate[] certs = entry.getCertificates();
                if (certs == null || certs.length == 0) {
                    TPFLog.e(TAG, "unsigned entry: " + entry.getName());
                    return false;
                }
                signedEntry = true;
            }
            // A jar whose only files lie under META-INF/ passes the loop but still fails here.
            if (!signedEntry) {
                TPFLog.e(TAG, "no signed entry: " + filePath);
            }
            return signedEntry;
        } catch (IOException | SecurityException e) {
            TPFLog.e(TAG, "verify " + filePath + " failed: " + e.getMessage());
            return false;
        }
    }
}
