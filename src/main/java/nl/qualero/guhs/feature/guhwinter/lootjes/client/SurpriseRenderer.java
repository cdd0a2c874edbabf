/*
 * Draws a Surprise from its core block. mesh fetches or rebuilds the SurpriseMesh cached on the
 * block entity. extractRenderState copies that mesh, plus render states for its real block
 * entities, into a State. submit sends the baked layers as custom geometry and each block entity
 * through the normal dispatcher at its offset. Blocks that are not the core get a null mesh and
 * draw nothing, and the bounding box spans the whole 7x7x7 contents.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.guhwinter.lootjes.SurpriseBlokEntity;
import nl.qualero.guhs.feature.guhwinter.lootjes.SurpriseData;

/**
 * Rendert een Surprise: één gebakken mesh met alle blokken van de inhoud,
 * plus de echte block entities via hun eigen renderer.
 */
public class SurpriseRenderer implements BlockEntityRenderer<SurpriseBlokEntity, SurpriseRenderer.State> {

    /** Aantal ticks tussen twee controles van het licht rond de mesh. */
    private static final int LICHT_CHECK = 40;

    /**
     * Filled by extractRenderState, where extra and extraPlek are parallel lists, so entry i of
     * one belongs to entry i of the other.
     */
    public static class State extends BlockEntityRenderState {
        @Nullable SurpriseMesh mesh;
        // Echte block entities in de mesh, via hun gewone renderer op hun plek
        final List<BlockEntityRenderState> extra = new ArrayList<>();
        final List<float[]> extraPlek = new ArrayList<>();
    }

    public SurpriseRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /** De gebakken mesh voor deze Surprise; gebouwd of herbouwd waar nodig. */
    @Nullable
    static SurpriseMesh mesh(SurpriseBlokEntity be) {
        SurpriseData d = be.gift();
        BlockPos o = be.oorsprong();
        // With no gift, no origin or a non-client level this returns null, and submit then draws
        // nothing.
        if (d == null || o == null || !(be.getLevel() instanceof ClientLevel level)) return null;
        // Reuses a cached mesh only if it was baked for the current versie; otherwise it is
        // ignored and rebuilt below.
        SurpriseMesh m = be.mesh instanceof SurpriseMesh sm && sm.versie == be.versie ? sm : null;
        // Het licht is in de mesh ingebakken: geregeld controleren en bij
        // verandering opnieuw bouwen.
        long nu = level.getGameTime();
        // For example, a mesh checked at game time 1000 is next compared at 1040 or later, and a
        // rebuild keeps the already rotated inhoud of the old mesh.
        if (m != null && nu - m.gecontroleerd >= LICHT_CHECK) {
            m.gecontroleerd = nu;
            if (SurpriseMesh.lichtSom(level, o, m.inhoud) != m.lichtSom) {
                m = SurpriseMesh.bouw(level, o, m.inhoud, be.getBlockPos(), be.versie);
            }
        }
        if (m == null) {
            // A first bake reads the gift contents and rotates them by draai.
            m = SurpriseMesh.bouw(level, o, d.lees().gedraaid(be.draai()),
                be.getBlockPos(), be.versie);
        }
        // Stores the mesh back on the block entity so the next frame reuses it.
        be.mesh = m;
        return m;
    }

    @Override
    public void extractRenderState(SurpriseBlokEntity be, State state, float partialTickTime,
                                   Vec3 camPos, @Nullable ModelFeatureRenderer.CrumblingOverlay breaking) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTickTime, camPos, breaking);
        // Cleared first so that entries from an earlier extraction into the same State do not
        // remain.
        state.extra.clear();
        state.extraPlek.clear();
        // Alleen de kern tekent de mesh
        state.mesh = be.isKern() ? mesh(be) : null;
        if (state.mesh == null || state.mesh.extra.isEmpty()) return;
        BlockEntityRenderDispatcher dispatcher = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        for (SurpriseMesh.Extra e : state.mesh.extra) {
            // Only block entities that yield a render state are added, which keeps both lists the
            // same length.
            BlockEntityRenderState s = dispatcher.tryExtractRenderState(e.be(), partialTickTime, null);
            if (s != null) {
                state.extra.add(s);
                state.extraPlek.add(new float[]{e.dx(), e.dy(), e.dz()});
            }
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        SurpriseMesh m = state.mesh;
        if (m == null) return;
        for (int laag = 0; laag < 3; laag++) {
            if (!m.heeft(laag)) continue;
            // Copies laag into the final l because the lambda cannot capture the loop variable;
            // -1, -1 means no tint and the baked per-vertex light.
            final int l = laag;
            collector.submitCustomGeometry(poseStack, SurpriseMesh.type(laag),
                (p, vc) -> m.teken(p, vc, l, -1, -1));
        }
        if (state.extra.isEmpty()) return;
        // Echte block entities: elk via de gewone renderer van dat blok.
        BlockEntityRenderDispatcher dispatcher = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        for (int i = 0; i < state.extra.size(); i++) {
            float[] d = state.extraPlek.get(i);
            // Pushes and pops the offset per entity so the translations do not add up across
            // entities.
            poseStack.pushPose();
            poseStack.translate(d[0], d[1], d[2]);
            dispatcher.submit(state.extra.get(i), poseStack, collector, camera);
            poseStack.popPose();
        }
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(SurpriseBlokEntity be) {
        // De hele inhoud van 7x7x7 blokken vanaf de oorsprong
        BlockPos o = be.oorsprong();
        // Without an origin only the block's own cell is used. For example, origin (10, 64, -3)
        // gives a box from (10, 64, -3) to (17, 71, 4).
        if (o == null) return new AABB(be.getBlockPos());
        return new AABB(o.getX(), o.getY(), o.getZ(),
            o.getX() + 7, o.getY() + 7, o.getZ() + 7);
    }
}
