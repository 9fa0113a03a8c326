// Stand-in for the Bukkit API class org.bukkit.permissions.Permission (Minecraft is not rebuilt):
// a name, its default and the children it grants.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private PermissionDefault defaultValue;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    public Permission(String name) { this(name, null, DEFAULT_PERMISSION, null); }

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) this.children.putAll(children);
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public PermissionDefault getDefault() { return defaultValue; }
    public void setDefault(PermissionDefault value) { defaultValue = value; }
    public Map<String, Boolean> getChildren() { return children; }
}
