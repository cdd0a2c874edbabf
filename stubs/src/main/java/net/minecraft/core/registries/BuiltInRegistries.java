// Stand-in for Minecraft's BuiltInRegistries: only the members that the mod calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
