/*
 * Numbers in and out. from() reads the `numbers:` section of settings.yml and the day, hour and
 * minute words; format() turns a board value into the text the menus and placeholders show, raw()
 * into the plain number behind the _raw forms, and parse() reads the number out of whatever text a
 * PlaceholderAPI placeholder returned. The grouping is done by hand on a BigDecimal instead of a
 * DecimalFormat: that keeps every method free of shared state, so any thread may format.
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
    /** A minus, then digits; the separators are taken out before. */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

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
        this.words = words.clone();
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
        return numbers == null ? fallback : numbers.getInt(key, fallback);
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
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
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
        BigDecimal number = BigDecimal.valueOf(value);
        return kind == Kind.MONEY
                ? number.setScale(2, RoundingMode.HALF_UP).toPlainString()
                : number.stripTrailingZeros().toPlainString();
    }

    /**
     * Die erste Zahl in einem Platzhalter-Text: "$1,234.50" -> 1234.5, "-5 kills" -> -5, with the
     * configured separators. Text ohne Zahl ist 0.
     */
    public double parse(String text) {
        // Colour codes go first: the 6 of a colour code before 1,234 would read 61234.
        String plain = ChatColor.stripColor(text).replace(thousands, "").replace(decimal, ".");
        Matcher m = NUMBER.matcher(plain);
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }
}
