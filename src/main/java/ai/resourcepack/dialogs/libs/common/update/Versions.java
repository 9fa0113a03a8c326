package ai.resourcepack.dialogs.libs.common.update;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Version comparison.
 *
 * <p>This compares the dotted numeric prefix as numbers and treats a version with a suffix as
 * older than a version with the same numbers and no suffix.</p>
 */
public final class Versions {

    // Server-supplied, so bounded: a version is never more than a handful of characters.
    private static final Pattern WELL_FORMED = Pattern.compile("[0-9A-Za-z.+_-]{1,32}");

    private Versions() {}

    /** Whether {@code version} looks like a version at all. */
    public static boolean wellFormed(String version) {
        return version != null && WELL_FORMED.matcher(version).matches();
    }

    /**
     * Whether {@code candidate} is a newer version than {@code running}.
     * Anything that is not a version number at all compares as not newer: a check that cannot tell
     * which is later should stay quiet, not guess.
     */
    public static boolean isNewer(String candidate, String running) {
        Parsed a = parse(candidate);
        Parsed b = parse(running);
        if (a == null || b == null) {
            return false;
        }
        return compare(a, b) > 0;
    }

    private static int compare(Parsed a, Parsed b) {
        int length = Math.max(a.numbers.size(), b.numbers.size());
        for (int i = 0; i < length; i++) {
            // Missing parts count as zero, so 1.2 equals 1.2.0.
            long x = i < a.numbers.size() ? a.numbers.get(i) : 0L;
            long y = i < b.numbers.size() ? b.numbers.get(i) : 0L;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        // Same numbers: a suffixed version such as `1.6.4-SNAPSHOT` is older than the plain release.
        if (a.suffix.isEmpty() != b.suffix.isEmpty()) {
            // Only the presence of a suffix matters; two different suffixes on the same numbers
            // compare equal.
            return a.suffix.isEmpty() ? 1 : -1;
        }
        return 0;
    }

    private static Parsed parse(String version) {
        if (version == null) {
            return null;
        }
        String text = version.trim();
        // Only one leading v or V is stripped, so "v1.2" parses as 1.2.
        if (text.startsWith("v") || text.startsWith("V")) {
            text = text.substring(1);
        }

        List<Long> numbers = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            int start = i;
            while (i < text.length() && Character.isDigit(text.charAt(i))) {
                i++;
            }
            // More than 18 digits could overflow a long, so parsing stops there. For example,
            // "1.2x" stops at x, leaving numbers [1, 2] and suffix "x".
            if (i == start || i - start > 18) {
                break;
            }
            numbers.add(Long.parseLong(text.substring(start, i)));
            if (i < text.length() && text.charAt(i) == '.') {
                i++;
            } else {
                break;
            }
        }
        // No leading number, as in "beta", means the string is not a version; isNewer then returns
        // false.
        if (numbers.isEmpty()) {
            return null;
        }
        // The suffix is whatever remains after the last number, including a trailing dot; "1.2."
        // gives suffix ".".
        return new Parsed(numbers, text.substring(i));
    }

    private static final class Parsed {

        final List<Long> numbers;
        final String suffix;

        Parsed(List<Long> numbers, String suffix) {
            this.numbers = numbers;
            this.suffix = suffix;
        }
    }
}
