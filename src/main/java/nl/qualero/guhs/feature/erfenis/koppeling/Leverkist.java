/*
 * Defines an owned delivery chest. The block creates the block entity, gives it an owner when a
 * player places it or first opens it, and opens a LeverkistMenu. Whenever the block entity gets an
 * owner or loads on a server, it registers its GlobalPos with KoppelingData. Before the block is
 * removed, it takes that position out of the list again and mails its contents to the owner
 * through Leverkisten.verstuur. Its 54 slots each hold up to GROTE_STAPEL of any item, so saving
 * writes each slot as a Vak that keeps the count apart. Every setChanged keeps the POST block
 * state matched to whether anything is inside.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Kist met een eigenaar, waarin post voor die eigenaar wordt bezorgd. Elk vak
 * stapelt tot {@link #GROTE_STAPEL}.
 */
public final class Leverkist {

    private Leverkist() {}

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Staat aan zolang er iets in de kist ligt.
     */
    public static final BooleanProperty POST = BooleanProperty.create("post");

    /**
     * Six rows of nine slots, which matches the six-row ChestMenu that LeverkistMenu builds on.
     */
    public static final int SLOTS = 54;

    /**
     * Stapelgrootte per vak.
     */
    public static final int GROTE_STAPEL = 9999;

    public static class Block extends net.minecraft.world.level.block.BaseEntityBlock {
        /**
         * Built with simpleCodec from the Properties constructor, and returned by codec().
         */
        public static final com.mojang.serialization.MapCodec<Block> CODEC =
                net.minecraft.world.level.block.state.BlockBehaviour.simpleCodec(Block::new);

        @Override
        protected com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.block.BaseEntityBlock> codec() {
            return CODEC;
        }

        /**
         * Box in sixteenths of a block: one pixel in from each side and 13 pixels tall, used for
         * both outline and collision through getShape.
         */
        private static final net.minecraft.world.phys.shapes.VoxelShape VORM =
                net.minecraft.world.level.block.Block.box(1, 0, 1, 15, 13, 15);

