/*
 * Checks two purchase rules: how GoogleBillingProvider turns store listener answers into purchase
 * results, and how SignatureVerifier accepts only a signature made with the matching key. The
 * listener method is called by reflection with BillingResult objects that the test builds itself.
 * The test then reads provider.pendingResults after idling the main looper. Purchases come from
 * the StandIn billing client, which is reset before and after use. Signatures are made with
 * freshly generated RSA keys.
 */
package com.alsaro.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.alsaro.billing.PurchaseResult.ResultCode;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.StandIn;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import security.SignatureVerifier;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    @org.junit.After
    public void stopAppWork() throws Exception {
        com.alsaro.TestUtil.stopAppWork();
    }

    @org.junit.Before
    public void resetApp() throws Exception {
        com.alsaro.TestUtil.resetApp();
    }


    /** Each store answer the Play listener can give becomes its purchase result. */
    @Test
    public void googlePurchaseUpdatesBecomeResults() throws Exception {
        // The provider is built with null as its second argument and the in-app purchase type.
        GoogleBillingProvider provider = new GoogleBillingProvider(RuntimeEnvironment.getApplication(), null, Purchase.Type.INAPP);
        // Looked up as a declared method and made accessible, so the test can call it the way the
        // store's listener would.
        Method updated = GoogleBillingProvider.class.getDeclaredMethod("onPurchasesUpdated", BillingResult.class, List.class);
        updated.setAccessible(true);
        // BillingResult is built through its declared (int, String) constructor, so each case can
        // supply any response code.
        Constructor<BillingResult> result = BillingResult.class.getDeclaredConstructor(int.class, String.class);
        result.setAccessible(true);
        String storeUnavailable = RuntimeEnvironment.getApplication().getString(com.alsaro.faxreceive.R.string.storeUnavailable);
        // Each row holds a store response code, the expected result code and the expected
        // description. Every row passes a null purchase list, so OK without purchases yields
        // "Purchase not found".
        Object[][] cases = {
                {BillingClient.BillingResponseCode.USER_CANCELED, ResultCode.USER_CANCELED, "Payment declined or purchase canceled"},
                {BillingClient.BillingResponseCode.DEVELOPER_ERROR, ResultCode.PURCHASE_FAILED, "Purchase rejected"},
                {BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, ResultCode.PURCHASE_FAILED, "Item unavailable"},
                {BillingClient.BillingResponseCode.ITEM_NOT_OWNED, ResultCode.COMPLETED, ""},
                {BillingClient.BillingResponseCode.OK, ResultCode.PURCHASE_FAILED, "Purchase not found"},
                {6, ResultCode.PURCHASE_FAILED, storeUnavailable},
                {BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, ResultCode.COMPLETED, ""},
        };
        for (Object[] c : cases) {
            // A failure with "before" is posted first, so a row that posted no result of its own
            // would leave that description and fail the assert.
            provider.pendingResults.postFailure(ResultCode.STORE_UNAVAILABLE, "before");
            updated.invoke(provider, result.newInstance(c[0], ""), null);
            shadowOf(Looper.getMainLooper()).idle();
            // The "code N" message names the row that failed.
            assertEquals("code " + c[0], c[1], provider.pendingResults.get().getResultCode());
            assertEquals("code " + c[0], c[2], provider.pendingResults.get().getDescription());
        }

        // a purchase the store hands over is kept only when its signature verifies: with no licence key, never
        StandIn.reset();
        StandIn.grantPurchase("receive_24h");
        // After the grant, owned holds the purchases listed through this chain with the "inapp"
        // argument.
        List<com.android.billingclient.api.Purchase> owned = BillingClient.e(RuntimeEnvironment.getApplication()).c((r, l) -> {}).b().a().g("inapp").b();
        provider.pendingResults.postFailure(ResultCode.STORE_UNAVAILABLE, "before");
        updated.invoke(provider, result.newInstance(BillingClient.BillingResponseCode.OK, ""), owned);
        shadowOf(Looper.getMainLooper()).idle();
        // With no licence key the signature check fails, so no purchase is stored and no result is
        // posted: the description stays "before".
        assertNull(provider.getPurchase("receive_24h"));
        assertEquals("before", provider.pendingResults.get().getDescription());
        // Reset again so the granted purchase cannot reach later tests.
        StandIn.reset();
    }

    @Test
    public void signatureVerifierAcceptsOnlyTheKeysOwnSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The second pair exists only to give a wrong public key for the mismatch case.
        KeyPair key = generator.generateKeyPair(), other = generator.generateKeyPair();
        String data = "{\"productId\":\"receive_24h\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 text on one line, in the same form for the signature and for
        // the key.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String publicKey = Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(SignatureVerifier.verify(publicKey, data, signature));
        assertFalse(SignatureVerifier.verify(publicKey, data.replace("24h", "7d"), signature));
        assertFalse(SignatureVerifier.verify(Base64.encodeToString(other.getPublic().getEncoded(), Base64.NO_WRAP), data, signature));
        // A 2048-bit key gives 256-byte signatures, so this zero-filled signature has the right
        // length and must still fail.
        assertFalse(SignatureVerifier.verify(publicKey, data, Base64.encodeToString(new byte[256], Base64.NO_WRAP)));
        // A null key makes verify return false; the test expects no exception.
        assertFalse(SignatureVerifier.verify(null, data, signature));
    }
}
