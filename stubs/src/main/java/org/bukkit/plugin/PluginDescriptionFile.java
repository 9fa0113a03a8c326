// Stand-in for the Bukkit API class org.bukkit.plugin.PluginDescriptionFile (Minecraft is not
// rebuilt): what a plug-in's plugin.yml says (name, version, main class, dependencies, commands,
// permissions).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final String prefix;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object top;
        try {
            top = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(top instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        name = required(map, "name");
        if (!name.matches("[A-Za-z0-9 _.-]+")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        version = required(map, "version");
        // Bukkit also rejects a main class within the org.bukkit package, while this stub takes
        // any.
        main = required(map, "main");
        description = text(map.get("description"));
        prefix = text(map.get("prefix"));
        // A single name becomes a one-item list here, whereas Bukkit rejects a value that is not a
        // list as the wrong type.
        depend = names(map.get("depend"));
        softDepend = names(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<String, Object> props = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> m) m.forEach((pk, pv) -> props.put(String.valueOf(pk), pv));
                commands.put(String.valueOf(k), props);
            });
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Map<?, ?> p = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                // An unknown default gives null and so the OP fallback here, where Bukkit throws,
                // and the plugin.yml default-permission key is ignored.
                PermissionDefault def = p.get("default") == null ? null : PermissionDefault.getByName(String.valueOf(p.get("default")));
                permissions.add(new Permission(String.valueOf(e.getKey()), def));
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null) throw new InvalidDescriptionException(key + " is not defined");
        return v.toString();
    }

    private static String text(Object v) {
        return v == null ? null : v.toString();
    }

    private static List<String> names(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        else if (v != null) out.add(v.toString());
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public String getPrefix() { return prefix; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
