package com.talmemex.mysticalterrain.mixin;

import net.minecraft.class_4076;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Repacks section positions so the x and z fields have 23 bits each and
 * the y field 18 bits, which fits the coordinates of the wide world.
 */
@Mixin(class_4076.class)
public class SectionPosMixin {
    // layout: chunkX in [41..63], chunkZ in [18..40], y in [0..17]

    @Overwrite
    public static long method_18685(int chunkX, int chunkY, int chunkZ) {
        // The masks stop a negative int from sign-extending into other fields. 23 signed bits give
        // chunks -4194304..4194303, about ±67.1 million blocks.
        return (((long)chunkX & 8388607L) << 41)
                | (((long)chunkZ & 8388607L) << 18)
                | ((long)chunkY & 262143L);
    }

    @Overwrite
    public static int method_18686(long packed) {
        return (int)(packed >> 41);
    }

    @Overwrite
    public static int method_18689(long packed) {
        return (int)(packed << 46 >> 46);
    }

    @Overwrite
    public static int method_18690(long packed) {
        // Shifting left by 23 drops x, then the arithmetic right shift sign-extends z. Y works the
        // same way, using 46.
        return (int)(packed << 23 >> 41);
    }

    @Overwrite
    public static long method_18693(long packed) {
        return packed & -262144L;
    }
}
