/*
 * Numbers in and out. from() reads the `numbers:` section of settings.yml and the day, hour and
 * minute words; format() turns a board value into the text the menus and placeholders show, raw()
 * into the plain number behind the _raw forms, and parse() reads the number out of whatever text a
 * PlaceholderAPI placeholder returned. The grouping is done by hand on a BigDecimal instead of a
 * DecimalFormat: that keeps every method free of shared state, so any thread may format, and lets
 * a separator be any string (also "" or a space).
 */
package net.beltaza.leaderboards;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Zahlen formatieren und aus Platzhalter-Text lesen.
 */
public final class Values {

    /** How a board's number is shown; BoardDef maps format: count, money, time onto it. */
    public enum Kind { COUNT, MONEY, TIME }

    /** Formats throughout one scan. Values holds no mutable state, so one may be shared freely. */
    public interface Fmt {
        String apply(Kind kind, double value);
    }

    private static final long MINUTES_PER_DAY = 1440L;
    /**
     * A minus, perhaps a currency sign, then digits with separators between them (a space only
     * before three digits, as in "1 234"), perhaps an exponent.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "(-?)\\p{Sc}?(\\d+(?:[.,'_\\u00A0\\u202F]\\d+| \\d{3}(?!\\d))*)([eE][+-]?\\d+)?");

    private final String thousands;
    private final String decimal;
    private final int countDecimals;
    private final int moneyDecimals;
    private final String moneyPrefix;
    private final String moneySuffix;
    /** Tage, Stunden, Minuten. */
    private final String[] words;

    private Values(ConfigurationSection numbers, String[] words) {
        thousands = text(numbers, "thousands-separator", ",");
        decimal = text(numbers, "decimal-separator", ".");
        countDecimals = decimals(numbers, "count-decimals", 0);
        moneyDecimals = decimals(numbers, "money-decimals", 2);
        moneyPrefix = text(numbers, "money-prefix", "$");
        moneySuffix = text(numbers, "money-suffix", "");
        String[] defaults = {"d", "h", "m"};
        this.words = new String[3];
        for (int i = 0; i < 3; i++) {
            this.words[i] = words != null && i < words.length && words[i] != null ? words[i] : defaults[i];
        }
    }

    /**
     * @param numbers the {@code numbers:} section, may be null (then the defaults)
     * @param words   the words for days, hours and minutes, in that order
     */
    public static Values from(ConfigurationSection numbers, String[] words) {
        return new Values(numbers, words);
    }

    private static String text(ConfigurationSection numbers, String key, String fallback) {
        String value = numbers == null ? null : numbers.getString(key, fallback);
        return value == null ? fallback : value;
    }

    private static int decimals(ConfigurationSection numbers, String key, int fallback) {
        int value = numbers == null ? fallback : numbers.getInt(key, fallback);
        // BigDecimal would take a negative scale as rounding to tens; more than 10 is noise.
        return Math.max(0, Math.min(10, value));
    }

    /** The formatter for one scan. */
    public Fmt formatter() {
        return this::format;
    }

    public String format(Kind kind, double value) {
        return switch (kind) {
            case TIME -> time(value);
            case MONEY -> {
                BigDecimal rounded = round(value, moneyDecimals);
                // -$5.00 rather than $-5.00.
                yield (rounded.signum() < 0 ? "-" : "") + moneyPrefix + grouped(rounded.abs()) + moneySuffix;
            }
            case COUNT -> {
                BigDecimal rounded = round(value, countDecimals);
                yield (rounded.signum() < 0 ? "-" : "") + grouped(rounded.abs());
            }
        };
    }

    private static BigDecimal round(double value, int decimals) {
        // NaN or infinity from a broken placeholder shows as 0 instead of throwing.
        return BigDecimal.valueOf(Double.isFinite(value) ? value : 0.0).setScale(decimals, RoundingMode.HALF_UP);
    }

    /** 1234567.5 -> "1,234,567.50" with the configured separators. */
    private String grouped(BigDecimal positive) {
        String plain = positive.toPlainString();
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        StringBuilder out = new StringBuilder(plain.length() + 8);
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                out.append(thousands);
            }
            out.append(whole.charAt(i));
        }
        if (dot >= 0) {
            out.append(decimal).append(plain, dot + 1, plain.length());
        }
        return out.toString();
    }

    /** Minuten als "1d 1h 5m"; leere Einheiten fallen weg, 0 ist "0m". */
    private String time(double value) {
        long minutes = Math.round(value);
        if (minutes < 0) {
            return "-" + time(-(double) minutes);
        }
        long days = minutes / MINUTES_PER_DAY;
        long hours = minutes % MINUTES_PER_DAY / 60;
        long rest = minutes % 60;
        StringBuilder out = new StringBuilder();
        if (days > 0) {
            out.append(days).append(words[0]);
        }
        if (hours > 0) {
            out.append(out.length() > 0 ? " " : "").append(hours).append(words[1]);
        }
        if (rest > 0 || out.length() == 0) {
            out.append(out.length() > 0 ? " " : "").append(rest).append(words[2]);
        }
        return out.toString();
    }

    /** The plain number: MONEY with two decimals, everything else without trailing zeros. */
    public static String raw(Kind kind, double value) {
        if (!Double.isFinite(value)) {
            return kind == Kind.MONEY ? "0.00" : "0";
        }
        BigDecimal number = BigDecimal.valueOf(value);
        return kind == Kind.MONEY
                ? number.setScale(2, RoundingMode.HALF_UP).toPlainString()
                : number.stripTrailingZeros().toPlainString();
    }

    /**
     * Die erste Zahl in einem Platzhalter-Text: "$1,234.50" -> 1234.5, "-5 kills" -> -5,
     * "1.0E7" -> 10000000 (String.valueOf of a big balance). Text ohne Zahl ist 0.
     */
    public double parse(String text) {
        // A colour code would glue its digit to the number: colour 6 before 1,234 reads 61234.
        Matcher m = text == null ? null : NUMBER.matcher(ChatColor.stripColor(text));
        if (m == null || !m.find()) {
            return 0;
        }
        String run = m.group(2);
        int point = run.lastIndexOf(decimalPoint(run));
        StringBuilder plain = new StringBuilder(m.group(1));
        for (int i = 0; i < run.length(); i++) {
            char c = run.charAt(i);
            if (Character.isDigit(c) || i == point) {
                plain.append(i == point ? '.' : c);
            }
        }
        try {
            double parsed = Double.parseDouble(plain + (m.group(3) == null ? "" : m.group(3)));
            return Double.isFinite(parsed) ? parsed : 0;
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /**
     * Which separator is the decimal point, or 0 for none. With both kinds the last one is; a
     * kind that repeats groups; one alone is decimal unless exactly three digits follow - then
     * "1,234" and "1.234" are ambiguous and the configured decimal separator decides.
     */
    private char decimalPoint(String run) {
        int at = Math.max(run.lastIndexOf('.'), run.lastIndexOf(','));
        if (at < 0 || run.indexOf('.') >= 0 && run.indexOf(',') >= 0) {
            return at < 0 ? 0 : run.charAt(at);
        }
        char c = run.charAt(at);
        boolean three = run.length() - at - 1 == 3;
        return run.indexOf(c) == at && (!three || decimal.equals(String.valueOf(c))) ? c : 0;
    }
}
