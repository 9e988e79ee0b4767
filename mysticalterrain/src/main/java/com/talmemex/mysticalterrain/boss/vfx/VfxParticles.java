/*
 * Registers one particle type per Kind and two server-to-client play payloads, keeping each type
 * in TYPES so the rest of the VFX code can look it up. register() fills the map, type() reads it
 * forward and kind() scans it in reverse. Until register() has run, TYPES is empty, so type()
 * returns null and VfxOptions.of would build with a null type.
 */
package com.talmemex.mysticalterrain.boss.vfx;

import com.talmemex.mysticalterrain.MysticalTerrain;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.class_2378;
import net.minecraft.class_2396;
import net.minecraft.class_7923;

import org.jspecify.annotations.Nullable;

/**
 * Registers one particle type per {@link Kind} for the boss VFX module, plus the
 * VFX network payloads. Each kind picks its look through a variant index.
 */
public final class VfxParticles {
  /**
   * Variant indices for SLASH; passed to VfxOptions.Builder.variant, and all five stay below
   * SLASH's variant count of 5.
   */
  public static final int SLASH_CLASSIC = 0;
  public static final int SLASH_THIN = 1;
  public static final int SLASH_HEAVY = 2;
  public static final int SLASH_SPIN = 3;
  public static final int SLASH_CLAW = 4;

  public static final int FLARE_CROSS = 0;
  public static final int FLARE_STAR = 1;
  public static final int GLINT_STAR = 0;
  public static final int GLINT_SPARKLE = 1;
  public static final int SHOCK_THICK = 0;
  public static final int SHOCK_RIPPLE = 1;
  public static final int WISP_ORB = 0;
  public static final int WISP_FLAME = 1;
  public static final int HEX_PANEL = 0;
  public static final int HEX_COMB = 1;
  public static final int BEAM_SMOOTH = 0;
  public static final int BEAM_STREAK = 1;
  public static final int BEAM_ENERGY = 2;

  /**
   * The four TELEGRAPH indices 0 to 3 match TELEGRAPH's variant count of 4.
   */
  public static final int TELE_RIM = 0;
  public static final int TELE_DISC = 1;
  public static final int TELE_BAR = 2;
  public static final int TELE_WEDGE = 3;

  /** One particle type per look; {@code variants} is how many sprite variants it has. */
  public enum Kind {
    RING(true, 1),
    FLARE(true, 2),
    SPARK(true, 1),
    EMBER(true, 1),
    SMOKE(false, 4),
    SLASH(true, 5),
    SHARD(false, 4),
    RUNE(true, 4),
    GLINT(true, 2),
    BOLT(true, 3),
    SHOCK(true, 2),
    WISP(true, 2),
    CRACK(true, 2),
    SCORCH(false, 2),
    DEBRIS(false, 6),
    HEX(true, 2),
    BEAM(true, 3),
    TELEGRAPH(true, 4);

    public final boolean glow;
    public final int variants;

    Kind(boolean glow, int variants) {
      this.glow = glow;
      this.variants = variants;
    }
  }

  /**
   * LinkedHashMap keeps enum declaration order, so kind() scans kinds in that order.
   */
  public static final Map<Kind, class_2396<VfxOptions>> TYPES = new LinkedHashMap<>();

  private VfxParticles() {
  }

  public static void register() {
    for (Kind k : Kind.values()) {
      // The codec factories take the type itself, so options decoded for this type carry it back
      // as their type.
      class_2396<VfxOptions> type = FabricParticleTypes.complex(true, VfxOptions::codec, VfxOptions::streamCodec);
      // Registry names are "vfx_" plus the lower-cased enum name, e.g. RING becomes "vfx_ring";
      // Locale.ROOT keeps this the same under any default locale.
      TYPES.put(k, class_2378.method_10230(class_7923.field_41180, MysticalTerrain.id("vfx_" + k.name().toLowerCase(Locale.ROOT)), type));
    }
    PayloadTypeRegistry.playS2C().register(FxPayload.TYPE, FxPayload.CODEC);
    PayloadTypeRegistry.playS2C().register(VfxCastPayload.TYPE, VfxCastPayload.CODEC);
  }

  public static class_2396<VfxOptions> type(Kind kind) {
    return TYPES.get(kind);
  }

  /** Reverse lookup of the {@link Kind} a registered type belongs to. */
  public static @Nullable Kind kind(class_2396<?> type) {
    for (Map.Entry<Kind, class_2396<VfxOptions>> e : TYPES.entrySet()) {
      // Compares by identity, since each kind got its own type instance; any type not in TYPES
      // yields null.
      if (e.getValue() == type) {
        return e.getKey();
      }
    }
    return null;
  }
}
