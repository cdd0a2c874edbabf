/*
 * Draws every ghost block in the world as a see-through copy of its block model, then a progress
 * bar above each builder with Status 1. ClientSpoken supplies both lists; teken handles the blocks
 * and then calls balken. Each block state's baked quads are cached by face in QUADS until vergeet
 * clears them. Alpha pulses over time, blocks that belong to this player are more opaque than
 * others, and out-of-range blocks are tinted red.
 */
package nl.qualero.guhs.feature.bouwhulp.client;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Tekent de spookblokken in de wereld als doorzichtige blokken
 * ({@link RenderTypes#translucentMovingBlock()}), met de tint uit de wereld,
 * en een voortgangsbalk boven elke bouwer die bezig is.
 */
public final class SpookTekenaar {

    /**
     * Base opacity for this player's ghosts and for other players' ghosts, before the pulse is
     * applied.
     */
    private static final float EIGEN = 0.50F;
    private static final float ANDER = 0.26F;

    /** Volle helderheid. */
    private static final int LICHT = 0xF000F0;

    /**
     * Cache of each block state's quads: index 0–5 holds the faces by Direction ordinal, and index
     * 6 holds quads with no cull face.
     */
    private static final Map<BlockState, List<BakedQuad>[]> QUADS = new HashMap<>();

    /**
     * Clears the cache so the next draw collects quads again from the current model manager.
     */
    static void vergeet() {
        QUADS.clear();
    }

    @SuppressWarnings("unchecked")
    private static List<BakedQuad>[] quads(BlockState s) {
        // A fixed seed of 42 makes random-variant models always give the same variant, so the
        // cached quads stay consistent across frames.
        return QUADS.computeIfAbsent(s, st -> {
            List<BakedQuad>[] uit = new List[7];
            for (int i = 0; i < 7; i++) uit[i] = new ArrayList<>();
            List<BlockStateModelPart> delen = new ArrayList<>();
            // Vaste seed, zodat het model elke keer dezelfde variant geeft.
            Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(st)
                    .collectParts(RandomSource.create(42L), delen);
            for (BlockStateModelPart deel : delen) {
                for (Direction d : Direction.values()) {
                    uit[d.ordinal()].addAll(deel.getQuads(d));
                }
                // Quads with no cull face go into slot 6, which teken draws regardless of the face
                // mask.
                uit[6].addAll(deel.getQuads(null));
            }
            return uit;
        });
    }

    static void teken(RenderLevelStageEvent.AfterTranslucentBlocks e) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is nothing to tint against or time by.
        if (mc.level == null) return;
        Vec3 cam = e.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = e.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float t = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Pulse factor between 0.7 and 1.0; at 0.12 radians per tick it repeats about every 52
        // ticks.
        float puls = 0.85F + 0.15F * (float) Math.sin(t * 0.12F);

        List<ClientSpoken.Teken> lijst = ClientSpoken.teken();
        if (!lijst.isEmpty()) {
        RenderType type = RenderTypes.translucentMovingBlock();
        VertexConsumer vc = buffers.getBuffer(type);
        Vector3f v = new Vector3f();

        for (ClientSpoken.Teken k : lijst) {
            BlockPos p = k.pos();
            pose.pushPose();
            // Positions are relative to the camera, so the model's 0–1 coordinates land on the
            // block.
            pose.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);
            // Overlapping ghosts are scaled up by 0.6% around the block centre so their faces sit
            // just outside a block in the same space.
            if (k.overlapt()) {
                pose.translate(0.5, 0.5, 0.5);
                pose.scale(1.006F, 1.006F, 1.006F);
                pose.translate(-0.5, -0.5, -0.5);
            }
            Matrix4f m = pose.last().pose();
            // For this player's ghost at full pulse, 255 × 0.50 × 1.0 gives 127. For another
            // player's ghost at pulse 0.85, 255 × 0.26 × 0.85 gives 56.
            int alfa = (int) (255 * (k.eigen() ? EIGEN : ANDER) * puls);
            // Buiten bereik: minder doorzichtig, en rood gekleurd.
            if (k.buiten()) alfa = Math.min(255, alfa + 40);

            List<BakedQuad>[] q = quads(k.staat());
            for (int i = 0; i < 7; i++) {
                // Bit i of vlakken enables the face with Direction ordinal i, so hidden faces can
                // be skipped.
                if (i < 6 && (k.vlakken() & (1 << i)) == 0) continue;
                for (BakedQuad quad : q[i]) {
                    // De tint (gras, loof, water) komt uit de wereld.
                    int kleur = 0xFFFFFF;
                    // Only tinted quads query a tint source; untinted quads and those without a
                    // source stay white.
                    if (quad.materialInfo().isTinted()) {
                        BlockTintSource bron = mc.getBlockColors()
                                .getTintSource(k.staat(), quad.materialInfo().tintIndex());
                        if (bron != null) kleur = bron.colorInWorld(k.staat(), mc.level, p) & 0xFFFFFF;
                    }
                    if (k.buiten()) kleur = rood(kleur);
                    // Alpha goes in the top byte, and the tint colour is masked to 24 bits.
                    int argb = (alfa << 24) | kleur;
                    Direction d = quad.direction();
                    for (int n = 0; n < 4; n++) {
                        // Each corner is moved through the pose matrix; the normal comes straight
                        // from the quad's direction, and light is fixed at full brightness.
                        m.transformPosition(quad.position(n), v);
                        long uv = quad.packedUV(n);
                        vc.addVertex(v.x, v.y, v.z, argb, UVPair.unpackU(uv), UVPair.unpackV(uv),
                                OverlayTexture.NO_OVERLAY, LICHT, d.getStepX(), d.getStepY(), d.getStepZ());
                    }
                }
            }
            pose.popPose();
        }
        // The translucent batch is flushed here, before the bars take their own buffer.
        buffers.endBatch(type);
        }

        balken(pose, buffers, cam);
    }

    /** Kleurt een kleur roodachtig. */
    private static int rood(int kleur) {
        // The red channel becomes 140 plus half of itself, capped at 255, while green and blue
        // drop to 30%; white becomes 255, 76, 76.
        int r = (kleur >> 16) & 0xFF;
        int g = (kleur >> 8) & 0xFF;
        int b = kleur & 0xFF;
        return Math.min(255, 140 + r / 2) << 16 | (g * 3 / 10) << 8 | (b * 3 / 10);
    }

    /** Per bouwer die bezig is een balkje met de voortgang. */
    private static void balken(PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 cam) {
        boolean iets = false;
        Minecraft mc = Minecraft.getInstance();
        for (ClientSpoken.Spook s : ClientSpoken.alle()) {
            BlockPos keet = s.bouwer();
            // Skips ghosts without a builder position, with a Status other than 1, or more than 48
            // blocks from the camera.
            if (keet == null || s.status() != 1 || !keet.closerToCenterThan(cam, 48)) continue;
            // Zero total work gives an empty bar instead of dividing by zero.
            float deel = s.gedaan() + s.rest() <= 0 ? 0
                    : (float) s.gedaan() / (s.gedaan() + s.rest());

            VertexConsumer vc = buffers.getBuffer(RenderTypes.debugQuads());
            pose.pushPose();
            // The bar floats 3.6 blocks above the builder block's centre.
            pose.translate(keet.getX() + 0.5 - cam.x, keet.getY() + 3.6 - cam.y, keet.getZ() + 0.5 - cam.z);
            // Applying the camera rotation turns the bar to face the viewer.
            pose.mulPose(mc.gameRenderer.getMainCamera().rotation());
            Matrix4f m = pose.last().pose();
            float w = 1.2F;
            float h = 0.12F;
            // Three layers at increasing depth: a dark edge 0.04 wider on every side, the
            // background, then the fill. With deel 0.25, the fill's right edge is at −1.2 + 2.4 ×
            // 0.25 = −0.6.
            rechthoek(vc, m, -w - 0.04F, -h - 0.04F, w + 0.04F, h + 0.04F, -0.01F, 0xC0402030);
            rechthoek(vc, m, -w, -h, w, h, 0.0F, 0xE0FFF0DC);
            rechthoek(vc, m, -w, -h, -w + 2 * w * deel, h, 0.01F, 0xF0F07CB4);
            pose.popPose();
            iets = true;
        }
        // The debug-quad batch is only flushed when at least one bar was drawn.
        if (iets) buffers.endBatch(RenderTypes.debugQuads());
    }

    private static void rechthoek(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float z, int argb) {
        // The first four corners wind one way; the next four repeat them in reverse so the quad
        // also shows from behind.
        vc.addVertex(m, x0, y0, z).setColor(argb);
        vc.addVertex(m, x1, y0, z).setColor(argb);
        vc.addVertex(m, x1, y1, z).setColor(argb);
        vc.addVertex(m, x0, y1, z).setColor(argb);
        // ook achterwaarts: het balkje moet ook van achteren zichtbaar blijven
        vc.addVertex(m, x0, y1, z).setColor(argb);
        vc.addVertex(m, x1, y1, z).setColor(argb);
        vc.addVertex(m, x1, y0, z).setColor(argb);
        vc.addVertex(m, x0, y0, z).setColor(argb);
    }

    private SpookTekenaar() {
    }
}
