/*
 * Holds app-wide state and preference helpers behind one lazily built singleton: Google profile,
 * session, rating, terms, version info, billing and network signal data. getInstance asks
 * AppContext to build the concrete subclass, attaches the cloud token listener, then calls
 * initialize, which requests the Firebase token. When the token arrives it is written to
 * cloudNotifyIdPref, and that change pushes a settings update through BaseNetwork. Most setters
 * write to the default SharedPreferences and return whether a value actually changed.
 * setSessionId, saveRateResponse and setStoreIdAndName use that result to decide whether to run a
 * follow-up. Wifi and cell callbacks update networkMonitor under its own lock, and readers get a
 * copy taken under that same lock.
 */
package com.alsaro;

import com.alsaro.faxreceive.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog.DialogHelper;

import app.prefs.BooleanSetting;
import app.prefs.IntSetting;
import app.prefs.InstantSetting;
import app.prefs.KeyedSettingStore;
import app.prefs.StringMapSetting;
import app.prefs.StringSetting;
import prefs.TransientSettingStore;


import com.alsaro.billing.AmazonBillingService;
import com.alsaro.billing.BillingService;
import com.alsaro.billing.GoogleBillingProvider;
import com.alsaro.billing.Purchase;
import com.alsaro.billing.UnconfiguredBillingProvider;
import com.alsaro.data.ClientData;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.NetworkInfo2;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BackgroundTask;
import com.alsaro.util.CancellableRegistry;
import com.alsaro.util.ProgressTracker;
import com.alsaro.util.TestActions;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Instant;
import java.time.ZoneId;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("unused")
public abstract class AppCore {
    // ---------------------------------------------------------
    // Prefs
    public BooleanSetting termsPromptPending = new BooleanSetting(new TransientSettingStore(), false);
    public BooleanSetting termsRefreshRequested = new BooleanSetting(new TransientSettingStore(), false);
    final public DebugCheck debugCheck;
    /**
     * needsTermsAcceptance compares termsAcceptedVersionPref with termsVersionPref, and a set
     * termsLegacyPref exempts the user from acceptance altogether.
     */
    public InstantSetting
            termsLegacyPref = new InstantSetting(new KeyedSettingStore("termsLegacy")),
            termsAcceptedPref = new InstantSetting(new KeyedSettingStore("termsAccepted")),
            termsAcceptedVersionPref = new InstantSetting(new KeyedSettingStore("termsAcceptedVersion")),
            termsVersionPref = new InstantSetting(new KeyedSettingStore("termsVersion"));

    /**
     * openEula and openPrivacyUrl read these values and do nothing when a value is empty.
     */
    public StringSetting
            termsEulaUrlPref = new StringSetting(new KeyedSettingStore("termsEulaUrl")),
            termsPrivacyUrlPref = new StringSetting(new KeyedSettingStore("termsPrivacyUrl"));
    /**
     * A ConcurrentHashMap backs this set, so listeners can be added or removed from any thread
     * while a broadcast iterates over it.
     */
    private final Set<ConnectivityListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // ---------------------------------------------------------
    public boolean active = true;
    public TestActions devTools = new TestActions();
    /**
     * onCloudTokenReceived writes this value. The listener from listenForCloudNotifyId sends a
     * settings update each time it changes.
     */
    final public StringSetting cloudNotifyIdPref = new StringSetting(new KeyedSettingStore("cloudnotifyid"));
    public Date buildDate;
    public final StringSetting actionListIdPref = new StringSetting(new KeyedSettingStore("actionListId"));
    /**
     * getInstance assigns this once, under the class lock, to the object built by
     * AppContext.createCore.
     */
    protected static AppCore instance;
    /**
     * Held in memory only, never in preferences. getGoogleSignInOptions reads it through
     * getInstance.
     */
    private String googleAccountId;
    public final InstantSetting userUpdatedPref = new InstantSetting(new KeyedSettingStore("userUpdated"));
    public final StringSetting usernamePref = new StringSetting(new KeyedSettingStore("username"));
    public final StringSetting userphonePref = new StringSetting(new KeyedSettingStore("userphone"));
    public final StringSetting useremailPref = new StringSetting(new KeyedSettingStore("useremail"));
    public final StringSetting useraddressPref = new StringSetting(new KeyedSettingStore("useraddress"));
    public final BooleanSetting usernotifyPref = new BooleanSetting(new KeyedSettingStore("usernotify"), true);
    public final InstantSetting userLastActivityPref = new InstantSetting(new KeyedSettingStore("userLastActivity"));
    /**
     * Set once in the constructor from the installer package. initBilling uses it to pick the
     * billing provider.
     */
    public final boolean isAmazonStore;
    public final EventBuffer eventBuffer;
    public IntSetting userGoogleStatePref = new IntSetting(new KeyedSettingStore("_bcugsc"));
    /**
     * parseAndStoreParams replaces this whole map each time it gets non-empty text.
     */
    public StringMapSetting serverOptionsPref = new StringMapSetting(new KeyedSettingStore("_bcsvroptmap"));
    public InstantSetting serverFailedAt = new InstantSetting(new TransientSettingStore());
    public InstantSetting networkCheckedAt = new InstantSetting(new TransientSettingStore());
    public ProgressTracker progressTracker = new ProgressTracker();
    /**
     * Static and shared by every caller. It stays null until setBilling runs, and
     * getBillingOrDefault covers the null case.
     */
    protected static BillingService billing;
    private final LicenseEntry[] licenses = {new LicenseEntry("Android source code",
            "Copyright 2006 The Android Open Source Project\n\nLicensed under the Apache License, Version 2.0 (the \"License\"); you may not use this file except in compliance with the License. You may obtain a copy of the License at\n\n    http://www.apache.org/licenses/LICENSE-2.0\n\n Unless required by applicable law or agreed to in writing, software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. See the License for the specific language governing permissions and limitations under the License.")};
    /**
     * Guarded by synchronizing on the list itself. recordServerTimeOffset caps it at 9 entries and
     * getMaxServerTimeOffset reads it.
     */
    private final ArrayList<Integer> serverTimeOffsets = new ArrayList<>();
    /**
     * getGoogleSignInOptions sets this to false when no account id is known. Nothing shown sets it
     * back to true.
     */
    protected boolean needsGoogleAccount = true;
    /**
     * onSignalStrength and onWifiChanged change it only while holding its monitor.
     * getNetworkMonitorCopy copies it under the same monitor.
     */
    private final NetworkInfo2 networkMonitor = new NetworkInfo2();

