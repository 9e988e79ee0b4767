package com.talmemex.mysticalterrain.building;

import com.talmemex.mysticalterrain.tree.Noise;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/**
 * Draws a finished building onto a {@link Blueprint} from a few abstract
 * parameters. Every kind composes from the same small set of primitives, so
 * proportions stay right whatever the size: each building is centred on x=0
 * and z=0 with its ground floor at y=0.
 *
 * <p>Lairs are the exception and are handed to {@link LairBuilder} before
 * anything is drawn.
 */
public final class BuildingBuilder {

    /** Storey height in blocks. */
    private static final int STORY = 4;
    /**
     * Direction tables: index 0 is +z, 1 is -x, 2 is -z and 3 is +x. (i + 2) % 4 is the opposite
     * side, and facing arguments use the same numbering.
     */
    private static final int[] DX = {0, -1, 0, 1};
    private static final int[] DZ = {1, 0, -1, 0};

    private final BuildingParams p;
    private final SplittableRandom random;
    private final Blueprint plan = new Blueprint();

    private BuildingBuilder(BuildingParams p) {
        this.p = p;
        // Seeded, so equal params give an equal blueprint only while the order of random draws
        // stays the same; adding a draw changes everything drawn after it.
        this.random = new SplittableRandom(p.seed());
    }

    /** Builds the blueprint for {@code params}. */
    public static Blueprint build(BuildingParams params) {
        // Lairs return here, before drawing and before ruin().
        if (params.kind().lair()) {
            return LairBuilder.build(params);
        }
        BuildingBuilder b = new BuildingBuilder(params);
        switch (params.kind()) {
            case TOWER -> b.tower();
            case KEEP -> b.keep();
            case TEMPLE -> b.temple();
            case ZIGGURAT -> b.ziggurat();
            case CRYPT -> b.crypt();
            case HAMLET -> b.hamlet();
            case SHRINE -> b.shrine();
            case WATCHTOWER -> b.watchtower();
            case OBSERVATORY -> b.observatory();
            case LIBRARY -> b.library();
            case FORGE -> b.forge();
            case ARENA -> b.arena();
            case MAZE -> b.maze();
            case OUTPOST -> b.outpost();
            case VAULT -> b.vault();
            case GRAVEYARD -> b.graveyard();
            case LIGHTHOUSE -> b.lighthouse();
            default -> throw new IllegalStateException(params.kind() + " is built by LairBuilder");
        }
        // ruin() runs last, so it sees the finished building, including its chests and spawners.
        b.ruin();
        return b.plan.finish();
    }

    // ---- towers -----------------------------------------------------------

    /** A stacked tower, round or square, with a ladder up through its storeys. */
    private void tower() {
        // With floors clamped to 2..7, top is a multiple of STORY; for example, 3 floors give a
        // roof at y 12.
        int s = clamp(p.size(), 2, 6);              // radius / half-width
        int floors = clamp(p.floors(), 2, 7);
        int top = floors * STORY;
        boolean round = random.nextBoolean();

        // Foundation and empty shaft.
        if (round) {
            disc(0, 0, s + 1.4, -1, Part.FOUNDATION);
            for (int y = 0; y <= top; y++) {
                // A floor is drawn every STORY levels above ground; ring() fills level 0 with
                // floor by itself.
                ring(0, 0, s + 0.5, y, y % STORY == 0 && y > 0 ? Part.FLOOR : null);
            }
        } else {
            fill(-s - 1, -1, -s - 1, s + 1, -1, s + 1, Part.FOUNDATION);
            for (int k = 0; k < floors; k++) {
                // Each storey's box has its floor at k × STORY and walls STORY - 1 high, so the
                // next storey's floor caps the one below.
                box(-s, -s, s, s, k * STORY, STORY - 1);
            }
            fill(-s, top, -s, s, top, s, Part.FLOOR); // roof deck
        }

        // Windows on every storey and a light to read them by.
        for (int k = 0; k < floors; k++) {
            int y = k * STORY;
            // The window sits two below the next floor and the light one below it.
            sideWindows(s, y + STORY - 2, round);
            put(0, y + STORY - 1, 0, Part.HANGING_LIGHT);
        }

        // Ladder up the back; a chest in a side corner of the top storey.
        int face = random.nextInt(4);
        // The door is on the drawn face, the ladder on the opposite side, and the chest on the
        // side one step round.
        door(face, s, 0, 1, STORY - 1);
        int back = (face + 2) % 4;
        ladder(DX[back] * (s - 1), DZ[back] * (s - 1), 1, top, face);
        // The cellar's ladder shares the tower ladder's x and z, so one shaft runs from y -5 to
        // the roof.
        if (floors >= 3) {
            cellar(-s + 1, -s + 1, s - 1, s - 1, -5, DX[back] * (s - 1), DZ[back] * (s - 1), face);
        }
        chest(DX[(face + 1) % 4] * (s - 1), top - STORY + 1, DZ[(face + 1) % 4] * (s - 1),
                (face + 3) % 4, true);

        if (round) {
            cone(0, 0, s + 1.5, top + 1);
        } else if (random.nextBoolean()) {
            battlements(-s, -s, s, s, top);
        } else {
            hipRoof(-s, -s, s, s, top + 1);
        }
    }

    /** A great keep: curtain walls with four corner towers around a hall. */
    private void keep() {
        int s = clamp(p.size(), 10, 18);            // half of the curtain
        // The curtain is 6 high. The towers rise 3 more, and the crenels sit one above each walk.
        int wall = STORY + 2;

        fill(-s - 1, -1, -s - 1, s + 1, -1, s + 1, Part.FOUNDATION);
        paving(-s + 1, -s + 1, s - 1, s - 1, 0);

        // Curtain walls walked by a rampart, with one gap for the gate.
        walls(-s, -s, s, s, 0, wall, Part.WALL, Part.WALL);
        // Four one-wide rampart strips run just inside the curtain at wall height.
        fill(-s + 1, wall, -s + 1, s - 1, wall, -s + 1, Part.FLOOR);
        fill(-s + 1, wall, s - 1, s - 1, wall, s - 1, Part.FLOOR);
        fill(-s + 1, wall, -s + 1, -s + 1, wall, s - 1, Part.FLOOR);
        fill(s - 1, wall, -s + 1, s - 1, wall, s - 1, Part.FLOOR);
        crenels(-s, -s, s, s, wall + 1);

        // cx and cz take only -1 and 1, giving four corner towers with hollow 3×3 shafts.
        for (int cx = -1; cx <= 1; cx += 2) {
            for (int cz = -1; cz <= 1; cz += 2) {
                int x = cx * s, z = cz * s;
                fill(x - 2, 0, z - 2, x + 2, wall + 3, z + 2, Part.WALL);
                fill(x - 1, 1, z - 1, x + 1, wall + 3, z + 1, Part.AIR);
                fill(x - 1, wall + 3, z - 1, x + 1, wall + 3, z + 1, Part.FLOOR);
                crenels(x - 2, z - 2, x + 2, z + 2, wall + 4);
                ladder(x + cx, z, 1, wall + 3, cx > 0 ? 1 : 3);
                // This cuts a 2-high opening in each tower's wall facing the court.
                fill(x - cx * 2, 1, z, x - cx * 2, 2, z, Part.AIR);
                put(x, wall + 2, z, Part.HANGING_LIGHT);
            }
        }

        // Gate: a gap in the curtain under a stone arch, framed in trim.
        fill(-2, 0, s, 2, 4, s, Part.AIR);
        arch(-2, 2, s, 4, true);
        // The order matters: the trim block (7 wide, 6 high, 3 deep) overwrites the arch, and the
        // air fill then reopens a 5×5 gate through it.
        fill(-3, 0, s - 1, 3, 5, s + 1, Part.TRIM);
        fill(-2, 0, s - 1, 2, 4, s + 1, Part.AIR);

        // Hall: two or three storeys of rooms in the middle of the court.
        int k = Math.max(4, s / 2 - 1);
        // The hall's half-size is at least 4; s 10 gives 4 and s 18 gives 8. There are 2 or 3
        // floors.
        int floors = 2 + random.nextInt(2);
        for (int f = 0; f < floors; f++) {
            box(-k, -k, k, k, f * STORY, STORY - 1);
            sideWindows(k, f * STORY + STORY - 2, false);
            put(0, f * STORY + STORY - 1, 0, Part.HANGING_LIGHT);
        }
        battlements(-k, -k, k, k, floors * STORY);
        door(0, k, 0, 1, STORY - 1);
        ladder(0, -k + 1, 1, floors * STORY, 0);

        // Furnished rooms, a cellar under the hall, loot in the corners.
        for (int f = 0; f < floors; f++) {
            // The top floor gets shelves; lower floors get storage.
            furnish(-k + 1, -k + 1, k - 1, k - 1, f * STORY + 1, f == floors - 1 ? Part.SHELF : Part.STORAGE);
        }
        chest(k - 1, 1, k - 1, 1, false);
        chest(-k + 1, (floors - 1) * STORY + 1, k - 1, 3, true);
        cellar(-k + 1, -k + 1, k - 1, k - 1, -5, 0, -k + 1, 0);

        for (int i = 0; i < 4; i++) {
            // On the +z (gate) side, the lamps move 2 blocks toward the centre.
            put(DX[i] * (s - 3), 0, DZ[i] * (s - 3) + (i == 0 ? -2 : 0), Part.TRIM);
            put(DX[i] * (s - 3), 1, DZ[i] * (s - 3) + (i == 0 ? -2 : 0), Part.LIGHT);
        }
    }

