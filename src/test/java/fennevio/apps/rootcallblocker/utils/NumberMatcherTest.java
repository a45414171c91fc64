/*
 * Unit-tests the two matching helpers in NumberMatcher without Android. indexOfMatch returns the
 * position of the first filter that hits a text, or -1. matchesWildcard checks a number against a
 * mask of digits with * and # wildcards.
 */
package fennevio.apps.rootcallblocker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NumberMatcherTest {

	@Test
	public void keywordIndexTakesPlainWordsAndRegexFilters() {
		// Returns 1: "lottery" at index 0 does not occur, and "free" matches "FREE", so plain
		// filters ignore case.
		assertEquals(1, NumberMatcher.indexOfMatch("Win a FREE prize now", Arrays.asList("lottery", "free")));
		// a plain filter must stand as a whole token
		assertEquals(-1, NumberMatcher.indexOfMatch("freedom", Arrays.asList("free")));
		// line breaks do not stop a plain filter
		assertEquals(0, NumberMatcher.indexOfMatch("call\nme now", Arrays.asList("me")));
		// A filter wrapped in slashes is a regular expression. It matches five digits in a row, so
		// "12345" hits and "1234" on the next line does not.
		assertEquals(0, NumberMatcher.indexOfMatch("code 12345", Arrays.asList("/\\d{5}/")));
		assertEquals(-1, NumberMatcher.indexOfMatch("code 1234", Arrays.asList("/\\d{5}/")));
		assertEquals(-1, NumberMatcher.indexOfMatch(null, Arrays.asList("x")));
		assertEquals(-1, NumberMatcher.indexOfMatch("x", null));
	}

	@Test
	public void wildcardMasks() {
		// "*" stands for any run of characters, and "#" for exactly one, so "12#" fits "123" but
		// not "1234".
		assertTrue(NumberMatcher.matchesWildcard("12349", "12*9"));
		assertTrue(NumberMatcher.matchesWildcard("123", "12#"));
		assertFalse(NumberMatcher.matchesWildcard("1234", "12#"));
		assertTrue(NumberMatcher.matchesWildcard("5551234", "555*"));
		assertFalse(NumberMatcher.matchesWildcard("4551234", "555*"));
		// A null number matches only a mask that allows nothing, like "*". A null mask matches
		// only the empty number.
		assertTrue(NumberMatcher.matchesWildcard(null, "*"));
		assertFalse(NumberMatcher.matchesWildcard(null, "1"));
		assertTrue(NumberMatcher.matchesWildcard("", null));
		assertFalse(NumberMatcher.matchesWildcard("1", null));
	}
}
