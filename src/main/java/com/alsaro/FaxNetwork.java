/*
 * Wraps the fax server actions as static methods: purchase checks, fax history, deletion, PDFs,
 * static data, private keys and HIPAA key mode. Each method builds a request through AppConfig's
 * network factory and sends it with a response handler. The private on...Response handlers update
 * shared AppConfig state, such as fax history, key store and HIPAA flags, before handing the same
 * Response to the caller's callback, so callers see the updated state. The applyServerInfo
 * override refreshes the active fax number, receive status, time total and limit flags from
 * successful responses. The HIPAA calls keep the local key store and the server's key list in
 * step.
 */
package com.alsaro;

import crypto.RsaKeyPair;

import com.alsaro.billing.Purchase;
import com.alsaro.net.BaseNetwork;
import com.alsaro.net.Response;
import com.alsaro.net.ResponseCallback;
import com.alsaro.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import model.FaxEntry;

public class FaxNetwork extends BaseNetwork {

	FaxNetwork(String action) {
		super(action);
	}

	/**
	 * A null purchase fails at once through the callback and sends no request. Otherwise the SKU,
	 * receipt JSON and user id go to the checkorder action, with a null receipt or user id sent as
	 * an empty string.
	 */
	static void checkPurchaseOrder(Purchase purchase, final ResponseCallback callback) {
		if (purchase == null) {
			callback.onResponse(new Response().fail("null purchase"));
			return;
		}

		AppConfig.get().newNetwork("checkorder")
				.addParam("psku", purchase.sku)
				.addParam("purdata", AppUtils.nullToEmpty(purchase.receiptJson))
				.addParam("pursig", AppUtils.nullToEmpty(purchase.userId))
				.sendWithCallback(response -> onCheckOrderResponse(callback, purchase, response));
	}

	/**
	 * The local history entry is removed only after the server confirms the delete, in
	 * onDeleteFaxResponse. A failed delete leaves the cache untouched.
	 */
	static void deleteFax(final String faxId, final ResponseCallback callback) {
		AppConfig.get().newNetwork("deletefax")
				.addParam("faxid", faxId)
				.sendWithCallback(response -> onDeleteFaxResponse(callback, faxId, response));
	}

	/**
	 * lastLoadTime is stamped before the request and reset to 0 by the handler if the request
	 * fails. A full load sends an empty since value; otherwise the newest cached fax id is sent as
	 * since.
	 */
	static void fetchFaxHistory(boolean fullHistory, final ResponseCallback callback) {
		AppConfig.get().faxHistory.lastLoadTime = new Date().getTime();
		AppConfig.get().newNetwork("faxhistory")
				.addParam("since", fullHistory ? "" : AppConfig.get().faxHistory.getNewestFaxId())
				.sendWithCallback(response -> onFaxHistoryResponse(callback, response));
	}

	/**
	 * When the reply carries a non-empty privatekey, the PEM is stored in the key store under
	 * keyId. The callback runs whether or not a key came back.
	 */
	static void fetchPrivateKey(final String keyId, final ResponseCallback callback) {
		AppConfig.get()
				.newNetwork("getprivatekey")
				.addParam("keyid", keyId)
				.sendWithCallback(response -> onPrivateKeyResponse(keyId, callback, response));
	}

	/**
	 * The callback receives the raw response; nothing is parsed or cached here.
	 */
	static void fetchSecurePdf(String faxId, final ResponseCallback callback) {
		AppConfig.get().newNetwork("getsecurepdf")
				.addParam("faxid", faxId)
				.sendWithCallback(callback);
	}

	/**
	 * Sends the intro, SKU and FAQ ids held by AppConfig. onStaticDataResponse applies the three
	 * matching updates from the reply.
	 */
	static void fetchStaticData(final ResponseCallback callback) {
		AppConfig.get().newNetwork("staticdata")
				.addParam("introid", AppConfig.getIntroId())
				.addParam("skusid", AppConfig.getSkuId())
				.addParam("faqsid", AppConfig.getFaqId())
				.sendWithCallback(response -> onStaticDataResponse(callback, response));
	}

