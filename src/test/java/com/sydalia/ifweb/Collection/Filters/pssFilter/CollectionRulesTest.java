/*
 * Checks, one rule per test and with no server running, the pieces the collection filter builds
 * on: client record framing and field parsing, trie lookup, hashes and encodings that fit cookies,
 * the bounded page uuid map, referrer and URL cleanup, header length estimates, location ranges
 * and collection settings rewriting. Each test builds its own objects, so tests share no state and
 * may run in any order. Servlet objects come from Fake, which answers their methods from
 * name/value pairs.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.sydalia.end2end.ConfigurationManager.location.LocationManagerNoInfra;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ClientOnloadRecord;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ClientRecord;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.Trie;
import com.sydalia.ifweb.Shared.collectionSettings.CollectionSettingsPair;
import com.sydalia.ifweb.Shared.servlet.ServletUtils;
import com.sydalia.ifweb.Fake;
import com.sydalia.ifweb.WebApp;

/**
 * The rules the collection jobs rest on.
 */
public class CollectionRulesTest {

    /**
     * The first five characters give, in decimal, the count of bytes after them. Fields follow one
     * per line, here 3, 2, 1.0 and then the U value, and an @ line closes the record.
     */
    @Test
    public void aRecordIsFramedByItsLengthAndEndMark() throws Exception {
        ClientRecord record = new ClientOnloadRecord(3);
        record.populateFieldsFromQueryString("U=http://x/p");
        String bytes = new String(record.toByteArray(), "ISO-8859-1");
        assertEquals(bytes.length() - 5, Integer.parseInt(bytes.substring(0, 5)));
        assertTrue(bytes.startsWith("\n3\n2\n1.0\nhttp://x/p\n", 5));
        assertTrue(bytes.endsWith("\n@\n"));
    }

    @Test
    public void clientRecordFieldsComeFromTheQueryAsTheyAre() throws Exception {
        ClientRecord record = new ClientOnloadRecord(1);
        record.populateFieldsFromQueryString("U=a=b&T=&ZZ=1&W=42&FS=true&UUID=9");
        String[] lines = new String(record.toByteArray(), "ISO-8859-1").split("\n", -1);
        assertEquals("a", lines[4]);
        assertEquals("9", lines[8]);
        assertEquals("42", lines[9]);
        assertEquals("1", lines[12]);
        assertEquals("", lines[14]);
    }

    /**
     * Only an exact, case-sensitive key matches. The shared prefix UU, the lower-case key, a
     * longer string and the empty string all give -1, and U keeps its own value though it begins
     * UUID.
     */
    @Test
    public void theTrieMatchesWholeWordsOnly() {
        Trie trie = new Trie();
        trie.addWord("UUID", 4);
        trie.addWord("U", 1);
        assertEquals(4, trie.getWordValue("UUID"));
        assertEquals(1, trie.getWordValue("U"));
        assertEquals(-1, trie.getWordValue("UU"));
        assertEquals(-1, trie.getWordValue("uuid"));
        assertEquals(-1, trie.getWordValue("UUIDX"));
        assertEquals(-1, trie.getWordValue(""));
    }

    /**
     * Matching its own BigInteger round trip shows the digest is lower-case hex with no leading
     * zeros. The encoded longs, negative and zero included, use only letters, digits, dot and
     * hyphen, which fit a cookie value. Because -1 and 1 encode differently, the sign survives.
     */
    @Test
    public void hashesFitCookies() {
        String md5 = HashKey.getMd5Str("/test/page.html");
        assertEquals(md5, new BigInteger(md5, 16).toString(16));
        assertTrue(!md5.equals(HashKey.getMd5Str("/test/other.html")));
        String[] encoded = {Base64.encodeLong(-1), Base64.encodeLong(Long.MIN_VALUE), Base64.encodeLong(0), Base64.encodeLong(123456789)};
        for (int i = 0; i < encoded.length; i++) {
            assertTrue(encoded[i], encoded[i].matches("[A-Za-z0-9.-]+"));
        }
        assertTrue(!Base64.encodeLong(-1).equals(Base64.encodeLong(1)));
    }

