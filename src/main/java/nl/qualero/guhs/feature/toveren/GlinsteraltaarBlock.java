/*
 * A block that opens GlinsteraltaarMenu when clicked and measures its own power from nearby
 * blocks. Power counts KNUFFELBOEKENKAST blocks on a fixed ring of offsets around the altar. A
 * case only counts when the block halfway between it and the altar is air. The menu reads kracht
 * through the ContainerLevelAccess it is given.
 */
package nl.qualero.guhs.feature.toveren;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Het glinsteraltaar: een tovertafel die alleen knuffelboekenkasten als kracht telt.
 */
public class GlinsteraltaarBlock extends Block implements EntityBlock {

    /** De plekken rond het altaar (twee blokken ver, op altaarhoogte en één hoger) waar een kast telt. */
    public static final List<BlockPos> KAST_PLEKKEN = BlockPos.betweenClosedStream(
                    new BlockPos(-2, 0, -2), new BlockPos(2, 1, 2))
            .filter(p -> Math.abs(p.getX()) == 2 || Math.abs(p.getZ()) == 2)
            .map(BlockPos::immutable)
            .toList();

    public GlinsteraltaarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Telt de knuffelboekenkasten op de kastplekken waar niets massiefs tussen kast en altaar staat. */
    public static int kracht(Level level, BlockPos pos) {
        int kracht = 0;
        for (BlockPos o : KAST_PLEKKEN) {
            // Integer division truncates toward zero, so the checked midpoint is the inner-ring
            // block between the case and the altar. For example, (2,0,1) checks (1,0,0) and
            // (-2,1,-2) checks (-1,1,-1). The midpoint must be air, so any block there, even a
            // non-solid one, stops that case from counting.
            if (level.getBlockState(pos.offset(o)).is(ToverenFeature.KNUFFELBOEKENKAST.get())
                    && level.getBlockState(pos.offset(o.getX() / 2, o.getY(), o.getZ() / 2)).isAir()) {
                kracht++;
            }
        }
        return kracht;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each altar gets a GlinsteraltaarBlockEntity.
        return new GlinsteraltaarBlockEntity(pos, state);
    }

    /** Klikken opent het altaar, zoals een tovertafel. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened only on the server. The client still returns SUCCESS, so the click
        // counts as handled.
        if (level instanceof ServerLevel) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new GlinsteraltaarMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.guhs.glinsteraltaar")));
        }
        return InteractionResult.SUCCESS;
    }
}
