package com.talmemex.mysticalterrain.boss.dragon;

/** Rework data attached to the vanilla dragon. */
public interface DragonReworkHolder {
	/**
	 * The name prefix keeps these methods from clashing with the dragon's own members.
	 */
	DragonRework mysticalterrain$rework();

	int mysticalterrain$state();

	void mysticalterrain$setState(int state);
}
