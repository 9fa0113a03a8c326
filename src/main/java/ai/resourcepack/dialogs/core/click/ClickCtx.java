package ai.resourcepack.dialogs.core.click;

import ai.resourcepack.dialogs.api.ClickContext;
import ai.resourcepack.dialogs.api.event.DialogCloseEvent;
import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.Session;
import ai.resourcepack.dialogs.core.placeholder.Scope;
import ai.resourcepack.dialogs.core.placeholder.Text;
import ai.resourcepack.dialogs.core.yaml.Defs;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.entity.Player;

/** {@link ClickContext} for one button press.
 *  {@link #set} changes the live session's own map. */
public final class ClickCtx implements ClickContext {

    final Engine engine;
    final Player player;
    final Defs.DialogDef def;
    Session session;                 // the panel the click came from
    private String buttonId;                       // reassigned by named()
    private boolean exit;
    private boolean closeReported;

    private final Map<String, String> inputs;
    private final String alias;
    private final Map<String, String> row;
    private Function<String, String> more;    // extra lookup — see {@link #alsoFrom}

    /** Whether some action already moved the player on (open / refresh / back /
     *  close / answer), so the click's {@code after} choice must not run too. */
    public boolean responded;

    /** Whether an action called {@link #stop()}, skipping the rest of the list. */
    boolean stopped;
    /** The panel's {@code after} choice — what finishing sends when nothing else
     *  has moved the player. {@link #answering} may override it. */
    private Defs.After after;

    public ClickCtx(Engine engine, Player player, Defs.DialogDef def, Session session,
            String buttonId, Map<String, String> inputs, String alias, Map<String, String> row) {
        this.engine = engine;
        this.player = player;
        this.def = def;
        this.session = session;
        this.buttonId = buttonId;
        // The map is copied and then wrapped, so later changes to the caller's map are not seen
        // through inputs().
        this.inputs = Collections.unmodifiableMap(new LinkedHashMap<>(inputs));
        this.alias = alias;
        // A null row becomes an empty map, so row() never returns null and scope() skips the row.
        this.row = row == null ? Map.of() : row;
        this.after = def.after();
        // The engine is told about this session as soon as the click starts, before any action
        // runs.
        engine.remember(player, session);
    }

    /** Placeholder scope over the session's values, plus the extra lookup and the
     *  current row when there are any. */
    Scope scope() {
        // Each call builds a fresh scope, so values set earlier in the action list are visible to
        // later placeholders.
        Scope s = new Scope(engine, player, def.id(), session.values, session.untrusted,
                null, null);
        if (more != null) s = s.withMore(more);
        // A row is only added when there is both an alias and at least one column; an alias with
        // an empty row adds nothing.
        return alias != null && !row.isEmpty() ? s.withRow(alias, row) : s;
    }

    /** Also look values up here, for keys the session does not hold. */
    public void alsoFrom(Function<String, String> more) {
        this.more = more;
    }

    /** Say that the dialog's answer goes out as {@code sentAs} rather than
     *  as its panel's {@code after}. A null keeps the current choice. */
    public void answering(Defs.After sentAs) {
        if (sentAs != null) after = sentAs;
    }

    /** Mark this click as a player exit rather than a button press. */
    public void exit(boolean exit) {
        this.exit = exit;
    }

    /** Take on the actions' event id as {@link #buttonId}, with its placeholders
     *  filled against this context. */
    public void named(List<String> actions) {
        String id = Actions.eventId(actions);
        // The filled id is trimmed, so surrounding spaces from placeholders never reach the close
        // event.
        if (id != null) buttonId = Text.fill(id, scope(), Text.Mode.RAW).trim();
    }

    private DialogCloseEvent.Reason closeReason() {
        return exit ? DialogCloseEvent.Reason.EXIT : DialogCloseEvent.Reason.BUTTON;
    }

    /** Whether the {@code after} choice still owes the player an answer. */
    boolean awaitsAnswer() {
        return !responded && after.awaitsAnswer();
    }

    /** Called once, after the action list: reports a client-side close, or sends
     *  the answer that is still owed. */
    public void finish() {
        // CLOSE always means the client closed itself; an exit with NONE means the same, since
        // nothing else will answer.
        boolean clientClosed = after == Defs.After.CLOSE || (exit && after == Defs.After.NONE);
        // closeReported keeps a second finish() from reporting the same close twice; an offline
        // player gets no report.
        if (!responded && !closeReported && clientClosed && player.isOnline()) {
            closeReported = true;
            engine.closed(player, closeReason(), buttonId);
            // Returning here means a reported close never also sends an answer.
            return;
        }
        if (awaitsAnswer() && player.isOnline()) {
            // responded is set before answering, so a repeat finish() or closeNow() does nothing.
            responded = true;
            engine.answer(player, after, closeReason(), buttonId);
        }
    }

