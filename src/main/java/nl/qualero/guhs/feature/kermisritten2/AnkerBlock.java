/*
 * Provides a configurable anchor block for rides: the constructor takes a factory for an
 * AnkerBlockEntity and a supplier of that entity's block entity type. newBlockEntity calls the
 * factory. getTicker gives the server, and only for the matching type, a ticker that calls rit on
 * the anchor every tick. The type is supplied lazily, so the block can be built before the type
 * has been registered.
 */
package nl.qualero.guhs.feature.kermisritten2;

import com.mojang.serialization.MapCodec;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.block.NaarPlaatserEntityBlock;

// Het ankerblok van een kermisrit: het draagt de kijkrichting en een AnkerBlockEntity die
// elke servertick de rit draait.
public class AnkerBlock extends NaarPlaatserEntityBlock {

    private final BlockEntityType.BlockEntitySupplier<? extends AnkerBlockEntity> maak;
    /**
     * This is resolved only inside getTicker, after registration, so the supplier can be handed in
     * while the type does not exist yet.
     */
    private final Supplier<BlockEntityType<?>> soort;
    private final MapCodec<AnkerBlock> codec;

    public AnkerBlock(BlockBehaviour.Properties properties,
                      BlockEntityType.BlockEntitySupplier<? extends AnkerBlockEntity> maak,
                      Supplier<BlockEntityType<?>> soort) {
        super(properties);
        this.maak = maak;
        this.soort = soort;
        // The codec captures maak and soort because simpleCodec only rebuilds a block from its
        // properties.
        this.codec = simpleCodec(p -> new AnkerBlock(p, maak, soort));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return maak.create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server runs the ride, and only for this block's own block entity type.
        if (level.isClientSide() || type != soort.get()) return null;
        // The lambda checks the entity and level types again, because the generic ticker signature
        // does not guarantee either one.
        return (l, p, s, be) -> {
            if (be instanceof AnkerBlockEntity anker && l instanceof ServerLevel server) {
                anker.rit(server);
            }
        };
    }
}
