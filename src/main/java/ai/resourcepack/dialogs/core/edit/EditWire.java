package ai.resourcepack.dialogs.core.edit;

import java.util.List;
import java.util.Map;

/**
 * The editor's {@code /api/rpengine/} requests and answers, as Gson sees them.
 * Field names are the wire format; Gson fills them by name.
 */
public final class EditWire {

    private EditWire() {}

    /** One file of a pulled save. */
    public static final class File {
        /**
         * Path of the file within the save.
         */
        public String path;
        /**
         * How content is encoded; this is read where the files are written.
         */
        public String encoding;
        public String content;
    }

    /** The dialog being edited: where it lives and its document. */
    public static final class Dialog {
        public String path;
        public String key;
        public Map<String, Object> spec;
        /** What the editor drew for the dialog. */
        public List<Map<String, Object>> built;
    }

    /** What is sent to open a session. */
    public static final class Open {
        public String client;
        public String kind;
        public String label;
        public String minecraftVersion;
        public Dialog dialog;
    }

    /** The answer to an open: the editor link and the session's pull token. */
    public static final class Opened {
        public String id;
        public String url;
        public String pullToken;
        public String expiresAt;
        /**
         * The starting revision; saves above it are pulled.
         */
        public long revision;
    }

    /** A session's status; a higher revision means there is a save to pull. */
    public static final class Status {
        public String id;
        public String kind;
        public String label;
        public long revision;
        public String expiresAt;
        /**
         * Part of the wire format; not read in EditSessions.
         */
        public boolean opened;
    }

    /**
     * A save pulled from a session's {@code files}, or the drawing returned by
     * {@code build}.
     */
    public static final class Pull {
        public String id;
        public String kind;
        /**
         * Recorded as the applied revision once the save has been written.
         */
        public long revision;
        /** The files of the save. */
        public List<File> files;
        public Dialog dialog;
    }
}
