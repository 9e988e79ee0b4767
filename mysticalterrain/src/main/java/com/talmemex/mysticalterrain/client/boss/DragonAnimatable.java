package com.talmemex.mysticalterrain.client.boss;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1299;
import net.minecraft.class_1527;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.animation.state.AnimationTest;
import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeckoLib animatable replacing the ender dragon. Its data tickets are fed per frame by {@link DragonGeoRenderer}.
 *
 * <p>An attack state picks its cue clip; without one, the clip follows the dragon phase, then the body's turn
 * rate (bank left/right) and climb rate (climb/glide). {@code SEEN_SERIAL} restarts the current clip when a new
 * dispatch of the same state arrives.
 */
@Environment(EnvType.CLIENT)
public class DragonAnimatable implements GeoReplacedEntity {
    /**
     * Prefixed to every clip name, so loop("fly") plays "animation.ender_dragon.fly"; the model's
     * animation keys must match.
     */
    private static final String P = "animation.ender_dragon.";

    /**
     * Stored in the manager's animatable data, so the last shown serial persists between frames
     * for this dragon.
     */
    private static final DataTicket<Integer> SEEN_SERIAL = DataTicket.create("mysticalterrain_dragon_seen_serial", Integer.class);

    /** Long blend for looping locomotion states. */
    private static final int LOOP_BLEND = 7;
    /** Short blend for one-shot cues. */
    private static final int ONE_SHOT_BLEND = 2;

    // sustained locomotion loops
    private static final RawAnimation FLY = loop("fly");
    /**
     * Every loop() clip repeats until animate() picks another clip.
     */
    private static final RawAnimation FLY_FAST = loop("fly_fast");
    private static final RawAnimation CLIMB = loop("climb");
    private static final RawAnimation GLIDE = loop("glide");

    // direction-aware turn lean, chosen from the body's measured turn
    private static final RawAnimation BANK_LEFT = loop("bank_left");
    private static final RawAnimation BANK_RIGHT = loop("bank_right");

    private static final RawAnimation HOVER = loop("hover");

    /** One-shot takeoff, then chains into the fly loop. */
    private static final RawAnimation TAKEOFF = then("takeoff", "fly");

    /** Landing: holds its LAST frame. */
    private static final RawAnimation LAND = hold("land");

    // idle + state machine
    private static final RawAnimation SCAN = loop("perch_scan");
    private static final RawAnimation SUMMON = hold("summon");
    private static final RawAnimation DEATH = hold("death");
    /** Phase-entry flourish: one-shot into the hover loop. */
    private static final RawAnimation PHASE_1 = then("phase_1", "hover");
    private static final RawAnimation PHASE_2 = then("phase_2", "hover");
    private static final RawAnimation PHASE_3 = then("phase_3", "hover");

    /** Crash: plays its non-looping clip down into the stunned loop. */
    private static final RawAnimation CRASH = then("crash", "stunned");

    /** Stagger flinch: the recoil, then the stunned loop. */
    private static final RawAnimation STAGGER = then("stagger", "stunned");

    private static final RawAnimation STUNNED = loop("stunned");

    /** Recovery, then into the perch loop. */
    private static final RawAnimation RECOVER = then("recover", "perch");

    private static final RawAnimation FIREBALL = then("fireball", "fly");

    // flight attacks — one-shot cue, then back to the fly loop
    private static final RawAnimation STRAFE_BREATH = then("strafe_breath", "fly");

    private static final RawAnimation RAKE_DIVE = then("rake_dive", "fly");

    private static final RawAnimation ROAR = then("roar", "fly");

    private static final RawAnimation TALON_RAPTURE = then("talon_rapture", "fly");

    // hovering attacks — one-shot cue, then the hover loop
    private static final RawAnimation WING_WARD = then("wing_ward", "hover");

    private static final RawAnimation VOID_BEAM = then("void_beam", "hover");

