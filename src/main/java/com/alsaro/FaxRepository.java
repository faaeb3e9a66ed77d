/*
 * Keeps the list of fax entries, stored in a settings store as a set of serialized strings and
 * cached in memory as a map keyed by fax id. The map is loaded lazily on first use and is never
 * changed in place. Every change copies it, edits the copy and passes the copy to replaceFaxes.
 * replaceFaxes swaps the cache, rewrites the full set to the store, notifies listeners and deletes
 * the cached and shared PDF files of faxes that were dropped. It also builds the cache and share
 * file locations and the readable title of a fax.
 */
package com.alsaro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alsaro.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import model.FaxEntry;
import app.prefs.SettingHolder;
import app.prefs.SettingStore;

/**
 * store and notifyChanged come from SettingHolder.
 */
public class FaxRepository extends SettingHolder {

		// Lazy-loaded cache. Initially holds no data!

	private Map<String, FaxEntry> faxCache = null;

		// Timestamp checked by isStale()

	public long lastLoadTime = 0;

	FaxRepository(SettingStore impl) {
		super(impl);
	}

		// Return the current cache or load the data if necessary

	@NonNull
	private Map<String, FaxEntry> loadFaxes() {
		if (faxCache != null) {
			return faxCache;
		}

		// The null check is repeated inside the lock because another thread may have finished
		// loading while this one waited.
		synchronized (store) {
			if (faxCache != null) {
				return faxCache;
			}

			HashMap<String, FaxEntry> f = new HashMap<>();

			// Strings that FaxEntry cannot parse are skipped. If two strings share an id,
			// whichever comes later in the set's iteration wins.
			for (String literal : store.readStringSet(new HashSet<>())) {
				FaxEntry fax = FaxEntry.parse(literal);
				if (fax == null) {
					continue;
				}
				f.put(fax.id, fax);
			}
			faxCache = f;
			return f;
		}
	}

	@NonNull
	private Map<String, FaxEntry> copyFaxes() {
		// Edits go to this copy so the shared cache stays unchanged until replaceFaxes swaps it
		// in.
		return new HashMap<>(loadFaxes());
	}

	public static File getCacheFile(@Nullable final String fax) {
		final File dir = AppContext.getInstance().getCacheDir();
		// The name is the id plus ".pdf"; a null id gives "null.pdf" through string concatenation.
		return new File(dir, fax + ".pdf");
	}

	private static File getShareFile(@Nullable final String fax) {
		final File dir = AppContext.getInstance().getExternalFilesDir("share");
		return new File(dir, buildFaxTitle(fax, "", ".pdf"));
	}


	private static File getNamedShareFile(@Nullable final String fax) {
		final File dir = AppContext.getInstance().getExternalFilesDir("share");
		// This name differs from getShareFile only by the extra " " plus the id before the
		// extension.
		return new File(dir, buildFaxTitle(fax, " " + fax, ".pdf"));
	}

	@NonNull
	static String buildFaxTitle(@Nullable final String fax, @NonNull final String nameSuffix, @NonNull final String extension) {
		FaxEntry f = AppConfig.get().faxHistory.getFax(fax);

		// An unknown id "abc" gives "Fax abc.pdf". A known fax gives "Fax ", the formatted sender,
		// the date, the page count with "pg", then the suffix and extension.
		return (f == null)
			? ("Fax " + fax + extension)
			: ("Fax " + AppConfig.formatPhoneNumber(f.sender) + " " + AppUtils.formatDateTimeZone(f.date) + " " + f.pages + "pg" + nameSuffix + extension)
		;
	}

	private Map<String, FaxEntry> faxesView() {
		// The cache map is replaced rather than changed, so a view returned earlier keeps showing
		// the faxes as they were then.
		return Collections.unmodifiableMap(loadFaxes());
	}

	private static boolean hasData(final FaxEntry fax) {
		return fax.date != null;
	}

	private static int compareByDate(final FaxEntry a, final FaxEntry b) {
		// The sign is negated, so newer dates sort first.
		return -AppUtils.compareNullable(a.date, b.date);
	}

	private boolean replaceFaxes(@NonNull final Map<String, FaxEntry> newFaxes) {
		// This compares map identity, not contents.
		if (faxCache == newFaxes) {
			return false;
		}

		// Files are collected here and deleted only after the lock is released and listeners have
		// been notified.
		ArrayList<File> toDelete = new ArrayList<>();

		synchronized (store) {
			// The share file names come from the cached fax, so they are taken before it leaves.
			for (FaxEntry fax : loadFaxes().values()) {
				if (!newFaxes.containsKey(fax.id)) {
					toDelete.addAll(Arrays.asList(getCacheFile(fax.id), getShareFile(fax.id), getNamedShareFile(fax.id)));
				}
			}

			faxCache = newFaxes;
			Set<String> newFaxStr = new HashSet<>();

			for (FaxEntry fax : newFaxes.values()) {
				newFaxStr.add(fax.serialize());
			}
			// The full set is rewritten on every change, not just the entries that changed.
			store.writeStringSet(newFaxStr);
		}

		notifyChanged();

		// The delete results are ignored, so files that were never created cause no error.
		for (File f : toDelete) {
			f.delete();
		}

		return true;
	}

	/**
	 * Synchronizing on this keeps the copy, edit and replace steps together, so two concurrent
	 * adds cannot drop each other's entries. An entry with an existing id replaces the old one.
	 */
	public synchronized boolean addFaxes(@NonNull final Collection<FaxEntry> faxes) {
		Map<String, FaxEntry> newMap = copyFaxes();

		for (FaxEntry f : faxes) {
			newMap.put(f.id, f);
		}

		return replaceFaxes(newMap);
	}

	@NonNull
	public Collection<FaxEntry> getFaxes() {
		return faxesView().values();
	}

	@Nullable
	public FaxEntry getFax(@Nullable final String faxId)  {
		return (faxId == null)
			? null
			: faxesView().get(faxId);
	}

	@NonNull
	public String getNewestFaxId() {
		// Because compareByDate is reversed, min returns the entry with the latest date.
		// Entries without a date are excluded, and an empty string is returned when none
		// remain.
		Optional<FaxEntry> optFax = getFaxes()
			.stream()
			.filter(FaxRepository::hasData)
			.min(FaxRepository::compareByDate)
		;

		return (!optFax.isPresent())
			? ""
			: optFax.get().id;
	}

	public synchronized boolean removeFax(@NonNull final String toRemove) {
		Map<String, FaxEntry> newMap = copyFaxes();

		// An unknown id returns false without writing the store or notifying listeners.
		if (newMap.remove(toRemove) == null) {
			return false;
		}

		return replaceFaxes(newMap);
	}

	public boolean setFaxes(@NonNull final Collection<FaxEntry> faxes) {
		// Any stored fax missing from the given collection is dropped, and its PDF files are
		// deleted by replaceFaxes.
		Map<String, FaxEntry> newMap = new HashMap<>();
		for (FaxEntry f : faxes) {
			newMap.put(f.id, f);
		}
		return replaceFaxes(newMap);
	}

	/** True once the stored faxes have been read. */
	public boolean isLoaded() {
		return faxCache != null;
	}

	boolean isStale() {
		// The data counts as stale when more than 10000 ms (10 s) have passed since lastLoadTime;
		// with its initial value of 0 this is true.
		return (new Date().getTime() - lastLoadTime) > 10000;
	}

}
