package com.sydalia.ifweb.Collection.Filters.pssFilter.collectionSettings;

import com.sydalia.ifweb.Collection.Filters.pssFilter.Utils;
import com.sydalia.ifweb.Shared.patterns.AbstractPatternsMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manage a list based on a given list of strings, ordered by its string names. 
 * Two strings are considered to be of the same sub list iff one is a prefix of the other, 
 * and the rest are some numeric digits.
 */
public class DataPatternsManager {
  /**
   * Each element is a sub-list of patterns sharing one base name. The list stays empty until
   * initFromIniMap receives a non-null map.
   */
  private List patterns = Collections.EMPTY_LIST;

  /**
   * Replace the given input parameter with as many patterns managed by this class as possible. The patterns are tried to be applied to the input according to their
   * order (top first) in the list. For each pattern all substitutions are made before other patterns are applied.
   * 
   * @param input String to which pattern must be applied
   */
  public String applyPatterns(String input) {
    return AbstractPatternsMethod.applyListOfListOfPatterns(input, patterns);
  }
  
  public boolean isEmpty() {
    return patterns.isEmpty();
  }

  /**
   * Clear the current settings, and then init the patterns manages by this class from a Map of strings, 
   * according to the conventions in {@link AbstractPatternsMethod#getPatternForName(String)} and
   * format conventions in {@link AbstractPatternsMethod#setPatternFromString(String)}.
   * 
   * @param patternsStrings the map of string with the data above
   */
  public void initFromIniMap(Map patternsStrings) {
    // Unlike CollectionSettingsManager, a null map keeps the previously loaded patterns.
    if (patternsStrings == null) {
      return;
    }
    patterns = new ArrayList(4);
    List list = null;
    String lastName = null;
    for (Iterator iterator = patternsStrings.entrySet().iterator(); iterator.hasNext();) {
      try {
        Map.Entry entry = (Map.Entry)iterator.next();
        String name = (String)entry.getKey();
        boolean useReplaceChar = true;
        // A leading '_' turns off the replacer for this pattern and is not part of the base name.
        if (name.startsWith("_")) {
          name = name.substring(1);
          useReplaceChar = false;
        }
        int i = name.length() - 1;
        // Strips trailing digits, so "regex12" becomes "regex". A name made only of digits, or an
        // empty name, drives i below zero and throws, so that entry is skipped.
        while (Character.isDigit(name.charAt(i))) { // remove numbers
          i--;
        }
        name = name.substring(0, i+1);
        String value = (String) entry.getValue();
        AbstractPatternsMethod pattern = AbstractPatternsMethod.getPatternForName(name); // may throw Exception
        pattern.setPatternFromString(value); // may throw Exception
        pattern.setUseReplacer(useReplaceChar);
        
        // Only adjacent entries with the same base name share a sub-list, so grouping depends on
        // the map's iteration order.
        if (lastName == null || !lastName.equals(name)) {
          list = new ArrayList();
          patterns.add(list);
        }
        list.add(pattern);
        // Set only after a successful parse, so a failing entry between two same-named ones does
        // not split their group.
        lastName = name;
          
        Utils.log("info", "Read pattern of type " + name + ": " + value);
      } catch (Exception e) {
        Utils.log("error", "Warning: error reading patterns from ini", e);
      }
    }    
  }  
}
