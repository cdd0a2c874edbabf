// Stand-in for Minecraft's ColoredFallingBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class ColoredFallingBlock extends FallingBlock {
    protected final net.minecraft.util.ColorRGBA dustColor;

    public ColoredFallingBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        // The game's class has no constructor without a colour; this one sets a fixed dust colour.
        this(new net.minecraft.util.ColorRGBA(-8356741), properties);
    }

    public ColoredFallingBlock(net.minecraft.util.ColorRGBA dustColor, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.dustColor = dustColor;
    }
}
