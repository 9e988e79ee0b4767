package com.talmemex.mysticalterrain.client.boss.bar;

import com.talmemex.mysticalterrain.boss.net.BossStatePayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.jspecify.annotations.Nullable;

/** Everything a bar's animation remembers between frames: the shown health and its lazy
    chip, the damage pops, banner, ward, stagger, cast and poise state, and cached text. */
@Environment(EnvType.CLIENT)
public final class BarAnim {

    /**
     * POP_LIFE and POP_FADE are in the same time units as the now values passed to accept and
     * frame.
     */
    public static final int POP_LIFE = 28;
    public static final int POP_FADE = 6;
    private static final int MAX_POPS = 6;

    public @Nullable BossStatePayload state;
    public float stateAt;

    /**
     * NaN until the first frame, which sets it, so open() counts from the first drawn frame rather
     * than from construction.
     */
    public float bornAt = Float.NaN;
    private float lastFrame;

    public float shown = -1;            // < 0 before the first frame
    public float target;
    public float chip;
    /**
     * The -1000 sentinels lie far in the past, so every "now - x < window" test is false until the
     * event first happens.
     */
    public float chipAt = -1000;
    public float healAt = -1000;
    public int fillPhase = -1;
    public int prevFillPhase;
    public float fillPhaseAt = -1000;
    public int bannerPhase;
    public float bannerAt = -1000;
    public float castAlpha;
    public float castProgress;
    public String castAnim = "";
    public BarText.@Nullable Line castName;
    private int castGen = -1;
    public float poiseShown = -1;
    public float staggerAt = -1000;
    public float wardAt = -1000;

    /** Damage pops, at most {@link #MAX_POPS} at once, used as a ring. */
    public final Pop[] pops = new Pop[MAX_POPS];
    private int lastPop = -1;
    /**
     * Must stay non-zero: xorshift maps zero to zero forever. Every bar starts from the same seed,
     * so bars draw the same offset sequence.
     */
    private int seed = 0x9E3779B9;

    // Text caches: each line is rebuilt only when its value or the language changes and
    // otherwise reused frame to frame.
    private int hpValue = Integer.MIN_VALUE, hpMax = Integer.MIN_VALUE;
    private BarText.@Nullable Line hpLine;
    private int pctKey = -1;
    private BarText.@Nullable Line pctLine;
    private int wardValue = Integer.MIN_VALUE;
    private BarText.@Nullable Line wardLine;
    private int levelValue = Integer.MIN_VALUE;
    private int levelGen = -1;
    private BarText.@Nullable Line levelLine;

    // Name layout, fitted against the available width. The width cache measures the boss's
    // full, uncut name.
    private @Nullable class_2561 nameSrc;
    private int nameAvail = -1;
    private int nameGen = -1;
    private BarText.@Nullable Line nameLine;
    private @Nullable class_2561 widthSrc;
    private int widthGen = -1;
    private int nameFull;
    private BarText.@Nullable Line titleSrc;
    private int titleAvail = -1;
    private BarText.@Nullable Line titleLine;

    public BarAnim() {
        for (int i = 0; i < MAX_POPS; i++) pops[i] = new Pop();
    }

    /** One damage pop. It is alive while it has a line, is younger than {@link #POP_LIFE}
        and has been fading for less than {@link #POP_FADE}. */
    @Environment(EnvType.CLIENT)
    public static final class Pop {
        public float bornAt = -1000;     // when the pop started
        public float at = -1000;         // newest hit that fed it, merge window
        public float fadeAt = Float.MAX_VALUE;
        public float amount;
        public float frac;
        public float dx;
        public boolean big, ward;
        public BarText.@Nullable Line line;

        public boolean alive(float now) {
            return line != null && now - bornAt < POP_LIFE && now - fadeAt < POP_FADE;
        }
    }

