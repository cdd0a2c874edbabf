// Stand-in for Minecraft's ConstantInt: only the members that the mod calls.
package net.minecraft.util.valueproviders;

public class ConstantInt {
}
