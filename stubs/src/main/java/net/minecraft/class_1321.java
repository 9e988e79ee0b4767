// Stand-in for Minecraft's entity/passive/TameableEntity (class_1321): owner and tamed flag.
package net.minecraft;

import java.util.UUID;

public abstract class class_1321 extends class_1314 {
    private UUID owner;

    protected class_1321(class_1299<? extends class_1321> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6181() { return owner != null; } // isTamed
    public void method_6174(UUID owner) { this.owner = owner; } // setOwnerUuid
    public boolean method_6171(class_1309 entity) { return owner != null && owner.equals(entity.method_5667()); } // isOwner
}
