// Stand-in for Minecraft's ButtonBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class ButtonBlock extends net.minecraft.world.level.block.Block {
    public ButtonBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public ButtonBlock(net.minecraft.world.level.block.state.properties.BlockSetType type, int ticksToStayPressed, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        this(properties);
    }
}
