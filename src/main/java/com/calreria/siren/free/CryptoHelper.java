/*
 * Decrypts the bundled encrypted index page with AES-GCM and stages the other web assets in
 * internal storage for AndroidHardware's path handler. The key is built from three pieces: 12
 * bytes from the native library, 12 from a hex value in www/cordova.js and 8 from manifest
 * meta-data. The pieces are concatenated and run through HMAC-SHA256, keyed by the SHA-256 of the
 * first signing certificate. getDecryptedHtml returns null until decryptWebAssets has succeeded,
 * and afterwards returns the page held in a static field for the life of the process.
 */
package com.calreria.siren.free;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class CryptoHelper {

    static {
        // The native library loads when the class is first used. If it cannot load, class
        // initialization fails and no method here can be called.
        System.loadLibrary("cryptolib");
    }

    private static native byte[] getKeyNative();
    /**
     * Written only by decryptWebAssets, and only after the ciphertext has authenticated.
     */
    private static String sDecryptedHtml = null;

    private static byte[] readJsFingerprint(Context context) {
        try {
            InputStream is = context.getAssets().open("www/cordova.js");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            String js = new String(bos.toByteArray(), "UTF-8");
            // Requires exactly 24 hex digits, which hexToBytes turns into the 12 bytes assembleKey
            // expects.
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("build\\.fingerprint\\s*=\\s*\"([0-9a-fA-F]{24})\"");
            java.util.regex.Matcher m = p.matcher(js);
            if (m.find()) return hexToBytes(m.group(1));
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    private static byte[] readManifestFingerprint(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle throws inside the try and yields null. A valid piece
            // needs 16 hex digits to become 8 bytes.
            String v = ai.metaData.getString("com.calreria.siren.free.build.fingerprint");
            if (v != null) return hexToBytes(v);
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Assemble the final 32-byte AES key:
     *   base = KP1(12) || KP2(12) || KP3(8) = 32 bytes
     *   sig  = SHA-256(signature_bytes)
     *   key  = HMAC-SHA256(sig, base)
     */
    private static byte[] assembleKey(Context context) {
        byte[] kp1 = getKeyNative();
        byte[] kp2 = readJsFingerprint(context);
        byte[] kp3 = readManifestFingerprint(context);

        // A missing or wrongly sized piece aborts the whole derivation, so decryption never starts
        // with a partial key.
        if (kp1 == null || kp1.length != 12 || kp2 == null || kp2.length != 12
            || kp3 == null || kp3.length != 8)
            throw new RuntimeException("key piece missing");

        byte[] base = new byte[32];
        System.arraycopy(kp1, 0, base, 0, 12);
        System.arraycopy(kp2, 0, base, 12, 12);
        System.arraycopy(kp3, 0, base, 24, 8);

        byte[] sigHash = getSignatureHash(context);
        if (sigHash == null || sigHash.length != 32)
            throw new RuntimeException("sig missing");

        // The certificate hash is the HMAC key and the 32-byte concatenation is the message. A
        // different signing certificate therefore gives a different key, and the GCM check then
        // fails.
        byte[] finalKey = hmacSha256(sigHash, base);
        if (finalKey == null || finalKey.length != 32)
            throw new RuntimeException("key derive failed");
        return finalKey;
    }

    private static byte[] getSignatureHash(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (pi == null || pi.signatures == null || pi.signatures.length == 0)
                return null;

            // Only the first signature is hashed, even when several are present.
            byte[] sig = pi.signatures[0].toByteArray();
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            return md.digest(sig);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] getKey(Context context) {
        return assembleKey(context);
    }

    /**
     * Expects an even number of hex digits. For example, "0aff" yields {0x0a, 0xff}. An odd length
     * reads past the end and throws.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                + Character.digit(hex.charAt(i + 1), 16));
        return out;
    }

    public static String getDecryptedHtml() { return sDecryptedHtml; }

    public static String decryptWebAssets(Context context) throws Exception {
        AssetManager am = context.getAssets();

        // ── 1. Read encrypted index into memory ──
        InputStream is = am.open("www/index.html.enc");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
        is.close();
        byte[] enc = baos.toByteArray();

        // ── 2. Split nonce / tag / ciphertext ──
        if (enc.length < 28) throw new Exception("enc file too small");
        byte[] nonce = new byte[12]; byte[] tag = new byte[16];
        System.arraycopy(enc, 0, nonce, 0, 12);
        System.arraycopy(enc, 12, tag, 0, 16);
        int ctLen = enc.length - 28;
        byte[] ctAndTag = new byte[ctLen + 16];
        System.arraycopy(enc, 28, ctAndTag, 0, ctLen);
        // The file stores nonce, then tag, then ciphertext, but Java's GCM expects the tag after
        // the ciphertext, so the tag is moved to the end. A 1028-byte file gives ctLen 1000 and a
        // 1016-byte buffer.
        System.arraycopy(tag, 0, ctAndTag, ctLen, 16);

        // ── 3. AES-GCM decrypt → in-memory string ──
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        javax.crypto.spec.GCMParameterSpec spec = new javax.crypto.spec.GCMParameterSpec(128, nonce);
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
            new javax.crypto.spec.SecretKeySpec(assembleKey(context), "AES"), spec);
        // Throws if the key or the data does not match the tag. sDecryptedHtml then keeps its
        // earlier value, and no assets are copied.
        byte[] plain = cipher.doFinal(ctAndTag);
        sDecryptedHtml = new String(plain, "UTF-8");

        // ── 4. Copy the non-encrypted assets to internal storage ──
        File dir = new File(context.getFilesDir(), "webroot");
        if (!dir.exists()) dir.mkdirs();
        // Files are rewritten on every call, so the staged copy follows the bundled assets. Files
        // with the .enc suffix are skipped.
        copyAssetDir(am, "www", dir);

        // The URL the caller loads. It is answered by AndroidHardware's path handler.
        return "https://localhost/index.html";
    }

    private static void copyAssetDir(AssetManager am, String assetPath, File targetDir)
            throws Exception {
        String[] children = am.list(assetPath);
        if (children == null) return;
        for (String child : children) {
            String subPath = assetPath + "/" + child;
            String[] subChildren = am.list(subPath);
            // A non-empty listing marks a directory. A file lists as empty, and an empty directory
            // is therefore treated as a file too.
            if (subChildren != null && subChildren.length > 0) {
                File subDir = new File(targetDir, child);
                if (!subDir.exists()) subDir.mkdirs();
                copyAssetDir(am, subPath, subDir);
            } else if (!child.endsWith(".enc")) {
                try (InputStream in = am.open(subPath);
                     java.io.FileOutputStream out = new java.io.FileOutputStream(new File(targetDir, child))) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
        }
    }
}
