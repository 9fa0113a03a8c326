// Stand-in for the Bukkit API class org.bukkit.configuration.file.FileConfiguration (Minecraft is
// not rebuilt): a configuration read from and written to text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    @Override public Configuration getDefaults() { return defaults; }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
        // The reader is closed only after a full read, whereas Bukkit closes it in a finally
        // block, so there it is closed even when reading throws.
        reader.close();
        loadFromString(text.toString());
    }
}
