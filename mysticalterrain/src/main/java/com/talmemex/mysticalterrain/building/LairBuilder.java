/*
 * Draws one of ten fixed lair layouts into a Blueprint by painting shapes one after another around
 * the origin, with y 0 as ground level. Each write replaces whatever the cell held, so order
 * carries the design: builders carve air first, then lay floors, raise walls and cut doorways back
 * through them. The build method picks the layout from the kind and returns the plan after finish
 * has computed its bounds. Every layout ends with an altar and a pair of treasure chests, and the
 * seeded random makes each seed repeat its layout.
 */
package com.talmemex.mysticalterrain.building;

import java.util.SplittableRandom;

/**
 * Biome set-pieces for the lairs: each one a handmade arena around a central altar, with a pair of
 * treasure chests.
 */
final class LairBuilder {

    /**
     * Unit steps indexed by direction: 0 is +z, 1 is -x, 2 is -z and 3 is +x, following the
     * numbering of Blueprint's facing constants.
     */
    private static final int[] DX = {0, -1, 0, 1};
    private static final int[] DZ = {1, 0, -1, 0};

    private final Blueprint plan = new Blueprint();
    /**
     * Seeded from the params; only glacier and sunkenShrine draw from it.
     */
    private final SplittableRandom random;

    private LairBuilder(long seed) {
        this.random = new SplittableRandom(seed);
    }

    static Blueprint build(BuildingParams params) {
        LairBuilder b = new LairBuilder(params.seed());
        // Non-lair kinds throw before anything is drawn.
        switch (params.kind()) {
            case LAIR_FORGE -> b.forge();
            case LAIR_GLACIER -> b.glacier();
            case LAIR_PALACE -> b.palace();
            case LAIR_NEST -> b.nest();
            case LAIR_CATHEDRAL -> b.cathedral();
            case LAIR_SHRINE -> b.sunkenShrine();
            case LAIR_PYRAMID -> b.pyramid();
            case LAIR_SPORECAP -> b.sporecap();
            case LAIR_OBSERVATORY -> b.observatory();
            case LAIR_SPIRE -> b.spire();
            default -> throw new IllegalArgumentException("not a lair: " + params.kind());
        }
        return b.plan.finish();
    }

    private void forge() {
        // Air is carved first, then the foundation below, then a ring wall from radius 15.4 to
        // 16.4 up to y 6, with slab crenels on top at y 7.
        arena(16, 12);
        for (int y = -4; y <= -2; y++) {
            disc(0, 0, 17.4, y, Part.FOUNDATION);
        }
        ringWall(16.4, 0, 6, Part.WALL);
        crenels(16, 7);
        // A lava moat around the central floor, crossed by four bridges.
        disc(0, 0, 3.4, -1, Part.FLOOR);
        annulus(3.5, 5.4, -1, Part.LAVA);
        annulus(3.5, 5.4, -2, Part.FOUNDATION);
        for (int k = 0; k < 4; k++) {
            // Each bridge is a three-wide path at y -1 from distance 3 to 6, paving over the lava
            // in one axis direction.
            bridge(k, 3, 6);
        }
        for (int k = 0; k < 8; k++) {
            // The π/8 offset puts the eight pillars between the axes.
            double a = k * Math.PI / 4 + Math.PI / 8;
            int x = (int) Math.round(Math.cos(a) * 11), z = (int) Math.round(Math.sin(a) * 11);
            pillar(x, z, 0, 7, Part.TRIM);
            put(x, 8, z, Part.LIGHT);
        }
        // Cuts an opening seven wide, three deep and six high through the ring wall on the +z
        // side.
        gate(0, 16, 3, 5);
        altar(0, 0);
        chests(13, 2, true);
    }

