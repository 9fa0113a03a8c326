package ai.resourcepack.dialogs.libs.common.quick;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A {@link Player} for one who is still joining, so dialogs can be drawn for them before the
 * server has their real player. It answers their id and name; everything else gets a harmless
 * default (false, zero, empty or null), so no permission is held.
 */
public interface StandIn extends Player {

    /** A stand-in for the joining player with this id and name. */
    static StandIn of(UUID id, String name) {
        return (StandIn) Proxy.newProxyInstance(StandIn.class.getClassLoader(), new Class<?>[] {StandIn.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getUniqueId" -> id;
                    case "getName", "getDisplayName", "getPlayerListName" -> name;
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> id.hashCode();
                    case "toString" -> "StandIn[" + name + "]";
                    default -> {
                        if (method.isDefault()) yield InvocationHandler.invokeDefault(proxy, method, args);
                        Class<?> type = method.getReturnType();
                        // A one-element array of a primitive type holds that type's zero or false.
                        if (type.isPrimitive()) yield type == void.class ? null : Array.get(Array.newInstance(type, 1), 0);
                        yield type == Optional.class ? Optional.empty() : null;
                    }
                });
    }
}
