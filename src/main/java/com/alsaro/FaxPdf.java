/*
 * Loads the decrypted PDF for a fax and hands it to a Callback, either as a cached file or as an
 * error message. getPdf screens the fax entry and starts loadSecure on a background thread.
 * loadSecure returns a non-empty cache file if one exists, and otherwise fetches the encrypted
 * data from the server. handleSecureResponse base64-decodes that data and passes it to processFax.
 * processFax finds the private key, fetches it once if it is missing, decrypts the data, writes
 * the cache file and answers through the Callback. loadSecure and processFax run under a monitor
 * shared per fax id, so the same fax is never checked and written at the same time.
 */
package com.alsaro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alsaro.net.Response;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BackgroundTask;
import com.alsaro.util.MainThreadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import crypto.AesStreamCipher;
import crypto.RsaKeyPair;
import model.FaxEntry;

/**
 * A result object: it holds a readable file on success, or a message explaining the failure.
 */
public class FaxPdf {

	/**
	 * The error constructor sets this to an empty-path File rather than null, so a successful
	 * result is marked by an empty message, not by this field.
	 */
	@Nullable
	final File file;

	@NonNull
	final String message;

	public FaxPdf(@NonNull final String fax, @Nullable final String err) {
		file = new File("");
		// A null or empty err becomes "unable to load file"; for example, a failed server response
		// with no message ends up with that text.
		this.message = (!AppUtils.isNotEmpty(err)) ? "unable to load file" : err;
	}

	public FaxPdf(@NonNull final String fax, @NonNull final File pdf) {
		this.file = pdf;
		this.message = "";
	}

		// Per-fax locks to prevent concurrent writes for the same faxid.

	private static final Object lock = new Object();
	/**
	 * An entry is created the first time a fax id is used and then kept, so every later call for
	 * that id locks the same object.
	 */
	private static final HashMap<String, Object> keyLocks = new HashMap<>();

	private static Object lockFor(final String fax) {
		synchronized (lock) {
			// HashMap is not thread-safe, so the lookup and insert happen under the single global
			// lock.
			return keyLocks.computeIfAbsent(fax, k -> new Object());
		}
	}

		// Receives either the pdf file or an error message

	interface Callback {
		void accept(@NonNull FaxPdf pdf);
	}

		// Used when secure data is already available for the fax

	private static void runProcess(
		String fax,
		byte[] securePdfData,
		String keyId,
		String encSecretKeyData,
		boolean fetchIfMissing,
		Callback callback
	) {
		// processFax takes these arguments in a different order than this method does.
		BackgroundTask.runInBackground(() -> processFax(
			fax,
			callback,
			keyId,
			fetchIfMissing,
			securePdfData,
			encSecretKeyData
		));
	}

		// Used when secure data should be fetched from the server when not already cached locally

	private static void runLoad(
		String fax,
		Callback callback
	) {
		BackgroundTask.runInBackground(() -> loadSecure(
			fax,
			callback
		));
	}

	private static void processFax(
		@NonNull final String fax,
		@NonNull final Callback callback,
		@Nullable final String keyId,
		final boolean fetchIfMissing,
		@Nullable final byte[] securePdfData,
		@Nullable final String encSecretKeyData
	) {
		// This is the same monitor that loadSecure uses. The cache is checked again here because
		// another thread may have written the file since loadSecure looked.
		synchronized (lockFor(fax)) {
			final File f = FaxRepository.getCacheFile(fax);

			// A zero-length file is treated as missing and is overwritten by the decryption below.
			if (f.exists() && f.length() > 0) {
				MainThreadTask.runOnMainThread(() -> deliverFile(callback, fax, f));
				return;
			}

			String privateKey = AppConfig.get().keyStore.getValue(keyId);
			if (AppUtils.isEmpty(privateKey)) {
				if (!fetchIfMissing) {
					MainThreadTask.runOnMainThread(() -> deliverMissingKey(callback, fax));
					return;
				}
				// retryDecrypt ignores the response and runs the whole process again with fetching
				// turned off. If the key is still missing on that second pass, the result is the
				// missing-key message instead of another fetch.
				FaxNetwork.fetchPrivateKey(keyId, response -> retryDecrypt(fax, securePdfData, keyId, encSecretKeyData, callback, response));
				return;
			}

			try {
				// A false result means the write failed and the partial file was already deleted.
				if (!decryptAndWrite(f, securePdfData, encSecretKeyData, privateKey)) {
					MainThreadTask.runOnMainThread(() -> deliverWriteError(callback, fax));
					return;
				}
				MainThreadTask.runOnMainThread(() -> deliverWritten(callback, fax, f));
			} catch (Exception ex) {
				AppLog.error(FaxPdf.class.getName(), "Error decrypting or writing fax pdf data to filesystem", ex);
				MainThreadTask.runOnMainThread(() -> deliverWriteError(callback, fax));
			}
		}
	}

