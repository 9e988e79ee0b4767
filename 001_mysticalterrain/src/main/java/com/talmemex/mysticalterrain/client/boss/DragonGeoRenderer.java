/*
 * Supplies the GeckoLib renderer that replaces the boss dragon's model. addRenderData samples the
 * entity once per frame into data tickets on the render state, including a packed pose array that
 * pose() builds from the entity's position history. applyRotations turns the whole model by the
 * body yaw and pitch from that array. adjustModelBonesForRender converts the neck, head and tail
 * angles into per-bone bends plus body roll, and postRenderPass draws the crystal beam from a
 * stored offset. The later steps read only the tickets and check them for null, so they fall back
 * or skip when addRenderData stored nothing, as it does for a null entity.
 */
package com.talmemex.mysticalterrain.client.boss;

import com.talmemex.mysticalterrain.MysticalTerrain;
import com.talmemex.mysticalterrain.boss.dragon.DragonReworkHolder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10042;
import net.minecraft.class_11659;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1521;
import net.minecraft.class_1527;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3033;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_892;
import net.minecraft.class_895;
import net.minecraft.class_9871;

import org.jspecify.annotations.Nullable;

import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.base.BoneSnapshots;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.RenderPassInfo;
import software.bernie.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

/**
 * Reworked Ender Dragon renderer.
 *
 * <p>Every body angle is computed here each frame from the dragon's own motion
 * (its position history plus the phase controller) and applied to named bones
 * in the GeckoLib model.
 */
@Environment(EnvType.CLIENT)
public class DragonGeoRenderer extends GeoReplacedEntityRenderer<DragonAnimatable, class_1510, class_10042> {

    // --- animatable state ------------------------------------------------------

    public static final DataTicket<Integer> STATE =
            DataTicket.create("mysticalterrain_dragon_state", Integer.class);
    public static final DataTicket<Boolean> DYING =
            DataTicket.create("mysticalterrain_dragon_dying", Boolean.class);
    public static final DataTicket<Boolean> SITTING =
            DataTicket.create("mysticalterrain_dragon_sitting", Boolean.class);
    public static final DataTicket<Boolean> FLAMING =
            DataTicket.create("mysticalterrain_dragon_flaming", Boolean.class);
    public static final DataTicket<Integer> PHASE =
            DataTicket.create("mysticalterrain_dragon_phase", Integer.class);
    public static final DataTicket<Float> TURN =
            DataTicket.create("mysticalterrain_dragon_turn", Float.class);
    public static final DataTicket<Float> CLIMB =
            DataTicket.create("mysticalterrain_dragon_climb", Float.class);

    // packed body-space rotations, degrees -- see pose()
    private static final DataTicket<float[]> POSE =
            DataTicket.create("mysticalterrain_dragon_pose", float[].class);
    /**
     * End point of the beam relative to the dragon's interpolated position, stored only while a
     * beam source is attached.
     */
    private static final DataTicket<class_243> BEAM =
            DataTicket.create("mysticalterrain_dragon_beam", class_243.class);
    /**
     * Death counter plus partial tick, or 0 while the counter is 0.
     */
    private static final DataTicket<Float> DEATH_TIME =
            DataTicket.create("mysticalterrain_dragon_death", Float.class);
    private static final DataTicket<Float> AGE =
            DataTicket.create("mysticalterrain_dragon_age", Float.class);

    // --- pose layout -------------------------------------------------------------

    private static final int NECK = 5;
    private static final int TAIL = 12;

    /** yaw then pitch, NECK links */
    private static final int NECK_YAW = 3;
    private static final int NECK_PITCH = NECK_YAW + NECK;
    private static final int HEAD_YAW = NECK_PITCH + NECK;
    private static final int HEAD_PITCH = HEAD_YAW + 1;
    /** yaw then pitch, TAIL links */
    private static final int TAIL_YAW = HEAD_PITCH + 1;
    private static final int TAIL_PITCH = TAIL_YAW + TAIL;
    /**
     * Makes the pose array 39 floats: 0 body yaw, 1 body pitch, 2 roll, 3..7 neck yaw, 8..12 neck
     * pitch, 13 head yaw, 14 head pitch, 15..26 tail yaw and 27..38 tail pitch.
     */
    private static final int POSE_SIZE = TAIL_PITCH + TAIL;

