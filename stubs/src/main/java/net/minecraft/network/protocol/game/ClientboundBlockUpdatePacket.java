// Stand-in for Minecraft's ClientboundBlockUpdatePacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Tells a client which state one block has. */
public class ClientboundBlockUpdatePacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
        this.pos = pos.immutable();
        this.blockState = blockState;
    }

    public BlockPos getPos() { return pos; }
    public BlockState getBlockState() { return blockState; }

    /** The block as the level has it now. */
    public ClientboundBlockUpdatePacket(net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        this(pos, level.getBlockState(pos));
    }
}
