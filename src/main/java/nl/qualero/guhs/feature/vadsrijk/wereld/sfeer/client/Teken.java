/*
 * Builds and draws the position-color quad buffers used by the atmosphere effects. A caller opens
 * a buffer with begin(), fills it with quad and halo using colors made by kleur, then hands it to
 * klaar, which builds the mesh and draws it right away. The GLOED pipeline has to be registered
 * through pipelines during the pipeline registration event before klaar can draw with it. begin()
 * takes its buffer from the single Tesselator instance, so SfeerWereld finishes each buffer with
 * klaar before it opens the next one.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.ARGB;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.SkyDraw;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Tekengereedschap voor de sfeer-effecten: een gloed-pipeline, het opbouwen en
 * tekenen van buffers, en hulpjes voor vlakken en kleuren.
 */
final class Teken {

    private Teken() {}

    /**
     * Gloed: dieptetest aan maar niet schrijven, lichtkracht-mengwijze en beide
     * kanten tekenen.
     */
    static final RenderPipeline GLOED = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(Guhs.id("pipeline/vr_sfeer_gloed"))
            .withVertexShader("core/position_color").withFragmentShader("core/position_color")
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();

    static void pipelines(RegisterRenderPipelinesEvent e) {
        e.registerPipeline(GLOED);
    }

    static BufferBuilder begin() {
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    /**
     * Setting gloed picks the additive GLOED pipeline and clearing it picks the debug-quad
     * pipeline; mv places the camera-relative vertices.
     */
    static void klaar(String label, BufferBuilder b, boolean gloed, Matrix4fc mv) {
        MeshData mesh = b.build();
        // Een lege buffer levert geen mesh op.
        if (mesh == null) return;
        SkyDraw.drawNow(label, gloed ? GLOED : RenderPipelines.DEBUG_QUADS, mesh, null,
                SkyDraw.white(1.0F), mv);
    }

    /** Een vierhoek met een eigen kleur per hoek. */
    static void quad(BufferBuilder b, Vector3f v0, Vector3f v1, Vector3f v2, Vector3f v3,
                     int c0, int c1, int c2, int c3) {
        b.addVertex(v0.x, v0.y, v0.z).setColor(c0);
        b.addVertex(v1.x, v1.y, v1.z).setColor(c1);
        b.addVertex(v2.x, v2.y, v2.z).setColor(c2);
        b.addVertex(v3.x, v3.y, v3.z).setColor(c3);
    }

    /** Een halo rond een punt: volle kleur in het midden, doorzichtig aan de rand. */
    static void halo(BufferBuilder b, float x, float y, float z, float r, int kleur,
                     Vector3f rechts, Vector3f op) {
        // The same color with zero alpha, used on the rim so that each wedge fades outward from
        // the centre.
        int weg = ARGB.color(0, ARGB.red(kleur), ARGB.green(kleur), ARGB.blue(kleur));
        int n = 8;
        float px = x + rechts.x * r, py = y + rechts.y * r, pz = z + rechts.z * r;
        // Eight wedges around the centre; the rim point moves 45 degrees per step, and i = n lands
        // back on angle 2π, which closes the circle where p started.
        for (int i = 1; i <= n; i++) {
            double a = Math.PI * 2 * i / n;
            float cs = (float) Math.cos(a) * r, sn = (float) Math.sin(a) * r;
            float qx = x + rechts.x * cs + op.x * sn;
            float qy = y + rechts.y * cs + op.y * sn;
            float qz = z + rechts.z * cs + op.z * sn;
            // The centre is added twice so that each four-vertex quad collapses into a triangle.
            b.addVertex(x, y, z).setColor(kleur);
            b.addVertex(x, y, z).setColor(kleur);
            b.addVertex(px, py, pz).setColor(weg);
            b.addVertex(qx, qy, qz).setColor(weg);
            // The end of this wedge becomes the start of the next one, so neighbouring wedges
            // share an edge and leave no gaps.
            px = qx;
            py = qy;
            pz = qz;
        }
    }

    /**
     * Only alpha is clamped to 0..1, so an overdriven a such as 1.3 becomes fully opaque; r, g and
     * bl are passed through unchanged.
     */
    static int kleur(float a, float r, float g, float bl) {
        return ARGB.colorFromFloat(Math.max(0, Math.min(1, a)), r, g, bl);
    }
}
