/*
 * Runs Cordova's startup, then passes the address returned by CryptoHelper.decryptWebAssets to
 * loadUrl; any exception is only printed, so the activity stays open without a page.
 */
package com.calreria.siren.free;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Launcher: Cordova starts from res/xml/config.xml, then the decrypted index page is loaded.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Decrypts www/index.html.enc and unpacks the other web assets; no page loads on failure.
            loadUrl(CryptoHelper.decryptWebAssets(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
