// Stand-in for Minecraft's FormattedCharSequence: only the members that the mod calls.
package net.minecraft.util;

public class FormattedCharSequence {
}
