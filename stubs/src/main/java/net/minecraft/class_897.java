// Stand-in for Minecraft's client/render/entity/EntityRenderer (class_897): shadow radius, and whether and by
// which box an entity may be culled (for subclasses to override; nothing culls here); draws nothing.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected float field_4673; // shadowRadius

    protected class_897(class_5617.class_5618 context) {
    }

    protected boolean method_62406(T entity) { // canBeCulled
        return true;
    }

    protected class_238 method_62358(T entity) { // getBoundingBox
        return entity.method_5829();
    }
}