	/**
	 * The response reaches the callback unchanged on both success and failure.
	 */
	static void fetchTokenUserId(Collection<String> tokens, final ResponseCallback callback) {
		AppConfig.get().newNetwork("gettokenuserid")
				.addParams("tokens", tokens)
				.sendWithCallback(response -> onTokenUserIdResponse(callback, response));
	}

	//region HIPAA

	static void disableHipaa(final ResponseCallback callback) {
		// Each locally stored key is reported as one keylist value of the form id::value; for
		// example, id k1 with value P becomes "k1::P". The reply's keylist is merged back by
		// onHipaaDisableResponse.
		BaseNetwork network = AppConfig.get().newNetwork("hipaaDisable");
		Map<String, String> keyList = AppConfig.get().keyStore.getUnmodifiableMap();
		for (Map.Entry<String, String> entry : keyList.entrySet()) {
			network.addParam("keylist", entry.getKey() + "::" + entry.getValue());
		}
		network.sendWithCallback(response -> onHipaaDisableResponse(callback, response));
	}

	/**
	 * Generates a fresh RSA key pair with a random UUID id encoded by uuidToBase64. The private
	 * key is stored locally before any request, so the keylist built below already contains it. If
	 * key generation or storage throws, the callback gets a failed Response and nothing is sent.
	 */
	static void enableHipaa(final ResponseCallback callback) {
		final String keyId;
		final String keyFormat = "android";
		final String publicKey;
		final String privateKey;
		try {
			final RsaKeyPair rsaKeyPair = new RsaKeyPair();
			keyId = AppUtils.uuidToBase64(UUID.randomUUID());
			publicKey = rsaKeyPair.getPublicKeyByFormat(keyFormat);
			privateKey = rsaKeyPair.getPrivateKeyByFormat(keyFormat);
			AppConfig.get().keyStore.setValue(keyId, privateKey);
		} catch (Exception ex) {
			AppLog.errorFor(FaxNetwork.class, "Failed to create keypair", ex);
			callback.onResponse(new Response().fail("invalid OS security option"));
			return;
		}

		BaseNetwork network = AppConfig.get().newNetwork("hipaaEnable")
				.addParam("keyid", keyId)
				.addParam("publickey", publicKey);
		Map<String, String> keyList = AppConfig.get().keyStore.getUnmodifiableMap();
		for (Map.Entry<String, String> entry : keyList.entrySet()) {
			network.addParam("keylist", entry.getKey() + "::" + entry.getValue());
		}
		// The new id and private key are carried into the handler so that they can be added to
		// whatever key list the server returns.
		network.sendWithCallback(response -> onHipaaEnableResponse(keyId, privateKey, callback, response));
	}

	//endregion

	public static void removeOldFaxes(int days, ResponseCallback callback) {
		// days is sent as the keepdays long parameter, and the raw response goes straight to the
		// callback.
		AppConfig.get()
				 .newNetwork("removeoldfaxes")
				 .addLongParam("keepdays", days)
				 .sendWithCallback(callback);
	}

	/**
	 * knownKeys is always sent. savedKeys and loadedKeys are added only when they are non-null.
	 */
	static void requestHipaaStatus(Set<String> knownKeys, Set<String> savedKeys,
			Set<String> loadedKeys, final ResponseCallback callback) {
		BaseNetwork network = AppConfig.get().newNetwork("hipaaStatus")
				.addParams("knownkeys", knownKeys);

		if (savedKeys != null) {
			network.addParams("savedkeys", savedKeys);
		}

		if (loadedKeys != null) {
			network.addParams("loadedkeys", loadedKeys);
		}

		network.sendWithCallback(response -> onHipaaStatusResponse(callback, response));
	}

	static void requestHipaaStatusKnownKeys(final ResponseCallback callback) {
		// Reports only the ids of the locally stored keys, as known keys, and sends no saved or
		// loaded sets.
		requestHipaaStatus(AppConfig.get().keyStore.getUnmodifiableMap().keySet(), null, null, callback);
	}

