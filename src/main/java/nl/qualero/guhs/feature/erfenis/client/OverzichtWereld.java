/*
 * Draws a world-space overlay for the overview during a level render stage: a border around a
 * square at ground height, an optional grid and the filled or outlined boxes that the current
 * OverzichtScherm supplies. teken is the entry point and does nothing unless the overview is
 * active and a screen exists. All geometry goes into one debugQuads buffer as loose quads built by
 * vlak and quad. The pose is shifted by minus the camera position, so world coordinates can be
 * passed in directly, and the batch is flushed at the end.
 */
package nl.qualero.guhs.feature.erfenis.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * De wereld-kant van het bestuursoverzicht: een rand op de grond, een raster en doosjes, over de
 * wereld getekend na de doorzichtige blokken.
 */
public final class OverzichtWereld {

    /**
     * Corners are world coordinates; vul is the fill colour, rand the edge colour and dikte the
     * edge thickness, all colours as ARGB. teken skips the fill or the edges when that colour's
     * alpha byte is zero.
     */
    record Doos(double x0, double y0, double z0, double x1, double y1, double z1, int vul, int rand, float dikte) {}

    private OverzichtWereld() {
    }

    static void teken(RenderLevelStageEvent event) {
        OverzichtScherm s = OverzichtScherm.huidig();
        if (!Overzicht.actief() || s == null) {
            return;
        }
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Alles hieronder bestaat uit losse vlakken, getekend met debugQuads.
        VertexConsumer vc = buffers.getBuffer(RenderTypes.debugQuads());

        pose.pushPose();
        // The translation turns world positions into camera-relative ones; the push/pop pair keeps
        // it from leaking to other renderers.
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f m = pose.last().pose();

        BlockPos o = Overzicht.oorsprong();
        // The surface is lifted 0.02 above the ground height so it lies just over the block tops
        // rather than in them.
        double gy = Overzicht.grondY() + 0.02;
        // The square covers 104 blocks from the origin along +x and +z; rand gets d = 0.12, so its
        // strips are 0.24 wide.
        int breed = 104;
        // De rand om het plakkaat.
        rand(vc, m, o.getX(), gy, o.getZ(), o.getX() + breed, gy, o.getZ() + breed, -1863287628, 0.12F);

        if (s.toontRaster()) {
            // Only interior lines i = 1..103 are drawn, each 0.04 wide; the outer edges are
            // covered by the border. Every eighth line (8, 16, … 96) takes the other colour.
            for (int i = 1; i < breed; i++) {
                int kleur = i % 8 == 0 ? 1358954495 : 654311423;
                vlak(vc, m, o.getX() + i - 0.02, gy, o.getZ(), o.getX() + i + 0.02, gy, o.getZ() + breed, kleur);
                vlak(vc, m, o.getX(), gy, o.getZ() + i - 0.02, o.getX() + breed, gy, o.getZ() + i + 0.02, kleur);
            }
        }

        for (Doos d : s.dozen()) {
            // The unsigned shift yields the alpha byte even for negative ints, so only fully
            // transparent colours are skipped.
            if (d.vul() >>> 24 != 0) {
                doos(vc, m, d.x0(), d.y0(), d.z0(), d.x1(), d.y1(), d.z1(), d.vul());
            }
            if (d.rand() >>> 24 != 0) {
                randen(vc, m, d.x0(), d.y0(), d.z0(), d.x1(), d.y1(), d.z1(), d.rand(), d.dikte());
            }
        }

        pose.popPose();
        // Flushes the quads now, within this render stage.
        buffers.endBatch(RenderTypes.debugQuads());
    }

    /** Een horizontaal vlak op hoogte y. */
    private static void vlak(VertexConsumer vc, Matrix4f m, double x0, double y, double z0, double x1, double y1, double z1, int argb) {
        // Corner order x0z0, x0z1, x1z1, x1z0 walks the rectangle's edge, forming one quad; only y
        // is used for height.
        vc.addVertex(m, (float) x0, (float) y, (float) z0).setColor(argb);
        vc.addVertex(m, (float) x0, (float) y, (float) z1).setColor(argb);
        vc.addVertex(m, (float) x1, (float) y, (float) z1).setColor(argb);
        vc.addVertex(m, (float) x1, (float) y, (float) z0).setColor(argb);
    }

    /** De lijst rondom het plakkaat, met dikte 2d. */
    private static void rand(VertexConsumer vc, Matrix4f m, double x0, double y, double z0, double x1, double y1, double z1, int argb, float d) {
        // vier smalle strips
        vlak(vc, m, x0 - d, y, z0 - d, x1 + d, y, z0 + d, argb);
        vlak(vc, m, x0 - d, y, z1 - d, x1 + d, y, z1 + d, argb);
        // The side strips stop d short of each end, so the corner squares, already covered by the
        // full-width strips, are not drawn twice.
        vlak(vc, m, x0 - d, y, z0 + d, x0 + d, y, z1 - d, argb);
        vlak(vc, m, x1 - d, y, z0 + d, x1 + d, y, z1 - d, argb);
    }

    /** Een volle doos uit zes vlakken. */
    static void doos(VertexConsumer vc, Matrix4f m, double x0, double y0, double z0, double x1, double y1, double z1, int argb) {
        float a = (float) x0;
        float b = (float) y0;
        float c = (float) z0;
        float d = (float) x1;
        float e = (float) y1;
        float f = (float) z1;
        quad(vc, m, argb, a, e, c, a, e, f, d, e, f, d, e, c); // boven
        quad(vc, m, argb, a, b, c, d, b, c, d, b, f, a, b, f); // onder
        quad(vc, m, argb, a, b, c, a, e, c, d, e, c, d, b, c); // achter
        quad(vc, m, argb, a, b, f, d, b, f, d, e, f, a, e, f); // voor
        quad(vc, m, argb, a, b, c, a, b, f, a, e, f, a, e, c); // links
        quad(vc, m, argb, d, b, c, d, e, c, d, e, f, d, b, f); // rechts
    }

    /** De ribben van een doos, elk als smalle doos met dikte t. */
    static void randen(VertexConsumer vc, Matrix4f m, double x0, double y0, double z0, double x1, double y1, double z1, int argb, float t) {
        // h is half the thickness, so each edge is centred on the box edge: with t = 0.1 an edge
        // at x0 spans x0 - 0.05 to x0 + 0.05.
        double h = t / 2.0F;
        for (double y : new double[]{y0, y1}) {
            // de vier liggende ribben, onder en boven
            doos(vc, m, x0 - h, y - h, z0 - h, x1 + h, y + h, z0 + h, argb);
            doos(vc, m, x0 - h, y - h, z1 - h, x1 + h, y + h, z1 + h, argb);
            doos(vc, m, x0 - h, y - h, z0 + h, x0 + h, y + h, z1 - h, argb);
            doos(vc, m, x1 - h, y - h, z0 + h, x1 + h, y + h, z1 - h, argb);
        }
        // The four upright edges run from y0 + h to y1 - h so they meet the horizontal edges
        // without overlap; twelve edge boxes in all.
        for (double[] p : new double[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z1}}) {
            doos(vc, m, p[0] - h, y0 + h, p[1] - h, p[0] + h, y1 - h, p[1] + h, argb);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m, int argb, float... p) {
        // p must hold at least 12 floats, the x, y, z of four vertices.
        for (int i = 0; i < 12; i += 3) {
            vc.addVertex(m, p[i], p[i + 1], p[i + 2]).setColor(argb);
        }
    }
}
