package ai.resourcepack.dialogs.core.click;

import ai.resourcepack.dialogs.core.platform.Platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** Where button presses are caught: actions are bound to random tokens, and
 *  custom click events carrying a token run its action. */
public final class Clicks {

    static final String ID = "dialogengine:click";
    /** The quick-open click id: the press opens the dialog named in its payload. */
    public static final String QUICK_ID = "dialogengine:quick";
    public static final String QUICK_DIALOG = "dialog";
    public static final String TOKEN = "dialogengine_click";

    /** The values a press carries. */
    public interface Payload {
        String text(String key);
        Boolean bool(String key);
        Float number(String key);
    }

    /** A token's owner, drawing, expiry and action. */
    private record Bound(UUID player, long drawing, long expires,
                         BiConsumer<Player, Payload> action) {
        /** A negative drawing pins the token: it never expires and outlives retire and forgetScreen. */
        boolean pinned() { return drawing < 0; }
    }

    private final Map<String, Bound> bound = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Plugin plugin;
    private boolean unreadable;
    private Consumer<Player> onFailure = Platform::closeDialog;
    /** Opens another dialog for the same player, from a quick-open press's {@code dialog}. */
    private BiConsumer<Player, String> quick;

    /** Capture {@code action} under a fresh random token owned by {@code player}.
     *  A negative {@code drawing} pins the token; otherwise it expires after
     *  {@code lifetime}. Expired tokens are purged once the registry grows large. */
    public String bind(Player player, Duration lifetime, long drawing,
                       BiConsumer<Player, Payload> action) {
        // Purging only past 2048 entries keeps binds cheap; below that, expired tokens stay until
        // retired, forgotten or pressed.
        if (bound.size() > 2048) purge();
        // 12 random bytes encode to a 16-character URL-safe token with no padding.
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Pinned tokens get Long.MAX_VALUE so the expiry check in handle() never drops them.
        long expires = drawing < 0 ? Long.MAX_VALUE
                                   : System.currentTimeMillis() + lifetime.toMillis();
        bound.put(token, new Bound(player.getUniqueId(), drawing, expires, action));
        return token;
    }

    /** Drop a player's unpinned tokens, except those of drawing {@code keep}. */
    public void retire(UUID player, long keep) {
        // keep lets the current drawing's tokens survive while older screens' tokens go.
        bound.values().removeIf(b -> b.player.equals(player)
                && b.drawing != keep && !b.pinned());
    }

    /** The {@code dynamic/custom} click action that carries {@code token}. */
    public static JsonObject action(String token) {
        JsonObject additions = new JsonObject();
        additions.addProperty(TOKEN, token);
        JsonObject action = new JsonObject();
        action.addProperty("type", "minecraft:dynamic/custom");
        action.addProperty("id", ID);
        action.add("additions", additions);
        return action;
    }

    /** What happens to a player whose action threw; null keeps the current handler. */
    public void onFailure(Consumer<Player> close) {
        if (close != null) onFailure = close;
    }

    /** Drop every token a player owns. */
    public void forget(UUID player) {
        bound.values().removeIf(b -> b.player.equals(player));
    }

    /** Drop a player's unpinned tokens; pinned ones stay. */
    public void forgetScreen(UUID player) {
        bound.values().removeIf(b -> b.player.equals(player) && !b.pinned());
    }

    /** Drop a player's pinned tokens. */
    public void forgetPinned(UUID player) {
        bound.values().removeIf(b -> b.player.equals(player) && b.pinned());
    }

    /** Register what opens the dialog a quick-open press names. */
    public void onQuick(BiConsumer<Player, String> open) {
        quick = open;
    }

    /** Drop every token. */
    public void clear() {
        bound.clear();
    }

    private void purge() {
        long now = System.currentTimeMillis();
        bound.values().removeIf(b -> b.expires < now);
    }

