/*
 * Draws a standalone tram cabin entity. extractRenderState copies the facing, a wrapped time in
 * seconds and the driving flag into State. submit turns those into a Tekenaar, lets TramModel add
 * the cabin with its halo, then sends the collected geometry.
 */
package nl.qualero.guhs.feature.vadsrijk.contra.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.zone7.stad.TramCabine;

/**
 * Renderer voor de losse tramcabine, getekend via {@link TramModel}; zolang
 * hij rijdt wiebelt hij mee.
 */
public class TramCabineRenderer
        extends EntityRenderer<TramCabine, TramCabineRenderer.State> {
    public static class State extends EntityRenderState {
        float yaw;
        float t;

        boolean rijdt;
    }

    public TramCabineRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    protected AABB getBoundingBoxForCulling(TramCabine entity) {
        AABB base = entity.getBoundingBox();
        // Enlarges the culling box so the trolley and halo, which reach past the entity's own box,
        // are not culled too early.
        return base.inflate(3, 5, 3);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            TramCabine entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        float a = entity.hoek(partialTick);
        float deg = (float) java.lang.Math.toDegrees(a);
        // A negative richting turns the cabin 180 degrees so it faces its direction of travel.
        state.yaw = deg + (entity.richting() >= 0 ? 0 : 180);
        // Wrapping at 1728000 ticks keeps the value below 86400 seconds (1728000 / 20 ticks per
        // second).
        state.t = (entity.level().getGameTime() % 1728000
                + partialTick) / 20f;
        state.rijdt = entity.rijdt();
    }

    @Override
    public void submit(
            State state,
            PoseStack pose,
            SubmitNodeCollector collector,
            CameraRenderState camera) {
        // Must run before tekenCabine: it builds the cabine and trolley meshes, and a null mesh
        // would draw nothing.
        TramModel.zorgCabine();
        float afstand = (float) java.lang.Math.sqrt(state.distanceToCameraSq);
        // The yaw is negated because Tekenaar applies it with rotateY. Passing false starts at the
        // entity origin instead of the block centre (0.5, 0, 0.5).
        Tekenaar t = new Tekenaar(-state.yaw, state.lightCoords, afstand, false);
        // rijdt'ie: zacht heen en weer kantelen
        float wiebel = state.rijdt
                ? (float) java.lang.Math.sin(state.t * 1.7f) * 1.2f : 0;
        // A driving cabin tilts between -1.2 and 1.2 degrees about X, with a period of about 3.7
        // seconds (2π / 1.7).
        TramModel.tekenCabine(t, true, wiebel);
        t.verstuur(pose, collector);
        super.submit(state, pose, collector, camera);
    }
}
