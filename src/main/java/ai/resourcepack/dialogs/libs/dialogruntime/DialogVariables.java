package ai.resourcepack.dialogs.libs.dialogruntime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The settings each player chose in drawn dialogs, by name (case ignored), kept across restarts
 * in {@code settings.json} in the plug-in's data folder.
 */
public final class DialogVariables {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Type FILE_TYPE = new TypeToken<Map<String, Map<String, String>>>() { }.getType();

    private final Path file;
    private final Map<UUID, Map<String, String>> values = new ConcurrentHashMap<>();

    public DialogVariables(Plugin plugin) {
        file = plugin.getDataFolder().toPath().resolve("settings.json");
        try {
            if (Files.isRegularFile(file)) {
                Map<String, Map<String, String>> read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), FILE_TYPE);
                if (read != null) read.forEach((id, settings) -> values.put(UUID.fromString(id), new ConcurrentHashMap<>(settings)));
            }
        } catch (IOException | RuntimeException e) {
            // The settings start empty; the file is left as it is until a setting is saved.
            DialogHost.log().warning("Could not read the players' dialog settings from " + file + ": " + e.getMessage());
        }
    }

    public Optional<String> get(Player player, String name) {
        Map<String, String> mine = values.get(player.getUniqueId());
        return mine == null ? Optional.empty() : Optional.ofNullable(mine.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Sets and saves a setting; false when it could not be saved, though it holds until a restart. */
    public boolean set(Player player, String name, String value) {
        values.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>()).put(name.toLowerCase(Locale.ROOT), value);
        return save();
    }

    public void clear(Player player, String name) {
        Map<String, String> mine = values.get(player.getUniqueId());
        if (mine != null && mine.remove(name.toLowerCase(Locale.ROOT)) != null) save();
    }

    /** Writes every setting to a new file first, so a crash mid-write never leaves half of them. */
    private synchronized boolean save() {
        Map<String, Map<String, String>> out = new TreeMap<>();
        values.forEach((id, settings) -> {
            if (!settings.isEmpty()) out.put(id.toString(), new TreeMap<>(settings));
        });
        try {
            Files.createDirectories(file.getParent());
            Path next = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(next, GSON.toJson(out), StandardCharsets.UTF_8);
            Files.move(next, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            DialogHost.log().warning("Could not save the players' dialog settings to " + file + ": " + e.getMessage());
            return false;
        }
    }
}
