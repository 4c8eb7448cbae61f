package com.sydalia.ifweb.Shared.patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularExPatternsMethod extends AbstractPatternsMethod {
	public static final String PATTERN_REGEX = "regex";

	/**
	 * The pattern is stored lowercased, which would turn \D \S \W \B into \d \s \w \b; it is
	 * compiled case-insensitively instead, so letters match either case.
	 */
	private Pattern compiled;

	public void setPatternFromElement(String pattern) {
		super.setPatternFromElement(pattern);
		compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	}

	public void setPatternFromString(String pattern) {
		super.setPatternFromString(pattern);
		compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * When the expression is found, every match is replaced with the replacer, or removed with
	 * the replacer off. Example: "[0-9]+" on "/order/123/item/45" gives "/order/%/item/%"; null
	 * when nothing matches.
	 */
	public String applyPatternsMethod(String inputString) {
		return applyPatternsMethodForMixedCaseInput(inputString);
	}

	public String applyPatternsMethodForMixedCaseInput(String inputString) {
		Matcher matcher = compiled.matcher(inputString);
		if (matcher.find()) {
			return matcher.replaceAll(isUseReplacer() ? replacer : "");
		} else {
			return null;
		}
	}

	public String getName() {
		return PATTERN_REGEX;
	}
}
