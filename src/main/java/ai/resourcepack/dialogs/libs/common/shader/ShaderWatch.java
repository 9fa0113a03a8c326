package ai.resourcepack.dialogs.libs.common.shader;

import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Watches the core shaders of the resource packs other plugins keep in their folders: a zip, or a
 * folder with a {@code pack.mcmeta}, up to three folders deep. It merges them into this plugin's
 * pack where it can, and tells of the programs two packs both change, on the console and to
 * players with the host's permission as they join.
 */
public final class ShaderWatch {

    /** What the plugin using the watch decides and says. */
    public interface Host {
        String displayName();

        /** Who is told of clashes when joining. */
        String permission();

        /** Whether other packs' shaders go into this plugin's pack. */
        boolean mergeEnabled();

        boolean notifyPlayers();

        /** Tells a player plain text. */
        void say(Player player, String text);
    }

    /** One other pack: where it is, the highest pack format it declares, and its core shaders. */
    private record Source(String label, int format, Map<String, byte[]> shaders, Map<String, String> sums) {
    }

    private final Plugin plugin;
    private final Host host;

    private volatile List<Source> sources = List.of();
    /** The sources whose shaders the last merge carried unchanged. */
    private volatile Set<String> carried = Set.of();
    private volatile boolean above;
    private volatile List<String> clashes = List.of();

    public ShaderWatch(Plugin plugin, Host host) {
        this.plugin = plugin;
        this.host = host;
    }

    /** Scans again after {@code delayTicks}, on the global thread, and hands on whether anything changed. */
    public void scanLater(long delayTicks, Consumer<Boolean> then) {
        Tasks.globalLater(plugin, () -> then.accept(scanNow()), delayTicks);
    }

    /** Reads the other plugins' packs again. Whether their core shaders changed since the last scan. */
    public synchronized boolean scanNow() {
        List<Source> found = new ArrayList<>();
        for (Plugin other : plugin.getServer().getPluginManager().getPlugins()) {
            // Siblings settle their shaders among themselves (SiblingPacks).
            if (other == plugin || SiblingPacks.rank(other.getName()) >= 0 || !other.getDataFolder().isDirectory()) continue;
            Path folder = other.getDataFolder().toPath();
            try (Stream<Path> walk = Files.walk(folder, 3)) {
                for (Path p : walk.sorted().toList()) {
                    String label = other.getName() + "/" + folder.relativize(p).toString().replace('\\', '/');
                    Map<String, byte[]> files = null;
                    if (p.getFileName().toString().endsWith(".zip") && Files.isRegularFile(p)) files = readZip(p);
                    else if (p.getFileName().toString().equals("pack.mcmeta")) {
                        files = readFolder(p.getParent());
                        label = label.substring(0, label.length() - "/pack.mcmeta".length());
                    }
                    if (files == null) continue;
                    Map<String, byte[]> shaders = new TreeMap<>(files);
                    shaders.keySet().removeIf(name -> !MergedShaders.isCoreShader(name));
                    if (!shaders.isEmpty())
                        found.add(new Source(label, format(files.get("pack.mcmeta")), shaders, ShaderClashes.inFiles(shaders)));
                }
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().warning("Could not read the resource packs in " + other.getName() + "'s folder: " + e);
            }
        }
        boolean changed = !found.stream().map(s -> s.label() + s.sums()).toList()
                .equals(sources.stream().map(s -> s.label() + s.sums()).toList());
        sources = List.copyOf(found);
        return changed;
    }

