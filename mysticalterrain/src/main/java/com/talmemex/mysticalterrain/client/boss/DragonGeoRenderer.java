package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.dragon.DragonPose;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_1510;
import net.minecraft.class_1521;
import net.minecraft.class_1527;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.base.BoneSnapshots;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.RenderPassInfo;
import software.bernie.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

/**
 * Renders the ender dragon from its GeckoLib model, posed from {@link DragonPose}: yaw and pitch
 * go onto the pose stack, body roll and the neck, head and tail bends onto the bones.
 * The neck and tail chains are nested, so each bone turns only by the difference to the
 * angle of the bone before it.
 */
@Environment(EnvType.CLIENT)
public class DragonGeoRenderer extends GeoReplacedEntityRenderer<DragonAnimatable, class_1510, class_10042> {
    /**
     * Low byte of the rework state, 0-255.
     */
    public static final DataTicket<Integer> STATE = DataTicket.create("mysticalterrain_dragon_state", Integer.class);
    /** Bits 16-23 of the rework state. */
    public static final DataTicket<Integer> SERIAL = DataTicket.create("mysticalterrain_dragon_serial", Integer.class);
    /** 0-3, from bits 8-9 of the rework state. */
    public static final DataTicket<Integer> FIGHT_PHASE = DataTicket.create("mysticalterrain_dragon_fight_phase", Integer.class);
    /**
     * True in phase type field_7068, or once field_7031 is above zero.
     */
    public static final DataTicket<Boolean> DYING = DataTicket.create("mysticalterrain_dragon_dying", Boolean.class);
    /** Whether the current vanilla phase is a sitting one. */
    public static final DataTicket<Boolean> SITTING = DataTicket.create("mysticalterrain_dragon_sitting", Boolean.class);

    /**
     * True only while the vanilla phase type is field_7072.
     */
    public static final DataTicket<Boolean> FLAMING = DataTicket.create("mysticalterrain_dragon_flaming", Boolean.class);
    /**
     * The raw method_6871 value of the current vanilla phase type.
     */
    public static final DataTicket<Integer> PHASE = DataTicket.create("mysticalterrain_dragon_phase", Integer.class);
    /** Yaw change across six history samples, wrapped to [-180,180). */
    public static final DataTicket<Float> TURN = DataTicket.create("mysticalterrain_dragon_turn", Float.class);
    /** Height change across six history samples. */
    public static final DataTicket<Float> CLIMB = DataTicket.create("mysticalterrain_dragon_climb", Float.class);
    /** The eased pose, stashed for {@code adjustModelBonesForRender}. */
    private static final DataTicket<float[]> POSE = DataTicket.create("mysticalterrain_dragon_pose", float[].class);

    /** Per-dragon drawn-pose state: 39 pose values + the render time they were drawn at. */
    private static final int FLOATS = 40;
    /** Ease rate per tick; a time step outside [0, 20] snaps straight to the target. */
    private static final float EASE = 0.35F;
    /**
     * A gap of more than 20 ticks, or time running backwards, makes the eased pitches jump
     * straight to the target.
     */
    private static final int MAX_EASE_DT = 20;

    /** Smoothed pose per dragon. Weak keys: an unloaded dragon's entry goes with it. */
    private static final Map<class_1510, float[]> DRAWN = new WeakHashMap<>();

    /**
     * One renderer serves every dragon; per-dragon smoothing lives in DRAWN, not in the instance.
     */
    public DragonGeoRenderer(class_5617.class_5618 context) {
        super(context, new DefaultedEntityGeoModel<>(MysticalTerrain.id("ender_dragon")), new DragonAnimatable());
        this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
        withScale(0.9F);
        // No shadow.
        field_4673 = 0.0F;
    }

    @Override
    protected boolean method_62406(class_1510 dragon) {
        return false;
    }

