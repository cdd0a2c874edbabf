/*
 * Holds the habitat blocks as nested classes. Bord and its subclass Terrarium create a
 * VerblijfsbordBlockEntity, set its species and owner on placement, and open either the
 * family-picking screen or the board screen on a click. Bus creates an OoievaarsbusBlockEntity,
 * records its placer as owner and as the delivery address in Ooievaar.Bussen, and opens its nine
 * slots only to that owner. Speeltje is a plain block with a shape passed in from outside.
 */
package nl.qualero.guhs.feature.safari.verblijf;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * De blokken van het safariverblijf: het verblijfsbord, het terrarium, de ooievaarsbus en de
 * speeltjes. Het weten zit in de block entities; de blokken geven klikken en plaatsen door.
 */
public final class VerblijfBlokken {

    /**
     * Only a holder for the nested classes; it is never instantiated.
     */
    private VerblijfBlokken() {
    }

    /** Het verblijfsbord: plaatsen zet de soort uit het item, een klik opent het bord. */
    public static class Bord extends BaseEntityBlock {
        public static final MapCodec<Bord> CODEC = simpleCodec(Bord::new);

        /**
         * A 12 by 12 pixel column, two pixels in from each side, one block high.
         */
        private static final VoxelShape VORM = Block.box(2, 0, 2, 14, 16, 14);

        public Bord(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        /** Het type van de block entity van dit blok. */
        protected BlockEntityType<VerblijfsbordBlockEntity> type() {
            // Terrarium overrides this one hook, so newBlockEntity and getTicker in Bord also
            // serve the terrarium, with its own block entity type.
            return VerblijfFeature.BORD_BE.get();
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // The type from type() creates the entity, so a Terrarium gets a TERRARIUM_BE entity
            // without its own newBlockEntity.
            return type().create(pos, state);
        }

        @Override
        public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                BlockEntityType<T> type) {
            // Only the server runs the board; the family, the border and the stork live there.
            return level.isClientSide() ? null : createTickerHelper(type, type(), VerblijfsbordBlockEntity::tick);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // The board is drawn by its geo model, not by a block model.
            return RenderShape.INVISIBLE;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            // The species comes from the item; the placer becomes the owner.
            String soort = VerblijfsbordItem.soort(stack);
            // Runs only on the server, only when the item carries a non-empty species, and only
            // when the entity at pos really is a board. A board placed from an item without a
            // species gets no species here.
            if (level instanceof ServerLevel server && !soort.isEmpty()
                    && server.getBlockEntity(pos) instanceof VerblijfsbordBlockEntity be) {
                // A placer that is not a server player, or no placer at all, is passed as null.
                be.plaats(server, placer instanceof ServerPlayer p ? p : null, soort);
            }
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            // Does nothing on the client or when the block entity is missing, yet still returns
            // SUCCESS below.
            if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof VerblijfsbordBlockEntity be) {
                // A fresh board asks its owner for the family first; anyone else sees the board as it is.
                if (!be.soort().isEmpty() && !be.familieGekozen() && be.magBewerken(p)) {
                    // Chosen only when the board has a species, no family has been picked, and
                    // this player may edit it. In all other cases the plain board opens.
                    VerblijfPayloads.openSamenstellen(p, be);
                } else {
                    VerblijfPayloads.open(p, be);
                }
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** Het terrarium: een bord in een glazen bak, met de dieren erin. */
    public static class Terrarium extends Bord {
        public static final MapCodec<Terrarium> CODEC = simpleCodec(Terrarium::new);

        /**
         * A box over the full 16 by 16 floor, 14 pixels high.
         */
        private static final VoxelShape VORM = Block.box(0, 0, 0, 16, 14, 16);

        public Terrarium(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected BlockEntityType<VerblijfsbordBlockEntity> type() {
            // Swaps in the terrarium's own block entity type. The ticker, placement and click
            // logic from Bord stay unchanged.
            return VerblijfFeature.TERRARIUM_BE.get();
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }
    }

    /** De ooievaarsbus: negen vakken voor de pakketten van de ooievaar, van wie hem neerzet. */
    public static class Bus extends BaseEntityBlock {
        public static final MapCodec<Bus> CODEC = simpleCodec(Bus::new);

        /**
         * A 10 by 10 pixel column, three pixels in from each side.
         */
        private static final VoxelShape VORM = Block.box(3, 0, 3, 13, 16, 13);

        public Bus(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Always creates the bus entity directly, with no type hook as in Bord.
            return new OoievaarsbusBlockEntity(pos, state);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return VORM;
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            // The placer owns the bus, and it becomes the one address for their deliveries.
            if (level instanceof ServerLevel server && placer instanceof ServerPlayer p
                    && server.getBlockEntity(pos) instanceof OoievaarsbusBlockEntity be) {
                String naam = p.getGameProfile().name();
                be.zetEigenaar(p.getUUID(), naam);
                // Records this position and dimension under the player's UUID in Ooievaar.Bussen,
                // for the server as a whole.
                Ooievaar.Bussen.get(server.getServer()).zet(p.getUUID(), naam, server.dimension(), pos);
            }
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                BlockHitResult hit) {
            if (player instanceof ServerPlayer p && level.getBlockEntity(pos) instanceof OoievaarsbusBlockEntity be) {
                // Only the owner empties their own bus.
                if (be.eigenaar() != null && !be.eigenaar().equals(p.getUUID())) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.niet_jouw", be.eigenaarNaam())
                            .withStyle(ChatFormatting.RED));
                    // CONSUME ends the click for a non-owner without opening the menu.
                    return InteractionResult.CONSUME;
                }
                p.openMenu(new SimpleMenuProvider((id, inventory, speler) ->
                        new ChestMenu(MenuType.GENERIC_9x1, id, inventory, be.inhoud(), 1), state.getBlock().getName()));
            }
            return InteractionResult.SUCCESS;
        }
    }

    /** Een speeltje voor de dieren; de vorm komt van het register. */
    public static class Speeltje extends Block {
        /**
         * Set once by the caller and returned for every state, so one class serves toys of
         * different shapes.
         */
        private final VoxelShape vorm;

        public Speeltje(BlockBehaviour.Properties properties, VoxelShape vorm) {
            super(properties);
            this.vorm = vorm;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return vorm;
        }
    }
}
