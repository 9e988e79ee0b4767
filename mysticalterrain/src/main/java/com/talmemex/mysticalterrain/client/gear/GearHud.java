/*
 * Builds, each frame, a row of ability slots from the held weapon kit and the active armor set,
 * then draws it beside the hotbar on the side picked by a player setting. render collects up to
 * four Widget records, lays them out, and hands each to widget, which reads the cooldown fraction,
 * ticks left and end flash from GearClientState under that widget's key. Above the row, render
 * stacks a resonance bar and, while the same kit is being charged, a segmented charge meter,
 * moving a shared top edge upward for each. GearClient also calls activeSet to decide whether the
 * set key may send.
 */
package com.talmemex.mysticalterrain.client.gear;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.vfx.Vfx;
import com.talmemex.mysticalterrain.gear.Active;
import com.talmemex.mysticalterrain.gear.ArmorKit;
import com.talmemex.mysticalterrain.gear.Charge;
import com.talmemex.mysticalterrain.gear.GearUse;
import com.talmemex.mysticalterrain.gear.MysticArmor;
import com.talmemex.mysticalterrain.gear.MysticWeapon;
import com.talmemex.mysticalterrain.gear.WeaponKit;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenal;
import com.talmemex.mysticalterrain.gear.arsenal.Arsenals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_10725;
import net.minecraft.class_10799;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4061;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.jspecify.annotations.Nullable;

/**
 * The ability slot row beside the hotbar: the held kit's gear slots plus the active set ability,
 * each with icon, cooldown sweep and ready glow, topped by resonance and charge meters.
 * Icons are {@code <kit>_<slot>} per kit and {@code set_<boss>} per set, with a generic fallback.
 */
@Environment(EnvType.CLIENT)
final class GearHud implements HudElement {

    /** Slot size in GUI px: 16px icon plus a 1px rim each side. */
    private static final int SLOT = 18;
    /**
     * Spacing between slots, and between the row and the screen's bottom edge, in GUI px.
     */
    private static final int GAP = 2;

    /** Fallback icon when a gear sprite is missing. */
    private static final class_2960 GENERIC = MysticalTerrain.id("gear/generic");

    /**
     * Read only for the bound key's display text, which becomes the set slot's label.
     */
    private final class_304 setKey;

    @Environment(EnvType.CLIENT)
    private record Widget(class_2960 icon, String key, Vfx.Palette palette, @Nullable Active active,
            float resonance, @Nullable String label) {

        /** Has a resonance cost and enough resonance to pay it. */
        boolean empowerReady() {
            // The set widget is built with resonance 0, so for it this test never passes and its
            // border never pulses.
            return active != null && active.cost() > 0 && resonance >= active.cost();
        }
    }

    GearHud(class_304 setKey) {
        this.setKey = setKey;
    }

    /** The kit of the first mystic weapon in main or off hand, or null. */
    static @Nullable WeaponKit held(class_1657 player) {
        // Stacks are checked in array order, so a mystic weapon in the first wins over one in the
        // second; empty or non-mystic stacks are skipped.
        for (class_1799 stack : new class_1799[] {player.method_6047(), player.method_6079()}) {
            if (stack.method_7909() instanceof MysticWeapon weapon) {
                return weapon.kit();
            }
        }
        return null;
    }

    /** The first worn armor set with enough pieces for its active ability, or null. */
    static @Nullable ArmorKit activeSet(class_1657 player) {
        // Returns the first entry, in the map's iteration order, that has a known arsenal, an
        // active ability on its armor kit and at least activePieces pieces worn; sets failing any
        // test are passed over silently.
        for (Map.Entry<String, Integer> worn : MysticArmor.worn(player).entrySet()) {
            Arsenal arsenal = Arsenals.of(worn.getKey());
            if (arsenal != null && arsenal.armorKit().active() != null
                    && worn.getValue() >= arsenal.armorKit().activePieces()) {
                return arsenal.armorKit();
            }
        }
        return null;
    }

    private static class_2960 icon(String name) {
        return MysticalTerrain.id("gear/" + name);
    }