    @Override
    public void addRenderData(DragonAnimatable animatable, @Nullable class_1510 dragon, class_10042 state, float partialTick) {
        // No data is written without a dragon, so POSE stays unset and both applyRotations and the
        // bone bends fall back.
        if (dragon == null) return;
        class_1521 phase = dragon.method_6831().method_6864();
        class_1527<?> type = phase.method_6849();
        // Low byte is the rework state; bits 8-9 the fight phase, bits 16-23 the serial.
        int raw = ((DragonReworkHolder) dragon).mysticalterrain$state();
        // Worked example: raw 0x0A0205 gives rework 5, fight phase 2 and serial 10.
        int rework = raw & 0xFF;
        state.addGeckolibData(STATE, rework);
        state.addGeckolibData(SERIAL, (raw >>> 16) & 0xFF);
        state.addGeckolibData(FIGHT_PHASE, (raw >>> 8) & 0b11);
        state.addGeckolibData(DYING, type == class_1527.field_7068 || dragon.field_7031 > 0);
        state.addGeckolibData(SITTING, phase.method_6848());
        state.addGeckolibData(FLAMING, type == class_1527.field_7072);
        state.addGeckolibData(PHASE, type.method_6871());
        // History entry 0 minus entry 6, so a positive value means the yaw grew across those
        // samples.
        state.addGeckolibData(TURN, class_3532.method_15393(dragon.field_52493.method_61484(0).comp_2917()
                - dragon.field_52493.method_61484(6).comp_2917()));
        state.addGeckolibData(CLIMB, (float) (dragon.field_52493.method_61484(0).comp_2916()
                - dragon.field_52493.method_61484(6).comp_2916()));
        // Keep block and sky light at 13 or more so the dragon is never drawn dark.
        state.field_61820 = class_765.method_23687(Math.max(class_765.method_24186(state.field_61820), 13),
                Math.max(class_765.method_24187(state.field_61820), 13));
        // The open-loop pose, eased per dragon.
        state.addGeckolibData(POSE, ease(dragon, DragonPose.pose(dragon, partialTick), dragon.field_6012 + partialTick));
    }

    /**
     * Glides the drawn pitch values toward {@code target} at {@link #EASE} per tick and writes the
     * result back into {@code target}; the first call for a dragon only records the pose.
     */
    private static float[] ease(class_1510 dragon, float[] target, float now) {
        // A dragon seen for the first time, or again after its entry was dropped, starts from its
        // own target with no easing.
        float[] drawn = DRAWN.get(dragon);
        if (drawn == null) {
            drawn = new float[FLOATS];
            // Copies the first 39 values, so target must hold at least 39; slot 39 keeps the
            // render time.
            System.arraycopy(target, 0, drawn, 0, FLOATS - 1);
            drawn[FLOATS - 1] = now;
            DRAWN.put(dragon, drawn);
            return target;
        }
        // now is age plus partial tick, so dt is in ticks and is often a fraction between frames.
        float dt = now - drawn[FLOATS - 1];
        drawn[FLOATS - 1] = now;
        // Worked example: dt 1 gives k = 1 - e^-0.35 ≈ 0.30, dt 2 about 0.50; k = 1 takes the
        // target unchanged.
        float k = dt < 0 || dt > MAX_EASE_DT ? 1 : 1 - (float) Math.exp(-dt * EASE);
        // Only the body, neck and tail pitch slots are eased; all other slots of target pass
        // through as given.
        follow(target, drawn, DragonPose.BODY_PITCH, 1, k);   // body pitch
        follow(target, drawn, DragonPose.NECK_PITCH, DragonPose.NECK, k);   // neck pitch
        follow(target, drawn, DragonPose.TAIL_PITCH, DragonPose.TAIL, k); // tail pitch
        return target;
    }

    /**
     * Moves drawn toward target by share k and writes the result back, so the caller's array ends
     * up carrying the eased values.
     */
    private static void follow(float[] target, float[] drawn, int from, int count, float k) {
        for (int i = from; i < from + count; i++) {
            drawn[i] += (target[i] - drawn[i]) * k;
            target[i] = drawn[i];
        }
    }

