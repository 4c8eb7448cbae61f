/*
 * Holds one request's details in public fields that callers fill in directly, and turns them into
 * the ordered field sequence that the base record writes out. The constructor starts every string
 * field as null and every counter at zero. serialize works out the elapsed time and chooses which
 * parameter string to send. trimFields caps the user-supplied text fields to the shared size
 * limits. The other methods build a debug string, join a URI with its query, and test whether the
 * two STC fields are set.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Shared.BaseConstants;

/*
This class keeps all the info about the request,
the server lets the plugin know about and the plugin just saves.
*/
public class ServerRecord extends BaseRecord
{
    public String domain; //server name
    public String protocol; //server port and protocol (HTTP or HTTPS)
    public String uri;
    public String queryString;
    public String clientUri;
    public String postParams;
    public String clientIP;
    public String locationID;
    public String pageUUID;
    public String tacSessionID;
    public String userAgent;
    public String method; //HTTP method (GET or POST)
    public String applicationUser;
    public String userDefined1;
    public String userDefined2;
    
    public long startTime;
    public long endTime;
    public int bytesSent;
    public int bytesRecvd;
    public int httpStatus;
    
    public String stcActivatedBy;
    public String stcActivator;
    
    public String siebelView;
    public String sapIView;
    
    public boolean isPage = false;
    
    /**
     * Passes instanceId to the base record together with the constant 1, then resets every string
     * to null and every number to zero.
     */
    public ServerRecord(int instanceId)
    {
    	super(1, instanceId);
    	domain = protocol = uri = queryString = clientUri =
    			postParams = clientIP = locationID = pageUUID = tacSessionID = userAgent = method =
    			applicationUser = userDefined1 = userDefined2 = null;
    	startTime = endTime = 0;
    	bytesSent = bytesRecvd = httpStatus = 0;
    	
    	stcActivatedBy = stcActivator = null;
    	
    	siebelView = sapIView = null;
    }
    
    /*
    Serializes all the record fields into the string buffer
    according to the following format:
    domain<DELIM>
    protocol<DELIM>
    uri<DELIM>
    postParams (or queryString if there are no postParams)<DELIM>
    <empty><DELIM>
    <empty><DELIM>
    clientIP<DELIM>
    locationID<DELIM>
    pageUUID<DELIM>
    tacSessionID<DELIM>
    userAgent<DELIM>
    method<DELIM>
    applicationUser<DELIM>
    userDefined1<DELIM>
    userDefined2<DELIM>
    startTime<DELIM>
    elapsedTime<DELIM>
    bytesSent<DELIM>
    bytesRecvd<DELIM>
    httpStatus<DELIM>
    stcActivatedBy<DELIM>
    stcActivator<DELIM>
    siebelView<DELIM>
    sapIView<DELIM>
    */
    @Override
    protected void serialize()
    {
    	// Elapsed time is -1 when the end comes before the start, for example an end still at 0
    	// with a start of 500; a start of 1000 and an end of 1250 give 250.
    	long elapsedTime = (endTime >= startTime) ? (endTime-startTime) : -1;
    	write(domain).write(protocol).write(uri);
    	// Only a null postParams falls back to queryString, so an empty postParams string still
    	// wins; the two empty writes fill the two positions that are always blank.
    	write(postParams==null ? queryString : postParams).write("").write("");
    	write(clientIP).write(locationID).write(pageUUID).write(tacSessionID).write(userAgent);
    	write(method).write(applicationUser).write(userDefined1).write(userDefined2);
    	write(startTime).write(elapsedTime).write(bytesSent).write(bytesRecvd).write(httpStatus);
    	write(stcActivatedBy).write(stcActivator).write(siebelView).write(sapIView);
    }
    
    /**
     * Builds a one-line debug description; it shows queryString but not postParams, and the raw
     * start and end times rather than the elapsed time.
     */
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("RST:"+startTime);
    	sb.append(" RET:"+endTime);
    	sb.append(" strRequestURI:"+uri);
    	sb.append(" Params:"+queryString);
    	sb.append(" bytes recv:"+bytesRecvd);
    	sb.append(" bytes sent:"+bytesSent);
		sb.append(" Server Name: "+domain);
		sb.append(" Protocol: "+protocol);
		sb.append(" Remote Adr: "+clientIP);
    	sb.append(" TacSessionID: "+tacSessionID);
    	sb.append(" UserAgent: "+userAgent);
    	sb.append(" Page UUID: "+pageUUID);
    	sb.append(" HTTP Status: "+httpStatus);
    	sb.append(" STC activatedBy: "+stcActivatedBy);
    	sb.append(" STC activator: "+stcActivator);
    	sb.append(" Siebel View: "+siebelView);
    	sb.append(" Sap iView: "+sapIView);
    	sb.append(" Is Page:"+isPage);
		return sb.toString();
    }
    
    /**
     * Joins clientUri, not uri, with queryString.
     */
    public String glueUriAndQuery(char uriQueryDelim)
    {
    	return glueUriAndQuery(this.clientUri, uriQueryDelim, this.queryString);
    }
    
    public static String glueUriAndQuery(String sUri, char uriQueryDelim, String sQueryStr)
    {
    	// The delimiter is added only for a non-empty query: "/a", '?', "x=1" gives "/a?x=1",
    	// while a null or empty query leaves "/a" unchanged.
    	return sUri + ((sQueryStr!=null && sQueryStr.length()>0) ? uriQueryDelim+sQueryStr : "");
    }
    
    /**
     * A field counts as set whenever it is non-null, so an empty stcActivatedBy or stcActivator
     * string still returns true here and in hasCurrentColor.
     */
    public boolean hasIncomingColor()
    {
    	return (stcActivatedBy!=null);
    }
	public boolean hasCurrentColor()
	{
		return (stcActivator!=null);
	}
    
    /**
     * Cuts applicationUser and both user-defined fields down to their BaseConstants maximums by
     * keeping the leading characters; null values and values within the limit are left as they
     * are.
     */
    public void trimFields() 
    {
		if (applicationUser!=null && applicationUser.length()>BaseConstants.APPLICATION_USER_MAX_SIZE)
			applicationUser = applicationUser.substring(0,BaseConstants.APPLICATION_USER_MAX_SIZE);
		if (userDefined1!=null && userDefined1.length()>BaseConstants.USER_DEFINED_MAX_SIZE)
			userDefined1 = userDefined1.substring(0,BaseConstants.USER_DEFINED_MAX_SIZE);
		if (userDefined2!=null && userDefined2.length()>BaseConstants.USER_DEFINED_MAX_SIZE)
			userDefined2 = userDefined2.substring(0,BaseConstants.USER_DEFINED_MAX_SIZE);
    }
}