    public DragonGeoRenderer(class_5617.class_5618 context) {
        super(context, new DefaultedEntityGeoModel<>(MysticalTerrain.id("ender_dragon")), new DragonAnimatable());
        withRenderLayer(new AutoGlowingGeoLayer<>(this));
        withScale(0.9f);
        // no ground shadow
        field_4673 = 0;
    }

    /** Never culled. */
    @Override
    protected boolean method_62406(class_1510 entity) {
        return false;
    }

    /**
     * Returns without storing any ticket when no entity is given, which leaves the later passes on
     * their null fallbacks.
     */
    @Override
    public void addRenderData(DragonAnimatable animatable, @Nullable class_1510 entity,
                              class_10042 state, float partialTick) {
        if (entity == null) {
            return;
        }
        class_1521 phaseInstance = entity.method_6831().method_6864();
        class_1527<?> phaseType = phaseInstance.method_6849();

        state.addGeckolibData(STATE, ((DragonReworkHolder) entity).mysticalterrain$state());
        // Dying is set by either the phase type or a positive death counter, so the flag holds
        // even when the phase does not match.
        state.addGeckolibData(DYING, phaseType == class_1527.field_7068 || entity.field_7031 > 0);
        state.addGeckolibData(SITTING, phaseInstance.method_6848());
        state.addGeckolibData(FLAMING, phaseType == class_1527.field_7072);
        state.addGeckolibData(PHASE, phaseType.method_6871());
        // TURN and CLIMB compare history entry 0 with entry 6: the first is their wrapped yaw
        // difference, the second their raw height difference.
        state.addGeckolibData(TURN, class_3532.method_15393(entity.field_52493.method_61484(0).comp_2917()
                - entity.field_52493.method_61484(6).comp_2917()));
        state.addGeckolibData(CLIMB, (float) (entity.field_52493.method_61484(0).comp_2916()
                - entity.field_52493.method_61484(6).comp_2916()));
        // keep both light channels at 13 or above
        state.field_61820 = class_765.method_23687(Math.max(class_765.method_24186(state.field_61820), 13),
                Math.max(class_765.method_24187(state.field_61820), 13));
        // DEATH_TIME stays at 0 until the counter starts, then advances smoothly between ticks by
        // adding the partial tick; AGE is interpolated the same way.
        state.addGeckolibData(DEATH_TIME, entity.field_7031 > 0 ? entity.field_7031 + partialTick : 0.0F);
        state.addGeckolibData(AGE, entity.field_6012 + partialTick);

        class_1511 beam = entity.field_7024;
        if (beam != null) {
            // The target point is lifted by a value computed from the beam source's tick counter
            // plus partial tick. It is then made relative to the dragon's interpolated position,
            // so postRenderPass can draw it from the model origin.
            class_243 end = beam.method_30950(partialTick)
                    .method_1031(0.0, class_892.method_23155(beam.field_7034 + partialTick), 0.0);
            state.addGeckolibData(BEAM, end.method_1020(entity.method_30950(partialTick)));
        }

        // Two phase types count as perched; together with the sitting flag they flatten the neck
        // and head pitch in offset().
        boolean perched = phaseType == class_1527.field_7067 || phaseType == class_1527.field_7077;
        class_2338 egg = entity.method_73183().method_8598(class_2902.class_2903.field_13203,
                class_3033.method_51862(entity.method_51854()));
        double distToEgg = egg.method_19770(entity.method_73189());
        // a dead dragon is posed without partial-tick interpolation
        state.addGeckolibData(POSE, pose(entity.field_52493, entity.method_29504() ? 0.0f : partialTick,
                phaseInstance.method_6848(), perched, distToEgg));
    }

