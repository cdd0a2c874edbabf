// Stand-in for Minecraft's ClampedNormalFloat: only the members that the mod calls.
package net.minecraft.util.valueproviders;

public class ClampedNormalFloat {
}