    private static final RawAnimation GRAVITY_WELL = then("gravity_well", "hover");

    private static final RawAnimation METEOR_RAIN = then("meteor_rain", "hover");

    private static final RawAnimation OBLIVION_NOVA = then("oblivion_nova", "hover");

    /**
     * This loops, so state 3 stays on it until the state changes.
     */
    private static final RawAnimation CRYSTAL_RECALL = loop("crystal_recall");

    /** One-shot shatterdive, then the dive loop. */
    private static final RawAnimation SHATTERDIVE = then("shatterdive", "dive");

    private static final RawAnimation DIVE = loop("dive");

    /** Slam impact, then the perch loop. */
    private static final RawAnimation SLAM = then("slam", "perch");

    // perch-state attacks — the one-shot completes, then the perch loop resumes.
    private static final RawAnimation BREATH = loop("breath");
    private static final RawAnimation PERCH_ROAR = then("perch_roar", "perch");
    private static final RawAnimation BREATH_SWEEP = then("breath_sweep", "perch");
    private static final RawAnimation TAIL_SWEEP = then("tail_sweep", "perch");
    private static final RawAnimation RENDING_BITE = then("rending_bite", "perch");

    private static final RawAnimation VOID_FISSURE = then("void_fissure", "perch");

    private static final RawAnimation WING_STORM = then("wing_storm", "perch");

    private static final RawAnimation POUNCE = then("pounce", "perch");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Loop a clip FOREVER. */
    private static RawAnimation loop(String anim) {
        return RawAnimation.begin().thenLoop(P + anim);
    }

    /** Play a NON-LOOPING clip, then hold its last frame. */
    private static RawAnimation hold(String anim) {
        return RawAnimation.begin().thenPlayAndHold(P + anim);
    }

    /** One-shot clip, then chain into a looping clip. */
    private static RawAnimation then(String once, String loopAfter) {
        return RawAnimation.begin().thenPlay(P + once).thenLoop(P + loopAfter);
    }

    @Override
    public class_1299<?> getReplacingEntityType() { return class_1299.field_6116; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // LOOP_BLEND is only the starting value, because animate() sets the transition ticks on
        // every call.
        controllers.add(new AnimationController<>("main", LOOP_BLEND, this::animate));
    }

    private PlayState animate(AnimationTest<DragonAnimatable> test) {
        if (test.getDataOrDefault(DragonGeoRenderer.DYING, false)) {  // death is terminal: snap into the fall, hold the last frame
            // The blend is set before the switch so death cuts in after 2 ticks instead of 7.
            test.controller().setTransitionTicks(ONE_SHOT_BLEND);
            return test.setAndContinue(DEATH);
        }

        int state = test.getDataOrDefault(DragonGeoRenderer.STATE, 0);
        // The listed states map to looping clips (fly fast, fly, crystal recall, climb, stunned,
        // dive), and state 0 leaves the choice to byPhase. A new looping state needs adding here,
        // or it gets the short blend.
        boolean loopLeaving = state == 0 || state == 30 || state == 31
            || state == 3 || state == 4 || state == 8 || state == 7;
        test.controller().setTransitionTicks(loopLeaving ? LOOP_BLEND : ONE_SHOT_BLEND);                // loops lerp long (seamless), one-shots snap

        RawAnimation anim = byState(state);  // attack cue, if any
        // byPhase never returns null, so anim is always set past this line.
        if (anim == null) anim = byPhase(test);    // else pick by the phase and the body's real motion

        // a new dispatch (serial bump) restarts its clip from frame 0, even if the SAME clip is already playing.
        // The last displayed serial is kept in the manager's animatable data so it survives across frames.
        // Rest (state 0) never restarts.
        int serial = test.getDataOrDefault(DragonGeoRenderer.SERIAL, 0);
        Integer seen = test.manager().getAnimatableData(SEEN_SERIAL);
        // Resets only when the new dispatch asks for the clip already playing; a different clip
        // switches through setAndContinue anyway. On the first frame seen is null, so nothing
        // resets. Example: serial 4 to 5 while ROAR plays restarts ROAR from frame 0.
        if (seen != null && seen != serial && state != 0 && test.isCurrentAnimation(anim)) test.controller().reset();
        // Recorded on every frame, rest included, so a serial that changed during rest does not
        // restart a clip later.
        test.manager().setAnimatableData(SEEN_SERIAL, serial);

        return test.setAndContinue(anim);
    }

