package ai.resourcepack.dialogs.core.placeholder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code if:} of a body line, input or button: a value that holds unless it is blank,
 * {@code false} or {@code 0}, or a comparison such as {@code {page} > 1} or {@code {choice} == red}
 * ({@code == != >= <= > <}); a leading {@code !} negates it.
 */
public final class Conditions {

    /** Left side, operator, right side; the first operator splits. */
    private static final Pattern COMPARE = Pattern.compile("(.*?)(==|!=|>=|<=|>|<)(.*)", Pattern.DOTALL);

    /** A placeholder on its own, as filling leaves one nothing answers. */
    private static final Pattern UNFILLED = Pattern.compile("\\{[^{}]*}|%[^%]*%");

    private Conditions() {
    }

    /** Whether the condition holds; a missing or blank one always does. */
    public static boolean test(String condition, Scope scope) {
        if (condition == null || condition.isBlank()) return true;
        String c = condition.trim();
        if (c.startsWith("!") && !c.startsWith("!=")) return !test(c.substring(1), scope);
        // Split before filling, so a value cannot bring an operator of its own.
        Matcher m = COMPARE.matcher(c);
        if (!m.matches()) return truthy(value(c, scope));
        String left = value(m.group(1), scope), right = value(m.group(3), scope);
        Double a = number(left), b = number(right);
        // Numbers compare by value, words ignoring case; only numbers have an order.
        if (m.group(2).equals("==")) return a != null && b != null ? a.equals(b) : left.equalsIgnoreCase(right);
        if (m.group(2).equals("!=")) return a != null && b != null ? !a.equals(b) : !left.equalsIgnoreCase(right);
        if (a == null || b == null) return false;
        return switch (m.group(2)) {
            case ">=" -> a >= b;
            case "<=" -> a <= b;
            case ">" -> a > b;
            default -> a < b;
        };
    }

    /** Whether a value reads as on: anything but blank, {@code false} or zero. */
    public static boolean truthy(String value) {
        if (value == null || value.isBlank() || value.trim().equalsIgnoreCase("false")) return false;
        Double n = number(value);
        return n == null || n != 0;
    }

    /** One side filled in; a placeholder nothing answers reads as empty. */
    private static String value(String side, Scope scope) {
        String v = Text.fill(side.trim(), scope, Text.Mode.RAW).trim();
        return v.equals(side.trim()) && UNFILLED.matcher(v).matches() ? "" : v;
    }

    private static Double number(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
