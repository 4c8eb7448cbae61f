/*
 * Splits a JavaScript template into three fixed pieces around an md5 marker and a later id marker,
 * then fills in both values for each response. The constructor reads the named file and falls back
 * to the given content when reading fails or a marker is missing or out of order. If the fallback
 * is also unusable, every piece is empty.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

/**
 * Represents the uuid.js file ready to be sent to the user
 */

public class UuidJs {
  private final String start;
  private final String middle;
  private final String end;

  public UuidJs(String fileName, String fallbackFileContent) throws Exception {
    String fileContent;
    int midIndex;
    int endIndex;

    try {
	  fileContent = Utils.readFileToString(fileName); // the uuid.js file is read into the string fileContent
      midIndex = fileContent.indexOf("@@id@@"); 
      endIndex = fileContent.indexOf("@@md5@@"); 
      // The md5 marker must come before the id marker; any failure here goes to the catch, which
      // tries the fallback.
      if ((midIndex == -1) || (endIndex == -1) || (endIndex > midIndex)) {
        throw new Exception("Expected to find '" + "@@md5@@" + "' and '" + "@@id@@" + "' after");
      }
    } catch(Exception ex) {
      Utils.log("error", "Unable to read uuid js '" + fileName + "' " + ex.getMessage() + ". Using fallback '" + fallbackFileContent + "'");
      fileContent = fallbackFileContent;
      midIndex = fileContent.indexOf("@@id@@");
      endIndex = fileContent.indexOf("@@md5@@");
      if ((midIndex == -1) || (endIndex == -1) || (endIndex > midIndex)) {
        start = "";
        middle = "";
        end = "";
        Utils.log("error", "Unable to read uuid js '" + fileName + "' : " + "Expected to find '" + "@@md5@@" + "' and '" + "@@id@@" + "' after");
        return;
      }
    }
    
    // For the template "a@@md5@@b@@id@@c", start is "a", middle is "b" and end is "c".
    start = fileContent.substring(0, endIndex);
    middle = fileContent.substring(endIndex + "@@md5@@".length(), midIndex);
    end = fileContent.substring(midIndex + "@@id@@".length());
  }

  public String getJsContentForResponse(String md5, String uuid) { 
    if (uuid == null) {
      // A null uuid is written as "0", so that template with md5 "x" gives "axb0c"; md5 itself
      // must be non-null.
      uuid = "0";
    }
    StringBuffer sb = new StringBuffer(start.length() + md5.length() + middle.length() + uuid.length() + end.length() + 1);
    return sb.append(start).append(md5).append(middle).append(uuid).append(end).toString();
  }

  public String toString() {
    return new StringBuffer().append(start).append("@@md5@@").append(middle).append("@@id@@").append(end).toString();
  }
}
