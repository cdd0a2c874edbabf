// Stand-in for Minecraft's VillagerType: only the members that the mod calls.
package net.minecraft.world.entity.npc.villager;

public class VillagerType {
}
