/*
 * Both sound-playing entry points have their sound argument replaced at HEAD by one shared lookup,
 * so immediate and delayed plays are swapped the same way. Only minecraft-namespace sounds whose
 * path is a key in the table are rebuilt under the mod's namespace; every other sound is returned
 * as the same object.
 */
package com.talmemex.mysticalterrain.client.mixin;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Swaps the Ender Dragon's vanilla sounds for this mod's replacements when
 * they are played, keeping the original sound's category and position.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1144.class)
public abstract class DragonSoundMixin {
	/**
	 * Keys are vanilla sound paths and values are paths resolved under the mod's namespace; note
	 * that growl maps to a roar and shoot to a fireball start.
	 */
	private static final Map<String, String> DRAGON = Map.of(
		"entity.ender_dragon.ambient", "boss.ender_dragon.ambient",
		"entity.ender_dragon.growl", "boss.ender_dragon.roar",
		"entity.ender_dragon.flap", "boss.ender_dragon.flap",
		"entity.ender_dragon.hurt", "boss.ender_dragon.hurt",
		"entity.ender_dragon.death", "boss.ender_dragon.death",
		"entity.ender_dragon.shoot", "boss.ender_dragon.fireball.start"
	);

	/**
	 * One generator feeds both the pitch jitter and the new sound instance's own random.
	 */
	private static final class_5819 RANDOM = class_5819.method_43047();

	@ModifyVariable(method = "method_4873", at = @At("HEAD"), argsOnly = true)
	private class_1113 mysticalterrain$dragonVoice(class_1113 sound) {
		return swap(sound);
	}

	@ModifyVariable(method = "method_4872", at = @At("HEAD"), argsOnly = true)
	private class_1113 mysticalterrain$dragonVoiceDelayed(class_1113 sound) {
		return swap(sound);
	}

	private static class_1113 swap(class_1113 sound) {
		class_2960 id = sound.method_4775();
		// A null id or any other namespace leaves the sound untouched, so another mod's sound with
		// a matching path is never swapped.
		if (id == null || !id.method_12836().equals("minecraft")) {
			return sound;
		}
		String custom = DRAGON.get(id.method_12832());
		if (custom == null) {
			return sound;
		}
		// Volume is fixed at 5.0 whatever the original used, and pitch is 0.95 plus up to 0.10,
		// e.g. a draw of 0.5 gives 1.0. The replacement doesn't loop, has no delay, and copies the
		// category and remaining fields from the original.
		return new class_1109(
			MysticalTerrain.id(custom),
			sound.method_4774(),
			5.0f,
			0.95f + RANDOM.method_43057() * 0.10f,
			RANDOM,
			false,
			0,
			sound.method_4777(),
			sound.method_4784(),
			sound.method_4779(),
			sound.method_4778(),
			sound.method_4787()
		);
	}
}
