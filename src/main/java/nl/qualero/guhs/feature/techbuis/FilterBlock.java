/*
 * A block with a FilterBlockEntity that opens a FilterMenu on its nine slots when used with an
 * empty hand. The menu opens only on the server, and only when the block entity at the position is
 * a filter. The client then builds its own FilterMenu from the registered menu type.
 */
package nl.qualero.guhs.feature.techbuis;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Het filterstuk van de techbuis; klikken opent de filtervakken. */
public class FilterBlock extends Block implements EntityBlock {

    public FilterBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FilterBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client nothing opens, but SUCCESS is returned on both sides so the click counts
        // as handled.
        if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof FilterBlockEntity filter) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new FilterMenu(TechbuisFeature.FILTER_MENU.get(), id, inventory, filter),
                    Component.translatable("block.guhs.techbuis_filter")));
        }
        return InteractionResult.SUCCESS;
    }
}
