/*
 * Tests the AndroidHardware plugin as the real launcher start leaves it: startApp boots
 * MainActivity and takes the plugin instance registered on its web view under the name
 * AndroidHardware, so every test works on the object the page would call. Cordova actions go
 * through exec, which plays the page's exec call and captures the one PluginResult sent back. The
 * other tests call the plugin's public methods directly and check Robolectric's shadows of
 * AudioManager, CameraManager, the package manager and the activity's started intents. Each test
 * starts from a new activity built in startApp.
 */
package com.calreria.siren.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 to 18: the plugin as Cordova created it at start, called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidHardwareTest {

    private MainActivity activity;
    private WebView webView;
    private AndroidHardware plugin;
    private AudioManager audio;

    @Before
    public void startApp() throws Exception {
        // Uses the same signed start as MainActivityTest, so the page is decrypted and the web
        // view exists; with any other certificate the web view would be null and the lookups below
        // would fail.
        activity = MainActivityTest.start();
        webView = MainActivityTest.webView(activity);
        // The plugin is fetched from the web view's JavaScript interfaces rather than built here,
        // so every test fails if the start no longer registers it under this name.
        plugin = (AndroidHardware) shadowOf(webView).getJavascriptInterface("AndroidHardware");
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Runs a Cordova exec action; returns the plugin's answer, or null when it does not handle it. */
    private PluginResult exec(String action) throws Exception {
        // A one-element array lets the anonymous callback below hand its result out, since a
        // captured local must be effectively final.
        PluginResult[] result = new PluginResult[1];
        CallbackContext callback = new CallbackContext("cb", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        };
        // execute returns false for actions the plugin does not handle, so null then means
        // unhandled; a handled action that never sends a result also yields null here.
        return plugin.execute(action, new JSONArray(), callback) ? result[0] : null;
    }

    @Test
    public void checkHardwarePermissionsTellsWhetherRecordAudioIsGranted() throws Exception {
        // Granting and then denying in one test checks that the permission is read at each call,
        // not kept from the first answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("true", exec("checkHardwarePermissions").getMessage());
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("false", exec("checkHardwarePermissions").getMessage());
    }

    @Test
    public void requestAllHardwarePermissionsTellsThePageTheAnswer() throws Exception {
        // Runs the request twice, answered first with grant and then with deny, and expects the
        // page callback to receive true and then false.
        for (int answer : new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }) {
            // The action answers OK at once; the real outcome reaches the page later through a
            // JavaScript call.
            assertEquals(PluginResult.Status.OK.ordinal(), exec("requestAllHardwarePermissions").getStatus());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
            Intent answered = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { answer });
            // Replays the system's answer through the dispatch path the framework uses for
            // requestPermissions results, keyed by the request code the plugin chose.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answered);
            // The plugin reports by loading a javascript URL; for a grant it must end with
            // window.onHardwarePermissionsGranted(true);}.
            assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("window.onHardwarePermissionsGranted("
                + (answer == PackageManager.PERMISSION_GRANTED) + ");}"));
        }
    }

    @Test
    public void getHardwareAndroidIdTrimsAndLowercasesOrDerivesFromTheBuild() throws Exception {
        // Spaces and upper case are removed, so " 0123ABCDEF456789 " comes back as
        // 0123abcdef456789; the quotes stripped are those of the JSON string message.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, " 0123ABCDEF456789 ");
        assertEquals("0123abcdef456789", exec("getHardwareAndroidId").getMessage().replace("\"", ""));

        // For this stored ID value the plugin ignores it and derives an ID from build fields
        // instead.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String seed = Build.BOARD + "#" + Build.BRAND + "#" + Build.DEVICE + "#" + Build.HARDWARE + "#" + Build.MODEL;
        // Name-based UUID of BOARD#BRAND#DEVICE#HARDWARE#MODEL with dashes removed and cut to 16
        // hex digits; for example 1b4e28ba-2fa1-31d2-883f-0016d3cca427 would give
        // 1b4e28ba2fa131d2.
        String derived = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16);
        assertEquals(derived, exec("getHardwareAndroidId").getMessage().replace("\"", ""));
    }

    @Test
    public void unknownActionIsLeftToCordova() throws Exception {
        // An action the plugin does not know is declined, leaving Cordova to report it.
        assertNull(exec("vibrate"));
    }

    @Test
    public void audioRoutes() {
        // With SCO on in communication mode the route is reported as bluetooth_sco;
        // forceMediaRoute then turns SCO off and returns to normal mode.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setBluetoothScoOn(true);
        assertEquals("bluetooth_sco", plugin.getAudioRoute());
        plugin.forceMediaRoute();
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        audio.setBluetoothScoOn(true);
        // forceMicToLocal drops SCO and, with no headset connected, turns the speakerphone on,
        // which getAudioRoute then reports as speaker.
        plugin.forceMicToLocal();
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("speaker", plugin.getAudioRoute());

        audio.setSpeakerphoneOn(false);
        // A wired headset alone is reported as wired, but A2DP outranks it when both are on; with
        // both on, forceMicToLocal turns the speakerphone off again.
        audio.setWiredHeadsetOn(true);
        assertEquals("wired", plugin.getAudioRoute());
        audio.setBluetoothA2dpOn(true);
        assertEquals("bluetooth_a2dp", plugin.getAudioRoute());
        plugin.forceMicToLocal();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void paModeStaysOffOnBluetoothWhileAudioModeDoesNot() {
        // Without Bluetooth, enterPAMode switches to communication mode on the speakerphone and
        // exitPAMode restores normal mode with the speakerphone off.
        plugin.enterPAMode();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        plugin.exitPAMode();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        // With A2DP on, enterPAMode leaves the mode at normal, while bootAudioMode still switches
        // to communication mode on the speakerphone and exitAudioMode undoes it.
        audio.setBluetoothA2dpOn(true);
        plugin.enterPAMode();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        plugin.bootAudioMode();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        plugin.exitAudioMode();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void audioFocusIsKeptOnDuckingAndAbandoned() {
        // Focus is requested as a lasting gain on the music stream.
        plugin.requestAudioFocusKeep();
        ShadowAudioManager.AudioFocusRequest first = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, first.durationHint);
        assertEquals(AudioManager.STREAM_MUSIC, first.streamType);

        // A full loss does not request focus again: the last recorded request is still the first
        // one.
        first.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(first, shadowOf(audio).getLastAudioFocusRequest());
        // A transient loss that allows ducking makes the plugin request focus again, so a new
        // request appears with the same listener.
        first.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertSame(first.listener, shadowOf(audio).getLastAudioFocusRequest().listener);
        assertTrue(first != shadowOf(audio).getLastAudioFocusRequest());

        // Abandoning must use that same listener object, since AudioManager pairs an abandon with
        // its request by listener.
        plugin.abandonAudioFocusKeep();
        assertSame(first.listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void micAndSpeakerModesStoreOnlyBluetoothOrLocal() {
        // A mic value of bluetooth is stored as given, while a speaker value that is not
        // bluetooth, here "speaker", is stored as local.
        plugin.setMicMode("bluetooth");
        plugin.setSpeakerMode("speaker");
        // The fields are private and static, so they are read by reflection under their exact
        // names; renaming them breaks this test.
        assertEquals("bluetooth", ReflectionHelpers.getStaticField(AndroidHardware.class, "sMicMode"));
        assertEquals("local", ReflectionHelpers.getStaticField(AndroidHardware.class, "sSpkMode"));
    }

    @Test
    public void reloadAppReloadsTheWebView() {
        // reloadApp must reload the web view exactly once.
        plugin.reloadApp();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void torchOfTheFirstCamera() {
        // With no camera registered the torch cannot be set and false is returned; after camera 0
        // is added the call succeeds and turns its torch on.
        assertFalse(plugin.setTorchNative(true));
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cameras).addCamera("0", characteristics);
        assertTrue(plugin.setTorchNative(true));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void exitApplicationFinishesTheTaskAndEndsTheProcess() {
        // Starts at -1 so that a recorded 0 proves System.exit(0) was reached.
        int[] status = { -1 };
        SecurityManager previous = System.getSecurityManager();
        // A security manager that allows everything but traps exit lets the test see the exit code
        // while the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // Throwing keeps System.exit from ending the test process.
                status[0] = code;
                throw new SecurityException("exit trapped");
            }
        });
        try {
            plugin.exitApplication();
        } finally {
            // The previous manager comes back even if the call throws, so later tests run without
            // the trap.
            System.setSecurityManager(previous);
        }
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openSystemBrowserOpensOnlyHttpLinks() {
        // Blank and non-http addresses start nothing; an https address is trimmed and opened with
        // ACTION_VIEW.
        plugin.openSystemBrowser(" ");
        plugin.openSystemBrowser("ftp://example.org/");
        assertNull(shadowOf(activity).getNextStartedActivity());
        plugin.openSystemBrowser(" https://example.org/a ");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/a"), intent.getData());
    }

    @Test
    public void openIdleFishAppTriesTheSchemeThenThePackageThenTheBrowser() {
        String fallback = "https://example.org/item";
        // With activity checks on, an intent that nothing resolves cannot start, so only the
        // fallback address, made resolvable below, opens, and it opens without a package.
        shadowOf(activity.getApplication()).checkActivities(true);
        addActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), "browser");
        plugin.openIdleFishApp(fallback);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(fallback), browser.getData());
        assertNull(browser.getPackage());

        // With checks off any start succeeds, so the launch of the named package is used; the
        // custom scheme is still passed over because no activity resolves it yet.
        shadowOf(activity.getApplication()).checkActivities(false);
        plugin.openIdleFishApp(fallback);
        assertEquals("com.taobao.idlefish", shadowOf(activity).getNextStartedActivity().getPackage());

        // Once an activity resolves the scheme link, the scheme is tried first and opened.
        addActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fleamarket://home")), "com.taobao.idlefish");
        plugin.openIdleFishApp(fallback);
        assertEquals(Uri.parse("fleamarket://home"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void settingsScreensFallBackToTheAppDetailsThenTheSettings() {
        // The app-details screen opens for this package's package: URI, and wireless settings open
        // directly while starts are unchecked.
        plugin.openAppSettings();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.calreria.siren.free"), details.getData());
        plugin.openWirelessSettings();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With checks on and only the general settings screen resolvable, openWirelessSettings
        // falls back to ACTION_SETTINGS.
        shadowOf(activity.getApplication()).checkActivities(true);
        addActivity(new Intent(Settings.ACTION_SETTINGS), "settings");
        plugin.openWirelessSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Registers one resolvable activity for the intent in the shadow package manager, so
     * resolution and checked starts succeed for it.
     */
    private void addActivity(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