    /**
     * Turns the model by the pose's yaw and pitch and shifts it one block forward; falls back to
     * the default rotations when no pose was stored.
     */
    @Override
    protected void applyRotations(RenderPassInfo<class_10042> info, class_4587 poseStack, float nativeScale) {
        // Set only by addRenderData; null when it returned early without a dragon.
        float[] pose = info.getGeckolibData(POSE);
        if (pose == null) {
            super.applyRotations(info, poseStack, nativeScale);
            return;
        }
        // Yaw is [0], negated; pitch is [1].
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-pose[DragonPose.BODY_YAW]));
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(pose[DragonPose.BODY_PITCH]));
        // The shift follows both rotations, so it moves along the turned body rather than a world
        // axis.
        poseStack.method_46416(0.0F, 0.0F, 1.0F);
    }

    // No death roll.
    protected float getDeathMaxRotation(GeoRenderState state) {
        return 0.0F;
    }

    /** Core flare visibility from fight phase 2 on, plus the pose's bone bends. */
    public void adjustModelBonesForRender(RenderPassInfo<class_10042> info, BoneSnapshots snapshots) {
        // The phase defaults to 0 when absent, which keeps the flare hidden; only phases 2 and 3
        // show it.
        boolean flare = info.getOrDefaultGeckolibData(FIGHT_PHASE, 0) >= 2;
        snapshots.ifPresent("core_flare", b -> b.skipRender(!flare));

        // Flare visibility is set above even when no pose was stored.
        float[] pose = info.getGeckolibData(POSE);
        if (pose == null) return;
        // Body roll.
        snapshots.ifPresent("body", b -> b.setRotZ(b.getRotZ() + pose[DragonPose.BODY_ROLL] * 0.017453292F));

        // Neck/head cascade. Each bone's local rotation absorbs only its OWN segment's bend, since a
        // rotated pivot carries its children along. Segment i yaws by pose[3+i], pitches by pose[8+i].
        float prevYaw = 0, prevPitch = 0;
        for (int n = 0; n < DragonPose.NECK; n++) {
            // Worked example: neck yaws 10 and 25 turn neck1 by 10 and neck2 by 15, so neck2 ends
            // at 25 overall.
            float yaw = pose[DragonPose.NECK_YAW + n], pitch = pose[DragonPose.NECK_PITCH + n];
            // Bone names are one-based; a missing bone is skipped, but its angle still becomes the
            // next bone's reference.
            bend(snapshots, "neck" + (n + 1), yaw - prevYaw, pitch - prevPitch);
            prevYaw = yaw;
            prevPitch = pitch;
        }
        // Head bends to pose[13]/pose[14] relative to the last neck segment.
        bend(snapshots, "head", pose[DragonPose.HEAD_YAW] - prevYaw, pose[DragonPose.HEAD_PITCH] - prevPitch);

        // Tail is nested as well &mdash; each joint rotates by the delta to the next yaw/pitch.
        // Tail pitch is negated.
        prevYaw = 0;
        prevPitch = 0;
        // The tail chain restarts from zero; it is not relative to the neck.
        for (int q = 0; q < DragonPose.TAIL; q++) {
            // Pitch is negated before the difference is taken, so the deltas are between negated
            // angles.
            float yaw = pose[DragonPose.TAIL_YAW + q], pitch = -pose[DragonPose.TAIL_PITCH + q];
            bend(snapshots, "tail" + (q + 1), yaw - prevYaw, pitch - prevPitch);
            prevYaw = yaw;
            prevPitch = pitch;
        }
    }

    /**
     * Angles arrive in degrees and are converted by π/180; yaw is subtracted from rotY, pitch
     * added to rotX.
     */
    private static void bend(BoneSnapshots snapshots, String bone, float yawDeg, float pitchDeg) {
        snapshots.ifPresent(bone, b -> {
            b.setRotY(b.getRotY() - yawDeg * 0.017453292F);
            b.setRotX(b.getRotX() + pitchDeg * 0.017453292F);
        });
    }

}
