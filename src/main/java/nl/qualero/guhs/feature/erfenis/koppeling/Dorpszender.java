/*
 * A transmitter block whose block entity asks the power network for a chosen amount and records
 * itself in KoppelingData under its owner. Right-clicking claims an unowned transmitter and steps
 * its power through STAPPEN. Changes to power, owner or received power are mirrored into a Zender
 * entry keyed by dimension and position. beschikbaar sums, per owner, what the transmitters whose
 * entry reports aan() deliver after the VERLIES_PROCENT loss, and removing the block deletes the
 * entry.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import com.mojang.serialization.MapCodec;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.vadskracht.MachineBlock;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;

/**
 * De Dorpszender: trekt vermogen uit het net en zet het, met verlies, in
 * [KoppelingData] op naam van zijn eigenaar.
 */
public final class Dorpszender {

    private Dorpszender() {}

    /** Percentage van het vermogen dat onderweg verloren gaat. */
    public static final int VERLIES_PROCENT = 25;

    /** Standen die de zender met rechterklik doorloopt. */
    public static final int[] STAPPEN = {10, 20, 40, 60, 80, 100, 140, 200};

    /** Beginvermogen van een nieuwe zender. */
    public static final int START = 40;

    /** Wat er van een zending daadwerkelijk aankomt. */
    public static int aankomst(int vermogen) {
        // Integer arithmetic truncates: 40 gives 40 * 75 / 100 = 30, and 10 gives 750 / 100 = 7.
        return vermogen * (100 - VERLIES_PROCENT) / 100;
    }

    /** Som van wat alle aanstaande zenders van deze eigenaar laten aankomen. */
    public static int beschikbaar(MinecraftServer server, UUID eigenaar) {
        int som = 0;
        // Scans every stored transmitter on each call; equals is called on eigenaar, so it must
        // not be null.
        for (KoppelingData.Zender z : KoppelingData.get(server).zenders.values()) {
            if (z.aan() && eigenaar.equals(z.eigenaar())) som += aankomst(z.vermogen());
        }
        return som;
    }

    // ================================================================
    // Het blok
    // ================================================================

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
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // On the client, or without a matching block entity, it returns SUCCESS without
            // changes.
            if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof BlockEntityImpl z) {
                // Wie hem als eerste gebruikt, wordt eigenaar.
                if (z.eigenaar() == null) z.zetEigenaar(player.getUUID());

                // Met sluipen een stand terug.
                z.stap(player.isShiftKeyDown() ? -1 : 1);
                // Pitch rises with power: 0.84 at 10 and 1.6 at 200.
                level.playSound(null, pos, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS,
                        0.6f, 0.8f + z.vermogen / 250f);

                player.sendOverlayMessage(Component.translatable("erfenis.koppeling.dorpszender.stand",
                        z.vermogen, aankomst(z.vermogen)).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return InteractionResult.SUCCESS;
        }
    }

    // ================================================================
    // De blokentiteit
    // ================================================================

    public static class BlockEntityImpl extends MachineBlockEntity {

        /**
         * Package-visible so Block can read it directly; normally one of the STAPPEN values.
         */
        int vermogen = START;
        /**
         * Last value passed to vadsStroom, stored by onthoud and compared so updates happen only
         * on a change.
         */
        private boolean kracht;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(KoppelingFeature.DORPSZENDER_BE.get(), pos, state, START, 0);
        }

        public int vermogen() { return vermogen; }

        /**
         * Moves richting steps from the current index with wraparound: 200 forward gives 10
         * (floorMod(8, 8) = 0), 10 back gives 200 (floorMod(-1, 8) = 7). A power not in the list
         * counts as index 0.
         */
        void stap(int richting) {
            int i = 0;
            for (int k = 0; k < STAPPEN.length; k++) if (STAPPEN[k] == vermogen) i = k;
            zetVermogen(STAPPEN[Math.floorMod(i + richting, STAPPEN.length)]);
        }

        public void zetVermogen(int vk) {
            // Negative input is clamped to 0 before saving and recording.
            this.vermogen = Math.max(0, vk);
            setChanged();
            meld();
            onthoud();
        }

        /** Vraagt zijn vermogen zolang hij aan staat. */
        @Override public int vadsVraag() { return aan() ? vermogen : 0; }

        /** Onthoudt in [KoppelingData] of hij stroom krijgt. */
        @Override public void vadsStroom(boolean aan) {
            super.vadsStroom(aan);
            // onthoud runs only when the state flips, not on every repeated report.
            if (kracht != aan) { kracht = aan; onthoud(); }
        }

        @Override
        public void zetEigenaar(@Nullable UUID wie) {
            super.zetEigenaar(wie);
            onthoud();
        }

        /** Zet de zender na het laden opnieuw in [KoppelingData]. */
        @Override
        public void onLoad() {
            super.onLoad();
            // Writes the loaded power and state back into KoppelingData so beschikbaar sees them
            // without a new click.
            onthoud();
        }

        void onthoud() {
            // Nothing is recorded on the client or without an owner, so unclaimed transmitters
            // count toward no total.
            if (!(level instanceof ServerLevel server) || eigenaar() == null) return;
            // The GlobalPos key is the same one preRemoveSideEffects uses to delete the entry.
            KoppelingData.get(server.getServer()).zetZender(new KoppelingData.Zender(
                    GlobalPos.of(server.dimension(), worldPosition), eigenaar(), vermogen, kracht));
        }

        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState state) {
            super.preRemoveSideEffects(pos, state);
            if (level instanceof ServerLevel server) {
                KoppelingData.get(server.getServer()).haalZenderWeg(GlobalPos.of(server.dimension(), pos));
            }
        }

        // Doet zelf geen werk

        @Override protected boolean kanWerken() { return true; }
        @Override protected boolean isVol() { return false; }
        @Override protected void werk() { }

        @Override
        protected void opslaan(ValueOutput uit) {
            uit.putInt("Vermogen", vermogen);
            uit.putBoolean("Kracht", kracht);
        }

        @Override
        protected void laden(ValueInput in) {
            // Missing keys fall back to START and false, the values a new transmitter starts with.
            vermogen = in.getIntOr("Vermogen", START);
            kracht = in.getBooleanOr("Kracht", false);
        }
    }
}
