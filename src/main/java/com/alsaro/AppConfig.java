package com.alsaro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.alsaro.billing.BillingService;
import com.alsaro.billing.Purchase;
import com.alsaro.billing.SkuInfo;
import com.alsaro.data.ClientData;
import com.alsaro.faxreceive.R;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.prefs.BooleanSetting;
import app.prefs.InstantSetting;
import app.prefs.IntSetting;
import app.prefs.KeyedSettingStore;
import app.prefs.LongSetting;
import app.prefs.StringMapSetting;
import app.prefs.StringSetting;

/**
 * The fax app's core: its screens, its server, its store products and fax settings.
 */
public class AppConfig extends AppCore {

    /** Switches of the developer options; in memory only. */
    public static class Flags {
        public boolean googleSignIn = true;
        public boolean devServers = false;
        public boolean suggestClearOld = false;
    }

    public static final Flags flags = new Flags();

    private static final int FAX_LIMIT_NOTIFICATION = 1040128;

    public final FaxRepository faxHistory = new FaxRepository(new KeyedSettingStore("faxhistory"));
    /** HIPAA private keys by key id. */
    public final StringMapSetting keyStore = new StringMapSetting(new KeyedSettingStore("hipaakeys"));
    /** The id of the key the server encrypts new faxes with. */
    public final StringSetting hipaaActiveKeyId = new StringSetting(new KeyedSettingStore("hipaaactivekey"));
    public final BooleanSetting lastKnownHipaaMode = new BooleanSetting(new KeyedSettingStore("hipaamode"), false);
    /** Seconds of fax time bought in all. */
    public final LongSetting faxTimeTotal = new LongSetting(new KeyedSettingStore("faxtimetotal"));
    public final StringSetting forwardingEmail = new StringSetting(new KeyedSettingStore("faxforward"));
    public final StringSetting faxForwardFormat = new StringSetting(new KeyedSettingStore("faxforwardformat"));
    public final BooleanSetting hideFaxForwardConfig = new BooleanSetting(new KeyedSettingStore("hidefaxforwardconfig"), false);
    public final BooleanSetting hasViewedPreview = new BooleanSetting(new KeyedSettingStore("hasviewedpreview"), false);
    /** Set once a purchase is set up, until the screen that follows has seen it. */
    public final BooleanSetting statusFlag = new BooleanSetting(new KeyedSettingStore("purchasesetup"), false);
    public final InstantSetting settingsUpdatedAt = new InstantSetting(new KeyedSettingStore("settingsupdated"));
    /** 1 no fax number, 2 active, 3 paused (FaxNetwork.applyServerInfo). */
    public final IntSetting recvStatus = new IntSetting(new KeyedSettingStore("faxrecvstatus"));
    private final BooleanSetting faxLimitReached = new BooleanSetting(new KeyedSettingStore("faxlimitreached"), false);
    private final BooleanSetting firstRun = new BooleanSetting(new KeyedSettingStore("firstrun"), true);
    private boolean billingChecked = false;

