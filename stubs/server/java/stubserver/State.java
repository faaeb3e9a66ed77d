// Stand-in for the fax service: what it keeps (accounts by uid with their orders, faxes, keys and
// messages), held in memory and saved as JSON when a state folder is given. Times are UTC millis.
package stubserver;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonObject;

final class State {
    static final SecureRandom random = new SecureRandom();

    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Last number handed out for ids (orders, faxes, messages) and fax numbers. */
    long seq, lastNumber = 2025550100L;

    static final class Account {
        String uid;
        JsonObject clientData;
        /** Changes when the account gets new messages; a client holding another id fetches them. */
        String actionListId;
        final List<Message> messages = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        final List<Fax> faxes = new ArrayList<>();
        final Map<String, Key> keys = new LinkedHashMap<>();
        /** Receipt or token of each purchase that became an order -> that order's id. */
        final Map<String, String> purchases = new LinkedHashMap<>();
        final List<String> logs = new ArrayList<>();
        String ownKeyId, activeKeyId;
        boolean hipaa;
        long totalMs;

        /** The order running now (the one started last), or null. */
        Order current(long now) {
            Order found = null;
            for (Order o : orders)
                if (o.start <= now && now < o.end && (found == null || o.start >= found.start)) found = o;
            return found;
        }

        int pages(Order o) {
            int n = 0;
            for (Fax f : faxes) if (o.id.equals(f.orderId)) n += f.pages;
            return n;
        }

        /** The key new faxes are locked with; the account's own pair is made when first needed. */
        Key activeKey() throws GeneralSecurityException {
            if (activeKeyId == null || !keys.containsKey(activeKeyId)) activeKeyId = ownKey().id;
            return keys.get(activeKeyId);
        }

        Key ownKey() throws GeneralSecurityException {
            if (ownKeyId == null) {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(2048);
                KeyPair pair = gen.generateKeyPair();
                Key k = new Key(newKeyId(), b64(pair.getPublic().getEncoded()), b64(pair.getPrivate().getEncoded()));
                keys.put(k.id, k);
                ownKeyId = k.id;
            }
            return keys.get(ownKeyId);
        }
    }

    static final class Order {
        String id, number;
        long start, end;
        boolean paused;
    }

    static final class Fax {
        String id, orderId, sender, recipient, status, keyId;
        int pages;
        long received;
        /** IV + AES/CBC ciphertext of the PDF, and the AES key wrapped with the key's RSA public key, both base64. */
        String securePdfData, encSecretKeyData;
    }

    /** An RSA key of the account: the server's own (with its private key) or a device's HIPAA key
     *  (public key only, or nothing but the id when the device only reported it). */
    static final class Key {
        final String id, publicKey, privateKey;
        boolean saved, loaded;

        Key(String id, String publicKey, String privateKey) {
            this.id = id;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    static final class Message {
        String id, title, body;
        long created;
        Long read, cleared;
        String receivedUtc;
    }

    /** Encrypts the PDF as FaxPdf decrypts it: a random AES key, AES/CBC/PKCS5 with the IV first,
     *  the AES key wrapped with RSA/ECB/PKCS1 under the key's public key. */
    static void lock(Fax fax, Key key, byte[] pdf) throws GeneralSecurityException {
        byte[] aes = new byte[32], iv = new byte[16];
        random.nextBytes(aes);
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"), new IvParameterSpec(iv));
        byte[] body = c.doFinal(pdf), out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey(key.publicKey));
        fax.securePdfData = b64(out);
        fax.encSecretKeyData = b64(rsa.doFinal(aes));
        fax.keyId = key.id;
    }

    /** A base64 X.509 RSA public key, as the app sends it (with or without padding). */
    static PublicKey publicKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    static String newKeyId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
}