    private void handle(Player player, String id, Payload payload) {
        // Quick-open presses need no token; the dialog name comes straight from the payload.
        if (player != null && QUICK_ID.equals(id)) {
            String dialog = payload.text(QUICK_DIALOG);
            if (dialog != null && quick != null) quick.accept(player, dialog);
            return;
        }
        if (player == null || !ID.equals(id)) return;
        String token = payload.text(TOKEN);
        if (token == null) return;
        // Only the token's owner may press it.
        Bound b = bound.get(token);
        // A missing token or one owned by another player is ignored silently, leaving it bound.
        if (b == null || !b.player.equals(player.getUniqueId())) return;
        // An expired token is removed on first use and its action is not run.
        if (b.expires < System.currentTimeMillis()) {
            bound.remove(token);
            return;
        }
        try {
            // The token is not removed after running, so a button can be pressed more than once
            // until retired.
            b.action.accept(player, payload);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING,
                    "A button press by " + player.getName() + " failed", e);
            // Drop the failed screen's tokens and let the failure handler close it.
            forgetScreen(player.getUniqueId());
            onFailure.accept(player);
        }
    }

    /** Listen to Paper's custom click event when present, otherwise Spigot's.
     *  Returns the platform, or {@code null} when neither is available. Both are
     *  reached through reflection. */
    public String listen(Plugin plugin) {
        this.plugin = plugin;
        Listener holder = new Listener() {};
        // Paper is tried first; when its event exists, Spigot's is never registered.
        Class<? extends Event> paper = eventClass(
                "io.papermc.paper.event.player.PlayerCustomClickEvent");
        if (paper != null) {
            Bukkit.getPluginManager().registerEvent(paper, holder, EventPriority.NORMAL,
                    (l, event) -> onPaper(event), plugin, true);
            return "Paper";
        }
        Class<? extends Event> spigot = eventClass(
                "org.bukkit.event.player.PlayerCustomClickEvent");
        if (spigot != null) {
            Bukkit.getPluginManager().registerEvent(spigot, holder, EventPriority.NORMAL,
                    (l, event) -> onSpigot(event), plugin, true);
            return "Spigot";
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Event> eventClass(String name) {
        try {
            Class<?> c = Class.forName(name);
            // A class that is found but is not a Bukkit Event is treated as absent.
            return Event.class.isAssignableFrom(c) ? (Class<? extends Event>) c : null;
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** Paper's {@code PlayerCustomClickEvent}, read through reflection. */
    private void onPaper(Event event) {
        try {
            Object key = call(event, "getIdentifier");
            if (key == null) return;
            String id = (String) call(key, "asString");
            // Other plugins' custom clicks arrive through the same event; leave them alone.
            if (!ID.equals(id) && !QUICK_ID.equals(id)) return;
            Object connection = call(event, "getCommonConnection");
            Method getPlayer = method(connection.getClass(), "getPlayer");
            // No player means a non-game connection, such as one still configuring; such clicks
            // are dropped.
            if (getPlayer == null) return;
            Object player = getPlayer.invoke(connection);
            Object view = call(event, "getDialogResponseView");
            if (!(player instanceof Player p) || view == null) return;
            handle(p, id, new ViewPayload(view));
        } catch (ReflectiveOperationException | RuntimeException e) {
            cannotRead(e);
        }
    }

    /** Spigot's {@code PlayerCustomClickEvent}, read through reflection. */
    private void onSpigot(Event event) {
        try {
            Player player = (Player) call(event, "getPlayer");
            Object id = call(event, "getId");
            Object data = call(event, "getData");
            // Only object data can carry the token; any other shape is ignored.
            if (id == null || !(data instanceof JsonObject json)) return;
            handle(player, id.toString(), new JsonPayload(json));
        } catch (ReflectiveOperationException | RuntimeException e) {
            cannotRead(e);
        }
    }

    /** Warns once that click events cannot be read. */
    private void cannotRead(Exception e) {
        // Later failures are swallowed silently so a broken event does not flood the log.
        if (unreadable) return;
        unreadable = true;
        plugin.getLogger().log(Level.WARNING,
                "Could not read a button press from this server's click event, so buttons "
                        + "will leave players on \"Waiting for Server\"", e);
    }

    private static Object call(Object target, String name) throws ReflectiveOperationException {
        Method m = method(target.getClass(), name);
        if (m == null) throw new NoSuchMethodException(name);
        return m.invoke(target);
    }

    /** Reflective lookups, cached by class, name and argument count. */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();

    private static Method method(Class<?> type, String name, Class<?>... args) {
        // The key holds only the argument count, not the types, so two overloads with the same
        // count share one entry.
        String key = type.getName() + "#" + name + args.length;
        Method cached = METHODS.get(key);
        if (cached != null) return cached;
        try {
            Method m = type.getMethod(name, args);
            // setAccessible lets public methods declared on non-public implementation classes be
            // invoked.
            m.setAccessible(true);
            METHODS.put(key, m);
            return m;
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;  // a missing method is not cached
        }
    }

    /** Payload read from a JSON object. */
    record JsonPayload(JsonObject json) implements Payload {
        @Override public String text(String key) {
            JsonElement e = json.get(key);
            return e instanceof JsonPrimitive p ? p.getAsString() : null;
        }
        @Override public Boolean bool(String key) {
            JsonElement e = json.get(key);
            if (!(e instanceof JsonPrimitive p)) return null;
            // Also accepts numbers and byte-style spellings such as 1b and 0b.
            if (p.isBoolean()) return p.getAsBoolean();
            // Any non-zero number is true, so 2 or 0.5 read as true.
            if (p.isNumber()) return p.getAsDouble() != 0;
            String s = p.getAsString();
            if (s.equalsIgnoreCase("true") || s.equals("1b") || s.equals("1")) return true;
            if (s.equalsIgnoreCase("false") || s.equals("0b") || s.equals("0")) return false;
            return null;
        }
        @Override public Float number(String key) {
            JsonElement e = json.get(key);
            if (!(e instanceof JsonPrimitive p)) return null;
            // A text number may end in a float or double suffix.
            try {
                return p.isNumber() ? p.getAsFloat()
                        : Float.parseFloat(p.getAsString().replaceAll("[fFdD]$", ""));
            } catch (NumberFormatException e2) { return null; }
        }
    }

    private static final class ViewPayload implements Payload {
        private final Object view;
        ViewPayload(Object view) { this.view = view; }
        private Object get(String method, String key) {
            Method m = Clicks.method(view.getClass(), method, String.class);
            if (m == null) return null;
            try { return m.invoke(view, key); }
            catch (ReflectiveOperationException | RuntimeException e) { return null; }
        }
        // Null when the view has no such value of that type or the lookup fails.
        @Override public String text(String key) { return get("getText", key) instanceof String s ? s : null; }
        @Override public Boolean bool(String key) { return get("getBoolean", key) instanceof Boolean b ? b : null; }
        @Override public Float number(String key) { return get("getFloat", key) instanceof Float f ? f : null; }
    }
}
