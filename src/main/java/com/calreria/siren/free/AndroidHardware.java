/*
 * Exposes audio routing, microphone permission, a device identifier, the torch and several intent
 * launches to the page in two ways: as Cordova actions through execute, and as direct methods on a
 * JavaScript object named AndroidHardware that setupJsInterface registers on the WebView. It also
 * supplies the path handler that serves the decrypted index page from memory and all other web
 * files from internal storage, so CryptoHelper.decryptWebAssets has to run before the index is
 * requested. Each audio method fetches the AudioManager from the current activity and returns
 * silently on any failure. Only the audio-focus pair shares instance state. Permission outcomes
 * arrive later through onRequestPermissionResult, which calls back into the page.
 */
package com.calreria.siren.free;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPluginPathHandler;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * AndroidHardware.java
 * 全指令硬件与媒体路由控制插件
 * 职责：麦克风路由管理、扬声器输出管理、状态监测及响应
 */
public class AndroidHardware extends CordovaPlugin {

    /**
     * Tags the request made by requestAllHardwarePermissions, so onRequestPermissionResult reacts
     * only to that request and ignores results for other codes.
     */
    private static final int PERMISSION_REQ_CODE = 8801;
    
    /**
     * Static and volatile because JavaScript interface calls arrive on a WebView background thread
     * rather than the UI thread. setMicMode and setSpeakerMode normalize the values, so they only
     * ever hold "bluetooth" or "local".
     */
    private static volatile String sMicMode = "local";
    private static volatile String sSpkMode = "local";
    /**
     * Application context captured in both initialization hooks, static so it is shared across
     * plugin instances.
     */
    private static volatile Context sAppContext = null;

    /**
     * Created lazily by requestAudioFocusKeep and kept so abandonAudioFocusKeep can release focus
     * with the same manager and listener that requested it.
     */
    private AudioManager afAudioManager = null;
    private AudioManager.OnAudioFocusChangeListener afListener = null;

