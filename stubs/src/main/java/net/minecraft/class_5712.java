// Stand-in for Minecraft's world/event/GameEvent (class_5712): a game event by its id (no listeners here, so no
// notification radius).
package net.minecraft;

public class class_5712 {
    public static final class_6880<class_5712> field_37676 = class_6880.method_40223(new class_5712("entity_die")); // ENTITY_DIE

    private final String id;

    private class_5712(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return "GameEvent{minecraft:" + id + "}"; }
}