    /** Close the dialog if an answer is still owed. */
    void closeNow() {
        // Does nothing once any action responded or when the after choice owes nothing.
        if (!awaitsAnswer()) return;
        responded = true;
        engine.closeDialog(player, closeReason(), buttonId);
    }

    @Override public Player viewer() { return player; }
    @Override public String dialogId() { return def.id(); }
    @Override public String get(String key) { return session.values.get(key); }
    /**
     * Read-only view over the live map: later set() calls show through it.
     */
    @Override public Map<String, String> values() { return Collections.unmodifiableMap(session.values); }
    @Override public String buttonId() { return buttonId; }
    @Override public Map<String, String> inputs() { return inputs; }
    @Override public Map<String, String> row() { return row; }

    /** The key is marked untrusted when the value carries any untrusted value. */
    @Override public void set(String key, String value) {
        set(key, value, value != null && carriesUntrusted(value));
    }

    /** Does {@code value} carry any untrusted value, read from the session or,
     *  failing that, from the {@link #alsoFrom} lookup. */
    boolean carriesUntrusted(String value) {
        return carries(value, session.untrusted, key -> {
            // A key the session holds wins over the alsoFrom lookup, even if both have a value.
            String typed = session.values.get(key);
            return typed == null && more != null ? more.apply(key) : typed;
        });
    }

    /** Path-agnostic core of {@link #carriesUntrusted}. */
    static boolean carries(String value, Set<String> untrusted, Function<String, String> typedOf) {
        for (String key : untrusted) {
            String typed = typedOf.apply(key);
            // Empty values carry nothing.
            if (typed == null || typed.isEmpty()) continue;
            // For example, with untrusted key name typed as "<red>x", a value "<red>x" counts, and
            // so does "hi <red>x" unless it also contains the escaped form.
            if (value.equals(typed)) return true;
            if (!value.contains(typed)) continue;
            // A multi-line untrusted value always counts.
            if (typed.indexOf('\n') >= 0 || typed.indexOf('\r') >= 0) return true;
            // Otherwise it counts only when it holds tags and its escaped form is absent.
            String escaped = Text.MM.escapeTags(typed);
            // Plain text with no tags escapes to itself, so it never counts by containment alone.
            if (!escaped.equals(typed) && !value.contains(escaped)) return true;
        }
        return false;
    }

    void set(String key, String value, boolean untrusted) {
        // A null value removes the key rather than storing null.
        if (value == null) session.values.remove(key); else session.values.put(key, value);
        // The untrusted mark is cleared whenever a trusted value is written, so it tracks the
        // latest value.
        if (untrusted) session.untrusted.add(key); else session.untrusted.remove(key);
    }

    @Override public String resolve(String text) {
        return Text.fill(text, scope(), Text.Mode.RAW);
    }

    @Override public void open(String dialogId, Map<String, String> extra) {
        String id = engine.resolve(dialogId, def.namespace());
        // Copies, so the extras and removals never touch this session's own maps.
        Map<String, String> values = new LinkedHashMap<>(session.values);
        Set<String> untrusted = new HashSet<>(session.untrusted);
        // The opened dialog does not inherit this one's error or page.
        values.remove("error");
        values.remove("page");
        // Extras override copied values, and each is judged untrusted against this session.
        if (extra != null) extra.forEach((k, v) -> {
            values.put(k, v);
            if (v != null && carriesUntrusted(v)) untrusted.add(k); else untrusted.remove(k);
        });
        // responded is only set when the engine reports the open succeeded, so a failed open still
        // lets finish() answer.
        if (engine.openAsPlayer(player, id, values, untrusted, session)) responded = true;
    }

    void open(String dialogId, Map<String, String> extra, Set<String> untrustedExtra) {
        String id = engine.resolve(dialogId, def.namespace());
        Map<String, String> values = new LinkedHashMap<>(session.values);
        Set<String> untrusted = new HashSet<>(session.untrusted);
        // See the overload above.
        values.remove("error");
        values.remove("page");
        extra.forEach((k, v) -> {
            values.put(k, v);
            // Here the caller decides which extras are untrusted instead of carriesUntrusted.
            if (untrustedExtra.contains(k)) untrusted.add(k); else untrusted.remove(k);
        });
        if (engine.openAsPlayer(player, id, values, untrusted, session)) responded = true;
    }

    @Override public void refresh() {
        if (engine.show(player, session.with(session.values, session.untrusted), true)) responded = true;
    }

    @Override public void back() {
        Session previous = session.previous;
        // With no earlier panel, back acts as close.
        if (previous == null) { close(); return; }
        if (engine.show(player, previous.with(previous.values, previous.untrusted), true)) responded = true;
    }

    @Override public void close() {
        engine.closeDialog(player, closeReason(), buttonId);
        // Unlike open, close always counts as a response, whatever closeDialog does.
        responded = true;
    }

    @Override public void stop() { stopped = true; }
}
