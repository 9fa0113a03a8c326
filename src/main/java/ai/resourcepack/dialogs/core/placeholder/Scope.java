package ai.resourcepack.dialogs.core.placeholder;

import ai.resourcepack.dialogs.api.DialogContext;
import ai.resourcepack.dialogs.core.Engine;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The placeholder namespace a dialog line renders in: the current foreach row,
 * session values, the built-in {@code player_*} values and finally the engine's
 * placeholder resolver.
 */
public final class Scope implements DialogContext {

    public final Engine engine;
    public final Player viewer;
    public final String dialogId;
    public final Map<String, String> values;
    /** Keys whose values came from player input. */
    public final Set<String> untrusted;
    public final String alias;
    public final Map<String, String> row;
    /** Asked after the session values, for keys they do not hold; null when there is none. */
    private final Function<String, String> more;

    public Scope(Engine engine, Player viewer, String dialogId, Map<String, String> values,
          Set<String> untrusted, String alias, Map<String, String> row) {
        this(engine, viewer, dialogId, values, untrusted, alias, row, null);
    }

    private Scope(Engine engine, Player viewer, String dialogId, Map<String, String> values,
          Set<String> untrusted, String alias, Map<String, String> row, Function<String, String> more) {
        this.engine = engine;
        this.viewer = viewer;
        this.dialogId = dialogId;
        this.values = values;
        this.untrusted = untrusted;
        this.alias = alias;
        this.row = row;
        this.more = more;
    }

    /**
     * Shares the session values and untrusted keys. Only the alias and row change.
     */
    public Scope withRow(String alias, Map<String, String> row) {
        return new Scope(engine, viewer, dialogId, values, untrusted, alias, row, more);
    }

    /** Also looks keys up in {@code more}, after the session values, which win. */
    public Scope withMore(Function<String, String> more) {
        return new Scope(engine, viewer, dialogId, values, untrusted, alias, row, more);
    }

    /** Resolves a placeholder name; {@code null} when unknown. */
    public String lookup(String key) {
        if (row != null && alias != null) {
            // The bare alias gives the row's value, then its id, and an empty string when both are
            // missing, never null.
            if (key.equals(alias)) return row.getOrDefault("value", row.getOrDefault("id", ""));
            if (key.startsWith(alias + ".")) {
                String field = key.substring(alias.length() + 1);
                String v = row.get(field);
                // An alias field that is absent from the row falls through to the session values
                // with the same full key.
                if (v != null) return v;
            }
        }
        // Session values come before the built-ins, so a stored "player_name" hides the real name.
        String v = values.get(key);
        if (v != null) return v;
        v = more == null ? null : more.apply(key);
        if (v != null) return v;
        v = builtIn(key);
        if (v != null) return v;
        // The engine resolver is the last step and may itself return null for an unknown key.
        return engine.resolvePlaceholder(viewer, this, key);
    }

    /** Whether the named value came from player input. */
    boolean isUntrusted(String key) {
        if (untrusted.contains(key)) return true;
        // The built-in display name is untrusted unless a value overrides it.
        return key.equals("player_display") && !values.containsKey(key);
    }

    private String builtIn(String key) {
        return switch (key) {
            case "player", "player_name" -> viewer.getName();
            case "player_uuid" -> viewer.getUniqueId().toString();
            // Legacy color codes are stripped, so the result is plain text.
            case "player_display" -> ChatColor.stripColor(viewer.getDisplayName());
            case "player_world" -> viewer.getWorld().getName();
            case "player_x" -> String.valueOf(viewer.getLocation().getBlockX());
            case "player_y" -> String.valueOf(viewer.getLocation().getBlockY());
            case "player_z" -> String.valueOf(viewer.getLocation().getBlockZ());
            // Rounds up, so 0.5 health reads as 1 and not 0.
            case "player_health" -> String.valueOf((int) Math.ceil(viewer.getHealth()));
            case "player_level" -> String.valueOf(viewer.getLevel());
            case "player_gamemode" -> viewer.getGameMode().name().toLowerCase(Locale.ROOT);
            case "online" -> String.valueOf(Bukkit.getOnlinePlayers().size());
            case "max_players" -> String.valueOf(Bukkit.getMaxPlayers());
            case "dialog" -> dialogId;
            default -> null;
        };
    }

    // ---- DialogContext ----

    @Override
    public Player viewer() {
        return viewer;
    }

    @Override
    public String dialogId() {
        return dialogId;
    }

    @Override
    public String get(String key) {
        // Only session values: no row, built-in or resolver lookup, unlike lookup().
        return values.get(key);
    }

    @Override
    public Map<String, String> values() {
        // A read-only view that still reflects later changes to the session values.
        return Collections.unmodifiableMap(values);
    }
}
