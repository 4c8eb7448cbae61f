/*
 * Client record for a page load event; it writes only the shared client fields and reports
 * "OnLoad".
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import javax.servlet.http.HttpServletRequest;

public class ClientOnloadRecord extends com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ClientRecord {

  /**
   * Leaves every field at its default, for callers such as createFromServerRecord that assign
   * fields directly.
   */
  public ClientOnloadRecord(int instanceId) {
    super(CLIENT_ONLOAD_RECORD_TYPE, instanceId);
  }

  public ClientOnloadRecord(long reqArrivaleTime, int instanceId, HttpServletRequest req, String clientIp) {
    super(CLIENT_ONLOAD_RECORD_TYPE, reqArrivaleTime, instanceId, req, clientIp);
  }

  public String getEventType() {
    return "OnLoad";
  }
}
