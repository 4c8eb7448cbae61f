/*
 * Holds one immutable mapping from a float hash value to a uuid string. It is stamped with a time
 * in milliseconds, which PageUuidMap compares against its keep time when it cleans up.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.Serializable;

public class Md5UuidNode implements Serializable
{
    private final long timeStamp;
    private final float urlMd5;
    private final String uuid;

    public Md5UuidNode(float urlMd5, String uuid, long myTime)
    {
        this.urlMd5 = urlMd5;
        this.uuid = uuid;
        timeStamp = myTime;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    /**
     * Widens the stored float to double; PageUuidMap casts it back to float, so the value survives
     * the round trip exactly.
     */
    public double getUrlMd5()
    {
        return urlMd5;
    }

    public String getUuid()
    {
        return uuid;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer(128);
        sb.append(urlMd5).append("->").append(uuid).append("(").append(timeStamp).append(")");
        return sb.toString();
    }
}
