// Stand-in for Minecraft's DropExperienceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DropExperienceBlock extends net.minecraft.world.level.block.Block {
    /**
     * This value is never read here, whereas the game's block drops this much experience when
     * mined.
     */
    private final net.minecraft.util.valueproviders.IntProvider xpRange;

    public DropExperienceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(net.minecraft.util.valueproviders.ConstantInt.ZERO, properties);
    }

    public DropExperienceBlock(net.minecraft.util.valueproviders.IntProvider xpRange,
            net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }
}
