// Stand-in for the Bukkit API class org.bukkit.configuration.InvalidConfigurationException
// (Minecraft is not rebuilt).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
