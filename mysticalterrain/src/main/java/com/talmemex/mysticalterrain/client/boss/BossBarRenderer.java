package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.net.BossStatePayload;
import com.talmemex.mysticalterrain.client.boss.bar.BarAnim;
import com.talmemex.mysticalterrain.client.boss.bar.BarStyle;
import com.talmemex.mysticalterrain.client.boss.bar.BarText;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_3532;
import net.minecraft.class_9848;

import org.jspecify.annotations.Nullable;

/**
 * Draws the styled boss bar from the 512x256 GUI atlas and the boss's own
 * sheet, in a full and a compact layout. Layout is in atlas pixels, drawn
 * at half scale; text is scaled back up by two.
 */
@Environment(EnvType.CLIENT)
public final class BossBarRenderer {
    private BossBarRenderer() {}

    private static final class_2960 ATLAS = MysticalTerrain.id("textures/gui/boss_bar/atlas.png");

    // --- Layout (atlas pixels, drawn at half scale) ----------------------

    private static final int TEX_W = 512;
    private static final int TEX_H = 256;

    /**
     * TRACK_W is also the width of the fill strips in each style sheet; fillStrip rescales
     * narrower tracks against it.
     */
    private static final int FULL_W = 512;
    private static final int FULL_H = 118;
    private static final int FRAME_Y = 36;
    private static final int TRACK_X = 80;
    private static final int TRACK_Y = 56;
    private static final int TRACK_W = 400;
    private static final int TRACK_H = 20;
    private static final int EMBLEM_X = 2;
    private static final int EMBLEM_Y = 26;
    private static final int BADGE_X = 6;
    private static final int BADGE_Y = 94;
    private static final int HEAD_X = 96;
    private static final int HEAD_RIGHT = 468;
    private static final int TITLE_Y = 28;
    private static final int CHIP_Y = 24;
    private static final int TITLE_ROOM = 80;
    /** Order in which chip labels are dropped once the row does not fit
     *  (the icons stay). */
    private static final int[] CHIP_LABEL_DROP = {0, 2, 1};
    private static final int POISE_X = 132;
    private static final int POISE_Y = 86;
    private static final int CAST_X = 112;

    private static final int COMPACT_W = 416;
    private static final int COMPACT_H = 50;
    private static final int C_FRAME_X = 16;
    private static final int C_FRAME_Y = 14;
    private static final int C_TRACK_X = 36;
    private static final int C_TRACK_Y = 24;
    private static final int C_TRACK_W = 352;
    private static final int C_TRACK_H = 12;

    /** Spacing between chips. */
    private static final int GAP = 4;

    // --- Flags (bits of the payload's flags) -------------------------------

    private static final int FLAG_ENRAGED = 1;
    private static final int FLAG_INVULNERABLE = 2;
    private static final int FLAG_BUFFED = 4;
    private static final int FLAG_MARKED = 8;
    private static final int FLAG_TELEGRAPH = 16;

    // --- Colors (RGB, passed through the style's tint) ---------------------

    private static final int ENRAGED = 0xFF5030;
    private static final int MARKED = 0xFF9040;
    private static final int INVULNERABLE = 0xA8C0D8;
    private static final int BUFFED = 0x70E080;
    private static final int HEAL = 0x70FF90;
    private static final int WARD = 0x9FE6FF;
    private static final int POISE = 0xFFB040;
    private static final int LOW = 0xFF3020;
    private static final int WARNING = 0xFFC030;
    private static final int NUMBER = 0xFFF4D8;
    private static final int NUMBER_BIG = 0xFFA838;

    // Chip glyph indices on the atlas, 16px cells at x 128+16i.
    private static final int ICON_ENRAGED = 0;
    private static final int ICON_TARGET = 1;
    private static final int ICON_INVULN = 2;
    private static final int ICON_BUFF = 3;
    private static final int ICON_WARNING = 4;
    /**
     * Cast and ward draw at u 192 and 224 directly, which are cells 4 and 6.
     */
    private static final int ICON_WARD = 6;

    /**
     * Whether the styled bar draws for {@code event}: a boss with known
     * state, or a translatable display name whose key names a style.
     */
    public static boolean isStyled(class_345 event) {
        return BossBarState.state(event.method_5407()) != null
            || keyStyle(event) != null;
    }

    /** The style named by the event's translatable display name, if any. */
    private static @Nullable BarStyle keyStyle(class_345 event) {
        return event.method_5414().method_10851() instanceof class_2588 key
            ? BarStyle.byKey(key.method_11022()) : null;
    }

    private static BarStyle style(class_345 event, @Nullable BossStatePayload payload) {
        if (payload != null) {
            return BarStyle.byId(payload.boss());
        }
        BarStyle style = keyStyle(event);
        return style != null ? style : BarStyle.GENERIC;
    }

    /** Threshold count: from the payload when known, else the style's own
     *  phases. */
    private static int thresholdCount(@Nullable BossStatePayload payload, BarStyle style) {
        return payload != null ? payload.thresholds().size() : style.phases.length;
    }

    private static float threshold(@Nullable BossStatePayload payload, BarStyle style, int i) {
        return payload != null ? payload.thresholds().get(i)
            : style.phases[i];
    }

    /** Phase index: the payload's value, or the number of style thresholds
     *  the progress has reached. */
    private static int phase(@Nullable BossStatePayload payload, BarStyle style, float progress) {
        if (payload != null) return Math.max(0, payload.phase());
        int phase = 0;
        // Counts every limit the progress is at or below. Example: phases {0.66, 0.33} with
        // progress 0.5 gives 1, and progress 0.33 gives 2.
        for (float limit : style.phases) {
            if (progress <= limit) {
                phase++;
            }
        }
        return phase;
    }

