// Stand-in for Minecraft's RegistryAccess: only the members that the mod calls.
package net.minecraft.core;

public class RegistryAccess {
}
