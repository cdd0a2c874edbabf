// Stand-in for Minecraft's VillagerModel: only the members that the mod calls.
package net.minecraft.client.model.npc;

public class VillagerModel {
}
