// Stand-in for Minecraft's RenderSetup: only the members that the mod calls.
package net.minecraft.client.renderer.rendertype;

/** How a render type draws: its pipeline, and whether it sorts on upload. */
public class RenderSetup {
    private final com.mojang.blaze3d.pipeline.RenderPipeline pipeline;
    private final boolean sortOnUpload;

    private RenderSetup(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, boolean sortOnUpload) {
        this.pipeline = pipeline;
        this.sortOnUpload = sortOnUpload;
    }

    public com.mojang.blaze3d.pipeline.RenderPipeline pipeline() { return pipeline; }

    public static Builder builder(com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static class Builder {
        private final com.mojang.blaze3d.pipeline.RenderPipeline pipeline;
        private boolean sortOnUpload;

        private Builder(com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, sortOnUpload);
        }
    }
}
