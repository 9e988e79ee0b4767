package com.talmemex.mysticalterrain.client.mixin;

import com.talmemex.mysticalterrain.client.boss.BossBarRenderer;
import com.talmemex.mysticalterrain.client.boss.BossBarState;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1259;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When at least one boss bar is styled, takes over drawing of all bars:
 * styled bars use the custom renderer, the others are drawn like vanilla.
 * With no styled bar, vanilla rendering runs unchanged.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_337.class)
public abstract class BossHealthOverlayMixin {
	@Shadow
	@Final
	private class_310 field_2058;

	@Shadow
	@Final
	Map<UUID, class_345> field_2060;

	@Shadow
	private void method_1799(class_332 graphics, int x, int y, class_1259 event) {
		throw new AssertionError();
	}

	@Inject(method = "method_1796", at = @At("HEAD"), cancellable = true)
	private void mysticalterrain$render(class_332 graphics, CallbackInfo ci) {
		// Runs before the styled check, so stored states are pruned to the current bar ids on
		// every render, including frames that vanilla draws.
		BossBarState.retain(field_2060.keySet());

		boolean styled = false;
		for (class_345 event : field_2060.values()) {
			if (BossBarRenderer.isStyled(event)) {
				styled = true;
				break;
			}
		}
		if (!styled) {
			return;
		}

		// From here on this method draws every bar, so both branches below must draw.
		ci.cancel();
		graphics.method_71048();

		// Bars stack down from y = 4. Only the first styled bar is drawn with false as the last
		// argument.
		int y = 4;
		boolean first = true;
		for (class_345 event : field_2060.values()) {
			if (BossBarRenderer.isStyled(event)) {
				// The styled renderer returns the height it used, and y advances by that.
				y += BossBarRenderer.draw(graphics, event, y, !first);
				first = false;
			} else {
				// Vanilla bar in a mixed set: mirror the vanilla loop's layout.
				int x = graphics.method_51421() / 2 - 91;
				class_2561 name = event.method_5414();
				graphics.method_27535(field_2058.field_1772, name,
					graphics.method_51421() / 2 - field_2058.field_1772.method_27525(name) / 2, y, -1);
				method_1799(graphics, x, y + 9, event);
				// The name is drawn at y and the bar at y + 9, and the next entry starts 19 below.
				y += 19;
			}
			// Checked after drawing, so the bar that crosses a third of method_51443 is still
			// drawn. With 480 the limit is 160.
			if (y >= graphics.method_51443() / 3) {
				break;
			}
		}
	}

	// Drop all stored bar states when the overlay is reset.
	@Inject(method = "method_1801", at = @At("HEAD"))
	private void mysticalterrain$reset(CallbackInfo ci) {
		BossBarState.clear();
	}
}
