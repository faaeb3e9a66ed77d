// Part of the stand-ins for Google Play Billing and Amazon IAP: the stores' product catalogue, read
// from the one product list stubs/products.tsv (sku, kind, seconds, priceMicros, currency, title,
// description), relative to the working directory unless the system property stubs.products names
// another file.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public final class StoreProducts {
    public static final int SKU = 0, KIND = 1, MICROS = 3, CURRENCY = 4, TITLE = 5, DESCRIPTION = 6;

    private StoreProducts() {}

    /** Every product of the list, as its columns. */
    public static List<String[]> all() {
        try {
            List<String[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.products", "stubs/products.tsv"))))
                if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The product with this sku, or null. */
    public static String[] find(String sku) {
        for (String[] p : all()) if (p[SKU].equals(sku)) return p;
        return null;
    }

    /** The price as a store shows it, e.g. "$1.99". */
    public static String price(String[] p) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(p[CURRENCY]));
        return format.format(Long.parseLong(p[MICROS]) / 1e6);
    }
}
