/*
 * Matches strings against glob patterns. In a pattern, * matches any run of characters and ?
 * matches one character. [...] is a set, with ^ for negation and ranges such as a-z. A backslash
 * escapes the next character, and matching can ignore case. pattern builds a matcher over the
 * trimmed pattern text. An empty pattern or a lone * accepts any non-null value; any other pattern
 * runs a recursive scan that walks the pattern and the string together. The instance flag
 * skipLongerMatchers is shared by the recursion and cleared at the start of each scan.
 */
package kd.bos.fake.redis;

public class GlobMatcher {

    /**
     * Returned for any index outside the pattern, so reading past either end never throws and
     * equals none of the special characters.
     */
    public static final char EMPTY_CHAR      = (char) 0;
    public static final char MATCH_ALL_CHAR  = '*';
    public static final char MATCH_ONE_CHAR  = '?';
    public static final char SELECT_OPEN_CHAR  = '[';
    public static final char NOT_MATCH_CHAR = '^';
    public static final char ESCAPE_CHAR = '\\';
    public static final char SELECT_CLOSE_CHAR = ']';
    public static final char SELECT_LINK_CHAR = '-';

    /**
     * Once an inner * has failed at every remaining position, starting it later on a shorter tail
     * cannot succeed either. So an enclosing * loop returns false at once.
     */
    private boolean skipLongerMatchers;
    private final boolean caseIgnore;
    private final char[] patternChars;
    private final boolean matchAll;

    private GlobMatcher(String pattern, boolean caseIgnore){
        // A null pattern becomes empty, and surrounding whitespace is trimmed, so the pattern " a"
        // matches "a".
        this.patternChars = pattern != null ? pattern.trim().toCharArray() : new char[0];
        this.caseIgnore = caseIgnore;
        // An empty pattern or a lone * matches any non-null value without scanning.
        this.matchAll = patternChars.length == 0
                || (patternChars.length == 1 && patternChars[0] == MATCH_ALL_CHAR);
        reset();
    }

    public static GlobMatcher pattern(String pattern, boolean caseIgnore){
        return new GlobMatcher(pattern, caseIgnore);
    }

    public boolean match(String value) {
        // A null value fails the fast path. doMatch treats null as an empty value.
        return matchAll ? value != null : doMatch(value);
    }

    private boolean doMatch(String value) {
        // Clears the flag so that a failure left over from an earlier call cannot cut this one
        // short.
        reset();
        char[] values = value != null ? value.toCharArray() : new char[0];
        return match(0, patternChars.length, values, 0, values.length);
    }

    private void reset() {
        skipLongerMatchers = false;
    }

