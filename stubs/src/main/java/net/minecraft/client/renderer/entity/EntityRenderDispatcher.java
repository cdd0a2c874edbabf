// Stand-in for Minecraft's EntityRenderDispatcher: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Turns entities into render states; the console host draws nothing. */
public class EntityRenderDispatcher {
    /** The entity's render state for this frame: where it is, how old and whether it is seen. */
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        // A base state is filled directly, without the entity's own renderer, so fields of
        // renderer-specific states stay unset.
        EntityRenderState state = new EntityRenderState();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.partialTick = partialTick;
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        return state;
    }

    /** Hands a render state over to be drawn at the given offset; the console host draws nothing. */
    public void submit(EntityRenderState state, net.minecraft.client.renderer.state.level.CameraRenderState camera,
            double x, double y, double z, com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.SubmitNodeCollector collector) {
    }
}
