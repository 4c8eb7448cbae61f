/*
 * Checks the prefix, suffix and regex pattern methods. A match returns the pattern with % for the
 * rest when the replacer is on, and the bare pattern or the stripped string when it is off. Null
 * comes back when nothing matches.
 */
package com.sydalia.ifweb.Shared.patterns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PatternsMethodTest {

    private static AbstractPatternsMethod pattern(String name, String value, boolean replacer) throws Exception {
        AbstractPatternsMethod p = AbstractPatternsMethod.getPatternForName(name);
        p.setPatternFromString(value);
        p.setUseReplacer(replacer);
        return p;
    }

    @Test
    public void prefixKeepsThePattern() throws Exception {
        // Matching ignores case and the result here is lower case, and the prefix must begin the
        // string.
        assertEquals("/app/%", pattern("prefix", "/App/", true).applyPatternsMethod("/app/page.jsp"));
        assertEquals("/app/", pattern("prefix", "/app/", false).applyPatternsMethod("/app/page.jsp"));
        assertNull(pattern("prefix", "/app/", true).applyPatternsMethod("/other/app/page.jsp"));
    }

    @Test
    public void suffixKeepsThePattern() throws Exception {
        // The suffix must end the string, so logo.gif.jsp gives null.
        assertEquals("%.gif", pattern("suffix", ".GIF", true).applyPatternsMethod("/img/logo.gif"));
        assertEquals(".gif", pattern("suffix", ".gif", false).applyPatternsMethod("/img/logo.gif"));
        assertNull(pattern("suffix", ".gif", true).applyPatternsMethod("/img/logo.gif.jsp"));
    }

    @Test
    public void regexReplacesEveryMatchAndKeepsUpperCaseClasses() throws Exception {
        assertEquals("/order/%/item/%", pattern("regex", "[0-9]+", true).applyPatternsMethod("/order/123/item/45"));
        assertEquals("/order//item/", pattern("regex", "[0-9]+", false).applyPatternsMethod("/order/123/item/45"));
        // \D+ is not lowercased into \d+, so the runs of non-digits, not the digits, become %.
        assertEquals("%123%45", pattern("regex", "\\D+", true).applyPatternsMethod("/order/123/item/45"));
        assertNull(pattern("regex", "[0-9]+", true).applyPatternsMethod("/order/item"));
    }
}
