// Stand-in for Minecraft's Language: only the members that the mod calls.
package net.minecraft.locale;

public class Language {
}
