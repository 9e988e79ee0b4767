// Stand-in for Minecraft's client/render/entity/state/LivingEntityRenderState (class_10042): only what the mod uses.
package net.minecraft;

public class class_10042 extends class_10017 {
}
