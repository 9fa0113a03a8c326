// Part of the stand-in host (Minecraft is not rebuilt): an online player behind
// org.bukkit.entity.Player. It records what it is shown and told (dialogs, chat, action bars,
// titles, sounds, resource packs), presses dialog buttons as a client would, and answers offered
// resource packs by downloading them (loopback only) and checking their SHA-1.
package ai.resourcepack.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.chat.VersionedComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandException;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCustomClickEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private volatile boolean online = true;
    private volatile String displayName;
    private final PlayerInventory inventory = new StandInInventory(41);
    private final Inventory enderChest = new StandInInventory(27);
    private volatile Inventory screen;

    private final List<String> dialogs = new CopyOnWriteArrayList<>();
    private final AtomicInteger dialogClears = new AtomicInteger();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> titles = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final List<String> packs = new CopyOnWriteArrayList<>();
    /** The dialog on the player's screen, null when none is. */
    private volatile JsonObject open;
    private volatile Consumer<String> echo;

    /** When set, the resource-pack client answers every offer with DECLINED. */
    public volatile boolean declinePacks;

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.SYSTEM, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            if (position == ChatMessageType.ACTION_BAR) record(messages, "actionbar", "[actionbar] " + text, text);
            else record(messages, "chat", text, text);
        }
    };

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.displayName = name;
    }

    // ---- what was shown and told ----

    /** Every dialog shown (showDialog or /dialog show), as one-line JSON, oldest first. */
    public List<String> dialogs() { return dialogs; }
    /** How often the server closed the player's dialog (clearDialog or /dialog clear). */
    public int dialogClears() { return dialogClears.get(); }
    /** Chat messages as plain text; action bars as "[actionbar] text"; what a pressed button handed
     *  to the client as "[url] ...", "[copy] ..." or "[suggest] ...". */
    public List<String> messages() { return messages; }
    /** Titles as plain text, "title / subtitle" when there is a subtitle. */
    public List<String> titles() { return titles; }
    /** The keys of the sounds played. */
    public List<String> sounds() { return sounds; }
    /** The resource-pack client's log: "offered <id> <url>", "<STATUS> <id>", "removed <id>". */
    public List<String> packs() { return packs; }

    /** Prints each thing shown or told as it happens ("[dialog] {...}", "[chat] ..."); null is quiet. */
    public void echo(Consumer<String> out) { echo = out; }

    private void record(List<String> list, String tag, String entry, String printed) {
        list.add(entry);
        Consumer<String> out = echo;
        if (out != null) out.accept("[" + tag + "] " + printed);
    }

    // ---- what the tester does as this player ----

    /** Types a line: "/command args" runs as this player (permissions checked), anything else is
     *  said in chat. False when the command is unknown or failed. */
    public boolean chat(String line) {
        return server.sync(() -> {
            if (!line.startsWith("/")) {
                String said = "<" + name + "> " + line;
                server.getLogger().info(said);
                for (StandInPlayer p : server.getOnlinePlayers()) p.sendMessage(said);
                return true;
            }
            server.getLogger().info(name + " issued server command: " + line);
            return command(line.substring(1));
        });
    }

    private boolean command(String command) {
        try {
            return server.dispatchCommand(this, command);
        } catch (CommandException e) {
            server.getLogger().log(Level.SEVERE, "Command /" + command + " by " + name + " failed", e);
            sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /**
     * Presses button {@code n} (1-based) of the open dialog, as the client would: a notice has its
     * one button, a confirmation yes (1) and no (2), a multi-action dialog its actions and then its
     * exit button, a server-links or dialog-list dialog its exit button. {@code values} sets inputs
     * by key (text as is, boolean "true"/"false", number_range a number, single_option an option
     * id); inputs left out keep their initial values. The dialog closes first unless its
     * after_action says otherwise; then a custom action fires PlayerCustomClickEvent (a dynamic
     * one with the inputs and additions as payload), a run_command runs as this player
     * (dynamic/run_command with $(key) filled in), and open_url, copy_to_clipboard and
     * suggest_command are recorded in messages().
     *
     * @throws IllegalStateException when no dialog is open
     * @throws IllegalArgumentException for a missing button, an unknown input key or a bad value
     */
    public void click(int n, Map<String, String> values) {
        server.sync(() -> {
            JsonObject dialog = open;
            if (dialog == null) throw new IllegalStateException(name + " has no dialog open");
            List<JsonObject> buttons = buttons(dialog);
            if (n < 1 || n > buttons.size()) {
                throw new IllegalArgumentException("The dialog has " + buttons.size() + " button(s); there is no button " + n);
            }
            Map<String, JsonElement> payload = new LinkedHashMap<>();
            Map<String, String> substitutions = new LinkedHashMap<>();
            inputs(dialog, values, payload, substitutions);
            if (bare(text(dialog, "after_action", "close")).equals("close")) open = null;
            JsonElement action = buttons.get(n - 1).get("action");
            if (action instanceof JsonObject a) act(a, payload, substitutions);
        });
    }

    private static List<JsonObject> buttons(JsonObject dialog) {
        List<JsonObject> out = new ArrayList<>();
        switch (bare(text(dialog, "type", "notice"))) {
            case "notice" -> out.add(dialog.has("action") ? dialog.getAsJsonObject("action") : new JsonObject());
            case "confirmation" -> {
                out.add(dialog.getAsJsonObject("yes"));
                out.add(dialog.getAsJsonObject("no"));
            }
            case "multi_action" -> {
                for (JsonElement a : array(dialog, "actions")) out.add(a.getAsJsonObject());
            }
            default -> { }
        }
        if (!bare(text(dialog, "type", "notice")).equals("notice") && dialog.has("exit_action")) {
            out.add(dialog.getAsJsonObject("exit_action"));
        }
        return out;
    }

    /** Each input's value, from {@code values} or its initial one: as the payload carries it and
     *  as a run_command template gets it. */
    private static void inputs(JsonObject dialog, Map<String, String> values, Map<String, JsonElement> payload,
                               Map<String, String> substitutions) {
        for (JsonElement e : array(dialog, "inputs")) {
            JsonObject in = e.getAsJsonObject();
            String key = text(in, "key", "");
            String given = values.get(key);
            switch (bare(text(in, "type", "text"))) {
                case "boolean" -> {
                    boolean b = given != null ? Boolean.parseBoolean(given) : in.has("initial") && in.get("initial").getAsBoolean();
                    payload.put(key, new JsonPrimitive(b));
                    substitutions.put(key, b ? text(in, "on_true", "true") : text(in, "on_false", "false"));
                }
                case "number_range" -> {
                    float start = in.get("start").getAsFloat(), end = in.get("end").getAsFloat();
                    float f = given != null ? Float.parseFloat(given)
                            : in.has("initial") ? in.get("initial").getAsFloat() : (start + end) / 2;
                    if (f < Math.min(start, end) || f > Math.max(start, end)) {
                        throw new IllegalArgumentException(key + " must lie between " + start + " and " + end);
                    }
                    payload.put(key, new JsonPrimitive(f));
                    substitutions.put(key, f == Math.rint(f) ? String.valueOf((long) f) : String.valueOf(f));
                }
                case "single_option" -> {
                    List<String> ids = new ArrayList<>();
                    String chosen = null;
                    for (JsonElement o : array(in, "options")) {
                        String optionId = o.isJsonObject() ? text(o.getAsJsonObject(), "id", "") : o.getAsString();
                        ids.add(optionId);
                        if (chosen == null && o.isJsonObject() && o.getAsJsonObject().has("initial")
                                && o.getAsJsonObject().get("initial").getAsBoolean()) chosen = optionId;
                    }
                    if (given != null) chosen = given;
                    else if (chosen == null && !ids.isEmpty()) chosen = ids.get(0);
                    if (!ids.contains(chosen)) throw new IllegalArgumentException(key + " has no option " + chosen + " (options: " + ids + ")");
                    payload.put(key, new JsonPrimitive(chosen));
                    substitutions.put(key, chosen);
                }
                default -> {
                    String s = given != null ? given : text(in, "initial", "");
                    payload.put(key, new JsonPrimitive(s));
                    substitutions.put(key, s);
                }
            }
        }
        for (String key : values.keySet()) {
            if (!payload.containsKey(key)) throw new IllegalArgumentException("The dialog has no input " + key + " (inputs: " + payload.keySet() + ")");
        }
    }

    private void act(JsonObject action, Map<String, JsonElement> payload, Map<String, String> substitutions) {
        String type = bare(text(action, "type", ""));
        switch (type) {
            case "dynamic/custom" -> {
                JsonObject data = new JsonObject();
                payload.forEach(data::add);
                if (action.get("additions") instanceof JsonObject additions) additions.entrySet().forEach(a -> data.add(a.getKey(), a.getValue()));
                customClick(text(action, "id", ""), data);
            }
            case "custom" -> customClick(text(action, "id", ""), action.get("payload"));
            case "dynamic/run_command" -> {
                String command = text(action, "template", "");
                for (Map.Entry<String, String> s : substitutions.entrySet()) command = command.replace("$(" + s.getKey() + ")", s.getValue());
                command(command.startsWith("/") ? command.substring(1) : command);
            }
            case "run_command" -> {
                String command = text(action, "command", "");
                command(command.startsWith("/") ? command.substring(1) : command);
            }
            case "open_url" -> record(messages, "url", "[url] " + text(action, "url", ""), text(action, "url", ""));
            case "copy_to_clipboard" -> record(messages, "copy", "[copy] " + text(action, "value", ""), text(action, "value", ""));
            case "suggest_command" -> record(messages, "suggest", "[suggest] " + text(action, "command", ""), text(action, "command", ""));
            case "show_dialog" -> show(action.get("dialog").toString());
            default -> throw new IllegalArgumentException("The stand-in client cannot run a " + type + " action");
        }
    }

    private void customClick(String id, JsonElement data) {
        NamespacedKey key = NamespacedKey.fromString(id);
        if (key == null) throw new IllegalArgumentException("Not a valid click id: " + id);
        server.getPluginManager().callEvent(new PlayerCustomClickEvent(this, key, data));
    }

    private static String bare(String type) {
        return type.startsWith("minecraft:") ? type.substring("minecraft:".length()) : type;
    }

    private static String text(JsonObject o, String key, String fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.get(key) instanceof JsonArray a ? a : new JsonArray();
    }

    /** Opens an inventory screen as the client does: InventoryOpenEvent first; false when a
     *  listener cancelled it. */
    public boolean openInventory(Inventory inventory) {
        return server.sync(() -> {
            InventoryOpenEvent event = new InventoryOpenEvent(this, inventory);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return false;
            screen = inventory;
            return true;
        });
    }

    /** The inventory screen open now, or null. */
    public Inventory openScreen() { return screen; }

    void quit() {
        online = false;
        open = null;
        screen = null;
    }

    // ---- dialogs ----

    /** Records a dialog (JSON) the server showed; it is now the open one. */
    void show(String json) {
        JsonElement parsed = JsonParser.parseString(json);
        open = parsed instanceof JsonObject o ? o : null;
        record(dialogs, "dialog", parsed.toString(), parsed.toString());
    }

    @Override
    public void showDialog(Dialog dialog) {
        show(VersionedComponentSerializer.getDefault().getDialogSerializer().toString(dialog));
    }

    @Override
    public void clearDialog() {
        open = null;
        dialogClears.incrementAndGet();
        Consumer<String> out = echo;
        if (out != null) out.accept("[dialog] cleared");
    }

    // ---- messages, titles, sounds ----

    @Override public void sendMessage(String message) { record(messages, "chat", ChatColor.stripColor(message), ChatColor.stripColor(message)); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public Spigot spigot() { return spigot; }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String t = ChatColor.stripColor(title == null ? "" : title), s = ChatColor.stripColor(subtitle == null ? "" : subtitle);
        String entry = s.isEmpty() ? t : t + " / " + s;
        record(titles, "title", entry, entry);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        record(sounds, "sound", sound, sound + " (" + category.name().toLowerCase() + ", volume " + volume + ", pitch " + pitch + ")");
    }

    /** The stand-in client keeps no command list, so there is nothing to send. */
    @Override public void updateCommands() { }

    // ---- resource packs ----

    /** Answers on a thread of its own, as a client does: ACCEPTED, then DOWNLOADED and
     *  SUCCESSFULLY_LOADED once the download's SHA-1 matches (FAILED_DOWNLOAD otherwise,
     *  INVALID_URL for a malformed address); DECLINED when {@link #declinePacks} is set. */
    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        record(packs, "pack", "offered " + id + " " + url, "offered " + url + (force ? " (required)" : "") + (prompt == null ? "" : ": " + ChatColor.stripColor(prompt)));
        Thread client = new Thread(() -> answer(id, url, hash), "Pack client of " + name);
        client.setDaemon(true);
        client.start();
    }

    private void answer(UUID id, String url, byte[] hash) {
        if (declinePacks) {
            status(id, Status.DECLINED);
            return;
        }
        URI uri;
        try {
            uri = new URI(url);
            if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()) || uri.getHost() == null) throw new URISyntaxException(url, "not an http(s) address");
        } catch (URISyntaxException e) {
            status(id, Status.INVALID_URL);
            return;
        }
        status(id, Status.ACCEPTED);
        try {
            if (!InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                throw new IOException("the stand-in client downloads from this machine (loopback) only");
            }
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(30_000);
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            byte[] body;
            try (InputStream in = c.getInputStream()) {
                body = in.readAllBytes();
            }
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(body);
            if (hash != null && hash.length > 0 && !Arrays.equals(hash, sha1)) {
                throw new IOException("SHA-1 " + HexFormat.of().formatHex(sha1) + " is not the offered " + HexFormat.of().formatHex(hash));
            }
            status(id, Status.DOWNLOADED);
            status(id, Status.SUCCESSFULLY_LOADED);
        } catch (IOException | NoSuchAlgorithmException e) {
            server.getLogger().warning(name + " could not download the resource pack " + url + ": " + e.getMessage());
            status(id, Status.FAILED_DOWNLOAD);
        }
    }

    /** Records the status and fires it on the main thread (while the player is online). */
    private void status(UUID id, Status status) {
        record(packs, "pack", status + " " + id, status.name());
        if (!online) return;
        try {
            server.sync(() -> server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(this, id, status)));
        } catch (IllegalStateException stopped) {
            // the server stopped meanwhile
        }
    }

    @Override public void removeResourcePack(UUID id) { record(packs, "pack", "removed " + id, "removed " + id); }

    // ---- who and where ----

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public Server getServer() { return server; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null ? this.name : name; }
    @Override public World getWorld() { return server.getWorlds().get(0); }
    @Override public Location getLocation() { return new Location(getWorld(), 0.5, 64, 0.5); }
    @Override public double getHealth() { return 20; }
    @Override public int getLevel() { return 0; }
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }
    @Override public boolean canSee(Player player) { return true; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public void closeInventory() { screen = null; }

    /** Max health only (20), as a player has it. */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        if (attribute != Attribute.MAX_HEALTH) return null;
        return new AttributeInstance() {
            @Override public Attribute getAttribute() { return attribute; }
            @Override public double getValue() { return 20; }
        };
    }

    /** The offline-mode profile: a name and id, no skin. */
    @Override
    public PlayerProfile getPlayerProfile() {
        PlayerTextures noSkin = () -> null;
        return new PlayerProfile() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return name; }
            @Override public PlayerTextures getTextures() { return noSkin; }
        };
    }

    // ---- rights ----

    @Override public boolean isOp() { return server.isOp(id); }
    @Override public void setOp(boolean value) { server.setOp(name, value); }
    @Override public boolean hasPermission(String permission) { return server.permitted(permission, isOp()); }
    @Override public boolean hasPermission(Permission permission) { return hasPermission(permission.getName()); }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
