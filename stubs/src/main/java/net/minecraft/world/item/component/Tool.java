// Stand-in for Minecraft's Tool: only the members that the mod calls.
package net.minecraft.world.item.component;

/** How an item mines: rules per block set, a default speed, and the damage per mined block. */
public record Tool(java.util.List<Tool.Rule> rules, float defaultMiningSpeed, int damagePerBlock, boolean canDestroyBlocksInCreative) {
    /** The speed of the first rule that names the block and a speed, else the default speed. */
    public float getMiningSpeed(net.minecraft.world.level.block.state.BlockState state) {
        for (Rule rule : rules)
            if (rule.speed().isPresent() && rule.blocks().holders().stream().anyMatch(state::is)) return rule.speed().get();
        return defaultMiningSpeed;
    }

    /** Whether mining drops the block: the first rule that names the block and says so; else not. */
    public boolean isCorrectForDrops(net.minecraft.world.level.block.state.BlockState state) {
        for (Rule rule : rules)
            if (rule.correctForDrops().isPresent() && rule.blocks().holders().stream().anyMatch(state::is)) return rule.correctForDrops().get();
        return false;
    }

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
