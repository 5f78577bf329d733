/*
 * Checks the string helpers on the camera list format, query building and number parsing,
 * including their empty and null inputs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void splitStringTrimsAndKeepsTheEmptyLastPart() {
        // Spaces round each part are trimmed, and the trailing separator yields an empty last
        // element.
        assertArrayEquals(new String[] {"CAMS", "1", "Harbour,cam=1", ""}, StringUtils.splitString("CAMS|1| Harbour,cam=1 |", "|", 1));
        assertArrayEquals(new String[] {""}, StringUtils.splitString("", ",", 1));
        assertNull(StringUtils.splitString(null, ",", 1));
    }

    @Test
    public void buildQueryStringPutsAnAmpersandBeforeEachPair() {
        assertEquals("&width=240&height=180", StringUtils.buildQueryString(new String[] {"width", "height"}, new String[] {"240", "180"}));
        assertEquals("", StringUtils.buildQueryString(new String[0], new String[0]));
    }

    @Test
    public void parseIntGivesMinusOneForBadInput() {
        assertEquals(12, StringUtils.parseInt("12", 0));
        assertEquals(0xFF9900, StringUtils.parseInt("FF9900", 16));
        // Bad, empty and null text all give -1; radix 0 reads "12" as decimal.
        assertEquals(-1, StringUtils.parseInt("x", 0));
        assertEquals(-1, StringUtils.parseInt("", 0));
        assertEquals(-1, StringUtils.parseInt(null, 16));
    }
}
