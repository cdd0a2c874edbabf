// Stand-in for Minecraft's DisplayRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

/** Draws display entities; the console host draws nothing. */
public abstract class DisplayRenderer<T extends net.minecraft.world.entity.Display, S extends net.minecraft.client.renderer.entity.state.EntityRenderState>
        extends EntityRenderer<T, S> {
    protected DisplayRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Draws a block display: the block state it shows. */
    public static class BlockDisplayRenderer
            extends DisplayRenderer<net.minecraft.world.entity.Display.BlockDisplay, net.minecraft.client.renderer.entity.state.EntityRenderState> {
        protected BlockDisplayRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public net.minecraft.client.renderer.entity.state.EntityRenderState createRenderState() {
            // A plain state here; Minecraft's block display renderer uses its own state type that
            // holds the block.
            return new net.minecraft.client.renderer.entity.state.EntityRenderState();
        }
    }
}
