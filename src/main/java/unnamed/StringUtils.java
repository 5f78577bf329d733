package unnamed;

import java.util.Vector;

/**
 * Collection of static utility methods for String manipulation.
 */
public class StringUtils {

    /**
     * Create query strings out of an keys Strings and an values Strings representing
     * the various query keys and values. The names are need like so:
     * <br/> <br/>
     * <code>
     * String[] names = new String[2];
     * names[0] = "foo";
     * names[1] = "bar";
     * </code>
     * <br/> <br/>
     * and values like so:
     * <br/> <br/>
     * <code>
     * String[] values = new String[2];
     * values[0] = "foo based value";
     * values[1] = "bar based value";
     * </code>
     * <br/> <br/>
     *
     * @param keys Array Strings containing the keys.
     * @param values Array Strings containing the values with
     * a one to one correspondence to the keys in the keys array.
     * @return The built query string.
     */
    public static final String buildQueryString(String[] keys, String[] values) {
        StringBuffer query = new StringBuffer();
        for (int i=0; i<keys.length; i++) {

            // Every pair, the first too, is preceded by '&'. Example: keys {"a","b"} and values
            // {"1","2"} give "&a=1&b=2", and empty keys give "". values needs at least keys.length
            // entries.
            query.append('&');

            query.append(keys[i]);
            query.append('=');
            query.append(values[i]);
        }
        return query.toString();
    }

    /**
     * Parse an Int from a string using a specified base.
     *
     * @param intString The string containing the value.
     * @param base The base used to decode the string, use 0 for a default decode.
     * @return The integer or if there is a parse error -1.
     */
    public static final int parseInt(String intString, int base) {
        // -1 comes back for null, for bad input, and for a real "-1", so callers cannot tell these
        // apart. Base 0 parses as decimal.
        int i = -1;
        if (intString != null) {
            try {
                if (base == 0) {
                    i = Integer.parseInt(intString);
                }
                else {
                    i = Integer.parseInt(intString, base);
                }
            }
            catch (NumberFormatException nfe) {
                i = -1;
                System.out.println(nfe.getMessage());
            }
        }
        return i;
    }

    /**
     * Takes a string an divides into an array of strings where each delimiting string is marked
     * by a separator. The result strings are also trimmed.
     *
     * @param text The text to divide out.
     * @param delim The delimiting string.
     * @param delimLength The length of the delimiting string, use for example '1' for a single character.
     * @return The resultant array or null if there was an error.
     */
    public static String[] splitString(String text, String delim, int delimLength) {

        // A zero delimLength is rejected because start would never move past a found delimiter, so
        // the loop would not end.
        if (text == null || delim == null || delimLength == 0) {
            return null;
        }

        Vector parts = new Vector();
        int pos = 0;
        int start = 0;

        // The loop runs while start equals the length too, so a trailing delimiter gives a
        // trailing empty string and an empty text gives one empty element. Example: "a, b," with
        // "," and 1 gives ["a", "b", ""].
        while (start <= text.length()) {

            pos = text.indexOf(delim, start);

            if (pos < 0) {
                pos = text.length();
            }

            String current = text.substring(start, pos);
            // delimLength should equal delim.length(), or the next part starts at the wrong
            // offset.
            start = pos + delimLength;

            parts.addElement(current.trim());
        }

        parts.trimToSize();

        String[] result = new String[parts.size()];

        for (int i=0; i<result.length; i++) {

            result[i] = (String)parts.elementAt(i);
        }

        parts = null;

        return result;
    }

}
