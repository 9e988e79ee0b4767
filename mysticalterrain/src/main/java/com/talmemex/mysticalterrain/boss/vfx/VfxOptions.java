package com.talmemex.mysticalterrain.boss.vfx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Per-instance parameters carried by {@link VfxParticles VFX particles}: colour,
 * scale and life, orientation angles, and optional motion and finish extras
 * packed into {@code flags}.
 */
public record VfxOptions(class_2396<VfxOptions> type, int color, float scale, int life, float yaw,
                         float pitch, float roll, int color2, int variant, int flags,
                         float spin, float gravity, float drag, float stretch, float curl, int delay)
						 implements class_2394 {
  // ---- Mode (bits 0-2): how the sprite orients in the world ----
  public static final int AUTO = 0;
  public static final int FACE = 1;
  public static final int FLAT = 2;
  public static final int FACING = 3;
  public static final int PLANE = 4;
  public static final int STREAK = 5;
  public static final int SPAN = 6;
  public static final int UPRIGHT = 7;

  // ---- Curve (bits 3-5): scale over life ----
  public static final int CURVE_KIND = 0; // default: keep the kind's curve
  public static final int GROW = 1;
  public static final int SHRINK = 2;
  public static final int PULSE = 3;
  public static final int POP = 4;
  public static final int CONST = 5;
  public static final int EXPAND = 6;
  public static final int LINEAR = 7;

  // ---- Fade (bits 6-8): alpha over life ----
  public static final int FADE_KIND = 0;  // default: keep the kind's fade
  public static final int FADE_OUT = 1;
  public static final int FADE_LATE = 2;
  public static final int FADE_IN_OUT = 3;
  public static final int FADE_FLICKER = 4;
  public static final int FADE_HOLD = 5;
  public static final int FADE_NONE = 6;

  // ---- Single flag bits (9-11) ----
  public static final int COLLIDE = 1 << 9;
  public static final int MIRROR = 1 << 10;
  public static final int LIE = 1 << 11; // only used together with SPAN

  /** Core fields only; all extras take their defaults. */
  public VfxOptions(class_2396<VfxOptions> type, int color, float scale, int life, float yaw) {
    // NaN in roll, gravity and drag means unset, as do color2 0xFFFFFFFF and variant -1. These
    // defaults must stay in step with codec and read.
    this(type, color, scale, life, yaw, 0f, Float.NaN, 0xFFFFFFFF, -1, 0, 0f, Float.NaN, Float.NaN, 0f, 0f, 0);
  }

  public int mode() {
    // Flags layout: bits 0-2 mode, 3-5 curve, 6-8 fade, 9-11 single flags. Example: FACING with
    // FADE_OUT and COLLIDE is 3 | (1 << 6) | (1 << 9) = 579, so mode() is 3 and fade() is 1.
    return flags & 0b111;
  }

  public int curve() {
    return (flags >> 3) & 0b111;
  }

  public int fade() {
    return (flags >> 6) & 0b111;
  }

  /** True if a given flag bit is set (see COLLIDE and friends). */
  public boolean has(int flag) {
    // Meant for the single bits COLLIDE, MIRROR and LIE. Mode, curve and fade values overlap bits
    // 0-8, so read them through mode(), curve() and fade(). A multi-bit argument returns true if
    // any of its bits is set.
    return (flags & flag) != 0;
  }

  /** Starts a particle description for the given kind. */
  public static Builder of(VfxParticles.Kind kind, int color, double size, int life) {
    return new Builder(VfxParticles.type(kind), color, (float) size, life);
  }

  public static MapCodec<VfxOptions> codec(class_2396<VfxOptions> type) {
    // Color, scale and life are required. Every other field is optional, with the same default as
    // the short constructor.
    return RecordCodecBuilder.mapCodec(instance -> instance
        .group(Codec.INT.fieldOf("color").forGetter(VfxOptions::color),
               Codec.FLOAT.fieldOf("scale").forGetter(VfxOptions::scale),
               Codec.INT.fieldOf("life").forGetter(VfxOptions::life),
               Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(VfxOptions::yaw),
               Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(VfxOptions::pitch),
               Codec.FLOAT.optionalFieldOf("roll", Float.NaN).forGetter(VfxOptions::roll),
               Codec.INT.optionalFieldOf("color2", 0xFFFFFFFF).forGetter(VfxOptions::color2),
               Codec.INT.optionalFieldOf("variant", -1).forGetter(VfxOptions::variant),
               Codec.INT.optionalFieldOf("flags", 0).forGetter(VfxOptions::flags),
               Codec.FLOAT.optionalFieldOf("spin", 0f).forGetter(VfxOptions::spin),
               Codec.FLOAT.optionalFieldOf("gravity", Float.NaN).forGetter(VfxOptions::gravity),
               Codec.FLOAT.optionalFieldOf("drag", Float.NaN).forGetter(VfxOptions::drag),
               Codec.FLOAT.optionalFieldOf("stretch", 0f).forGetter(VfxOptions::stretch),
               Codec.FLOAT.optionalFieldOf("curl", 0f).forGetter(VfxOptions::curl),
               Codec.INT.optionalFieldOf("delay", 0).forGetter(VfxOptions::delay))
        .apply(instance, (color, scale, life, yaw, pitch, roll, color2, variant, flags,
                          spin, gravity, drag, stretch, curl, delay) -> new VfxOptions(type,
            color, scale, life, yaw, pitch, roll, color2, variant, flags,
            spin, gravity, drag, stretch, curl, delay)));
  }

  public static class_9139<ByteBuf, VfxOptions> streamCodec(class_2396<VfxOptions> type) {
    return class_9139.<ByteBuf, VfxOptions>method_56437(
        (buf, o) -> o.write(buf), buf -> read(type, buf));
  }

  // Only fields that differ from their defaults are written; a presence bitmask
  // tells the reader which ones follow.
  private void write(ByteBuf buf) {
    buf.writeInt(this.color);
    buf.writeFloat(this.scale);
    class_9135.field_48550.encode(buf, this.life);
    buf.writeFloat(this.yaw);
    // Each bit marks an extra that differs from its default: 1 pitch, 2 roll, 4 color2, 8 variant,
    // 16 spin, 32 gravity, 64 drag, 128 stretch, 256 curl, 512 delay. Roll, gravity and drag
    // default to NaN, so they are tested with isNaN. Any negative variant counts as absent and
    // arrives as -1. Example: with only pitch and delay set, present is 1 | 512 = 513.
    int present = (this.pitch != 0f ? 1 : 0) | (!Float.isNaN(this.roll) ? 2 : 0)
        | (this.color2 != 0xFFFFFFFF ? 4 : 0) | (this.variant >= 0 ? 8 : 0)
        | (this.spin != 0f ? 16 : 0) | (!Float.isNaN(this.gravity) ? 32 : 0)
		| (!Float.isNaN(this.drag) ? 64 : 0) | (this.stretch != 0f ? 128 : 0)
		| (this.curl != 0f ? 256 : 0) | (this.delay != 0 ? 512 : 0);
    // Flags and present come after yaw and before the extras. The read method must decode them in
    // exactly this order, and the extras in ascending bit order, or every later field shifts.
    class_9135.field_48550.encode(buf, this.flags);
    class_9135.field_48550.encode(buf, present);
    if ((present & 1) != 0) buf.writeFloat(this.pitch);
    if ((present & 2) != 0) buf.writeFloat(this.roll);
    if ((present & 4) != 0) buf.writeInt(this.color2);
    if ((present & 8) != 0) class_9135.field_48550.encode(buf, this.variant);
    if ((present & 16) != 0) buf.writeFloat(this.spin);
    if ((present & 32) != 0) buf.writeFloat(this.gravity);
    if ((present & 64) != 0) buf.writeFloat(this.drag);
    if ((present & 128) != 0) buf.writeFloat(this.stretch);
    if ((present & 256) != 0) buf.writeFloat(this.curl);
    if ((present & 512) != 0) class_9135.field_48550.encode(buf, this.delay);
  }

  private static VfxOptions read(class_2396<VfxOptions> type, ByteBuf buf) {
    int color = buf.readInt();
    float scale = buf.readFloat();
    int life = class_9135.field_48550.decode(buf);
    float yaw = buf.readFloat();
    int flags = class_9135.field_48550.decode(buf);
    int present = class_9135.field_48550.decode(buf);
    // Absent fields fall back to the same defaults as the short constructor and the map codec. So
    // a round trip returns equal values, except that a negative variant comes back as -1.
    float pitch = (present & 1) != 0 ? buf.readFloat() : 0f;
    float roll = (present & 2) != 0 ? buf.readFloat() : Float.NaN;
    int color2 = (present & 4) != 0 ? buf.readInt() : 0xFFFFFFFF;
    int variant = (present & 8) != 0 ? class_9135.field_48550.decode(buf) : -1;
    float spin = (present & 16) != 0 ? buf.readFloat() : 0f;
    float gravity = (present & 32) != 0 ? buf.readFloat() : Float.NaN;
    float drag = (present & 64) != 0 ? buf.readFloat() : Float.NaN;
    float stretch = (present & 128) != 0 ? buf.readFloat() : 0f;
    float curl = (present & 256) != 0 ? buf.readFloat() : 0f;
    int delay = (present & 512) != 0 ? class_9135.field_48550.decode(buf) : 0;
    return new VfxOptions(type, color, scale, life, yaw, pitch, roll, color2, variant, flags,
        spin, gravity, drag, stretch, curl, delay);
  }

  @Override
  public class_2396<VfxOptions> method_10295() {
    return this.type;
  }

  /**
   * Fluent description of a particle: the orientation mode, the curve and fade
   * over its life, flag bits, and the optional colour and motion extras.
   * Mode: {@code face}/{@code flat}/{@code facing}/{@code plane}/{@code streak}/
   * {@code span}/{@code lie}/{@code upright}. Extras: {@code to} {@code variant}
   * {@code spin} {@code gravity} {@code drag} {@code curl} {@code delay}.
   */
  public static final class Builder {
    private final class_2396<VfxOptions> type;
    private final int color;
    private final float scale;
    private final int life;
    private float yaw, pitch, roll = Float.NaN;
    private int color2 = 0xFFFFFFFF, variant = -1;
    private int flags; // bits 0-2 = mode (default AUTO)
    private float spin, gravity = Float.NaN, drag = Float.NaN, stretch, curl;
    private int delay;

    private Builder(class_2396<VfxOptions> type, int color, float scale, int life) {
      this.type = type;
      this.color = color;
      this.scale = scale;
      this.life = life;
    }

    /** Sets the orientation mode (bits 0-2). */
    public Builder mode(int mode) {
      // Only bits 0-2 change, so curve, fade and flag bits survive. Values above 7 wrap; for
      // example, 9 becomes FACE.
      this.flags = (this.flags & ~0b111) | (mode & 0b111);
      return this;
    }

    public Builder face() {
      return mode(FACE);
    }

    public Builder flat() {
      return mode(FLAT);
    }

    /** Horizontal decal yawed to {@code yawDeg}; sets roll to 0. */
    public Builder flat(float yawDeg) {
      this.yaw = yawDeg;
      // A roll of 0 rather than NaN marks roll as set, so it is written to the stream.
      this.roll = 0f;
      return mode(FLAT);
    }

    public Builder facing(float yaw, float pitchDeg) {
      this.yaw = yaw;
      this.pitch = pitchDeg;
      return mode(FACING);
    }

    public Builder plane(float yaw, float pitchDeg, float rollDeg) {
      this.yaw = yaw;
      this.pitch = pitchDeg;
      this.roll = rollDeg;
      return mode(PLANE);
    }

    public Builder streak(float stretchPerSpeed) {
      this.stretch = stretchPerSpeed;
      return mode(STREAK);
    }

    public Builder span() {
      return mode(SPAN);
    }

    /** SPAN with the LIE flag set. */
    public Builder lie() {
      // LIE sits outside the mode bits, so a later mode call leaves it set.
      this.flags |= LIE;
      return mode(SPAN);
    }

    public Builder upright() {
      return mode(UPRIGHT);
    }

    /** Selects the scale-over-life curve (bits 3-5). */
    public Builder curve(int kind) {
      // Only bits 3-5 change. A kind above 7 wraps into the range 0-7.
      this.flags = (this.flags & ~(0b111 << 3)) | ((kind & 0b111) << 3);
      return this;
    }

    /** Selects the alpha fade model (bits 6-8). */
    public Builder fade(int kind) {
      this.flags = (this.flags & ~(0b111 << 6)) | ((kind & 0b111) << 6);
      return this;
    }

    public Builder yaw(float v) {
      this.yaw = v;
      return this;
    }

    public Builder pitch(float v) {
      this.pitch = v;
      return this;
    }

    /** Roll in degrees. */
    public Builder roll(float v) {
      this.roll = v;
      return this;
    }

    /** End colour blended toward over the particle's life; only the RGB bits are kept. */
    public Builder to(int rgb) {
      // Masking clears the top byte, so a colour set here never equals the 0xFFFFFFFF default and
      // is always written.
      this.color2 = rgb & 0xFFFFFF;
      return this;
    }

    /** Sprite variant for kinds that ship several. */
    public Builder variant(int v) {
      this.variant = v;
      return this;
    }

    /** Roll speed in radians per tick. */
    public Builder spin(float radPerTick) {
      this.spin = radPerTick;
      return this;
    }

    public Builder gravity(float v) {
      this.gravity = v;
      return this;
    }

    /** Per-tick velocity retention. */
    public Builder drag(float v) {
      this.drag = v;
      return this;
    }

    /** Curl rate in radians per tick. */
    public Builder curl(float radPerTick) {
      this.curl = radPerTick;
      return this;
    }

    /** Delay in ticks; negative values are clamped to 0. */
    public Builder delay(int ticks) {
      // Builder-made delays are never negative. Values from the codec or the canonical constructor
      // are not clamped.
      this.delay = Math.max(0, ticks);
      return this;
    }

    /** Sets the COLLIDE flag. */
    public Builder collide() {
      this.flags |= COLLIDE;
      return this;
    }

    /** Sets or clears the MIRROR flag. */
    public Builder mirror(boolean enable) {
      this.flags = enable ? this.flags | MIRROR : this.flags & ~MIRROR;
      return this;
    }

    public VfxOptions build() {
      // Only the builder strips the top byte of color. The canonical constructor and both codecs
      // pass it through unchanged.
      return new VfxOptions(this.type, this.color & 0xFFFFFF, this.scale, this.life,
          this.yaw, this.pitch, this.roll, this.color2, this.variant, this.flags, this.spin,
          this.gravity, this.drag, this.stretch, this.curl, this.delay);
    }
  }
}