    private void glacier() {
        arena(17, 12);
        for (int y = -4; y <= -2; y++) {
            disc(0, 0, 18.4, y, Part.FOUNDATION);
        }
        annulus(3.5, 7.4, -1, Part.WATER);
        annulus(3.5, 7.4, -2, Part.WATER);
        annulus(3.5, 7.4, -3, Part.FOUNDATION);
        disc(0, 0, 3.4, -1, Part.FLOOR);
        for (int k = 0; k < 18; k++) {
            double a = k * Math.PI * 2 / 18;
            int x = (int) Math.round(Math.cos(a) * 17), z = (int) Math.round(Math.sin(a) * 17);
            // Skips pillars within two columns of x = 0 on the +z side; heights run 5 to 11, since
            // nextInt(7) gives 0 to 6.
            if (Math.abs(x) > 2 || z <= 0) {
                pillar(x, z, 0, 5 + random.nextInt(7), Part.WALL);
            }
        }
        int[][] bells = {{0, -9}, {9, 0}, {0, 9}, {-9, 0}};
        for (int n = 0; n < 4; n++) {
            put(bells[n][0], -1, bells[n][1], Part.FLOOR);
            // Each bell takes its loop index as facing, and sits on its own floor block at
            // distance 9, outside the water ring, which ends at 7.4.
            put(bells[n][0], 0, bells[n][1], Part.FIXTURE, n, false);
        }
        // Direction 2 is -z, so the path from distance 3 to 8 spans the water ring.
        bridge(2, 3, 8);
        altar(0, 0);
        chests(14, 2, true);
    }

