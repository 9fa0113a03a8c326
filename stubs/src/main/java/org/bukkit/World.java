// Stand-in for the Bukkit API interface org.bukkit.World (Minecraft is not rebuilt): a name and
// a folder, nothing of a world's contents.
package org.bukkit;

import java.io.File;

public interface World {
    String getName();
    File getWorldFolder();
}
