/*
 * Boots MainActivity under Robolectric after setting the package's signing certificate, which the
 * start needs for decryption; the start and webView helpers serve AndroidHardwareTest too. One
 * test checks the bridge, the loaded address and what the web view client serves from memory and
 * from the webroot folder. The other checks that a different certificate leaves no page, no web
 * view and no unpacked files.
 */
package com.calreria.siren.free;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The start (jobs 1 to 3): the launcher activity as Robolectric runs it; the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Installs the package signed with the committed debug certificate, then starts the launcher. */
    static MainActivity start(byte[] certificate) {
        Application app = RuntimeEnvironment.getApplication();
        // The certificate is written into the installed package info before the activity is built,
        // since onCreate decrypts the page at once.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] { new Signature(certificate) };
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity start() throws Exception {
        return start(MainActivityTest.class.getResourceAsStream("/debug.cer").readAllBytes());
    }

    static WebView webView(MainActivity activity) {
        // Gives null when no web view was created, which the other-signature test checks.
        return activity.findViewById(100);
    }

    private static String fetch(WebView wv, String url) throws Exception {
        // A minimal request that answers getUrl with the given address and null for every other
        // method.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] { WebResourceRequest.class }, (p, m, a) -> "getUrl".equals(m.getName()) ? Uri.parse(url) : null);
        // Throws a NullPointerException if the client does not intercept the address.
        return new String(shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, request).getData().readAllBytes(), UTF_8);
    }

    @Test
    public void startsWithTheBridgeAndServesTheDecryptedPage() throws Exception {
        MainActivity activity = start();
        WebView wv = webView(activity);

        assertTrue(shadowOf(wv).getJavascriptInterface("AndroidHardware") instanceof AndroidHardware);
        assertEquals("https://localhost/index.html", shadowOf(wv).getLastLoadedUrl());
        assertTrue(CryptoHelper.getDecryptedHtml().contains("<script src=\"cordova.js\"></script>"));
        assertEquals(CryptoHelper.getDecryptedHtml(), fetch(wv, "https://localhost/index.html"));
        // The bare root is served the same decrypted page as index.html.
        assertEquals(CryptoHelper.getDecryptedHtml(), fetch(wv, "https://localhost/"));
        File webroot = new File(activity.getFilesDir(), "webroot");
        // The encrypted source is not unpacked into webroot.
        assertFalse(new File(webroot, "index.html.enc").exists());
        // Other paths are read from webroot at request time, so a file rewritten after start is
        // served with its new content.
        java.nio.file.Files.writeString(new File(webroot, "cordova.js").toPath(), "from webroot");
        assertEquals("from webroot", fetch(wv, "https://localhost/cordova.js"));
    }

    @Test
    public void otherSignatureDecryptsNothingAndLoadsNoPage() throws Exception {
        // Clears the page held statically from an earlier start, so the null check below reflects
        // this start only.
        ReflectionHelpers.setStaticField(CryptoHelper.class, "sDecryptedHtml", null);
        // Any certificate other than debug.cer.
        MainActivity activity = start(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 });

        assertNull(CryptoHelper.getDecryptedHtml());
        assertNull(webView(activity));
        assertFalse(new File(activity.getFilesDir(), "webroot/cordova.js").exists());
    }
}
