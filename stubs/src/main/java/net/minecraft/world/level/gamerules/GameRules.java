// Stand-in for Minecraft's GameRules: only the members that the mod calls.
package net.minecraft.world.level.gamerules;

public class GameRules {
}
