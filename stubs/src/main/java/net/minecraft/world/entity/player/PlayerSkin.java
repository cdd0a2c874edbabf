// Stand-in for Minecraft's PlayerSkin: only the members that the mod calls.
package net.minecraft.world.entity.player;

public class PlayerSkin {
}