    /** Force a palette color fully opaque - element colors arrive without alpha. */
    private static int opaque(int rgb) {
        // Example: 0x12ABCD becomes 0xFF12ABCD; any high byte in the input is dropped first.
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** Apply an explicit 0-255 alpha to a palette color. */
    private static int alpha(int alpha, int rgb) {
        // The alpha goes through method_15340 with bounds 0 and 255 before landing in the top
        // byte; e.g. alpha(120, 0xFFFFFF) gives 0x78FFFFFF.
        return class_3532.method_15340(alpha, 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    @Override
    public void render(class_332 graphics, class_9779 deltaTracker) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Nothing is drawn without a local player, or when either of the other two flags holds.
        if (player == null || client.field_1690.field_1842 || player.method_7325()) {
            return;
        }
        float partial = deltaTracker.method_60637(false);
        WeaponKit kit = held(player);

        // Capacity four: up to three weapon slots plus one set slot.
        List<Widget> widgets = new ArrayList<>(4);
        if (kit != null) {
            Vfx.Palette pal = kit.arsenal().palette();
            float res = GearClientState.resonance(kit.id());
            if (kit.primary() != null) {
                widgets.add(new Widget(icon(kit.id() + "_primary"), kit.key(GearUse.Slot.PRIMARY),
                        pal, kit.primary(), res, null));
            }
            if (kit.alternate() != null) {
                widgets.add(new Widget(icon(kit.id() + "_alternate"), kit.key(GearUse.Slot.ALTERNATE),
                        pal, kit.alternate(), res, null));
            }
            // The charge slot is added only when the kit reports its charge as separate; its
            // ability comes from kit.active(CHARGED).
            if (kit.chargeIsSeparate()) {
                widgets.add(new Widget(icon(kit.id() + "_charge"), kit.key(GearUse.Slot.CHARGED),
                        pal, kit.active(GearUse.Slot.CHARGED), res, null));
            }
        }
        ArmorKit set = activeSet(player);
        if (set != null) {
            String label = setKey.method_16007().getString();
            // Key names longer than two characters become null, so only short ones are drawn in
            // the slot corner.
            widgets.add(new Widget(icon("set_" + set.arsenal().boss()), set.key(),
                    set.arsenal().palette(), set.active(), 0f,
                    label.length() <= 2 ? label : null));
        }
        // An empty row also skips both meters, since they are placed relative to the row.
        if (widgets.isEmpty()) {
            return;
        }

        // Example: three widgets give 3*18 + 2*2 = 58 px.
        int width = widgets.size() * SLOT + (widgets.size() - 1) * GAP;
        int cx = graphics.method_51421() / 2;
        // Leave room for the hotbar attack indicator.
        int pad = 6 + (client.field_1690.method_42565().method_41753() == class_4061.field_18153 ? 22 : 0);
        // With cx = 240, pad = 6 and width = 58, the row starts at 337 on the field_6183 side and
        // at 240 - 91 - 6 - 58 = 85 otherwise, so either way it stays pad px clear of the ±91
        // band.
        int x0 = player.method_6068() == class_1306.field_6183
                ? cx + 91 + pad
                : cx - 91 - pad - width;
        // The row sits GAP px above the bottom edge.
        int y0 = graphics.method_51443() - SLOT - GAP;
        float time = player.field_6012 + partial;
        class_1059 atlas = client.method_72703().method_73025(class_10725.field_56385);

        for (int i = 0; i < widgets.size(); i++) {
            widget(graphics, client.field_1772, atlas, x0 + i * (SLOT + GAP), y0, widgets.get(i), partial, time);
        }
        // top moves up for each meter drawn, so the charge meter lands above the resonance bar
        // when both show.
        int top = y0;

        // Weapon meters stack above the slots.
        if (kit != null && kit.usesResonance()) {
            top -= 5;
            resonance(graphics, x0, top, width, kit, time);
        }
        // Drawn only while the player is using an item whose kit is the same instance as the held
        // kit.
        if (kit != null && kit.charge() != null && player.method_6115()
                && player.method_6030().method_7909() instanceof MysticWeapon used && used.kit() == kit) {
            top -= 7;
            charge(graphics, x0, top, width, kit.charge(), player.method_75120(partial),
                    kit.arsenal().palette(), time);
        }
    }

    /** One slot: well, border, icon, cooldown sweep with seconds, end-of-cooldown flash and key label. */
    private void widget(class_332 graphics, class_327 font, class_1059 atlas,
            int x, int y, Widget entry, float partial, float time) {
        float cooling = GearClientState.fraction(entry.key(), partial);
        int remaining = GearClientState.remaining(entry.key());
        float flash = GearClientState.flash(entry.key(), partial);
        // Readiness comes from the partial-tick fraction, not the whole-tick count, so the slot
        // turns ready on the frame the sweep empties.
        boolean ready = cooling <= 0f;

        graphics.method_25294(x, y, x + SLOT, y + SLOT, 0xC00C0C12); // recessed slot well

        // Palette-glow border when ready, pulsing toward the core color when the resonance cost
        // is affordable; grey while cooling.
        int border = ready ? opaque(entry.palette().glow()) : 0xFF34343E;
        // k is 0.5 + 0.5 * method_15374(time * 0.35) and sets the blend point between glow and
        // core; lerp returns RGB only, so opaque adds the alpha.
        if (ready && entry.empowerReady()) {
            float k = 0.5f + 0.5f * class_3532.method_15374(time * 0.35f);
            border = opaque(lerp(k, entry.palette().glow(), entry.palette().core()));
        }
        graphics.method_73198(x, y, SLOT, SLOT, border);
        graphics.method_25294(x + 1, y + 1, x + SLOT - 1, y + 2, 0x28FFFFFF); // crisp top sheen

        class_1058 sprite = atlas.method_4608(entry.icon());
        // A lookup that returns the atlas's method_73023 sprite means the icon is absent, so
        // GENERIC is drawn in its place.
        if (sprite == atlas.method_73023()) {
            sprite = atlas.method_4608(GENERIC);
        }
        // Cooling icons are tinted grey; ready ones are drawn untinted.
        graphics.method_52710(class_10799.field_56883, sprite, x + 1, y + 1, 16, 16,
                ready ? 0xFFFFFFFF : 0xFF7C7C84);

        if (!ready) {
            sweep(graphics, x + 1, y + 1, 16, 16, cooling, 0xA8000000);
            // Seconds show only from 20 ticks up and round up: 21 ticks show 2, 40 show 2, 20 show
            // 1.
            if (remaining >= 20) {
                String count = Integer.toString((remaining + 19) / 20);
                // Half the spare width, plus 1 px, centers the digits in the slot.
                graphics.method_51433(font, count, x + (SLOT - font.method_1727(count)) / 2 + 1, y + 5,
                        0xFFF2F2F2, true);
            }
        }

        if (flash > 0f) { // cooldown-end blink
            // Example: flash 0.5 gives a fill alpha of 60 and a border alpha of 127.
            graphics.method_25294(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1,
                    alpha((int) (flash * 120f), 0xFFFFFF));
            graphics.method_73198(x, y, SLOT, SLOT, alpha((int) (flash * 255f), 0xFFFFFF));
        }

        // ready, or under 20 ticks left, is exactly when no seconds count is drawn, so the key
        // label never overlaps the digits.
        if (entry.label() != null && (ready || remaining < 20)) {
            graphics.method_51448().pushMatrix();
            // The text is drawn at half scale, so its width is halved here to right-align it 1.5
            // px inside the slot edge.
            graphics.method_51448().translate(x + SLOT - 1.5f - font.method_1727(entry.label()) * 0.5f, y + SLOT - 5.5f);
            graphics.method_51448().scale(0.5f, 0.5f);
            graphics.method_51433(font, entry.label(), 0, 0, 0xFFE8E8E8, true);
            graphics.method_51448().popMatrix();
        }
    }

    /** Clockwise-from-top cooldown sweep: the part still to wait darkens. */
    private static void sweep(class_332 graphics, int x, int y, int width, int height,
            float fraction, int color) {
        // A near-full sweep takes one fill instead of per-pixel tests.
        if (fraction >= 0.999f) {
            graphics.method_25294(x, y, x + width, y + height, color);
            return;
        }
        // start is where the dark wedge begins, in radians clockwise from the top; e.g. fraction
        // 0.25 gives 1.5π, darkening from the left side round to the top, the upper-left quarter.
        double start = (1f - fraction) * Math.PI * 2.0;
        double cx = width / 2.0;
        double cy = height / 2.0;
        for (int row = 0; row < height; row++) { // one fill per covered run
            int run = -1;
            // col runs one past the last column, where dark is forced false, so a run that reaches
            // the right edge is still flushed.
            for (int col = 0; col <= width; col++) {
                boolean dark = false;
                if (col < width) {
                    // atan2 of the rightward and upward offsets measures pixel centres clockwise
                    // from straight up; negatives are wrapped into 0..2π so they compare with
                    // start.
                    double angle = Math.atan2(col + 0.5 - cx, cy - (row + 0.5));
                    if (angle < 0) {
                        angle += Math.PI * 2.0;
                    }
                    dark = angle >= start;
                }
                if (dark && run < 0) {
                    run = col;
                } else if (!dark && run >= 0) {
                    graphics.method_25294(x + run, y + row, x + col, y + row + 1, color);
                    run = -1;
                }
            }
        }
    }

    /** Resonance bar above the slots (fill + cost ticks), shine pulse at 100. */
    private static void resonance(class_332 graphics, int x, int y, int width,
            WeaponKit kit, float time) {
        Vfx.Palette pal = kit.arsenal().palette();
        float value = GearClientState.resonance(kit.id());
        // A 1 px dark frame around the 3 px track.
        graphics.method_25294(x - 1, y - 1, x + width + 1, y + 4, 0xC0000000);
        graphics.method_25294(x, y, x + width, y + 3, 0xFF1A1A24);
        // Example: width 58 and resonance 50 give 29 px filled; at 100 the whole track fills.
        int filled = Math.round(width * value / 100f);
        if (filled > 0) {
            graphics.method_25294(x, y, x + filled, y + 3, opaque(pal.glow()));
            graphics.method_25294(x, y, x + filled, y + 1, opaque(pal.core()));
        }
        for (GearUse.Slot slot : new GearUse.Slot[] {
                GearUse.Slot.PRIMARY, GearUse.Slot.ALTERNATE, GearUse.Slot.CHARGED }) {
            Active active = kit.active(slot);
            // Costs of 0, and of 100 and up, get no tick; a tick turns white once the value covers
            // its cost. Example: width 58 and cost 30 put it at x + 17.
            if (active != null && active.cost() > 0 && active.cost() < 100) {
                int tx = x + Math.round(width * active.cost() / 100f);
                graphics.method_25294(tx, y, tx + 1, y + 3, value >= active.cost() ? 0xFFFFFFFF : 0xFF5A5A66);
            }
        }
        // At 100, a white overlay with pulsing alpha covers the whole track.
        if (value >= 100f) {
            graphics.method_25294(x, y, x + width, y + 3,
                    alpha((int) (60f + 50f * class_3532.method_15374(time * 0.3f)), 0xFFFFFF));
        }
    }

    /** Charge meter above the slots while the weapon is being charged. */
    private static void charge(class_332 graphics, int x, int y, int width,
            Charge chargeSpec, float held, Vfx.Palette pal, float time) {
        int levels = chargeSpec.levels();
        // progress counts filled levels, capped at levels; e.g. 30 held ticks at 20 ticks per
        // level give 1.5.
        float progress = Math.min(levels, held / chargeSpec.ticksPerLevel());
        // Segments share the width with 1 px gaps and are at least 2 px; width 58 with 3 levels
        // gives seg 18, span 56 and sx0 = x + 1.
        int seg = Math.max(2, (width - (levels - 1)) / levels);
        int span = levels * seg + (levels - 1);
        int sx0 = x + (width - span) / 2;
        graphics.method_25294(sx0 - 1, y - 1, sx0 + span + 1, y + 5, 0xC0000000);
        for (int i = 0; i < levels; i++) {
            int sx = sx0 + i * (seg + 1);
            graphics.method_25294(sx, y, sx + seg, y + 4, 0xFF1A1A24);
            // With progress 1.5, segment 0 gets f 1 (solid core with a glow base), segment 1 gets
            // 0.5 (9 px at alpha 200), and segment 2 stays empty.
            float f = class_3532.method_15363(progress - i, 0f, 1f);
            if (f >= 1f) {
                graphics.method_25294(sx, y, sx + seg, y + 4, opaque(pal.core()));
                graphics.method_25294(sx, y + 3, sx + seg, y + 4, opaque(pal.glow()));
            } else if (f > 0f) {
                graphics.method_25294(sx, y, sx + Math.max(1, Math.round(seg * f)), y + 4,
                        alpha(200, pal.glow()));
            }
        }
        // Full charge adds a pulsing white overlay across all segments.
        if (progress >= levels) {
            graphics.method_25294(sx0, y, sx0 + span, y + 4,
                    alpha((int) (70f + 60f * class_3532.method_15374(time * 0.6f)), 0xFFFFFF));
        }
    }

    /** Per-channel blend between two packed RGB colors. */
    private static int lerp(float k, int from, int to) {
        // Each channel is pulled out by shift and mask, blended, truncated to int and repacked
        // with no alpha byte.
        int red = (int) class_3532.method_16439(k, from >> 16 & 0xFF, to >> 16 & 0xFF);
        int green = (int) class_3532.method_16439(k, from >> 8 & 0xFF, to >> 8 & 0xFF);
        int blue = (int) class_3532.method_16439(k, from & 0xFF, to & 0xFF);
        return red << 16 | green << 8 | blue;
    }
}
