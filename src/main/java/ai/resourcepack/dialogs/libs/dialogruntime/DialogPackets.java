package ai.resourcepack.dialogs.libs.dialogruntime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The server's own dialog and item codecs, reached by reflection on a 1.21.6+ server that runs
 * with Mojang's names (Paper). A dialog is parsed with the dialog codec and sent as a show-dialog
 * packet; where the codecs cannot be reached every method answers false or null, so the caller
 * falls back to its own route.
 */
public final class DialogPackets {

    /** Why the codec refused the last dialog {@link #show} was given on this thread. */
    private static final ThreadLocal<String> REFUSAL = new ThreadLocal<>();

    private DialogPackets() {
    }

    /** The server's registry-aware JSON ops and its codecs; reached once, on first use. */
    private record Codecs(Object ops, Object dialog, Object item, Class<?> packet, Class<?> craftItem) {
        static final Codecs SERVER = reach();

        private static Codecs reach() {
            try {
                Object jsonOps = Class.forName("com.mojang.serialization.JsonOps").getField("INSTANCE").get(null);
                // Registry-aware ops, so a click naming a registered dialog or an item id resolves.
                Object ops = call(call(call(Bukkit.getServer(), "getServer"), "registryAccess"),
                        "createSerializationContext", jsonOps);
                String craft = Bukkit.getServer().getClass().getPackageName();
                return new Codecs(ops,
                        Class.forName("net.minecraft.server.dialog.Dialog").getField("CODEC").get(null),
                        Class.forName("net.minecraft.world.item.ItemStack").getField("CODEC").get(null),
                        Class.forName("net.minecraft.network.protocol.common.ClientboundShowDialogPacket"),
                        Class.forName(craft + ".inventory.CraftItemStack"));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        }
    }

    /**
     * Shows the dialog through the server's codec. False when the codec is out of reach or refused
     * it; {@link #lastRefusal} then tells which.
     */
    public static boolean show(Player player, String json) {
        REFUSAL.remove();
        Codecs codecs = Codecs.SERVER;
        if (codecs == null) return false;
        try {
            Object parsed = call(codecs.dialog, "parse", codecs.ops, JsonParser.parseString(json));
            Optional<?> dialog = (Optional<?>) call(parsed, "result");
            if (dialog.isEmpty()) {
                REFUSAL.set(error(parsed));
                return false;
            }
            Object handle = call(player, "getHandle");
            Object connection = handle.getClass().getField("connection").get(handle);
            call(connection, "send", codecs.packet.getConstructors()[0].newInstance(dialog.get()));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Not a refusal: the packet route is out of reach for this player, so the command may
            // still carry the dialog.
            return false;
        }
    }

    /** Why the codec refused the last dialog shown on this thread; null when it did not. */
    public static String lastRefusal() {
        return REFUSAL.get();
    }

    /** Why the game would refuse to read this dialog; null when it reads it or cannot tell. */
    public static String refusal(String json) {
        Codecs codecs = Codecs.SERVER;
        if (codecs == null) return null;
        try {
            Object parsed = call(codecs.dialog, "parse", codecs.ops, JsonParser.parseString(json));
            return ((Optional<?>) call(parsed, "result")).isPresent() ? null : error(parsed);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** The stack as the game writes it in JSON (id, count, components); null when out of reach. */
    public static JsonObject itemJson(ItemStack stack) {
        Codecs codecs = Codecs.SERVER;
        if (codecs == null || stack == null) return null;
        try {
            Object nms = call(codecs.craftItem, "asNMSCopy", stack);
            Optional<?> json = (Optional<?>) call(call(codecs.item, "encodeStart", codecs.ops, nms), "result");
            // Re-read as this plug-in's own JSON tree, whichever Gson the server wrote it with.
            return json.isEmpty() ? null : JsonParser.parseString(json.get().toString()).getAsJsonObject();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** The message of a failed parse result. */
    private static String error(Object result) throws ReflectiveOperationException {
        Optional<?> error = (Optional<?>) call(result, "error");
        return error.isEmpty() ? "refused" : String.valueOf(call(error.get(), "message"));
    }

    /**
     * Calls the public method {@code name} taking {@code args.length} arguments; a class as target
     * calls its static method.
     */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        boolean isStatic = target instanceof Class<?>;
        Class<?> type = isStatic ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            // A public method declared on a hidden implementation class needs opening first.
            m.setAccessible(true);
            return m.invoke(isStatic ? null : target, args);
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