    /** Folds an incoming snapshot into the trailing state. Health lost or ward lost against
        the previous snapshot of the same boss becomes a pop; gains mark a heal. */
    public void accept(BossStatePayload payload, float now) {
        BossStatePayload old = state;
        state = payload;
        stateAt = now;
        // The first snapshot, or one for a different boss, is only recorded. Diffing across bosses
        // would turn the switch into a hit or a heal.
        if (old == null || !old.boss().equals(payload.boss())) return;
        float maxHp = payload.maxHealth() * payload.hpScale();

        // Raw health units times hpScale, e.g. 100 to 97.5 with hpScale 2 gives 5. The 0.05 floor
        // ignores float jitter between snapshots.
        float lost = (old.health() - payload.health()) * payload.hpScale();
        if (lost > 0.05f) {
            // frac is 0 when maxHealth is 0, so a zero maximum never divides.
            hit(lost, payload.maxHealth() > 0 ? payload.health() / payload.maxHealth() : 0, maxHp, now, false);
        } else if (payload.health() > old.health() + 0.01f) {
            healAt = now;
        }
        float warded = (old.shield() - payload.shield()) * payload.hpScale();
        // A ward pop appears only while some shield remains, so the hit that breaks the ward to
        // zero shows no ward pop.
        if (warded > 0.05f && payload.shield() > 0) {
            hit(warded, payload.maxHealth() > 0 ? payload.health() / payload.maxHealth() : 0, maxHp, now, true);
        }
        if (payload.phase() > old.phase()) {
            bannerPhase = payload.phase();
            bannerAt = now;
        }
        if (payload.staggered() && !old.staggered()) staggerAt = now;
        if (payload.shield() > 0 && old.shield() <= 0) wardAt = now;
    }

    /** Merges a hit into the newest pop while it is still recent and of the same kind;
        otherwise starts a new pop in the next slot and starts fading the older live ones. */
    private void hit(float amount, float frac, float maxHp, float now, boolean ward) {
        Pop last = lastPop >= 0 ? pops[lastPop] : null;
        // A merge needs a live pop of the same kind, a hit within 8 of the last one, and a pop
        // younger than POP_LIFE - 10 = 18.
        if (last != null && last.alive(now) && last.ward == ward && now - last.at < 8
                && now - last.bornAt < POP_LIFE - 10) {
            last.amount += amount;
            last.at = now;
            last.frac = frac;
            // Once big, a pop stays big. The threshold is 4% of scaled max health, e.g. 20 when
            // maxHp is 500.
            last.big |= last.amount >= maxHp * 0.04f;
            // At least 1 is shown, so a 0.3 hit reads "-1" and never "-0".
            last.line = BarText.of("-" + BarText.group(Math.max(1, Math.round(last.amount))));
            return;
        }

        // Ring order: the seventh pop reuses the first slot, whatever its state.
        int i = (lastPop + 1) % MAX_POPS;
        Pop pop = pops[i];
        for (Pop other : pops) {
            // Pops started at this same instant are not faded. Math.min keeps an earlier fade
            // start from being pushed later.
            if (other == pop || !other.alive(now) || other.bornAt >= now) continue;
            other.fadeAt = Math.min(other.fadeAt, now);
        }

        pop.bornAt = now;
        pop.at = now;
        pop.fadeAt = Float.MAX_VALUE;
        pop.amount = amount;
        pop.frac = frac;
        // Horizontal jitter in [-14, 14).
        pop.dx = (random() - 0.5f) * 28f;
        pop.ward = ward;
        pop.big = amount >= maxHp * 0.04f;
        pop.line = BarText.of("-" + BarText.group(Math.max(1, Math.round(amount))));
        lastPop = i;
    }

    /** Index of the most recently started pop, or -1 before the first. */
    public int newest() {
        return lastPop;
    }

    /** Per-bar xorshift, returning a value in [0, 1). */
    private float random() {
        int x = seed;
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        seed = x;
        // Top 24 bits over 2^24 gives a value in [0, 1) at float precision.
        return (x >>> 8) / 16_777_216f;
    }

