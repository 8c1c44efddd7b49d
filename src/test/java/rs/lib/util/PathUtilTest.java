/*
 * Tests reading and removing named query arguments of a URL, including a bare argument with no
 * value, an absent one, a URL with no query and null input.
 */
package rs.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PathUtilTest {
    private static final String URL = "http://h/w?request=current&no_cache=18f&citem=home&background&output=json";

    @Test
    public void argumentsAreReadAndStrippedByName() {
        assertEquals("home", PathUtil.getUrlKeyValue(URL, "citem"));
        // A name without "=" gives empty text, while an absent name gives null.
        assertEquals("", PathUtil.getUrlKeyValue(URL, "background"));
        assertNull(PathUtil.getUrlKeyValue(URL, "manual"));

        // no_cache and citem are both removed, and the "&" separators around them are joined back
        // up.
        String stripped = PathUtil.stripUrlKeyValue(PathUtil.stripNoCache(URL), "citem");
        assertEquals("http://h/w?request=current&background&output=json", stripped);
    }

    @Test
    public void edgeCases() {
        // Removing the only argument drops the "?" as well.
        assertEquals("http://h/w", PathUtil.stripUrlKeyValue("http://h/w?citem=1", "citem"));
        assertEquals("http://h/w", PathUtil.stripNoCache("http://h/w"));
        // Only whole names match: "citems" is another argument.
        assertEquals("http://h/w?citems=2", PathUtil.stripUrlKeyValue("http://h/w?citems=2", "citem"));
        assertNull(PathUtil.stripNoCache(null));
        assertNull(PathUtil.getUrlKeyValue(null, "citem"));
    }
}
