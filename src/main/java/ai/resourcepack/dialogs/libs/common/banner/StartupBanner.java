package ai.resourcepack.dialogs.libs.common.banner;

import ai.resourcepack.dialogs.libs.common.update.UpdateCheck;

import org.bukkit.ChatColor;

/** The lines a plugin prints to the console about itself. */
public final class StartupBanner {

    private StartupBanner() {
    }

    /** The console line telling that a newer version of {@code name} is out, and where. */
    public static String updateLine(String name, UpdateCheck.Update update) {
        return ChatColor.GOLD + name + " " + update.latest() + ChatColor.GRAY + " is out (this server runs "
                + update.running() + "): " + ChatColor.AQUA + update.url();
    }
}
