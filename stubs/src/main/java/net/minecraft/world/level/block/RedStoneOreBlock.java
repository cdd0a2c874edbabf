// Stand-in for Minecraft's RedStoneOreBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class RedStoneOreBlock extends net.minecraft.world.level.block.Block {
    /**
     * This stub never adds LIT to its states, unlike the game's ore.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;

    public RedStoneOreBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
