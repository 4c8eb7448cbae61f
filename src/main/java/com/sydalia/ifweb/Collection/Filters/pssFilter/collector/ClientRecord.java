/*
 * Holds one browser-side page event and serializes it into BaseRecord's newline-separated record
 * format. A record is built either from a servlet request or by copying a server record's fields.
 * For a request, the query string is split into key=value pairs, and each key is mapped through a
 * shared trie of key names to a setField case. createClientRecord picks the onload or onunload
 * subclass from the request's E parameter. serialize then writes every field in a fixed order,
 * which subclasses may extend.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Shared.BaseConstants;
import com.sydalia.ifweb.Shared.servlet.ServletUtils;

import javax.servlet.http.HttpServletRequest;

public abstract class ClientRecord extends BaseRecord {   
  private String url;
  private String referrer;
  private String clientIp;
  private String i4wSessionID;
  private String UUID;
  private long textTime;
  private long eventTime;
  private long reqArrivaleTime;
  private boolean isFrameSet;
  private boolean isIFrame;
  private String title;
  private String userDefined1;
  private String userDefined2;
  private String appUserName;
  private String psDATAPage;
  private String psDATAComponent;
  private String psDATAMenu;
  private String tacSessionID;
  private String domain;
  private String userAgent;
  private String windowName;
  private String scriptVersion;
  private String charSet;
  private String defaultCharset;
  private long connectionType;
  private String smartlinkColor;
  private String siebelView;
  protected boolean isAbandoned;
  private String loginName;
  private String privateIP;
  private String hostName;
  /**
   * Shared by all instances; maps a query key to one of the ClientRecordTrie constants that
   * setField's switch handles.
   */
  private static ClientRecordTrie clientRecordTrie = new com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ClientRecordTrie();

  /**
   * @return The type of the current event 
   */
  public abstract String getEventType();
  
  /**
   * Parses the raw query string, so values keep whatever URL encoding the request carried. A
   * non-numeric W, A, B or CT value throws NumberFormatException out of this constructor.
   */
  public ClientRecord(int recordType, long reqArrivaleTime, int instanceId, HttpServletRequest req, String clientIp) {
    this(recordType, instanceId);
    populateFieldsFromQueryString(req.getQueryString());
    this.clientIp = clientIp;
    this.reqArrivaleTime = reqArrivaleTime;
  }
  
  public ClientRecord(int recordType, int instanceId) {
    super(recordType, instanceId);
  }
  
  /**
   * Instantiate a Client record from the fields of a server record
   */
  public static ClientRecord createFromServerRecord(ServerRecord serverRecord, int instanceID, String referrerForCorrelation) {
    // Always an onload record. Fields with no server-side source are set to null, false, 0 or -1,
    // and loginName, privateIP, hostName and isAbandoned keep their defaults.
    ClientRecord clientRecord = new ClientOnloadRecord(instanceID);
    clientRecord.url = createFullURL(serverRecord.clientUri, serverRecord.protocol, serverRecord.domain, serverRecord.queryString);
    clientRecord.referrer = referrerForCorrelation;
    clientRecord.clientIp = serverRecord.clientIP;
    clientRecord.i4wSessionID = null;
    clientRecord.UUID = serverRecord.pageUUID;
    clientRecord.textTime = serverRecord.startTime;
    clientRecord.eventTime = -1;
    clientRecord.reqArrivaleTime = serverRecord.startTime;
    clientRecord.isFrameSet = false;
    clientRecord.isIFrame = false;
    clientRecord.title = null;
    clientRecord.userDefined1 = serverRecord.userDefined1;
    clientRecord.userDefined2 = serverRecord.userDefined2;
    clientRecord.appUserName = serverRecord.applicationUser;
    clientRecord.psDATAPage = null;
    clientRecord.psDATAComponent = null;
    clientRecord.psDATAMenu = null;
    clientRecord.tacSessionID = serverRecord.tacSessionID;
    clientRecord.domain = serverRecord.domain; 
    clientRecord.userAgent = serverRecord.userAgent;
    clientRecord.windowName = null;
    clientRecord.scriptVersion = null;
    clientRecord.charSet = null;
    clientRecord.defaultCharset = null;
    clientRecord.connectionType = 0;
    // Drops the first character of stcActivatedBy, so "x12" becomes "12"; a null value throws
    // NullPointerException.
    clientRecord.smartlinkColor = serverRecord.stcActivatedBy.substring(1); // TODO move the substring(1) to server record constructor
    clientRecord.siebelView = serverRecord.siebelView;
    return clientRecord;
  }
  
  private static String createFullURL(String uri, String protocol, String domain, String uriParams) {
    // If uri, protocol or domain is null or empty, the uri is returned unchanged (possibly null)
    // and the query is not appended.
    if (uri == null || uri.length() == 0 ||
        protocol == null || protocol.length() == 0 ||
        domain == null || domain.length() == 0) {
      return  uri;
    }
    return ServerRecord.glueUriAndQuery(
        new StringBuffer().append(protocol).append("://").append(domain).append(uri.charAt(0) == '/' ? "" : "/").append(uri).toString(), '?', uriParams);
  }


  /**
   * Get HttpServletRequest (with given request arrival time) and create client request
   */
  public static ClientRecord createClientRecord(long reqArrivaleTime, HttpServletRequest req, String clientIp) {
    // Returns null and builds no record when the instance id is invalid or the E parameter is
    // absent.
    int instanceId = ServletUtils.getInstanceIdFromDataRequest(req);
    if (instanceId == BaseConstants.INVALID_INSTANCE_ID) {
      return null;
    }
    String eventType= req.getParameter("E");
    if (eventType == null) {
      return null;
    }
    // "1" selects onload; any other E value, including empty or unknown ones, yields an onunload
    // record.
    if (eventType.equals("1")) {
      return new ClientOnloadRecord(reqArrivaleTime, instanceId, req, clientIp);
    } else {
      return new ClientOnunloadRecord(reqArrivaleTime, instanceId, req, clientIp);
    }  
  }

  /**
   * @see com.sydalia.ifweb.Collection.Filters.pssFilter.collector.BaseRecord#serialize()
   */
  protected void serialize() {
    // The write order is the record layout. Each value becomes one line, with null strings as
    // empty lines and booleans as 1 or 0. Inserting or reordering a call shifts every later field,
    // and subclasses append their fields after this.
    write(url).write(referrer).write(clientIp).write(i4wSessionID).write(UUID);
    write(textTime).write(eventTime).write(reqArrivaleTime).write(isFrameSet).write(isIFrame);
    write(title).write(userDefined1).write(userDefined2).write(appUserName);
    write(psDATAPage).write(psDATAComponent).write(psDATAMenu).write(tacSessionID);
    write(domain).write(userAgent).write(windowName).write(scriptVersion);
    write(charSet).write(defaultCharset).write(connectionType);
    write(loginName).write(privateIP).write(hostName).write(smartlinkColor).write(siebelView);
  }
  
  public void populateFieldsFromQueryString(String queryStr) {
    if (queryStr == null) {
      return;
    }
    // Pairs are split on '&' and each pair on '=', so "U=a=b" stores only "a". A key with no '='
    // gives a null value, which setField ignores.
    String[] parts = queryStr.split("&");
    for (int i = 0; i < parts.length; i++) {
      String[] oneParamParts = parts[i].split("=");
      String key = oneParamParts[0];
      int trieVal = clientRecordTrie.getWordValue(key);
      String val = (oneParamParts.length >= 2) ? oneParamParts[1] : null;
      setField(trieVal, val);
    }
  }

  public void setField(int trieVal, String val) {
    // -1 means the key is not one the trie knows. Empty values are also skipped, so a field set
    // earlier keeps its value.
    if (trieVal == -1) {
      return;
    }
    if (((val == null) || (val.length() == 0))) {
      return;
    }
    switch (trieVal) {
      case ClientRecordTrie.U_IND : {
        url = val;
        break;
      }
      case ClientRecordTrie.R_IND : {
        referrer = val;
        break;
      }
      case ClientRecordTrie.EBS_IND : {
        i4wSessionID = val;
        break;
      }
      case ClientRecordTrie.UUID_IND : {
        UUID = val;
        break;
      }
      case ClientRecordTrie.W_IND : {
        // parseLong throws on non-numeric input, which stops parsing of the remaining pairs.
        textTime = Long.parseLong(val);
        break;
      }
      // A and B both write eventTime, so whichever comes later in the query string wins.
      case ClientRecordTrie.A_IND : {
        eventTime = Long.parseLong(val);
        break;
      }
      case ClientRecordTrie.B_IND : {
        eventTime = Long.parseLong(val);
        break;
      }
      case ClientRecordTrie.FS_IND : {
        // Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" give false.
        isFrameSet = Boolean.valueOf(val).booleanValue();
        break;
      }
      case ClientRecordTrie.IFR_IND : {
        isIFrame = Boolean.valueOf(val).booleanValue();
        break;
      }
      case ClientRecordTrie.T_IND : {
        title = val;
        break;
      }
      case ClientRecordTrie.UD1_IND : {
        // Values longer than USER_DEFINED_MAX_SIZE keep only their first USER_DEFINED_MAX_SIZE - 1
        // characters.
        userDefined1 =  ((val != null) && (val.length() > BaseConstants.USER_DEFINED_MAX_SIZE)) ? val.substring(0, BaseConstants.USER_DEFINED_MAX_SIZE -1) : val;
        break;
      }
      case ClientRecordTrie.UD2_IND : {
        userDefined2 =  ((val != null) && (val.length() > BaseConstants.USER_DEFINED_MAX_SIZE)) ? val.substring(0, BaseConstants.USER_DEFINED_MAX_SIZE -1) : val;
        break;
      }
      case ClientRecordTrie.AUN_IND : {
        // Same cut as the user-defined fields, using APPLICATION_USER_MAX_SIZE.
        appUserName =  ((val != null) && (val.length() > BaseConstants.APPLICATION_USER_MAX_SIZE)) ? val.substring(0, BaseConstants.APPLICATION_USER_MAX_SIZE -1) : val;
        break;
      }
      case ClientRecordTrie.PSDATAPage_IND : {
        psDATAPage = val;
        break;
      }
      case ClientRecordTrie.PSDATAComponent_IND : {
        psDATAComponent = val;
        break;
      }
      case ClientRecordTrie.PSDATAMenu_IND : {
        psDATAMenu = val;
        break;
      }
      case ClientRecordTrie.TAC_IND : {
        tacSessionID = val;
        break;
      }
      case ClientRecordTrie.D_IND : {
        domain = val;
        break;
      }
      case ClientRecordTrie.M_IND : {
        userAgent = val;
        break;
      }
      case ClientRecordTrie.Q_IND : {
        windowName = val;
        break;
      }
      case ClientRecordTrie.V_IND : {
        scriptVersion = val;
        break;
      }
      case ClientRecordTrie.CS_IND : {
        charSet = val;
        break;
      }
      case ClientRecordTrie.DCS_IND : {
        defaultCharset = val;
        break;
      }
      case ClientRecordTrie.CT_IND : {
        // Parsed as an int and widened into the long field, so a value beyond int range throws
        // NumberFormatException.
        connectionType = Integer.parseInt(val);
        break;
      }
      case ClientRecordTrie.STC_IND : {
        smartlinkColor = val;
        break;
      }
      case ClientRecordTrie.SIBView_IND : {
        siebelView = val;
        break;
      }
      case ClientRecordTrie.N_IND : {
        // Only the unload subclass writes this flag out.
        isAbandoned = Boolean.valueOf(val).booleanValue();
        break;
      }
      case ClientRecordTrie.UN_IND : {
        loginName = val;
        break;
      }
      case ClientRecordTrie.IPA_IND : {
        privateIP = val;
        break;
      }
      case ClientRecordTrie.HN_IND : {
        hostName = val;
        break;
      }
      default :
        break;
    }
    
  }
  
  /**
   * Uses the same key-to-field mapping by exact string comparison, but without the trie and
   * without truncating UD1, UD2 or AUN; null or empty keys and values are ignored.
   */
  public void setField(String key, String val) {
    if (((key == null) || (key.length() == 0))) {
      return;
    }
    if (((val == null) || (val.length() == 0))) {
      return;
    }
    if (key.equals("U")) {
      url = val;
    } else if (key.equals("R")) {
      referrer = val;
    } else if (key.equals("EBS")) {
      i4wSessionID = val;
    } else if (key.equals("UUID")) {
      UUID = val;
    } else if (key.equals("W")) {
      textTime = Long.parseLong(val);
    } else if (key.equals("A")) {
      eventTime = Long.parseLong(val);
    } else if (key.equals("B")) {
      eventTime = Long.parseLong(val);
    } else if (key.equals("FS")) {
      isFrameSet = Boolean.valueOf(val).booleanValue();
    } else if (key.equals("IFR")) {
      isIFrame = Boolean.valueOf(val).booleanValue();
    } else if (key.equals("T")) {
      title = val;
    } else if (key.equals("UD1")) {
      userDefined1 = val;
    } else if (key.equals("UD2")) {
      userDefined2 = val;
    } else if (key.equals("AUN")) {
      appUserName = val;
    } else if (key.equals("PSDATAPage")) {
      psDATAPage = val;
    } else if (key.equals("PSDATAComponent")) {
      psDATAComponent = val;
    } else if (key.equals("PSDATAMenu")) {
      psDATAMenu = val;
    } else if (key.equals("TAC")) {
      tacSessionID = val;
    } else if (key.equals("D")) {
      domain = val;
    } else if (key.equals("M")) {
      userAgent = val;
    } else if (key.equals("Q")) {
      windowName = val;
    } else if (key.equals("V")) {
      scriptVersion = val;
    } else if (key.equals("CS")) {
      charSet = val;
    } else if (key.equals("DCS")) {
      defaultCharset = val;
    } else if (key.equals("CT")) {
      connectionType = Integer.parseInt(val);
    } else if (key.equals("STC")) {
      smartlinkColor = val;
    } else if (key.equals("SIBView")) {
      siebelView = val;
    } else if (key.equals("N")) {
      isAbandoned = Boolean.valueOf(val).booleanValue();
    } else if (key.equals("UN")) { 
      loginName = val;
    } else if (key.equals("IPA")) { 
      privateIP = val;
    } else if (key.equals("HN")) { 
      hostName = val;
    }
  }
  
  /**
   * Summarizes only the event type, times, URL, referrer, client IP, session id and UUID; all
   * other fields are left out.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(new StringBuffer().append(" type:").append(getEventType()).toString());
    sb.append(new StringBuffer().append(" start-time:").append(this.textTime).toString());
    sb.append(" end-time:").append(this.eventTime);
    sb.append(" URL:").append(this.url);
    sb.append(" Ref:").append(this.referrer);
    sb.append(" client ip:").append(this.clientIp);
    sb.append(" I4W session:").append(this.i4wSessionID);
    sb.append(" UUID: ").append(this.UUID);
    return sb.toString();
  }
}
