// Stand-in for Minecraft's world/event/GameEvent (class_5712): a game event with its notification radius.
package net.minecraft;

public class class_5712 {
    public static final class_6880<class_5712> field_37676 = class_6880.method_40223(new class_5712("entity_die", 16)); // ENTITY_DIE

    private final String id;
    private final int notificationRadius;

    private class_5712(String id, int notificationRadius) {
        this.id = id;
        this.notificationRadius = notificationRadius;
    }

    public int notificationRadius() { return notificationRadius; }

    @Override
    public String toString() { return "GameEvent{minecraft:" + id + "}"; }
}
