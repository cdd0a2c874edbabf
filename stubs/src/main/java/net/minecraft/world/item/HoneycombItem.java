// Stand-in for Minecraft's HoneycombItem: only the members that the mod calls.
package net.minecraft.world.item;

public class HoneycombItem extends Item {
    /**
     * The waxed form of each block. It comes from data (the waxables data map); the stand-in loads no
     * data, so the table starts empty and nothing waxes unless a pair is put in.
     */
    public static final java.util.Map<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.Block> WAXED_BY_BLOCK =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** The state waxed, with its properties kept. */
    public static java.util.Optional<net.minecraft.world.level.block.state.BlockState> getWaxed(net.minecraft.world.level.block.state.BlockState state) {
        return java.util.Optional.ofNullable(WAXED_BY_BLOCK.get(state.getBlock())).map(b -> b.withPropertiesOf(state));
    }

    public HoneycombItem(Item.Properties properties) {
        super(properties);
    }
}
