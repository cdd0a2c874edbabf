// Stand-in for Minecraft's PlayerModelType: only the members that the mod calls.
package net.minecraft.world.entity.player;

public class PlayerModelType {
}
