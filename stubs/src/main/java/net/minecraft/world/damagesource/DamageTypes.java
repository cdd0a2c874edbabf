// Stand-in for Minecraft's DamageTypes: only the members that the mod calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