    // ---- shrines and civic works -----------------------------------------

    /** A temple: terraced base, colonnade and a gabled hall holding the altar. */
    private void temple() {
        int s = clamp(p.size(), 4, 9);
        // The half-length exceeds the half-width; s 4 gives len 8 and s 9 gives len 15.
        int len = s + s / 2 + 2;
        int h = s + 3;

        // Stepped base, narrowing as it rises.
        for (int t = 0; t < 3; t++) {
            // Three terraces at y -3..-1, each one block narrower than the one below.
            fill(-s - 3 + t, t - 3, -len - 3 + t, s + 3 - t, t - 3, len + 3 - t, Part.FOUNDATION);
        }
        fill(-s - 1, -1, -len - 1, s + 1, -1, len + 1, Part.FLOOR);
        for (int t = 0; t < 3; t++) {
            for (int x = -2; x <= 2; x++) {
                // The front steps are 5 wide, on the +z end under the doorway.
                put(x, t - 3, len + 3 - t, Part.STAIRS, 2, false);
            }
        }

        // Colonnade: a column every other block down the sides.
        for (int x = -s; x <= s; x += 2) {
            column(x, -len, h);
            column(x, len, h);
        }
        // Side columns start 2 in from each end because the end rows already hold the corners.
        for (int z = -len + 2; z <= len - 2; z += 2) {
            column(-s, z, h);
            column(s, z, h);
        }

        // Cella and a gabled tile roof between the colonnades.
        int ix = s - 2, iz = len - 2;
        // The cella stands 2 blocks inside the colonnade on every side.
        walls(-ix, -iz, ix, iz, 0, h - 1, Part.WALL, Part.TRIM);
        fill(-ix + 1, 0, -iz + 1, ix - 1, h - 1, iz - 1, Part.AIR);
        fill(-ix + 1, -1, -iz + 1, ix - 1, -1, iz - 1, Part.FLOOR);
        fill(-1, 0, iz, 1, 3, iz, Part.AIR); // doorway toward the steps
        for (int z = -iz + 2; z <= iz - 2; z += 3) {
            put(-ix, 2, z, Part.WINDOW);
            put(ix, 2, z, Part.WINDOW);
        }
        fill(-s - 1, h, -len - 1, s + 1, h, len + 1, Part.FLOOR);
        gable(-s - 1, -len - 1, s + 1, len + 1, h + 1, true);

        // Altar deep in the cella, flanked by braziers, with offerings.
        fill(-1, 0, -iz + 1, 1, 0, -iz + 2, Part.TRIM);
        put(-1, 1, -iz + 1, Part.LIGHT);
        put(1, 1, -iz + 1, Part.LIGHT);
        chest(0, 1, -iz + 1, 0, true);
        for (int z = -iz + 3; z <= iz - 1; z++) {
            put(0, 0, z, Part.CARPET);
        }
        for (int z = -iz + 3; z <= iz - 2; z += 3) {
            put(-ix + 1, h - 1, z, Part.HANGING_LIGHT);
            put(ix - 1, h - 1, z, Part.HANGING_LIGHT);
        }
        // The cellar lies under the altar end, with its ladder at x 0 just in front of the altar.
        cellar(-2, -iz + 3, 2, -iz + 7, -5, 0, -iz + 3, 0);
    }

    /** A ziggurat: stepped tiers rising to a small roofed sanctum. */
    private void ziggurat() {
        int s = clamp(p.size(), 7, 16);             // half-width of the base
        // Tier t occupies y 2t-1..2t with half-width s - 2t; s 7 gives 3 tiers of half-widths 7, 5
        // and 3, and topY 5.
        int tiers = s / 2;

        for (int t = 0; t < tiers; t++) {
            int r = s - t * 2;
            fill(-r, t * 2 - 1, -r, r, t * 2, r, Part.WALL);
            walls(-r, -r, r, r, t * 2 + 1, t * 2 + 1, Part.TRIM, Part.TRIM);
            // The next tier's fill overwrites this cleared layer, leaving a one-block walk inside
            // a trim lip.
            fill(-r + 1, t * 2 + 1, -r + 1, r - 1, t * 2 + 1, r - 1, Part.AIR);
        }
        int topY = tiers * 2 - 1;

        // A broad stair ramp climbs the front to the top.
        for (int y = 0; y <= topY; y++) {
            // The ramp steps one block in for each block up, starting just outside the base at y
            // 0, and is filled solid beneath.
            int z = s - y + 1;
            for (int x = -1; x <= 1; x++) {
                fill(x, -1, z, x, y - 1, z, Part.WALL);
                put(x, y, z, Part.STAIRS, 2, false);
                fill(x, y + 1, z, x, y + 3, z, Part.AIR);
            }
        }

        // Sanctum on the top tier, with a reliquary and an altar.
        int r = s - (tiers - 1) * 2;
        // The sanctum's half-size is at least 2, even when the top tier is small.
        int sh = Math.max(2, r - 1);
        box(-sh, -sh, sh, sh, topY, STORY - 1);
        door(0, sh, topY, 1, STORY - 1);
        hipRoof(-sh, -sh, sh, sh, topY + STORY);
        fill(-sh + 1, topY + STORY, -sh + 1, sh - 1, topY + STORY, sh - 1, Part.FLOOR);
        put(0, topY + 1, 0, Part.LIGHT);
        chest(0, topY + 1, -sh + 1, 0, false);

        // Hidden chamber and treasury inside the base.
        int c = Math.max(2, s / 3);
        // The chamber's half-size is max(2, s / 3). The passage runs from the back face to the
        // chamber's centre.
        fill(-1, 0, -s, 1, 2, 0, Part.AIR);               // passage in from the back
        fill(-c, 0, -c, c, 3, c, Part.AIR);
        fill(-c - 1, -1, -c - 1, c + 1, -1, c + 1, Part.FLOOR);
        // Side 2 (-z) is skipped because the passage enters there.
        for (int i = 0; i < 4; i++) {                     // trim posts on three sides
            if (i != 2) {
                put(DX[i] * c, 0, DZ[i] * c, Part.TRIM);
            }
        }
        put(0, 0, c - 1, Part.TRIM);
        chest(0, 1, c - 1, 2, true);
        chest(-c + 1, 0, 0, 3, false);
        spawner(c - 1, 0, 0);
        put(-c, 3, -c, Part.HANGING_LIGHT);
        put(c, 3, c, Part.HANGING_LIGHT);
        for (int z = -3; z > -s; z -= 3) {                // lights along the passage
            put(0, 2, z, Part.HANGING_LIGHT);
        }
    }

