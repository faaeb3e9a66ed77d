/*
 * Carries the client profile exchanged with a server as one serializable bag of string fields. A
 * caller builds an instance with create(), fills it from stored preferences and device properties
 * with collectDeviceInfo(), and serializes it with Gson through toJson(). fromJson() parses a JSON
 * reply into a separate instance, and applyToApp() writes that reply's values back into the shared
 * AppCore preferences and runs its actions.
 */
package com.alsaro.data;

import android.os.Build;
import android.util.DisplayMetrics;

import com.alsaro.AppContext;
import com.alsaro.AppCore;
import com.alsaro.AppLog;
import com.alsaro.util.AppUtils;

import java.time.Instant;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class ClientData implements Serializable
{
    public String appid;

    public String userUpdate;

    public String userName;
    public String userEmail;
    public String userPhone;
    public String userAddress;
    public String userSubscribe;
    public String userGoogleState;
    public String userLastActivity;

    public String termsAccepted;
    public String termsAcceptedVersion;

    public String termsVersion;
    public String termsEulaUrl;
    public String termsPrivacyUrl;

    public String appStart;
    
    public String deviceModel;
    public String deviceOS;
    public String deviceAPI;
    public String deviceToken;
    public String deviceLanguage;
    public String deviceTimezoneName;
    public String deviceTimezoneOffset;
    public String deviceWidth;
    public String deviceHeight;
    public String deviceDPI;
    public String deviceDebug;

    public String rateId;
    public String rateRedirect;
    public String rateResponse;
    public String rateWanted;

    public String actionListId;
    public String actionList;

    public String options;

    public String updateMsgs;
    public String viewedMsgs;

    /**
     * Protected so that callers go through create(); Gson can still build instances when parsing.
     */
    protected ClientData()
    {
    }

    public static ClientData create()
    {
        return new ClientData();
    }

    /**
     * Does not touch this instance but returns a new one parsed by Gson; any parse exception is
     * logged with the raw text and yields null, so callers must check the result.
     */
    public ClientData fromJson( final String json )
    {
        try {
            return AppUtils.createGson().fromJson( json, ClientData.class );
        } catch( Exception e ) {
            AppLog.errorFor( ClientData.class, "Unable to parse ClientData json: " + json, e );
            return null;
        }
    }

    /**
     * Overwrites the user, terms, rating and device fields in place. Fields whose source is
     * unavailable are left as they were, so on a fresh instance they stay null.
     */
    public ClientData collectDeviceInfo()
    {
        final AppCore app = AppCore.getInstance();

        appid               = AppContext.getInstance().getPackageName();

        userUpdate          = AppUtils.formatInstantUtc( app.userUpdatedPref.getValue() );
        userName            = app.usernamePref.getValue();
        userEmail           = app.useremailPref.getValue();
        userPhone           = app.userphonePref.getValue();
        userAddress         = app.useraddressPref.getValue();
        userSubscribe       = app.usernotifyPref.getValueName();
        // An unset Google state is sent as "0".
        userGoogleState     = String.valueOf( app.userGoogleStatePref.getValueOr( 0 ) );
        userLastActivity    = AppUtils.formatInstantUtc( app.userLastActivityPref.getValue() );

        termsAccepted       = AppUtils.formatInstantUtc( app.termsAcceptedPref.getValue() );
        termsAcceptedVersion= AppUtils.formatInstantUtc( app.termsAcceptedVersionPref.getValue() );

        rateId              = app.getRateUserId();
        rateRedirect        = app.getRateRedirect();
        rateResponse        = app.getRateResponse();

        try {
            deviceAPI = "2";
            deviceModel = Build.MODEL;
            deviceOS = Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
            deviceLanguage = Locale.getDefault().getLanguage();

            // The offset below divides the raw offset in milliseconds by 3600000.0, so a zone at
            // +5:30 (19800000 ms) gives "5.5"; daylight saving is not included in the raw offset.
            deviceTimezoneName = TimeZone.getDefault().getDisplayName( Locale.ENGLISH );
            // raw offset in hours
            deviceTimezoneOffset = "" + TimeZone.getDefault().getRawOffset() / 3600000.0;
        } catch( Exception e ) {
            // An exception here leaves every device field after the failing statement in this
            // block unset.
            AppLog.errorFor( this, "Unable to read basic device information", e );
        }

        final DisplayMetrics dm = AppCore.getDisplayMetrics();

        // Without display metrics, width, height and DPI keep their previous values.
        if( dm != null ) {
            deviceWidth = "" + dm.widthPixels;
            deviceHeight = "" + dm.heightPixels;
            deviceDPI = "" + dm.densityDpi;
        }

        deviceToken         = app.cloudNotifyIdPref.getValue();
        // Debug builds send "true"; otherwise the field is null rather than "false".
        deviceDebug         = app.debugCheck.isDebug() ? "true" : null;

        // The viewed message ids travel as a JSON string nested inside this object's JSON.
        viewedMsgs          = AppUtils.createGson().toJson( UpdateMessageList.getViewedIds() );

        // Returning this allows chaining such as create().collectDeviceInfo().toJson().
        return this;
    }

    /**
     * Applies a server reply: contact details, subscription, rating info, options and the action
     * list id are always written, even when null.
     */
    public void applyToApp()
    {
        final AppCore app = AppCore.getInstance();

        app.usernamePref.setValue( userName );
        app.useremailPref.setValue( userEmail );
        app.userphonePref.setValue( userPhone );
        app.useraddressPref.setValue( userAddress );
        app.usernotifyPref.setValueFromString( userSubscribe );

        app.setRateInfo( rateId, AppUtils.toBoolean( rateWanted ));

        app.parseAndStoreParams( options );

        app.actionListIdPref.setValue( actionListId );

        if( AppUtils.isNotEmpty( actionList )) {
            AppLog.infoFor( this, "actions " + actionListId + ": " + actionList );
            // A list such as "sync,logout" runs onAction("sync") and then onAction("logout") in
            // that order; String.split drops trailing empty entries.
            final String[] actions = actionList.split(",");
            for( String a : actions )
                app.onAction( a );
        }

        UpdateMessageList.updateFromJson( updateMsgs );

        // The terms version and both URLs are stored together only when termsVersion parses to an
        // instant, so an absent or unparsable version leaves all three preferences unchanged.
        final Instant instant = AppUtils.parseDefaultInstant( termsVersion );
        if( instant != null ) {
            app.termsVersionPref.setValue( instant );
            app.termsEulaUrlPref.setValue( termsEulaUrl );
            app.termsPrivacyUrlPref.setValue( termsPrivacyUrl );
        }
    }

    public String toJson()
    {
        return AppUtils.createGson().toJson( this );
    }
}
