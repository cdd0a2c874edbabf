/*
 * Keeps a receiver block topping up the shortfall of the power net it stands in, using a
 * transmitter owned by the same player. When a player places the block, that player becomes its
 * owner, and a server-side use shows its status as an overlay. On the server, a loaded block
 * entity registers its position in GELADEN under its dimension and removes it again when it is
 * removed. About once a second its tick keeps or searches for a transmitter and recomputes what
 * the net lacks. It offers that amount through vadsAanbod only while the transmitter sends, and
 * saves these numbers together with the owner.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.feature.techbron.BronBlock;
import nl.qualero.guhs.feature.techbron.BronBlockEntity;
import nl.qualero.guhs.feature.vadskracht.BronSoort;
import nl.qualero.guhs.feature.vadskracht.Snoet;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadsNet;

/**
 * ONTVANGER (`vadsontvanger`): zoekt een zender van zijn eigenaar binnen
 * bereik en vult met diens stroom het tekort van zijn eigen net aan.
 */
public final class Ontvanger {

    /** Geladen ontvangers per dimensie. */
    static final Map<ResourceKey<Level>, Set<BlockPos>> GELADEN = new ConcurrentHashMap<>();

    private Ontvanger() {}

    public static class Block extends BronBlock {
        public static final MapCodec<Ontvanger.Block> CODEC = simpleCodec(Ontvanger.Block::new);

