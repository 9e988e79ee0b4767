// Stand-in for Minecraft's entity/projectile/ProjectileEntity (class_1676): owner (kept by UUID too), the
// left-owner check, canHit, hitOrDeflect and the collision dispatch to onEntityHit/onBlockHit.
package net.minecraft;

import java.util.UUID;

public abstract class class_1676 extends class_1297 {
    private UUID ownerUuid;
    private class_1297 owner;
    private boolean leftOwner;
    private class_1297 lastDeflectedEntity;

    protected class_1676(class_1299<? extends class_1676> type, class_1937 world) {
        super(type, world);
    }

    public void method_7432(class_1297 owner) { // setOwner
        this.owner = owner;
        this.ownerUuid = owner == null ? null : owner.method_5667();
    }

    public class_1297 method_24921() { // getOwner
        if (owner != null && !owner.method_31481()) return owner;
        if (ownerUuid != null && method_73183() instanceof class_3218 world) {
            owner = world.method_66347(ownerUuid);
            return owner;
        }
        return null;
    }

    @Override
    public void method_5773() { // tick
        if (!leftOwner) {
            class_1297 o = method_24921();
            // The game stretches this box by velocity and also checks the owner's vehicle and
            // passengers; this stub tests only the owner's box grown by 1.
            leftOwner = o == null || !o.method_5829().method_1014(1.0).method_994(method_5829());
        }
        super.method_5773();
    }

    protected boolean method_26958(class_1297 entity) { // canHit
        if (!entity.method_5805() || !entity.method_5863() || entity.method_7325()) return false;
        class_1297 o = method_24921();
        // The game also excludes entities sharing a vehicle with the owner.
        return o == null || leftOwner || o != entity;
    }

    protected class_9109 method_59860(class_239 hit) { // hitOrDeflect
        if (hit.method_17783() == class_239.class_240.field_1331) {
            class_1297 e = ((class_3966) hit).method_17782();
            class_9109 deflection = e.method_56071(this);
            if (deflection != class_9109.field_48347) {
                if (e != lastDeflectedEntity) {
                    deflection.deflect(this, e, field_5974);
                    lastDeflectedEntity = e;
                }
                return deflection;
            }
        }
        method_7488(hit);
        return class_9109.field_48347;
    }

    protected void method_7488(class_239 hit) { // onCollision
        if (hit.method_17783() == class_239.class_240.field_1331) method_7454((class_3966) hit);
        else if (hit.method_17783() == class_239.class_240.field_1332) method_24920((class_3965) hit);
    }

    protected void method_7454(class_3966 hit) { } // onEntityHit
    protected void method_24920(class_3965 hit) { } // onBlockHit
}
