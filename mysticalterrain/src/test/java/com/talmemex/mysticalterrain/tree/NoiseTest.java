/*
 * Samples Noise on a 40 by 40 grid of x and z with seed 42. unit must stay in [0, 1) and smooth in
 * [-1, 1], and each must give the same value on a repeated call. hash must differ when only the
 * seed changes, and when a 1 moves from x to z.
 */
package com.talmemex.mysticalterrain.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NoiseTest {
    @Test
    void staysInRangeAndRepeatsForASeed() {
        for (int x = -20; x < 20; x++) {
            for (int z = -20; z < 20; z++) {
                double u = Noise.unit(42L, x, 3, z);
                double s = Noise.smooth(42L, x / 6.0, 0, z / 6.0);
                assertTrue(u >= 0 && u < 1, "unit " + u);
                assertTrue(s >= -1 && s <= 1, "smooth " + s);
                assertEquals(u, Noise.unit(42L, x, 3, z));
                assertEquals(s, Noise.smooth(42L, x / 6.0, 0, z / 6.0));
            }
        }
        assertNotEquals(Noise.hash(1L, 0, 0, 0), Noise.hash(2L, 0, 0, 0));
        assertNotEquals(Noise.hash(1L, 1, 0, 0), Noise.hash(1L, 0, 1, 0));
    }
}
