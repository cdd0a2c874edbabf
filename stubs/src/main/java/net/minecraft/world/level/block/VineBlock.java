// Stand-in for Minecraft's VineBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class VineBlock extends net.minecraft.world.level.block.Block {
    public VineBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
    /** The property for the vine on this face. */
    public static net.minecraft.world.level.block.state.properties.BooleanProperty getPropertyForFace(net.minecraft.core.Direction face) {
        // Unlike the game's vine block, this stub declares no state properties, so its states
        // carry none of the face properties.
        return PipeBlock.PROPERTY_BY_DIRECTION.get(face);
    }
}
