package ai.resourcepack.dialogs.api;

import java.util.Map;

/** Context of a button click. Lets a handler change values, open another dialog or close the current one. */
public interface ClickContext extends DialogContext {
    String buttonId();

    Map<String, String> inputs();

    /** Values of the list row the clicked button belongs to. */
    Map<String, String> row();

    /**
     * Changes a value in the current session; later actions in the same queue see it through get.
     */
    void set(String key, String value);

    String resolve(String text);

    void open(String dialogId, Map<String, String> initial);

    void refresh();

    /**
     * Returns to the previous dialog in the back stack, if one is kept.
     */
    void back();

    void close();

    /** Skips the remaining queued actions. */
    void stop();
}
