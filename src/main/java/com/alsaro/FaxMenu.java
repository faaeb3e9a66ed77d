/*
 * Builds the fax app's navigation drawer menu from seven items, each pairing an icon and a label
 * resource with a click action. Six items open a screen on the DrawerActivity or share the app,
 * and the send-fax item hands off to AppConfig to open the companion app. The constructor fixes
 * the order in which items are shown.
 */
package com.alsaro;

import com.alsaro.faxreceive.R;

class FaxMenu extends MenuAdapter {
    private MenuItem2 sendFaxItem = new MenuItem2(R.drawable.ic_send_fax, R.string.menu_send_fax) {
        @Override
        public void onClick() {
            // Unlike the other items, this one does not check the activity for null before passing
            // it on.
            DrawerActivity activity = getActivity();
            AppConfig.get().openCompanionApp(activity);
        }
    };

    private MenuItem2 currentFaxesItem = new MenuItem2(R.drawable.ic_current_faxes, R.string.menu_current_faxes) {
        @Override
        public void onClick() {
            DrawerActivity activity = getActivity();
            // getActivity() can return null here, and then the click does nothing. The same check
            // is used by the other items below.
            if (activity != null) activity.openActiveFaxScreen();
        }
    };

    private MenuItem2 purchaseItem = new MenuItem2(R.drawable.ic_puchase_fax_time, R.string.menu_purchase) {
        @Override
        public void onClick() {
            DrawerActivity activity = getActivity();
            if (activity != null) activity.openPurchaseOrExtendScreen();
        }
    };

    private MenuItem2 historyItem = new MenuItem2(R.drawable.ic_fax_history, R.string.menu_history) {
        @Override
        public void onClick() {
            DrawerActivity activity = getActivity();
            if (activity != null) activity.openFaxHistoryScreen();
        }
    };

    private MenuItem2 settingsItem = new MenuItem2(R.drawable.ic_settings, R.string.menu_settings) {
        @Override
        public void onClick() {
            DrawerActivity activity = getActivity();
            if (activity != null) activity.openSettingsScreen();
        }
    };

    private MenuItem2 hipaaItem = new MenuItem2(R.drawable.ic_hipaa, R.string.menu_hipaa) {
        @Override
        public void onClick() {
            DrawerActivity activity = getActivity();
            if (activity != null) activity.openHipaaScreen();
        }
    };

    private MenuItem2 shareItem = new MenuItem2(R.drawable.ic_share_social, R.string.menu_share_social) {
        @Override
        public void onClick() {
            // The result is held as BaseActivity2 because shareApp is the only call made on it.
            BaseActivity2 activity = getActivity();
            if (activity != null) activity.shareApp();
        }
    };

    /**
     * Field initializers run right after super(), so every item already exists here. The addItem
     * order sets the menu order, which differs from the field order: current faxes, purchase,
     * history, send fax, settings, HIPAA, share.
     */
    FaxMenu(DrawerActivity activity) {
        super(activity);
        addItem(currentFaxesItem);
        addItem(purchaseItem);
        addItem(historyItem);
        addItem(sendFaxItem);
        addItem(settingsItem);
        addItem(hipaaItem);
        addItem(shareItem);
    }
}
