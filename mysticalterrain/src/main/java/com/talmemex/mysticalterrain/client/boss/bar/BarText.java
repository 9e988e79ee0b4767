package com.talmemex.mysticalterrain.client.boss.bar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.jspecify.annotations.Nullable;

/** The bar's strings as finished, measured lines. The shared ones are built once and kept
    until the language changes. */
@Environment(EnvType.CLIENT)
public final class BarText {

    /** An ordered visual sequence plus its advance, measured with the live font. */
    @Environment(EnvType.CLIENT)
    public record Line(class_5481 text, int width) {
    }

    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    // Generation-keyed caches, the one lifetime rule is "rebuild when the language changes".
    private static final Map<String, Line> UI = new HashMap<>();
    private static final Line[] BANNERS = new Line[ROMAN.length];
    private static @Nullable class_2477 language;
    /**
     * Starts at 0. The first generation() call sees a null language and bumps it to 1, so caches
     * initialised to -1 always miss once.
     */
    private static int generation;

    private BarText() {
    }

    /** Bumped whenever the active language changes, so callers can key their own caches
        against it. Also clears the caches kept here. */
    public static int generation() {
        // The language instance is compared by identity; a reload that swaps the instance counts
        // as a change.
        class_2477 now = class_2477.method_10517();
        if (now != language) {
            language = now;
            generation++;
            UI.clear();
            Arrays.fill(BANNERS, null);
        }
        return generation;
    }

    private static class_327 font() {
        return class_310.method_1551().field_1772;
    }

    /** A line from a plain, unstyled string. */
    public static Line of(String text) {
        return new Line(class_5481.method_30747(text, class_2583.field_24360), font().method_1727(text));
    }

    public static Line of(class_2561 text) {
        class_5481 seq = text.method_30937();
        return new Line(seq, font().method_30880(seq));
    }

    /** Lays out {@code text} for {@code width} pixels, cutting the end and appending "..."
        when it does not fit. */
    public static Line fit(class_5348 text, int width) {
        class_327 font = font();
        int w = font.method_27525(text);
        if (w <= width) {
            class_5481 seq = class_2477.method_10517().method_30934(text);
            return new Line(seq, w);
        }
        // Leaves room for "...". Math.max keeps the cut width from going negative, and below the
        // width of "..." the result is wider than width.
        class_5348 cut = font.method_1714(text, Math.max(0, width - font.method_1727("...")));
        class_5481 seq = class_2477.method_10517().method_30934(
                class_5348.method_29433(cut, class_5348.method_29430("...")));
        return new Line(seq, font.method_30880(seq));
    }

    public static Line ui(String key, String fallback) {
        // Called first so entries from a previous language are cleared before the lookup.
        generation();
        Line line = UI.get(key);
        if (line == null) {
            line = of(class_2561.method_48321(key, fallback));
            UI.put(key, line);
        }
        return line;
    }

    /** The phase banner, one cached line per phase. */
    public static Line banner(int phase) {
        generation();
        // Clamps the phase to 0..9, so phase 0 reads "I", and 10 or above all read "X".
        int i = Math.max(0, Math.min(ROMAN.length - 1, phase));
        if (BANNERS[i] == null) {
            BANNERS[i] = of(class_2561.method_48322(
                    "gui.mysticalterrain.bossbar.phase_banner", "PHASE %s", ROMAN[i]));
        }
        return BANNERS[i];
    }

    /** "Lv. 87", or "Lv. ??" when the level is not positive. Not cached. */
    public static Line level(int level) {
        String value = level > 0 ? Integer.toString(level) : "??";
        return of(class_2561.method_48322(
                "gui.mysticalterrain.bossbar.level", "Lv. %s", value));
    }

    /** The style's title line, or null when the current language has no translation for it. */
    public static @Nullable Line title(BarStyle style) {
        sync(style);
        return style.title;
    }

    /** A cast's name line: the translated move name when the language has one, otherwise
        the prettified ability id. */
    public static Line move(BarStyle style, String anim) {
        sync(style);
        Line line = style.moves.get(anim);
        if (line == null) {
            String key = style.movePrefix + anim;
            class_2561 name = class_2477.method_10517().method_4678(key)
                    ? class_2561.method_43471(key)
                    : class_2561.method_43470(pretty(anim));
            line = of(class_2561.method_48322(
                    "gui.mysticalterrain.bossbar.casting", "%s", name));
            style.moves.put(anim, line);
        }
        return line;
    }

    /** Rebuilds the style's language-dependent lines when the language changed. */
    private static void sync(BarStyle style) {
        int gen = generation();
        if (style.textGen != gen) {
            style.textGen = gen;
            // Move lines are dropped with the title, since both depend on the language.
            style.moves.clear();
            style.titleText = class_2561.method_43471(style.titleKey);
            style.title = class_2477.method_10517().method_4678(style.titleKey) ? of(style.titleText) : null;
        }
    }

    /** Ability id to spaced, capitalised words. */
    public static String pretty(String anim) {
        StringBuilder out = new StringBuilder(anim.length());
        boolean upper = true;
        for (int i = 0; i < anim.length(); i++) {
            char c = anim.charAt(i);
            if (c == '_' || c == '.' || c == '-') {
                out.append(' ');
                upper = true;
            } else if (Character.isDigit(c) && i > 0 && !Character.isDigit(anim.charAt(i - 1))
                    && out.charAt(out.length() - 1) != ' ') {
                out.append(' ').append(c);
                upper = false;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }

    /** 25000 to "25,000". */
    public static String group(long value) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder out = new StringBuilder(digits.length() + digits.length() / 3 + 1);
        if (value < 0) out.append('-');
        // lead is the size of the first digit group. "1234567" gives lead 1 and "1,234,567".
        // "123456" gives lead 0 and "123,456".
        int lead = digits.length() % 3;
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0) out.append(',');
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /** "62%", with one decimal under ten so a nearly empty bar does not read as 0%. */
    public static String percent(float fraction) {
        // Negative fractions clamp to 0, which shows as "0%".
        float pct = Math.max(0, fraction * 100);
        if (pct >= 10 || pct == 0) return Math.round(pct) + "%";
        // One decimal below ten, e.g. 0.034 gives 3.4%. 9.96 rounds to 100 tenths and reads
        // "10.0%".
        int tenths = Math.round(pct * 10);
        return (tenths / 10) + "." + (tenths % 10) + "%";
    }
}
