// Stand-in for Minecraft's AmphibiousPathNavigation: only the members that the mod calls.
package net.minecraft.world.entity.ai.navigation;

public class AmphibiousPathNavigation {
}
