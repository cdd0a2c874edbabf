// Stand-in for Minecraft's ItemFrame: only the members that the mod calls.
package net.minecraft.world.entity.decoration;

public class ItemFrame extends net.minecraft.world.entity.decoration.HangingEntity {
}
