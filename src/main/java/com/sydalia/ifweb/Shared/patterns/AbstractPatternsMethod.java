/*
 * Rewrites strings with configurable patterns. getPatternForName picks a subclass by name, and the
 * setters store a lower-cased pattern and the showReplaceChar flag. Each subclass returns either a
 * rewritten string or null when its pattern does not match. The static helpers take a list of
 * lists of patterns: inside each inner list the first non-null result wins, and that result
 * becomes the input of the next inner list, so the order of the outer list matters. The IgnoreCase
 * helpers call the mixed-case method in place of the plain one.
 */
package com.sydalia.ifweb.Shared.patterns;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractPatternsMethod {

	protected String pattern;
	protected static final String replacer = "%";
	private boolean useReplacer = true;

	public void setPatternFromElement(String pattern) {
		// The pattern is stored lower-cased, so a subclass such as prefix-by-key only matches in
		// its plain method when the input is already lower case.
		this.pattern = pattern.toLowerCase();
	}

	public void setPatternFromAttribute(String name, String value) {
		if (name.equalsIgnoreCase("showReplaceChar")) {
			// Any value other than "true" (ignoring case and surrounding spaces) turns the
			// replacer off; other attribute names are ignored.
			this.useReplacer = value.trim().equalsIgnoreCase("true");
		}
	}

	public void setPatternFromString(String pattern) {
		this.pattern = pattern.toLowerCase();
	}
	
	/**
	 * Names are compared case-sensitively, and an unknown name throws rather than returning null.
	 */
	public static AbstractPatternsMethod getPatternForName(String name) throws Exception {
		if (name.equals("prefix")) {
			return (AbstractPatternsMethod) new PrefixPatternsMethod();
		} else if (name.equals("suffix")) {
			return (AbstractPatternsMethod) new SuffixPatternsMethod();
		} else if (name.equals(PrefixByKeyPatternsMethod.PATTERN_PREFIX_BY_KEY)) {
			return (AbstractPatternsMethod) new PrefixByKeyPatternsMethod();
		} else if (name.equals("regex")) {
			return (AbstractPatternsMethod) new RegularExPatternsMethod();
		} else {
			throw new Exception("Unknown pattern: " + name);
		}
	}

	/**
	 * Applies a collection of patterns for a single mapping
	 * @param s
	 * @param patterns
	 * @return
	 */
	private static String applyPatterns(String s, List patterns) {
		// A null input stays null through every later list as well.
		if (s == null) {
			return null;
		}
		for (Iterator iterator = patterns.iterator(); iterator.hasNext();) {
			AbstractPatternsMethod pattern = (AbstractPatternsMethod) iterator.next();
			String result = pattern.applyPatternsMethod(s);
			// Later patterns in the same list are not tried once one matches; if none matches, the
			// input is returned unchanged.
			if (result != null) {
				return result;
			}
		}
		return s;
	}

	/**
	 * Applies a collection of patterns for a single mapping
	 * @param s
	 * @param patterns
	 * @return
	 */
	private static String applyPatternsIgnoreCase(String s, List patterns) {
		if (s == null) {
			return null;
		}
		for (Iterator iterator = patterns.iterator(); iterator.hasNext();) {
			AbstractPatternsMethod pattern = (AbstractPatternsMethod) iterator.next();
			String result = pattern.applyPatternsMethodForMixedCaseInput(s);
			if (result != null) {
				return result;
			}
		}
		return s;
	}
	
	/**
	 * Applies the collection of patterns to the input string
	 * @param s
	 * @param list
	 * @return
	 */
	public static String applyListOfListOfPatterns(String s, List list) {
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			List patterns = (List) iterator.next();
			// Each inner list's output feeds the next one, so a later list sees text that an
			// earlier list has already cut or marked.
			s = applyPatterns(s, patterns);
		}
		return s;
	}

	/**
	 * Applies the collection of patterns to the input string
	 * @param s
	 * @param list
	 * @return
	 */
	public static String applyListOfListOfPatternsIgnoreCase(String s, List list) {
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			List patterns = (List) iterator.next();
			s = applyPatternsIgnoreCase(s, patterns);
		}
		return s;
	}
	
	public abstract String applyPatternsMethod(String s);
	public abstract String applyPatternsMethodForMixedCaseInput(String s);

	public abstract String getName();

	public String getPattern() {
		return pattern;
	}

	public boolean isUseReplacer() {
		return this.useReplacer;
	}

	public void setUseReplacer(boolean useReplacer) {
		this.useReplacer = useReplacer;
	}
}
