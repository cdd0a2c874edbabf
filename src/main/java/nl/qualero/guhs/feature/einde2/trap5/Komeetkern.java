/*
 * Places the comet core at a shard position in the GUHEINDE dimension and hands it out once per
 * player. It appears only after the fire nation capital place is known and before the player's
 * quest flag for it is set. Near the shard, schijn adds a working-face block to the caller's map,
 * and kijk shows particles within 48 blocks and calls pak within 2.5. pak sets the flag, gives the
 * item, plays effects and grants the guide and advancement entries. The placed block records its
 * player placer as owner and reports a fixed supply of 500.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.techbron.BronBlock;
import nl.qualero.guhs.feature.techbron.BronBlockEntity;
import nl.qualero.guhs.feature.vadskracht.BronSoort;
import nl.qualero.guhs.feature.vadskracht.Snoet;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

public final class Komeetkern {
    private Komeetkern() {}

    /** Waar de komeetscherf ligt, of null zolang de hoofdstad niet bekend is. */
    @Nullable
    static BlockPos scherf(ServerLevel guheinde) {
        // Without a known capital this returns null, which makes schijn and kijk do nothing.
        return Plekken.bekend(guheinde, "vuurnatie_hoofdstad")
                ? Plekken.wereld(guheinde, "vuurnatie_hoofdstad", "komeetscherf") : null;
    }

    static boolean wacht(ServerPlayer p) {
        // The flag set in pak turns this false, ending both the fake block and the pickup for that
        // player.
        return E2Trap5.open(p) && !GuhQuests.saved(p).getBooleanOr("guhs_einde2_trap5_machines_komeet", false);
    }

    /** Toont een werkende komeetkern op de scherfplek als de speler dichtbij is. */
    static void schijn(ServerPlayer p, Map<BlockPos, BlockState> gewenst) {
        if (p.level().dimension() != GuheindeFeature.GUHEINDE || !wacht(p)) return;
        BlockPos s = scherf(p.level());
        if (s != null && Schijn.dichtbij(p, s)) {
            // Adds an entry only to the caller's map, with the face forced to WERKT.
            gewenst.put(s, E2Trap5Feature.KOMEETKERN.get().defaultBlockState().setValue(BronBlock.SNOET, Snoet.WERKT));
        }
    }

    static void kijk(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel guheinde)
                || guheinde.dimension() != GuheindeFeature.GUHEINDE
                || !wacht(p)) {
            return;
        }
        BlockPos s = scherf(guheinde);
        if (s == null) return;
        Vec3 midden = Vec3.atCenterOf(s);
        // Example: at 2 blocks from the centre the player gets particles and the core, at 30
        // particles only, and at 50 nothing.
        double d = p.position().distanceTo(midden);
        if (d > 48) return;
        Schijn.deeltjes(p, ParticleTypes.END_ROD, midden.add(0, 0.6, 0), 3, 0.4, 0.02);
        if (d <= 2.5) pak(p);
    }

    /** Geeft de komeetkern en markeert de scherf als gepakt. */
    static void pak(ServerPlayer p) {
        // The flag is set first, so the next kijk call already stops at wacht and the core cannot
        // be given twice.
        GuhQuests.saved(p).putBoolean("guhs_einde2_trap5_machines_komeet", true);
        Minigames.give(p, new ItemStack(E2Trap5Feature.KOMEETKERN_ITEM.get()));
        p.sendSystemMessage(Component.translatable("gui.guhs.einde2_trap5_machines.komeet.gepakt").withStyle(ChatFormatting.GOLD));
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 0.7f);
        Schijn.deeltjes(p, ParticleTypes.FIREWORK, p.position().add(0, 1, 0), 30, 0.6, 0.1);
        Schijn.straks(p);
        GidsFeature.grant(p, "guheinde/einde2_trap5_machines_komeet");
        GuhAdvancements.grant(p, "einde2_trap5_machines_komeet_gepakt");
    }

    public static class Block extends BronBlock {
        public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

        public Block(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntityImpl(pos, state);
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            // Only a player placer is recorded; other placers leave baas null, and setChanged
            // marks the new owner for saving.
            if (placer instanceof Player player && level.getBlockEntity(pos) instanceof BlockEntityImpl k) {
                k.baas = player.getUUID();
                k.setChanged();
            }
        }
    }

    public static class BlockEntityImpl extends BronBlockEntity {

        @Nullable
        UUID baas;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.KOMEETKERN_BE.get(), pos, state);
        }

        @Override
        public BronSoort vadsSoort() {
            return BronSoort.KOMEETKERN;
        }

        @Override
        public int vadsAanbod() {
            // The supply stays at 500 and the face stays WERKT in every state, unlike the wheel.
            return 500;
        }

        @Override
        protected Snoet gezicht() {
            return Snoet.WERKT;
        }

        @Override
        protected void tik(ServerLevel level) {
            // Uses the same staggered once-per-100-ticks schedule as the wheel, offset by
            // position.
            if (!teltMee() || Math.floorMod(level.getGameTime() + worldPosition.asLong(), 100L) != 0) return;
            E2Trap5.meld(T5Machine.speler(level, baas), "p_komeet");
        }

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            regels.accept(Component.translatable("block.guhs.komeetkern.regel", 500)
                    .withStyle(ChatFormatting.GOLD));
        }

        @Override
        protected void clientTick() {
            // About one tick in three emits an end rod or flame particle within ±0.45 of the
            // centre, just above the top, drifting upward.
            if (level != null && level.getRandom().nextInt(3) == 0) {
                level.addParticle((level.getRandom().nextBoolean() ? ParticleTypes.END_ROD : ParticleTypes.FLAME),
                        worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.9,
                        worldPosition.getY() + 1.05,
                        worldPosition.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.9,
                        0, 0.03, 0);
            }
        }

        @Override
        protected void loadAdditional(ValueInput in) {
            super.loadAdditional(in);
            // A missing "Baas" loads as null, the same as a block placed by a non-player.
            baas = in.read("Baas", UUIDUtil.CODEC).orElse(null);
        }

        @Override
        protected void saveAdditional(ValueOutput uit) {
            super.saveAdditional(uit);
            uit.storeNullable("Baas", UUIDUtil.CODEC, baas);
        }
    }
}
