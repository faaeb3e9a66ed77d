package com.alsaro;

import com.alsaro.faxreceive.R;

/**
 * Drawer menu for the fax app. Items show in the order the constructor adds them, not the order
 * the fields are declared.
 */
class FaxMenu extends MenuAdapter {
    private MenuItem2 sendFaxItem = new MenuItem2(R.drawable.ic_send_fax, R.string.menu_send_fax) {
        @Override
        public void onClick() {
            DrawerActivity adapterView = getActivity();
            AppConfig.get().openCompanionApp(adapterView);
        }
    };

    private MenuItem2 currentFaxesItem = new MenuItem2(R.drawable.ic_current_faxes, R.string.menu_current_faxes) {
        @Override
        public void onClick() {
            DrawerActivity adapterView = getActivity();
            // getViewType() can return null here, and then the click does nothing. The same check
            // is used by the other items below.
            if (adapterView != null) adapterView.openActiveFaxScreen();
        }
    };

    private MenuItem2 purchaseItem = new MenuItem2(R.drawable.ic_puchase_fax_time, R.string.menu_purchase) {
        @Override
        public void onClick() {
            DrawerActivity adapterView = getActivity();
            if (adapterView != null) adapterView.openInitialScreen();
        }
    };

    private MenuItem2 historyItem = new MenuItem2(R.drawable.ic_fax_history, R.string.menu_history) {
        @Override
        public void onClick() {
            DrawerActivity adapterView = getActivity();
            if (adapterView != null) adapterView.openFaxHistoryScreen();
        }
    };

    private MenuItem2 settingsItem = new MenuItem2(R.drawable.ic_settings, R.string.menu_settings) {
        @Override
        public void onClick() {
            DrawerActivity adapterView = getActivity();
            if (adapterView != null) adapterView.openSettingsScreen();
        }
    };

    private MenuItem2 hipaaItem = new MenuItem2(R.drawable.ic_hipaa, R.string.menu_hipaa) {
        @Override
        public void onClick() {
            DrawerActivity adapterView = getActivity();
            if (adapterView != null) adapterView.openHipaaScreen();
        }
    };

    private MenuItem2 shareItem = new MenuItem2(R.drawable.ic_share_social, R.string.menu_share_social) {
        @Override
        public void onClick() {
            // shareApp is the only call needed, so the cast is to BaseActivity2 rather than
            // DrawerActivity.
            BaseActivity2 adapterView = getActivity();
            if (adapterView != null) adapterView.shareApp();
        }
    };

    /**
     * This add order sets the menu order: current faxes, purchase, history, send fax, settings,
     * HIPAA, share. Reordering these calls reorders the drawer.
     */
    FaxMenu(DrawerActivity baseActivity2) {
        super(baseActivity2);
        addItem(currentFaxesItem);
        addItem(purchaseItem);
        addItem(historyItem);
        addItem(sendFaxItem);
        addItem(settingsItem);
        addItem(hipaaItem);
        addItem(shareItem);
    }
}
