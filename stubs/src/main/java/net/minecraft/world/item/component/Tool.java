// Stand-in for Minecraft's Tool: only the members that the mod calls.
package net.minecraft.world.item.component;

/** How an item mines: rules per block set, a default speed, and the damage per mined block. */
public record Tool(java.util.List<Tool.Rule> rules, float defaultMiningSpeed, int damagePerBlock, boolean canDestroyBlocksInCreative) {
    public record Rule(net.minecraft.core.HolderSet<net.minecraft.world.level.block.Block> blocks,
            java.util.Optional<Float> speed, java.util.Optional<Boolean> correctForDrops) {
        public static Rule minesAndDrops(net.minecraft.core.HolderSet<net.minecraft.world.level.block.Block> blocks, float speed) {
            return new Rule(blocks, java.util.Optional.of(speed), java.util.Optional.of(true));
        }

        public static Rule deniesDrops(net.minecraft.core.HolderSet<net.minecraft.world.level.block.Block> blocks) {
            return new Rule(blocks, java.util.Optional.empty(), java.util.Optional.of(false));
        }

        public static Rule overrideSpeed(net.minecraft.core.HolderSet<net.minecraft.world.level.block.Block> blocks, float speed) {
            return new Rule(blocks, java.util.Optional.of(speed), java.util.Optional.empty());
        }
    }
}