    /** Advances the fills and the lagged chip by one frame. */
    public void frame(float now, float progress, int phase, BarStyle style) {
        if (Float.isNaN(bornAt)) bornAt = now;
        // Clamp the step so a stalled frame cannot skip an animation.
        float dt = shown < 0 ? 0 : class_3532.method_15363(now - lastFrame, 0, 10);
        lastFrame = now;
        target = progress;

        if (shown < 0) {
            shown = progress;
            chip = progress;
            fillPhase = prevFillPhase = phase;
        } else {
            if (progress < shown) {
                // The chip keeps the highest level shown before the drop and restarts its wait.
                chip = Math.max(chip, shown);
                chipAt = now;
                shown = progress;
            } else if (progress > shown) {
                // Shortly after a heal the fill crawls up instead of jumping.
                if (now - healAt < 30) {
                    // The step is 12% of the remaining gap per unit of dt, but no less than 0.004.
                    // For example, a gap of 0.5 moves 0.06 per unit.
                    shown = Math.min(progress, shown + dt * Math.max(0.004f, (progress - shown) * 0.12f));
                } else {
                    shown = progress;
                }
            }
            // The chip waits 14 after the last drop, then drains faster the larger the gap.
            if (chip > shown && now - chipAt > 14) {
                chip = Math.max(shown, chip - dt * (0.004f + (chip - shown) * 0.10f));
            }
            // The chip never sits below the fill; a rise can overtake it.
            if (chip < shown) chip = shown;
        }

        if (phase != fillPhase) {
            prevFillPhase = fillPhase;
            fillPhase = phase;
            fillPhaseAt = now;
        }

        BossStatePayload current = state;
        boolean casting = current != null && !current.cast().isEmpty() && current.castLength() > 0;
        if (casting) {
            int gen = BarText.generation();
            // The cast name is rebuilt on a new ability or a language change. The old line would
            // otherwise keep the old language.
            if (!current.cast().equals(castAnim) || castName == null || gen != castGen) {
                castAnim = current.cast();
                castName = BarText.move(style, castAnim);
                castGen = gen;
            }
            castProgress = class_3532.method_15363(
                    (current.castTick() + (now - stateAt)) / current.castLength(), 0, 1);
        }
        // Fades in at 0.25 per unit of dt and out at 0.10, so a full fade-in takes 4 units and a
        // full fade-out takes 10.
        castAlpha = approach(castAlpha, casting ? 1 : 0, dt * (casting ? 0.25f : 0.10f));

        if (current != null && current.poise() >= 0) {
            // A negative poise hides the meter. The first value after a hidden spell snaps into
            // place instead of easing.
            poiseShown = poiseShown < 0 ? current.poise() : approach(poiseShown, current.poise(), dt * 0.06f);
        } else {
            poiseShown = -1;
        }
    }

    private static float approach(float from, float to, float step) {
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }

    /** 0..1 over the bar's opening, eased out. */
    public float open(float now) {
        float t = class_3532.method_15363((now - bornAt) / 15f, 0, 1);
        // Cubic ease-out over 15 units. Halfway through, t = 0.5 gives 0.875.
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }

    /** The cached, fitted line for the boss's current name. Refit only when the name, the
        width it can use, or the language actually changes. */
    public BarText.Line name(class_2561 name, int avail) {
        int gen = BarText.generation();
        // Names are compared by identity, so an equal but newly built component still refits.
        if (nameLine == null || name != nameSrc || avail != nameAvail || gen != nameGen) {
            nameSrc = name;
            nameAvail = avail;
            nameGen = gen;
            nameLine = BarText.fit(name, avail);
        }
        return nameLine;
    }

    public BarText.Line hp(int hp, int max) {
        if (hpLine == null || hp != hpValue || max != hpMax) {
            hpValue = hp;
            hpMax = max;
            hpLine = BarText.of(BarText.group(hp) + " / " + BarText.group(max));
        }
        return hpLine;
    }

    public BarText.Line percent(float fraction) {
        // The key is in tenths of a percent, e.g. 0.6234 gives 623. Changes below that precision
        // reuse the cached line.
        int key = Math.round(fraction * 1000);
        if (pctLine == null || key != pctKey) {
            pctKey = key;
            pctLine = BarText.of(BarText.percent(fraction));
        }
        return pctLine;
    }

    public BarText.Line ward(int value) {
        if (wardLine == null || value != wardValue) {
            wardValue = value;
            wardLine = BarText.of(BarText.group(value));
        }
        return wardLine;
    }

    public BarText.Line level(int level) {
        int gen = BarText.generation();
        if (levelLine == null || level != levelValue || gen != levelGen) {
            levelValue = level;
            levelGen = gen;
            levelLine = BarText.level(level);
        }
        return levelLine;
    }

    /** The full rendered width of the boss's name, cached per name and language. */
    public int nameWidth(class_2561 name) {
        int gen = BarText.generation();
        // Compared by identity, like name(). Measures the uncut name, unlike the fitted line.
        if (name != widthSrc || gen != widthGen) {
            widthSrc = name;
            widthGen = gen;
            nameFull = class_310.method_1551().field_1772.method_27525(name);
        }
        return nameFull;
    }

    /** The style's title, fitted to {@code avail} when it is too wide, or null when the style
        has no title in the current language. */
    public BarText.@Nullable Line title(BarStyle style, int avail) {
        BarText.Line full = BarText.title(style);
        // A title that already fits is returned directly. The fitted cache is keyed on the full
        // line's identity, which changes whenever sync rebuilds it.
        if (full == null || full.width() <= avail) return full;
        if (titleLine == null || full != titleSrc || avail != titleAvail) {
            titleSrc = full;
            titleAvail = avail;
            titleLine = BarText.fit(style.titleText, avail);
        }
        return titleLine;
    }
}
