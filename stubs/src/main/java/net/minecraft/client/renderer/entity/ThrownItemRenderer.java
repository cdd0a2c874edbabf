// Stand-in for Minecraft's ThrownItemRenderer: only the members that the mod calls. Draws a
// thrown entity as its item; the console host draws nothing.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity>
        extends EntityRenderer<T, net.minecraft.client.renderer.entity.state.EntityRenderState> {
    /**
     * Stored but never read here, while Minecraft scales the item by it and lights it fully when
     * fullBright is set.
     */
    private final float scale;
    private final boolean fullBright;

    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
        this.scale = scale;
        this.fullBright = fullBright;
    }

    public ThrownItemRenderer(EntityRendererProvider.Context context) {
        this(context, 1.0F, false);
    }

    @Override
    public net.minecraft.client.renderer.entity.state.EntityRenderState createRenderState() {
        return new net.minecraft.client.renderer.entity.state.EntityRenderState();
    }
}
