// Stand-in for Minecraft's RenderPipelines: only the members that the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/** The game's own pipelines that the mod names, and the snippets that pipelines start from. */
public class RenderPipelines {
    /**
     * Both snippets are empty here; the game's carry the matrix (and fog) uniforms that pipelines
     * built from them use.
     */
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation("pipeline/gui_textured").withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS).build();
    public static final RenderPipeline DEBUG_QUADS = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation("pipeline/debug_quads").withVertexShader("core/position_color")
            .withFragmentShader("core/position_color").withCull(false)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS).build();
    public static final RenderPipeline CELESTIAL = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withLocation("pipeline/celestial").withVertexShader("core/position_tex")
            .withFragmentShader("core/position_tex")
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS).build();
    public static final RenderPipeline END_SKY = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withLocation("pipeline/end_sky").withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS).build();
}
