package ai.resourcepack.dialogs.libs.common.quick;

import ai.resourcepack.dialogs.libs.dialogruntime.DialogPackets;

import com.google.gson.JsonParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/**
 * Each joining player's own copies of the dialogs on the Quick Actions key.
 *
 * <p>The key's dialogs reach the client in the dialog registry, sent once while it joins. On
 * Paper every new connection can be given a handler of its own, and that handler swaps the
 * launchers in that registry for the copies drawn for this player. Everything of the server is
 * reached by reflection: the Bukkit API this is built against has none of it.</p>
 */
public final class JoinCopies {

    private static final String NETTY = "io.netty.channel.";
    private static final String HANDLER = "dialogengine_quick_copies";

    private final Method remove;
    private final Object key;
    /** Dialog JSON by the launcher's id, per joining player; read on the connections' threads. */
    private final Map<UUID, Map<String, String>> copies = new ConcurrentHashMap<>();
    private volatile boolean closed;

    private JoinCopies(Method remove, Object key) {
        this.remove = remove;
        this.key = key;
    }

    /** Starts giving copies, or {@code null} where the server can't: anything but Paper 1.21.6+. */
    public static JoinCopies install(Plugin plugin) {
        try {
            Class<?> holder = Class.forName("io.papermc.paper.network.ChannelInitializeListenerHolder");
            Class<?> listener = Class.forName("io.papermc.paper.network.ChannelInitializeListener");
            Class.forName("net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket");
            Method add = method(holder, "addListener", 2);
            // The key type is taken from the method, not named: it is the server's own, not the
            // one shaded into this plugin.
            Object key = add.getParameterTypes()[0].getMethod("key", String.class, String.class)
                    .invoke(null, plugin.getName().toLowerCase(Locale.ROOT), "quick_copies");
            JoinCopies copies = new JoinCopies(method(holder, "removeListener", 1), key);
            add.invoke(null, key, proxy(listener, (name, args) -> {
                if (name.equals("afterInitChannel")) copies.hook(args[0]);
                return null;
            }));
            return copies;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    /**
     * Keeps the player's copies for their join, but those the game would refuse to read.
     *
     * @return why each refused copy, by id, was refused
     */
    public Map<String, String> put(UUID player, Map<String, String> drawn) {
        Map<String, String> kept = new LinkedHashMap<>();
        Map<String, String> refused = new LinkedHashMap<>();
        drawn.forEach((id, json) -> {
            String why = DialogPackets.refusal(json);
            if (why == null) kept.put(id, json);
            else refused.put(id, why);
        });
        copies.put(player, kept);
        return refused;
    }

    public void forget(UUID player) {
        copies.remove(player);
    }

    /** Stops giving copies; connections already given the handler pass everything through. */
    public void close() {
        closed = true;
        copies.clear();
        try {
            remove.invoke(null, key);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The server is going down with it.
        }
    }

    /** Puts the handler into a new connection, in front of the packet handler. */
    private void hook(Object channel) {
        try {
            ClassLoader netty = channel.getClass().getClassLoader();
            Class<?> context = Class.forName(NETTY + "ChannelHandlerContext", false, netty);
            Object handler = proxy(Class.forName(NETTY + "ChannelOutboundHandler", false, netty), (name, args) -> {
                if (name.equals("handlerAdded") || name.equals("handlerRemoved")) return null;
                if (name.equals("exceptionCaught")) return call(context, args[0], "fireExceptionCaught", args[1]);
                Object[] rest = Arrays.copyOfRange(args, 1, args.length);
                if (name.equals("write") && !closed) rest[0] = swap(channel, rest[0]);
                // Everything else goes on unchanged, through the context's method of the same name.
                return call(context, args[0], name, rest);
            });
            Object pipeline = call(Class.forName(NETTY + "Channel", false, netty), channel, "pipeline");
            call(Class.forName(NETTY + "ChannelPipeline", false, netty), pipeline, "addBefore",
                    "packet_handler", HANDLER, handler);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // A connection without the usual handlers joins with the launchers.
        }
    }

    /** The dialog registry with this connection's player's copies in place of the launchers. */
    private Object swap(Object channel, Object packet) {
        Class<?> type = packet.getClass();
        if (!type.getName().endsWith(".ClientboundRegistryDataPacket")) return packet;
        try {
            RecordComponent[] parts = type.getRecordComponents();
            Object registry = parts[0].getAccessor().invoke(packet);
            // ResourceKey prints as "ResourceKey[minecraft:root / minecraft:dialog]".
            if (!registry.toString().endsWith("/ minecraft:dialog]")) return packet;
            Map<String, String> mine = copies.get(owner(channel));
            if (mine == null || mine.isEmpty()) return packet;
            Object jsonOps = Class.forName("com.mojang.serialization.JsonOps", true, type.getClassLoader()).getField("INSTANCE").get(null);
            Object nbtOps = Class.forName("net.minecraft.nbt.NbtOps", true, type.getClassLoader()).getField("INSTANCE").get(null);
            Method convert = method(jsonOps.getClass(), "convertTo", 2);
            List<Object> entries = new ArrayList<>();
            for (Object entry : (List<?>) parts[1].getAccessor().invoke(packet)) {
                RecordComponent[] fields = entry.getClass().getRecordComponents();
                Object id = fields[0].getAccessor().invoke(entry);
                String copy = mine.get(id.toString());
                entries.add(copy == null ? entry : canonical(entry.getClass()).newInstance(id,
                        Optional.of(convert.invoke(jsonOps, nbtOps, JsonParser.parseString(copy)))));
            }
            return canonical(type).newInstance(registry, entries);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A registry that can't be rewritten goes out as it was: the launchers still work.
            return packet;
        }
    }

    /** The joining player's id, read from the connection's listener's profile. */
    private static UUID owner(Object channel) throws ReflectiveOperationException {
        Object pipeline = channel.getClass().getMethod("pipeline").invoke(channel);
        Object connection = pipeline.getClass().getMethod("get", String.class).invoke(pipeline, "packet_handler");
        Object listener = connection.getClass().getMethod("getPacketListener").invoke(connection);
        Object profile = listener.getClass().getMethod("getOwner").invoke(listener);
        // The profile became a record, with id() for getId(), in later versions.
        for (String name : List.of("getId", "id")) {
            try {
                return (UUID) profile.getClass().getMethod(name).invoke(profile);
            } catch (NoSuchMethodException next) {
                // try the other name
            }
        }
        throw new NoSuchMethodException("GameProfile id");
    }

    private static Constructor<?> canonical(Class<?> record) throws NoSuchMethodException {
        return record.getDeclaredConstructor(Arrays.stream(record.getRecordComponents())
                .map(RecordComponent::getType).toArray(Class<?>[]::new));
    }

    /** The public method of {@code type} with this name and number of parameters. */
    private static Method method(Class<?> type, String name, int parameters) throws NoSuchMethodException {
        for (Method m : type.getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == parameters) return m;
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Object call(Class<?> type, Object target, String name, Object... args)
            throws ReflectiveOperationException {
        return method(type, name, args.length).invoke(target, args);
    }

    /** An implementation of the interface {@code type} whose calls go to {@code calls}. */
    private static Object proxy(Class<?> type, Calls calls) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> switch (m.getName()) {
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> HANDLER;
            default -> calls.call(m.getName(), args == null ? new Object[0] : args);
        });
    }

    private interface Calls {
        Object call(String name, Object[] args) throws Throwable;
    }
}