    /**
     * Derives the body angles from the position history, in body space.
     */
    private static float[] pose(class_9871 history, float partialTick, boolean sitting, boolean perched,
            double distToEgg) {
        // Both scales are 1.5. Roll and every neck and tail yaw use rollScale, while pitch uses
        // pitchScale times 5, so one block of height difference becomes 7.5 degrees.
        final float rollScale = 1.5f;
        final float pitchScale = 1.5f;
        float[] pose = new float[POSE_SIZE];

        // Reads interpolated history entries by index: entries 5 and 10 bound the body, entry 6 is
        // the reference for neck and head angles, and entry 7 gives the absolute body yaw.
        class_9871.class_9872 top = history.method_61485(5, partialTick);
        class_9871.class_9872 bottom = history.method_61485(6, partialTick);
        class_9871.class_9872 tail = history.method_61485(10, partialTick);

        pose[0] = history.method_61485(7, partialTick).comp_2917();
        // Body pitch is ten degrees per block that entry 5 sits above entry 10; for example, a 0.3
        // block rise gives pose[1] = 3.
        pose[1] = (float) (top.comp_2916() - tail.comp_2916()) * 10.0f;
        // Roll is the wrapped yaw change between entries 5 and 10, negated and scaled, so a 20
        // degree turn yields pose[2] = -30.
        float roll = class_3532.method_15393(top.comp_2917() - tail.comp_2917());
        pose[2] = -roll * rollScale;

        // Neck link i reads entry NECK - i, so link 0 reads entry 5 and link 4 reads entry 1,
        // moving toward the head at entry 0. Each angle is absolute relative to entry 6;
        // adjustModelBonesForRender later turns them into per-link differences.
        for (int i = 0; i < NECK; i++) {
            class_9871.class_9872 node = history.method_61485(NECK - i, partialTick);
            pose[NECK_YAW + i] = class_3532.method_15393(node.comp_2917() - bottom.comp_2917()) * rollScale;
            pose[NECK_PITCH + i] = offset(i, bottom, node, sitting, perched, distToEgg)
                    * pitchScale * 5.0f;
        }
        class_9871.class_9872 head = history.method_61485(0, partialTick);
        pose[HEAD_YAW] = class_3532.method_15393(head.comp_2917() - bottom.comp_2917());
        pose[HEAD_PITCH] = class_3532.method_15393(offset(6, bottom, head, sitting, perched, distToEgg))
                * pitchScale * 5.0f;

        // The tail is measured from entry 11, and tail link i reads entry 12 + i, so the twelve
        // links cover entries 12 through 23.
        class_9871.class_9872 base = history.method_61485(11, partialTick);
        for (int i = 0; i < TAIL; i++) {
            class_9871.class_9872 node = history.method_61485(TAIL + i, partialTick);
            pose[TAIL_YAW + i] = class_3532.method_15393(node.comp_2917() - base.comp_2917()) * rollScale;
            // Tail pitch uses the raw height difference rather than offset(), so it is not
            // flattened while perched or sitting.
            pose[TAIL_PITCH + i] = (float) (node.comp_2916() - base.comp_2916()) * pitchScale * 5.0f;
        }
        return pose;
    }

    /** Height difference between two history nodes; zero while perched or sitting, and for the head. */
    private static float offset(int i, class_9871.class_9872 origin, class_9871.class_9872 node,
                                boolean sitting, boolean perched, double distToEgg) {
        // While perched or sitting, the neck and head pitch are flat whatever the height
        // differences.
        if (perched || sitting) {
            return 0.0f;
        }
        // pose() passes 6 only for the head and 0 to 4 for the neck, so this branch affects the
        // head alone.
        if (i == 6) {
            return 0.0f;
        }
        return (float) (node.comp_2916() - origin.comp_2916());
    }

