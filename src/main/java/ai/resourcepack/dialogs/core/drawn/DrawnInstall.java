package ai.resourcepack.dialogs.core.drawn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;

/**
 * Installs the dialogs a jar ships. Every dialog lives in its own folder, and a
 * shipped dialog is told from one changed on this server by whether its
 * {@code dialog.yml} still hashes to what the last install wrote: if it does,
 * the folder is replaced, and if it doesn't, it is kept as it is.
 *
 * <p>The stamp is one line of {@code <plugin> <version>} then one
 * {@code <sha256> <TAB> <dialog key>} line per dialog. It is written last. A
 * dialog that is no longer in the jar is deleted only when it was not changed.
 */
public final class DrawnInstall {

    /**
     * File name of the stamp inside each namespace folder; shipped() tests for it, and install()
     * reads and rewrites it.
     */
    public static final String STAMP = ".shipped";

    private DrawnInstall() {}

    /**
     * Whether the namespace folder carries a stamp from an install.
     */
    public static boolean shipped(Path namespace) {
        return Files.isRegularFile(namespace.resolve(STAMP));
    }

    /**
     * Installs {@code drawn/<namespace>/} from the jar into {@code namespaceDir}.
     * A dialog folder whose {@code dialog.yml} was changed on this server is
     * kept whole; every other listed dialog folder is replaced. {@code false}
     * when the stamp already names this plugin version, so nothing was done.
     */
    public static boolean install(Plugin jar, String namespace, Path namespaceDir) throws IOException {
        String identity = jar.getName() + ' ' + jar.getDescription().getVersion();
        // The stamp: the installing version on line one, hash-to-dialog after.
        Path stamp = namespaceDir.resolve(STAMP);
        // Dialog key to hash, as read from the stamp. A key listed twice keeps its last hash.
        Map<String, String> prior = new LinkedHashMap<>();
        String priorVersion = null;
        if (Files.isRegularFile(stamp)) {
            List<String> lines = Files.readAllLines(stamp, StandardCharsets.UTF_8);
            if (!lines.isEmpty()) {
                // Line one is compared whole with "<plugin> <version>", so any change of name or
                // version triggers a full install.
                priorVersion = lines.get(0).trim();
            }
            // Skips line one; an empty file gives an empty sublist rather than an out-of-range
            // start.
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                int tab = line.indexOf('\t');
                // A line with no tab, or one that starts with a tab, names no hash and is ignored.
                if (tab > 0) {
                    prior.put(line.substring(tab + 1), line.substring(0, tab));
                }
            }
        }
        // Same plugin and version as the last finished install: the disk is left alone and no hash
        // is read.
        if (identity.equals(priorVersion)) {
            return false;
        }
        // The jar's own list of what it ships. Whatever isn't listed never ships.
        String jarDir = "drawn/" + namespace + "/";
        // Sorted by key, so dialogs are handled, and later written to the stamp, in a stable
        // order.
        Map<String, List<String>> byDialog = new TreeMap<>();
        try (InputStream index = jar.getResource(jarDir + "files.txt")) {
            if (index == null) {
                throw new IOException(jar.getName() + "'s jar has no " + jarDir + "files.txt");
            }
            String listed = new String(index.readAllBytes(), StandardCharsets.UTF_8);
            // \R splits on LF, CRLF or CR, so files.txt reads the same whatever its line endings.
            for (String line : listed.split("\\R")) {
                String file = line.trim().replace('\\', '/');
                int slash = file.indexOf('/');
                // A file with no slash (slash <= 0) has no dialog folder and is skipped, as are
                // absolute paths, drive letters and "..".
                if (file.isEmpty() || file.contains("..") || file.startsWith("/")
                        || file.contains(":") || slash <= 0) {
                    continue;
                }
                // files.txt is flat within the namespace: the first segment is
                // the dialog's folder, its key.
                byDialog.computeIfAbsent(file.substring(0, slash), ignored -> new ArrayList<>()).add(file);
            }
        }
        // Absolute and normalized so the startsWith checks below compare like with like.
        Path base = namespaceDir.toAbsolutePath().normalize();
        // The new stamp's hashes, read from what is on disk after installing.
        Map<String, String> current = new TreeMap<>();
        for (Map.Entry<String, List<String>> group : byDialog.entrySet()) {
            Path dialog = base.resolve(group.getKey()).normalize();
            // A key like ".." escapes the namespace folder, and one like "."
            // lands on it: either is skipped.
            if (!dialog.startsWith(base) || dialog.equals(base)) {
                continue;
            }
            Path file = dialog.resolve("dialog.yml");
            String had = prior.get(group.getKey());
            // A dialog with no dialog.yml on disk, or one that still hashes to the stamped value or
            // to the jar's own copy (left by an install that did not finish), falls through and is
            // replaced. Any other dialog.yml with no stamped hash counts as changed.
            String onDisk = Files.isRegularFile(file) ? hash(Files.readAllBytes(file)) : null;
            if (onDisk != null && !onDisk.equals(had)
                    && !onDisk.equals(shippedHash(jar, jarDir + group.getKey() + "/dialog.yml"))) {
                // dialog.yml is not what the last install wrote: keep every file
                // of this dialog, and keep its old hash in the stamp.
                jar.getLogger().info("Kept drawn/" + namespace + "/" + group.getKey()
                        + "/ as it is: it was changed on this server. Delete"
                        + " the folder to take this version's.");
                // With no earlier hash, the kept dialog has no stamp line, so it is still treated
                // as changed on the next install.
                if (had != null) {
                    current.put(group.getKey(), had);
                }
                continue;
            }
            // Replace the whole folder, so no file of an older version survives.
            delete(dialog);
            for (String inJar : group.getValue()) {
                Path out = base.resolve(inJar).normalize();
                // A listed file must stay inside its own dialog's folder.
                if (!out.startsWith(dialog)) {
                    continue;
                }
                try (InputStream in = jar.getResource(jarDir + inJar)) {
                    if (in == null) {
                        throw new IOException(jar.getName() + "'s jar lists " + jarDir + inJar
                                + " but has no such file");
                    }
                    Files.createDirectories(out.getParent());
                    // Copies to "<name>.part" first and then moves it over the target, so a failed
                    // copy never leaves a half-written file under the real name.
                    Path partial = out.resolveSibling(out.getFileName() + ".part");
                    Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(partial, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The hash comes from what was written, so the next install sees an untouched file as
            // shipped. A dialog without dialog.yml gets no stamp line.
            if (Files.isRegularFile(file)) {
                current.put(group.getKey(), hash(Files.readAllBytes(file)));
            }
        }
        // A dialog gone from the jar goes with it, its files and all, but only
        // when its dialog.yml was not changed.
        for (Map.Entry<String, String> removed : prior.entrySet()) {
            // Still shipped: handled by the loop above.
            if (byDialog.containsKey(removed.getKey())) {
                continue;
            }
            Path dialog = base.resolve(removed.getKey()).normalize();
            if (!dialog.startsWith(base) || dialog.equals(base)) {
                continue;
            }
            Path file = dialog.resolve("dialog.yml");
            // A missing dialog.yml does not block the delete; only a changed one keeps the folder.
            if (Files.isRegularFile(file)
                    && !removed.getValue().equals(hash(Files.readAllBytes(file)))) {
                continue;
            }
            delete(dialog);
        }
        // The stamp is written last, so an install that did not finish is
        // repeated next time.
        StringBuilder fresh = new StringBuilder(identity).append('\n');
        current.forEach((key, sha) -> fresh.append(sha).append('\t').append(key).append('\n'));
        // The folder may not exist yet when the jar lists no dialog.
        Files.createDirectories(base);
        Files.writeString(stamp, fresh, StandardCharsets.UTF_8);
        return true;
    }

    /**
     * SHA-256 of the file's UTF-8 text with CRLF line endings turned into LF, as
     * lowercase hex.
     */
    static String hash(byte[] raw) {
        try {
            // CRLF is folded to LF before hashing, so a file whose line endings alone changed
            // still counts as unchanged. For example, "a\r\nb" and "a\nb" give the same hash.
            String text = new String(raw, StandardCharsets.UTF_8).replace("\r\n", "\n");
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sha);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** The hash of a file the jar ships, or {@code null} when it has none. */
    private static String shippedHash(Plugin jar, String name) throws IOException {
        try (InputStream in = jar.getResource(name)) {
            return in == null ? null : hash(in.readAllBytes());
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> all = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty by the
            // time it is deleted.
            for (Path file : all.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        }
    }
}
