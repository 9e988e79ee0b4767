/*
 * Creates and registers the entity types for the ten bosses, plus a warden shade and a boss bolt,
 * as static field initializers when the class loads. Each boss goes through boss(), which builds
 * the type with its size and optional fire immunity, registers it under the mod namespace and
 * records it in BOSSES. BossCommand reads BOSSES for id lookup and suggestions. The later
 * register() call adds default attributes and walks BOSSES to create one spawn egg per boss, so
 * the shade and the bolt get no egg.
 */
package com.talmemex.mysticalterrain.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.entity.ArchonBoss;
import com.talmemex.mysticalterrain.boss.entity.AstraelBoss;
import com.talmemex.mysticalterrain.boss.entity.BogrotBoss;
import com.talmemex.mysticalterrain.boss.entity.GrothmawBoss;
import com.talmemex.mysticalterrain.boss.entity.HollowWardenBoss;
import com.talmemex.mysticalterrain.boss.entity.HrimthaneBoss;
import com.talmemex.mysticalterrain.boss.entity.LiraelBoss;
import com.talmemex.mysticalterrain.boss.entity.MycelordBoss;
import com.talmemex.mysticalterrain.boss.entity.PyraxisBoss;
import com.talmemex.mysticalterrain.boss.entity.SekhmarBoss;
import com.talmemex.mysticalterrain.boss.entity.WardenShade;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Entity types, default attributes, and spawn eggs for all ten bosses.
 */
public final class BossEntities {
	private BossEntities() {}

	/** boss id → entity type, in registration order. */
	public static final Map<String, class_1299<? extends MysticalBoss>> BOSSES = new LinkedHashMap<>();

	/**
	 * Every boss uses the same category constant and the same method_27299 value of 16. Only the
	 * fire-immunity step differs between them, apart from the hitbox width and height.
	 */
	private static <T extends MysticalBoss> class_1299<T> boss(String id, class_1299.class_4049<T> factory,
			float width, float height, boolean fireImmune) {
		var builder = class_1299.class_1300.method_5903(factory, class_1311.field_6302)
				.method_17687(width, height).method_27299(16);
		if (fireImmune) {
			builder = builder.method_19947();
		}
		class_1299<T> type = register(id, builder);
		BOSSES.put(id, type);
		return type;
	}

	/**
	 * Each line registers one boss and fixes its hitbox; for example, pyraxis is 2.4 wide and 5.0
	 * tall. Pyraxis is the only boss built with fire immunity.
	 */
	public static final class_1299<PyraxisBoss> PYRAXIS = boss("pyraxis", PyraxisBoss::new, 2.4F, 5.0F, true);
	public static final class_1299<HrimthaneBoss> HRIMTHANE = boss("hrimthane", HrimthaneBoss::new, 3.0F, 4.0F, false);
	public static final class_1299<LiraelBoss> LIRAEL = boss("lirael", LiraelBoss::new, 1.2F, 3.4F, false);
	public static final class_1299<GrothmawBoss> GROTHMAW = boss("grothmaw", GrothmawBoss::new, 3.2F, 4.5F, false);
	public static final class_1299<HollowWardenBoss> HOLLOW_WARDEN = boss("hollow_warden", HollowWardenBoss::new, 1.4F, 4.2F, false);
	public static final class_1299<BogrotBoss> BOGROT = boss("bogrot", BogrotBoss::new, 2.6F, 4.8F, false);
	public static final class_1299<SekhmarBoss> SEKHMAR = boss("sekhmar", SekhmarBoss::new, 2.4F, 4.0F, false);
	public static final class_1299<MycelordBoss> MYCELORD = boss("mycelord", MycelordBoss::new, 3.0F, 6.0F, false);
	public static final class_1299<ArchonBoss> ARCHON = boss("archon", ArchonBoss::new, 2.2F, 5.0F, false);
	public static final class_1299<AstraelBoss> ASTRAEL = boss("astrael", AstraelBoss::new, 1.2F, 3.6F, false);

	/** The warden shade and boss bolts (see their classes). */
	public static final class_1299<WardenShade> WARDEN_SHADE = register("warden_shade",
			class_1299.class_1300.method_5903(WardenShade::new, class_1311.field_6302)
					.method_17687(1.0F, 3.6F).method_27299(10));
	/**
	 * The bolt is built with a different category constant and an extra method_27300 setting. It
	 * bypasses boss(), so it is not in BOSSES: it gets no spawn egg, cannot be named by the
	 * commands, and receives no default attributes in register().
	 */
	public static final class_1299<BossBolt> BOSS_BOLT = register("boss_bolt",
			class_1299.class_1300.method_5903(BossBolt::new, class_1311.field_17715)
					.method_17687(0.5F, 0.5F).method_27299(8).method_27300(2));

	/**
	 * One key, made from the entity registry constant and MysticalTerrain.id(id), is passed both
	 * to the builder and to the registry, so the built type and its registry entry share the same
	 * id.
	 */
	private static <T extends class_1297> class_1299<T> register(String id, class_1299.class_1300<T> builder) {
		class_5321<class_1299<?>> key = class_5321.method_29179(
				class_7924.field_41266, MysticalTerrain.id(id));
		return class_2378.method_39197(class_7923.field_41177, key, builder.method_5905(key));
	}

	static void register() {
		// Attributes are registered for eleven types: the ten bosses plus the warden shade, which
		// uses its own createAttributes factory.
		FabricDefaultAttributeRegistry.register(PYRAXIS, PyraxisBoss.attributes());
		FabricDefaultAttributeRegistry.register(HRIMTHANE, HrimthaneBoss.attributes());
		FabricDefaultAttributeRegistry.register(LIRAEL, LiraelBoss.attributes());
		FabricDefaultAttributeRegistry.register(GROTHMAW, GrothmawBoss.attributes());
		FabricDefaultAttributeRegistry.register(HOLLOW_WARDEN, HollowWardenBoss.attributes());
		FabricDefaultAttributeRegistry.register(BOGROT, BogrotBoss.attributes());
		FabricDefaultAttributeRegistry.register(SEKHMAR, SekhmarBoss.attributes());
		FabricDefaultAttributeRegistry.register(MYCELORD, MycelordBoss.attributes());
		FabricDefaultAttributeRegistry.register(ARCHON, ArchonBoss.attributes());
		FabricDefaultAttributeRegistry.register(ASTRAEL, AstraelBoss.attributes());
		FabricDefaultAttributeRegistry.register(WARDEN_SHADE, WardenShade.createAttributes());

		// Each egg's id is the boss id plus "_spawn_egg", so "pyraxis" yields "pyraxis_spawn_egg".
		// The egg's item settings carry both the item key and the boss's entity type.
		for (Map.Entry<String, class_1299<? extends MysticalBoss>> e : BOSSES.entrySet()) {
			class_5321<class_1792> key = class_5321.method_29179(
					class_7924.field_41197, MysticalTerrain.id(e.getKey() + "_spawn_egg"));
			class_1792 egg = class_2378.method_39197(class_7923.field_41178, key,
					new class_1826(new class_1792.class_1793().method_63686(key).method_72499(e.getValue())));
			// Each egg is handed to MysticalBosses.addToTab right after it is registered, so the
			// eggs enter that tab in BOSSES order.
			MysticalBosses.addToTab(egg);
		}
	}
}
