// Stand-in for Minecraft's entity/mob/Monster (class_1569): marker interface.
package net.minecraft;

public interface class_1569 {
}
