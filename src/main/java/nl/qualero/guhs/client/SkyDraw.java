/*
 * Builds two sky render pipelines and offers static helpers that take a mesh, a pipeline, an
 * optional texture, a colour and a model-view matrix to draw a piece of sky. A fixed mesh goes
 * through upload once, and the returned buffer is passed to draw each frame. drawNow does both
 * steps for a mesh that lives for one frame. Both pipelines pass every depth test and write no
 * depth, so pieces land in the order they are drawn.
 */
package nl.qualero.guhs.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

import nl.qualero.guhs.Guhs;

/**
 * Tekent losse stukken lucht: een mesh in een pipeline, met een textuur (of zonder), een
 * kleur en een modelview-matrix. Vaste meshes gaan eenmalig naar de GPU ({@link #upload}) en
 * worden daarna met {@link #draw} getekend; een mesh van één beeld met {@link #drawNow}.
 */
public final class SkyDraw {
    /** Getextuurde hemellichamen die doorschijnend over de lucht vallen. */
    public static final RenderPipeline CELESTIAL_TRANSLUCENT = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Guhs.id("pipeline/sky_celestial_translucent"))
            .withVertexShader("core/position_tex_color").withFragmentShader("core/position_tex_color")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();
    /** Gekleurde punten en vlakken zonder textuur die licht optellen, zoals sterren. */
    public static final RenderPipeline COLOURED_STARS = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
            .withLocation(Guhs.id("pipeline/sky_coloured_stars"))
            .withVertexShader("core/position_color").withFragmentShader("core/position_color")
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();

    /**
     * Only static members are used, so no instance is made.
     */
    private SkyDraw() {}

    /** De textuur met dit id. */
    public static AbstractTexture texture(Identifier id) {
        // Asks the running client's texture manager for the id on every call; nothing is cached
        // here.
        return Minecraft.getInstance().getTextureManager().getTexture(id);
    }

    /** Wit met deze doorzichtigheid. */
    public static Vector4f white(float alpha) {
        // Returns a new vector on each call, so a caller may change it without touching anyone
        // else's colour.
        return new Vector4f(1f, 1f, 1f, alpha);
    }

    /** Zet een mesh eenmalig op de GPU; de mesh zelf wordt gesloten. */
    public static GpuBuffer upload(String label, MeshData mesh) {
        // The try-with-resources closes the mesh on every exit, also when building the buffer
        // throws, so the caller must not use the mesh after this call.
        try (mesh) {
            return new GpuBuffer();
        }
    }

    /** Tekent een mesh van dit beeld en sluit hem. */
    public static void drawNow(String label, RenderPipeline pipeline, MeshData mesh, @Nullable AbstractTexture texture,
            Vector4fc colour, Matrix4fc modelView) {
        // Index count and mode are read before upload because upload closes the mesh, after which
        // its draw state is not to be read.
        int indices = mesh.drawState().indexCount();
        VertexFormat.Mode mode = mesh.drawState().mode();
        // Each call uploads a new buffer, so this path costs one upload per frame, unlike one
        // upload followed by repeated draw calls.
        draw(label, pipeline, upload(label, mesh), mode, indices, texture, colour, modelView);
    }

    /**
     * Tekent {@code indices} indices van een geüploade mesh. De stand-in van het spel heeft geen GPU,
     * dus hier wordt niets getekend.
     */
    public static void draw(String label, RenderPipeline pipeline, GpuBuffer vertices, VertexFormat.Mode mode, int indices,
            @Nullable AbstractTexture texture, Vector4fc colour, Matrix4fc modelView) {
    }
}