        public Block(net.minecraft.world.level.block.state.BlockBehaviour.Properties settings) {
            super(settings);
            // A new chest starts facing north and without post, and setChanged turns POST on once
            // something arrives.
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.NORTH)
                    .setValue(POST, false));
        }

        @Override
        protected void createBlockStateDefinition(
                net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block,
                        net.minecraft.world.level.block.state.BlockState> builder) {
            builder.add(FACING, POST);
        }

        @Override
        public net.minecraft.world.level.block.state.BlockState getStateForPlacement(
                net.minecraft.world.item.context.BlockPlaceContext ctx) {
            // The front turns toward the placer. A player looking north places a chest facing
            // south.
            return defaultBlockState().setValue(FACING,
                    ctx.getHorizontalDirection().getOpposite());
        }

        @Override
        protected net.minecraft.world.level.block.RenderShape getRenderShape(
                net.minecraft.world.level.block.state.BlockState state) {
            return net.minecraft.world.level.block.RenderShape.MODEL;
        }

        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(
                net.minecraft.world.level.block.state.BlockState state,
                net.minecraft.world.level.BlockGetter level,
                net.minecraft.core.BlockPos pos,
                net.minecraft.world.phys.shapes.CollisionContext context) {
            return VORM;
        }

        @Override
        public @Nullable net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(
                net.minecraft.core.BlockPos pos,
                net.minecraft.world.level.block.state.BlockState state) {
            return new BlockEntityImpl(pos, state);
        }

        @Override
        public void setPlacedBy(Level level, net.minecraft.core.BlockPos pos,
                net.minecraft.world.level.block.state.BlockState state,
                @Nullable net.minecraft.world.entity.LivingEntity placer,
                net.minecraft.world.item.ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            // Only a Player becomes owner on placement. Any other placer leaves eigenaar null, and
            // then the first player to open the chest claims it in useWithoutItem.
            if (placer instanceof Player p && level.getBlockEntity(pos) instanceof BlockEntityImpl kist) {
                kist.zetEigenaar(p.getUUID());
            }
        }

        @Override
        protected net.minecraft.world.InteractionResult useWithoutItem(
                net.minecraft.world.level.block.state.BlockState state, Level level,
                net.minecraft.core.BlockPos pos, Player player,
                net.minecraft.world.phys.BlockHitResult hit) {
            // Ownership, sound and the menu are handled only on the server. The client gets
            // SUCCESS as well, so the hand still swings.
            if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof BlockEntityImpl kist) {
                // Kist zonder eigenaar: wie 'm als eerste opent, wordt eigenaar.
                if (kist.eigenaar == null) {
                    kist.zetEigenaar(player.getUUID());
                    player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                            "erfenis.koppeling.leverkist.van_jou")
                            .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
                }
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.BARREL_OPEN,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.3f);
                // The block entity serves as the menu provider, and its createMenu builds the
                // LeverkistMenu.
                player.openMenu(kist);
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }

        @Override
        protected void affectNeighborsAfterRemoval(
                net.minecraft.world.level.block.state.BlockState state,
                net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
                boolean movedByPiston) {
            // Notifies neighbouring blocks after removal, such as comparators that read this
            // chest.
            net.minecraft.world.Containers.updateNeighboursAfterDestroy(state, level, pos);
        }

        @Override
        protected boolean hasAnalogOutputSignal(
                net.minecraft.world.level.block.state.BlockState state) {
            return true;
        }

        @Override
        protected int getAnalogOutputSignal(
                net.minecraft.world.level.block.state.BlockState state, Level level,
                net.minecraft.core.BlockPos pos, Direction direction) {
            // The comparator strength comes from the block entity's fill level, worked out by the
            // vanilla helper from its slots and stack limits.
            return net.minecraft.world.inventory.AbstractContainerMenu
                    .getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos));
        }

        // --- Draaien en spiegelen van FACING.
        @Override
        protected net.minecraft.world.level.block.state.BlockState rotate(
                net.minecraft.world.level.block.state.BlockState state,
                net.minecraft.world.level.block.Rotation rotation) {
            return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        }

        @Override
        protected net.minecraft.world.level.block.state.BlockState mirror(
                net.minecraft.world.level.block.state.BlockState state,
                net.minecraft.world.level.block.Mirror mirror) {
            // Mirroring is turned into the rotation that the mirror applies to the current facing,
            // and then reuses rotate.
            return state.rotate(mirror.getRotation(state.getValue(FACING)));
        }

    }

    /** Eén opgeslagen vak: slot, het item met aantal 1, en het echte aantal. */
    record Vak(int slot, ItemStack item, int n) {
        /**
         * The real count is stored in Aantal, next to an item that always has count 1.
         */
        static final com.mojang.serialization.Codec<Vak> CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                        com.mojang.serialization.Codec.INT.fieldOf("Slot").forGetter(Vak::slot),
                        ItemStack.CODEC.fieldOf("Item").forGetter(Vak::item),
                        com.mojang.serialization.Codec.INT.fieldOf("Aantal").forGetter(Vak::n)
                ).apply(i, Vak::new));
    }

    public static class BlockEntityImpl extends BaseContainerBlockEntity {
        /**
         * Always SLOTS long. loadAdditional and setItems replace the whole list rather than
         * resizing it.
         */
        private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

        /** Eigenaar van de kist; null zolang niemand 'm heeft. */
        @Nullable UUID eigenaar;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(KoppelingFeature.LEVERKIST_BE.get(), pos, state);
        }

        public @Nullable UUID eigenaar() { return eigenaar; }

        /**
         * Also called from setPlacedBy and useWithoutItem. setChanged marks the entity for saving
         * and refreshes POST.
         */
        public void zetEigenaar(UUID wie) {
            this.eigenaar = wie;
            setChanged();
            // Meteen in de kistenlijst van de eigenaar.
            if (level instanceof net.minecraft.server.level.ServerLevel server) {
                // The position is stored with its dimension so that Leverkisten.bezorg can find
                // the right level later. When level is not yet a ServerLevel, nothing is
                // registered here and onLoad does it instead.
                KoppelingData.get(server.getServer()).voegKistToe(wie,
                        net.minecraft.core.GlobalPos.of(server.dimension(), worldPosition));
            }
        }

        /**
         * Meldt zich bij het laden opnieuw aan in de kistenlijst van de eigenaar.
         */
        @Override
        public void onLoad() {
            super.onLoad();
            // Chests without an owner are not registered, because there is no list to put them in.
            if (level instanceof net.minecraft.server.level.ServerLevel server && eigenaar != null) {
                KoppelingData.get(server.getServer()).voegKistToe(eigenaar,
                        net.minecraft.core.GlobalPos.of(server.dimension(), worldPosition));
            }
        }

        /** Bij weghalen: uit de lijst, en de inhoud gaat per post naar de eigenaar. */
        @Override
        public void preRemoveSideEffects(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
            // The chest leaves the list before the mail is sent. verstuur delivers straight away
            // through bezorg, which would otherwise put the contents back into this same chest.
            if (level instanceof net.minecraft.server.level.ServerLevel server) {
                KoppelingData.get(server.getServer()).haalKistWeg(
                        net.minecraft.core.GlobalPos.of(server.dimension(), pos));
                // Without an owner the slots are left as they are, so the super call at the end
                // deals with them.
                if (eigenaar != null) {
                    List<ItemStack> terug = new ArrayList<>();
                    // Each slot is cut into pieces of the item's own maximum. For example, 300
                    // cobblestone becomes 64, 64, 64, 64 and 44. The slot is then emptied, so the
                    // contents are mailed once and not also left for the super call.
                    for (int i = 0; i < items.size(); i++) {
                        ItemStack st = items.get(i);
                        // Gesplitst op de echte stapelgrootte van het voorwerp.
                        while (!st.isEmpty()) {
                            terug.add(st.split(st.getMaxStackSize()));
                        }
                        items.set(i, ItemStack.EMPTY);
                    }
                    if (!terug.isEmpty()) {
                        // Only non-empty results are mailed. An empty chest sends nothing.
                        Leverkisten.verstuur(server.getServer(), eigenaar, terug);
                    }
                }
            }
            super.preRemoveSideEffects(pos, state);
        }

        /**
         * Houdt POST gelijk aan of de kist iets bevat.
         */
        @Override
        public void setChanged() {
            super.setChanged();
            // POST and the sound are only handled on the server side. The flag 3 below updates
            // neighbours and sends the new state to clients.
            if (level == null || level.isClientSide()) return;
            net.minecraft.world.level.block.state.BlockState state = getBlockState();
            boolean vol = !isEmpty();
            // The state is only written when POST actually changes, so repeated setChanged calls
            // on an already full chest cause no block updates.
            if (state.hasProperty(POST) && state.getValue(POST) != vol) {
                level.setBlock(worldPosition, state.setValue(POST, vol), 3);
                // Geluid zodra er iets in komt.
                if (vol) {
                    level.playSound(null, worldPosition,
                            net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                            net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.6f);
                }
            }
        }

        @Override public int getContainerSize() { return SLOTS; }

        /**
         * Both overloads ignore the item. Container inserts and Leverkisten.stop therefore allow
         * up to GROTE_STAPEL in a slot.
         */
        @Override
        public int getMaxStackSize() { return GROTE_STAPEL; }

        @Override
        public int getMaxStackSize(ItemStack stack) { return GROTE_STAPEL; }

        @Override
        protected NonNullList<ItemStack> getItems() { return items; }

        @Override
        protected void setItems(NonNullList<ItemStack> items) { this.items = items; }

        @Override
        protected Component getDefaultName() {
            return Component.translatable("block.guhs.leverkist");
        }

        @Override
        protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inv) {
            // The server-side menu works directly on this block entity. LeverkistMenu.client
            // builds the matching menu on the client.
            return new LeverkistMenu(id, inv, this);
        }

        // --- Opslaan per vak: het item met aantal 1 en het echte aantal apart,
        //     zodat stapels boven de gewone grootte bewaard blijven.

        @Override
        protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
            super.saveAdditional(output);
            // Only non-empty slots are written, each with its own index, so gaps in the slots cost
            // nothing.
            var lijst = output.list("Vakken", Vak.CODEC);
            for (int i = 0; i < items.size(); i++) {
                ItemStack st = items.get(i);
                if (!st.isEmpty()) {
                    lijst.add(new Vak(i, st.copyWithCount(1), st.getCount()));
                }
            }
            // The key is left out when there is no owner, and loadAdditional then reads null.
            output.storeNullable("Eigenaar", net.minecraft.core.UUIDUtil.CODEC, eigenaar);
        }

        @Override
        protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
            super.loadAdditional(input);
            // Starting from a fresh list means any slot not mentioned in the data ends up empty,
            // not left over from before.
            items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
            // Eerst de gewone itemlijst, daarna de eigen vakken eroverheen.
            ContainerHelper.loadAllItems(input, items);
            // Vakken are applied after the plain item list and overwrite those slots. For example,
            // Vak(3, stone, 500) gives slot 3 a stack of 500 stone.
            for (Vak v : input.listOrEmpty("Vakken", Vak.CODEC)) {
                // Indexes outside 0 to 53 and empty items are skipped. A count of 0 or less is
                // raised to 1.
                if (v.slot() >= 0 && v.slot() < SLOTS && !v.item().isEmpty()) {
                    items.set(v.slot(), v.item().copyWithCount(Math.max(1, v.n())));
                }
            }
            this.eigenaar = input.read("Eigenaar", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        }
    }
}
