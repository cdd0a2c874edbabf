// Stand-in for Minecraft's IntegerProperty: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends net.minecraft.world.level.block.state.properties.Property<Integer> {
}
