// Stand-in for Minecraft's SlotDisplayContext: only the members that the mod calls.
package net.minecraft.world.item.crafting.display;

public class SlotDisplayContext {
    /** What a slot display may look things up in: the level. */
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.level.Level> LEVEL =
            new net.minecraft.util.context.ContextKey<>(net.minecraft.resources.Identifier.withDefaultNamespace("level"));

    public static net.minecraft.util.context.ContextMap fromLevel(net.minecraft.world.level.Level level) {
        // The map holds only the level here; the game's fromLevel also puts in the fuel values and
        // the registries that slot displays resolve against.
        return new net.minecraft.util.context.ContextMap.Builder().withParameter(LEVEL, level).create();
    }
}
