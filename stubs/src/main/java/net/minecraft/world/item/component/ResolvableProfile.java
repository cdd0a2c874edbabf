// Stand-in for Minecraft's ResolvableProfile: only the members that the mod calls.
package net.minecraft.world.item.component;

public class ResolvableProfile {
}
