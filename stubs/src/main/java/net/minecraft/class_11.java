// Stand-in for Minecraft's entity/ai/pathing/Path (class_11): no pathfinding here, a path is the straight walk
// to one target block (always counted as reaching it).
package net.minecraft;

public class class_11 {
    private final class_2338 target;
    private final boolean reachesTarget;

    public class_11(class_2338 target, boolean reachesTarget) {
        this.target = target;
        this.reachesTarget = reachesTarget;
    }

    public class_2338 method_48() { return target; } // getTarget
    public boolean method_21655() { return reachesTarget; } // reachesTarget
}
