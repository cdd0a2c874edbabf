// Stand-in for Minecraft's VillagerRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

import javax.annotation.Nullable;

import net.minecraft.world.entity.npc.villager.VillagerData;

/** The render state of a villager: its type, profession and level, and whether it is unhappy. */
public class VillagerRenderState extends LivingEntityRenderState {
    @Nullable
    public VillagerData villagerData;
    public boolean isUnhappy;
}