    /**
     * 插件初始化注册
     * @param cordova CordovaInterface
     * @param webView CordovaWebView
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Both this hook and pluginInitialize capture the context and register the JavaScript
        // interface, so registration happens whichever hook the host invokes.
        super.initialize(cordova, webView);
        try {
            if (cordova != null && cordova.getActivity() != null) {
                sAppContext = cordova.getActivity().getApplicationContext();
            }
        } catch (Exception ignored) {}
        setupJsInterface();
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        try {
            if (cordova != null && cordova.getActivity() != null) {
                sAppContext = cordova.getActivity().getApplicationContext();
            }
        } catch (Exception ignored) {}
        setupJsInterface();
    }

    /**
     * 配置 WebView JS Interface
     */
    private void setupJsInterface() {
        if (cordova != null && cordova.getActivity() != null) {
            // WebView settings and addJavascriptInterface must be touched on the UI thread, so the
            // work is posted there. The injected object only becomes visible to pages loaded after
            // this runs.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Registration is skipped when the Cordova engine is not backed by a
                        // system WebView.
                        if (webView != null && webView.getView() instanceof WebView) {
                            WebView wv = (WebView) webView.getView();
                            wv.getSettings().setJavaScriptEnabled(true);
                            wv.addJavascriptInterface(AndroidHardware.this, "AndroidHardware");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Serves https://localhost/: the index page from CryptoHelper.getDecryptedHtml(), every other
     * path from files/webroot, where decryptWebAssets unpacks the plain web assets.
     */
    @Override
    public CordovaPluginPathHandler getPathHandler() {
        // Reads the activity without a null check, so this must be called after the plugin is
        // attached to a live activity.
        final Context ctx = cordova.getActivity().getApplicationContext();
        final WebViewAssetLoader.PathHandler webroot =
            new WebViewAssetLoader.InternalStoragePathHandler(ctx, new File(ctx.getFilesDir(), "webroot"));
        return new CordovaPluginPathHandler(new WebViewAssetLoader.PathHandler() {
            @Override
            public WebResourceResponse handle(String path) {
                // The in-memory page is fetched on each request, so requests made before
                // decryptWebAssets has run see null here and fall through to the webroot handler.
                String html = CryptoHelper.getDecryptedHtml();
                // Only the empty path and "index.html" are served from memory. For example,
                // "css/app.css" skips this branch and is read from files/webroot/css/app.css.
                if (html != null && (path.isEmpty() || "index.html".equals(path))) {
                    return new WebResourceResponse("text/html", "UTF-8",
                        new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                }
                return webroot.handle(path);
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Only three action names are handled here. Any other name goes to the base class, whose
        // default reports the action as not found.
        if ("checkHardwarePermissions".equals(action)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, checkHardwarePermissions()));
            return true;
        }
        if ("requestAllHardwarePermissions".equals(action)) {
            requestAllHardwarePermissions();
            // Success is reported as soon as the request has been posted, before the user answers.
            // The real outcome reaches the page through window.onHardwarePermissionsGranted.
            callbackContext.success();
            return true;
        }
        if ("getHardwareAndroidId".equals(action)) {
            callbackContext.success(getHardwareAndroidId());
            return true;
        }
        return super.execute(action, args, callbackContext);
    }

    /**
     * 强制媒体输出回归设备扬声器
     */
    @JavascriptInterface
    public void forceMediaRoute() {
        try {
            Activity activity = cordova != null ? cordova.getActivity() : null;
            if (activity == null) return;
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            
            // Bluetooth SCO is stopped before the mode is reset to normal, so output leaves the
            // headset voice link and returns to the default media route.
            if (am.isBluetoothScoOn()) {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
            if (am.getMode() != AudioManager.MODE_NORMAL) {
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception ignored) {}
    }

    /**
     * 强制麦克风输入回归内置麦克风
     */
    @JavascriptInterface
    public void forceMicToLocal() {
        try {
            Activity activity = cordova != null ? cordova.getActivity() : null;
            if (activity == null) return;
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            
            if (am.isBluetoothScoOn()) {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
            // clearCommunicationDevice exists from API 31 and is called reflectively. Any failure,
            // including the method being absent, is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    Method m = AudioManager.class.getMethod("clearCommunicationDevice");
                    m.invoke(am);
                } catch (Throwable ignored) {}
            }
            // Speakerphone is turned on only when no A2DP device is active, so Bluetooth media
            // output is left in place.
            if (!am.isBluetoothA2dpOn()) {
                am.setSpeakerphoneOn(true);
            }
        } catch (Exception ignored) {}
    }

    /**
     * 获取当前音频设备输出路由
     * @return 路由关键字
     */
    @JavascriptInterface
    public String getAudioRoute() {
        try {
            Activity activity = cordova != null ? cordova.getActivity() : null;
            if (activity == null) return "unknown";
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return "unknown";
            
            // Checks run in priority order and the first match wins. For example, with both A2DP
            // and a wired headset active, the result is "bluetooth_a2dp". The result is "unknown"
            // when nothing matches or any call throws.
            if (am.isBluetoothA2dpOn()) return "bluetooth_a2dp";
            if (am.isBluetoothScoOn()) return "bluetooth_sco";
            if (am.isWiredHeadsetOn()) return "wired";
            if (am.isSpeakerphoneOn()) return "speaker";
            return "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * 设置麦克风模式
     * @param mode 模式
     */
    @JavascriptInterface
    public void setMicMode(String mode) {
        // Only the exact string "bluetooth" is kept. Null, other casings and any other value
        // become "local".
        sMicMode = "bluetooth".equals(mode) ? "bluetooth" : "local";
    }

    /**
     * 设置扬声器模式
     * @param mode 模式
     */
    @JavascriptInterface
    public void setSpeakerMode(String mode) {
        sSpkMode = "bluetooth".equals(mode) ? "bluetooth" : "local";
    }

    /**
     * 启用 PA 扩音模式 (强制开启本地扬声器)
     */
    @JavascriptInterface
    public void enterPAMode() {
        try {
            Activity activity = cordova != null ? cordova.getActivity() : null;
            if (activity == null) return;
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Does nothing while any Bluetooth route is active, so the loudspeaker never takes
            // over from a connected headset.
            if (am.isBluetoothA2dpOn() || am.isBluetoothScoOn()) return;
            // Speakerphone is set both before and after the switch to communication mode, so it
            // ends up on whatever the mode change does to it.
            am.setSpeakerphoneOn(true);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(true);
        } catch (Exception ignored) {}
    }

    /**
     * 退出 PA 模式
     */
    @JavascriptInterface
    public void exitPAMode() {
        try {
            Activity activity = cordova != null ? cordova.getActivity() : null;
            if (activity == null) return;
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Tears down SCO first, then restores normal mode and turns the loudspeaker off,
            // reversing enterPAMode.
            if (am.isBluetoothScoOn()) {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(false);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void requestAudioFocusKeep() {
        try {
            Activity activity = cordova != null ? cordova.getActivity() : null;
            if (activity == null) return;
            if (afAudioManager == null) {
                afAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            }
            // The listener is built once. It re-requests full focus only on a transient loss where
            // ducking is allowed, and ignores all other focus changes.
            if (afListener == null) {
                afListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        try {
                            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                if (afAudioManager != null && afListener != null) {
                                    afAudioManager.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                };
            }
            // If getSystemService returned null, this throws and the catch swallows it, leaving no
            // focus held.
            afAudioManager.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void abandonAudioFocusKeep() {
        try {
            // Does nothing when requestAudioFocusKeep has never built the manager and listener.
            if (afAudioManager != null && afListener != null) {
                afAudioManager.abandonAudioFocus(afListener);
            }
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void reloadApp() {
        try {
            Activity activity = cordova != null ? cordova.getActivity() : null;
            if (activity == null) return;
            // WebView.reload must run on the UI thread, while this method is called from a
            // JavaScript binder thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (webView != null && webView.getView() instanceof WebView) {
                            ((WebView) webView.getView()).reload();
                        }
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void bootAudioMode() {
        try {
            Activity activity = cordova != null ? cordova.getActivity() : null;
            if (activity == null) return;
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Unlike enterPAMode, this switches to communication mode and the loudspeaker
            // unconditionally, even when Bluetooth is active.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(true);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void exitAudioMode() {
        try {
            Activity activity = cordova != null ? cordova.getActivity() : null;
            if (activity == null) return;
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Unlike exitPAMode, this leaves any Bluetooth SCO link running.
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(false);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public String getHardwareAndroidId() {
        String aid = "";
        try {
            Context ctx = cordova != null && cordova.getActivity() != null ? cordova.getActivity().getApplicationContext() : null;
            if (ctx != null) {
                aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception ignored) {}
        // The platform ANDROID_ID is replaced when it is null, blank, all zeros, or equal to a
        // fixed constant value.
        if (aid == null || aid.trim().isEmpty() || aid.trim().matches("^0+$") || "9774d56d682e549c".equalsIgnoreCase(aid.trim())) {
            // Kept as the result only if building the hardware-based identifier below throws.
            aid = "a1b2c3d4e5f67890";
            try {
                String hwSeed = Build.BOARD + "#" + Build.BRAND + "#" + Build.DEVICE + "#" + Build.HARDWARE + "#" + Build.MODEL;
                // Derives a stable 16-hex-character value from build properties:
                // UUID.nameUUIDFromBytes hashes the joined string, dashes are stripped, and the
                // first 16 characters are kept. Devices of the same model and build therefore get
                // the same value.
                aid = UUID.nameUUIDFromBytes(hwSeed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16);
            } catch (Exception ignored) {}
        }
        // Trimmed and lowercased, so callers always receive lowercase hex.
        return aid.trim().toLowerCase();
    }

    @JavascriptInterface
    public boolean setTorchNative(boolean on) {
        try {
            // setTorchMode exists from API 23. On older devices, or when there is no activity, the
            // method returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (cordova != null && cordova.getActivity() != null) {
                    CameraManager cameraManager = (CameraManager) cordova.getActivity().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                    if (cameraManager != null && cameraManager.getCameraIdList().length > 0) {
                        // Uses the first listed camera id. The method returns true only when
                        // setTorchMode completes without throwing.
                        String cameraId = cameraManager.getCameraIdList()[0];
                        cameraManager.setTorchMode(cameraId, on);
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    @JavascriptInterface
    public void exitApplication() {
        try {
            if (cordova != null && cordova.getActivity() != null) {
                cordova.getActivity().finishAffinity();
                // The process is killed right after finishing all tasks in the affinity, so
                // nothing runs after this call.
                System.exit(0);
            }
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void openSystemBrowser(final String url) {
        if (url == null || url.trim().isEmpty()) return;
        try {
            if (cordova != null && cordova.getActivity() != null) {
                Uri uri = Uri.parse(url.trim());
                String scheme = uri.getScheme();
                // Only http and https URLs are opened. For example, "intent:..." or
                // "javascript:..." return silently.
                if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cordova.getActivity().startActivity(intent);
            }
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void openIdleFishApp(final String fallbackUrl) {
        if (cordova == null || cordova.getActivity() == null) return;
        Activity activity = cordova.getActivity();
        boolean launched = false;
        try {
            // First tries a custom-scheme deep link, launching it only when some activity resolves
            // it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fleamarket://home"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = activity.getPackageManager();
            if (intent.resolveActivity(pm) != null) {
                activity.startActivity(intent);
                launched = true;
            }
        } catch (Exception ignored) {}
        if (!launched) {
            try {
                // Second attempt opens fallbackUrl restricted to one package. A null URL throws
                // here and is caught, and the browser fallback then ignores it too.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                intent.setPackage("com.taobao.idlefish");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                launched = true;
            } catch (Exception ignored) {}
        }
        // Falls back to the browser, which again accepts only http and https.
        if (!launched) {
            openSystemBrowser(fallbackUrl);
        }
    }

    @JavascriptInterface
    public void openAppSettings() {
        try {
            if (cordova == null || cordova.getActivity() == null) return;
            Activity activity = cordova.getActivity();
            // Opens this app's details page in system settings. If that fails, the catch opens the
            // general settings screen instead.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                Activity activity = cordova.getActivity();
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception ignored) {}
        }
    }

    @JavascriptInterface
    public void openWirelessSettings() {
        try {
            if (cordova == null || cordova.getActivity() == null) return;
            Activity activity = cordova.getActivity();
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // On failure, falls back to the app settings route and that route's own fallback.
            openAppSettings();
        }
    }

    @JavascriptInterface
    public boolean checkHardwarePermissions() {
        // Reports true when no activity is attached. Only RECORD_AUDIO is checked.
        if (cordova == null || cordova.getActivity() == null) return true;
        return ContextCompat.checkSelfPermission(cordova.getActivity().getApplicationContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void requestAllHardwarePermissions() {
        if (cordova == null || cordova.getActivity() == null) return;
        Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] permissions = new String[] {
                        Manifest.permission.RECORD_AUDIO
                    };
                    // Routes the result back to this plugin's onRequestPermissionResult under
                    // PERMISSION_REQ_CODE.
                    cordova.requestPermissions(AndroidHardware.this, PERMISSION_REQ_CODE, permissions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQ_CODE) {
            // Starts true, so an empty grantResults array, as from a cancelled request, also
            // reports true. Any single denial makes it false.
            boolean allGranted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            final boolean finalGranted = allGranted;
            if (cordova != null && cordova.getActivity() != null) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            // Calls window.onHardwarePermissionsGranted(true) or (false) only if
                            // the page defined it.
                            webView.loadUrl("javascript:if(window.onHardwarePermissionsGranted){window.onHardwarePermissionsGranted(" + finalGranted + ");}");
                        }
                    }
                });
            }
        }
    }

    /**
     * Accepts the flag and does nothing with it.
     */
    @JavascriptInterface
    public void setBackgroundPlaybackEnabled(boolean enabled) {
    }
}
