// Stand-in for Minecraft's Registries: only the members that the mod calls.
package net.minecraft.core.registries;

public class Registries {
}
