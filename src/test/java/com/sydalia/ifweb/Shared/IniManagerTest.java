/*
 * Checks IniManager on small files written to temporary paths. Section and key lookups ignore
 * case, keys keep file order, and missing names give null or the given default. A failed load also
 * clears what was loaded before.
 */
package com.sydalia.ifweb.Shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class IniManagerTest {

    /**
     * Each call writes a new temp file, removed at exit, and loads it into a fresh IniManager.
     */
    private static IniManager load(String text) throws Exception {
        File f = File.createTempFile("ini", ".cfg");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        IniManager ini = new IniManager();
        ini.loadFromFile(f.getPath());
        return ini;
    }

    @Test
    public void sectionsKeysAndValuesAreReadInFileOrderIgnoringCase() throws Exception {
        // Spaces around '=' are trimmed and the ';' line is skipped. A value keeps everything
        // after the first '=', so regex2 reads a=b, and key order follows the file rather than
        // sorting.
        IniManager ini = load("; comment\n[web]\nPssCollectorPort = 20999\n"
                + "[DataPatterns]\nregex2=a=b\nprefix1=/app/\nregex1=[0-9]+\n");
        assertEquals("20999", ini.getKeyValue("WEB", "psscollectorport"));
        assertEquals(20999, ini.getIntValue("web", "PssCollectorPort", 1));
        assertEquals(7, ini.getIntValue("web", "missing", 7));
        assertEquals("a=b", ini.getKeyValue("datapatterns", "REGEX2"));
        assertArrayEquals(new String[] {"regex2", "prefix1", "regex1"}, ini.getAllSectionKeys("DataPatterns"));
        Map map = ini.getSectionMap("dataPatterns");
        assertEquals(new ArrayList(map.keySet()), java.util.Arrays.asList(new String[] {"regex2", "prefix1", "regex1"}));
        assertNull(ini.getAllSectionKeys("none"));
        assertNull(ini.getSectionMap("none"));
        assertNull(ini.getKeyValue("web", "none"));
    }

    @Test
    public void aMissingFileThrowsAndLeavesNothing() throws Exception {
        IniManager ini = load("[web]\na=1\n");
        try {
            ini.loadFromFile(new File("no-such-dir", "no.cfg").getPath());
            fail();
        } catch (Exception expected) {
        }
        assertNull(ini.getKeyValue("web", "a"));
    }
}
