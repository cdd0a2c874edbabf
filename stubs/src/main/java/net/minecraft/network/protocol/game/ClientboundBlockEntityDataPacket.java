// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: only the members that the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket extends net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final net.minecraft.core.BlockPos pos;
    private final net.minecraft.world.level.block.entity.BlockEntityType<?> type;
    private final net.minecraft.nbt.CompoundTag tag;

    private ClientboundBlockEntityDataPacket(net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.entity.BlockEntityType<?> type, net.minecraft.nbt.CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    /** The block entity's update tag, as the client would receive it. */
    public static ClientboundBlockEntityDataPacket create(net.minecraft.world.level.block.entity.BlockEntity be) {
        // With no level, this passes null registries instead of failing, unlike Minecraft, which
        // reads the level's registry access directly.
        net.minecraft.core.HolderLookup.Provider registries = be.getLevel() == null ? null : be.getLevel().registryAccess();
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), be.getUpdateTag(registries));
    }

    public net.minecraft.core.BlockPos getPos() { return pos; }

    public net.minecraft.world.level.block.entity.BlockEntityType<?> getType() { return type; }

    public net.minecraft.nbt.CompoundTag getTag() { return tag; }
}