    /**
     * Replaces the default body rotation with the computed yaw and pitch; without a pose ticket,
     * the superclass rotation is used instead.
     */
    @Override
    protected void applyRotations(RenderPassInfo<class_10042> renderPassInfo,
                                  class_4587 poseStack, float nativeScale) {
        float[] pose = renderPassInfo.getGeckolibData(POSE);
        if (pose == null) {
            super.applyRotations(renderPassInfo, poseStack, nativeScale);
            return;
        }
        // body yaw and pitch from the position history
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(-pose[0]));
        // Yaw is applied first, so the pitch tilts around the already-turned axis. The final shift
        // then moves the model one unit along its rotated Z axis.
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(pose[1]));
        poseStack.method_46416(0.0f, 0.0f, 1.0f);
    }

    // No death roll.
    protected float getDeathMaxRotation(GeoRenderState renderState) {
        return 0.0f;
    }

    /**
     * Adds the pose angles on top of the rotation each bone already has, converted from degrees to
     * radians; ifPresent skips any bone name the model lacks.
     */
    public void adjustModelBonesForRender(RenderPassInfo<class_10042> renderPassInfo, BoneSnapshots snapshots) {
        float[] pose = renderPassInfo.getGeckolibData(POSE);
        if (pose == null) {
            return;
        }
        // body roll
        snapshots.ifPresent("body", b -> b.setRotZ(b.getRotZ() + pose[2] * (float) (Math.PI / 180.0)));

        // each link gets its angle relative to the previous one
        float prevYaw = 0.0f;
        // Bones are nested, so each link receives its angle minus the previous link's: neck yaws
        // of 3, 6 and 9 become bends of 3, 3 and 3. The head continues from the last neck link.
        float prevPitch = 0.0f;
        for (int i = 0; i < NECK; i++) {
            float y = pose[NECK_YAW + i];
            float p = pose[NECK_PITCH + i];
            bend("neck" + (i + 1), y - prevYaw, p - prevPitch, snapshots);
            prevYaw = y;
            prevPitch = p;
        }
        bend("head", pose[HEAD_YAW] - prevYaw, pose[HEAD_PITCH] - prevPitch, snapshots);

        // The tail chain restarts its differences from zero instead of continuing from the head.
        prevYaw = 0.0f;
        prevPitch = 0.0f;
        for (int i = 0; i < TAIL; i++) {
            float y = pose[TAIL_YAW + i];
            // Tail pitch is negated before differencing, so a tail entry above entry 11 bends the
            // opposite way from a neck link with the same height difference.
            float p = -pose[TAIL_PITCH + i];
            bend("tail" + (i + 1), y - prevYaw, p - prevPitch, snapshots);
            prevYaw = y;
            prevPitch = p;
        }
    }

    /**
     * Yaw is subtracted from the bone's Y rotation and pitch is added to its X rotation, both in
     * radians.
     */
    private static void bend(String bone, float yawDeg, float pitchDeg, BoneSnapshots snapshots) {
        snapshots.ifPresent(bone, snap -> {
            snap.setRotY(snap.getRotY() - yawDeg * (float) (Math.PI / 180.0));
            snap.setRotX(snap.getRotX() + pitchDeg * (float) (Math.PI / 180.0));
        });
    }

    /**
     * Draws the beam, if one was stored, from the stored offset with AGE and the packed light,
     * then hands off to the superclass.
     */
    @Override
    public void postRenderPass(RenderPassInfo<class_10042> renderPassInfo, class_11659 renderTasks) {
        class_4587 poseStack = renderPassInfo.poseStack();
        float deathTime = renderPassInfo.getOrDefaultGeckolibData(DEATH_TIME, 0.0f);

        // crystal healing beam
        float[] pose = renderPassInfo.getGeckolibData(POSE);
        class_243 beam = renderPassInfo.getGeckolibData(BEAM);
        if (beam != null) {
            class_895.method_3917((float) beam.field_1352, (float) beam.field_1351, (float) beam.field_1350,
                    renderPassInfo.getOrDefaultGeckolibData(AGE, 0.0f), poseStack, renderTasks, renderPassInfo.packedLight());
        }

        super.postRenderPass(renderPassInfo, renderTasks);
    }
}
