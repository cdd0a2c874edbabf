// Stand-in for Minecraft's Variant: only the members that the mod calls.
package net.minecraft.world.entity.animal.equine;

public class Variant {
}