    /**
     * Works from the given offsets, with patternLen and stringLen counting the characters left. It
     * returns true only when both run out together.
     */
    private boolean match(
            int patternIndex, int patternLen, char[] stringChars, int stringIndex, int stringLen) {
        while (patternLen > 0 && stringLen > 0) {
            switch (getPatternChar(patternIndex)) {
                case MATCH_ALL_CHAR:
                    // collapse consecutive '*' into one
                    while (patternLen > 1 && getPatternChar(patternIndex + 1) == MATCH_ALL_CHAR) {
                        patternIndex++;
                        patternLen--;
                    }
                    if (patternLen == 1) {
                        // * was last in pattern, so anything remaining matches
                        return true;
                    }
                    // try matching the rest of the pattern at each remaining position
                    while (stringLen > 0) {
                        // Tries the rest of the pattern against each suffix. For example, "a*c" on
                        // "abbc" tries "c" against "bbc", then "bc", then "c", which succeeds.
                        if (match(patternIndex + 1, patternLen - 1, stringChars, stringIndex, stringLen)) {
                            return true;
                        } else if (skipLongerMatchers) {
                            return false;
                        } else {
                            stringIndex++;
                            stringLen--;
                        }
                    }
                    // Every position failed, so the flag makes enclosing * loops give up as well.
                    skipLongerMatchers = true;
                    return false;
                case MATCH_ONE_CHAR:
                    // matches one character, so can ignore and advance both indexes
                    stringIndex++;
                    stringLen--;
                    break;
                case SELECT_OPEN_CHAR:
                    // character class such as [abc], [^abc] or [a-z]
                    patternIndex++;
                    patternLen--;
                    // A ^ directly after [ turns the set into a negated one.
                    boolean not = getPatternChar(patternIndex) == NOT_MATCH_CHAR;
                    if (not) {
                        patternIndex++;
                        patternLen--;
                    }
                    boolean match = false;
                    for (; ; ) {
                        // The backslash counts as an escape only when at least one character
                        // follows it. The escaped character is compared exactly.
                        if (getPatternChar(patternIndex) == ESCAPE_CHAR && patternLen >= 2) {
                            // escaped character, compared literally
                            patternIndex++;
                            patternLen--;
                            if (getPatternChar(patternIndex) == stringChars[stringIndex]) {
                                match = true;
                            }
                        } else if (getPatternChar(patternIndex) == SELECT_CLOSE_CHAR) {
                            // end of set
                            break;
                        } else if (patternLen <= 0) {
                            // end of pattern
                            patternIndex--;
                            patternLen++;
                            break;
                        } else if (patternLen >= 3 && getPatternChar(patternIndex + 1) == SELECT_LINK_CHAR) {
                            // a range of characters, such as a-z
                            int start = getPatternChar(patternIndex);
                            int end = getPatternChar(patternIndex + 2);
                            int c = stringChars[stringIndex];
                            if (start > end) {
                                // swap start and end
                                int t = start;
                                start = end;
                                end = t;
                            }
                            if (caseIgnore) {
                                start = Character.toLowerCase(start);
                                end = Character.toLowerCase(end);
                                c = Character.toLowerCase(c);
                            }
                            patternIndex += 2;
                            patternLen -= 2;
                            if (c >= start && c <= end) {
                                match = true;
                            }
                        } else {
                            // literal value match
                            if (!caseIgnore) {
                                if (getPatternChar(patternIndex) == stringChars[stringIndex]) {
                                    match = true;
                                }
                            } else if (Character.toLowerCase(getPatternChar(patternIndex))
                                    == Character.toLowerCase(stringChars[stringIndex])) {
                                match = true;
                            }
                        }
                        // Moves past each set element. A range has already skipped two of its
                        // three characters here.
                        patternIndex++;
                        patternLen--;
                    }
                    if (not) {
                        match = !match;
                    }
                    // A set consumes exactly one character of the string, and only when it
                    // matches.
                    if (!match) {
                        return false;
                    }
                    stringIndex++;
                    stringLen--;
                    break;
                // A trailing backslash stays a literal. Otherwise the index moves to the escaped
                // character and falls through to the exact comparison below.
                case ESCAPE_CHAR:
                    if (patternLen >= 2) {
                        patternIndex++;
                        patternLen--;
                    }
                default:
                    // non wildcard matchers as they must match exactly from current location
                    if (!caseIgnore) {
                        if (getPatternChar(patternIndex) != stringChars[stringIndex]) {
                            return false;
                        }
                    } else if (Character.toLowerCase(getPatternChar(patternIndex))
                            != Character.toLowerCase(stringChars[stringIndex])) {
                        return false; // no match
                    }
                    stringIndex++;
                    stringLen--;
                    break;
            }
            // Shared advance for every case except *, which has already returned.
            patternIndex++;
            patternLen--;
            if (stringLen == 0) {
                // End of string, must either allow more wildcards which simply allow exact match to work, or
                // no more pattern should exist
                while (patternLen != 0 && getPatternChar(patternIndex) == MATCH_ALL_CHAR) {
                    patternIndex++;
                    patternLen--;
                }
                break;
            }
        }
        // MATCH when reached end of pattern and string at the same time
        return patternLen == 0 && stringLen == 0;
    }

    private char getPatternChar(int index) {
        return getChar(patternChars, index);
    }

    /**
     * Used for the pattern only, so lookahead such as patternIndex + 1 or + 2 near the end yields
     * EMPTY_CHAR.
     */
    private char getChar(char[] chars, int index) {
        if (index < 0 || index >= chars.length) {
            return EMPTY_CHAR;
        }
        return chars[index];
    }
}
