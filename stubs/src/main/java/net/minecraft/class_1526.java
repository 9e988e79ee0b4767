// Stand-in for Minecraft's entity/boss/dragon/phase/PhaseManager (class_1526): only what the mod uses.
// Keeps one phase instance per type, created from its PhaseType, and the current phase. Phases without a
// stand-in class of their own are the plain phases below: the holding pattern loops a ring of 12 points
// (radius 60, 80 above the fight origin) and, after each loop, may strafe a near player or land; the
// others fly to a fixed point or wait a fixed number of ticks, as noted on each.
package net.minecraft;


public class class_1526 {
    private final class_1510 dragon;
    private final class_1521[] phases = new class_1521[class_1527.method_6869()];
    private class_1521 current;

    public class_1526(class_1510 dragon) {
        this.dragon = dragon;
        method_6863(class_1527.field_7075);
    }

    public void method_6863(class_1527<?> type) { // setPhase
        // The game also writes the new phase type to the dragon's tracked data for clients.
        if (current != null && type == current.method_6849()) return;
        if (current != null) current.method_6854();
        current = method_6865(type);
        current.method_6856();
    }

    public class_1521 method_6864() { return current; } // getCurrent

    @SuppressWarnings("unchecked")
    public <T extends class_1521> T method_6865(class_1527<T> type) { // create
        int id = type.method_6871();
        if (phases[id] == null) phases[id] = type.create(dragon);
        return (T) phases[id];
    }

    /** A phase of a type that has no stand-in class. */
    abstract static class Plain extends class_1512 {
        private final class_1527<?> type;
        int ticks;

        Plain(class_1510 dragon, class_1527<?> type) {
            super(dragon);
            this.type = type;
        }

        @Override public void method_6856() { ticks = 0; } // beginPhase
        @Override public class_1527<?> method_6849() { return type; } // getType

        void setPhase(class_1527<?> next) { field_7036.method_6831().method_6863(next); }

        class_243 portalTop(class_3218 world) {
            return class_243.method_24955(world.method_8598(class_2902.class_2903.field_13203,
                    class_3033.method_51862(field_7036.method_51854())));
        }

        boolean near(class_243 target, double distance) {
            return target != null && field_7036.method_73189().method_1025(target) < distance * distance;
        }

        class_1657 nearestPlayer(class_3218 world, double within) {
            class_1657 best = null;
            double bestSq = within * within;
            for (Object o : world.method_18456()) {
                if (o instanceof class_1657 p && p.method_5805() && !p.method_7325()) {
                    double sq = field_7036.method_5858(p);
                    if (sq < bestSq) {
                        best = p;
                        bestSq = sq;
                    }
                }
            }
            return best;
        }
    }

    static final class HoldingPattern extends Plain {
        private int node = -1;
        private class_243 target;

        HoldingPattern(class_1510 dragon, class_1527<?> type) { super(dragon, type); }

        @Override
        public void method_6855(class_3218 world) { // serverTick
            if (target != null && !near(target, 10.0)) return;
            node = (node + 1) % 12;
            // The game rolls for landing first, then weighs strafing by player distance.
            if (node == 0) {
                class_2881 fight = field_7036.method_6829();
                int crystals = fight == null ? 0 : fight.method_12517();
                class_1657 player = nearestPlayer(world, 64.0);
                if (player != null && field_7036.method_59922().method_43048(3) == 0) {
                    setPhase(class_1527.field_7076);
                    field_7036.method_6831().method_6865(class_1527.field_7076).method_6862(player);
                    return;
                }
                if (field_7036.method_59922().method_43048(crystals + 3) == 0) {
                    setPhase(class_1527.field_7071);
                    return;
                }
            }
            class_2338 origin = field_7036.method_51854();
            double angle = 2.0 * Math.PI * node / 12.0;
            target = new class_243(origin.method_10263() + 60.0 * Math.cos(angle), origin.method_10264() + 80.0,
                    origin.method_10260() + 60.0 * Math.sin(angle));
        }

        @Override public void method_6856() { super.method_6856(); target = null; } // beginPhase
        @Override public class_243 method_6851() { return target; } // getPathTarget
    }

    /** Flies to 20 above the portal, then lands. */
    static final class LandingApproach extends Plain {
        private class_243 target;

        LandingApproach(class_1510 dragon, class_1527<?> type) { super(dragon, type); }

        @Override
        public void method_6855(class_3218 world) {
            if (target == null) target = portalTop(world).method_1031(0.0, 20.0, 0.0);
            if (near(target, 10.0)) setPhase(class_1527.field_7067);
        }

        @Override public void method_6856() { super.method_6856(); target = null; }
        @Override public class_243 method_6851() { return target; }
    }

    /** Climbs to 40 above the portal, then goes back to the holding pattern. */
    static final class Takeoff extends Plain {
        private class_243 target;

        Takeoff(class_1510 dragon, class_1527<?> type) { super(dragon, type); }

        @Override
        public void method_6855(class_3218 world) {
            if (target == null) target = portalTop(world).method_1031(0.0, 40.0, 0.0);
            if (near(target, 10.0)) setPhase(class_1527.field_7069);
        }

        @Override public void method_6856() { super.method_6856(); target = null; }
        @Override public class_243 method_6851() { return target; }
    }

    /** Perched: attacks a player within 20 blocks after 25 ticks; takes off after 100. */
    static final class SittingScanning extends Plain {
        SittingScanning(class_1510 dragon, class_1527<?> type) { super(dragon, type); }

        @Override public boolean method_6848() { return true; }

        @Override
        public void method_6855(class_3218 world) {
            ticks++;
            // At 100 ticks the game may charge the nearest player instead of only taking off.
            if (ticks >= 100) {
                setPhase(class_1527.field_7077);
            } else if (ticks >= 25 && nearestPlayer(world, 20.0) != null) {
                setPhase(class_1527.field_7073);
            }
        }

        @Override
        public float method_6852(class_1282 source, float amount) {
            // The game also sets such a projectile alight for a second.
            return source.method_5526() instanceof class_1676 ? 0.0F : amount;
        }
    }

    /** Perched: roars for 40 ticks, then breathes fire. */
    static final class SittingAttacking extends Plain {
        SittingAttacking(class_1510 dragon, class_1527<?> type) { super(dragon, type); }

        @Override public boolean method_6848() { return true; }

        @Override
        public void method_6855(class_3218 world) {
            if (++ticks >= 40) setPhase(class_1527.field_7072);
        }

        @Override
        public float method_6852(class_1282 source, float amount) {
            return source.method_5526() instanceof class_1676 ? 0.0F : amount;
        }
    }

    /** Flies to the portal top; the dragon is held at 1 health until it is there, then dies. */
    static final class Dying extends Plain {
        private class_243 target;

        Dying(class_1510 dragon, class_1527<?> type) { super(dragon, type); }

        @Override
        public void method_6855(class_3218 world) {
            ticks++;
            if (target == null) target = portalTop(world);
            // The game sets 0 within 10 blocks, beyond 150, or on collision, not only within 1.
            field_7036.method_6033(near(target, 1.0) ? 0.0F : 1.0F);
        }

        @Override public void method_6856() { super.method_6856(); target = null; }
        @Override public class_243 method_6851() { return target; }
    }

    /** Stays where it is. */
    static final class Hover extends Plain {
        Hover(class_1510 dragon, class_1527<?> type) { super(dragon, type); }

        @Override public boolean method_6848() { return true; }
    }
}
