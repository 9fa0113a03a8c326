package ai.resourcepack.dialogs.libs.dialogruntime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds invisible dialog buttons and provides the pack overlays and files they rely on, as read
 * from the bundled {@code dialog-runtime/hidden-button.json}.
 */
public final class DialogHiddenButton {

    private static final String RESOURCE = "dialog-runtime/hidden-button.json";

    /** A pack overlay directory and the pack format range it applies to. */
    public record Overlay(String directory, int minFormat, int maxFormat) {}

    /** Width of the buttons built by {@link #button}. */
    public static final int WIDTH;

    private static final List<Overlay> OVERLAYS;
    private static final Map<String, byte[]> FILES;

    static {
        // Read from the bundled resource; if it is missing or broken, no overlays or files are provided.
        int width = 2;
        List<Overlay> overlays = new ArrayList<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (InputStream in = DialogHiddenButton.class.getClassLoader()
                .getResourceAsStream(RESOURCE)) {
            if (in != null) {
                JsonObject root = JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A missing key throws NullPointerException, which the RuntimeException catch
                // handles.
                width = root.get("width").getAsInt();
                for (JsonElement e : root.getAsJsonArray("overlays")) {
                    JsonObject o = e.getAsJsonObject();
                    overlays.add(new Overlay(o.get("directory").getAsString(),
                            o.get("minFormat").getAsInt(), o.get("maxFormat").getAsInt()));
                }
                for (var f : root.getAsJsonObject("files").entrySet()) {
                    // String values are stored as UTF-8 bytes in resource order, and the same
                    // array is returned to every caller.
                    files.put(f.getKey(),
                            f.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | RuntimeException e) {
            // A partly read resource is dropped entirely so no half set of overlays or files is
            // served.
            overlays.clear();
            files.clear();
        }
        WIDTH = width;
        // Wrapped unmodifiable so callers cannot change the shared lists, though the byte arrays
        // inside the files map stay writable.
        OVERLAYS = Collections.unmodifiableList(overlays);
        FILES = Collections.unmodifiableMap(files);
    }

    private DialogHiddenButton() {
    }

    public static List<Overlay> overlays() {
        return OVERLAYS;
    }

    public static Map<String, byte[]> files() {
        return FILES;
    }

    /**
     * A button with an empty label, width {@link #WIDTH} and, if given, {@code action}.
     * Built fresh per call.
     */
    public static JsonObject button(JsonObject action) {
        JsonObject button = new JsonObject();
        button.addProperty("label", "");
        button.addProperty("width", WIDTH);
        if (action != null) {
            button.add("action", action);
        }
        return button;
    }
}