	private static void loadSecure(
		@NonNull final String fax,
		@NonNull final Callback callback
	) {
		synchronized (lockFor(fax)) {
			final File f = FaxRepository.getCacheFile(fax);
			if (f.exists() && f.length() > 0) {
				MainThreadTask.runOnMainThread(() -> deliverCached(callback, fax, f));
				return;
			}

			// The response handler does not run under this lock. It reaches processFax through
			// runProcess, which takes the lock again and rechecks the cache.
			FaxNetwork.fetchSecurePdf(fax, response -> handleSecureResponse(callback, fax, response));
		}
	}

	/**
	 * Faxes that are unknown, have no date yet, or have zero pages are answered synchronously on
	 * the calling thread. Every other answer arrives later on the main thread.
	 */
	public static void getPdf(
		@NonNull final String fax,
		@NonNull final Callback callback
	) {

		// For example, an entry that has a date but 0 pages gets "No pages were received." and
		// never reaches the network.
		FaxEntry faxOb = AppConfig.get().faxHistory.getFax(fax);
		if (faxOb == null || faxOb.date == null) {
			callback.accept(new FaxPdf(fax, "Fax is still being received"));
		} else if (faxOb.pages == 0) {
			callback.accept(new FaxPdf(fax, "No pages were received."));
		} else {
			runLoad(fax, callback);
		}
	}

		// Decrypts the secret key with the private key, then the pdf data with the secret key

	private static boolean decryptAndWrite(
		@NonNull final File f,
		@Nullable final byte[] securePdfData,
		@Nullable final String  encSecretKeyData,
		@Nullable final String privateKey
	) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Only the private half of the RSA pair is supplied. It decrypts the AES key, and the AES
		// key then decrypts the PDF bytes.
		RsaKeyPair rsaKey = new RsaKeyPair(null, privateKey);
		AesStreamCipher aesCipher = new AesStreamCipher(rsaKey.decryptString(encSecretKeyData));
		byte[] pdfBytes = aesCipher.decryptBytes(securePdfData);

		// The file is opened only after decryption has succeeded, so a decryption exception leaves
		// no file behind.
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(pdfBytes);
			out.close();
			return true;
		} catch (Exception e) {
			AppLog.errorFor(FaxNetwork.class, "Failed to write pdf to file: " + f.getPath(), e);
			// Any partial file is removed because a non-empty file would later be treated as a
			// valid cached PDF.
			f.delete();
			return false;
		}
	}

	private static void handleSecureResponse(
		@NonNull final Callback callback,
		@NonNull final String fax,
		@NonNull final Response response
	) {
		// If the failure message is empty, the error constructor replaces it with its default
		// text.
		if (!response.success) {
			callback.accept(new FaxPdf(fax, response.message));
			return;
		}

		try {
			final String securePdfData = response.get("securePdfData");
			final String encSecretKeyData = response.get("encSecretKeyData");
			final String keyId = response.get("keyid");

			// Only securePdfData is checked here. A missing key id or secret key is handled later
			// by processFax.
			if (!AppUtils.isNotEmpty(securePdfData)) {
				AppLog.errorMessage(FaxPdf.class.getName(), "Returned data missing securePdfData");
				callback.accept(new FaxPdf(fax, "System error. Fax not found."));
				return;
			}

			// Passing true allows processFax one private-key fetch when the key store has no value
			// for keyId.
			runProcess(
				fax,
				AppUtils.base64Decode(securePdfData),
				keyId,
				encSecretKeyData,
				true,
				callback
			);
		} catch (Exception ex) {
			// This catch covers a decode failure as well as any exception from reading the
			// response fields.
			AppLog.error(FaxPdf.class.getName(), "Unable to base64-decode fax data", ex);
			callback.accept(new FaxPdf(fax, "System error. Fax not found."));
		}

	}

	/**
	 * deliverCached, deliverFile and deliverWritten all build the same success result; they differ
	 * only in name.
	 */
	private static void deliverCached(@NonNull final Callback callback, @NonNull final String fax, @NonNull final File f) {
		callback.accept(new FaxPdf(fax, f));
	}

	private static void deliverFile(
		@NonNull final Callback callback,
		@NonNull final String fax,
		@NonNull final File f
	) {
		callback.accept(new FaxPdf(fax, f));
	}

	private static void retryDecrypt(
		final String fax,
		final byte[] securePdfData,
		final String keyId,
		final String encSecretKeyData,
		final Callback callback,
		Response response
	) {
		// Turning off fetching for the retry is what limits key fetches to one per request.
		final boolean allowFetch = false;
		runProcess(fax, securePdfData, keyId, encSecretKeyData, allowFetch, callback);
	}

	private static void deliverMissingKey(final Callback callback, final String fax) {
		callback.accept(new FaxPdf(fax, "You are missing your HIPAA encryption key and we cannot decode your fax."));
	}

	private static void deliverWritten(final Callback callback, final String fax, final File f) {
		callback.accept(new FaxPdf(fax, f));
	}

	private static void deliverWriteError(final Callback callback, final String fax) {
		callback.accept(new FaxPdf(fax, "Unable to save fax data"));
	}

}