    /** A crypt: a low chapel over a descending gallery of burial niches. */
    private void crypt() {
        int s = clamp(p.size(), 4, 9);              // width of the galleries
        // Chapel above ground, just enough for a stair down.
        fill(-3, -1, -3, 3, -1, 3, Part.FOUNDATION);
        walls(-3, -3, 3, 3, 0, STORY, Part.WALL, Part.TRIM);
        fill(-2, 0, -2, 2, STORY, 2, Part.AIR);
        gable(-3, -3, 3, 3, STORY + 1, true);
        fill(-1, 0, 3, 1, 2, 3, Part.AIR);
        arch(-1, 1, 3, 2, true);

        // A broad stair descends several storeys down.
        int depth = 9;
        // Each step goes one down and one toward -z, nine times, with four blocks of air above the
        // tread.
        for (int i = 0; i < depth; i++) {
            int y = -1 - i;
            int z = 1 - i;
            for (int x = -1; x <= 1; x++) {
                put(x, y, z, Part.STAIRS, 0, false);
                fill(x, y + 1, z, x, Math.min(y + STORY, STORY), z, Part.AIR);
            }
            // Side walls are drawn only below ground, up to y -1.
            fill(-2, y, z, -2, Math.min(y + STORY, -1), z, Part.WALL);
            fill(2, y, z, 2, Math.min(y + STORY, -1), z, Part.WALL);
            // A ceiling is laid only where the step's headroom is fully underground.
            if (y + STORY + 1 < 0) {
                fill(-1, y + STORY + 1, z, 1, y + STORY + 1, z, Part.WALL);
            }
            fill(-1, y - 1, z, 1, y - 1, z, Part.FOUNDATION);
        }

        // The gallery: a long hall with niches in its sides.
        int floor = -depth - 1;
        // The gallery starts where the stair ends (floor -10, z -8) and runs 2s + 4 blocks toward
        // -z.
        int zEnd = 1 - depth;
        int len = s * 2 + 4;
        int z0 = zEnd - len, z1 = zEnd;

        // Solid shell first, then the hollow, so one block of wall remains on every side.
        fill(-s - 1, floor - 1, z0 - 1, s + 1, floor + STORY + 2, z1, Part.WALL);
        fill(-s, floor, z0, s, floor + STORY, z1 - 1, Part.AIR);
        fill(-s, floor - 1, z0, s, floor - 1, z1 - 1, Part.FLOOR);
        fill(-1, floor, z1, 1, floor + STORY - 1, z1, Part.AIR);      // arrival arch

        // A pillar every 3 blocks on each side, with a coffin slab one block in and one further
        // along.
        for (int z = z0 + 2; z <= z1 - 3; z += 3) {
            for (int side = -1; side <= 1; side += 2) {
                // A trim pillar and a stone coffin beside it.
                int x = side * s;
                fill(x, floor, z, x, floor + STORY, z, Part.TRIM);
                int nx = x - side;
                put(nx, floor, z + 1, Part.SLAB, 0, true);
            }
        }
        for (int z = z0 + 1; z <= z1 - 2; z += 4) {
            put(0, floor + STORY, z, Part.HANGING_LIGHT);
        }
        for (int i = 0; i < 2; i++) {
            int x = i == 0 ? -s : s;
            put(x, floor, z0 + 1, Part.COBWEB);
            put(x, floor + STORY - 1, z1 - 2, Part.COBWEB);
        }
        spawner(0, floor, (z0 + z1) / 2);
        fill(-1, floor, z0, 1, floor, z0, Part.TRIM);                 // reliquary slab
        chest(0, floor + 1, z0, 0, true);
        chest(-s, floor, z1 - 2, 3, false);
    }

