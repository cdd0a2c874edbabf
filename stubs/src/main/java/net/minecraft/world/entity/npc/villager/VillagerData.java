// Stand-in for Minecraft's VillagerData: only the members that the mod calls.
package net.minecraft.world.entity.npc.villager;

public class VillagerData {
}
