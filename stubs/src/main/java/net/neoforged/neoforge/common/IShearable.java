// Stand-in for NeoForge's IShearable: only the members that the mod calls.
package net.neoforged.neoforge.common;

/** Something that shears can shear: a sheep, a pumpkin... */
public interface IShearable {
    /** Whether it can be sheared now; by default always. */
    default boolean isShearable(@javax.annotation.Nullable net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack item,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return true;
    }

    /** Shears it and gives what falls off; by default nothing. */
    default java.util.List<net.minecraft.world.item.ItemStack> onSheared(@javax.annotation.Nullable net.minecraft.world.entity.player.Player player,
            net.minecraft.world.item.ItemStack item, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return java.util.List.of();
    }

    /** Drops a shorn item: from the entity itself when it is one, else at the position. */
    default void spawnShearedDrop(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.world.item.ItemStack drop) {
        if (this instanceof net.minecraft.world.entity.Entity e) {
            e.spawnAtLocation(level, drop);
        } else {
            net.minecraft.world.level.block.Block.popResource(level, pos, drop);
        }
    }
}
