package com.talmemex.mysticalterrain.feature;

import com.mojang.serialization.Codec;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3031;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_5281;
import net.minecraft.class_5819;
import net.minecraft.class_5821;

/**
 * A single rough ellipsoid of rock, sunk partly into the ground. Its outer shell is thinned at
 * random so it looks weathered rather than smooth.
 */
public class BoulderFeature extends class_3031<BoulderConfiguration> {
    public BoulderFeature(Codec<BoulderConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean method_13151(class_5821<BoulderConfiguration> context) {
        class_5281 level = context.method_33652();
        class_5819 random = context.method_33654();
        BoulderConfiguration config = context.method_33656();
        class_2338 origin = context.method_33655();

        // Only place on a block that is neither air nor holding fluid.
        class_2680 below = level.method_8320(origin.method_10074());
        if (below.method_26215() || !below.method_26227().method_15769()) {
            return false;
        }

        int radius = config.radius().method_35008(random);
        // Horizontal radii are 0.8–1.2× radius and the vertical one 0.6–0.9×, so the body is
        // flatter than wide. For radius 4: rx, rz in [3.2, 4.8), ry in [2.4, 3.6).
        double rx = radius * (0.8D + random.method_43058() * 0.4D);
        double ry = radius * (0.6D + random.method_43058() * 0.3D);
        double rz = radius * (0.8D + random.method_43058() * 0.4D);
        // Sink the body below the surface so it looks planted in the ground, not balanced on it.
        class_2338 center = origin.method_10087(Math.max(1, radius / 3));
        class_2338.class_2339 pos = new class_2338.class_2339();

        // The loop box must reach each radius; cells outside the ellipsoid are rejected by the
        // distance test.
        int reachX = class_3532.method_15384(rx);
        int reachY = class_3532.method_15384(ry);
        int reachZ = class_3532.method_15384(rz);
        for (int dx = -reachX; dx <= reachX; dx++) {
            for (int dy = -reachY; dy <= reachY; dy++) {
                for (int dz = -reachZ; dz <= reachZ; dz++) {
                    // This is the normalised distance: 1.0 is the surface, and the 0.8–1.0 band is
                    // the shell.
                    double distance = dx * dx / (rx * rx) + dy * dy / (ry * ry) + dz * dz / (rz * rz);
                    if (distance > 1.0D) {
                        continue;
                    }
                    // Thin out the outer shell so it is craggy rather than a smooth egg.
                    if (distance > 0.8D && random.method_43057() < 0.4D) {
                        continue;
                    }
                    pos.method_25504(center, dx, dy, dz);
                    // Leave blocks that features may not replace.
                    if (level.method_8320(pos).method_26164(class_3481.field_33757)) {
                        continue;
                    }
                    method_13153(level, pos, config.stateProvider().method_23455(random, pos));
                }
            }
        }
        // Returns true once the ground check passes, even if every cell was skipped.
        return true;
    }
}