    /**
     * Draws the styled bar centered at {@code top} and returns the scaled
     * height it used.
     */
    public static int draw(class_332 graphics, class_345 event, int top, boolean compact) {
        class_310 mc = class_310.method_1551();
        BarAnim anim = BossBarState.bar(event.method_5407());
        @Nullable BossStatePayload payload = anim.state;
        BarStyle style = style(event, payload);
        float now = BossBarState.now();
        // Clamped to 0..1, so the fill and the notch tests never go past the track ends.
        float progress = class_3532.method_15363(event.method_5412(), 0.0F, 1.0F);
        anim.frame(now, progress, phase(payload, style, progress), style);

        int w = compact ? COMPACT_W : FULL_W;
        int h = compact ? COMPACT_H : fullHeight(anim);
        // Half scale, shrunk further only when the window is too narrow for
        // the frame.
        float scale = 0.5F * Math.min(1.0F, (graphics.method_51421() - 8) / (w * 0.5F));
        int x = Math.round((graphics.method_51421() - w * scale) / 2.0F);

        var pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x, top);
        pose.scale(scale, scale);

        // While opening, the frame is revealed from the center outwards,
        // with a fading seam at each edge.
        float open = anim.open(now);
        // The reveal runs to 24 past each half-width, which uncovers the backdrop that overhangs
        // the frame.
        int half = Math.round((w / 2 + 24) * open);
        if (open < 1.0F) {
            // The vertical bounds reach well past the frame, so only the horizontal reveal cuts
            // anything off.
            graphics.method_44379(w / 2 - half, -40, w / 2 + half, h + 60);
        }
        if (compact) {
            drawCompact(graphics, mc.field_1772, event, anim, payload, style, now);
        } else {
            drawFull(graphics, mc.field_1772, event, anim, payload, style, now, h);
        }
        if (open < 1.0F) {
            graphics.method_44380();
            // The seams are drawn after the clip ends, so they sit on the band edges rather than
            // being cut by them.
            int seamTop = compact ? 18 : 42;
            int seamBottom = compact ? 42 : 86;
            int seam = class_9848.method_71346(1.0F - open,
                style.mono ? 0xFFFFFFFF
                    : class_9848.method_61319(0.5F, style.accent, 0xFFFFFFFF));
            graphics.method_25294(w / 2 - half - 3, seamTop, w / 2 - half + 1, seamBottom, seam);
            graphics.method_25294(w / 2 + half - 1, seamTop, w / 2 + half + 3, seamBottom, seam);
        }

        pose.popMatrix();

