// Stand-in for Minecraft's BlockState: only the members that the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** A state as {"Name": block id, "Properties": {name: value}}, as the game writes it. */
    public static final com.mojang.serialization.Codec<BlockState> CODEC = net.minecraft.nbt.CompoundTag.CODEC.xmap(
            t -> net.minecraft.nbt.NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK, t),
            net.minecraft.nbt.NbtUtils::writeBlockState);

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override protected BlockState asState() {
        return this;
    }
}
