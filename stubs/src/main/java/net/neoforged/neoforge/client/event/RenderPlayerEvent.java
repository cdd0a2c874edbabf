// Stand-in for NeoForge's RenderPlayerEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

/** Fired around drawing a player; the stand-in client draws nothing, so it is never fired. */
public abstract class RenderPlayerEvent<T extends net.minecraft.client.renderer.entity.state.AvatarRenderState> extends net.neoforged.bus.api.Event {
    private final T renderState;
    private final com.mojang.blaze3d.vertex.PoseStack poseStack;
    private final net.minecraft.client.renderer.SubmitNodeCollector collector;
    private final float partialTick;

    protected RenderPlayerEvent(T renderState, com.mojang.blaze3d.vertex.PoseStack poseStack,
                                net.minecraft.client.renderer.SubmitNodeCollector collector, float partialTick) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.collector = collector;
        this.partialTick = partialTick;
    }

    public T getRenderState() { return renderState; }
    public com.mojang.blaze3d.vertex.PoseStack getPoseStack() { return poseStack; }
    public net.minecraft.client.renderer.SubmitNodeCollector getSubmitNodeCollector() { return collector; }
    public float getPartialTick() { return partialTick; }

    /** After the player is drawn. */
    public static class Post<T extends net.minecraft.client.renderer.entity.state.AvatarRenderState> extends RenderPlayerEvent<T> {
        public Post(T renderState, com.mojang.blaze3d.vertex.PoseStack poseStack,
                    net.minecraft.client.renderer.SubmitNodeCollector collector, float partialTick) {
            super(renderState, poseStack, collector, partialTick);
        }
    }
}
