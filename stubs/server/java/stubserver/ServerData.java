// Stand-in for the fax service: its data files (stubs/server/data) and the shared product list
// (stubs/products.tsv), read again for each request, so edits show at once.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

final class ServerData {
    final Properties settings = new Properties();
    final String intro;
    /** Rows of products.tsv: sku, kind, seconds, priceMicros, currency, title, description. */
    final List<String[]> skus;
    /** Rows of faqs.tsv (question, answer), messages.tsv (title, body) and updates.tsv
     *  (updateId, redirect 0/1/2, keepInList, title, body). */
    final List<String[]> faqs, messages, updates;

    ServerData(Path root) throws IOException {
        Path data = root.resolve("stubs/server/data");
        try (var in = Files.newBufferedReader(data.resolve("server.properties"))) { settings.load(in); }
        intro = String.join("\n", Files.readAllLines(data.resolve("intro.txt")).stream().filter(l -> !l.startsWith("#")).toList()).strip();
        skus = tsv(root.resolve("stubs/products.tsv"));
        faqs = tsv(data.resolve("faqs.tsv"));
        messages = tsv(data.resolve("messages.tsv"));
        updates = tsv(data.resolve("updates.tsv"));
    }

    String get(String name) { return settings.getProperty(name, ""); }

    String[] sku(String sku) {
        for (String[] row : skus) if (row[0].equals(sku)) return row;
        return null;
    }

    /** Lines that are neither blank nor comments, split at tabs. */
    private static List<String[]> tsv(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        return rows;
    }

    /** Short id of some data: it changes whenever the data does. */
    static String id(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 6);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