    /**
     * With a bound of 2, a third put drops key 1, and get with true removes the entry it returns.
     * The entry stamped 120000 ms back, past the 60000 given, goes before the earlier b.
     * Re-putting 6 makes it newer than 7, so copying into a bound of 2 loses only 7.
     */
    @Test
    public void thePageUuidMapKeepsItsBound() {
        PageUuidMap map = new PageUuidMap(2, 60000);
        map.put(1f, "a");
        map.put(2f, "b");
        map.put(3f, "c");
        assertNull(map.get(1f, false));
        assertEquals("c", map.get(3f, true));
        assertNull(map.get(3f, false));
        map.put(4f, "d", System.currentTimeMillis() - 120000);
        map.put(5f, "e");
        assertEquals("b", map.get(2f, false));
        assertNull(map.get(4f, false));
        PageUuidMap from = new PageUuidMap(4, 60000);
        from.put(6f, "old");
        from.put(7f, "x");
        from.put(6f, "new");
        from.put(8f, "y");
        map = new PageUuidMap(2, 60000);
        from.copyAllTo(map);
        assertEquals("new", map.get(6f, false));
        assertEquals("y", map.get(8f, false));
    }

    @Test
    public void theRefererLosesTheRemoveStringUpToTheNearestDelimiter() {
        // Scheme and host are dropped, and ;jsessionid=1 is cut up to the next parameterDelimiters
        // character, here '?', so the query stays whole.
        I4WebFilterConfiguration config = new I4WebFilterConfiguration();
        config.parameterDelimiters = "?&";
        assertEquals("/a?x=1&y=2", Utils.formatReferrerForCorrelation(config, "http://h/a;jsessionid=1?x=1&y=2"));
    }

    @Test
    public void theClientUrlKeepsTheEscapesBeforeATruncatedOne() {
        // %20 decodes to a space, while the truncated %4 is kept as typed instead of failing the
        // whole value.
        HttpServletRequest req = (HttpServletRequest) Fake.of(HttpServletRequest.class, new Object[] {"getParameter:U", "/a%20%4"});
        assertEquals("/a %4", ServletUtils.getUrlFromDataRequestParameters(req, null));
    }

    @Test
    public void aHeaderClearedWithNullCountsNothing() {
        I4WebHttpServletResponseWrapper res = new I4WebHttpServletResponseWrapper(
                (HttpServletResponse) Fake.of(HttpServletResponse.class, new Object[0]));
        res.setHeader("Expires", null);
        res.addHeader("Pragma", null);
        assertEquals(0, res.i4wEstimateHeadersLength());
    }

    @Test
    public void locationsMapRangesAndAMissingFileMapsNothing() throws Exception {
        File csv = File.createTempFile("locations", ".txt");
        WebApp.write(csv, "# from,to,id\n10.0.0.0,10.0.0.255,7\nbad line\n192.168.1.1,192.168.1.1,8\n");
        LocationManagerNoInfra locations = new LocationManagerNoInfra(csv, new I4WFilterLogger());
        assertEquals("7", locations.getLocationId("10.0.0.255"));
        assertEquals("8", locations.getLocationId("192.168.1.1"));
        assertNull(locations.getLocationId("10.0.1.0"));
        assertNull(new LocationManagerNoInfra(new File("no-such.txt"), new I4WFilterLogger()).getLocationId("10.0.0.1"));
    }

    @Test
    public void collectionSettingsKeepDropAndEmptyValues() {
        // With values dropped, a=1 keeps only a=, the keep rule leaves id=5 whole, and the drop
        // rule removes sid=9 with its '&'. flag has no '=' and passes unchanged.
        CollectionSettingsPair pair = new CollectionSettingsPair();
        pair.initParamsProcessor(CollectionSettingsPair.METHOD_DROP_VALUES, '&', '=');
        pair.addExceptionRule(CollectionSettingsPair.PART_PARAMS, CollectionSettingsPair.RULE_KEEP_KEY, "id");
        pair.addExceptionRule(CollectionSettingsPair.PART_PARAMS, CollectionSettingsPair.RULE_DROP_KEY, "sid");
        assertEquals("a=&id=5&flag", pair.paramsProcessor.processPart("a=1&id=5&sid=9&flag"));
        assertNull(pair.paramsProcessor.processPart(null));
        // cleanDomain lowercases the host and strips scheme, port and path.
        assertEquals("/a;b=1", CollectionSettingsPair.DEFAULT_PAIR.uriProcessor.processPart("/a;b=1"));
        assertEquals("shop.example.com", CollectionSettingsPair.cleanDomain("HTTP://Shop.Example.com:8080/x"));
    }
}