	/**
	 * The base handling runs first. AppConfig is updated only when result equals "success".
	 */
	@Override
	protected void applyServerInfo(Response response) {
		super.applyServerInfo(response);

		if (AppUtils.equalsNullable(response.get("result"), "success")) {
			String serverFax = response.get("activefax");
			String serverExpireUtc = response.get("activeutcend");
			String serverApporderid = response.get("activeaoid");

			// activetotalms is converted from milliseconds to seconds by integer division; for
			// example, 90500 ms is saved as 90.
			long activeTotalMs = response.getLong("activetotalms");
			AppConfig.get().faxTimeTotal.setValue(activeTotalMs / 1000);

			String serverPaused = response.get("activepaused");
			String serverFaxLimitReached = response.get("activelimitreached");

            // Receive status starts at 1 and becomes 2 when an active fax number is present. A
            // paused value of "true" overrides this with 3. The status is stored only when
            // activepaused was present, so a reply without it keeps the previous status.
            int faxRecvStatus = 1;
            if (serverFax != null) {
            	Date utcdate = AppUtils.parseDateUtc(serverExpireUtc);
                AppConfig.setActiveFaxNumber(serverFax, utcdate);
                faxRecvStatus = 2;
            }
			AppConfig.get().setFaxLimitReached(AppUtils.toBoolean(serverFaxLimitReached));
            if (AppUtils.equalsNullable(serverPaused, "true")) {
                faxRecvStatus = 3;
            }

            if (serverPaused != null) //no info from server if null!
            {
                AppConfig.setFaxRecvStatus(faxRecvStatus);
            }

			AppConfig.setOrderId(serverApporderid);
			AppConfig.get().updateFaxLimitNotification();
		}
	}

	//region private methods

	private static void noOpPageCallback(FaxPdf faxpdf) {}

	/**
	 * Marks the purchase active only when the server returns a non-empty apporderid. The callback
	 * gets the response on every path.
	 */
	private static void onCheckOrderResponse(ResponseCallback callback, Purchase purchase, Response response) {
		if (!response.success) {
			callback.onResponse(response);
			return;
		}

		if (AppUtils.isNotEmpty(response.get("apporderid"))) {
			AppConfig.markPurchaseActive(purchase);
		}

		callback.onResponse(response);
	}

	private static void onDeleteFaxResponse(ResponseCallback callback, String faxId, Response response) {
		if (!response.success) {
			callback.onResponse(response);
			return;
		}

		AppConfig.get().faxHistory.removeFax(faxId);

		callback.onResponse(response);
	}

	/**
	 * Negates the null-aware comparison so that sorting puts the newest date first.
	 */
	private static int compareFaxDates(FaxEntry lhs, FaxEntry rhs) {
		return -AppUtils.compareNullable(lhs.date, rhs.date);
	}

