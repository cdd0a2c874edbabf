// Stand-in for Minecraft's UniformInt: only the members that the mod calls.
package net.minecraft.util.valueproviders;

public class UniformInt {
}
