/*
 * Decrypts AES-CBC data whose first 16 bytes are the IV. decryptStream reads that IV from the
 * input, sets up a PKCS5-padding cipher with the key fixed at construction, and streams the
 * remaining bytes through a CipherOutputStream into the output. decryptBytes wraps a byte array in
 * in-memory streams and reuses decryptStream.
 */
package crypto;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesStreamCipher {
    private static final Charset _utfChar = Charset.forName("UTF-8");
    private static String ALGORITHM = "AES";
    private static String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    @NonNull
    private final SecretKey secretKey;

    public AesStreamCipher(@NonNull byte[] secretKey) {
        // The raw bytes become the AES key as given; their length must suit AES (16, 24 or 32
        // bytes), or cipher.init in decryptStream throws InvalidKeyException.
        this.secretKey = new SecretKeySpec(secretKey, ALGORITHM);
    }

    public void decryptStream(@NonNull InputStream in, @NonNull OutputStream out) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] iv = new byte[16];
        int blockSize = 16;

        int pos = 0;
        int read = 0;
        // One read may return fewer bytes than asked, so the loop keeps filling from pos until all
        // 16 IV bytes are in, failing if the stream ends first; for example, reads of 10 then 6
        // bytes move pos to 10, then 16.
        while (pos < blockSize) {
            read = in.read(iv, pos, blockSize - pos);
            if (read == -1) throw new IOException("insufficient file data");
            pos += read;
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, this.secretKey, new IvParameterSpec(iv));

        // Closing the CipherOutputStream at the end of the try block finishes the cipher, which
        // removes the padding, and it also closes out.
        try (CipherOutputStream cos = new CipherOutputStream(out, cipher)) {
            byte[] buffer = new byte[1024 * 1024]; //one mb chunks
            // The loop ends once a read returns no bytes.
            for (int bytesRead = in.read(buffer); bytesRead > 0; bytesRead = in.read(buffer)) {
                cos.write(buffer, 0, bytesRead);
            }
        }
    }

    @NonNull
    public byte[] decryptBytes(@NonNull byte[] payload) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The payload must start with the 16-byte IV that decryptStream expects, and the result is
        // the unpadded plaintext.
        try (ByteArrayInputStream input = new ByteArrayInputStream(payload)) {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                this.decryptStream(input, output);
                return output.toByteArray();
            }
        }
    }
}