    /** A pack zip's pack.mcmeta and core shaders; {@code null} for a zip that is no pack. */
    private static Map<String, byte[]> readZip(Path zip) throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (entry.getName().equals("pack.mcmeta") || MergedShaders.isCoreShader(entry.getName()))
                    out.put(entry.getName(), file.getInputStream(entry).readAllBytes());
            }
        }
        return out.containsKey("pack.mcmeta") ? out : null;
    }

    private static Map<String, byte[]> readFolder(Path pack) throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(pack)) {
            for (Path p : walk.filter(Files::isRegularFile).toList()) {
                String name = pack.relativize(p).toString().replace('\\', '/');
                if (name.equals("pack.mcmeta") || MergedShaders.isCoreShader(name)) out.put(name, Files.readAllBytes(p));
            }
        }
        return out;
    }

    /** The highest pack format a pack.mcmeta names, in any of its forms; 0 when unreadable. */
    private static int format(byte[] meta) {
        try {
            return highest(JsonParser.parseString(new String(meta, StandardCharsets.UTF_8)).getAsJsonObject().get("pack"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Every number under "pack" but the description is a format: pack_format, min/max_format,
     * supported_formats as a number, a pair or a range object. */
    private static int highest(JsonElement e) {
        if (e == null || e.isJsonNull()) return 0;
        if (e.isJsonPrimitive()) return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : 0;
        int max = 0;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) max = Math.max(max, highest(x));
        else for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
            if (!x.getKey().equals("description")) max = Math.max(max, highest(x.getValue()));
        return max;
    }

    /**
     * This plugin's pack with the core shaders of the other packs made for format
     * {@code minFormat} or later added where it has no file of its own. Empty when merging is off,
     * the pack holds no core shaders or there is nothing to merge.
     */
    public Optional<Map<String, byte[]>> merge(String label, Map<String, byte[]> files, int minFormat) {
        List<Source> merging = sources.stream().filter(s -> s.format() >= minFormat).toList();
        if (!host.mergeEnabled() || !MergedShaders.hasCoreShaders(files) || merging.isEmpty()) {
            carried = Set.of();
            above = false;
            return Optional.empty();
        }
        Map<String, byte[]> out = new TreeMap<>(files);
        for (Source s : merging) s.shaders().forEach(out::putIfAbsent);
        Set<String> now = new TreeSet<>();
        for (Source s : merging)
            if (s.shaders().entrySet().stream().allMatch(f -> Arrays.equals(f.getValue(), out.get(f.getKey())))) now.add(s.label());
        if (!now.equals(carried) && !now.isEmpty())
            plugin.getLogger().info(host.displayName() + " carries the core shaders of " + String.join(", ", now)
                    + " in " + label + ", so it can go above them.");
        carried = Set.copyOf(now);
        // Above the others only when no pack's shaders would be lost under it.
        above = now.size() == merging.size();
        return Optional.of(out);
    }

    /** Whether the last merge carried every merged pack's shaders, so this pack may go above them. */
    public boolean aboveOthers() {
        return above;
    }

    /** Whether the last merge carried the shaders of the pack {@code id} (as {@code <plugin>/<path>}). */
    public boolean carries(String id) {
        return carried.contains(id);
    }

    /**
     * Checks this plugin's packs, by label with their {@link ShaderClashes#inFiles}, against the
     * watched packs, and logs the clashes when they are not the ones last logged.
     */
    public void check(Map<String, Map<String, String>> packs) {
        List<String> found = new ArrayList<>();
        packs.forEach((label, sums) -> {
            for (Source s : sources) {
                Set<String> both = ShaderClashes.between(sums, s.sums());
                if (!both.isEmpty()) found.add(label + " and " + s.label() + " both change the core shader"
                        + (both.size() == 1 ? " " : "s ") + String.join(", ", both)
                        + ": only the pack loaded last draws right.");
            }
        });
        if (found.equals(clashes)) return;
        clashes = List.copyOf(found);
        for (String clash : found) plugin.getLogger().warning(clash);
    }

    /** Tells a joining player with the permission of the clashes, when players are to be told. */
    public void onJoin(Player player) {
        if (clashes.isEmpty() || !host.notifyPlayers() || !player.hasPermission(host.permission())) return;
        for (String clash : clashes) host.say(player, clash);
    }
}
