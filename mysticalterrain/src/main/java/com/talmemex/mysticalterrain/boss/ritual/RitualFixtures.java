package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.boss.MysticalBosses;

import net.minecraft.class_1542;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2746;
import net.minecraft.class_3218;

import org.jspecify.annotations.Nullable;

/**
 * The world-side half of rituals: the puzzle fixtures scattered near the altar, and the relics
 * thrown into lava or water near it.
 *
 * <p>The altar counts the fixtures through {@link #count} and resets the whole site through
 * {@link #resetAll}. {@link #findAltar} and {@link #itemTick} hand a thrown relic to a nearby
 * altar of its ritual.</p>
 */
public final class RitualFixtures {

    /** How far a fixture may sit horizontally from its altar. */
    static final int REACH = 12;

    private RitualFixtures() {
    }

    /** Counts the fixtures of {@code block} in the site that carry the given property as set. */
    public static int count(class_3218 level, class_2338 altar, class_2248 block, class_2746 on) {
        int n = 0;
        // Scans a box 25 wide, 25 deep and 11 tall (-4 to +6 around the altar), so 6875 positions
        // per call; resetAll must use the same box so every counted fixture also gets reset.
        for (class_2338 p : class_2338.method_10097(altar.method_10069(-REACH, -4, -REACH), altar.method_10069(REACH, 6, REACH))) {
            class_2680 s = level.method_8320(p);
            if (s.method_27852(block) && s.method_11654(on)) n++;
        }
        return n;
    }

    /** Unlights every brazier and discharges every pillar around the altar. */
    static void resetAll(class_3218 level, class_2338 altar) {
        // Only fixtures that are currently set are rewritten, so unset ones cause no block update.
        for (class_2338 p : class_2338.method_10097(altar.method_10069(-REACH, -4, -REACH), altar.method_10069(REACH, 6, REACH))) {
            class_2680 s = level.method_8320(p);
            if (s.method_27852(MysticalBosses.GLOOM_BRAZIER) && s.method_11654(GloomBrazierBlock.LIT)) {
                level.method_8652(p, s.method_11657(GloomBrazierBlock.LIT, false), 3);
            } else if (s.method_27852(MysticalBosses.RUNE_PILLAR) && s.method_11654(RunePillarBlock.CHARGED)) {
                level.method_8652(p, s.method_11657(RunePillarBlock.CHARGED, false), 3);
            }
        }
    }

    /** The altar of {@code ritual} within {@code r} of {@code pos} (half that vertically), or null. */
    public static @Nullable RitualAltarBlockEntity findAltar(class_3218 level, class_2338 pos, Ritual ritual, int r) {
        // With r = 8 the vertical reach is -4 to +4 (r / 2 rounds down), so 17 x 9 x 17 positions.
        // The first match in scan order wins.
        for (class_2338 p : class_2338.method_10097(pos.method_10069(-r, -r / 2, -r), pos.method_10069(r, r / 2, r))) {
            if (level.method_8320(p).method_26204() instanceof RitualAltarBlock altar
                    && altar.ritual() == ritual
                    && level.method_8321(p) instanceof RitualAltarBlockEntity be) {
                return be;
            }
        }
        return null;
    }

    /**
     * Every 10 ticks, a Cinder Heart in lava or a Drowned Idol in water is consumed by a nearby
     * altar of its ritual, starting the summoning.
     */
    public static void itemTick(class_1542 item) {
        // Only runs on the server, and only every tenth tick of the item's age, so the box scan
        // does not run every tick.
        if (!(item.method_73183() instanceof class_3218 level) || item.field_6012 % 10 != 0) return;
        Ritual ritual;
        if (item.method_6983().method_31574(MysticalBosses.CINDER_HEART) && item.method_5771()) {
            ritual = Ritual.PYRAXIS;
        } else if (item.method_6983().method_31574(MysticalBosses.DROWNED_IDOL) && item.method_5799()) {
            ritual = Ritual.BOGROT;
        } else {
            return;
        }
        RitualAltarBlockEntity altar = findAltar(level, item.method_24515(), ritual, 8);
        // One item is used only after the altar accepts it; a refused relic stays whole and is
        // retried ten ticks later.
        if (altar == null || !altar.acceptThrown(level)) return;
        item.method_6983().method_7934(1);
        // Removes the entity once its stack is used up.
        if (item.method_6983().method_7960()) item.method_31472();
    }
}
