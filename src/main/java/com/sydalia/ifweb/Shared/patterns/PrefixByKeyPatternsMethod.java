package com.sydalia.ifweb.Shared.patterns;

public class PrefixByKeyPatternsMethod extends AbstractPatternsMethod {
	public static final String PATTERN_PREFIX_BY_KEY = "prefix-by-key";
	
	/**
	 * The input is searched as given, so with a lowercase pattern an uppercase occurrence is not
	 * found. Example: pattern "?sid" on "page?sid=5" gives "page%", or "page" with the replacer
	 * off.
	 */
	public String applyPatternsMethod(String inputString) {
		// if the keyword is present, keep only the part before it
		int keyWordIndex = inputString.indexOf(this.pattern);
		if (keyWordIndex != -1) {
			return (inputString.substring(0, keyWordIndex) + (isUseReplacer() ? replacer :""));
		} else {
			return null;
		}
	}

	public String applyPatternsMethodForMixedCaseInput(String inputString) {
		// if the keyword is present, keep only the part before it
		int keyWordIndex = inputString.toLowerCase().indexOf(this.pattern);
		if (keyWordIndex != -1) {
			return (inputString.substring(0, keyWordIndex) + (isUseReplacer() ? replacer :""));
		} else {
			return null;
		}
	}
	
	public String getName() {
		return PATTERN_PREFIX_BY_KEY;
	}
}
