package com.sydalia.ifweb.Shared.patterns;

public class PrefixPatternsMethod extends AbstractPatternsMethod {
	public static final String PATTERN_PREFIX = "prefix";

	/**
	 * When the input starts with the pattern, keeps only the pattern. Example: pattern "/app/" on
	 * "/app/page.jsp" gives "/app/%", or "/app/" with the replacer off; null when it does not match.
	 */
	public String applyPatternsMethod(String inputString) {
		return applyPatternsMethodForMixedCaseInput(inputString);
	}

	public String applyPatternsMethodForMixedCaseInput(String inputString) {
		if (inputString.toLowerCase().startsWith(this.pattern)) {
			return (inputString.substring(0, this.pattern.length()) + (isUseReplacer() ? replacer : ""));
		} else {
			return null;
		}
	}

	public String getName() {
		return PATTERN_PREFIX;
	}
}
