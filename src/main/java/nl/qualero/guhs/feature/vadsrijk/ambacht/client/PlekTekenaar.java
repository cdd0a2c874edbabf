/*
 * Draws see-through hive models at places from ClientPlekken.PLEKKEN that are of kind KORF, are
 * not real blocks and lie within 64 blocks of the camera; this runs in the stage after translucent
 * blocks. For each block state, the model quads are collected once from the model manager and kept
 * in QUADS until vergeet clears them. Each hive is scaled about the centre of its bottom face. Its
 * alpha follows level and ownership, and rare places pulse and are shifted towards gold. All quads
 * go into a single translucentMovingBlock buffer, which is flushed once at the end.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Tekent doorschijnende korven op plekken die niet echt in de wereld staan.
 */
public final class PlekTekenaar {
    private static final int LICHT = 0xF000F0;

    private PlekTekenaar() {}

    /**
     * maat is a uniform scale, and dy is added to the block's Y before scaling.
     */
    record Model(BlockState staat, float maat, float dy) {}

    /** Eigen plekken tonen een bijenkorf, andere een bijennest, op 0,7 maal de grootte. */
    static Model model(ClientPlekken.Plek p) {
        return new Model(
                (p.eigen() ? Blocks.BEEHIVE : Blocks.BEE_NEST).defaultBlockState(),
                0.7F, 0.0F);
    }

    /** Gecachte quads per blokstaat: index 0-5 per richting, 6 zonder richting. */
    private static final Map<BlockState, List<BakedQuad>[]>
            QUADS = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static List<BakedQuad>[] quads(
            BlockState s) {
        return QUADS.computeIfAbsent(s, st -> {
            // Slots 0 to 5 follow Direction ordinals, and slot 6 holds quads without a cull
            // direction; teken draws all seven, so the split does not change what is drawn.
            List<BakedQuad>[] uit = new List[7];
            for (int i = 0; i < 7; i++) uit[i] = new ArrayList<>();
            List<BlockStateModelPart> delen = new ArrayList<>();
            // A fixed seed makes the choice of random model variants the same on every call, so
            // the cached quads stay consistent.
            Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                    .get(st).collectParts(RandomSource.create(42L), delen);
            for (BlockStateModelPart deel : delen) {
                for (Direction d : Direction.values()) {
                    uit[d.ordinal()].addAll(deel.getQuads(d));
                }
                uit[6].addAll(deel.getQuads(null));
            }
            return uit;
        });
    }

    static void vergeet() { QUADS.clear(); }

    static void teken(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        List<ClientPlekken.Plek> lijst = ClientPlekken.PLEKKEN;
        if (mc.level == null || lijst.isEmpty()) return;
        // Positions are made relative to the camera by subtracting cam, as the pose stack expects.
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        // Game ticks plus the partial tick give a smooth time value for the pulse.
        float t = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // Alle korven in één doorschijnende batch.
        RenderType type =
                RenderTypes.translucentMovingBlock();
        VertexConsumer vc = buffers.getBuffer(type);
        Vector3f v = new Vector3f();

        for (ClientPlekken.Plek p : lijst) {
            // Alleen korven die niet echt in de wereld staan.
            if (p.echt() || p.soort() != NodeSoort.KORF) continue;
            BlockPos b = p.pos();
            // Squared distance is compared with 64², which is 4096, to avoid a square root.
            if (b.distToCenterSqr(cam) > 64.0 * 64.0) continue;
            Model m = model(p);

            // Zeldzame plekken pulseren; de doorzichtigheid hangt af van niveau en eigendom.
            float puls = p.zeldzaam() ? 0.75F + 0.25F * (float) Math.sin(t * 0.25F) : 1.0F;
            // Before the pulse, alpha is 102 when the level is too low, 140 for a place that is
            // not owned, and 242 for an owned place; a low-level rare place at the bottom of its
            // pulse gets 51.
            int alfa = (int) (255 * (!p.lvOk() ? 0.4F : !p.eigen() ? 0.55F : 0.95F) * puls);

            pose.pushPose();
            // Moves to the centre of the block's bottom face, scales there, and then shifts back
            // by half a unit. At maat 0.7 the model covers 0.15 to 0.85 in X and Z and 0 to 0.7 in
            // Y.
            pose.translate(b.getX() + 0.5 - cam.x, b.getY() + m.dy() - cam.y, b.getZ() + 0.5 - cam.z);
            pose.scale(m.maat(), m.maat(), m.maat());
            pose.translate(-0.5, 0.0, -0.5);

            Matrix4f mat = pose.last().pose();
            List<BakedQuad>[] q = quads(m.staat());
            for (int i = 0; i < 7; i++) {
                for (BakedQuad quad : q[i]) {
                    int kleur = 0xFFFFFF;
                    if (quad.materialInfo().isTinted()) {
                        BlockTintSource bron = mc.getBlockColors().getTintSource(m.staat(), quad.materialInfo().tintIndex());
                        // Only the RGB part of the tint is kept, so the alpha computed above
                        // decides transparency; quads without a tint source stay white.
                        if (bron != null) kleur = bron.colorInWorld(m.staat(), mc.level, b) & 0xFFFFFF;
                    }
                    // Zeldzame plekken worden goud gekleurd.
                    if (p.zeldzaam()) kleur = goud(kleur);
                    int argb = alfa << 24 | kleur;
                    Direction d = quad.direction();
                    for (int n = 0; n < 4; n++) {
                        // Vertices are transformed on the CPU because they are written straight
                        // into the buffer.
                        mat.transformPosition(quad.position(n), v);
                        long uv = quad.packedUV(n);
                        vc.addVertex(v.x, v.y, v.z, argb,
                                UVPair.unpackU(uv),
                                UVPair.unpackV(uv),
                                OverlayTexture.NO_OVERLAY,
                                LICHT, d.getStepX(), d.getStepY(), d.getStepZ());
                    }
                }
            }
            pose.popPose();
        }
        // Flushes only this render type, which draws all the hives collected in the loop.
        buffers.endBatch(type);
    }

    /** Verschuift een kleur naar goud: rood en groen omhoog, blauw omlaag. */
    private static int goud(int kleur) {
        int r = (kleur >> 16) & 0xFF, g = (kleur >> 8) & 0xFF, b = kleur & 0xFF;
        // Halves each channel and adds an offset to red and green while dividing blue by 3; for
        // example, white 255,255,255 becomes 255,227,85.
        return Math.min(255, r / 2 + 128) << 16 | Math.min(255, g / 2 + 100) << 8 | b / 3;
    }
}
