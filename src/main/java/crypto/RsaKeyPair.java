/*
 * Holds an RSA key pair, either generated at 2048 bits or parsed from base64 text, and decrypts
 * with the private key under RSA/ECB/PKCS1Padding. Parsing accepts either the full standard
 * encodings (X.509 SubjectPublicKeyInfo, PKCS#8 PrivateKeyInfo) or only the bare key those
 * wrappers enclose. Bare keys are wrapped with DerNode before going to KeyFactory. The export
 * methods work the other way: the Content getters strip that wrapper from getEncoded() output, and
 * the ByFormat methods choose between wrapped and bare base64.
 */
package crypto;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alsaro.util.AppUtils;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaKeyPair {
    private static final Charset _utfChar = Charset.forName("UTF-8");
    private static int KEY_SIZE = 2048;
    private static String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    //AlgorithmIdentifier SEQUENCE { OID rsaEncryption, NULL }, and the PrivateKeyInfo version INTEGER 0
    private static final byte[] RSA_ALGORITHM = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
    private static final byte[] VERSION_0 = {0x02, 0x01, 0x00};
    /**
     * Null when the two-argument constructor got a string that AppUtils.isEmpty accepts; the key
     * getters and decrypt then return empty arrays.
     */
    @Nullable
    private final PublicKey publicKey;
    @Nullable
    private final PrivateKey privateKey;


    public RsaKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(KEY_SIZE);
        KeyPair keyPair = keyGen.generateKeyPair();
        this.publicKey = keyPair.getPublic();
        this.privateKey = keyPair.getPrivate();
    }

    /**
     * Each key is parsed on its own, so either string may be empty while the other is still used.
     */
    public RsaKeyPair(String publicKey, String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.publicKey = parsePublicKey(publicKey);
        this.privateKey = parsePrivateKey(privateKey);
    }

    @Nullable
    private PrivateKey parsePrivateKey(String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (AppUtils.isEmpty(privateKey)) return null;
        KeyFactory kf = KeyFactory.getInstance("RSA");
        byte[] pkc = AppUtils.base64Decode(privateKey);
        DerNode dn = new DerNode(pkc);
        //let's only try to decode 2 layers deep
        for (DerNode child : dn.getChildren()) {
            // A PrivateKeyInfo sequence has an octet-string child holding the key, so a tag-4
            // child at the top level means the input is already fully wrapped and is used as is.
            if (child.tag == 4) {
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkc);
                return kf.generatePrivate(keySpec);
            }
        }
        // Otherwise the input is treated as the bare key and wrapped as SEQUENCE { version 0,
        // algorithm identifier, OCTET STRING key }. appendBytes adds raw bytes, so the octet
        // string is encoded first, and the outer length is written by the final encode.
        DerNode tmp = DerNode.createEmpty().appendBytes(VERSION_0).appendBytes(RSA_ALGORITHM).appendBytes(DerNode.createOctetString(pkc).encode());
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(tmp.encode());
        return kf.generatePrivate(keySpec);
    }

    @Nullable
    private PublicKey parsePublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (AppUtils.isEmpty(publicKey)) return null;
        KeyFactory kf = KeyFactory.getInstance("RSA");
        byte[] puc = AppUtils.base64Decode(publicKey);
        DerNode dn = new DerNode(puc);
        //let's only try to decode 2 layers deep
        for (DerNode child : dn.getChildren()) {
            // A SubjectPublicKeyInfo has a bit-string child holding the key, so a tag-3 child at
            // the top level means full X.509 form.
            if (child.tag == 3) {
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(puc);
                return kf.generatePublic(keySpec);
            }
        }
        // Bare key bytes are wrapped as SEQUENCE { algorithm identifier, BIT STRING of a zero
        // unused-bits byte plus the key }.
        DerNode tmp = DerNode.createEmpty().appendBytes(RSA_ALGORITHM).appendBytes(DerNode.createBitString(puc).encode());
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(tmp.encode());
        return kf.generatePublic(keySpec);
    }

    @NonNull
    public byte[] decryptString(final String content64) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return this.decrypt(AppUtils.base64Decode(content64));
    }

    @NonNull
    public byte[] decrypt(final byte[] encryptedBytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Without a private key, an empty array is returned instead of an exception.
        if (this.privateKey == null) return new byte[]{};
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, this.privateKey);

        // The input must be one RSA block of the key's modulus size, which is 256 bytes for a
        // generated 2048-bit key.
        return cipher.doFinal(encryptedBytes);
    }

    @NonNull
    public byte[] getPrivateKeyContent() {
        // Reverses the wrapping in parsePrivateKey by taking the octet-string child of the PKCS#8
        // encoding; if no such child is found, the full encoding is returned unchanged.
        byte[] content = this.getPrivateKeyEncoded();
        DerNode dn = new DerNode(content);
        for (DerNode child : dn.getChildren()) {
            if (child.tag == 4) {
                content = child.getOctetStringContent();
                break;
            }
        }
        return content;
    }

    public String getPrivateKeyBase64() {
        return AppUtils.base64Encode(this.getPrivateKeyContent());
    }

    @NonNull
    public byte[] getPublicKeyContent() {
        // Takes the bit-string child of the X.509 encoding and drops its unused-bits byte as well;
        // with no such child, the full encoding is returned.
        byte[] content = this.getPublicKeyEncoded();
        DerNode dn = new DerNode(content);
        for (DerNode child : dn.getChildren()) {
            if (child.tag == 3) {
                content = child.getBitStringContent();
                break;
            }
        }
        return content;
    }

    public String getPublicKeyBase64() {
        // Uses the platform Base64 with no line breaks and no trailing '=' padding.
        return Base64.encodeToString(this.getPublicKeyContent(), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @NonNull
    public byte[] getPrivateKeyEncoded() {
        if (privateKey == null) return new byte[]{};
        return privateKey.getEncoded();
    }

    public String getPrivateKeyEncodedString() {
        return AppUtils.base64Encode(this.getPrivateKeyEncoded());
    }

    public String getPrivateKeyByFormat(String type) {
        // An empty type and "mac" both give the bare key, and any other value gives the full
        // PKCS#8 encoding; a null type throws NullPointerException.
        if (type.equals("")) return getPrivateKeyBase64();
        if (type.equals("mac")) return getPrivateKeyBase64();
        return getPrivateKeyEncodedString();
    }

    @NonNull
    public byte[] getPublicKeyEncoded() {
        if (publicKey == null) return new byte[]{};
        return publicKey.getEncoded();
    }

    public String getPublicKeyEncodedString() {
        return AppUtils.base64Encode(this.getPublicKeyEncoded());
    }

    public String getPublicKeyByFormat(String type) {
        // Makes the same choice as getPrivateKeyByFormat, with the X.509 encoding as the full
        // form.
        if (type.equals("")) return getPublicKeyBase64();
        if (type.equals("mac")) return getPublicKeyBase64();
        return getPublicKeyEncodedString();
    }
}
