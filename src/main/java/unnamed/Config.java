package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Application settings, read from the bundled properties file on first use.
 */
public class Config {

    private static Hashtable values;

    /**
     * Gets a setting.
     * @param key The setting name.
     * @return The value, or null if the file has no such key.
     */
    public static String getValue(String key) {

        if (values == null) {

            values = load("/config.properties");
        }

        return (String)values.get(key);
    }

    /**
     * Reads the key=value lines of a bundled UTF-8 resource. Blank lines and lines starting with
     * '#' are skipped, keys and values are trimmed.
     * @param name The resource name.
     * @return The values by key, empty if the resource cannot be read.
     */
    static Hashtable load(String name) {

        Hashtable table = new Hashtable();
        InputStream input = Config.class.getResourceAsStream(name);

        if (input == null) {

            return table;
        }

        try {

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int bytesRead = 0;

            while ((bytesRead = input.read(buffer)) != -1) {

                bytes.write(buffer, 0, bytesRead);
            }

            String[] lines = StringUtils.splitString(new String(bytes.toByteArray(), "UTF-8"), "\n", 1);

            for (int i=0; i<lines.length; i++) {

                int pos = lines[i].indexOf('=');

                if (pos > 0 && !lines[i].startsWith("#")) {

                    table.put(lines[i].substring(0, pos).trim(), lines[i].substring(pos + 1).trim());
                }
            }

        } catch (IOException ioe) {

            System.out.println("Error reading " + name + ": " + ioe.getMessage());

        } finally {

            try {

                input.close();

            } catch (IOException ioe) {

                System.out.println(ioe.getMessage());
            }
        }

        return table;
    }
}
