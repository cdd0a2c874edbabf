/*
 * A facing block with an open-lid state, whose block entity holds the box's slots. Clicking on the
 * server opens a SchuildoosMenu over that block entity. Placing an item that has container
 * contents copies them into the slots. Breaking packs the slots into one dropped item and empties
 * the block entity before the normal break goes on, so the item and the block entity together
 * carry the contents along.
 */
package nl.qualero.guhs.feature.einde2.mikas;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.NaarPlaatserBlock;

/**
 * De schuildoos: een doos met 27 vakken en een deksel ({@link #OPEN}) die naar een zijkant kijkt.
 * Gebroken valt hij als één item met zijn inhoud erin (ook in creative); neergezet komt de inhoud
 * terug waar hij stond.
 */
public class SchuildoosBlock extends NaarPlaatserBlock implements EntityBlock {
    public static final MapCodec<SchuildoosBlock> CODEC = simpleCodec(SchuildoosBlock::new);
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public SchuildoosBlock(Properties properties) {
        super(properties);
        // New boxes face north with the lid closed. The block entity changes the lid state when a
        // viewer opens or leaves the menu.
        registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH).setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(OPEN);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SchuildoosBlockEntity(pos, state);
    }

    /** Klikken opent de doos. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server builds the menu. The client returns SUCCESS without opening anything,
        // and the screen arrives from the server.
        if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof SchuildoosBlockEntity doos) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new SchuildoosMenu(id, inventory, doos),
                    Component.translatable("block.guhs.schuildoos")));
        }
        return InteractionResult.SUCCESS;
    }

    /** De inhoud van het item komt terug in de vakken. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // No container component means a fresh, empty box. Otherwise the stacks are copied into
        // the slots and the block entity is marked changed so they get saved.
        ItemContainerContents inhoud = stack.get(DataComponents.CONTAINER);
        if (inhoud != null && level.getBlockEntity(pos) instanceof SchuildoosBlockEntity doos) {
            inhoud.copyInto(doos.items());
            doos.setChanged();
        }
    }

    /** Breken: één schuildoos-item met de inhoud erin, en er valt niets los. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // This runs before the block is removed and in every game mode, so breaking in creative
        // also drops the box.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof SchuildoosBlockEntity doos) {
            ItemStack item = new ItemStack(E2MikasFeature.SCHUILDOOS_ITEM.get());
            // An empty box drops a plain item with no container component.
            if (!doos.isEmpty()) {
                // Each slot is copied, so the item's contents share no stacks with the slots that
                // are cleared next. Example: a stack of 12 in slot 3 becomes a separate stack of
                // 12 at index 3 of the item.
                NonNullList<ItemStack> kopie = NonNullList.withSize(SchuildoosBlockEntity.VAKKEN, ItemStack.EMPTY);
                for (int i = 0; i < SchuildoosBlockEntity.VAKKEN; i++) kopie.set(i, doos.getItem(i).copy());
                item.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(kopie));
            }
            // Clearing before the parent call leaves nothing in the block entity to spill when the
            // block goes.
            doos.clearContent();
            // Dropped at the block centre with the normal pickup delay.
            ItemEntity e = new ItemEntity(server, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, item);
            e.setDefaultPickUpDelay();
            server.addFreshEntity(e);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