	/**
	 * A failed load notifies the caller first and then clears lastLoadTime.
	 */
	private static void onFaxHistoryResponse(ResponseCallback callback, Response response) {
		if (!response.success) {
			callback.onResponse(response);
			AppConfig.get().faxHistory.lastLoadTime = 0;
			return;
		}

		List<FaxEntry> faxList = new ArrayList<>();
		// faxhistory_faxids is a tab-separated id list. Each id's fields come from
		// faxhistory_faxid_<id> as tab-separated pages, UTC date, sender, recipient and status.
		// Missing trailing fields default to 0, null or empty; for example, "3\t<date>" yields 3
		// pages, a date, and empty sender, recipient and status. Ids without a data entry are
		// skipped.
		String faxIds = response.get("faxhistory_faxids");
		if (AppUtils.isNotEmpty(faxIds)) {
			String[] faxIdArray = faxIds.split("\t");
			for (String id : faxIdArray) {
				String faxData = response.get("faxhistory_faxid_" + id);
				if (faxData != null) {
					String[] faxDataList = faxData.split("\t");

					FaxEntry faxEntry = new FaxEntry();
					faxEntry.id = id;

					int i = 0;
					faxEntry.pages = (faxDataList.length > i) ? AppUtils.toInt(faxDataList[i++]) : 0;
					faxEntry.date = (faxDataList.length > i) ? AppUtils.parseDateUtc(faxDataList[i++]) : null;
					faxEntry.sender = (faxDataList.length > i) ? faxDataList[i++] : "";
					faxEntry.recipient = (faxDataList.length > i) ? faxDataList[i++] : "";
					faxEntry.status = (faxDataList.length > i) ? faxDataList[i++] : "";

					faxList.add(faxEntry);
				}
			}
		}

		// A fax counts as new when it has pages and a date and its cached copy is absent or has no
		// pages. This check reads the cache before setFaxes or addFaxes below change it.
		List<FaxEntry> newFaxList = new ArrayList<>();
		for (FaxEntry faxEntry : faxList) {
			if (faxEntry.pages == 0 || faxEntry.date == null) {
				continue;
			}

			FaxEntry existingFax = AppConfig.get().faxHistory.getFax(faxEntry.id);
			if (existingFax == null || existingFax.pages <= 0) {
				newFaxList.add(faxEntry);
			}
		}

		// A fullhistory value of "true" replaces the whole cache; anything else merges. Either
		// way, zero-page and undated entries are stored too.
		boolean isFullHistory = Boolean.parseBoolean(response.get("fullhistory"));
		if (isFullHistory) {
			AppConfig.get().faxHistory.setFaxes(faxList);
		} else {
			AppConfig.get().faxHistory.addFaxes(faxList);
		}

		// Sorts newest first and trims the list to five; for example, eight new faxes keep the
		// five most recent. Each kept fax has its PDF requested with a callback that ignores the
		// result.
		Collections.sort(newFaxList, (lhs, rhs) -> compareFaxDates(lhs, rhs));
		while (newFaxList.size() > 5) {
			newFaxList.remove(newFaxList.size() - 1);
		}

		for (FaxEntry faxEntry : newFaxList) {
			FaxPdf.getPdf(faxEntry.id, FaxNetwork::noOpPageCallback);
		}

		// Alerts are posted only while the app is in the background, and only for faxes dated
		// within the last 48 hours.
		boolean isForeground = AppApplication.getInstance().isInForeground();
		if (!isForeground) {
			Date daysAgo2 = new Date(new Date().getTime() - (2 * 24 * 60 * 60 * 1000)); //2 days ago
			for (FaxEntry faxEntry : newFaxList) {
				if (faxEntry.date.before(daysAgo2)) {
					continue; //don't notify for old faxes
				}

				FaxAlertNotifier.notifyNewFax(faxEntry);
			}
		}

		callback.onResponse(response);
	}

	private static void onPrivateKeyResponse(final String keyId, final ResponseCallback callback,
			Response response) {
		String pem = response.get("privatekey");
		if (AppUtils.isNotEmpty(pem)) {
			AppConfig.get().keyStore.setValue(keyId, pem);
		}
		callback.onResponse(response);
	}

	/**
	 * All three updates are applied even if an earlier one fails. Any failure turns success to
	 * false and sets one generic message.
	 */
	private static void onStaticDataResponse(final ResponseCallback callback, Response response) {
		if (!response.success) {
			callback.onResponse(response);
			return;
		}

		if (!AppConfig.get().applyIntroUpdate(response)) {
			response.success = false;
		}

		if (!AppConfig.get().applySkuUpdate(response)) {
			response.success = false;
		}

		if (!AppConfig.get().applyFaqUpdate(response)) {
			response.success = false;
		}

		if (!response.success) {
			response.message = "Invalid data returned from server";
		}

		callback.onResponse(response);
	}

	private static void onTokenUserIdResponse(final ResponseCallback callback, Response response) {
		if (!response.success) {
			callback.onResponse(response);
			return;
		}

		callback.onResponse(response);
	}

	/**
	 * On success, records the server's HIPAA flag and merges the parsed keylist into the key
	 * store. A list that parses to nothing leaves the store as it is.
	 */
	private static void onHipaaDisableResponse(final ResponseCallback callback, Response response) {
		if (response.success) {
			AppConfig.get()
					 .lastKnownHipaaMode.setValue(response.getBoolean("hipaaEnabled"));
			List<String> keylist = response.getList("keylist");
			Map<String, String> parsedKeys = parseKeyList(keylist);
			if (parsedKeys.size() > 0) {
				AppConfig.get().keyStore.putAllValues(parsedKeys);
			} else {
				AppLog.infoFor(FaxNetwork.class,
						"Server returned empty keylist when disabling hipaa, skipping cleanup");
			}
		}
		callback.onResponse(response);
	}

