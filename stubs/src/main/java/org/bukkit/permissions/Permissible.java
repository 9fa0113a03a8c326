// Stand-in for the Bukkit API interface org.bukkit.permissions.Permissible (Minecraft is not
// rebuilt): permission checks answered from plugin.yml defaults and op status.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
    boolean hasPermission(Permission perm);
}
