// Stand-in for Minecraft's Enemy: only the members that the mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
