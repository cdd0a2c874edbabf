/*
 * Draws sagging cables from a mast to the masts linked to it. extractRenderState keeps only links
 * to masts with a larger packed position and stores each far hanging point relative to this block.
 * submit sends all of them in one custom-geometry batch, with the copper or the pink texture
 * depending on the on-flag. kabel splits each cable into segments along a parabola, and quad and
 * punt write each segment's two crossed bands as double-sided quads. The bounding box spans every
 * linked mast, so the cables are still drawn when this mast is off screen.
 */
package nl.qualero.guhs.feature.vksurvival.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vksurvival.MastBlock;
import nl.qualero.guhs.feature.vksurvival.VkKnoopBlock;

import org.joml.Matrix4f;

/** De kabels tussen de masten, licht doorhangend. */
public class MastRenderer implements BlockEntityRenderer<MastBlock.Kern, MastRenderer.State> {

    private static final Identifier KOPER = Guhs.id("textures/entity/vk_kabel.png");
    private static final Identifier ROZE = Guhs.id("textures/entity/vk_kabel_aan.png");
    /** Ophangpunt van de kabel binnen het mastblok. */
    private static final Vec3 OOG = new Vec3(0.5, 0.92, 0.5);

    /**
     * naar holds cable end points in this block's local coordinates, already shifted by OOG.
     */
    public static class State extends BlockEntityRenderState {
        final List<Vec3> naar = new ArrayList<>();
        boolean aan;
    }

    public MastRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MastBlock.Kern be, State state, float partialTick, Vec3 camera,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, camera, breakProgress);
        BlockState bs = be.getBlockState();
        state.aan = bs.hasProperty(VkKnoopBlock.AAN) && bs.getValue(VkKnoopBlock.AAN);
        // The list is final and filled by appending, so it must be emptied first or cables from
        // earlier frames would pile up.
        state.naar.clear();
        BlockPos hier = be.getBlockPos();
        for (BlockPos p : be.kabels()) {
            // Een kabel staat bij beide masten in de lijst; alleen de mast met de kleinste
            // positie tekent hem, zodat hij niet dubbel getekend wordt.
            if (p.asLong() > hier.asLong()) {
                // Example: this mast at (0,64,0) and the other at (3,65,0) give (3,1,0) + OOG =
                // (3.5, 1.92, 0.5).
                state.naar.add(Vec3.atLowerCornerOf(p.subtract(hier)).add(OOG));
            }
        }
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector c, CameraRenderState camera) {
        // No cable is owned by this mast, so no geometry is submitted.
        if (s.naar.isEmpty()) {
            return;
        }
        // A live cable glows at full brightness; otherwise it takes the world light at the mast.
        int licht = s.aan ? 0xF000F0 : s.lightCoords;
        // One submission covers all cables; the callback receives the pose and the vertex consumer
        // to write into.
        c.submitCustomGeometry(pose, RenderTypes.entityCutout(s.aan ? ROZE : KOPER), (last, vc) -> {
            for (Vec3 b : s.naar) {
                kabel(OOG, b, vc, last, licht);
            }
        });
    }

    /** Eén kabel als twee gekruiste banden, horizontaal en verticaal, die in een parabool
     *  doorhangt. */
    private static void kabel(Vec3 a, Vec3 b, VertexConsumer vc, PoseStack.Pose last, int licht) {
        Matrix4f m = last.pose();
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Nearly coinciding end points draw nothing.
        if (len < 0.1) {
            return;
        }
        // The drop 4·zak·f·(1−f) is zero at both ends and equals zak at the midpoint; e.g. a
        // 10-block cable sags 0.4 blocks.
        double zak = 0.03 * len + 0.1;
        // Horizontaal haaks op de kabel; bij een verticale kabel een vaste richting.
        Vec3 zij = new Vec3(-d.z, 0, d.x);
        // A half-width of 0.04 makes each band 0.08 blocks wide.
        zij = zij.lengthSqr() < 1e-6 ? new Vec3(0.04, 0, 0) : zij.normalize().scale(0.04);
        Vec3 op = new Vec3(0, 0.04, 0);

        // At least 8 segments and one per 1.5 blocks beyond that; e.g. a length of 15 gives 10 and
        // a length of 12 gives 8.
        int n = Math.max(8, (int) Math.ceil(len / 1.5));
        for (int k = 0; k < n; k++) {
            double f0 = (double) k / n, f1 = (double) (k + 1) / n;
            // pa and pb are the start and end of segment k on the sagging curve.
            Vec3 pa = a.add(d.scale(f0)).subtract(0, 4 * zak * f0 * (1 - f0), 0);
            Vec3 pb = a.add(d.scale(f1)).subtract(0, 4 * zak * f1 * (1 - f1), 0);
            // Horizontale band.
            quad(vc, m, last, pa.add(zij), pa.subtract(zij), pb.subtract(zij), pb.add(zij), 0f, 1f, licht);
            // Verticale band.
            quad(vc, m, last, pa.add(op), pa.subtract(op), pb.subtract(op), pb.add(op), 0f, 1f, licht);
        }
    }

    /** Vier punten in beide draairichtingen, zodat het vlak van twee kanten zichtbaar is. */
    private static void quad(VertexConsumer vc, Matrix4f m, PoseStack.Pose last,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float u1, int licht) {
        // u runs 0 to 1 along each segment and v across the band, so the texture repeats once per
        // segment.
        punt(vc, m, last, a, u0, 0f, licht);
        punt(vc, m, last, b, u0, 1f, licht);
        punt(vc, m, last, c, u1, 1f, licht);
        punt(vc, m, last, d, u1, 0f, licht);
        punt(vc, m, last, d, u1, 0f, licht);
        punt(vc, m, last, c, u1, 1f, licht);
        punt(vc, m, last, b, u0, 1f, licht);
        punt(vc, m, last, a, u0, 0f, licht);
    }

    private static void punt(VertexConsumer vc, Matrix4f m, PoseStack.Pose last, Vec3 p, float u, float v, int licht) {
        // Every vertex gets an upward normal, whatever the orientation of its band.
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(licht)
                .setNormal(last, 0f, 1f, 0f);
    }

    @Override
    public AABB getRenderBoundingBox(MastBlock.Kern be) {
        // The union of this block and every linked mast's block, plus a 1.5-block margin.
        AABB box = new AABB(be.getBlockPos());
        for (BlockPos p : be.kabels()) {
            box = box.minmax(new AABB(p));
        }
        return box.inflate(1.5);
    }

    /**
     * Returns 128 as the view distance for these cables.
     */
    public int getViewDistance() {
        return 128;
    }
}
