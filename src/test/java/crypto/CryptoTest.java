/*
 * Exercises the crypto helpers: DerNode encoding and parsing with long-form lengths,
 * AesStreamCipher decrypting an IV-prefixed CBC payload, and RsaKeyPair exporting, re-importing
 * and decrypting in its "android", "" and "mac" key formats. The ciphertexts come from the JDK's
 * own Cipher, so each helper is checked against a standard implementation rather than only against
 * itself.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoTest {

    @Test
    public void derNodeEncodesAndParsesSequenceChildren() {
        byte[] big = new byte[300];
        // A nonzero last byte shows that the whole 300-byte body survives encoding and parsing.
        big[299] = 7;
        byte[] child1 = DerNode.createOctetString(big).encode();
        byte[] child2 = DerNode.createBitString(new byte[]{1, 2}).encode();
        // 300 bytes need the long form: 0x82 then two length bytes
        assertEquals(0x82, child1[1] & 0xff);
        // 300 is 0x012C, stored big-endian as 0x01 then 0x2C.
        assertEquals(300, ((child1[2] & 0xff) << 8) | (child1[3] & 0xff));

        byte[] seqBody = new byte[child1.length + child2.length];
        System.arraycopy(child1, 0, seqBody, 0, child1.length);
        System.arraycopy(child2, 0, seqBody, child1.length, child2.length);
        // The SEQUENCE is built by hand, with tag 0x30 and a long-form length in four header
        // bytes, so getChildren is tested on input that DerNode's encoder did not produce.
        byte[] seq = new byte[4 + seqBody.length];
        seq[0] = 0x30; seq[1] = (byte) 0x82;
        seq[2] = (byte) (seqBody.length >> 8); seq[3] = (byte) seqBody.length;
        System.arraycopy(seqBody, 0, seq, 4, seqBody.length);

        ArrayList<DerNode> children = new DerNode(seq).getChildren();
        assertEquals(2, children.size());
        // Tag 4 is the DER OCTET STRING tag.
        assertEquals(4, children.get(0).tag);
        assertArrayEquals(big, children.get(0).getOctetStringContent());
        assertArrayEquals(new byte[]{1, 2}, children.get(1).getBitStringContent());
        // Asking a bit-string node for octet-string content yields an empty array, not an
        // exception.
        assertArrayEquals(new byte[0], children.get(1).getOctetStringContent());
    }

    @Test
    public void aesStreamCipherDecryptsIvFollowedByCiphertext() throws Exception {
        byte[] key = new byte[16], iv = new byte[16];
        for (int i = 0; i < 16; i++) { key[i] = (byte) i; iv[i] = (byte) (100 + i); }
        byte[] plain = "a fax of more than one AES block, padded".getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] enc = c.doFinal(plain);
        // decryptBytes expects the 16-byte IV first, then the ciphertext.
        byte[] payload = new byte[16 + enc.length];
        System.arraycopy(iv, 0, payload, 0, 16);
        System.arraycopy(enc, 0, payload, 16, enc.length);

        assertArrayEquals(plain, new AesStreamCipher(key).decryptBytes(payload));
    }

    /** RSA with PKCS#1 padding under an X.509-encoded public key, as the fax service wraps a fax's AES key. */
    private static byte[] encrypt(byte[] publicKey, byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The key bytes must be the X.509 encoding, which getPublicKeyEncoded supplies.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicKey)));
        return rsa.doFinal(data);
    }

    @Test
    public void rsaKeyPairExportsAndImportsTheAndroidFormatAndDecrypts() throws Exception {
        RsaKeyPair pair = new RsaKeyPair();
        String publicKey = pair.getPublicKeyByFormat("android");
        String privateKey = pair.getPrivateKeyByFormat("android");
        // Re-importing the exported strings must export them again unchanged.
        RsaKeyPair imported = new RsaKeyPair(publicKey, privateKey);
        assertEquals(publicKey, imported.getPublicKeyByFormat("android"));
        assertEquals(privateKey, imported.getPrivateKeyByFormat("android"));
        // the raw formats are the key bodies inside the encoded forms
        assertArrayEquals(pair.getPublicKeyContent(), new DerNode(pair.getPublicKeyEncoded()).getChildren().get(1).getBitStringContent());

        byte[] secret = "an AES key for a fax".getBytes(StandardCharsets.UTF_8);
        // Only the private key is needed to decrypt; the public key may be null.
        assertArrayEquals(secret, new RsaKeyPair(null, privateKey).decrypt(encrypt(pair.getPublicKeyEncoded(), secret)));
        // With no private key, decrypt returns an empty array instead of throwing.
        assertArrayEquals(new byte[0], new RsaKeyPair(publicKey, null).decrypt(new byte[]{1}));
    }

    @Test
    public void rsaKeyPairReadsBackTheRawFormatsAndDecrypts() throws Exception {
        RsaKeyPair pair = new RsaKeyPair();
        byte[] secret = "an AES key for a fax".getBytes(StandardCharsets.UTF_8);
        // Each of these formats must rebuild the same public key and a private key that still
        // decrypts.
        for (String format : new String[]{"", "mac"}) {
            RsaKeyPair imported = new RsaKeyPair(pair.getPublicKeyByFormat(format), pair.getPrivateKeyByFormat(format));
            assertArrayEquals(pair.getPublicKeyEncoded(), imported.getPublicKeyEncoded());
            assertArrayEquals(secret, imported.decrypt(encrypt(imported.getPublicKeyEncoded(), secret)));
        }
    }

    @Test(expected = IOException.class)
    public void aesStreamCipherRejectsPayloadShorterThanIv() throws Exception {
        // Ten bytes cannot hold a 16-byte IV, so an IOException is expected.
        new AesStreamCipher(new byte[16]).decryptBytes(new byte[10]);
    }
}
