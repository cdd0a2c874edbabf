/*
 * Implements a powered machine block that a bank key links to a bank, so the bank's screen can be
 * opened from a distance. Block sends key use to sleutel and empty-hand use to open.
 * BlockEntityImpl keeps the bank id and practice flag, and derives the bank's location each time
 * from BankAdressen. Opening first sends the terminal position to the client, then opens Menu,
 * which keeps the bank loaded and closes when distance, dimension or power no longer hold.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.MapCodec;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.bank.BankAdressen;
import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.bank.BankSleutelItem;
import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.menu.BankGuhMenu;

/**
 * Trap 5: het terminal.
 * <p>
 * Wordt met een banksleutel aan een bank gekoppeld en opent dan op afstand het scherm van die
 * bank, zolang het terminal kracht heeft.
 */
public final class Terminal {
    private Terminal() {}

    /**
     * Only a bank key is handled as an item use; any other item returns TRY_WITH_EMPTY_HAND so the
     * game falls through to useWithoutItem.
     */
    public static class Block extends MachineBlock {
        public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

        public Block(BlockBehaviour.Properties props) { super(props); }

        @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntityImpl(pos, state);
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
            if (!stack.is(BankFeature.BANK_SLEUTEL.get())) return InteractionResult.TRY_WITH_EMPTY_HAND;
            // Work happens only on the server, but SUCCESS is returned on both sides so the hand
            // swing and use are consumed.
            if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof BlockEntityImpl t) {
                t.sleutel(sp, stack);
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof BlockEntityImpl t) {
                t.open(sp);
            }
            return InteractionResult.SUCCESS;
        }
    }

    public static class BlockEntityImpl extends MachineBlockEntity {
        /** Welke bank dit terminal bedient, als bank-UUID. */
        @Nullable
        private UUID bank;
        /** Oefenterminal: weigert te openen. */
        boolean oefen;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.TERMINAL_BE.get(), pos, state, 6, 1);
        }

        @Nullable public UUID bank() { return bank; }

        /** Koppelt aan een bank, of ontkoppelt bij {@code null}. */
        public void koppel(@Nullable UUID id) {
            bank = id;
            sync();
        }

        /**
         * The machine only works while linked; it has no input or output slots, does nothing each
         * cycle and never reports full, so the base class mainly supplies power and ownership.
         */
        @Override protected boolean kanWerken() { return bank != null; }
        @Override protected boolean isInvoer(int vak) { return false; }
        @Override protected boolean isUitvoer(int vak) { return false; }
        @Override protected void werk() {}
        @Override protected boolean isVol() { return false; }

        /** Waar de bank ergens ligt — afgeleid, nooit opgeslagen. */
        @Nullable
        GlobalPos adres() {
            // Returns null when unlinked, when called on the client, or when the address book has
            // no entry for the id.
            return bank == null || !(level instanceof ServerLevel server) ? null
                    : BankAdressen.van(server.getServer()).plek(bank);
        }

        /** Koppelt met een banksleutel en vertelt waar de bank ligt. */
        void sleutel(ServerPlayer player, ItemStack sleutel) {
            // A key without a bank id leaves the current link untouched.
            UUID id = BankSleutelItem.bank(sleutel);
            if (id == null) {
                player.sendOverlayMessage(Component.translatable("block.guhs.guhterminal.sleutel_leeg"));
                return;
            }
            // Links before looking up the address so the message uses the new id.
            koppel(id);
            GlobalPos plek = adres();
            // A found address shows coordinates and dimension; otherwise the link is still kept
            // and the player is told the bank's place is unknown.
            player.sendOverlayMessage(plek == null
                    ? Component.translatable("block.guhs.guhterminal.gekoppeld.weg")
                    : Component.translatable("block.guhs.guhterminal.gekoppeld",
                            plek.pos().getX(), plek.pos().getY(), plek.pos().getZ(),
                            GuhVolger.dimensie(plek.dimension())));
            if (level != null) {
                level.playSound(null, worldPosition, SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.BLOCKS, 0.6f, 1.3f);
            }
        }

        /**
         * Checks run in order of practice mode, unlinked, unpowered and bank not found. Each sends
         * its own message and opens nothing.
         */
        void open(ServerPlayer player) {
            if (oefen) {
                player.sendSystemMessage(Component.translatable("block.guhs.guhterminal.oefen")
                        .withStyle(ChatFormatting.AQUA));
                return;
            }
            if (bank == null) {
                player.sendOverlayMessage(Component.translatable("block.guhs.guhterminal.los"));
                return;
            }
            if (!heeftKracht()) {
                player.sendOverlayMessage(Component.translatable("block.guhs.guhterminal.slaapt"));
                return;
            }
            BankGuhBlockEntity doel = BankAdressen.zoek(player.level().getServer(), bank, true);
            if (doel == null) {
                player.sendOverlayMessage(Component.translatable("block.guhs.guhterminal.bank_weg"));
                return;
            }

            // De klant krijgt eerst de plek van het terminal door; daarna gaat het bankscherm open.
            T5Payloads.stuur(player, new T5Payloads.TerminalOpen(worldPosition));
            // Captured as finals for the anonymous provider, whose createMenu runs during
            // openMenu.
            final BlockPos terminal = worldPosition;
            final ResourceKey<Level> dim = player.level().dimension();
            player.openMenu(new MenuProvider() {
                @Override
                public Component getDisplayName() { return Component.translatable("block.guhs.guhterminal"); }

                @Override
                public AbstractContainerMenu createMenu(int id, Inventory inventory, Player p) {
                    return new Menu(id, inventory, doel, dim, terminal);
                }
            }, doel.getBlockPos());
            level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.3f, 1.8f);
            // The progress event fires for an unowned terminal or for its owner; other players can
            // open it without triggering it.
            if (eigenaar() == null || eigenaar().equals(player.getUUID()))
                E2Trap5.meld(player, "p_terminal");
        }

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            GlobalPos plek = adres();
            // Three cases: unlinked (gold), linked but location unknown (gold), linked with
            // coordinates (aqua).
            regels.accept(bank == null
                    ? Component.translatable("block.guhs.guhterminal.los").withStyle(ChatFormatting.GOLD)
                    : plek == null
                    ? Component.translatable("block.guhs.guhterminal.gekoppeld.weg").withStyle(ChatFormatting.GOLD)
                    : Component.translatable("block.guhs.guhterminal.gekoppeld",
                            plek.pos().getX(), plek.pos().getY(), plek.pos().getZ(),
                            GuhVolger.dimensie(plek.dimension())).withStyle(ChatFormatting.AQUA));
        }

        @Override
        protected void opslaan(ValueOutput uit) {
            // A null bank is stored as an absent key; laden turns a missing key back into null and
            // a missing practice flag into false.
            uit.storeNullable("Bank", UUIDUtil.CODEC, bank);
            uit.putBoolean("Oefen", oefen);
        }

        @Override
        protected void laden(ValueInput in) {
            bank = in.read("Bank", UUIDUtil.CODEC).orElse(null);
            oefen = in.getBooleanOr("Oefen", false);
        }
    }

    /**
     * Het bankscherm via een terminal. Het valt dicht als de bank weg is, de speler in een andere
     * dimensie of te ver van het terminal is, of het terminal geen kracht meer heeft.
     */
    public static class Menu extends BankGuhMenu {
        private final BankGuhBlockEntity bank;
        private final ResourceKey<Level> dim;
        private final BlockPos terminal;
        /**
         * Call counter driving the periodic keep-awake in broadcastChanges.
         */
        private int wakker;

        public Menu(int containerId, Inventory inventory, BankGuhBlockEntity bank,
                    ResourceKey<Level> dim, BlockPos terminal) {
            super(containerId, inventory, bank);
            this.bank = bank;
            this.dim = dim;
            this.terminal = terminal;
        }

        @Override
        public void broadcastChanges() {
            super.broadcastChanges();
            // Houdt de bank om de 100 keer wakker zolang het scherm open is.
            if (++wakker >= 100) {
                wakker = 0;
                BankAdressen.houdWakker(bank);
            }
        }

        @Override
        public boolean stillValid(Player player) {
            // Reads the terminal block entity again each time, so breaking the terminal, or its
            // losing power, closes the screen. Also closes if the bank is removed, the player
            // changes dimension, or the player moves more than 8 blocks from the terminal centre.
            return !bank.isRemoved()
                    && player.level().dimension() == dim
                    && !(player.distanceToSqr(terminal.getX() + 0.5, terminal.getY() + 0.5, terminal.getZ() + 0.5) > 64.0)
                    && player.level().getBlockEntity(terminal) instanceof BlockEntityImpl t
                    && t.heeftKracht();
        }
    }
}
