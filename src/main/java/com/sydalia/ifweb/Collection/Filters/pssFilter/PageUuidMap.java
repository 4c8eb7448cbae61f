/*
 * Keeps a bounded list of hash-to-uuid nodes, locking on the list itself for every read and write.
 * put appends at the tail, so the head is always the oldest insertion. When the list is full, put
 * first drops expired nodes and then, if it is still full, evicts the head. get scans from the
 * tail, so the newest node for a hash wins, and it can remove that node. copyAllTo merges this map
 * into another one through that map's own get and put.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public class PageUuidMap implements Serializable
{   
    private final LinkedList uuidList;
    private final int maxNumberOfRecords;
    private final int maxTimeToKeepRecordsMs;
    /**
     * Set on each put and get without holding the lock.
     */
    long lastActivityTime = System.currentTimeMillis();

    public PageUuidMap(int maxNumberOfRecords, int maxTimeToKeepRecordsMs)
    {
		uuidList = new LinkedList();
        this.maxNumberOfRecords = maxNumberOfRecords;
        this.maxTimeToKeepRecordsMs = maxTimeToKeepRecordsMs;
    }

    void put(float urlMd5, String uuid)
    {
       put(urlMd5, uuid, System.currentTimeMillis());
    }
    
    /**
     * The node keeps timeMillis rather than the activity time. copyAllTo passes the source node's
     * stamp, so expiry still counts from when the mapping was first made.
     */
    void put(float urlMd5, String uuid, long timeMillis)
    {
        lastActivityTime = System.currentTimeMillis();
        
        Md5UuidNode newNode = new Md5UuidNode(urlMd5, uuid, timeMillis);
        
        synchronized (uuidList) 
        {
            // Cleanup runs only when the list is exactly at capacity, so expired nodes stay until
            // the map fills. Calling cleanup while holding the lock works because Java monitors
            // are reentrant.
            if (uuidList.size() == maxNumberOfRecords) {
                cleanup();
                // Example: with a maximum of 3 and a keep time of 1000 ms, if all three nodes were
                // added 200 ms ago, cleanup removes none, so the head is dropped before the new
                // node is appended.
                if (uuidList.size() == maxNumberOfRecords) {
                    Object node = uuidList.remove(0); // remove the oldest
                    if (Utils.bDebug) Utils.log("info", 
           		 			"PageUuidMap: Warning - deleting oldest uuid node: " + node.toString());
                }         
		    }
            uuidList.addLast(newNode);            
			
			if (Utils.bDebug)
				Utils.log("info", "Correlation: map status after add: " + this.toString());    				
        }
        return;        
    }

    void copyAllTo(PageUuidMap other)
    {
        final Object[] nodes;
        synchronized (uuidList) 
        {
            nodes = uuidList.toArray();
        }
        // Walks oldest to newest over a copy of the list, so no lock of other is taken while this
        // list's lock is held. Each node is appended to other in its original order with its
        // original timestamp, so the newest mapping for a hash wins. Each put may evict other's
        // oldest node when it is full.
        for (int i = 0; i < nodes.length; i++) 
        {                
            Md5UuidNode node = (Md5UuidNode)nodes[i];
            // Removes only the newest matching node in other, so the copied node replaces it at
            // the tail instead of sitting beside it.
            other.get((float)node.getUrlMd5(), true);    // remove a node with this urlMd5
            other.put((float)node.getUrlMd5(),node.getUuid(),node.getTimeStamp());
        }
        
        if (Utils.bDebug)
            Utils.log("info", "Correlation: copyAllTo(other)- other map status after copy" + other.toString());
        
        return;        
    }

    /**
     * Returns the uuid of the most recently appended node whose hash equals urlMd5, or null if
     * there is none. The float is compared exactly with the stored value after both are widened.
     */
    String get(float urlMd5, boolean isDelete)
    {
        lastActivityTime = System.currentTimeMillis();
        Md5UuidNode node;
                  
        synchronized (uuidList) {
            // Starting at size and stepping with previous visits the nodes newest to oldest.
            ListIterator iter = uuidList.listIterator(uuidList.size());
            while (iter.hasPrevious()) {
                node = (Md5UuidNode)iter.previous();
            
                if (urlMd5 == node.getUrlMd5())
                {
                    if (isDelete)
                    {
                        iter.remove();
                       
                        if (Utils.bDebug)
                            Utils.log("info", "Correlation: map status after delete: " + this.toString());
                    }
                    
                    return node.getUuid(); 
                }            
              
            }        
       
            if (Utils.bDebug)
                Utils.log("info", "Correlation: map status (no delete): " + this.toString());
        }
        
        return null;        
    }

    private void cleanup()
    {
        int removedCount = 0;
        // Removes nodes stamped before now minus the keep time, and keeps a node exactly on the
        // boundary. Example: now 10000 and keep 3000 give 7000, so a node stamped 6999 goes and
        // one stamped 7000 stays. The whole list is scanned because copyAllTo can append nodes
        // with older stamps after newer ones.
        long minTimeStamp = System.currentTimeMillis() - maxTimeToKeepRecordsMs;
        
        synchronized (uuidList) {
            ListIterator iter = uuidList.listIterator();
            while (iter.hasNext()) {
                Md5UuidNode node = (Md5UuidNode)iter.next();
                if (node.getTimeStamp() < minTimeStamp) {
                    iter.remove();
                    removedCount++;
                }
            }
        }

        if (Utils.bDebug) Utils.log("info", 
               	"PageUuidMap: cleanup removed " + removedCount + " nodes, left: " + uuidList.toString());
    }

    public String toString()
    {
        String s;
        synchronized (uuidList) 
        {
            s = (uuidList != null) ? uuidList.size() + ": " + uuidList.toString() : "";
        }
        return s;
    }
}
