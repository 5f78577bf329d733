package unnamed;

import java.util.Hashtable;

/**
 * The user-visible texts, read from the bundled messages file on first use.
 */
public class Messages {

    private static Hashtable messages;

    /**
     * Gets a text.
     * @param key The text name.
     * @return The text, or null if the file has no such key.
     */
    public static String getMessage(String key) {

        if (messages == null) {

            messages = Config.load("/messages.properties");
        }

        return (String)messages.get(key);
    }
}
