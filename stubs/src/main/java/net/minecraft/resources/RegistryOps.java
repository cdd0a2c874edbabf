// Stand-in for Minecraft's RegistryOps: only the members that the mod calls.
package net.minecraft.resources;

public class RegistryOps<T> {
}
