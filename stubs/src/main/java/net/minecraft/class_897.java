// Stand-in for Minecraft's client/render/entity/EntityRenderer (class_897): shadow radius and frustum culling by
// bounding box; draws nothing.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected float field_4673; // shadowRadius

    protected class_897(class_5617.class_5618 context) {
    }

    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) { // shouldRender
        if (!method_62406(entity)) return true;
        return frustum.method_23093(method_62358(entity).method_1014(0.5));
    }

    protected boolean method_62406(T entity) { // canBeCulled
        return true;
    }

    protected class_238 method_62358(T entity) { // getBoundingBox
        return entity.method_5829();
    }
}
