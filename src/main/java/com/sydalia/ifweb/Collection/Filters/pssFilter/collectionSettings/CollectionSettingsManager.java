package com.sydalia.ifweb.Collection.Filters.pssFilter.collectionSettings;

import com.sydalia.ifweb.Shared.collectionSettings.CollectionSettingsPair;
import com.sydalia.ifweb.Collection.Filters.pssFilter.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Manage a set of domain names, and their corresponding uri and params query processors.
 * When two domains simultaneous match, the one with the earlier index on the list is used.
 */
public class CollectionSettingsManager {
  /**
   * a domain name, and its corresponding settings processor
   */
  private static class DomainRule {
    DomainRule(String domain, CollectionSettingsPair csp) {
      this.domain = domain;
      this.settings = csp;
    }
    String domain;
    CollectionSettingsPair settings;
  }

  
  /**
   * Rules are kept in insertion order. The first rule whose domain is contained in the looked-up
   * name wins, so a domain added earlier shadows any later one it is part of.
   */
  private ArrayList domainRules = new ArrayList();

  /**
   * Find the specific uri and param query processor for a domain name
   * @return the settings corresponding to the domain preferred, or the default ones, if none can be found
   */
  public  CollectionSettingsPair getSettingsProcessor(String domain) {
    Iterator it = domainRules.iterator();
    while (it.hasNext()) {
       DomainRule d = (DomainRule)it.next();
       // This is a containment match, not a suffix match: a stored domain matches any name
       // containing it anywhere. domain must not be null.
       if (domain.indexOf(d.domain) >= 0) {
         return d.settings;
       }
     }
     return CollectionSettingsPair.DEFAULT_PAIR;
  }
  
  /**
   * @param domain a domain name, to which the given uri and params processor will be used
   */
  public void addSettingProcessor(String domain, CollectionSettingsPair csp) {
    domainRules.add(new DomainRule(CollectionSettingsPair.cleanDomain(domain),csp));

  }
  
  /**
   * Clear the current settings, and then init the preferred domain name and their corresponding settings processor, from a map of strings.
   * Each pair of key-value there has a key which is the domain, and the value defines the settings to the domain in a certain format.
   * The format consists of things separated by '|' :
   * <ul>
   * <li>An integer defining the method involved in the query string removal of this domain for the uri query string
   * <li>The delimiter character to split between different query string parts for the uri
   * <li>The equal character between each parameter and its value for the uri query string
   * <li>An integer defining the method involved in the query string removal of this domain for the parameters query string
   * <li>The delimiter character to split between different query string parts for the params
   * <li>The equal character between each parameter and its value for the params query string
   * <li>Zero or more exceptions to the general  processing defined above. Each exception is defined with the following three items:
   * <ul>
   * <li>An integer defining what the query string exception relates to (uri or parameters)
   * <li>An integer defining what is the rule to be used for this exception
   * <li>A string defining what the rule relates to (some key name, or maybe regexp, depending on the rule defined in the previous item)
   * </ul>
   * </ul>
   * 
   * See {@link CollectionSettingsPair} for more details on the format.
   * 
   * @param domainRulesStrings the map of string with the data above
   */
  public void initFromIniMap(Map domainRulesStrings) {    
    // The rules are cleared first, so a null map leaves no rules and every lookup returns
    // DEFAULT_PAIR. Rule order then follows the map's iteration order.
    this.domainRules.clear();
    if (domainRulesStrings == null) {
      return;
    }
    for (Iterator iterator = domainRulesStrings.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      String domain = (String)entry.getKey();
      // StringTokenizer skips empty tokens, so "||" counts as one separator and every token has at
      // least one character for charAt(0). Only the first character of a delimiter or equal token
      // is used, and '|' itself cannot be one.
      StringTokenizer st = new StringTokenizer((String)entry.getValue(), "|");
      try {
        CollectionSettingsPair pair = new CollectionSettingsPair();
        
        int domainTypeUri = Integer.parseInt(st.nextToken()); // may throw NumberFormatException
        char delimCharUri = st.nextToken().charAt(0); // may throw NoSuchElementException
        char eqCharUri = st.nextToken().charAt(0); // may throw NoSuchElementException
        pair.initUriProcessor(domainTypeUri, delimCharUri, eqCharUri);
        int domainTypeParams = Integer.parseInt(st.nextToken()); // may throw NumberFormatException
        char delimCharParams = st.nextToken().charAt(0); // may throw NoSuchElementException
        char eqCharParams = st.nextToken().charAt(0); // may throw NoSuchElementException
        pair.initParamsProcessor(domainTypeParams, delimCharParams, eqCharParams);

        // Exception rules come in triples. An incomplete trailing triple throws and drops the
        // whole domain entry.
        while (st.hasMoreTokens()) { // initialize exception rules from the remaining tokens
          int partType = Integer.parseInt(st.nextToken()); // may throw NumberFormatException
          int ruleType = Integer.parseInt(st.nextToken()); // may throw NumberFormatException
          String keyWord = st.nextToken(); // may throw NoSuchElementException
          pair.addExceptionRule(partType, ruleType, keyWord);
        }

        // The pair is added only after every token has parsed, so a malformed entry leaves no
        // partial rule. Both catches log and skip that entry and continue with the next.
        addSettingProcessor(domain, pair);
      } catch(NumberFormatException e) {
        Utils.log("error", "Bad collection settings for domain '" + domain + "': " + e.getMessage());
      } catch(NoSuchElementException e) {
        Utils.log("error", "Missing collection settings for domain '" + domain + "'");
      }
    }
  }  
}
