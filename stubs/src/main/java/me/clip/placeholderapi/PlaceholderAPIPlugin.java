// Stand-in for the PlaceholderAPI plug-in itself (an outside plug-in not served here): a plug-in
// named PlaceholderAPI, so that other plug-ins find it installed; the placeholders are resolved
// by the static PlaceholderAPI class beside it.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
}
