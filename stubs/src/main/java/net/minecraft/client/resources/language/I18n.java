// Stand-in for Minecraft's I18n: only the members that the mod calls.
package net.minecraft.client.resources.language;

public class I18n {
}
