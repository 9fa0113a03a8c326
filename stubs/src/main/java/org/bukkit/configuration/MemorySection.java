// Stand-in for the Bukkit API class org.bukkit.configuration.MemorySection (Minecraft is not
// rebuilt): a section held in memory; a value it lacks is looked up in its root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** The root section: only a configuration is its own root. */
    protected MemorySection() {
        // A root that is not a FileConfiguration fails this cast with a ClassCastException; Bukkit
        // accepts any Configuration as root and throws IllegalStateException only for a root
        // section that is not one.
        this.root = (FileConfiguration) this;
        this.parent = null;
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.root = parent.root;
        this.parent = parent;
        this.path = path;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
    }

    /**
     * Only the keys held here are listed; Bukkit also adds the defaults' keys when the root's
     * copyDefaults option is on, an option this stub does not have.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(this, "", deep, out);
        return out;
    }

    private static void collect(MemorySection s, String prefix, boolean deep, Map<String, Object> out) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection child) collect(child, prefix + e.getKey() + ".", true, out);
        }
    }

    @Override public boolean contains(String path) { return contains(path, false); }
    @Override public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }
    @Override public String getName() { return path; }
    @Override public ConfigurationSection getParent() { return parent; }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = this;
        // The path separator here is always '.', whereas Bukkit reads it from the root's options,
        // where '.' is only the default.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection next)) return def;
            s = next;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    /** The value the root's defaults hold at this section's path plus {@code path}. */
    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (s.map.get(parts[i]) instanceof MemorySection next) {
                s = next;
            } else if (value == null) {
                return;
            } else {
                s = (MemorySection) s.createSection(parts[i]);
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) s.map.remove(key);
        else s.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection owner = this;
        if (dot >= 0) {
            Object at = get(path.substring(0, dot), null);
            owner = at instanceof MemorySection m ? m : (MemorySection) createSection(path.substring(0, dot));
            path = path.substring(dot + 1);
        }
        MemorySection section = new MemorySection(owner, path);
        owner.map.put(path, section);
        return section;
    }

    /** A section holding the map, its nested maps made sections too. */
    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> nested) section.createSection(key, nested);
            else section.set(key, e.getValue());
        }
        return section;
    }

    @Override public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }
    @Override public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? def : v.toString();
    }
    @Override public boolean isString(String path) { return get(path) instanceof String; }

    @Override public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }
    @Override public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }
    @Override public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }
    @Override public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }
    @Override public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }
    @Override public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    /** Strings and the scalars that read as strings; anything else is left out. */
    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** A section only the defaults hold comes back as a new empty one that reads through to them. */
    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /** The section as plain nested maps, as it is written to YAML. */
    protected static Map<String, Object> plain(MemorySection s) {
        Map<String, Object> out = new LinkedHashMap<>();
        s.map.forEach((k, v) -> out.put(k, v instanceof MemorySection m ? plain(m) : v));
        return out;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
