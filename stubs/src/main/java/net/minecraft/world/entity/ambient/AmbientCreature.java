// Stand-in for Minecraft's AmbientCreature: only the members that the mod calls.
package net.minecraft.world.entity.ambient;

public class AmbientCreature extends net.minecraft.world.entity.Mob {
}
