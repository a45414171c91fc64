package fennevio.apps.rootcallblocker.utils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumberMatcher {
	
	private static final Pattern NEWLINE_PATTERN = Pattern.compile("[\\n\\r]");
	
	/**
	 * Returns the index of the first matching filter. It returns -1 when either argument is null
	 * or nothing matches.
	 */
	public static int indexOfMatch(final String address, final List<String> filters) {
		if (address == null || filters == null)
			return -1;
		
		// The ".*" in the plain pattern does not cross line breaks, so they become spaces before
		// matching.
		final String numberAddressWithoutNewlines = NEWLINE_PATTERN.matcher(address).replaceAll(" ");
		
		for (int i = 0; i < filters.size(); i++) {
			final String filter = filters.get(i);
			// "/" alone has length 1 and is treated as plain text. "//" gives an empty regex that
			// matches anything.
			final boolean isRegex = filter.startsWith("/") && filter.endsWith("/") && filter.length() > 1;
			
			final Pattern pattern;
			if (isRegex) {
				pattern = Pattern.compile(filter.substring(1, filter.length()-1));
				final Matcher matcher = pattern.matcher(numberAddressWithoutNewlines);
				if (matcher.find()) {
					return i;
				}
			} else {
				// A plain filter must appear as a whole token, ignoring case. For example, "123"
				// matches "+1 123-45" but not "41234".
				pattern = Pattern.compile(String.format(".*([\\W]+|^+)%s([\\W]+|$+).*", Pattern.quote(filter)), Pattern.CASE_INSENSITIVE);
				final Matcher matcher = pattern.matcher(numberAddressWithoutNewlines);
				if (matcher.matches()) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * @param number - the number to test
	 * @param wildcard - the mask, where '#' matches any single character and '*' any run of characters
	 * @return whether the number matches the mask
	 */
	public static boolean matchesWildcard(String number, String wildcard) {
		if (number == null && wildcard == null)
			return true;

		if (number == null)
			return (wildcard.length() == 0 || "*".equals(wildcard));

		if (wildcard == null)
			return (number.length() == 0);
		
		// Only the mask is lowercased, so letters in the number match mask letters only when the
		// number's letters are lowercase.
		wildcard = wildcard.toLowerCase(Locale.getDefault());
		final int wildcardLength = wildcard.length();
		
		boolean match = true;
		int numberIndex = 0;
		final int numberLength = number.length();
		for (int wildcardIndex = 0; wildcardIndex < wildcardLength; wildcardIndex++) {
			char wildcardChar = wildcard.charAt(wildcardIndex);
			if (wildcardChar == '#') { 
				// Match any single character
				numberIndex++;
				if (numberIndex <= numberLength) {
					continue;
				} else {
					match = false;
					break;
				}
			} else if (wildcardChar == '*') { 
				// Match 0 or more single characters
				if (wildcardIndex+1 < wildcardLength) { // Not last character.
					// Tries every remaining suffix against the rest of the mask. For example,
					// "12*9" against "12349" tries "349", then "49", then "9", which matches.
					do {
						match = matchesWildcard(number.substring(numberIndex), wildcard.substring(wildcardIndex+1));
						if (match) {
							wildcardIndex = wildcardLength-1;
							numberIndex = numberLength;
							break;
						} else {
							numberIndex++;
						}
					} while (numberIndex < numberLength);
				} else { 
					// Last character is a '*' so all remaining characters will match
					numberIndex = numberLength;
				}
				if (match)
					continue;
				else
					break;
			} else if (numberIndex < numberLength && wildcardChar == number.charAt(numberIndex)) {
				// Match next character
				numberIndex++;
				continue;
			} else { 
				// Not match
				match = false;
				break;
			}
		}
		
		// Every character of the number must be consumed. For example, "12#" does not match
		// "1234".
		if (match) {
			// Was all numbers processed
			match = (numberIndex == number.length());
		}
			
		return match;
	}
	
}
