// Stand-in for the Bukkit API interface org.bukkit.profile.PlayerTextures (Minecraft is not rebuilt).
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    /** The skin's address; null when the profile has no skin (as on the stand-in host). */
    URL getSkin();
}