	/**
	 * Works like the disable handler, but the locally generated key is added to the parsed keys
	 * before the merge. If the server list parses to nothing, no merge happens, though enableHipaa
	 * already stored the new key.
	 */
	private static void onHipaaEnableResponse(String localKeyId, String localPrivateKey,
			final ResponseCallback callback, Response response) {
		if (response.success) {
			AppConfig.get()
					 .lastKnownHipaaMode.setValue(response.getBoolean("hipaaEnabled"));
			List<String> keylist = response.getList("keylist");
			Map<String, String> parsedKeys = parseKeyList(keylist);
			if (parsedKeys.size() > 0) {
				parsedKeys.put(localKeyId, localPrivateKey);
				AppConfig.get().keyStore.putAllValues(parsedKeys);
			} else {
				AppLog.infoFor(FaxNetwork.class,
						"Server returned empty keylist when enabling hipaa, skipping cleanup");
			}
		}
		callback.onResponse(response);
	}

	/**
	 * Also records the active key id. A non-empty parsed list replaces the whole key map through
	 * setMap instead of merging.
	 */
	private static void onHipaaStatusResponse(final ResponseCallback callback, Response response) {
		if (response.success) {
			AppConfig.get()
					.hipaaActiveKeyId
					.setValue(response.get("hipaaActiveKeyid"));
			AppConfig.get()
					.lastKnownHipaaMode.setValue(response.getBoolean("hipaaEnabled"));
			List<String> keylist = response.getList("keylist");
			Map<String, String> parsedKeys = parseKeyList(keylist);
			if (parsedKeys.size() > 0) {
				AppConfig.get().keyStore.setMap(parsedKeys);
			}
		}
		callback.onResponse(response);
	}

	/**
	 * Same handling as onCheckOrderResponse: a non-empty apporderid marks the purchase active.
	 */
	private static void onPurchaseResponse(ResponseCallback callback, Purchase purchase, Response response) {
		if (!response.success) {
			callback.onResponse(response);
			return;
		}

		if (AppUtils.isNotEmpty(response.get("apporderid"))) {
			AppConfig.markPurchaseActive(purchase);
		}

		callback.onResponse(response);
	}

	/**
	 * Each entry is split on single colons, so "id::value" gives the parts id, empty and value;
	 * part 0 is the id and part 2 is the value. A missing or empty value falls back to the key
	 * store's current value for that id. Ids that still have no value are dropped. A null list
	 * gives an empty map.
	 */
	private static HashMap<String, String> parseKeyList(List<String> keylist) {
		HashMap<String, String> parsedKeys = new HashMap<>();

		if (keylist == null) {
			return parsedKeys;
		}

		for (String keyinfo : keylist) {
			String[] keyInfoParts = keyinfo.split(":");
			String keyId = keyInfoParts.length > 0 ? keyInfoParts[0] : "";
			String keyValue = (keyInfoParts.length > 2) ? keyInfoParts[2] : "";

			if (AppUtils.isEmpty(keyValue)) {
				keyValue = AppConfig.get().keyStore.getValue(keyId);
			}

			if (AppUtils.isNotEmpty(keyValue)) {
				parsedKeys.put(keyId, keyValue);
			}
		}

		return parsedKeys;
	}

	//endregion

	static void sendPurchase(final Purchase purchase, final ResponseCallback callback) {
		// A null purchase returns without calling the callback, unlike in checkPurchaseOrder.
		if (purchase == null) {
			return;
		}

		AppConfig.get().newNetwork("purchase")
			.addParam("psku", purchase.sku)
			.addParam("purdata", AppUtils.nullToEmpty(purchase.receiptJson))
			.addParam("pursig", AppUtils.nullToEmpty(purchase.userId))
			.sendWithCallback(response -> onPurchaseResponse(callback, purchase, response));
	}
}
