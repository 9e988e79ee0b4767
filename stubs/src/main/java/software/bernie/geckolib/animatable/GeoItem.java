// Stand-in for GeckoLib's GeoItem: stack ids are kept in a weak identity-by-object map instead of a data component.
package software.bernie.geckolib.animatable;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1799;
import net.minecraft.class_3218;

public interface GeoItem extends SingletonGeoAnimatable {
    Map<class_1799, Long> STACK_IDS = Collections.synchronizedMap(new WeakHashMap<>());
    AtomicLong NEXT_ID = new AtomicLong();

    static long getOrAssignId(class_1799 stack, class_3218 level) {
        return STACK_IDS.computeIfAbsent(stack, s -> NEXT_ID.incrementAndGet());
    }
}
