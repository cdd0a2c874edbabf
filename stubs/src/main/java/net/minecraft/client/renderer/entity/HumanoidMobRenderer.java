// Stand-in for Minecraft's HumanoidMobRenderer: only the members that the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.LivingEntity;

/** Renders a humanoid mob. */
public class HumanoidMobRenderer {
    /** Fills what every humanoid's render state holds (the console host keeps no held-item models). */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
            ItemModelResolver itemModelResolver) {
    }
}