        // The 4 pixels are the gap below this bar, scaled like the frame.
        return Math.round((h + 4) * scale);
    }

    /** Full frame height: grows to fit the cast board as it fades in. */
    private static int fullHeight(BarAnim anim) {
        // This must match cast(): the board sits at 102 under the poise bar, else at 88, and is 30
        // tall. Example: with poise, the height grows from 118 to 132 as castAlpha goes from 0 to
        // 1. Without poise the bottom is 118, so the height does not grow.
        int castBottom = (anim.poiseShown >= 0.0F ? POISE_Y + 16 : 88) + 30;
        return Math.round(FULL_H + Math.max(0, castBottom - FULL_H) * anim.castAlpha);
    }

    // --- Full frame -------------------------------------------------------

    private static void drawFull(
        class_332 graphics, class_327 font, class_345 event,
        BarAnim anim, @Nullable BossStatePayload payload, BarStyle style, float now, int h
    ) {
        int flags = payload != null ? payload.flags() : 0;

        // Backdrop behind the whole frame.
        stretch(graphics, ATLAS, -24, -8, FULL_W + 48, h + 16, 336, 88, 64, 32, 0xFFFFFFFF);

        // The frame from the style's sheet, then the track.
        sprite(graphics, style.sheet, 0, FRAME_Y, 0, 0, FULL_W, 64, 0xFFFFFFFF);
        track(graphics, anim, payload, style, now,
            TRACK_X, TRACK_Y, TRACK_W, TRACK_H, false);
        trackText(graphics, font, anim, payload, style);

        // Enraged: a pulsing glow behind the emblem.
        if ((flags & FLAG_ENRAGED) != 0) {
            float pulse = 0.55F + 0.45F * class_3532.method_15374(now * 0.3F);
            stretch(graphics, ATLAS, -20, 4, 124, 124, 80, 0, 48, 48,
                class_9848.method_71346(0.85F * pulse, style.tint(ENRAGED)));
        }

        // The style's emblem.
        sprite(graphics, style.sheet, EMBLEM_X, EMBLEM_Y, 416, 64, 80, 80, 0xFFFFFFFF);

        // Level badge and its number.
        sprite(graphics, style.sheet, BADGE_X, BADGE_Y, 440, 144, 72, 22, 0xFFFFFFFF);
        BarText.Line level = anim.level(payload != null ? payload.level() : 0);
        // Text is drawn at twice its width(), so subtracting width() centres the number on x 42.
        // The same holds for the other "- width()" placements.
        text(graphics, font, level, 42 - level.width(), 98,
            style.tint(0xE8DCB0), 1.0F, true);

        header(graphics, font, event, anim, payload, style, now, flags);
        poise(graphics, font, anim, payload, style, now);
        cast(graphics, font, anim, style, now, flags);
        banner(graphics, font, anim, style, now);
        pops(graphics, font, anim, style, now);
    }

    /** Header band: phase pips, status chips, name and phase title. */
    private static void header(
        class_332 graphics, class_327 font, class_345 event,
        BarAnim anim, @Nullable BossStatePayload payload, BarStyle style, float now, int flags
    ) {
        // Pips: one per phase (at most six), right-aligned to the header.
        int count = thresholdCount(payload, style) + 1;
        int pipsLeft = HEAD_RIGHT;
        int phase = Math.max(0, anim.fillPhase);
        if (count > 1) {
            int n = Math.min(count, 6);
            // Pips are 18 wide on a 22 step, so the rightmost ends exactly at HEAD_RIGHT. Example:
            // three pips start at 406.
            pipsLeft = HEAD_RIGHT - n * 22 + 4;
            int current = Math.min(phase, n - 1);
            for (int i = 0; i < n; i++) {
                int px = pipsLeft + i * 22;
                if (i == current) {
                    // The current phase's pip glows.
                    float pulse = 0.6F + 0.4F * class_3532.method_15374(now * 0.2F);
                    stretch(graphics, ATLAS, px - 9, -5, 36, 36, 80, 0, 48, 48,
                        class_9848.method_71346(0.8F * pulse, style.accent));
                }
                sprite(graphics, style.sheet, px, 4,
                    i <= phase ? 440 : 458, 168, 18, 18, 0xFFFFFFFF);
            }
        }

        // Chips sit right-aligned below the pips; the title stops at them.
        int chipX = chips(graphics, font, style, now, flags);

        // The name is drawn larger unless it would not fit before the pips.
        BarText.Line title = anim.title(style, (chipX - HEAD_X - 8) / 2);
        float ns = crisp(1.5F);
        if (ns > 1.0F && anim.nameWidth(event.method_5414()) * ns > (pipsLeft - HEAD_X - 8) / 2.0F) {
            ns = 1.0F;
        }
        // Example: the pips at 406 give (406 - 104) / 3 = 100 text units at 1.5.
        int avail = (int) ((pipsLeft - HEAD_X - 8) / (2.0F * ns));
        BarText.Line name = anim.name(event.method_5414(), avail);
        int nameH = Math.round(18.0F * ns);
        int nameY = title != null
            ? Math.max(0, 26 - nameH)
            : Math.max(0, (46 - nameH) / 2);
        // Rounded down to an even atlas y, so it lands on a whole GUI pixel at half scale.
        text(graphics, font, name, HEAD_X, nameY & ~1, style.nameColor, ns, true);
        if (title != null) {
            text(graphics, font, title, HEAD_X, TITLE_Y, style.titleColor, 1.0F, true);
        }
    }

    /** The chip row, right-aligned in the header; returns its left x.
     *  Labels are dropped in {@link #CHIP_LABEL_DROP} order until the row
     *  fits its room; the icons stay. */
    private static int chips(class_332 graphics, class_327 font,
        BarStyle style, float now, int flags) {
        BarText.@Nullable Line[] labels = new BarText.Line[3];
        if ((flags & FLAG_INVULNERABLE) != 0) {
            labels[0] = BarText.ui("gui.mysticalterrain.bossbar.invulnerable", "INVULNERABLE");
        }
        if ((flags & FLAG_MARKED) != 0) {
            labels[1] = BarText.ui("gui.mysticalterrain.bossbar.marked", "TARGETED");
        }
        if ((flags & FLAG_ENRAGED) != 0) {
            labels[2] = BarText.ui("gui.mysticalterrain.bossbar.enraged", "ENRAGED");
        }
        boolean buffed = (flags & FLAG_BUFFED) != 0;
        int room = 284;
        int dropped = 0;
        // Drops labels in CHIP_LABEL_DROP order until the row fits 284. If even icon-only chips
        // overflow, the loop stops after all three.
        while (dropped < CHIP_LABEL_DROP.length
            && chipRow(labels, dropped, buffed) > room) {
            dropped++;
        }

        // Chips go right to left from HEAD_RIGHT: invulnerable, then marked, then enraged, with
        // the buff icon leftmost.
        int x = HEAD_RIGHT;
        if (labels[0] != null) {
            x = chip(graphics, font, x, ICON_INVULN, chipLabel(labels, 0, dropped),
                style.tint(INVULNERABLE), 1.0F);
        }
        if (labels[1] != null) {
            float pulse = 0.65F + 0.35F * class_3532.method_15374(now * 0.5F);
            x = chip(graphics, font, x, ICON_TARGET, chipLabel(labels, 1, dropped),
                style.tint(MARKED), pulse);
        }
        if (labels[2] != null) {
            x = chip(graphics, font, x, ICON_ENRAGED, chipLabel(labels, 2, dropped),
                style.tint(ENRAGED), 1.0F);
        }
        if (buffed) {
            // The buff glyph plus GAP is the 24 that chipRow reserves for it.
            x -= 20;
            sprite(graphics, ATLAS, x, CHIP_Y + 2, 176, 0, 16, 16,
                style.tint(BUFFED));
            x -= GAP;
        }
        return x;
    }

    /** The label actually drawn for chip {@code i}: null once it has
     *  been dropped. */
    private static BarText.@Nullable Line chipLabel(BarText.@Nullable Line[] labels, int i, int dropped) {
        // The first dropped entries of CHIP_LABEL_DROP are the labels already removed.
        for (int k = 0; k < dropped; k++) {
            if (CHIP_LABEL_DROP[k] == i) return null;
        }
        return labels[i];
    }

    private static int chipRow(BarText.@Nullable Line[] labels, int dropped, boolean buffed) {
        int w = buffed ? 24 : 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
                w += chipWidth(chipLabel(labels, i, dropped)) + GAP;
            }
        }
        return w;
    }

    private static int chipWidth(BarText.@Nullable Line label) {
        // Icon room plus twice the label width plus padding. Example: a label of width 40 gives
        // 112; an icon alone gives 28.
        return label != null ? 26 + label.width() * 2 + 6 : 28;
    }

    /** One chip: right edge fixed, growing leftward with its label.
     *  Returns the x for the next chip. */
    private static int chip(class_332 graphics, class_327 font,
        int right, int icon, BarText.@Nullable Line label, int color, float alpha) {
        int w = chipWidth(label);
        int x = right - w;
        int plate = class_9848.method_71346(alpha, color);
        sprite(graphics, ATLAS, x, CHIP_Y, 240, 0, 6, 20, plate);
        stretch(graphics, ATLAS, x + 6, CHIP_Y, w - 12, 20, 246, 0, 4, 20, plate);
        sprite(graphics, ATLAS, x + w - 6, CHIP_Y, 250, 0, 6, 20, plate);
        // Shifted one pixel right when alone, centring the 16-pixel icon in the 28-pixel chip.
        sprite(graphics, ATLAS, label != null ? x + 5 : x + 6, CHIP_Y + 2,
            128 + icon * 16, 0, 16, 16, plate);
        if (label != null) {
            text(graphics, font, label, x + 24, CHIP_Y + 2,
                class_9848.method_71346(alpha, class_9848.method_61319(0.6F, color, 0xFFFFFFFF)),
                1.0F, true);
        }
        return x - GAP;
    }

    /** Text on the track: percent at the right end, health in the middle,
     *  and the ward amount at the left end when there is a shield. */
    private static void trackText(class_332 graphics, class_327 font,
        BarAnim anim, @Nullable BossStatePayload payload, BarStyle style) {
        int y = TRACK_Y + 2;
        BarText.Line pct = anim.percent(anim.target);
        outlined(graphics, font, pct, 472 - pct.width() * 2, y,
            0xFFFFFFFF, 0xD0000000, 1.0F);

        // Without a payload or a positive max health, only the percent is shown.
        if (payload == null || payload.maxHealth() <= 0.0F) return;

        // Health numbers are shown multiplied by the payload's scale.
        float scale = payload.hpScale() > 0.0F ? payload.hpScale() : 1.0F;
        int max = Math.round(payload.maxHealth() * scale);
        BarText.Line hp = anim.hp(Math.round(anim.target * payload.maxHealth() * scale), max);
        outlined(graphics, font, hp, TRACK_X + TRACK_W / 2 - hp.width(), y, 0xFFFFFFFF, 0xD0000000, 1.0F);
        if (payload.shield() > 0.0F) {
            int ward = style.tint(WARD);
            BarText.Line value = anim.ward(Math.round(payload.shield() * scale));
            sprite(graphics, ATLAS, TRACK_X + 4, TRACK_Y + 2, 224, 0, 16, 16, ward);
            outlined(graphics, font, value, TRACK_X + 22, y,
                class_9848.method_61319(0.5F, ward, 0xFFFFFFFF), 0xD0000000, 1.0F);
        }
    }

    /** The poise bar under the track; hidden while the poise value is
     *  negative. */
    private static void poise(class_332 graphics, class_327 font,
        BarAnim anim, @Nullable BossStatePayload payload, BarStyle style, float now) {
        if (anim.poiseShown < 0.0F) return;
        // The staggered state comes only from the payload.
        if (payload == null) return;

        sprite(graphics, ATLAS, POISE_X, POISE_Y, 0, 68, 296, 12, 0xFFFFFFFF);
        boolean broken = payload.staggered();
        int color = style.tint(POISE);
        // Toggles every 3 time units.
        if (broken && ((int) (now / 3.0F)) % 2 == 0) {
            color = 0xFFFFFFFF; // The broken bar blinks white
        }
        // The fill is 288 wide, inset 4 inside the 296-wide frame.
        int pw = Math.round(class_3532.method_15363(anim.poiseShown, 0.0F, 1.0F) * 288);
        if (pw > 0) {
            sprite(graphics, ATLAS, POISE_X + 4, POISE_Y + 3, 0, 80, pw, 6, color);
        }
        // A white flash fading out after the stagger.
        float flash = 1.0F - (now - anim.staggerAt) / 12.0F;
        if (flash > 0.0F) {
            graphics.method_25294(POISE_X + 2, POISE_Y + 1, POISE_X + 282 + 12, POISE_Y + 11,
                class_9848.method_61317(0.85F * flash));
        }

        if (broken) {
            BarText.Line label = BarText.ui("gui.mysticalterrain.bossbar.staggered", "STAGGERED");
            // Starts at 1.5x and shrinks to 1x over 6 units after the stagger.
            float scale = 1.0F + 0.5F * Math.max(0.0F, 1.0F - (now - anim.staggerAt) / 6.0F);
            int cx = POISE_X + 148;
            int cy = POISE_Y + 6;
            int labelX = cx - Math.round(label.width() * scale);
            int labelY = cy - Math.round(8.0F * scale);
            outlined(graphics, font, label, labelX, labelY,
                style.tint(0xFFE2A0), 0xE0000000, scale);
        }
    }

    /** The cast board: the spell's name and progress, below the poise bar
     *  when that is shown. */
    private static void cast(class_332 graphics, class_327 font,
        BarAnim anim, BarStyle style, float now, int flags) {
        BarText.Line name = anim.castName;
        float al = anim.castAlpha;
        if (al <= 0.01F || name == null) return; // Nothing being cast now

        // Must stay in step with fullHeight(), which sizes the frame from the same two positions.
        int y = anim.poiseShown >= 0.0F ? POISE_Y + 16 : 88;
        sprite(graphics, ATLAS, CAST_X, y, 0, 88, 336, 28, class_9848.method_61317(al));
        // 300 pixels from x 140, ending at 440 where the telegraph overlay ends.
        int fw = Math.round(anim.castProgress * 300.0F);
        int tint = style.mono ? 0xFFFFFFFF
            : class_9848.method_61319(0.35F, style.accent, 0xFFFFFFFF);
        if (fw > 0) {
            sprite(graphics, ATLAS, 140, y + 6, 0, 116, fw, 16, class_9848.method_71346(al, tint));
            if (fw < 300) {
                // Bright leading edge of the progress fill.
                graphics.method_25294(140 + Math.max(0, fw - 2), y + 6, 140 + fw, y + 22,
                    class_9848.method_61317(0.9F * al));
            }
        }

        boolean telegraph = (flags & FLAG_TELEGRAPH) != 0;
        if (telegraph) {
            // Telegraphed attack: pulsing red over the fill and a glow
            // behind the icon.
            float pulse = 0.5F + 0.5F * class_3532.method_15374(now * 1.2F);
            graphics.method_25294(140, y + 6, 440, y + 22,
                class_9848.method_71346(0.3F * pulse * al, style.tint(LOW)));
            stretch(graphics, ATLAS, CAST_X - 6, y - 6, 40, 40, 80, 0, 48, 48,
                class_9848.method_71346(0.8F * al, style.tint(WARNING)));
        }
        // Steady while telegraphed; otherwise it pulses between 0.2 and 1.0.
        float blink = telegraph ? 1.0F : 0.6F + 0.4F * class_3532.method_15374(now * 0.6F);
        sprite(graphics, ATLAS, CAST_X + 6, y + 6, 192, 0, 16, 16,
            class_9848.method_71346(al * blink, style.tint(WARNING)));
        outlined(graphics, font, name, 290 - name.width(), y + 4,
            class_9848.method_61317(al), class_9848.method_71346(0.85F * al, 0x000000), 1.0F);
    }

    /** The phase banner: slides in from the left, drifts, then flies off
     *  to the right while fading. */
    private static void banner(class_332 graphics, class_327 font,
        BarAnim anim, BarStyle style, float now) {
        float elapsed = now - anim.bannerAt;
        // 50 units in all: slide in over 0..8, hold and drift over 8..40, fly out over 40..50.
        if (elapsed < 0.0F || elapsed > 50.0F) return;

        float alpha;
        float off; // Horizontal offset from the track's center
        if (elapsed < 8.0F) {
            // Slide in from the left, eased.
            float eased = ease(elapsed / 8.0F);
            alpha = eased;
            off = -140.0F * (1.0F - eased);
        } else if (elapsed < 40.0F) {
            alpha = 1.0F;
            off = (elapsed - 8.0F) * 0.25F; // Slow drift to the right
        } else {
            // Fly off to the right, fading.
            float fade = (elapsed - 40.0F) / 10.0F;
            alpha = 1.0F - fade;
            // Starts from 8, the drift's value at 40 ((40 - 8) * 0.25), so the banner does not
            // jump.
            off = 8.0F + fade * fade * 140.0F;
        }

        int cx = TRACK_X + TRACK_W / 2 + Math.round(off);
        int cy = TRACK_Y + TRACK_H / 2;

        // The banner's plate, in the style's accent.
        sprite(graphics, ATLAS, cx - 160, cy - 18, 0, 132, 320, 36,
            class_9848.method_71346(alpha, style.accent));

        BarText.Line line = BarText.banner(anim.bannerPhase);
        float scale = crisp(1.5F);
        int glow = class_9848.method_71346(0.9F * alpha, class_9848.method_61321(style.accent, 0.35F));
        outlined(graphics, font, line, cx - Math.round(line.width() * scale),
            (cy - Math.round(7.0F * scale)) & ~1,
            class_9848.method_61317(alpha), glow, scale);
    }

    /**
     * Must repeat banner()'s alpha timing so the pops fade exactly as the banner appears.
     */
    private static float bannerAlpha(BarAnim anim, float now) {
        float elapsed = now - anim.bannerAt;
        if (elapsed < 0.0F || elapsed > 50.0F) return 0.0F;

        return elapsed < 8.0F ? ease(elapsed / 8.0F)
            : elapsed < 40.0F ? 1.0F : 1.0F - (elapsed - 40.0F) / 10.0F;
    }

    /** Floating numbers over the track, oldest first; they rise, punch
     *  on arrival and fade out, and are hidden under the banner. */
    private static void pops(class_332 graphics, class_327 font,
        BarAnim anim, BarStyle style, float now) {
        float big = crisp(1.5F);
        float under = 1.0F - bannerAlpha(anim, now); // The banner hides the pops
        if (under <= 0.01F) return;

        int n = anim.pops.length;
        // Pops stay left of the percent text.
        BarText.Line pct = anim.percent(anim.target);
        int right = 472 - pct.width() * 2 - 6;
        // The pops form a ring buffer. Starting after the newest reaches the oldest first, so
        // newer pops draw over older ones.
        for (int k = 1; k <= n; k++) {
            BarAnim.Pop pop = anim.pops[(anim.newest() + k) % n];
            BarText.Line line = pop.line;
            if (line == null || !pop.alive(now)) continue;

            float age = now - pop.bornAt;
            float life = age / BarAnim.POP_LIFE;
            // Decelerating rise.
            float rise = 1.0F - (1.0F - life) * (1.0F - life);
            // Up to 1.3x larger, easing back over 5 units after pop.at.
            float punch = Math.max(0.0F, 1.0F - (now - pop.at) / 5.0F);
            float scale = (pop.big ? big : 1.0F) * (1.0F + 0.3F * punch);
            // Fades out over the last 30% of its life.
            float alpha = under * (life > 0.7F ? (1.0F - life) / 0.3F : 1.0F);
            if (now > pop.fadeAt) {
                alpha *= Math.max(0.0F, 1.0F - (now - pop.fadeAt) / BarAnim.POP_FADE);
            }
            int color = style.tint(pop.ward ? WARD
                : pop.big ? NUMBER_BIG : NUMBER);
            if (punch > 0.0F) {
                // Whitened while the punch lasts.
                color = class_9848.method_61319(punch * 0.8F, color, 0xFFFFFFFF);
            }

            // Placed at the pop's fraction of the track, drifting right,
            // kept within the track.
            int halfW = Math.round(line.width() * scale) + 4;
            int x = TRACK_X + Math.round(pop.frac * TRACK_W + pop.dx + age * 0.6F);
            // Keeps the number inside the track and left of the percent. The max prevents an
            // inverted range when the room is smaller than the number.
            x = class_3532.method_15340(x, TRACK_X + halfW, Math.max(TRACK_X + halfW, right - halfW));
            int y = TRACK_Y + TRACK_H / 2 - Math.round(rise * 6.0F);

            // A dark plate behind each number.
            int via = Math.round(16.0F * scale);
            plate(graphics, x - halfW - 2, y - via / 2 - 3, 2 * halfW + 4,
                via + 5, class_9848.method_71346(0.82F * alpha, 0x2A1E1A));

            outlined(graphics, font, line,
                x - Math.round(line.width() * scale), y - Math.round(8.0F * scale),
                class_9848.method_71346(alpha, color),
                class_9848.method_71346(0.9F * alpha, 0x000000), scale);
        }
    }

    /** Compact frame: backdrop, frame, track and emblem, with the name,
     *  percent, status icons and phase pips in one line above. */
    private static void drawCompact(
        class_332 graphics, class_327 font, class_345 event,
        BarAnim anim, @Nullable BossStatePayload payload, BarStyle style, float now
    ) {
        int flags = payload != null ? payload.flags() : 0;
        stretch(graphics, ATLAS, -16, -6, COMPACT_W + 32, COMPACT_H + 8, 336, 88, 64, 32, 0xFFFFFFFF);
        sprite(graphics, style.sheet, C_FRAME_X, C_FRAME_Y, 0, 144, 400, 32, 0xFFFFFFFF);
        track(graphics, anim, payload, style, now,
            C_TRACK_X, C_TRACK_Y, C_TRACK_W, C_TRACK_H, true);
        if ((flags & FLAG_ENRAGED) != 0) {
            float pulse = 0.55F + 0.45F * class_3532.method_15374(now * 0.3F);
            stretch(graphics, ATLAS, -12, -2, 64, 64, 80, 0, 48, 48,
                class_9848.method_71346(0.85F * pulse, style.tint(ENRAGED)));
        }
        sprite(graphics, style.sheet, 0, 10, 400, 144, 40, 40, 0xFFFFFFFF);

        // The line above the track fills from the right: pips, percent,
        // then status icons.
        int right = 404;
        int count = thresholdCount(payload, style) + 1;
        int phase = Math.max(0, anim.fillPhase);
        if (count > 1) {
            int n = Math.min(count, 6);
            for (int i = n - 1; i >= 0; i--) {
                // 12-pixel pips on a 14 step, laid from the right edge leftward.
                right -= 14;
                stretch(graphics, style.sheet, right, 3, 12, 12,
                    i <= phase ? 440 : 458, 168, 18, 18, 0xFFFFFFFF);
            }
            right -= 4;
        }
        BarText.Line pct = anim.percent(anim.target);
        right -= pct.width() * 2;
        text(graphics, font, pct, right, 0, 0xFFE8E8E8, 1.0F, true);
        right -= 4;

        right = icon(graphics, right, flags, FLAG_INVULNERABLE, ICON_INVULN, style.tint(INVULNERABLE));
        right = icon(graphics, right, flags, FLAG_MARKED, ICON_TARGET, style.tint(MARKED));
        right = icon(graphics, right, flags, FLAG_ENRAGED, ICON_ENRAGED, style.tint(ENRAGED));
        right = icon(graphics, right, flags, FLAG_BUFFED, ICON_BUFF, style.tint(BUFFED));

        // The name gets the room that is left.
        BarText.Line name = anim.name(event.method_5414(), (right - 44 - 6) / 2);
        text(graphics, font, name, 44, 0, style.nameColor, 1.0F, true);
    }

    /** One 16px status glyph in the compact line, drawn only when its flag
     *  is set; returns the right edge for the next one. */
    private static int icon(class_332 graphics, int right, int flags, int flag,
        int glyph, int color) {
        if ((flags & flag) == 0) return right;

        sprite(graphics, ATLAS, right - 16, 1, 128 + glyph * 16, 0, 16, 16, color);
        return right - 18;
    }

    /** The track: phase fill (cross-faded on phase change), heal preview,
     *  damage chip, sheen, ward, invulnerable tint, low-health warning,
     *  overlay, phase flash and threshold notches. */
    private static void track(class_332 graphics, BarAnim anim,
        @Nullable BossStatePayload payload, BarStyle style, float now,
        int tx, int ty, int tw, int th, boolean compact) {
        int fw = Math.round(class_3532.method_15363(anim.shown, 0.0F, 1.0F) * tw);
        // Sheets hold four fill strips, 20 tall, from v 64 to 143, so phases past 3 reuse the last
        // one.
        int phase = class_3532.method_15340(anim.fillPhase, 0, 3);
        int prev = class_3532.method_15340(anim.prevFillPhase, 0, 3);
        // The cross-fade takes 16 units after the fill phase changes.
        float mix = class_3532.method_15363((now - anim.fillPhaseAt) / 16.0F, 0.0F, 1.0F);
        if (fw > 0) {
            if (mix < 1.0F && prev != phase) {
                // Cross-fade from the previous phase's fill to the new one.
                fillStrip(graphics, style.sheet, tx, ty, fw, th, tw, prev, 0xFFFFFFFF);
                // The new fill is drawn over the old one with rising alpha.
                fillStrip(graphics, style.sheet, tx, ty, fw, th, tw, phase, class_9848.method_61317(mix));
            } else {
                fillStrip(graphics, style.sheet, tx, ty, fw, th, tw, phase, 0xFFFFFFFF);
            }
        }

        // Heal preview: the gap between the shown fill and a higher target
        // pulses green.
        int target = Math.round(class_3532.method_15363(anim.target, 0.0F, 1.0F) * tw);
        if (target > fw) {
            float pulse = 0.7F + 0.3F * class_3532.method_15374(now * 0.8F);
            graphics.method_25294(tx + fw, ty, tx + target, ty + th,
                class_9848.method_71346(0.75F * pulse, style.tint(HEAL)));
            graphics.method_25294(tx + fw, ty, tx + target, ty + th / 3,
                class_9848.method_61317(0.35F * pulse));
        }
        // Damage chip: white at first, then fading to the style's chip color.
        int cw = Math.round(class_3532.method_15363(anim.chip, 0.0F, 1.0F) * tw);
        // White for 3 units, then blending to style.chip over the next 8.
        if (cw > fw) {
            float age = now - anim.chipAt;
            int col = age < 3.0F ? 0xFFFFFFFF
                : class_9848.method_61319(class_3532.method_15363((age - 3.0F) / 8.0F, 0.0F, 1.0F), 0xFFFFFFFF, style.chip);
            graphics.method_25294(tx + fw, ty, tx + cw, ty + th, class_9848.method_71346(0.92F, col));
            graphics.method_25294(tx + fw, ty + th - th / 4, tx + cw, ty + th, 0x38000000);
        }

        // A sheen passing over the fill from left to right, then a pause.
        float cycle = (now % 100.0F) / 45.0F;
        if (cycle < 1.0F && fw > 16) {
            int sx = Math.round(-64.0F + cycle * (fw + 64));
            int left = Math.max(sx, 0);
            int right = Math.min(sx + 64, fw);
            if (right > left) {
                // Clipped to the fill. The u offset left - sx keeps the visible part sampling the
                // matching slice of the 64-wide sheen.
                stretch(graphics, ATLAS, tx + left, ty, right - left, th,
                    left - sx, 0, right - left, 20, class_9848.method_61317(0.85F));
            }
        }

        // Ward: a scrolling overlay sized by shield over its maximum, with
        // a flash when it changes.
        if (payload != null && payload.shield() > 0.0F && payload.shieldMax() > 0.0F) {
            int ward = style.tint(WARD);
            int ww = Math.round(class_3532.method_15363(payload.shield() / payload.shieldMax(), 0.0F, 1.0F) * tw);
            // The u offset runs 31 down to 0, a full 32-pixel cycle every 40 units.
            int scroll = 31 - Math.floorMod((int) (now * 0.8F), 32);
            if (ww > 0) {
                stretch(graphics, ATLAS, tx, ty, ww, th,
                    scroll, 48, ww, 20, class_9848.method_71346(0.55F, ward));
                graphics.method_25294(tx + Math.max(0, ww - 2), ty, tx + ww, ty + th,
                    class_9848.method_61317(0.9F));
            }
            // A flash lasting 10 units after wardAt.
            float fade = 1.0F - (now - anim.wardAt) / 10.0F;
            if (fade > 0.0F) {
                graphics.method_25294(tx, ty, tx + tw, ty + th,
                    class_9848.method_71346(0.6F * fade, ward));
            }
        }

        // Invulnerable: a grey tint over the whole track.
        int flags = payload != null ? payload.flags() : 0;
        if ((flags & FLAG_INVULNERABLE) != 0) {
            graphics.method_25294(tx, ty, tx + tw, ty + th,
                class_9848.method_71346(0.45F, style.tint(0xA8B4C0)));
        }
        // Below a fifth of the track: a pulsing fill and a red border.
        if (anim.shown > 0.0F && anim.shown < 0.2F) {
            float pulse = 0.5F + 0.5F * class_3532.method_15374(now * 0.45F);
            if (fw > 0) {
                graphics.method_25294(tx, ty, tx + fw, ty + th,
                    class_9848.method_61317(0.22F * pulse));
            }
            int low = class_9848.method_71346(0.75F * pulse, style.tint(LOW));
            // A 2-pixel border set 1 pixel outside the track.
            graphics.method_25294(tx - 3, ty - 3, tx + tw + 3, ty - 1, low);
            graphics.method_25294(tx - 3, ty + th + 1, tx + tw + 3, ty + th + 3, low);
            graphics.method_25294(tx - 3, ty - 1, tx - 1, ty + th + 1, low);
            graphics.method_25294(tx + tw + 1, ty - 1, tx + tw + 3, ty + th + 1, low);
        }
        stretch(graphics, ATLAS, tx, ty, tw, th, 64, 0, 4, 20, 0xFFFFFFFF);
        // White flash fading out after the phase banner starts.
        float flash = 1.0F - (now - anim.bannerAt) / 12.0F;
        if (flash > 0.0F) {
            graphics.method_25294(tx, ty, tx + tw, ty + th,
                class_9848.method_61317(0.7F * flash));
        }
        // Threshold notches: grey once the target is at or below them,
        // lit otherwise.
        int n = thresholdCount(payload, style);
        int lit = style.mono ? 0xFFFFFFFF
            : class_9848.method_61319(0.5F, style.accent, 0xFFFFFFFF);
        for (int i = 0; i < n; i++) {
            float limit = threshold(payload, style, i);
            // Notches at or past either end are skipped.
            if (limit <= 0.0F || limit >= 1.0F) continue;

            int nx = tx + Math.round(limit * tw);
            int col = anim.target <= limit ? 0xFF6A6A6A : lit;
            if (compact) {
                stretch(graphics, ATLAS, nx - 3, ty - 3, 6, th + 6, 72, 0, 8, 28, col);
            } else {
                sprite(graphics, ATLAS, nx - 4, ty - 4, 72, 0, 8, 28, col);
            }
        }
    }

    private static void fillStrip(class_332 graphics, class_2960 sheet,
        int x, int y, int w, int h, int trackW, int phase, int color) {
        // The sheet's fill strips are TRACK_W wide; narrower tracks sample
        // the same fraction of the strip.
        int uw = trackW == TRACK_W ? w : Math.max(1, Math.round(w * (float) TRACK_W / trackW));
        stretch(graphics, sheet, x, y, w, h, 0, 64 + phase * TRACK_H, uw, TRACK_H, color);
    }

    // --- Primitives ------------------------------------------------------

    /** One unscaled sprite from a 512x256 sheet. */
    private static void sprite(class_332 graphics, class_2960 tex,
        int x, int y, int u, int v, int w, int h, int color) {
        // Zero or negative sizes, such as an empty fill or a chip narrower than its caps, draw
        // nothing.
        if (w <= 0 || h <= 0) return;
        graphics.method_25293(class_10799.field_56883, tex, x, y,
            u, v, w, h, w, h, TEX_W, TEX_H, color);
    }

    /** A plate of any width: fixed end caps with a stretched middle. */
    private static void plate(class_332 graphics, int x, int y, int w, int h, int color) {
        stretch(graphics, ATLAS, x, y, 6, h, 240, 0, 6, 20, color);
        stretch(graphics, ATLAS, x + 6, y, w - 12, h, 246, 0, 4, 20, color);
        stretch(graphics, ATLAS, x + w - 6, y, 6, h, 250, 0, 6, 20, color);
    }

    /** A stretched sprite: a w*h blit sampling uw*vh source pixels. */
    private static void stretch(class_332 graphics, class_2960 tex,
        int x, int y, int w, int h, int u, int v, int uw, int vh, int color) {
        if (w <= 0 || h <= 0) return;
        graphics.method_25293(class_10799.field_56883, tex, x, y,
            u, v, w, h, uw, vh, TEX_W, TEX_H, color);
    }

    /** Text at twice the given scale, cancelling the frame's half scale. */
    private static void text(class_332 graphics, class_327 font,
        BarText.Line line, int x, int y, int color, float scale, boolean shadow) {
        var pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(2.0F * scale, 2.0F * scale);
        graphics.method_51430(font, line.text(), 0, 0, color, shadow);
        pose.popMatrix();
    }

    /** Text with an outline: four offset passes in the outline color, then
     *  the text itself. */
    private static void outlined(class_332 graphics, class_327 font,
        BarText.Line line, int x, int y, int color, int outline, float scale) {
        var pose = graphics.method_51448();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(2.0F * scale, 2.0F * scale);
        // The offsets are 1 text unit, which is 2 atlas pixels at scale 1.
        graphics.method_51430(font, line.text(), -1, 0, outline, false);
        graphics.method_51430(font, line.text(), 1, 0, outline, false);
        graphics.method_51430(font, line.text(), 0, -1, outline, false);
        graphics.method_51430(font, line.text(), 0, 1, outline, false);
        graphics.method_51430(font, line.text(), 0, 0, color, false);
        pose.popMatrix();
    }

    /** {@code target} rounded down to a whole number of screen pixels per
     *  GUI pixel at the current GUI scale, never below 1. */
    private static float crisp(float target) {
        int gs = Math.max(1, class_310.method_1551().method_22683().method_4495());
        // Example: GUI scale 3 and target 1.5 give floor(4.5) / 3 = 1.33; scale 2 gives 1.5; scale
        // 1 gives 1.
        return (float) Math.max(gs, (int) Math.floor(target * gs)) / gs;
    }

    private static float ease(float t) {
        float k = 1.0F - class_3532.method_15363(t, 0.0F, 1.0F);
        // Cubic ease-out: t 0.5 gives 0.875.
        return 1.0F - k * k * k;
    }
}