    /** The cue clip for the current attack state, or {@code null} for plain locomotion. */

    @Nullable
    private static RawAnimation byState(int state) { return switch (state) {
        case 1 -> SUMMON;
        case 2 -> BREATH_SWEEP;
        case 3 -> CRYSTAL_RECALL;
        case 4 -> CLIMB;
        case 5 -> SLAM;
        case 6 -> ROAR;
        case 7 -> STUNNED;
        case 8 -> DIVE;
        case 9 -> FIREBALL;
        case 10 -> STRAFE_BREATH;
        case 11 -> RAKE_DIVE;
        case 12 -> TALON_RAPTURE;
        case 13 -> WING_WARD;
        case 14 -> VOID_BEAM;
        case 15 -> GRAVITY_WELL;
        case 16 -> METEOR_RAIN;
        case 17 -> SHATTERDIVE;
        case 18 -> OBLIVION_NOVA;
        case 19 -> TAIL_SWEEP;
        case 20 -> RENDING_BITE;
        case 21 -> VOID_FISSURE;
        case 22 -> WING_STORM;
        case 23 -> POUNCE;
        case 24 -> CRASH;
        case 25 -> STAGGER;
        case 26 -> RECOVER;
        case 27 -> PHASE_1;
        case 28 -> PHASE_2;
        case 29 -> PHASE_3;
        case 30 -> FLY_FAST;
        case 31 -> FLY;
        // Unknown state numbers fall through to locomotion.
        default -> null;
    }; }

    /** Locomotion clip from the synced dragon phase, else from the body's measured turn and climb rates. */
    private static RawAnimation byPhase(AnimationTest<DragonAnimatable> test) {
        // Without PHASE data the id of field_7069 is used; unless it matches a check below, the
        // clip comes from turn and climb.
        int phase = test.getDataOrDefault(DragonGeoRenderer.PHASE, class_1527.field_7069.method_6871());
        if (phase == class_1527.field_7072.method_6871()) return BREATH;
        if (phase == class_1527.field_7073.method_6871()) return PERCH_ROAR;
        if (phase == class_1527.field_7081.method_6871()) return SCAN;
        if (phase == class_1527.field_7075.method_6871()) return HOVER;
        if (phase == class_1527.field_7077.method_6871()) return TAKEOFF;                // one-shot liftoff → drops into FLY
        if (phase == class_1527.field_7067.method_6871()) return LAND;                   // holds the last frame
        if (phase == class_1527.field_7071.method_6871()) return GLIDE;
        if (phase == class_1527.field_7078.method_6871()) return FLY_FAST;

        float turn = test.getDataOrDefault(DragonGeoRenderer.TURN, 0F);
        float climb = test.getDataOrDefault(DragonGeoRenderer.CLIMB, 0F);
        // Turn is checked before climb, so a dragon that turns hard while climbing banks. Example:
        // turn 15 gives BANK_RIGHT; turn 5 with climb -2 gives GLIDE; both inside ±12 and ±1.2
        // give FLY.
        if (turn > 12) return BANK_RIGHT;
        if (turn < -12) return BANK_LEFT;                                             // roll hard with an actual yaw
        if (climb > 1.2F) return CLIMB;
        if (climb < -1.2F) return GLIDE;                                              // glide only when genuinely dropping
        return FLY;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {return cache;}
}
