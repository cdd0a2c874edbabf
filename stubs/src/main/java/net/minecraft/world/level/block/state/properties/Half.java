// Stand-in for Minecraft's Half: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    ;
}
