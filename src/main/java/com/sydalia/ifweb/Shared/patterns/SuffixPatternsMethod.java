package com.sydalia.ifweb.Shared.patterns;

public class SuffixPatternsMethod extends AbstractPatternsMethod {
	public static final String PATTERN_SUFFIX = "suffix";

	/**
	 * When the input ends with the pattern, keeps only the pattern. Example: pattern ".gif" on
	 * "/img/logo.gif" gives "%.gif", or ".gif" with the replacer off; null when it does not match.
	 */
	public String applyPatternsMethod(String inputString) {
		return applyPatternsMethodForMixedCaseInput(inputString);
	}

	public String applyPatternsMethodForMixedCaseInput(String inputString) {
		if (inputString.toLowerCase().endsWith(this.pattern)) {
			return ((isUseReplacer() ? replacer : "") + inputString.substring(inputString.length() - this.pattern.length()));
		} else {
			return null;
		}
	}

	public String getName() {
		return PATTERN_SUFFIX;
	}
}
