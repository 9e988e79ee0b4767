package com.talmemex.mysticalterrain.client.boss.bar;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_9848;

import org.jspecify.annotations.Nullable;

/** A boss bar's look: which sheet it is drawn from, the colours its text and chrome take,
    and its phase thresholds. */
@Environment(EnvType.CLIENT)
public final class BarStyle {

    private static final Map<String, BarStyle> BY_ID = new HashMap<>();
    private static final Map<String, BarStyle> BY_KEY = new HashMap<>();

    /** Fallback for unknown ids. */
    public static final BarStyle GENERIC = new BarStyle("generic", 0xFF9080, 0xFF5050, 0xFFE0D0, false, 0.66f, 0.33f);

    public final String id;
    public final class_2960 sheet;
    public final int nameColor;
    public final int titleColor;
    public final int accent;
    public final int chip;
    public final boolean mono;
    /**
     * The varargs array is stored as passed. Phases are listed from highest to lowest fraction.
     */
    public final float[] phases;

    /** Translation key of the style's title, and the prefix that, with an ability id
        appended, gives the key of a move name; both derived from {@link #id}. */
    final String titleKey;
    final String movePrefix;
    /** Language generation the cached title and move lines below were built for. */
    int textGen = -1;
    BarText.@Nullable Line title;
    class_2561 titleText = class_2561.method_43473();
    final Map<String, BarText.Line> moves = new HashMap<>();

    private BarStyle(String id, int nameColor, int accent, int chip, boolean mono, float... phases) {
        this.id = id;
        this.sheet = MysticalTerrain.id("textures/gui/boss_bar/" + id + ".png");
        // The title colour is the name colour blended toward grey and slightly faded;
        // mono styles take it in greyscale.
        this.nameColor = 0xFF000000 | nameColor;
        int muted = class_9848.method_61321(
                class_9848.method_61319(0.55f, 0xFF000000 | nameColor, 0xFF8E8A86), 0.95f);
        this.titleColor = mono ? class_9848.method_61333(muted) : muted;
        this.accent = 0xFF000000 | accent;
        this.chip = 0xFF000000 | chip;
        this.mono = mono;
        this.phases = phases;
        this.titleKey = "boss.mysticalterrain." + id + ".title";
        this.movePrefix = "boss.mysticalterrain." + id + ".move.";
    }

    /** Registers a style keyed by the mod's own entity translation key. */
    private static void add(String id, int nameColor, int accent, int chip, float... phases) {
        add(id, "entity.mysticalterrain." + id, nameColor, accent, chip, false, phases);
    }

    /** Registers a style under an explicit entity translation key. */
    private static void add(String id, String key, int nameColor, int accent, int chip, boolean mono, float... phases) {
        BarStyle style = new BarStyle(id, nameColor, accent, chip, mono, phases);
        BY_ID.put(id, style);
        // A later add with the same id or key replaces the earlier style in that map.
        BY_KEY.put(key, style);
    }

    public static BarStyle byId(String id) {
        BarStyle style = BY_ID.get(id);
        return style != null ? style : GENERIC;
    }

    /** Looks a style up by entity translation key, or null when none is registered. */
    public static @Nullable BarStyle byKey(String translationKey) {
        return BY_KEY.get(translationKey);
    }

    /** An opaque colour for this style; mono styles turn it into a lightened grey. */
    public int tint(int rgb) {
        int c = 0xFF000000 | rgb;
        if (!mono) return c;
        int grey = class_9848.method_61327(class_9848.method_61333(c));
        // Lightens by adding 90, capped at 255. For example, a grey of 100 becomes 190, and
        // anything from 165 up becomes white.
        grey = Math.min(255, 90 + grey);
        return class_9848.method_61324(255, grey, grey, grey);
    }

    static {
        // The vanilla dragon is matched by the vanilla translation key and drawn in mono.
        add("ender_dragon", "entity.minecraft.ender_dragon",
                0xF2F2F2, 0xFFFFFF, 0xFFFFFF, true, 0.7f, 0.4f, 0.15f);

        // Phases are health fractions (health / max).
        add("pyraxis", 0xFFB060, 0xFF8A30, 0xFFE0A0, 0.75f, 0.50f, 0.25f);
        add("hrimthane", 0xC8F0FF, 0x7FD8FF, 0xE8FAFF, 0.75f, 0.50f, 0.25f);
        add("lirael", 0xFFB8E8, 0xFF78C8, 0xFFE0F4, 0.75f, 0.50f, 0.25f);
        add("grothmaw", 0xF0E0A0, 0xF0A030, 0xFFF0C0, 0.75f, 0.50f, 0.25f);
        add("hollow_warden", 0xC8D0F0, 0xA8F0FF, 0xE8F0FF, 0.70f, 0.45f, 0.20f);
        add("bogrot", 0xB8F090, 0x96FF50, 0xEAFFC0, 0.75f, 0.50f, 0.25f);
        add("sekhmar", 0xFFE08A, 0xFFC040, 0xFFF4C0, 0.75f, 0.50f, 0.25f);
        add("mycelord", 0x90FFE0, 0x50FFDC, 0xE0FFF8, 0.75f, 0.50f, 0.25f);
        add("archon", 0x90F0FF, 0x50E6FF, 0xE0FAFF, 0.75f, 0.50f, 0.25f);
        add("astrael", 0xFFF4C8, 0xFFE6A0, 0xFFFFF0, 0.75f, 0.50f, 0.25f);
    }
}
