// Stand-in for Minecraft's EntityAnchorArgument: only the members that the mod calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET, EYES
    }
}
