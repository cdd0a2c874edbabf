// Stand-in for Minecraft's RenderPipeline: only the members that the mod calls.
package com.mojang.blaze3d.pipeline;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/**
 * A named way of drawing: shaders, blending, depth, culling and vertex format. The console host
 * compiles and draws nothing, so a pipeline only carries what it was built with.
 */
public class RenderPipeline {
    private final Identifier location;
    private final String vertexShader;
    private final String fragmentShader;
    @Nullable
    private final ColorTargetState colorTargetState;
    @Nullable
    private final DepthStencilState depthStencilState;
    private final boolean cull;
    @Nullable
    private final VertexFormat vertexFormat;
    @Nullable
    private final VertexFormat.Mode vertexFormatMode;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.colorTargetState = b.colorTargetState;
        this.depthStencilState = b.depthStencilState;
        this.cull = b.cull;
        this.vertexFormat = b.vertexFormat;
        this.vertexFormatMode = b.vertexFormatMode;
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.from(s.builder);
        return b;
    }

    public Identifier getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** Shared settings that pipelines start from. */
    public static final class Snippet {
        private final Builder builder;

        Snippet(Builder builder) {
            this.builder = builder;
        }
    }

    public static final class Builder {
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;
        private boolean cull = true;
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode;

        private void from(Builder o) {
            if (o.location != null) location = o.location;
            if (o.vertexShader != null) vertexShader = o.vertexShader;
            if (o.fragmentShader != null) fragmentShader = o.fragmentShader;
            if (o.colorTargetState != null) colorTargetState = o.colorTargetState;
            if (o.depthStencilState != null) depthStencilState = o.depthStencilState;
            // Cull is always copied here, so a snippet listed later turns cull back on even if it
            // never set it; the game's snippets pass cull on only when it was set.
            cull = o.cull;
            if (o.vertexFormat != null) {
                vertexFormat = o.vertexFormat;
                vertexFormatMode = o.vertexFormatMode;
            }
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withLocation(String location) {
            return withLocation(Identifier.withDefaultNamespace(location));
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.from(this);
            return new Snippet(copy);
        }

        public RenderPipeline build() {
            // Only the location is required here; the game's build also refuses a pipeline with no
            // vertex shader, fragment shader or vertex format.
            if (location == null) throw new IllegalStateException("A render pipeline needs a location");
            return new RenderPipeline(this);
        }
    }
}
