package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_3532;
import net.minecraft.class_9848;

import org.jspecify.annotations.Nullable;

/**
 * Draws a boss's bar from its own 512x128 sheet ({@code textures/gui/boss_bar/<boss>.png}): the
 * name centred on top, the frame beneath it, then the fill, a damage trail, a moving glint and one
 * marker per phase threshold. Bosses without an entry are not styled here.
 */
@Environment(EnvType.CLIENT)
public final class BossBarRenderer {

    private static final int FRAME_W = 232;
    private static final int FRAME_H = 26;
    private static final int FILL_X = 25, FILL_Y = 11, FILL_W = 182, FILL_H = 7; // into the frame
    private static final int ROW = 38;

    /** Sheet texture, name colour and the health fractions at which phase markers are drawn. */
    @Environment(EnvType.CLIENT)
    private record Style(class_2960 sheet, int nameColor, float[] phases) {}

    private static final Map<String, Style> STYLES = new HashMap<>();

    /** Per-bar damage trail (trail health, idle ticks) keyed by event id. */
    private static final Map<UUID, float[]> TRAILS = new HashMap<>();

    static {
        style("entity.minecraft.ender_dragon", "ender_dragon", 15247103, 0.7f, 0.25f, 0.1f);
        style("entity.mysticalterrain.pyraxis", "pyraxis", 16756832, 0.66f, 0.33f);
        style("entity.mysticalterrain.hrimthane", "hrimthane", 13168895, 0.66f, 0.33f);
        style("entity.mysticalterrain.lirael", "lirael", 16759016, 0.66f, 0.33f);
        style("entity.mysticalterrain.grothmaw", "grothmaw", 15786144, 0.5f, 0.2f);
        style("entity.mysticalterrain.hollow_warden", "hollow_warden", 13158640, 0.66f, 0.33f);
        style("entity.mysticalterrain.bogrot", "bogrot", 12120208, 0.5f, 0.25f);
        style("entity.mysticalterrain.sekhmar", "sekhmar", 16769162, 0.66f, 0.33f);
        style("entity.mysticalterrain.mycelord", "mycelord", 9502688, 0.6f, 0.3f);
        style("entity.mysticalterrain.archon", "archon", 9498879, 0.75f, 0.5f, 0.25f);
        style("entity.mysticalterrain.astrael", "astrael", 16774344, 0.66f, 0.33f);
    }

    private BossBarRenderer() {}

    private static void style(String key, String sheet, int color, float... phases) {
        STYLES.put(key, new Style(MysticalTerrain.id("textures/gui/boss_bar/" + sheet + ".png"), color, phases));
    }

    /** True for a boss that draws its own bar. */
    public static boolean isStyled(class_345 event) {
        return style(event) != null;
    }

    private static @Nullable Style style(class_345 event) {
        if (event.method_5414().method_10851() instanceof class_2588 t)
            return STYLES.get(t.method_11022());
        return null;
    }

    /** Renders {@code event} at screen-space y; returns the height consumed. */
    public static int draw(class_332 g, class_345 event, int y) {
        Style st = style(event);
        class_310 mc = class_310.method_1551();
        int x = g.method_51421() / 2 - 116; // 232-wide frame, centred on screen

        float now = (mc.field_1687 != null ? mc.field_1687.method_75260() : 0L)
                + mc.method_61966().method_60637(false);
        float p = class_3532.method_15363(event.method_5412(), 0f, 1f);

        // Damage trail: snaps up with p on heals; on a hit it holds for 20 frames, then drains down to p.
        float[] trail = TRAILS.computeIfAbsent(event.method_5407(), id -> new float[]{p, 0});
        if (p >= trail[0]) {
            trail[0] = p;
            trail[1] = 0;
        } else {
            trail[1] += 1;
            if (trail[1] > 20) trail[0] = Math.max(p, trail[0] - 0.004f);
        }

        // Name, centred above the frame.
        class_2561 name = event.method_5414();
        int nameY = y;
        g.method_51439(mc.field_1772, name, g.method_51421() / 2 - mc.field_1772.method_27525(name) / 2, nameY,
                0xFF000000 | st.nameColor(), true);

        int top = y + 10;
        g.method_25302(class_10799.field_56883, st.sheet(), x, top, 0, 0, FRAME_W, FRAME_H, FRAME_W * 2,
                FRAME_H * 2, 512, 128);

        int fx = x + FILL_X, fy = top + FILL_Y;
        // Track behind the fill.
        g.method_25302(class_10799.field_56883, st.sheet(), fx, fy, 0, 72, FILL_W, FILL_H, FILL_W * 2,
                FILL_H * 2, 512, 128);

        // Damage trail first (underneath), then the live fill, then the glint.
        int trailW = Math.round(trail[0] * FILL_W);
        int fillW = Math.round(p * FILL_W);
        if (trailW > fillW) g.method_25294(fx + fillW, fy, fx + trailW, fy + 7, 0xB0FFF4E0);
        if (fillW > 0) {
            // Below a quarter of its health the fill pulses toward red.
            int tint = 0xFFFFFFFF;
            if (p < 0.25f) {
                float v = 0.75f + 0.25f * class_3532.method_15374(now * 0.35f);
                tint = class_9848.method_61318(1f, 1f, v, v);
            }
            g.method_25293(class_10799.field_56883, st.sheet(), fx, fy, 0, 56, fillW, 7, fillW * 2, 14, 512,
                    128, tint);

            // A 24px glint sweeps across the bar every 70 ticks, clipped to the filled width.
            float cycle = (now % 70f) / 70f;
            int gsx = fx - 24 + Math.round(cycle * (FILL_W + 48));
            int gx0 = Math.max(gsx, fx), gx1 = Math.min(gsx + 24, fx + fillW);
            if (gx1 > gx0) g.method_25302(class_10799.field_56883, st.sheet(), gx0, fy, (gx0 - gsx) * 2, 88,
                    gx1 - gx0, 7, (gx1 - gx0) * 2, 14, 512, 128);
        }
        // Phase markers: one notch per threshold, bright while p is above it and dimmed once below.
        for (float threshold : st.phases()) {
            int sx = fx + Math.round(threshold * FILL_W) - 3;
            int rung = p > threshold ? 0xFFFFFFFF : 0x80FFFFFF;
            g.method_25293(class_10799.field_56883, st.sheet(), sx, fy - 2, 64, 88, 6, 11, 12, 22, 512,
                    128, rung);
        }
        return 48;
    }

    /** Drops a bar's trail state. */
    public static void forget(UUID id) {
        TRAILS.remove(id);
    }
}
