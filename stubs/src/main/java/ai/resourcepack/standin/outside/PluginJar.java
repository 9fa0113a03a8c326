// Part of the stand-ins for outside plug-ins (here PlaceholderAPI, which is not served): writes a
// jar holding only a plugin.yml into a server folder's plugins/, so the stand-in host loads a
// plug-in whose classes are on its own class path, as it loads any plug-in jar.
package ai.resourcepack.standin.outside;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/** Run with a server folder to put the PlaceholderAPI stand-in into its plugins/. */
public final class PluginJar {

    private PluginJar() {
    }

    public static void main(String[] args) throws IOException {
        File jar = placeholderApi(new File(args[0], "plugins"));
        System.out.println("Wrote " + jar);
    }

    /** The PlaceholderAPI stand-in, as plugins/PlaceholderAPI.jar. */
    public static File placeholderApi(File plugins) throws IOException {
        return write(plugins, "PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin");
    }

    /** Writes {@code plugins/<name>.jar} naming {@code main}, a JavaPlugin on the host's class path. */
    public static File write(File plugins, String name, String main) throws IOException {
        plugins.mkdirs();
        File jar = new File(plugins, name + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("plugin.yml"));
            out.write(("name: " + name + "\nversion: 1.0.0\nmain: " + main + "\n").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return jar;
    }
}
