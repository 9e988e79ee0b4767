// Stand-in for GeckoLib's BoneSnapshots: the model's bones by name, for per-frame adjustment.
package software.bernie.geckolib.renderer.base;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import software.bernie.geckolib.animation.state.BoneSnapshot;

public class BoneSnapshots {
    private final Map<String, BoneSnapshot> snapshots = new LinkedHashMap<>();

    public BoneSnapshots(Collection<String> boneNames) {
        for (String name : boneNames) snapshots.put(name, new BoneSnapshot(name));
    }

    public void ifPresent(String boneName, Consumer<BoneSnapshot> consumer) {
        BoneSnapshot snapshot = snapshots.get(boneName);
        if (snapshot != null) consumer.accept(snapshot);
    }
}
