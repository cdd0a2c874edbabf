// Stand-in for Minecraft's ResourceManagerTemplateSource: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem.loader;

/**
 * Empty here; the game's class loads templates from pack resources.
 */
public class ResourceManagerTemplateSource {
}
