package com.talmemex.mysticalterrain.boss.ritual;

import com.talmemex.mysticalterrain.boss.BossEntities;
import com.talmemex.mysticalterrain.boss.MysticalBoss;

import java.util.Locale;

import net.minecraft.class_1299;
import net.minecraft.class_2394;
import net.minecraft.class_2398;

/**
 * The ten boss rituals, one per altar: the boss each summons, the particles of its altar and
 * spectacle, and how many steps (offerings, bells, jars, braziers, pillars) complete it.
 */
public enum Ritual {
    /**
     * The first number is the step count that step() compares progress against. HOLLOW_WARDEN's 6
     * and ARCHON's 5 also appear as literals in the altar's tick, so change them together.
     */
    PYRAXIS(1, class_2398.field_11240, class_2398.field_11239),
    HRIMTHANE(4, class_2398.field_28013, class_2398.field_11204),
    LIRAEL(3, class_2398.field_43379, class_2398.field_11207),
    GROTHMAW(1, class_2398.field_20536, class_2398.field_11204),
    HOLLOW_WARDEN(6, class_2398.field_22246, class_2398.field_11237),
    BOGROT(1, class_2398.field_11241, class_2398.field_11202),
    SEKHMAR(4, class_2398.field_11240, class_2398.field_11207),
    MYCELORD(1, class_2398.field_22249, class_2398.field_11219),
    ARCHON(5, class_2398.field_11215, class_2398.field_11207),
    ASTRAEL(1, class_2398.field_11207, class_2398.field_11248);

    private final int steps;
    private final class_2394 particle;
    private final class_2394 accent;

    Ritual(int steps, class_2394 particle, class_2394 accent) {
        this.steps = steps;
        this.particle = particle;
        this.accent = accent;
    }

    /** The boss id, which also names the altar ({@code <id>_altar}). */
    public String id() {
        // The constant's name in lower case with Locale.ROOT, so it does not depend on the default
        // locale. Renaming a constant changes the altar codec value, the boss lookup key and the
        // ".begin" message key.
        return name().toLowerCase(Locale.ROOT);
    }

    public class_2394 particle() {
        return particle;
    }

    public class_2394 accent() {
        return accent;
    }

    /** Steps that complete the ritual and begin the summoning. */
    public int steps() {
        return steps;
    }

    public class_1299<? extends MysticalBoss> boss() {
        // Looked up by id() each call; spawnBoss uses the result without a null check.
        return BossEntities.BOSSES.get(id());
    }
}
