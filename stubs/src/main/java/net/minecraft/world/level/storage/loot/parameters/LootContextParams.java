// Stand-in for Minecraft's LootContextParams: only the members that the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
