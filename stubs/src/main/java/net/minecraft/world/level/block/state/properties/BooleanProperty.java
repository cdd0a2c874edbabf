// Stand-in for Minecraft's BooleanProperty: only the members that the mod calls.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends net.minecraft.world.level.block.state.properties.Property<Boolean> {
}