    // ---------------------------------------------------------

    protected AppCore(DebugCheck debugCheck) {
        new Date(0L);
        new InstantSetting(new KeyedSettingStore("reviewPrompt"));
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Connectivity is read once per broadcast, so every listener gets the same value.
                // The loop runs over a copy, so a listener that removes itself does not change the
                // set being iterated.
                boolean isConnected = isNetworkConnected();
                for (ConnectivityListener listener : new HashSet<>(listeners)) {
                    listener.onConnectivityChanged(isConnected);
                }
            }
        };
        eventBuffer = new EventBuffer();
        this.debugCheck = debugCheck;
        // A null package manager leads straight to isAmazonStore being false.
        @Nullable
        PackageManager pm = AppContext.getInstance().getPackageManager();
        if (pm != null) {
            @Nullable
            String installerPackageName = pm.getInstallerPackageName(AppContext.getInstance().getPackageName());
            // When an installer is known, the store is decided by the "com.amazon" prefix. When
            // there is no installer, the package manager's runtime class name decides instead.
            if (installerPackageName != null) {
                isAmazonStore = installerPackageName.startsWith("com.amazon");
            } else {
                isAmazonStore = pm.getClass().getSimpleName().equals("AmazonPackageManagerImpl");
            }
        } else {
            isAmazonStore = false;
        }
    }

    /**
     * Returns null when the window manager service is unavailable, so callers must check for null.
     * Values come from the default display.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static DisplayMetrics getDisplayMetrics() {
        WindowManager wm = (WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return null;
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * The token request completes asynchronously, and onCloudTokenReceived handles the result.
     * initialize calls this once, after listenForCloudNotifyId has attached its listener.
     */
    private void subscribeToCloudToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(this::onCloudTokenReceived);
    }

    abstract public Class<?> getAboutActivityClass();

    abstract public String getAppName();

    public abstract String[] getReleaseNotes();

    /**
     * Replaces any earlier provider for the whole process, because the field is static.
     */
    public static void setBilling(BillingService billingService) {
        billing = billingService;
    }

    abstract public Class<?> getPurchaseActivityClass();

    abstract public int getCopyrightYear();

    abstract public String getAppDisplayName();

    abstract public String getAppId();

    abstract public Class<?> getFeedbackActivityClass();

    abstract public Class<?> getWhatsNewActivityClass();

    abstract public Class<?> getSettingsActivityClass();

    /**
     * Builds the Date from a fixed epoch-millisecond constant. If an exception is thrown, it logs
     * and returns null, and getBuildDateString turns that null into an empty string.
     */
    public static Date getBuildDate() {
        try {
            return new Date(1642726380908L);
        } catch (Exception ex) {
            AppLog.debugFor(AppUtils.class, "Missing ASLIB_BUILD_TIMESTAMP: " + ex.getMessage());
            return null;
        }
    }

    public static String getBuildDateString() {
        Date buildDate = getBuildDate();
        if (buildDate == null) {
            return "";
        } else {
            return AppUtils.formatDateLocal(buildDate, "yyyy-MM-dd HH:mm");
        }
    }

    abstract public Class<?> getMessagesActivityClass();

    /**
     * Goes through getInstance, so calling it first can build the singleton.
     */
    public static void addProgressAction(String message) {
        getInstance().progressTracker.addAction(message);
    }

    /**
     * Also goes through getInstance and may build the singleton. The action text must match the
     * text that was added.
     */
    public static void removeProgressAction(String action) {
        getInstance().progressTracker.removeAction(action);
    }

    /**
     * Lazily builds the single instance on first use. listenForCloudNotifyId runs before
     * initialize so that the cloud token listener is attached before the token subscription can
     * write to cloudNotifyIdPref.
     */
    public static AppCore getInstance() {
        // The outer null test skips the lock once the instance exists. The inner test stops two
        // threads that both passed the outer test from building two instances.
        if (instance == null) {
            synchronized (AppCore.class) {
                if (instance == null) {
                    instance = AppContext.getInstance().createCore();
                    instance.listenForCloudNotifyId();
                    instance.initialize();
                }
            }
        }
        return instance;
    }

    abstract public Instant getNowInstant();

    abstract public Class<?> getProfileActivityClass();

    /**
     * When no provider is set, a new UnconfiguredBillingProvider is built on each call, so nothing
     * is kept between calls.
     */
    public static BillingService getBillingOrDefault() {
        if (billing == null) {
            return new UnconfiguredBillingProvider();
        } else {
            return billing;
        }
    }

    /**
     * True only when the current thread is the main Looper's thread.
     */
    public static boolean isMainThread() {
        boolean result = false;
        try {
            Thread currentThread = Thread.currentThread();
            Looper mainLooper = Looper.getMainLooper();
            if (currentThread == mainLooper.getThread()) {
                result = true;
            }
        } catch (Exception ex) {
            // treated as not the main thread
        }
        return result;
    }

    /**
     * Writes the token only when the task succeeded, and that write starts the settings update
     * through the cloudNotifyIdPref listener. A failed task is ignored. An exception from
     * getResult is logged and the old value stays.
     */
    private void onCloudTokenReceived(@NonNull Task<String> task) {
        String cloudToken;
        try {
            if (task.isSuccessful()) {
                cloudToken = task.getResult();
                cloudNotifyIdPref.setValue(cloudToken);
            }
        } catch (Exception ex) {
            AppLog.errorFor(this, "Unable to get cloudToken, probably because of buggy gms", ex);
        }
    }

    // ---------------------------------------------------------

    private static void sendSettingsUpdate() {
        // Passes a null callback, so the caller never sees the update result.
        BaseNetwork.updateSettings(null);
    }

    /**
     * Only "message" is handled, by fetching messages. Any other action is logged, and the action
     * must not be null.
     */
    public void onAction(String action) {
        if (action.equals("message")) {
            BaseNetwork.fetchMessages(null);
        } else {
            AppLog.debugFor(this, "Unknown action " + action);
        }
    }

    /**
     * Returns a new editor on each call. Every setter below applies its own edit.
     */
    public SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public void onShareApp(Context context) {
    }

    /**
     * Runs once, from getInstance. An override that does not call super skips the token
     * subscription.
     */
    protected void initialize() {
        subscribeToCloudToken();
    }

    /**
     * These three getters read keys that saveGoogleProfile writes, and each returns "" when its
     * key is missing.
     */
    public String getGoogleEmail() {
        return getStringOrDefault("ggem", "");
    }

    /**
     * Called from setSessionId only when the stored id really changed. The default sends all
     * settings to the server.
     */
    protected void onSessionChanged(String oldValue, String newValue) {
        BaseNetwork.updateSettings(null);
    }

    public String getGoogleId() {
        return getStringOrDefault("ggid", "");
    }

    public String getGoogleName() {
        return getStringOrDefault("ggnm", "");
    }

    /**
     * Returns the value set by setGoogleAccountId, or null if it was never set.
     */
    public String getGoogleAccountId() {
        return googleAccountId;
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        return Settings.Secure.getString(AppContext.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Each of the two registrations has its own try block, so a failure registering for wifi
     * broadcasts does not stop the cell signal listener from being attached.
     */
    protected void registerSignalListeners() {
        try {
            BroadcastReceiver changeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    // The receiver hands the work to a BackgroundTask and reaches the core through
                    // getInstance.
                    new BackgroundTask() {
                        @Override
                        public void run() {
                            AppCore.getInstance().onWifiChanged(context);
                        }
                    };
                }
            };

            // One receiver is registered for two actions, so RSSI changes and wifi state changes
            // both lead to onWifiChanged.
            AppContext.getInstance().registerReceiver(changeReceiver, new IntentFilter("android.net.wifi.RSSI_CHANGED"));
            AppContext.getInstance().registerReceiver(changeReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
        } catch (Exception ex) {
            AppLog.errorFor(this, "Exception registering for wifi status: " + ex.getMessage(), ex);
        }

        try {
            //Get signal state
            PhoneStateListener phoneListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    // Calls through getInstance, so the update goes to the singleton's
                    // networkMonitor.
                    AppCore.getInstance().onSignalStrength(signalStrength);
                }
            };

            // Get an instance of the Telephony manager
            TelephonyManager telephonyManager = (TelephonyManager) AppContext.getInstance()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // No telephony service means no cell listener, without any error.
            if (telephonyManager != null) telephonyManager
                    .listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception ex) {
            AppLog.errorFor(this, "Exception listening to cell state: " + ex.getMessage(), ex);
        }
    }

    // MARK: Prefs

    public int getIntPref(String key, int def) {
        // SharedPreferences throws ClassCastException when the key holds another type. That case,
        // and any other failure, is logged once and gives the default.
        try {
            return getPrefs().getInt(key, def);
        } catch (Exception ex) {
            AppLog.errorOnce(this, "failed to read preference " + key, ex);
            return def;
        }
    }

    /**
     * A blank text is ignored, so the last stored server version stays.
     */
    public void setServerVersion(String text) {
        setStringIfNotBlank("sver", text);
    }

    /**
     * Returns null both when the key is missing and when its text is not a JSON array.
     */
    public JSONArray getJsonArray(String key) {
        String text = getPrefs().getString(key, null);
        if (text == null) return null;

        try {
            return new JSONArray(text);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Falls back to the small icon, and that defaults to 0 unless a subclass overrides it.
     */
    public int getNotificationLargeIconId() {
        return getNotificationSmallIconId();
    }

    /**
     * Reading with both defaults tells whether the key exists. A missing key gives true and false,
     * which cannot both equal value, so it is written. For example, key missing and value false:
     * the first read gives true, so false is stored and true is returned. If false is already
     * stored, both reads give false and nothing is written.
     */
    public boolean setBoolean(String key, boolean value) {
        if (getBooleanOrDefault(key, true) == value
                && getBooleanOrDefault(key, false) == value)
            return false;

        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(key, value);
        editor.apply();
        return true;
    }

    // ---------------------------------------------------------
    public LicenseEntry[] getLicenses() {
        return licenses;
    }

    /**
     * Returns false when the stored date equals value. A null value removes the key, and any other
     * value is stored as epoch milliseconds.
     */
    public boolean setDate(String key, Date value) {
        if (AppUtils.compareNullable(getDate(key), value) == 0) {
            return false;
        }
        SharedPreferences.Editor editor = getEditor();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putLong(key, value.getTime());
        }
        editor.apply();
        return true;
    }

    /**
     * Writes only when the stored string is null or empty, and returns setString's change result.
     */
    public boolean setStringIfEmpty(String name, String value) {
        if (AppUtils.isEmpty(getString(name)))
            return setString(name, value);
        else
            return false;
    }

    protected void listenForCloudNotifyId() {
        // The listener ignores the new value and sends the whole settings set.
        cloudNotifyIdPref.addListener(() -> AppCore.sendSettingsUpdate());
    }

    /**
     * Any JSONException while reading the elements gives null rather than a partial list.
     */
    public ArrayList<String> getStringList(String key) {
        JSONArray array = getJsonArray(key);
        if (array == null) return null;
        try {
            ArrayList<String> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                result.add(array.getString(i));
            return result;
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Records the current version code under the same key that needsUpgrade compares.
     */
    public boolean saveLastBuildVersion() {
        return setInt("_lnbi", getVersionCode());
    }

    /**
     * The default is used only when the list is missing or unparsable. A stored empty array gives
     * an empty list.
     */
    public ArrayList<String> getStringList(String key, ArrayList<String> defaultValue) {

        ArrayList<String> list = getStringList(key);
        return list == null ? defaultValue : list;
    }

    /**
     * Returns false without saving when the id is empty or equals the saved id. So a changed name,
     * email or photo under the same id is not stored by this method.
     */
    public boolean saveGoogleAccount(GoogleSignInAccount account) {
        @Nullable
        String id = account.getId();
        @Nullable
        String name = account.getDisplayName();
        @Nullable
        String email = account.getEmail();
        @Nullable
        Uri photo = account.getPhotoUrl();
        if (AppUtils.isEmpty(id)) return false;

        if (AppUtils.equalsNullable(id, getGoogleId())) {
            return false;
        }

        // Uses setStringIfNotBlank for each field, so a null name or email keeps the older stored
        // value.
        saveGoogleProfile(id, name, email, photo);
        return true;
    }

    /**
     * Same fallback as getIntPref: a wrong type or read failure is logged once and gives def.
     */
    public long getLongPref(String key, final long def) {
        try {
            return getPrefs().getLong(key, def);
        } catch (Exception ex) {
            AppLog.errorOnce(this, "failed to read preference " + key, ex);
            return def;
        }
    }

    /**
     * Blank arguments leave earlier values in place. Only clearGoogleAccount removes these keys.
     */
    public void saveGoogleProfile(String googleId, String googleName,
                                  String googleEmail, @Nullable Uri photoUri) {
        setStringIfNotBlank("ggid", googleId);
        setStringIfNotBlank("ggnm", googleName);
        setStringIfNotBlank("ggem", googleEmail);
        // A null photo becomes "", which setStringIfNotBlank skips, so the old photo URL stays.
        setStringIfNotBlank("ggph", photoUri != null ? photoUri.toString() : "");
    }

    public void setGoogleAccountId(String accountId) {
        this.googleAccountId = accountId;
    }

    /**
     * Subclasses can override this to return their own network type for a session.
     */
    public BaseNetwork newNetwork(String sessionId) {
        return new BaseNetwork(sessionId);
    }

    public void setGoogleSignInAsked(boolean asked) {
        setBoolean("_googlesigninasked", asked);
    }

    /**
     * The copy is taken under the monitor lock, so the caller gets a consistent snapshot that
     * later signal callbacks cannot change.
     */
    public NetworkInfo2 getNetworkMonitorCopy() {
        synchronized (this.networkMonitor) {
            return new NetworkInfo2(this.networkMonitor);
        }
    }

    /**
     * The contains check is needed because getIntPref defaults to 0. Without it, storing 0 under a
     * missing key would look unchanged and be skipped. With the key missing and value 0, the write
     * happens and true is returned.
     */
    public boolean setInt(String key, int value) {
        if (getPrefs().contains(key) && value == getIntPref(key, 0))
            return false;
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        editor.apply();
        return true;
    }

    /**
     * There is no change check and no result. A null list puts a null string, which
     * SharedPreferences treats as removing the key.
     */
    public void setJsonArray(String key, JSONArray list) {
        SharedPreferences.Editor editor = getEditor();
        String text = list == null ? null : list.toString();
        editor.putString(key, text);
        editor.apply();
    }

    /**
     * The web URL to the Play Store page, while getMarketUrl gives the market: scheme form for the
     * same package.
     */
    public String getStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + AppContext.getInstance().getPackageName();
    }

    /**
     * Stored as JSON text, so getStringList can read it back.
     */
    public void setStringList(String key, List<String> list) {
        setJsonArray(key, new JSONArray(list));
    }

    public String getMarketUrl() {
        return "market://details?id=" + AppContext.getInstance().getPackageName();
    }

    /**
     * Same rule as setInt: the contains check keeps a 0 written to a missing key from being
     * skipped.
     */
    public boolean setLong(String key, final long value) {
        if (getPrefs().contains(key) && value == getLongPref(key, 0))
            return false;

        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);
        editor.apply();
        return true;
    }

    /**
     * Every key-based helper in this class reads and writes through this store.
     */
    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
    }

    /**
     * Parses "name=value" pairs separated by "|". Names are lower-cased with Locale.US and
     * trimmed, values are trimmed, and later duplicates win. Parts without "=" or with an empty
     * name are skipped. For example, "A = 1|b=x=y|c" gives a=1 and b=x=y. Empty text returns early
     * and leaves the stored map untouched.
     */
    public void parseAndStoreParams(String text) {
        if (AppUtils.isEmpty(text)) return;

        HashMap<String, String> options = new HashMap<>();
        // split takes a regex, so the pipe must be escaped.
        String[] parts = text.split("\\|");
        for (String part : parts) {
            // The limit of 2 keeps any later "=" inside the value.
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                String name, value;
                name = AppUtils.trimOrEmpty(pair[0].toLowerCase(Locale.US));
                if (AppUtils.isEmpty(name)) continue;
                value = AppUtils.trimOrEmpty(pair[1]);
                options.put(name, value);
            }
        }
        serverOptionsPref.setMap(options);
    }

    /**
     * Gives versionName, a dot, versionCode, and ".d" in debug builds. Any failure gives "".
     */
    public String getVersionString() {
        try {
            PackageManager pm = AppContext.getInstance().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(AppContext.getInstance().getPackageName(), 0);
            return "" + pi.versionName + "." + pi.versionCode +
                    (debugCheck.isDebug() ? ".d" : "");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * An empty value is treated as null and removes the key. Returns false when the stored value
     * already matches. For example, with "abc" stored, setString(key, "") removes the key and
     * returns true.
     */
    public boolean setString(String key, String value) {
        String text = AppUtils.isNotEmpty(value) ? value : null;
        if (AppUtils.equalsMaybeIgnoreCase(getString(key), text, false))
            return false;

        SharedPreferences.Editor editor = getEditor();
        if (text == null) {
            editor.remove(key);
        } else {
            editor.putString(key, text);
        }
        editor.apply();
        return true;
    }

    /**
     * Shortened through AppUtils.ellipsize with a limit of 8 and an empty suffix.
     */
    @NonNull
    public String getShortSessionId() {
        return AppUtils.ellipsize(getSessionId(), 8, "");
    }

    /**
     * Blank values return false without writing, so this cannot clear a key.
     */
    public boolean setStringIfNotBlank(String key, String value) {
        return AppUtils.isNotEmpty(value) ? setString(key, value) : false;
    }

    /**
     * Returns true only when the saved build is older than the current one and there is at least
     * one release note. The true case does not record the new version, so the caller must call
     * saveLastBuildVersion, or it stays true. For example, saved 41, current 42 and one note gives
     * true on every call until 42 is saved.
     */
    public boolean needsUpgrade() {
        int currentVersion = getVersionCode();
        int savedVersion = getIntPref("_lnbi", 0);
        // On first run nothing is saved yet, so the current version is recorded and no upgrade is
        // reported for a fresh install.
        if (savedVersion == 0) {
            setInt("_lnbi", currentVersion);
            return false;
        }

        if (savedVersion >= currentVersion) return false;

        // With no notes to show, the new version is recorded at once, so later calls return false
        // without asking for notes again.
        String[] notes = getReleaseNotes();
        if (notes == null) {
            saveLastBuildVersion();
            return false;
        }

        List<String> noteList = Arrays.asList(notes);
        if (noteList.size() == 0) {
            saveLastBuildVersion();
            return false;
        }

        return true;
    }

    /**
     * Returns false when the stored set equals value. A null value removes the key, as
     * SharedPreferences documents for putStringSet.
     */
    public boolean setStringSet(String name, Set<String> value) {
        if (AppUtils.equalsNullable(getStringSet2(name), value))
            return false;

        SharedPreferences.Editor editor = getEditor();
        editor.putStringSet(name, value);
        editor.apply();
        return true;
    }

    public int getThemeId() {
        return android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    /**
     * Returns a new empty set by default, so callers may change it. Subclasses list their products
     * here.
     */
    @NonNull
    public Set<String> getOfferedSkus() {
        return new HashSet<>();
    }

    public void onResetOnboarding() {
    }

    public void recordServerTimeOffset(String offsetText) {
        if (offsetText == null) return;
        // Non-null text is converted with AppUtils.toInt before it is stored.
        final int offset = AppUtils.toInt(offsetText);
        synchronized (serverTimeOffsets) {
            serverTimeOffsets.add(offset);
            // Keeps only the 9 most recent offsets. Adding a 10th drops the oldest.
            if (serverTimeOffsets.size() > 9) serverTimeOffsets.remove(0);
        }
    }

    /**
     * Each setString(null) removes its key. Resetting the asked flag lets sign-in be offered
     * again. The in-memory googleAccountId field is left as it is.
     */
    public void clearGoogleAccount() {
        setString("ggid", null);
        setString("ggnm", null);
        setString("ggem", null);
        setString("ggph", null);
        setGoogleSignInAsked(false);
    }

    public void setUpdateStamp(String value) {
        // The key includes the version code, so each build keeps its own stamp. Version 42, for
        // example, writes "_upst42".
        setString("_upst" + getVersionCode(), value);
    }

    public String getString(String key) {
        return getPrefs().getString(key, null);
    }

    public void updateUserProfile(String name, String phone, String email, String address, boolean notify) {
        // userUpdatedPref is cleared before the new values are written.
        this.userUpdatedPref.clear();
        this.usernamePref.setValue(name);
        this.userphonePref.setValue(phone);
        this.useremailPref.setValue(email);
        this.useraddressPref.setValue(address);
        this.usernotifyPref.setValue(notify);
    }

    /**
     * Returns whether the key existed, and removes it only if it did.
     */
    public boolean removePref(String name) {
        if (!getPrefs().contains(name)) return false;
        getEditor().remove(name).apply();
        return true;
    }

    /**
     * Returns def when the key is missing, or when reading it fails, which is logged once.
     */
    public String getStringOrDefault(String key, String def) {
        try {
            return getPrefs()
                    .getString(key, def);
        } catch (Exception ex) {
            AppLog.errorOnce(this, "failed to read preference " + key, ex);
            return def;
        }
    }

    /**
     * A blank id is ignored. onSessionChanged runs only when the stored id actually differs before
     * and after the write.
     */
    public void setSessionId(String sessionId) {
        String beforeId, afterId;
        beforeId = getSessionId();
        setStringIfNotBlank("sid", sessionId);
        afterId = getSessionId();
        if (!AppUtils.equalsNullable(beforeId, afterId)) {
            onSessionChanged(beforeId, afterId);
        }
    }

    public boolean hasPref(final String key) {
        return getPrefs().contains(key);
    }

    /**
     * Returns null when the key is missing, unlike getStringSetOrDefault.
     */
    public Set<String> getStringSet2(String key) {
        return getPrefs().getStringSet(key, null);
    }

    /**
     * An empty id is ignored entirely. The wanted flag is saved even when the id is unchanged. A
     * new id clears the stored response and redirect, and that sends an update if either had a
     * value.
     */
    public void setRateInfo(String rateId, boolean isRateWanted) {
        if (AppUtils.isEmpty(rateId)) return;
        setBoolean("userratewanted", isRateWanted);
        if (AppUtils.equalsNullable(rateId, getString("userrateid")))
            return;
        setString("userrateid", rateId);
        saveRateResponse(null, null);
    }

    public NotificationHelper createNotifier() {
        return new NotificationHelper(AppContext.getInstance());
    }

    public Set<String> getStringSetOrDefault(String name, Set<String> def) {
        return getPrefs().getStringSet(name, def);
    }

    /**
     * The |= form runs both setters even when the first reports a change. The server update is
     * sent only if at least one stored value changed.
     */
    public void saveRateResponse(String response, String redirectUrl) {
        boolean hasChange = false;
        hasChange |= setString("userrateresponse", response);
        hasChange |= setString("userrateredirect", redirectUrl);
        if (hasChange) {
            BaseNetwork.updateSettings(AppCore::noopCallback);
        }
    }

    /**
     * Writes "-1" only when no response is stored yet, so an existing response is never
     * overwritten.
     */
    public void clearRateResponse() {
        setStringIfEmpty("userrateresponse", "-1");
    }

    /**
     * Passed to updateSettings where a callback is required but the response is not used.
     */
    private static void noopCallback(Response r) {
        // no op
    }

    public int getNotificationSmallIconId() {
        return 0;
    }

    public int getMaxServerTimeOffset() {
        int maxOffset;
        synchronized (serverTimeOffsets) {
            // An empty list gives 0. Seeding with the first offset instead of 0 keeps an
            // all-negative list correct.
            if (serverTimeOffsets.size() == 0) return 0;
            maxOffset = serverTimeOffsets.get(0);
            for (int offset : serverTimeOffsets)
                maxOffset = Math.max(maxOffset, offset);
        }
        return maxOffset;
    }

    /**
     * Both setters run before the test, so both values are stored. onStoreInfoChanged fires at
     * most once per call.
     */
    public void setStoreIdAndName(String storeId, String storeName) {
        boolean hasStoreIdChange = setString("_stid", storeId);
        boolean hasStoreNameChange = setString("_stnm", storeName);
        if (hasStoreIdChange || hasStoreNameChange)
            onStoreInfoChanged();
    }

    /**
     * Does nothing when the context is null or the URL is empty. Otherwise it starts a view intent
     * for the stored URL.
     */
    public void openPrivacyUrl(Context context) {
        if (context == null) return;
        String url = termsPrivacyUrlPref.getValue();
        if (AppUtils.isEmpty(url)) return;
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(url);
        i.setData(u);
        context.startActivity(i);
    }

    protected void onStoreInfoChanged() {

    }

    /**
     * When needsGoogleAccount is true and an account id is known, the id goes to the builder. Once
     * no id is found the flag turns false, so later calls skip the account step even after
     * setGoogleAccountId.
     */
    public GoogleSignInOptions getGoogleSignInOptions() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .c()
                .e();
        if (needsGoogleAccount) {
            String accountId = getInstance().getGoogleAccountId();
            if (accountId != null) {
                builder.d(accountId);
                builder.b();
            } else {
                // no account id available, so stop asking for it
                needsGoogleAccount = false;
            }
        }
        return builder.build();
    }

    protected void onBillingReady() {
    }

    /**
     * Returns "" rather than null when no session is stored.
     */
    @NonNull
    public String getSessionId() {
        return getStringOrDefault("sid", "");
    }

    public String getRateUserId() {
        return getString("userrateid");
    }

    /**
     * Extra licenses come first, then the built-in list. Each entry is its title, a blank line,
     * its text and two blank lines.
     */
    public void showLicenses(Activity dialogContext) {
        StringBuilder licenseText = new StringBuilder();
        for (LicenseEntry license : getExtraLicenses()) {
            licenseText.append(license.title)
                    .append("\n\n")
                    .append(license.text)
                    .append("\n\n\n");
        }
        for (LicenseEntry license : getLicenses()) {
            licenseText.append(license.title)
                    .append("\n\n")
                    .append(license.text)
                    .append("\n\n\n");
        }
        DialogHelper.showMessageOrLink(dialogContext, "Open Source Licenses", "OK",
                licenseText.toString(), true);
    }

    public LicenseEntry[] getExtraLicenses() {
        return new LicenseEntry[0];
    }

    public String getRateRedirect() {
        return getString("userrateredirect");
    }

    public void openEula(Context context) {
        if (context == null) return;
        String url = termsEulaUrlPref.getValue();
        if (AppUtils.isEmpty(url)) return;
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(url);
        i.setData(u);
        context.startActivity(i);
    }

    public String getRateResponse() {
        return getString("userrateresponse");
    }

    /**
     * Same as getVersionString, with a fixed extra number between the version code and the debug
     * suffix.
     */
    public String getVersionWithBuild() {
        try {
            PackageManager pm = AppContext.getInstance().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(AppContext.getInstance().getPackageName(), 0);
            return "" + pi.versionName + "." + pi.versionCode +
                    "." + 87 +
                    (debugCheck.isDebug() ? ".d" : "");
        } catch (Exception ex) {
            return "";
        }
    }

    public boolean isRateWanted() {
        return getBooleanPref("userratewanted");
    }

    /**
     * A set legacy date exempts the user. Otherwise the two unset defaults, MAX and MIN, can never
     * match. So if either date is missing, acceptance is needed, and it is not needed only when
     * both hold the same instant.
     */
    public boolean needsTermsAcceptance() {
        return !(termsLegacyPref.isSet()
                || termsAcceptedVersionPref.getValueOr(Instant.MAX).equals(termsVersionPref.getValueOr(Instant.MIN)));
    }

    /**
     * Adds " DEV" to the version name in debug builds, and gives "" on failure.
     */
    public String getVersionNameDev() {
        try {
            PackageManager pm = AppContext.getInstance().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(AppContext.getInstance().getPackageName(), 0);
            return "" + pi.versionName + (debugCheck.isDebug() ? " DEV" : "");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Runs on the telephony callback thread, and takes the lock so it does not overlap a copy or a
     * wifi update.
     */
    public void onSignalStrength(SignalStrength signalStrength) {
        synchronized (networkMonitor) {
            networkMonitor.withCellSignal(signalStrength);
        }
    }

    public void onWifiChanged(final Context context) {
        synchronized (networkMonitor) {
            networkMonitor.withWifiState(context);
        }
    }

    public boolean getBooleanPref(String key) {
        return getBooleanOrDefault(key, false);
    }

    /**
     * True when the provider has any purchases. With no provider set, the answer comes from a new
     * UnconfiguredBillingProvider.
     */
    public boolean hasBilling() {
        return !AppCore.getBillingOrDefault().getPurchases().isEmpty();
    }

    public boolean getBooleanOrDefault(String name, boolean defaultValue) {
        try {
            return getPrefs().getBoolean(name, defaultValue);
        } catch (Exception ex) {
            AppLog.errorOnce(this, "failed to read preference " + name, ex);
            return defaultValue;
        }
    }

    /**
     * isAmazonStore picks the provider, and the key is used only for the Google provider. Both
     * branches call onBillingReady when the purchase query completes. An exception is logged and
     * leaves whatever provider was set before.
     */
    protected void initBilling(String key) {
        try {
            if (isAmazonStore) {
                setBilling(new AmazonBillingService(AppContext.getInstance()));
                // getBillingOrDefault returns the service that setBilling stored on the line
                // above.
                AppCore.getBillingOrDefault().queryPurchaseUpdates(this::onBillingReady);
            } else {
                GoogleBillingProvider provider = new GoogleBillingProvider(AppContext.getInstance(), key,
                        Purchase.Type.INAPP);
                setBilling(provider);
                provider.queryPurchaseUpdates(this::onBillingReady);
            }
        } catch (Exception ex) {
            AppLog.errorFor(this, "Failed to initialize billing", ex);
        }
    }

    /**
     * Gives 0 on failure, which needsUpgrade treats like a first run.
     */
    public int getVersionCode() {
        try {
            PackageManager pm = AppContext.getInstance().getPackageManager();
            PackageInfo info = pm.getPackageInfo(AppContext.getInstance().getPackageName(), 0);
            return info.versionCode;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * False when the service is missing or no active network is connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @NonNull
    public ClientData getClientData() {
        return ClientData.create();
    }

    public boolean isGoogleSignInAsked() {
        return getBooleanOrDefault("_googlesigninasked", false);
    }

    public String getYearMessage() {
        int stored = getInstance().getCopyrightYear();
        int now = getInstance().getNowInstant().atZone(ZoneId.of("America/Chicago")).getYear();
        if (stored < now) {
            return AppContext.getInstance().getString(R.string.yearRangeMessage, stored, now);
        } else {
            return AppContext.getInstance().getString(R.string.yearMessage, now);
        }
    }

    public Date getDate(String key) {
        // -1 marks a missing key and turns into null.
        long value = getLongPref(key, -1);
        return value == -1 ? null : new Date(value);
    }

    public String getDeviceId() {
        // Locking on this stops two threads from both creating an id. The random UUID is made once
        // and stored under "did" for later calls.
        synchronized (this) {
            String id = getString("did");
            if (!AppUtils.isNotEmpty(id)) {
                id = UUID.randomUUID().toString();
                setString("did", id);
            }
            return id;
        }
    }

    /**
     * The constructor receives this. It decides the debug suffixes in the version strings.
     */
    public static abstract class DebugCheck {
        public abstract boolean isDebug();
    }

    static class LicenseEntry {
        final String title;
        final String text;

        LicenseEntry(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    /**
     * The receiver in the constructor calls this with the value from isNetworkConnected.
     */
    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }

    /**
     * Built once in the AppCore constructor and shared through the eventBuffer field.
     */
    public static class EventBuffer extends CancellableRegistry {
        public EventBuffer() {
            new HashMap<>();
        }

        public void sendEvents(Map<String, String> data) {
            super.cancelAll();
        }
    }
}
