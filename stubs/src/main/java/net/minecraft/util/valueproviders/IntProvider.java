// Stand-in for Minecraft's IntProvider: only the members that the mod calls.
package net.minecraft.util.valueproviders;

public class IntProvider {
}