    public AppConfig() {
        super(new DebugCheck() {
            @Override
            public boolean isDebug() {
                return (AppContext.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        });
    }

    public static AppConfig get() {
        return (AppConfig) getInstance();
    }

    @Override
    protected void initialize() {
        super.initialize();
        setupBackupNetwork();
        initBilling(null);
        loadSettings();
    }

    /** Hands BaseNetwork the server list of the server_hosts setting, or dev_server_hosts. */
    public void setupBackupNetwork() {
        String hosts = AppContext.getInstance().getString(flags.devServers ? R.string.dev_server_hosts : R.string.server_hosts);
        BaseNetwork.setServers(false, hosts.split(","), "/api");
    }

    @Override
    public BaseNetwork newNetwork(String action) {
        return new FaxNetwork(action);
    }

    @Override
    public ClientData getClientData() {
        return AppClientData.create2();
    }

    //region screens and names

    @Override public Class<?> getAboutActivityClass() { return ScreenAbout.class; }
    @Override public Class<?> getPurchaseActivityClass() { return ScreenPurchaseTime.class; }
    @Override public Class<?> getFeedbackActivityClass() { return ScreenSupport.class; }
    @Override public Class<?> getWhatsNewActivityClass() { return ScreenWhatsNew.class; }
    @Override public Class<?> getSettingsActivityClass() { return ScreenSettings.class; }
    @Override public Class<?> getMessagesActivityClass() { return ScreenMessages.class; }
    @Override public Class<?> getProfileActivityClass() { return ScreenRegister.class; }

    /** The package name, which content authorities start with. */
    @Override
    public String getAppName() {
        return AppContext.getInstance().getPackageName();
    }

    /** The app's display name. */
    @Override
    public String getAppDisplayName() {
        return AppContext.getInstance().getString(R.string.app_name);
    }

    /** The app id the server knows the app by. */
    @Override
    public String getAppId() {
        return AppContext.getInstance().getPackageName();
    }

    @Override
    public String[] getReleaseNotes() {
        return AppContext.getInstance().getResources().getStringArray(R.array.release_notes);
    }

    @Override
    public int getCopyrightYear() {
        return 2022;
    }

    @Override
    public Instant getNowInstant() {
        return Instant.now();
    }

    public NotificationHelper getNotifier() {
        return createNotifier();
    }

    /** About's promotional text shares the app. */
    @Override
    public void onShareApp(Context context) {
        if (context instanceof BaseActivity2) ((BaseActivity2) context).shareApp();
    }

    /** Resetting the onboarding prompts shows the intro again on the next start. */
    @Override
    public void onResetOnboarding() {
        setFirstRun(true);
    }

    public static String formatPhoneNumber(String number) {
        if (AppUtils.isEmpty(number)) return "";
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.US.getCountry());
        return formatted != null ? formatted : number;
    }

    /** The app that sends faxes: its store search, as no such app is installed alongside. */
    public void openCompanionApp(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=send%20fax"));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/search?q=send%20fax"));
        }
        activity.startActivity(intent);
    }

    //endregion

    //region static data (staticdata: intro, SKUs, FAQs)

    public static boolean isFirstRun() {
        return get().firstRun.getValue();
    }

    public static void setFirstRun(boolean value) {
        get().firstRun.setValue(value);
    }

    /** Fetches the static data, holding the startup progress until it is in. */
    public static void loadSettings() {
        AppCore.addProgressAction("loading settings");
        FaxNetwork.fetchStaticData(response -> AppCore.removeProgressAction("loading settings"));
    }

    public boolean isStaticsFetched() {
        return AppUtils.isNotEmpty(getIntroId()) && AppUtils.isNotEmpty(getSkuId()) && AppUtils.isNotEmpty(getFaqId());
    }

    public static String getIntroId() { return get().getString("introid"); }
    public static String getSkuId() { return get().getString("skusid"); }
    public static String getFaqId() { return get().getString("faqsid"); }

    public static String getIntroText() {
        return get().getStringOrDefault("intro", "");
    }

    /** Question to answer, in the server's order. */
    public static Map<String, String> getFaqs() {
        Map<String, String> faqs = new LinkedHashMap<>();
        for (String faq : get().getStringList("faqs", new ArrayList<>())) {
            String[] qa = faq.split("\t", 2);
            if (qa.length == 2) faqs.put(qa[0], qa[1]);
        }
        return faqs;
    }

    public boolean applyIntroUpdate(Response response) {
        if (response.get("intro") != null) {
            setString("intro", response.get("intro"));
            setString("introid", response.get("introid"));
        }
        return AppUtils.isNotEmpty(getIntroId());
    }

    /** Each "sku" line is sku, kind (permanent, consumable, extend) and seconds, tab-separated. */
    public boolean applySkuUpdate(Response response) {
        if (!response.getList("sku").isEmpty()) {
            setStringList("skus", response.getList("sku"));
            setString("skusid", response.get("skusid"));
            getBillingOrDefault().queryPurchaseUpdates(this::onBillingReady); // the store's details of the new SKUs
        }
        return AppUtils.isNotEmpty(getSkuId());
    }

    /** Each "faq" line is the question and the answer, tab-separated. */
    public boolean applyFaqUpdate(Response response) {
        if (!response.getList("faq").isEmpty()) {
            setStringList("faqs", response.getList("faq"));
            setString("faqsid", response.get("faqsid"));
        }
        return AppUtils.isNotEmpty(getFaqId());
    }

    private static Set<String> getSkus(String kind) {
        Set<String> skus = new HashSet<>();
        for (String line : get().getStringList("skus", new ArrayList<>())) {
            String[] fields = line.split("\t");
            if (kind == null || (fields.length > 1 && fields[1].equals(kind))) skus.add(fields[0]);
        }
        return skus;
    }

    public static Set<String> getPermanentSkus() { return getSkus("permanent"); }
    public static Set<String> getConsumableSkus() { return getSkus("consumable"); }
    public static Set<String> getExtendSkus() { return getSkus("extend"); }

    /** Every SKU on offer, whose details the store is asked for. */
    @Override
    public Set<String> getOfferedSkus() {
        return getSkus(null);
    }

    public static long getSkuSeconds(String sku) {
        for (String line : get().getStringList("skus", new ArrayList<>())) {
            String[] fields = line.split("\t");
            if (fields[0].equals(sku) && fields.length > 2) return AppUtils.toLong(fields[2]);
        }
        return 0;
    }

    //endregion

    //region store

    @Override
    protected void onBillingReady() {
        billingChecked = true;
    }

    public boolean isBillingChecked() {
        return billingChecked;
    }

    /** Asks the store again for what it holds, holding the startup progress until it answers. */
    public static void verifyStatus() {
        AppCore.addProgressAction("checking store");
        getBillingOrDefault().queryPurchaseUpdates(() -> {
            get().onBillingReady();
            AppCore.removeProgressAction("checking store");
        });
    }

    public static Purchase getPurchase(String sku) {
        return getBillingOrDefault().getPurchase(sku);
    }

    public static SkuInfo getSkuDetails(String sku) {
        return getBillingOrDefault().getProduct(sku);
    }

    public static boolean hasPurchaseIn(Collection<String> skus) {
        for (Purchase purchase : getBillingOrDefault().getPurchases()) {
            if (skus.contains(purchase.sku)) return true;
        }
        return false;
    }

    /** A purchase the server has made an order of; by its store receipt. */
    public static boolean isPurchaseActive(Purchase purchase) {
        return get().getStringSetOrDefault("activepurchases", new HashSet<>()).contains(purchase.receiptId);
    }

    public static void markPurchaseActive(Purchase purchase) {
        Set<String> active = new HashSet<>(get().getStringSetOrDefault("activepurchases", new HashSet<>()));
        active.add(purchase.receiptId);
        get().setStringSet("activepurchases", active);
    }

    //endregion

    //region the active fax number (FaxNetwork.applyServerInfo)

    public static void setActiveFaxNumber(String number, Date end) {
        get().setString("activefax", number);
        get().setDate("activeend", end);
    }

    public static String getFaxNumber() {
        return get().getString("activefax");
    }

    public static Date getActiveEndTime() {
        return get().getDate("activeend");
    }

    public long getSecondsLeft() {
        Date end = getActiveEndTime();
        return end == null ? 0 : (end.getTime() - new Date().getTime()) / 1000;
    }

    public static String getOrderId() {
        return get().getString("activeaoid");
    }

    public static void setOrderId(String orderId) {
        get().setString("activeaoid", orderId);
    }

    public static void setFaxRecvStatus(int status) {
        get().recvStatus.setValue(status);
    }

    public static int getFaxRecvStatus() {
        return get().recvStatus.getValueOr(1);
    }

    public boolean isFaxLimitReached() {
        return faxLimitReached.getValue();
    }

    public void setFaxLimitReached(boolean reached) {
        faxLimitReached.setValue(reached);
    }

    /** A notification while the fax number has reached its limit. */
    public void updateFaxLimitNotification() {
        if (isFaxLimitReached()) {
            getNotifier().showNotificationWithIntent(FAX_LIMIT_NOTIFICATION, "Your fax number has reached its fax limit.",
                    new Intent(AppContext.getInstance(), ScreenFaxActive.class));
        } else {
            getNotifier().cancelNotification(FAX_LIMIT_NOTIFICATION);
        }
    }

    /** True once 30 days or more of fax time were bought, which fax forwarding needs. */
    public boolean isTrialExpired() {
        return faxTimeTotal.getValueOr(0) >= 30L * 24 * 60 * 60;
    }

    public static String getFaxFileName(String faxId) {
        return FaxRepository.buildFaxTitle(faxId, "", ".pdf");
    }

    //endregion
}
