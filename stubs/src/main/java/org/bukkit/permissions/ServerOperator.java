// Stand-in for the Bukkit API interface org.bukkit.permissions.ServerOperator (Minecraft is not
// rebuilt).
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
    void setOp(boolean value);
}
