// Stand-in for NeoForge's RenderLivingEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

/** A living entity is drawn. */
public abstract class RenderLivingEvent<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends net.neoforged.bus.api.Event {
    private final S renderState;
    private final PoseStack poseStack;

    /**
     * Only the render state and pose stack are kept; NeoForge's event also carries the renderer
     * and partial tick, so T and M go unused here.
     */
    protected RenderLivingEvent(S renderState, PoseStack poseStack) {
        this.renderState = renderState;
        this.poseStack = poseStack;
    }

    public S getRenderState() { return renderState; }

    public PoseStack getPoseStack() { return poseStack; }

    /** Before the entity; cancelling skips it. */
    public static class Pre<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
            extends RenderLivingEvent<T, S, M> implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(S renderState, PoseStack poseStack) { super(renderState, poseStack); }
    }

    /** After the entity. */
    public static class Post<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
            extends RenderLivingEvent<T, S, M> {
        public Post(S renderState, PoseStack poseStack) { super(renderState, poseStack); }
    }
}
