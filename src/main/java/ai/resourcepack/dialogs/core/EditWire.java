package ai.resourcepack.dialogs.core;

import java.util.List;
import java.util.Map;

/**
 * The JSON shapes exchanged with Studio for editing dialogs.
 */
final class EditWire {

    private EditWire() {
    }

    /** What is sent to start an edit: the dialog as it is on disk today. */
    static final class Open {
        String client;
        String kind; // "dialog"
        String label;
        String minecraftVersion;
        Dialog dialog;
    }

    static final class Dialog {
        /**
         * Must equal, with / separators, the local folder under the data folder, or apply rejects
         * the answer.
         */
        String path; // the dialog's folder, under this server: "drawn/ns/foo"
        String key; // the dialog's own name, without the namespace
        /**
         * Null in open for a dialog with no dialog.yml yet.
         */
        Map<String, Object> spec; // what the player wrote, or null for a blank one
        /**
         * apply and redraw treat an answer with this null or empty as nothing drawn.
         */
        List<Map<String, Object>> built; // the Minecraft dialogs the drawing built
    }

    /** A file coming back from the editor: a drawn dialog is composed of these. */
    static final class File {
        String path;
        String encoding;
        String content;
    }

    static final class Opened {
        String id;
        String url;
        String pullToken;
        String expiresAt;
        /**
         * The revision the editor starts at; polls only act on a higher one.
         */
        long revision;
    }

    /** Studio's answer to the question: what is the session's current state? */
    static final class Status {
        String id;
        String kind;
        String label;
        long revision;
        String expiresAt;
        boolean opened;
    }

    /**
     * One built drawing. The dialog YAML is in {@code spec}; the underlying
     * dialogs it leaves behind are in {@code built}.
     */
    static final class Pull {
        String id;
        String kind;
        /**
         * Stored as the applied revision once the files are written.
         */
        long revision;
        List<File> files;
        Dialog dialog;
    }
}
