// Stand-in for Minecraft's entity/boss/dragon/EnderDragonPart (class_1508): only what the mod uses. A hit box
// of the dragon, placed by the dragon each tick; damage to it goes to the dragon.
package net.minecraft;

public class class_1508 extends class_1297 {
    public final class_1510 field_7007; // owner
    public final String field_7006; // name
    private final float partWidth;
    private final float partHeight;

    public class_1508(class_1510 owner, String name, float width, float height) {
        super(owner.method_5864(), owner.method_73183());
        this.field_7007 = owner;
        this.field_7006 = name;
        this.partWidth = width;
        this.partHeight = height;
        method_5814(owner.method_23317(), owner.method_23318(), owner.method_23321());
    }

    @Override public float method_17681() { return partWidth; } // getWidth
    @Override public float method_17682() { return partHeight; } // getHeight
    @Override public boolean method_5863() { return true; } // canHit

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) { // damage
        return !method_5679(world, source) && field_7007.method_6816(world, this, source, amount);
    }
}
