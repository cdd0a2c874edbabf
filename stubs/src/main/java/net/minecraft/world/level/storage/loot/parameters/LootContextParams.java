// Stand-in for Minecraft's LootContextParams: only the members that the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

/**
 * Loot parameter keys, each named in the default minecraft namespace as the game names them, so
 * ORIGIN is minecraft:origin.
 */
public class LootContextParams {
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.entity.Entity> THIS_ENTITY = create("this_entity");
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.phys.Vec3> ORIGIN = create("origin");
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.damagesource.DamageSource> DAMAGE_SOURCE = create("damage_source");
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.level.block.entity.BlockEntity> BLOCK_ENTITY = create("block_entity");
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.level.block.state.BlockState> BLOCK_STATE = create("block_state");
    public static final net.minecraft.util.context.ContextKey<net.minecraft.world.item.ItemStack> TOOL = create("tool");
    private static <T> net.minecraft.util.context.ContextKey<T> create(String name) {
        return new net.minecraft.util.context.ContextKey<>(net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
}
