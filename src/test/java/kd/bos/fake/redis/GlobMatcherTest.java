/*
 * Checks GlobMatcher patterns by listing space-separated values that must match and values that
 * must not, so no test value can contain a space.
 */
package kd.bos.fake.redis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobMatcherTest {

    private static void check(String pattern, boolean caseIgnore, String matching, String notMatching) {
        GlobMatcher matcher = GlobMatcher.pattern(pattern, caseIgnore);
        for (String value : matching.split(" ")) {
            assertEquals(pattern + " ~ " + value, true, matcher.match(value));
        }
        for (String value : notMatching.split(" ")) {
            assertEquals(pattern + " !~ " + value, false, matcher.match(value));
        }
    }

    @Test
    public void starsAndSingleChars() {
        assertEquals(true, GlobMatcher.pattern("*", false).match(""));
        check("a*c", false, "ac abc abbc", "ab abcd bc");
        // Repeated stars act as one.
        check("a**b*", false, "ab axb axbyy", "a ba");
        check("*b", false, "b ab aab", "ba abc");
        check("a?c", false, "abc axc", "ac abbc");
        check("Ab*", true, "abc ABX", "ba");
        check("Ab*", false, "Abc", "abc");
        // The pattern's surrounding spaces are expected to be ignored.
        check(" a* ", false, "ab", "ba");
        assertEquals(false, GlobMatcher.pattern("a*", false).match(null));
        // null never matches, not even "*".
        assertEquals(false, GlobMatcher.pattern("*", false).match(null));
    }

    @Test
    public void setsNegatedSetsAndRanges() {
        check("[abc]x", false, "ax bx cx", "dx x abx");
        check("[^abc]x", false, "dx zx", "ax cx x");
        check("[a-c]", false, "a b c", "d A");
        // A range's ends may come in either order.
        check("[c-a]", false, "b", "d");
        // With caseIgnore a range matches both cases.
        check("[A-C]", true, "b B", "d");
        check("[a-c0-9]z", false, "bz 5z", "dz z");
        check("[^a-c]", false, "d", "b");
        // An unclosed "[" still acts as a set of the characters after it, so it matches one
        // character, never "ab".
        check("[ab", false, "a b", "c ab");
    }

    @Test
    public void escapes() {
        check("a\\*b", false, "a*b", "axb ab");
        check("\\?", false, "?", "a");
        check("[\\]a]", false, "] a", "b");
        check("[\\-]", false, "-", "a");
        // A trailing backslash matches a literal backslash.
        check("a\\", false, "a\\", "a");
    }
}