    private void palace() {
        arena(15, 12);
        for (int y = -3; y <= -1; y++) {
            // The radius shrinks by 0.5 per layer going up: 15.4 at y -3, 14.9 at y -2 and 14.4
            // for the floor at y -1.
            disc(0, 0, 15.4 - (y + 3) * 0.5, y, y == -1 ? Part.FLOOR : Part.FOUNDATION);
        }
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6;
            int x = (int) Math.round(Math.cos(a) * 12), z = (int) Math.round(Math.sin(a) * 12);
            pillar(x, z, 0, 8, Part.TRIM);
            put(x, 9, z, Part.WALL);
        }
        // Joins the pillar tops at y 9 with a band from radius 11.4 to 12.4.
        ringWall(12.4, 9, 9, Part.WALL);
        annulus(5.0, 6.4, 0, Part.PLANT);
        annulus(8.5, 9.4, -1, Part.PATH);
        for (int k = 0; k < 6; k++) {
            double a = k * Math.PI / 3;
            put((int) Math.round(Math.cos(a) * 7), 0, (int) Math.round(Math.sin(a) * 7), Part.LIGHT);
        }
        altar(0, 0);
        chests(10, 2, true);
    }

    private void nest() {
        // An open bowl: a sunken floor rising into a stone rim, with a ring of plants and ribs.
        for (int y = -5; y <= 10; y++) {
            disc(0, 0, 15.4, y, Part.AIR);
        }
        for (int r = 0; r <= 15; r++) {
            // At r = 11 the rim starts at y -3, and each further ring rises one block, reaching y
            // 1 at r = 15.
            int depth = r < 11 ? -4 : -4 + (r - 10); // flat floor, rising toward the rim
            annulus(r - 0.5, r + 0.5, depth, r < 11 ? Part.FLOOR : Part.FOUNDATION);
            // Foundation under each ring reaches down to y -7, so the bowl is solid beneath its
            // surface.
            for (int y = -7; y < depth; y++) {
                annulus(r - 0.5, r + 0.5, y, Part.FOUNDATION);
            }
        }
        annulus(3.0, 4.4, -3, Part.PLANT);
        for (int k = 0; k < 5; k++) {
            double a = k * Math.PI * 2 / 5;
            rib(a, 12);
        }
        // The altar and chests stand at y -3, on the bowl floor at y -4.
        altar(0, -3, 0);
        chests(9, 2, true, -3);
    }

    private void cathedral() {
        // A long hall with windows, a pitched roof, and an altar at the far end.
        int hw = 9, len = 16;
        // A solid slab from x -10 to 10 and z -17 to 17; floor and air are then cut inside walls
        // that stand at x ±9 and z ±16.
        fill(-hw - 1, -3, -len - 1, hw + 1, -1, len + 1, Part.FOUNDATION);
        fill(-hw + 1, -1, -len + 1, hw - 1, -1, len - 1, Part.FLOOR);
        fill(-hw + 1, 0, -len + 1, hw - 1, 13, len - 1, Part.AIR);
        walls(-hw, -len, hw, len, 0, 12);
        // Seven bays at z -13, -9, and so on up to 11; each puts a two-wide window in both side
        // walls and a trim pillar just inside, one block toward -z.
        for (int z = -len + 3; z <= len - 3; z += 4) {
            for (int side = -1; side <= 1; side += 2) {
                fill(side * hw, 3, z, side * hw, 8, z + 1, Part.WINDOW);
                pillar(side * (hw - 1), z - 1, 0, 11, Part.TRIM);
            }
        }
        pitchedRoof(-hw, -len, hw, len, 13);
        fill(-2, 0, len, 2, 5, len, Part.AIR); // doorway
        fill(-4, -1, -len + 1, 4, 0, -len + 5, Part.FLOOR); // altar dais
        fill(-1, -1, -len + 6, 1, -1, len - 1, Part.PATH); // nave runner
        for (int i = 0; i < 3; i++) {
            int z = -len + 6 + i * 3; // within the altar's fixture reach
            put(-4, 0, z, Part.FIXTURE);
            put(4, 0, z, Part.FIXTURE);
        }
        for (int z = -len + 4; z <= len - 4; z += 6) {
            put(0, 12, z, Part.HANGING_LIGHT);
        }
        // The altar stands at y 1 on the raised dais, with its trim base at y 0 from z -14 to -12.
        altar(0, 1, -len + 3);
        // Puts two chests at x -3 and 3, z -14, both with facing 0.
        chests(0, 2, true, 1, -len + 2);
    }

    private void sunkenShrine() {
        arena(15, 10);
        for (int y = -4; y <= -2; y++) {
            disc(0, 0, 16.4, y, Part.FOUNDATION);
        }
        // A wide water ring around the central floor, under a ring of broken columns.
        annulus(2.5, 8.4, -1, Part.WATER);
        annulus(2.5, 8.4, -2, Part.WATER);
        disc(0, 0, 2.4, -1, Part.FLOOR);
        annulus(8.5, 15.4, -1, Part.FLOOR); // the floor outside the water ring
        for (int k = 0; k < 16; k++) {
            // Angles jitter by up to 0.2 rad and heights come from nextInt(6) as 0 to 5; only
            // columns taller than 2 get a plant on top.
            double a = k * Math.PI / 8 + random.nextDouble() * 0.2;
            int x = (int) Math.round(Math.cos(a) * 13.5), z = (int) Math.round(Math.sin(a) * 13.5);
            int h = random.nextInt(6);
            pillar(x, z, 0, h, Part.WALL);
            if (h > 2) {
                put(x, h + 1, z, Part.PLANT);
            }
        }
        for (int k = 0; k < 10; k++) {
            double a = random.nextDouble() * Math.PI * 2;
            // A scatter radius of 9.5 to 13.5 keeps the plants on the floor outside the water
            // ring.
            double r = 9.5 + random.nextDouble() * 4;
            put((int) Math.round(Math.cos(a) * r), 0, (int) Math.round(Math.sin(a) * r), Part.PLANT);
        }
        bridge(2, 3, 8);
        altar(0, 0);
        chests(12, 2, true);
    }

    private void pyramid() {
        int half = 17;
        for (int y = -1; y <= half; y++) {
            // The half-width shrinks by one per layer, from 18 at y -1 to a single block at y 17;
            // in Java -1 % 3 is -1, so trim bands fall at y 2, 5, 8 and so on.
            int s = half - y;
            fill(-s, y, -s, s, y, s, y % 3 == 2 ? Part.TRIM : Part.WALL);
        }
        fill(-half - 1, -3, -half - 1, half + 1, -2, half + 1, Part.FOUNDATION); // base
        // Chamber at the heart, with one passage in from the south.
        fill(-11, -1, -11, 11, -1, 11, Part.FLOOR);
        for (int y = 0; y <= 8; y++) {
            // From y 6 to 8 the chamber narrows to 10, 9 and 8 as the layers do; at y 8, for
            // example, the layer is 9 and the chamber is 8.
            int c = Math.min(11, half - y - 1); // keep one block of wall inside each layer
            fill(-c, y, -c, c, y, c, Part.AIR);
        }
        // The passage clears x -2 to 2 up to y 4, from the chamber edge at z 11 out past the base
        // at z 18.
        fill(-2, 0, 11, 2, 4, half + 1, Part.AIR);
        fill(-2, -1, 11, 2, -1, half + 1, Part.PATH);
        for (int x = -8; x <= 8; x += 8) {
            for (int z = -8; z <= 8; z += 8) {
                // Eight pillars on a 3-by-3 grid spaced 8 apart, with the centre left for the
                // altar.
                if (x != 0 || z != 0) {
                    pillar(x, z, 0, 8, Part.TRIM);
                }
            }
        }
        for (int k = 0; k < 4; k++) {
            put(DX[k] * 10, 1, DZ[k] * 10, Part.LIGHT);
            put(DX[k] * 10, 0, DZ[k] * 10, Part.TRIM);
        }
        altar(0, 0);
        chests(9, 2, true);
    }

    private void sporecap() {
        // A walled stalk under a stepped cap, with four doorways and hanging lights.
        arena(15, 12);
        for (int y = -3; y <= -1; y++) {
            disc(0, 0, 16.4, y, y == -1 ? Part.FLOOR : Part.FOUNDATION);
        }
        ringWall(15.4, 0, 12, Part.WALL);
        for (int y = 13; y <= 15; y++) {
            // The cap radius falls by 3 per layer, 19.4, 16.4 and 13.4, so its lower layers
            // overhang the wall at 15.4.
            disc(0, 0, 19.4 - (y - 13) * 3, y, Part.ROOF); // the cap, narrowing upward
        }
        for (int k = 0; k < 4; k++) {
            // Each doorway is a 3-by-3 footprint centred on the wall at distance 15 on an axis,
            // five blocks high.
            fill(DX[k] * 15 - 1, 0, DZ[k] * 15 - 1, DX[k] * 15 + 1, 4, DZ[k] * 15 + 1, Part.AIR);
        }
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6;
            put((int) Math.round(Math.cos(a) * 9), 12, (int) Math.round(Math.sin(a) * 9),
                    Part.HANGING_LIGHT);
            put((int) Math.round(Math.cos(a + 0.2) * 12), 0, (int) Math.round(Math.sin(a + 0.2) * 12),
                    Part.PLANT);
        }
        altar(0, 0);
        chests(12, 2, true);
    }

    private void observatory() {
        arena(15, 14);
        for (int y = -3; y <= -1; y++) {
            disc(0, 0, 15.4, y, y == -1 ? Part.FLOOR : Part.FOUNDATION);
        }
        // Path rings in the floor and five instruments on trim plinths.
        annulus(6.5, 7.4, -1, Part.PATH);
        annulus(11.5, 12.4, -1, Part.PATH);
        for (int k = 0; k < 5; k++) {
            // Starting at -π/2 puts the first instrument on the -z axis, at (0, -9).
            double a = k * Math.PI * 2 / 5 - Math.PI / 2;
            int x = (int) Math.round(Math.cos(a) * 9), z = (int) Math.round(Math.sin(a) * 9);
            put(x, 0, z, Part.TRIM);
            put(x, 1, z, Part.FIXTURE);
            put(x, 2, z, Part.TRIM);
        }
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            rib(a, 14.5);
        }
        // Drawn after the ribs, so the wall replaces each rib's foot at radius 14.5; the axial
        // openings below then clear it to air.
        ringWall(15.4, 0, 1, Part.WALL);
        for (int k = 0; k < 4; k++) {
            fill(DX[k] * 15 - 1, 0, DZ[k] * 15 - 1, DX[k] * 15 + 1, 1, DZ[k] * 15 + 1, Part.AIR);
        }
        altar(0, 0);
        chests(13, 2, true);
    }

    private void spire() {
        // A tall open arena with a five-pointed star traced in the floor and a ring of pillars.
        arena(15, 20);
        for (int y = -3; y <= -1; y++) {
            disc(0, 0, 15.4, y, y == -1 ? Part.FLOOR : Part.FOUNDATION);
        }
        for (int k = 0; k < 5; k++) {
            // Joining each point to the one 4π/5 further round links every second vertex of a
            // pentagon, which traces the star.
            double a = k * Math.PI * 2 / 5 - Math.PI / 2, b = a + Math.PI * 4 / 5;
            line(Math.cos(a) * 11, Math.sin(a) * 11, Math.cos(b) * 11, Math.sin(b) * 11, -1, Part.PATH);
        }
        for (int k = 0; k < 10; k++) {
            double a = k * Math.PI / 5;
            int x = (int) Math.round(Math.cos(a) * 13), z = (int) Math.round(Math.sin(a) * 13);
            int h = k % 2 == 0 ? 10 : 6; // ragged rim
            pillar(x, z, 0, h, Part.WALL);
            put(x, h + 1, z, Part.LIGHT);
        }
        altar(0, 0);
        chests(10, 2, true);
    }

    // --- helpers ----------------------------------------------------------------------------

    private void arena(int r, int h) {
        for (int y = 0; y <= h; y++) {
            // The +0.4 takes in the on-axis cell at distance r and leaves out cells just past it:
            // for r = 16, (16, 0) is inside and (16, 4) is not.
            disc(0, 0, r + 0.4, y, Part.AIR);
        }
    }

    private void altar(int x, int z) {
        altar(x, 0, z);
    }

    private void altar(int x, int y, int z) {
        // A 3-by-3 trim base one layer under the altar.
        fill(x - 1, y - 1, z - 1, x + 1, y - 1, z + 1, Part.TRIM);
        put(x, y, z, Part.ALTAR);
    }

    private void chests(int r, int count, boolean treasure) {
        chests(r, count, treasure, 0);
    }

    private void chests(int r, int count, boolean treasure, int y) {
        for (int k = 0; k < count; k++) {
            // Angles of 135° and 225° for the first two chests; with r = 13 they land at (-9, 9)
            // and (-9, -9), facing 0 and 1.
            double a = Math.PI * (0.75 + k * 0.5);
            int x = (int) Math.round(Math.cos(a) * r), z = (int) Math.round(Math.sin(a) * r);
            plan.chest(x, y, z, k % 4, treasure);
        }
    }

    private void chests(int x, int count, boolean treasure, int y, int z) {
        for (int k = 0; k < count; k++) {
            // Chests step 6 apart starting from x - 3, so a pair sits at x - 3 and x + 3.
            plan.chest(x - 3 + k * 6, y, z, 0, treasure);
        }
    }

    private void gate(int x, int z, int halfWidth, int h) {
        fill(x - halfWidth, 0, z - 1, x + halfWidth, h, z + 1, Part.AIR);
    }

    private void bridge(int k, int from, int to) {
        for (int d = from; d <= to; d++) {
            for (int w = -1; w <= 1; w++) {
                // Width runs across the direction of travel: for k = 2 and d = 3 the cells are x
                // -1 to 1 at z -3.
                int x = DX[k] * d + (DX[k] == 0 ? w : 0);
                int z = DZ[k] * d + (DZ[k] == 0 ? w : 0);
                put(x, -1, z, Part.PATH);
            }
        }
    }

    private void rib(double angle, double r) {
        for (int i = 0; i <= 12; i++) {
            double t = i / 12.0;
            // The radius shrinks to 55% at the tip while height follows sin over 0 to 0.6π,
            // peaking at 11 near i = 10 and ending at 10; at r = 12 the tip sits 6.6 out.
            double rr = r * (1 - 0.45 * t);
            int y = (int) Math.round(Math.sin(t * Math.PI * 0.6) * 11);
            put((int) Math.round(Math.cos(angle) * rr), y, (int) Math.round(Math.sin(angle) * rr),
                    Part.TRIM);
        }
    }

    private void pillar(int x, int z, int y0, int y1, Part part) {
        for (int y = y0; y <= y1; y++) {
            put(x, y, z, part);
        }
    }

    private void walls(int x0, int z0, int x1, int z1, int y0, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                put(x, y, z0, Part.WALL);
                put(x, y, z1, Part.WALL);
            }
            for (int z = z0; z <= z1; z++) {
                put(x0, y, z, Part.WALL);
                put(x1, y, z, Part.WALL);
            }
        }
    }

    private void pitchedRoof(int x0, int z0, int x1, int z1, int y) {
        // For the cathedral, x0 = -9 and x1 = 9 give half = 10, so layers run from y 13 to 23,
        // each one block narrower per side and the first overhanging the walls by one.
        int half = (x1 - x0) / 2 + 1;
        for (int i = 0; i <= half; i++) {
            fill(x0 - 1 + i, y + i, z0 - 1, x1 + 1 - i, y + i, z1 + 1, Part.ROOF);
            if (i > 0 && x0 + i <= x1 - i) {
                // Hollows the layer below within this layer's inner span, leaving a one-block
                // sloped shell; at i = 1 it clears y 13 from x -8 to 8, and the last clearing is
                // at i = 9, at x 0.
                fill(x0 + i, y + i - 1, z0, x1 - i, y + i - 1, z1, Part.AIR);
            }
        }
    }

    private void crenels(int r, int y) {
        // Every second one of 48 angles, which gives 24 slabs.
        for (int k = 0; k < 48; k += 2) {
            double a = k * Math.PI * 2 / 48;
            put((int) Math.round(Math.cos(a) * r), y, (int) Math.round(Math.sin(a) * r), Part.SLAB);
        }
    }

    private void ringWall(double r, int y0, int y1, Part part) {
        for (int y = y0; y <= y1; y++) {
            // A band one block wide, from r - 1 to r, on each layer.
            annulus(r - 1, r, y, part);
        }
    }

    private void annulus(double r0, double r1, int y, Part part) {
        // Scans the square that bounds the outer radius and keeps cells whose distance is within
        // [r0, r1], both ends inclusive; rings that touch, such as r ± 0.5, can share cells, and
        // the later call wins.
        int n = (int) Math.ceil(r1);
        for (int x = -n; x <= n; x++) {
            for (int z = -n; z <= n; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d >= r0 && d <= r1) {
                    put(x, y, z, part);
                }
            }
        }
    }

    private void disc(int cx, int cz, double r, int y, Part part) {
        int n = (int) Math.ceil(r);
        for (int x = -n; x <= n; x++) {
            for (int z = -n; z <= n; z++) {
                if (x * x + z * z <= r * r) {
                    put(cx + x, y, cz + z, part);
                }
            }
        }
    }

    private void line(double x0, double z0, double x1, double z1, int y, Part part) {
        // Takes two samples per block of length, so consecutive points move at most one cell; a
        // star edge of about 20.9 gives 42 steps.
        int steps = (int) Math.ceil(Math.hypot(x1 - x0, z1 - z0) * 2);
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            put((int) Math.round(x0 + (x1 - x0) * t), y, (int) Math.round(z0 + (z1 - z0) * t),
                    part);
        }
    }

    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, Part part) {
        // The corners may come in either order, and the box includes both ends.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    put(x, y, z, part);
                }
            }
        }
    }

    private void put(int x, int y, int z, Part part) {
        // Uses facing 0 and no top flag.
        plan.set(x, y, z, part, 0, false);
    }

    private void put(int x, int y, int z, Part part, int facing, boolean top) {
        plan.set(x, y, z, part, facing, top);
    }
}
