package ai.resourcepack.dialogs.core.click;

import ai.resourcepack.dialogs.api.ActionHandler;
import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.placeholder.Scope;
import ai.resourcepack.dialogs.core.placeholder.Text;
import ai.resourcepack.dialogs.core.platform.Platform;
import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Runs a button's actions, one line each: {@code [tag] text}, its placeholders filled from the
 * click. A line without a tag is a command the player runs.
 *
 * <p>{@code [player]}, {@code [console]}, {@code [open]}/{@code [dialog]}, {@code [message]}/
 * {@code [msg]}, {@code [broadcast]}, {@code [actionbar]}, {@code [title]}, {@code [url]},
 * {@code [copy]}, {@code [suggest]}, {@code [close]}, {@code [back]}, {@code [refresh]},
 * {@code [set] key value}, {@code [stop]}, and {@code [event] id}, which only names the click
 * for its events. Any other tag is a plugin's {@link ActionHandler}.</p>
 */
public final class Actions {

    /** The tag, null when there is none, and the text after it. */
    private static final Pattern LINE = Pattern.compile("^\\s*(?:\\[([^\\]]*)]\\s*)?(.*)$", Pattern.DOTALL);

    private final Engine engine;

    public Actions(Engine engine) {
        this.engine = engine;
    }

    /** The id an {@code [event]} line gives the click, as written; null when no line does. */
    public static String eventId(List<String> actions) {
        for (String action : actions) {
            Matcher m = LINE.matcher(action);
            if (m.matches() && "event".equalsIgnoreCase(m.group(1))) return m.group(2);
        }
        return null;
    }

    /** Runs the actions from index {@code from} until the end or a stop, then finishes the click. */
    public void run(ClickCtx ctx, List<String> actions, int from) {
        for (int i = from; i < actions.size() && !ctx.stopped; i++) {
            // Each line sees what the lines before it set.
            run(ctx, actions.get(i), ctx.scope());
        }
        ctx.finish();
    }

    private void run(ClickCtx ctx, String action, Scope scope) {
        Matcher m = LINE.matcher(action);
        m.matches();
        String tag = m.group(1) == null ? "player" : m.group(1).trim().toLowerCase(Locale.ROOT);
        String text = m.group(2).trim();
        switch (tag) {
            case "player" -> {
                String command = command(text, scope);
                if (!command.isEmpty()) Bukkit.dispatchCommand(ctx.player, command);
            }
            case "console" -> {
                String command = command(text, scope);
                Runnable dispatch = () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                // The console's commands run on the global thread.
                if (Tasks.global()) dispatch.run();
                else Tasks.global(engine.plugin(), dispatch);
            }
            case "open", "dialog" -> {
                // The id is the first word; engine.resolve qualifies it against this dialog.
                String id = Text.fill(text, scope, Text.Mode.RAW).trim().split("\\s+")[0];
                if (!id.isEmpty()) ctx.open(id, null);
            }
            case "message", "msg" -> Platform.send(ctx.player, Text.component(text, scope));
            case "broadcast" -> Platform.broadcast(Text.component(text, scope));
            case "actionbar" -> Platform.actionBar(ctx.player, Text.component(text, scope));
            case "title" -> Platform.title(ctx.player, Text.component(text, scope), Component.empty());
            // Alone on a button these are the client's own clicks; among other actions the link,
            // the text or the command comes in chat, and the dialog makes way for it.
            case "url" -> {
                String url = Text.fill(text, scope, Text.Mode.RAW);
                if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
                inChat(ctx, url, ClickEvent.openUrl(url));
            }
            case "copy" -> {
                String value = Text.fill(text, scope, Text.Mode.RAW);
                inChat(ctx, value, ClickEvent.copyToClipboard(value));
            }
            case "suggest" -> {
                String command = "/" + command(text, scope);
                inChat(ctx, command, ClickEvent.suggestCommand(command));
            }
            case "close" -> ctx.close();
            case "back" -> ctx.back();
            case "refresh" -> ctx.refresh();
            case "stop" -> ctx.stop();
            case "set" -> {
                String[] kv = text.split("\\s+", 2);
                // A key with no value removes it.
                if (!kv[0].isEmpty()) ctx.set(kv[0], kv.length < 2 ? null : Text.fill(kv[1], scope, Text.Mode.RAW));
            }
            case "event" -> { }
            default -> custom(ctx, tag, Text.fill(text, scope, Text.Mode.RAW));
        }
    }

    /** A plugin's action; a tag nobody registered is warned about once. */
    private void custom(ClickCtx ctx, String tag, String text) {
        ActionHandler handler = engine.customAction(tag);
        if (handler == null) {
            engine.warnOnce(ctx.def.id() + " has an action [" + tag + "], which nothing handles");
            return;
        }
        try {
            handler.run(ctx, text);
        } catch (RuntimeException e) {
            engine.warnOnce("Action [" + tag + "] threw " + e);
        }
    }

    /** A command filled in, without its leading slash. */
    private static String command(String text, Scope scope) {
        String command = Text.fill(text, scope, Text.Mode.RAW).trim();
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /** Sends the text in chat with its click, closing a dialog that waits so chat can be reached. */
    private static void inChat(ClickCtx ctx, String text, ClickEvent click) {
        Platform.send(ctx.player, Component.text(text).clickEvent(click));
        ctx.closeNow();
    }
}
