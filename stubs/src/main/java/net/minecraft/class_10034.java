// Stand-in for Minecraft's client/render/entity/state/BipedEntityRenderState (class_10034): only what the mod uses.
package net.minecraft;

public class class_10034 extends class_10042 {
}
