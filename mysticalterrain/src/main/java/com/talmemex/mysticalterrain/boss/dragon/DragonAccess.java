package com.talmemex.mysticalterrain.boss.dragon;

import net.minecraft.class_1282;
import net.minecraft.class_3218;

/**
 * Accessor implemented on the dragon that lets the boss layer apply damage to it directly.
 */
public interface DragonAccess {
	/**
	 * Called by the boss layer to apply damage to the implementing dragon directly.
	 */
	void mysticalterrain$reallyHurt(class_3218 level, class_1282 source, float damage);
}