    /** A hamlet: a green ringed by cottages, their doors all facing the path in. */
    private void hamlet() {
        // p.floors() counts cottages here, not storeys.
        int houses = clamp(p.floors(), 2, 5);       // cottages around the green
        // The spread grows with the house count; 5 houses give at least 19.
        int spread = Math.max(clamp(p.size(), 8, 18), 9 + houses * 2);

        // Village green with a well at its heart.
        fill(-1, -1, -1, 1, -1, 1, Part.FOUNDATION);
        walls(-1, -1, 1, 1, 0, 0, Part.TRIM, Part.TRIM);
        put(0, -1, 0, Part.WATER);
        put(0, 0, 0, Part.WATER);
        for (int x = -1; x <= 1; x += 2) {
            for (int z = -1; z <= 1; z += 2) {
                fill(x, 1, z, x, 2, z, Part.BARS);
            }
        }
        fill(-1, 3, -1, 1, 3, 1, Part.ROOF_SLAB);

        double az0 = random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < houses; i++) {
            // Houses are evenly spaced from a random start angle, each jittered by up to 0.3 rad.
            double az = az0 + i * (Math.PI * 2) / houses + range(-0.3, 0.3);
            int hx = (int) Math.round(Math.cos(az) * spread);
            int hz = (int) Math.round(Math.sin(az) * spread);
            // Face the well: the door goes toward the centre.
            int facing = Math.abs(hx) > Math.abs(hz) ? (hx > 0 ? 1 : 3) : (hz > 0 ? 2 : 0);
            // The first cottage is the big one; a path joins the well to a point in front of each
            // door.
            int[] step = cottage(hx, hz, facing, i == 0);
            path(0, 0, step[0], step[1]);
        }
    }

    /** One cottage, door toward +z by default and rotated to {@code facing}. */
    private int[] cottage(int cx, int cz, int facing, boolean big) {
        // w is 2..3, or 3 when big. d is w + 1 or w + 2.
        int w = big ? 3 : 2 + random.nextInt(2);      // half-width x
        int d = w + 1 + random.nextInt(2);            // half-width z
        boolean alongX = facing == 3 || facing == 1;
        // The half-widths swap for ±x facings, so the door always sits on a narrower end wall.
        int hw = alongX ? d : w, hd = alongX ? w : d;
        int x0 = cx - hw, x1 = cx + hw, z0 = cz - hd, z1 = cz + hd;

        fill(x0 - 1, -1, z0 - 1, x1 + 1, -1, z1 + 1, Part.FOUNDATION);
        box(x0, z0, x1, z1, 0, STORY - 1);
        fill(x0, STORY, z0, x1, STORY, z1, Part.FLOOR);
        for (int x : new int[]{x0, x1}) {
            for (int z : new int[]{z0, z1}) {
                fill(x, 0, z, x, STORY, z, Part.TRIM);
            }
        }
        for (int x = x0 + 2; x <= x1 - 2; x += 2) {
            put(x, 2, z0, Part.WINDOW);
            put(x, 2, z1, Part.WINDOW);
        }
        for (int z = z0 + 2; z <= z1 - 2; z += 2) {
            put(x0, 2, z, Part.WINDOW);
            put(x1, 2, z, Part.WINDOW);
        }

        int dx = DX[facing], dz = DZ[facing];
        // The door is centred on the wall named by facing.
        int doorX = dx == 0 ? cx : (dx < 0 ? x0 : x1);
        int doorZ = dz == 0 ? cz : (dz < 0 ? z0 : z1);
        fill(doorX, 1, doorZ, doorX, 2, doorZ, Part.AIR);
        put(doorX + dx, -1, doorZ + dz, Part.PATH);

        // The ridge runs along the longer side.
        gable(x0 - 1, z0 - 1, x1 + 1, z1 + 1, STORY + 1, x1 - x0 < z1 - z0);
        // The chest sits against the wall opposite the door, one block off centre.
        int ix = dx == 0 ? cx + 1 : (dx < 0 ? x1 - 1 : x0 + 1);
        int iz = dz == 0 ? cz + 1 : (dz < 0 ? z1 - 1 : z0 + 1);
        chest(ix, 1, iz, facing, false);
        put(x0 + 1, 1, z0 + 1, Part.WORKSTATION); // crafting in a corner
        put(x1 - 1, 1, z1 - 1, Part.STORAGE);
        put(cx, 3, cz, Part.HANGING_LIGHT);
        // Returns the point two blocks outside the door, where the path ends.
        return new int[]{doorX + dx * 2, doorZ + dz * 2};
    }

    /** A wayside shrine: an open pavilion around a small altar. */
    private void shrine() {
        int s = clamp(p.size(), 2, 4);
        fill(-s - 1, -1, -s - 1, s + 1, -1, s + 1, Part.FOUNDATION);
        fill(-s, 0, -s, s, 0, s, Part.FLOOR);
        // A step of 2s visits only -s and s, so the loops place the four corner posts.
        for (int x = -s; x <= s; x += 2 * s) {
            for (int z = -s; z <= s; z += 2 * s) {
                fill(x, 1, z, x, s + 2, z, Part.TRIM);   // four slim posts
            }
        }
        fill(-s, s + 3, -s, s, s + 3, s, Part.FLOOR);
        hipRoof(-s, -s, s, s, s + 4);

        // A little altar topped by a light, with offerings beside it.
        put(0, 1, 0, Part.TRIM);
        put(0, 2, 0, Part.LIGHT);
        chest(0, 1, -1, 0, false);
        put(-1, 1, 1, Part.PLANT);
        put(1, 1, 1, Part.PLANT);
        for (int i = 0; i < 4; i++) {
            put(DX[i] * (s + 1), 0, DZ[i] * (s + 1), Part.SLAB);   // bench seats
        }
    }

    /** A watchtower: four posts carrying a railed lookout under a hip roof. */
    private void watchtower() {
        // The lookout is at y 8..16.
        int h = 8 + clamp(p.size(), 0, 8);          // lookout floor height
        for (int x = -2; x <= 2; x += 4) {
            for (int z = -2; z <= 2; z += 4) {
                fill(x, -1, z, x, h + 3, z, Part.TRIM);
            }
        }
        // Bars brace the two x sides every 4 blocks, from y 3 up.
        for (int y = 3; y < h; y += 4) {
            fill(-2, y, -1, -2, y, 1, Part.BARS);
            fill(2, y, -1, 2, y, 1, Part.BARS);
        }
        fill(-3, h, -3, 3, h, 3, Part.FLOOR);
        walls(-3, -3, 3, 3, h + 1, h + 1, Part.BARS, Part.BARS);
        hipRoof(-3, -3, 3, 3, h + 4);
        fill(-3, h + 4, -3, 3, h + 4, 3, Part.FLOOR);
        // The wall column at z -1 backs the ladder at z 0.
        fill(0, 0, -1, 0, h, -1, Part.WALL);        // backing for the ladder
        ladder(0, 0, 0, h, 0);
        put(0, h + 3, 0, Part.HANGING_LIGHT);
        chest(2, h + 1, 1, 1, false);
        put(-2, h + 1, 1, Part.STORAGE);
    }

    // ---- academic and civic buildings ------------------------------------

    /** An observatory: a squat drum under a domed roof of glass. */
    private void observatory() {
        int s = clamp(p.size(), 4, 7);
        int floors = clamp(p.floors(), 2, 4);
        int top = floors * STORY;
        disc(0, 0, s + 1.4, -1, Part.FOUNDATION);
        for (int y = 0; y <= top; y++) {
            ring(0, 0, s + 0.5, y, y % STORY == 0 && y > 0 ? Part.FLOOR : null);
        }
        for (int k = 0; k < floors; k++) {
            sideWindows(s, k * STORY + STORY - 2, true);
            furnishRound(s, k * STORY + 1, k == 0 ? Part.SHELF : Part.STORAGE);
            put(0, k * STORY + STORY - 1, 0, Part.HANGING_LIGHT);
        }
        door(0, s, 0, 1, STORY - 1);
        ladder(0, -s + 1, 1, top, 0);

        // The dome: concentric shells up to a glass eye.
        for (int y = 0; y <= s; y++) {
            // The shell radius at height y; for s 4, y 0 gives 4.5 and y 4 gives about 2.06.
            // Blocks within 0.7 inside the radius become glass, every third layer (y % 3 == 2)
            // becomes trim, and the inside becomes air.
            double r = Math.sqrt(Math.max(0, (s + 0.5) * (s + 0.5) - y * y));
            for (int x = -s - 1; x <= s + 1; x++) {
                for (int z = -s - 1; z <= s + 1; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    if (d <= r + 0.5) {
                        put(x, top + 1 + y, z,
                                d > r - 0.7 ? (y % 3 == 2 ? Part.TRIM : Part.WINDOW) : Part.AIR);
                    }
                }
            }
        }
        // The glass eye sits one layer above the last shell, at y top + s + 2.
        disc(0, 0, 1.6, top + s + 2, Part.WINDOW); // glass eye at the crown
        for (int i = 0; i < 4; i++) {
            // Bars step diagonally upward, one across and one up for each of the four blocks.
            put(i - 1, top + 1 + i, 0, Part.BARS);   // a little ladder to the eye
        }
        put(-2, top + 1, 0, Part.TRIM);
        chest(0, top + 1, -s + 2, 0, true);
        put(2, top + 1, 2, Part.LIGHT);
    }

    /** A library: long gallery, double-height aisles, ranks of shelves. */
    private void library() {
        int s = clamp(p.size(), 5, 9);              // half-width
        int len = s + 3;                            // half-length
        fill(-s - 1, -1, -len - 1, s + 1, -1, len + 1, Part.FOUNDATION);
        // The walls rise 7 above the floor, so the ceiling is at STORY + 4.
        box(-s, -len, s, len, 0, STORY + 3);
        fill(-s, STORY + 4, -len, s, STORY + 4, len, Part.FLOOR);
        for (int x = -s; x <= s; x += 2 * s) {
            for (int z = -len; z <= len; z += 2 * len) {
                fill(x, 0, z, x, STORY + 4, z, Part.TRIM);
            }
        }
        for (int z = -len + 2; z <= len - 2; z += 3) {
            fill(-s, 2, z, -s, STORY + 1, z, Part.WINDOW);
            fill(s, 2, z, s, STORY + 1, z, Part.WINDOW);
        }

        // Floor-to-ceiling shelving along both sides, broken by the aisle.
        for (int z = -len + 1; z <= len - 1; z++) {
            // The gaps fall where (z + len) % 3 == 2, the same z rows as the windows above.
            if ((z + len) % 3 != 2) {
                fill(-s + 1, 1, z, -s + 1, 3, z, Part.SHELF);
                fill(s - 1, 1, z, s - 1, 3, z, Part.SHELF);
            }
        }
        // A mezzanine and a ladder up to it.
        fill(-s + 1, 4, -len + 1, -s + 2, 4, len - 1, Part.FLOOR);
        // The mezzanines are 2-wide decks at y 4 on both sides, with railings of bars on their
        // inner edges.
        fill(s - 2, 4, -len + 1, s - 1, 4, len - 1, Part.FLOOR);
        fill(-s + 2, STORY + 1, -len + 1, -s + 2, STORY + 1, len - 1, Part.BARS);
        fill(s - 2, STORY + 1, -len + 1, s - 2, STORY + 1, len - 1, Part.BARS);
        for (int z = -len + 1; z <= len - 1; z += 2) {
            fill(-s + 1, STORY + 1, z, -s + 1, STORY + 2, z, Part.SHELF);
            fill(s - 1, STORY + 1, z, s - 1, STORY + 2, z, Part.SHELF);
        }
        ladder(-s + 3, -len + 1, 1, STORY, 0);
        // This opens the railing where the ladder tops out.
        put(-s + 2, STORY + 1, -len + 1, Part.AIR);

        // Reading tables down the nave, chandeliers above it.
        for (int z = -len + 1; z <= len - 1; z++) {
            put(0, 1, z, Part.CARPET);
        }
        for (int z = -len + 3; z <= len - 3; z += 4) {
            fill(-1, 1, z, 1, 1, z, Part.WORKSTATION);
            put(0, STORY + 3, z, Part.HANGING_LIGHT);
        }
        door(0, len, 0, 1, STORY - 1);
        gable(-s - 1, -len - 1, s + 1, len + 1, STORY + 5, true);
        chest(0, 1, -len + 1, 0, true);
        chest(-s + 1, STORY + 1, len - 1, 3, false);
    }

    /** A forge: a ringing hall under a sloping roof, the furnace wing rising behind. */
    private void forge() {
        int s = clamp(p.size(), 4, 7);              // half-width
        int d = s - 1;                              // half-depth
        fill(-s - 1, -1, -d - 1, s + 1, -1, d + 1, Part.FOUNDATION);
        fill(-s, 0, -d, s, 0, d, Part.FLOOR);
        walls(-s, -d, s, d, 1, STORY, Part.WALL, Part.TRIM);
        fill(-s + 1, 1, -d + 1, s - 1, STORY, d - 1, Part.AIR);
        // The front (+z) wall is opened up to STORY - 1, then trim posts go every 3 blocks.
        fill(-s + 1, 1, d, s - 1, STORY - 1, d, Part.AIR);   // open work-side
        for (int x = -s; x <= s; x += 3) {
            fill(x, 1, d, x, STORY, d, Part.TRIM);
        }
        for (int x = -s - 1; x <= s + 1; x++) {
            for (int z = -d - 1; z <= d + 1; z++) {
                // A lean-to roof. k counts rows back from the front eave, and each row alternates
                // bottom and top slabs. z = d + 1 gives a bottom slab at STORY + 1, z = d a top
                // slab at the same y, and z = d - 1 a bottom slab one higher.
                int k = d + 1 - z;
                put(x, STORY + 1 + k / 2, z, Part.ROOF_SLAB, 0, k % 2 == 1);
            }
        }

        // The furnace wing: a chimney stack and the forge arch.
        fill(-s, 1, -d - 2, -s + 2, 9 + s / 2, -d, Part.TRIM);
        // The chimney is hollowed for its full height and opened into the hall at y 1..2.
        fill(-s + 1, 1, -d - 1, -s + 1, 9 + s / 2, -d - 1, Part.AIR);
        fill(-s + 1, 1, -d, -s + 1, 2, -d, Part.AIR);
        put(-s + 1, 1, -d - 1, Part.LIGHT);

        // Workstations along the back wall, barrels in the far corner.
        for (int x = -s + 3; x <= s - 1; x += 2) {
            put(x, 1, -d + 1, Part.WORKSTATION);
        }
        put(s - 1, 1, 0, Part.WORKSTATION);
        put(s - 1, 1, d - 1, Part.STORAGE);
        put(s - 1, 2, d - 1, Part.STORAGE);
        put(s - 2, 1, d - 1, Part.STORAGE);
        put(0, STORY, 0, Part.HANGING_LIGHT);
        chest(-s + 1, 1, d - 1, 3, false);
        chest(0, 1, -d + 1, 0, false);
    }

    /** An arena: a sunken ring of tiers haloed by a tall wall. */
    private void arena() {
        int r = clamp(p.size(), 9, 18);             // floor radius
        int tiers = 4;

        for (int x = -r - tiers - 2; x <= r + tiers + 2; x++) {
            for (int z = -r - tiers - 2; z <= r + tiers + 2; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d <= r) {
                    put(x, -1, z, Part.PATH);
                    fill(x, 0, z, x, 3, z, Part.AIR);
                } else if (d <= r + tiers + 1.5) {
                    // The floor of d - r, capped at 4. Tier 0 is a trim rim, tiers 1..3 are seats
                    // topped by slabs, and tier 4 is the top step. The wall follows in the band
                    // from r + 5.5 to r + 6.5.
                    int t = Math.min(tiers, (int) (d - r));
                    fill(x, -1, z, x, t, z, t == 0 ? Part.TRIM : Part.FOUNDATION);
                    fill(x, t + 1, z, x, t + 3, z, Part.AIR);
                    if (t >= 1 && t < tiers) {
                        put(x, t, z, Part.SLAB, 0, true);
                    }
                } else if (d <= r + tiers + 2.5) {
                    fill(x, -1, z, x, tiers + 3, z, Part.WALL);
                    // The comparison with 0 picks even sums, including negative ones, so merlons
                    // alternate.
                    if ((x + z) % 2 == 0) {
                        put(x, tiers + 4, z, Part.TRIM);
                    }
                }
            }
        }
        // Four gateways in the wall, a lamp beside each.
        for (int i = 0; i < 4; i++) {
            for (int k = r; k <= r + tiers + 3; k++) {
                for (int w = -1; w <= 1; w++) {
                    // Adding DZ and DX swapped gives the 3-wide offset across each axis.
                    int x = DX[i] * k + DZ[i] * w;
                    int z = DZ[i] * k + DX[i] * w;
                    put(x, -1, z, Part.PATH);
                    fill(x, 0, z, x, 2, z, Part.AIR);
                }
            }
            put(DX[i] * (r - 1) + DZ[i] * 2, 0, DZ[i] * (r - 1) + DX[i] * 2, Part.LIGHT);
        }
        // Spawning pits at the quarters; loot at the centre.
        for (int i = 0; i < 4; i++) {
            // The spawners sit on the 45° diagonals at radius r - 1, between the gates.
            double az = Math.PI / 4 + i * Math.PI / 2;
            spawner((int) Math.round(Math.cos(az) * (r - 1)), 0,
                    (int) Math.round(Math.sin(az) * (r - 1)));
        }
        fill(-1, 0, -1, 1, 0, 1, Part.TRIM);
        chest(0, 1, 0, 0, true);
    }

    // ---- dungeons ---------------------------------------------------------

    /** A maze: perfect maze on odd cells, dead ends hide spawners. */
    private void maze() {
        // OR-ing with 1 makes the count odd; 6 becomes 7 and 12 becomes 13.
        int cells = clamp(p.size(), 5, 12) | 1;     // odd cell count
        // Cell i maps to world 2i - half + 1. With 5 cells that gives -4, -2, 0, 2 and 4 inside
        // walls at ±5.
        int half = cells;                           // walking area half-size
        int h = 3;
        fill(-half - 1, -1, -half - 1, half + 1, -1, half + 1, Part.FOUNDATION);
        fill(-half, 0, -half, half, h, half, Part.WALL);

        // Recursive backtracker on the cell grid.
        boolean[][] seen = new boolean[cells][cells];
        List<int[]> ends = new ArrayList<>();
        List<int[]> stack = new ArrayList<>();
        // Because cells is odd, the centre cell always maps to world x = z = 0.
        int c = cells / 2;
        stack.add(new int[]{c, c});
        seen[c][c] = true;
        carveCell(c, c, half, h);
        boolean pushed = false;
        while (!stack.isEmpty()) {
            int[] cur = stack.get(stack.size() - 1);
            int[] order = {0, 1, 2, 3};
            // A Fisher–Yates shuffle of the four directions.
            for (int i = 3; i > 0; i--) {          // shuffle the directions
                int j = random.nextInt(i + 1);
                int t = order[i];
                order[i] = order[j];
                order[j] = t;
            }
            boolean moved = false;
            for (int dir : order) {
                int nx = cur[0] + DX[dir], nz = cur[1] + DZ[dir];
                if (nx < 0 || nz < 0 || nx >= cells || nz >= cells || seen[nx][nz]) {
                    continue;
                }
                seen[nx][nz] = true;
                // The wall between the two cells is the block one step from the current cell
                // toward the next.
                int ax = cur[0] * 2 - half + 1, az = cur[1] * 2 - half + 1;
                fill(ax + DX[dir], 0, az + DZ[dir], ax + DX[dir], h, az + DZ[dir], Part.AIR);
                carveCell(nx, nz, half, h);
                stack.add(new int[]{nx, nz});
                moved = true;
                break;
            }
            if (!moved) {
                int[] done = stack.remove(stack.size() - 1);
                // A cell popped immediately after it was pushed had no unvisited neighbour, which
                // makes it a leaf.
                if (pushed) {
                    ends.add(done);                 // dead ends only
                }
            }
            pushed = moved;
        }

        // Entrance on the +z side, coping on the walls, a light at the centre.
        fill(-1, 0, half, 1, h, half, Part.AIR);
        // Runs after carving, so coping lands only on the walls that remain.
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                if (plan.get(x, h, z) == Part.WALL) {
                    put(x, h + 1, z, Part.TRIM);
                }
            }
        }
        int cx = c * 2 - half + 1, cz = c * 2 - half + 1;
        chest(cx, 0, cz, 0, true);
        put(cx, h, cz, Part.HANGING_LIGHT);
        put(cx, h + 1, cz, Part.TRIM);

        int spawners = 0;
        for (int[] e : ends) {
            // At most 3 spawners, each dead end taking a 40% chance, in the order the dead ends
            // were found.
            if (spawners >= 3) break;
            if (random.nextDouble() < 0.4) {
                spawner(e[0] * 2 - half + 1, 0, e[1] * 2 - half + 1);
                spawners++;
            }
        }
    }

    private void carveCell(int cx, int cz, int half, int h) {
        int x = cx * 2 - half + 1;
        int z = cz * 2 - half + 1;
        fill(x, 0, z, x, h, z, Part.AIR);
        put(x, -1, z, Part.PATH);
    }

    // ---- military ---------------------------------------------------------

    /** An outpost: log palisade, a scatter of tents around a fire and a watch deck. */
    private void outpost() {
        int s = clamp(p.size(), 7, 13);             // palisade half-width

        // Palisade of squared logs with a gate on the south side.
        for (int x = -s; x <= s; x++) {
            for (int z = -s; z <= s; z++) {
                if (Math.max(Math.abs(x), Math.abs(z)) == s) {
                    // The log height varies with seeded noise per position, so the same seed gives
                    // the same outline.
                    int h = 3 + (int) (Noise.unit(p.seed(), x, 0, z) * 2);
                    fill(x, -1, z, x, h, z, Part.TRIM);   // logs stand on the ground
                    put(x, h + 1, z, Part.BARS);          // pointed staves
                } else {
                    // x² + z² < 4 holds exactly on the 3×3 around the fire.
                    put(x, -1, z, (x * x + z * z < 4) ? Part.PATH : Part.FOUNDATION);
                }
            }
        }
        fill(-1, 0, s, 1, 5, s, Part.AIR);          // gate passage
        put(0, 0, 0, Part.LIGHT);                   // camp fire

        // Tents in a loose ring around the fire.
        int tents = 2 + random.nextInt(3);
        for (int i = 0; i < tents; i++) {
            // 2 to 4 tents, evenly spaced from 45° with up to 0.3 rad jitter, at 0.55 × s from the
            // centre.
            double az = i * (Math.PI * 2) / tents + range(-0.3, 0.3) + Math.PI / 4;
            int tx = (int) Math.round(Math.cos(az) * s * 0.55);
            int tz = (int) Math.round(Math.sin(az) * s * 0.55);
            tent(tx, tz, random.nextBoolean());
        }

        // Watch platform in the far corner with a chest on top; supplies in the opposite corner.
        fill(s - 4, 0, -s + 1, s - 1, 5, -s + 4, Part.AIR);
        // A step of 3 hits both ends of the 4-wide deck, giving four corner posts.
        for (int x = s - 4; x <= s - 1; x += 3) {
            for (int z = -s + 1; z <= -s + 4; z += 3) {
                fill(x, 0, z, x, 5, z, Part.TRIM);
            }
        }
        fill(s - 4, 5, -s + 1, s - 1, 5, -s + 4, Part.FLOOR);
        // The ladder stands just beyond the deck's -z edge.
        ladder(s - 1, -s + 5, 0, 5, 0);
        chest(s - 3, 6, -s + 2, 0, false);
        put(-s + 1, 0, -s + 1, Part.STORAGE);
        put(-s + 2, 0, -s + 1, Part.STORAGE);
        put(-s + 1, 1, -s + 1, Part.STORAGE);
        chest(-s + 1, 0, -s + 2, 3, true);
    }

    /** A small gabled tent, open at both ends. */
    private void tent(int cx, int cz, boolean alongZ) {
        int hw = 2;                                  // half-width
        int hl = 3;                                  // half-length
        for (int l = -hl; l <= hl; l++) {
            for (int w = -hw; w <= hw; w++) {
                int x = alongZ ? cx + w : cx + l;
                int z = alongZ ? cz + l : cz + w;
                // The roof height falls by one per block from the centre line; the peak is at w 0.
                int y = hw - Math.abs(w);
                // At each end, only the centre column is left open.
                if (Math.abs(l) == hl) {
                    fill(x, 0, z, x, y, z, Math.abs(w) == 0 ? Part.AIR : Part.ROOF);
                    put(x, y + 1, z, Part.ROOF);
                } else {
                    fill(x, 0, z, x, y, z, Part.AIR);
                    int f = alongZ ? (w < 0 ? 3 : 1) : (w < 0 ? 0 : 2);
                    put(x, y + 1, z, w == 0 ? Part.ROOF : Part.ROOF_STAIRS, f, false);
                }
            }
        }
        put(cx, 0, cz, Part.CARPET);
        put(alongZ ? cx - 1 : cx, 0, alongZ ? cz : cz - 1, Part.STORAGE);
    }

    // ---- holy places and cities of the dead -------------------------------

    /** A vault: a sealed, half-sunk strongroom lined with chests. */
    private void vault() {
        int s = clamp(p.size(), 4, 8);
        int h = STORY + 1;
        // The outer shell reaches 2 beyond the room on every side; the room runs from y -2 up to h
        // - 1.
        fill(-s - 2, -3, -s - 2, s + 2, h + 1, s + 2, Part.WALL);
        fill(-s, -2, -s, s, h - 1, s, Part.AIR);
        fill(-s, -3, -s, s, -3, s, Part.FLOOR);

        // A step of 2s + 4 visits only both ends, giving four corner pillars.
        for (int x = -s - 2; x <= s + 2; x += 2 * s + 4) {
            for (int z = -s - 2; z <= s + 2; z += 2 * s + 4) {
                fill(x, -3, z, x, h + 2, z, Part.TRIM);   // corner pillars
            }
        }
        battlements(-s - 2, -s - 2, s + 2, s + 2, h + 1);

        // Chests on plinths along the back wall; spawners in the front corners.
        for (int x = -s + 1; x <= s - 1; x += 2) {
            put(x, -2, -s + 1, Part.TRIM);
            chest(x, -1, -s + 1, 0, x % 4 == 0);
        }
        spawner(-s + 1, -2, s - 1);
        spawner(s - 1, -2, s - 1);
        put(0, h - 1, 0, Part.HANGING_LIGHT);
        put(0, h - 1, -s + 2, Part.HANGING_LIGHT);
        fill(-1, -2, -1, 1, -2, 1, Part.CARPET);
    }

    /** A graveyard: a fenced plot of headstones with a mortuary chapel over a crypt. */
    private void graveyard() {
        int s = clamp(p.size(), 6, 12);             // walled square half-width
        // Fence of bars and posts with one gate.
        for (int x = -s; x <= s; x++) {
            for (int z = -s; z <= s; z++) {
                // Multiples of 7 in x + 3z become path; for example, (7, 0) and (1, 2).
                put(x, -1, z, (x + z * 3) % 7 == 0 ? Part.PATH : Part.FOUNDATION);
                if (Math.max(Math.abs(x), Math.abs(z)) == s) {
                    put(x, 0, z, ((x + z) % 4 == 0) ? Part.TRIM : Part.BARS);
                }
            }
        }
        fill(-1, 0, s, 1, 1, s, Part.AIR);

        // Rows of headstones and low slabs, graves worn into the path.
        for (int z = -s + 3; z <= s - 3; z += 3) {
            for (int x = -s + 2; x <= s - 2; x += 3) {
                // |x| > 1 keeps the central 3-wide aisle clear for the lamp posts at x 0.
                if (Math.abs(x) > 1) {
                    put(x, 0, z, Part.TRIM);
                    if (random.nextDouble() < 0.6) {
                        put(x, 1, z, Part.SLAB);
                    }
                    put(x, -1, z + 1, Part.PATH);
                }
            }
        }
        for (int z = -s + 2; z <= s - 2; z += 5) {
            put(0, 0, z, Part.TRIM);
            put(0, 1, z, Part.LIGHT);
        }

        // Mortuary chapel behind the headstones, vaults beneath it.
        fill(-3, 0, -s - 6, 3, 0, -s - 1, Part.FLOOR);
        walls(-3, -s - 6, 3, -s - 1, 1, STORY, Part.WALL, Part.TRIM);
        fill(-2, 1, -s - 5, 2, STORY, -s - 2, Part.AIR);
        // The doorway is cut through both the chapel wall at -s - 1 and the fence at -s.
        fill(-1, 1, -s - 1, 1, 2, -s - 1, Part.AIR);
        fill(-1, 1, -s, 1, 2, -s, Part.AIR);
        gable(-3, -s - 6, 3, -s - 1, STORY + 1, true);
        chest(0, 1, -s - 5, 0, true);
        put(-2, 1, -s - 5, Part.LIGHT);
        // The crypt lies under the chapel at y -5..-2; its ladder climbs from -5 to 0.
        fill(-2, -5, -s - 5, 2, -2, -s - 2, Part.AIR);
        walls(-3, -s - 6, 3, -s - 1, -5, -1, Part.WALL, Part.WALL);
        fill(-2, -6, -s - 5, 2, -6, -s - 2, Part.FLOOR);
        spawner(0, -5, -s - 4);
        ladder(2, -s - 2, -5, 0, 2);
        chest(-2, -5, -s - 2, 3, false);
    }

    // ---- practical structures ---------------------------------------------

    /** A lighthouse: a tapered tower holding the lamp at its crown. */
    private void lighthouse() {
        int s = clamp(p.size(), 3, 5);              // base radius
        // For example, floors 4 gives a height of 28.
        int h = 16 + p.floors() * 3;                // tower height

        disc(0, 0, s + 2.5, -1, Part.FOUNDATION);
        for (int y = 0; y <= h; y++) {
            // The shell narrows by 0.08 per block; s 3 and h 28 leave about 1.26 at the top.
            double r = s + 0.5 - y * 0.08;          // tapering shell
            boolean floor = y % STORY == 0 && y > 0;
            ring(0, 0, r, y, floor ? Part.FLOOR : null);
            // Bands alternate three layers of trim with three plain ones: y 0..2 are trim and 3..5
            // plain.
            if (y / 3 % 2 == 0) {
                ringOnly(0, 0, r, y, Part.TRIM);     // banding
            }
        }

        // The lantern room at the top: floor, railing, glass drum and cap.
        double top = s + 0.5 - h * 0.08;
        disc(0, 0, top + 1.5, h + 1, Part.FLOOR);
        ringOnly(0, 0, top + 1.5, h + 2, Part.BARS);
        // The lantern room's inside is cleared with a radius of at least 1.5.
        disc(0, 0, Math.max(1.5, top - 0.5), h + 2, Part.AIR);
        fill(-1, h + 2, -1, 1, h + 4, 1, Part.WINDOW);
        put(0, h + 3, 0, Part.LIGHT);
        fill(-1, h + 5, -1, 1, h + 5, 1, Part.ROOF);
        put(0, h + 6, 0, Part.TRIM);

        door(0, s, 0, 1, STORY - 1);
        // A central post with a ladder straight to the top.
        fill(0, 1, 0, 0, h + 1, 0, Part.TRIM);
        ladder(0, 1, 1, h + 1, 0);
        // A window every 5 blocks on the +z shell, following the taper.
        for (int y = 3; y < h; y += 5) {
            put(0, y, (int) Math.round(s - y * 0.08), Part.WINDOW);
        }
        put(0, h + 1, 0, Part.TRIM);

        // The keeper's cottage faces -x, toward the tower.
        cottage(s + 6, 0, 1, false);                 // the keeper's house beside it
        chest(1, 1, -1, 3, false);
    }

    // ---- shared builders --------------------------------------------------

    /** A column of stone with a capital, outside any hull. */
    private void column(int x, int z, int h) {
        put(x, 0, z, Part.TRIM);
        fill(x, 1, z, x, h - 2, z, Part.WALL);
        put(x, h - 1, z, Part.TRIM);
    }

    /** A buried storage cellar reached by a ladder. */
    private void cellar(int x0, int z0, int x1, int z1, int y, int lx, int lz, int facing) {
        // The shell reaches up to y + STORY, and the room is STORY - 1 high.
        fill(x0 - 1, y - 1, z0 - 1, x1 + 1, y + STORY, z1 + 1, Part.WALL);
        fill(x0, y, z0, x1, y + STORY - 2, z1, Part.AIR);
        fill(x0, y - 1, z0, x1, y - 1, z1, Part.FLOOR);
        ladder(lx, lz, y, 0, facing);
        // The spawner moves one block along z when the ladder stands on the z0 edge.
        spawner((x0 + x1) / 2, y, (z0 + z1) / 2 + (lz == z0 ? 1 : 0));
        // The chest goes to the corner away from the ladder.
        chest(x0 == lx ? x1 : x0, y, z1 == lz ? z0 : z1, facing, true);
        put(x1, y + STORY - 2, z0, Part.HANGING_LIGHT);
        put(x0, y, z0 == lz ? z1 : z0, Part.COBWEB);
    }

    /** Furnishings along the back and sides of a room at height {@code y}. */
    private void furnish(int x0, int z0, int x1, int z1, int y, Part kind) {
        // The back row has a 50% chance per block and the sides 35%; the front row z1 stays free.
        for (int x = x0 + 1; x <= x1 - 1; x++) {
            if (random.nextDouble() < 0.5) {
                put(x, y, z0, kind);
            }
        }
        for (int z = z0 + 1; z <= z1 - 2; z++) {
            if (random.nextDouble() < 0.35) {
                put(x0, y, z, kind);
            }
            if (random.nextDouble() < 0.35) {
                put(x1, y, z, kind);
            }
        }
    }

    /** Scattered furnishings around the inside of a round room. */
    private void furnishRound(int s, int y, Part kind) {
        for (int i = 0; i < 8; i++) {
            // Eight spots 45° apart, turned 0.3 rad, at radius s - 1.
            double az = Math.PI * i / 4 + 0.3;
            if (random.nextDouble() < 0.6) {
                put((int) Math.round(Math.cos(az) * (s - 1)), y,
                        (int) Math.round(Math.sin(az) * (s - 1)), kind);
            }
        }
    }

    /** Courtyard ground of path with noisy patches of foundation. */
    private void paving(int x0, int z0, int x1, int z1, int y) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // The seed offset keeps this pattern apart from the other noise uses of p.seed().
                put(x, y - 1, z, Noise.unit(p.seed() + 3, x, 0, z) < 0.25
                        ? Part.FOUNDATION : Part.PATH);
            }
        }
    }

    /** A worn earth path between two points at ground level. */
    private void path(int x0, int z0, int x1, int z1) {
        // max(1, n) avoids dividing by zero when both ends coincide; that case draws one block.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        for (int i = 0; i <= n; i++) {
            int x = x0 + Math.round((float) (x1 - x0) * i / Math.max(1, n));
            int z = z0 + Math.round((float) (z1 - z0) * i / Math.max(1, n));
            // The path fills only empty ground, so it never overwrites foundations.
            if (plan.get(x, -1, z) == null) {
                put(x, -1, z, Part.PATH);
            }
        }
    }

    /** A rectangular hull: foundation is the caller's, floor at {@code y}, walls above. */
    private void box(int x0, int z0, int x1, int z1, int y, int h) {
        fill(x0, y, z0, x1, y, z1, Part.FLOOR);
        walls(x0, z0, x1, z1, y + 1, y + h, Part.WALL, Part.TRIM);
        // The air excludes the wall ring, so the walls stay.
        fill(x0 + 1, y + 1, z0 + 1, x1 - 1, y + h, z1 - 1, Part.AIR);
    }

    /** The four sides of a hull from {@code y0} to {@code y1}, corners in their own part. */
    private void walls(int x0, int z0, int x1, int z1, int y0, int y1, Part wall, Part corner) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                put(x, y, z0, x == x0 || x == x1 ? corner : wall);
                put(x, y, z1, x == x0 || x == x1 ? corner : wall);
            }
            // The inner loop skips z0 and z1, so the corner part is not overwritten.
            for (int z = z0 + 1; z < z1; z++) {
                put(x0, y, z, wall);
                put(x1, y, z, wall);
            }
        }
    }

    /** Clears a doorway in the wall on {@code side}, an index into the direction tables. */
    private void door(int side, int s, int y, int halfWidth, int h) {
        // The opening is 2 × halfWidth - 1 wide; halfWidth 1 gives a single column, h - 1 blocks
        // high.
        for (int w = -halfWidth + 1; w <= halfWidth - 1; w++) {
            int x = DX[side] * s + DZ[side] * w;
            int z = DZ[side] * s + DX[side] * w;
            fill(x, y + 1, z, x, y + h - 1, z, Part.AIR);
            put(x + DX[side], y - 1, z + DZ[side], Part.PATH);
        }
    }

    /** Windows on each of the four sides at {@code y}. */
    private void sideWindows(int s, int y, boolean round) {
        for (int i = 0; i < 4; i++) {
            for (int w = -1; w <= 1; w += 2) {
                // From s 4 up, there are two windows per side at ±2. Below that, only the centre
                // window is drawn, and 99 marks the skipped second one.
                int off = s >= 4 ? w * 2 : (w < 0 ? 0 : 99);
                if (off == 99) continue;
                int x = DX[i] * s + DZ[i] * off;
                int z = DZ[i] * s + DX[i] * off;
                if (round) {
                    double d = Math.sqrt(x * x + z * z);   // keep the round planform round
                    // Projected onto radius s + 0.3; for s 4 and offset 2, (2, 4) maps back to (2,
                    // 4).
                    x = (int) Math.round(x * (s + 0.3) / d);
                    z = (int) Math.round(z * (s + 0.3) / d);
                }
                put(x, y, z, Part.WINDOW);
            }
        }
    }

    /** A ladder column; {@code facing} is the side the rungs open onto. */
    private void ladder(int x, int z, int y0, int y1, int facing) {
        // y0 and y1 may come in either order.
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            put(x, y, z, Part.LADDER, facing, false);
        }
    }

    /** A lintel of trim across an opening, one block wider on each side. */
    private void arch(int x0, int x1, int z, int y, boolean alongX) {
        // When alongX is false, the x arguments run along z instead.
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            put(alongX ? x : z, y, alongX ? z : x, Part.TRIM);
        }
    }

    /** Alternating merlons on a wall-walk ring. */
    private void crenels(int x0, int z0, int x1, int z1, int y) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                // & 1 gives the parity of negative sums too.
                if (edge && ((x + z) & 1) == 0) {
                    put(x, y, z, Part.TRIM);
                }
            }
        }
    }

    /** A flat crenellated deck ringed by its own wall. */
    private void battlements(int x0, int z0, int x1, int z1, int y) {
        fill(x0, y, z0, x1, y, z1, Part.FLOOR);
        walls(x0, z0, x1, z1, y + 1, y + 1, Part.WALL, Part.TRIM);
        crenels(x0, z0, x1, z1, y + 2);
    }

    // ---- stairs and roofs -------------------------------------------------

    /** A gable roof over a hull: stair eaves rising to a ridge line. */
    private void gable(int x0, int z0, int x1, int z1, int y, boolean alongZ) {
        int a0 = alongZ ? x0 : z0, a1 = alongZ ? x1 : z1;   // across the ridge
        int b0 = alongZ ? z0 : x0, b1 = alongZ ? z1 : x1;   // along the ridge
        // Each layer moves both eaves in by one and up by one. An odd span closes with a ROOF
        // ridge block; b extends one block past each end as an overhang.
        for (int i = 0; a0 + i <= a1 - i; i++) {
            int lo = a0 + i, hi = a1 - i;
            for (int b = b0 - 1; b <= b1 + 1; b++) {
                if (lo == hi) {
                    putRelativeToRidge(alongZ, lo, y + i, b, Part.ROOF, 0, false);
                } else {
                    putRelativeToRidge(alongZ, lo, y + i, b, Part.ROOF_STAIRS, alongZ ? 3 : 0, false);
                    putRelativeToRidge(alongZ, hi, y + i, b, Part.ROOF_STAIRS, alongZ ? 1 : 2, false);
                    // Only the end rows get wall between the eaves.
                    if (b == b0 || b == b1) {
                        // Gable ends rise to meet the eaves above the wall.
                        for (int a = lo + 1; a < hi; a++) {
                            putRelativeToRidge(alongZ, a, y + i, b, Part.WALL, 0, false);
                        }
                    }
                }
            }
        }
    }

    private void putRelativeToRidge(boolean alongZ, int a, int y, int b, Part part, int facing, boolean top) {
        put(alongZ ? a : b, y, alongZ ? b : a, part, facing, top);
    }

    /** A hip roof: four slopes meeting at a ridge (degenerating to a slab line). */
    private void hipRoof(int x0, int z0, int x1, int z1, int y) {
        // The roof starts one block past the hull on every side and shrinks one per layer. For x
        // -2..2 and z -3..3, the fourth layer collapses x and caps a ridge at x 0, z -1..1.
        for (int i = 0; ; i++) {
            int a0 = x0 - 1 + i, a1 = x1 + 1 - i;
            int b0 = z0 - 1 + i, b1 = z1 + 1 - i;
            if (a0 > a1 || b0 > b1) break;
            if (a0 == a1 || b0 == b1) {
                fill(a0, y + i, b0, a1, y + i, b1, Part.ROOF);   // ridge cap
                break;
            }
            for (int x = a0; x <= a1; x++) {
                put(x, y + i, b0, Part.ROOF_STAIRS, 0, false);
                put(x, y + i, b1, Part.ROOF_STAIRS, 2, false);
            }
            for (int z = b0 + 1; z < b1; z++) {
                put(a0, y + i, z, Part.ROOF_STAIRS, 3, false);
                put(a1, y + i, z, Part.ROOF_STAIRS, 1, false);
            }
        }
    }

    /** A conical roof over a round tower: shrinking rings up to a point. */
    private void cone(int cx, int cz, double r, int y) {
        // The radius shrinks 0.7 per layer until 0.3 or less; the outer 1.1 is roof and the rest
        // air.
        for (int i = 0; r - i * 0.7 > 0.3; i++) {
            double rr = r - i * 0.7;
            int reach = (int) Math.ceil(rr);
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    if (d <= rr) {
                        put(cx + x, y + i, cz + z, d > rr - 1.1 ? Part.ROOF : Part.AIR);
                    }
                }
            }
        }
    }

    // ---- round construction ----------------------------------------------

    /** One shell of a wall: a ring of radius {@code r} at height {@code y}. */
    private void ring(int cx, int cz, double r, int y, Part inside) {
        int reach = (int) Math.ceil(r + 1);
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                double d = Math.sqrt(x * x + z * z);
                // The shell covers distances in (r - 0.8, r + 0.4]. With no inside part, level 0
                // gets floor and higher levels air.
                if (d <= r + 0.4 && d > r - 0.8) {
                    put(cx + x, y, cz + z, Part.WALL);
                } else if (d <= r - 0.8) {
                    put(cx + x, y, cz + z, inside != null ? inside : (y == 0 ? Part.FLOOR : Part.AIR));
                }
            }
        }
    }

    /** A ring drawn in one material only, for banding. */
    private void ringOnly(int cx, int cz, double r, int y, Part part) {
        int reach = (int) Math.ceil(r + 1);
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d <= r + 0.4 && d > r - 0.8) {
                    put(cx + x, y, cz + z, part);
                }
            }
        }
    }

    /** A filled horizontal disc. */
    private void disc(int cx, int cz, double r, int y, Part part) {
        int reach = (int) Math.ceil(r);
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                // Squared distances are compared, so no square root is taken.
                if (x * x + z * z <= r * r) {
                    put(cx + x, y, cz + z, part);
                }
            }
        }
    }

    // ---- loot and ruin ----------------------------------------------------

    private void chest(int x, int y, int z, int facing, boolean treasure) {
        plan.chest(x, y, z, facing, treasure);
    }

    private void spawner(int x, int y, int z) {
        plan.spawner(x, y, z);
    }

    /**
     * Final pass: wears the finished building down by its decay. Cuts the top
     * away along a noisy line, knocks scattered holes, strings cobwebs, drops
     * loot that lost its block or support and grows plants on exposed tops.
     */
    private void ruin() {
        double d = p.decay();
        // No decay means no ruin pass at all.
        if (d <= 0) return;
        int[] top = {0};
        plan.forEach((x, y, z, part, facing, up) -> top[0] = Math.max(top[0], y));
        // The cut height is based on at least 4, even for low buildings.
        int height = Math.max(4, top[0]);
        long seed = p.seed();

        List<int[]> gone = new ArrayList<>();
        List<int[]> webs = new ArrayList<>();
        plan.forEach((x, y, z, part, facing, up) -> {
            // The ground floor and everything below are never cut or holed.
            if (y <= 0) return;
            double n = (Noise.smooth(seed, x / 6.0, 0, z / 6.0) + 1) / 2;
            // Example: height 20, decay 0.5 and noise 0.5 give 20 × (1 - 0.5 × 0.625) + 1 = 14.75,
            // so blocks above y 14.75 go. At decay 1 and noise 1, only y 1 and below remain.
            double cut = height * (1 - d * (0.25 + 0.75 * n)) + 1;
            if (y > cut) {
                gone.add(new int[]{x, y, z});                  // roof line swallowed
            } else if (part != Part.AIR && Noise.unit(seed + 1, x, y, z) < d * 0.08) {
                gone.add(new int[]{x, y, z});                  // scattered holes
            } else if (part == Part.AIR && Noise.unit(seed + 2, x, y, z) < d * 0.015) {
                webs.add(new int[]{x, y, z});                  // ruin webs
            }
        });
        // Removals are applied after the walk, so the walk sees the unchanged plan.
        for (int[] g : gone) {
            plan.remove(g[0], g[1], g[2]);
        }
        for (int[] w : webs) {
            put(w[0], w[1], w[2], Part.COBWEB);
        }
        // Loot that lost its block, or the block below it, goes too.
        plan.chests().removeIf(c -> plan.get(c[0], c[1], c[2]) == null
                || (c[1] > 0 && plan.get(c[0], c[1] - 1, c[2]) == null));
        // A spawner goes when its block is gone; unlike chests, it needs no support below.
        plan.spawners().removeIf(c -> plan.get(c[0], c[1], c[2]) == null);
        // Nature reclaims: plants on exposed solid tops.
        List<int[]> growth = new ArrayList<>();
        // Plants grow on solid blocks at y 0 or above that have nothing above them, with
        // probability decay × 0.35.
        plan.forEach((x, y, z, part, facing, up) -> {
            if (part.solid() && y >= 0 && plan.get(x, y + 1, z) == null
                    && Noise.unit(seed + 4, x, y, z) < d * 0.35) {
                growth.add(new int[]{x, y + 1, z});
            }
        });
        for (int[] g : growth) {
            put(g[0], g[1], g[2], Part.PLANT);
        }
    }

    // ---- primitives -------------------------------------------------------

    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, Part part) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    put(x, y, z, part);
                }
            }
        }
    }

    private void put(int x, int y, int z, Part part) {
        plan.set(x, y, z, part, 0, false);
    }

    private void put(int x, int y, int z, Part part, int facing, boolean top) {
        plan.set(x, y, z, part, facing, top);
    }

    private double range(double lo, double hi) {
        // Uniform in [lo, hi).
        return lo + random.nextDouble() * (hi - lo);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