        public Block(Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Nullable
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Ontvanger.BlockEntityImpl(pos, state);
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            // Only a placing player sets the owner; a block placed by a non-player entity keeps
            // eigenaar null, and that null is later passed as the owner to Zender.zoek and
            // T5Machine.speler.
            if (placer instanceof Player player && level.getBlockEntity(pos) instanceof Ontvanger.BlockEntityImpl o) {
                o.eigenaar = player.getUUID();
                o.setChanged();
            }
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof Ontvanger.BlockEntityImpl o) {
                player.sendOverlayMessage(o.stand());
            }
            // SUCCESS is returned on both sides; the status message is sent only from the server
            // copy.
            return InteractionResult.SUCCESS;
        }
    }

    public static class BlockEntityImpl extends BronBlockEntity {
        @Nullable
        private BlockPos zender;
        @Nullable
        UUID eigenaar;
        /**
         * vraagt is the net's last measured shortfall and geeft is the part of it this block
         * supplies; tik sets geeft either to vraagt or to 0.
         */
        private int vraagt;
        private int geeft;
        /**
         * oefen is only read and persisted here; when true, tik skips reporting p_zender.
         */
        boolean oefen;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.ONTVANGER_BE.get(), pos, state);
        }

        /** null zolang er geen zender gevonden is. */
        @Nullable
        public BlockPos zender() {
            return zender;
        }

        /** Zijn laatst gemeten vraag. */
        public int vraagt() {
            return vraagt;
        }

        @Override
        public void onLoad() {
            super.onLoad();
            if (this.level instanceof ServerLevel server) {
                // Entries are keyed by dimension, so the same coordinates in two dimensions stay
                // separate; the set for a dimension is created on first use and allows concurrent
                // access.
                GELADEN.computeIfAbsent(server.dimension(), k -> ConcurrentHashMap.newKeySet()).add(this.worldPosition);
            }
        }

        @Override
        public void setRemoved() {
            super.setRemoved();
            // Client copies never register, so only the server side removes its position; a
            // dimension without a set is skipped.
            if (this.level != null && !this.level.isClientSide()) {
                Set<BlockPos> s = GELADEN.get(this.level.dimension());
                if (s != null) {
                    s.remove(this.worldPosition);
                }
            }
        }

        @Nullable
        @Override
        public BronSoort vadsSoort() {
            return null;
        }

        @Override
        public int vadsAanbod() {
            return geeft;
        }

        @Override
        protected Snoet gezicht() {
            // WERKT while supplying anything, VOL when a transmitter is known and there is demand
            // but nothing is supplied, SLAAPT otherwise.
            return geeft > 0 ? Snoet.WERKT : (zender != null && vraagt > 0 ? Snoet.VOL : Snoet.SLAAPT);
        }

        /**
         * The body runs when (gameTime + packed position) mod 20 equals 3; for a position whose
         * packed value mod 20 is 5, that happens at game times 18, 38, 58 and so on. floorMod
         * keeps the result non-negative when the packed position is negative.
         */
        @Override
        protected void tik(ServerLevel level) {
            // Eens per seconde, per positie verspreid over de ticks.
            if (Math.floorMod(level.getGameTime() + this.worldPosition.asLong(), 20L) != 3L) {
                return;
            }
            // The stored transmitter is kept only if its chunk is loaded, it is still a Zender
            // block entity and it lies within ZENDER_BEREIK, compared squared: 32 * 32 = 1024
            // against distSqr.
            Zender.BlockEntityImpl z = this.zender != null && level.isLoaded(this.zender)
                    && level.getBlockEntity(this.zender) instanceof Zender.BlockEntityImpl zz
                    && this.zender.distSqr(this.worldPosition) <= (double) (T5Getallen.ZENDER_BEREIK * T5Getallen.ZENDER_BEREIK)
                    ? zz : null;
            if (z == null) {
                // Verloren of nooit gehad: zelf een zender zoeken.
                z = Zender.zoek(level, this.worldPosition, this.eigenaar, null);
                BlockPos nieuw = z == null ? null : z.getBlockPos();
                // This null-aware comparison calls sync only when the found position differs from
                // the stored one, including a change to or from null.
                if (nieuw == null ? this.zender != null : !nieuw.equals(this.zender)) {
                    this.zender = nieuw;
                    this.sync();
                }
            }
            VadsNet kuil = VadsKracht.net(level, this.worldPosition);
            // Hij vraagt wat het net tekortkomt na het aanbod van de andere
            // bronnen, en geeft dat alleen als zijn zender zendt.
            int anderen = kuil.aanbod() - (kuil.teltMee(this) ? this.geeft : 0);
            // Example: net supply 30 that includes this block's own 10, with demand 40, gives
            // anderen 20 and a shortfall of 20. Leaving out its own previous output stops the
            // block from treating its own supply as covering the demand, which would drop it to 0
            // on the next second. Negative results of either subtraction are clamped to 0.
            int nuVraagt = Math.max(0, kuil.vraag() - Math.max(0, anderen));
            // A transmitter that is found but not sending still lets vraagt be measured while
            // geeft stays 0.
            int nuGeeft = (z != null && z.zendt()) ? nuVraagt : 0;
            // sync is called only when one of the two numbers changes.
            if (nuVraagt != this.vraagt || nuGeeft != this.geeft) {
                this.vraagt = nuVraagt;
                this.geeft = nuGeeft;
                this.sync();
            }
            // p_zender pas als hij geeft aan een draaiend net met vraag.
            if (this.geeft > 0 && !this.oefen && kuil.draait() && kuil.vraag() > 0) {
                // This report repeats on every qualifying second; T5Machine.speler gives null when
                // the owner is offline or unset.
                E2Trap5.meld(T5Machine.speler(level, this.eigenaar), "p_zender");
            }
        }

        /**
         * De stand: waar zijn zender staat, en zijn laatst bekende
         * aanbod en vraag.
         */
        Component stand() {
            if (this.zender == null) {
                return Component.translatable("block.guhs.vadsontvanger.geen_zender", T5Getallen.ZENDER_BEREIK)
                        .withStyle(net.minecraft.ChatFormatting.GOLD);
            }
            return Component.translatable("block.guhs.vadsontvanger.stand",
                    this.zender.getX(), this.zender.getY(), this.zender.getZ(), this.geeft, this.vraagt);
        }

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            regels.accept(stand().copy()
                    .withStyle(this.zender == null ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.AQUA));
        }

        @Override
        protected void clientTick() {
            // Sparks appear on about one client tick in 14 while geeft is positive.
            if (this.level != null && this.geeft > 0 && this.level.getRandom().nextInt(14) == 0) {
                double cx = this.worldPosition.getX() + 0.5;
                double cy = this.worldPosition.getY() + 1.25;
                double cz = this.worldPosition.getZ() + 0.5;
                this.level.addParticle(ParticleTypes.ELECTRIC_SPARK, cx, cy, cz, 0.0, -0.02, 0.0);
            }
        }

        @Override
        protected void loadAdditional(ValueInput in) {
            super.loadAdditional(in);
            this.zender = in.read("Zender", BlockPos.CODEC).orElse(null);
            this.eigenaar = in.read("Eigenaar", UUIDUtil.CODEC).orElse(null);
            // Stored counts below 0 are read back as 0.
            this.vraagt = Math.max(0, in.getIntOr("Vraagt", 0));
            this.geeft = Math.max(0, in.getIntOr("Geeft", 0));
            this.oefen = in.getBooleanOr("Oefen", false);
        }

        @Override
        protected void saveAdditional(ValueOutput uit) {
            super.saveAdditional(uit);
            uit.storeNullable("Zender", BlockPos.CODEC, this.zender);
            uit.storeNullable("Eigenaar", UUIDUtil.CODEC, this.eigenaar);
            uit.putInt("Vraagt", this.vraagt);
            uit.putInt("Geeft", this.geeft);
            uit.putBoolean("Oefen", this.oefen);
        }
    }
}
