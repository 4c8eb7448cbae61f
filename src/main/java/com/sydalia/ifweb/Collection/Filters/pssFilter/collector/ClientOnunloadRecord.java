/*
 * Client record for a page unload event: it writes the shared client fields, then one more line
 * for the abandoned flag.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import javax.servlet.http.HttpServletRequest;

public class ClientOnunloadRecord extends ClientRecord {

  public ClientOnunloadRecord(long reqArrivaleTime, int instanceId, HttpServletRequest req, String clientIp) {
    super(CLIENT_ONUNLOAD_RECORD_TYPE, reqArrivaleTime, instanceId, req, clientIp);
  }

  protected void serialize() {
    super.serialize();
    write(isAbandoned);
  }

  public String getEventType() {
    return "OnUnload";
  }
}
