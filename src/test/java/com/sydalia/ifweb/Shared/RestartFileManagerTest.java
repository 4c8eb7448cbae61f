/*
 * Checks that RestartFileManager reports creation, a timestamp change and deletion of its file to
 * a listener, in that order, while its monitor runs.
 */
package com.sydalia.ifweb.Shared;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RestartFileManagerTest {

    @Test
    public void createdUpdatedAndDeletedReachTheListener() throws Exception {
        // Appending .stat to a fresh temp name gives a path that does not exist yet, so the first
        // event can be a creation.
        File f = new File(File.createTempFile("restart", ".dir").getPath() + ".stat");
        final List events = Collections.synchronizedList(new ArrayList());
        RestartFileManager manager = new RestartFileManager();
        manager.setFile(f);
        manager.addListener(new RestartFileManager.FileListener() {
            public void fileCreated() { events.add("created"); }
            public void fileDeleted() { events.add("deleted"); }
            public void fileUpdated() { events.add("updated"); }
        });
        manager.startMonitoring("test", 20);
        try {
            manager.createRestartFile();
            waitFor(events, 1);
            // Moving the modification time back changes it without touching the content, and the
            // monitor reports that as an update.
            f.setLastModified(f.lastModified() - 10000);
            waitFor(events, 2);
            manager.deleteRestartFile();
            waitFor(events, 3);
        } finally {
            manager.stopMonitoring();
        }
        assertEquals("[created, updated, deleted]", events.toString());
    }

    /**
     * Waits at most 250 rounds of 20 ms, about 5 s, and returns without failing. The final assert
     * catches missing or extra events.
     */
    private static void waitFor(List events, int size) throws InterruptedException {
        for (int i = 0; i < 250 && events.size() < size; i++) {
            Thread.sleep(20);
        }
    }
}
