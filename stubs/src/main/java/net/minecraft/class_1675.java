// Stand-in for Minecraft's entity/projectile/ProjectileUtil (class_1675): the collision along this tick's
// velocity: the world's block raycast, then the nearest entity box the segment passes through.
package net.minecraft;

import java.util.function.Predicate;

public final class class_1675 {
    private class_1675() {
    }

    public static class_239 method_49997(class_1297 entity, Predicate<class_1297> predicate) { // getCollision
        class_1937 world = entity.method_73183();
        class_243 vel = entity.method_18798();
        class_243 from = entity.method_73189();
        class_243 to = from.method_1019(vel);
        class_239 hit = world.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, entity));
        // A null raycast result is turned into a miss at the end of the segment. The game's
        // raycast never gives null; it returns such a miss itself.
        if (hit == null) hit = class_3965.method_17778(to, null, new class_2338((int) Math.floor(to.field_1352),
                (int) Math.floor(to.field_1351), (int) Math.floor(to.field_1350)));
        if (hit.method_17783() != class_239.class_240.field_1333) to = hit.method_17784();
        double margin = Math.max(0.0, Math.min(0.3, (entity.field_6012 - 2) / 20.0));
        class_238 area = entity.method_5829().method_18804(vel).method_1014(1.0);
        class_3966 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : world.method_8333(entity, area, predicate)) {
            class_243 at = e.method_5829().method_1014(margin).method_992(from, to).orElse(null);
            if (at == null) continue;
            double d = from.method_1025(at);
            if (d < bestD) {
                bestD = d;
                best = new class_3966(e, at);
            }
        }
        return best != null ? best : hit;
    }
}
