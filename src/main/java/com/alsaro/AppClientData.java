package com.alsaro;

import com.alsaro.data.ClientData;
import com.alsaro.util.AppUtils;

public class AppClientData
    extends ClientData
{
    // Android specific state goes here
    String userForward;

    /**
     * Protected; instances come from create2 or from parsing in fromJson.
     */
    protected AppClientData()
    {
    }

    static public AppClientData create2()
    {
        return new AppClientData();
    }

    /**
     * Returns null rather than throwing when the text cannot be parsed; the error is logged
     * together with the full json text.
     */
    @Override
    public ClientData fromJson(String json)
    {
        try {
            return AppUtils.createGson().fromJson(json, AppClientData.class);
        } catch (Exception e) {
            AppLog.errorFor(ClientData.class, "Unable to parse AppClientData json: " + json, e);
        }

        return null;
    }

    @Override
    public ClientData collectDeviceInfo()
    {
        // Collect core information
        super.collectDeviceInfo();

        // Collect shared preferences for Android
        userForward = AppConfig.get().forwardingEmail.getValue();

        // Returns this after filling both the core fields and the forwarding email.
        return this;
    }

    @Override
    public void applyToApp()
    {
        // Persist the fields from 'this' to the corresponding shared preference storage

        // Android specific preferences
        AppConfig.get().forwardingEmail.setValue(userForward);

        // Apply core settings after updating Android specific settings
        super.applyToApp();
    }

    @Override
    public String toJson()
    {
        return AppUtils.createGson().toJson(this);
    }
}
