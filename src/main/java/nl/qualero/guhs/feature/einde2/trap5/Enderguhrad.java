/*
 * Implements a wheel block that holds one picked-up guh of the VAHOEGE_ENDER variant, kept as an
 * entity tag in its block entity together with the UUID of the player who put it in. Clicking with
 * a picked-up guh item inserts it when the wheel is empty and the variant matches, while any other
 * click takes the guh back out for its owner or a creative player. While occupied, the block
 * entity reports a supply of 50, a working face and a staggered server tick every 100 ticks. On
 * the client it spins and drives a display entity rebuilt from the same tag, which reaches clients
 * through the full-save update tag.
 */
package nl.qualero.guhs.feature.einde2.trap5;

import com.mojang.serialization.MapCodec;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.feature.techbron.BronBlock;
import nl.qualero.guhs.feature.techbron.BronBlockEntity;
import nl.qualero.guhs.feature.vadskracht.BronSoort;
import nl.qualero.guhs.feature.vadskracht.Snoet;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.storage.Nbt;

public final class Enderguhrad {
    private Enderguhrad() {}

    public static class Kern extends BronBlock {
        public static final MapCodec<Kern> CODEC = simpleCodec(Kern::new);

        public Kern(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        public int breed() {
            return 5;
        }

        @Override
        public int hoog() {
            return 5;
        }

        @Override
        public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntityImpl(pos, state);
        }

        @Override
        protected InteractionResult useItemOn(
                ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                BlockHitResult hit) {
            // Any other item returns TRY_WITH_EMPTY_HAND, so the click falls through to
            // useWithoutItem and behaves like an empty-hand take-out.
            if (!stack.is(ModItems.PICKED_UP_GUH.get())) return InteractionResult.TRY_WITH_EMPTY_HAND;
            // On the client, or without this block entity, nothing changes and SUCCESS is
            // returned; all state changes happen only on the server.
            if (!(player instanceof ServerPlayer speler) || !(level.getBlockEntity(pos) instanceof BlockEntityImpl rad)) {
                return InteractionResult.SUCCESS;
            }
            // Only one guh fits; CONSUME ends the click without touching the stack.
            if (rad.heeftGuh()) {
                speler.sendOverlayMessage(Component.translatable("block.guhs.enderguhrad.bezet"));
                return InteractionResult.CONSUME;
            }
            CompoundTag guh = PickedUpGuhItem.guhData(stack);
            // A tag without "Variant" reads as "" and is rejected like any other variant.
            if (!GuhVariant.VAHOEGE_ENDER.id().equals(guh.getStringOr("Variant", ""))) {
                speler.sendOverlayMessage(Component.translatable("block.guhs.enderguhrad.alleen_vahoege"));
                return InteractionResult.CONSUME;
            }
            // The tag is stored and GuhVolger is told about this position, dimension and game time
            // while the stack still holds the guh, before consume removes it.
            rad.zet(guh, speler.getUUID());
            GuhVolger.item(stack, PlekSoort.GUHWIEL, level.dimension(), pos, "", level.getGameTime());
            stack.consume(1, speler);
            level.playSound(
                    null,
                    pos,
                    ModSounds.GUH_HAPPY.get(),
                    SoundSource.NEUTRAL,
                    1.0f,
                    1.4f);
            // The 50 shown here is the same value vadsAanbod returns while occupied.
            speler.sendOverlayMessage(Component.translatable("block.guhs.enderguhrad.vliegt", 50));
            return InteractionResult.SUCCESS;
        }

        @Override
        protected InteractionResult useWithoutItem(
                BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (!(player instanceof ServerPlayer speler) || !(level.getBlockEntity(pos) instanceof BlockEntityImpl rad)) {
                return InteractionResult.SUCCESS;
            }
            if (!rad.heeftGuh()) {
                speler.sendOverlayMessage(Component.translatable("block.guhs.enderguhrad.leeg"));
                return InteractionResult.CONSUME;
            }
            // A null owner lets anyone take the guh, and creative mode (instabuild) skips the
            // owner check.
            if (rad.baas != null && !rad.baas.equals(speler.getUUID()) && !speler.getAbilities().instabuild) {
                speler.sendOverlayMessage(Component.translatable("block.guhs.guh_wheel.not_yours"));
                return InteractionResult.CONSUME;
            }
            // haalEruit clears the slot and the display entity before the item is rebuilt from the
            // returned tag and placed into the player's inventory.
            CompoundTag guh = rad.haalEruit();
            if (guh != null) {
                ItemStack item = PickedUpGuhItem.of(guh);
                GuhVolger.inZakken(item, speler);
                speler.getInventory().placeItemBackInInventory(item);
            }
            return InteractionResult.SUCCESS;
        }
    }

    public static class BlockEntityImpl extends BronBlockEntity {

        /**
         * Stored entity tag of the guh, or null when empty; heeftGuh, the supply, the face and
         * both ticks all key off this field.
         */
        private @Nullable CompoundTag guh;
        /**
         * Package-private so Kern can compare it with the clicking player; set by zet and
         * persisted as "Baas".
         */
        @Nullable
        UUID baas;
        /**
         * When true, the server tick returns early; it is only read from and written to "Oefen"
         * here.
         */
        boolean oefen;
        /**
         * Spin angle now and one tick earlier, used by draai(partialTick) for smooth rendering.
         */
        private float draai;
        private float draaiO;
        /**
         * Client-side display entity cached from guh; reset whenever the tag is removed or
         * changes.
         */
        private @Nullable GuhEntity toon;

        public BlockEntityImpl(BlockPos pos, BlockState state) {
            super(E2Trap5Feature.ENDERGUHRAD_BE.get(), pos, state);
        }

        public boolean heeftGuh() {
            return guh != null;
        }

        void zet(CompoundTag data, UUID wie) {
            // Copies the tag so later edits to the caller's tag cannot alter the stored guh.
            guh = data.copy();
            baas = wie;
            sync();
        }

        /**
         * Returns the stored tag, or null if empty, and leaves the wheel empty and synced.
         */
        @Nullable
        CompoundTag haalEruit() {
            CompoundTag uit = guh;
            guh = null;
            toon = null;
            sync();
            return uit;
        }

        @Override
        public BronSoort vadsSoort() {
            return BronSoort.ENDERGUHRAD;
        }

        @Override
        public int vadsAanbod() {
            return guh != null ? 50 : 0;
        }

        @Override
        protected Snoet gezicht() {
            return guh != null ? Snoet.WERKT : Snoet.SLAAPT;
        }

        @Override
        protected void tik(ServerLevel level) {
            if (guh == null || !teltMee() || oefen) return;
            // Fires once per 100 ticks, with the position's long value as the offset so separate
            // wheels fire on different ticks; for example, with a position long of 37 it fires at
            // game time 1063, since floorMod(1100, 100) = 0. floorMod keeps the remainder
            // non-negative for negative positions.
            if (Math.floorMod(level.getGameTime() + worldPosition.asLong(), 100L) != 0) return;
            E2Trap5.meld(T5Machine.speler(level, baas), "p_enderguhrad");
            level.sendParticles(
                    ParticleTypes.REVERSE_PORTAL,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 2.5, worldPosition.getZ() + 0.5,
                    12, 1.2, 1.2, 0.3, 0.02);
        }

        @Override
        public void vadsRegels(Consumer<Component> regels) {
            regels.accept(guh == null
                    ? Component.translatable("block.guhs.enderguhrad.leeg").withStyle(ChatFormatting.GRAY)
                    : Component.translatable("block.guhs.enderguhrad.vliegt", 50)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        @Override
        protected void clientTick() {
            // Copies the previous angle first so interpolation spans exactly one tick; when empty
            // the angle freezes instead of resetting.
            draaiO = draai;
            if (guh == null) {
                toon = null;
                return;
            }
            // 4.5 per tick gives 90 per second at 20 ticks per second.
            draai += 4.5f;
            GuhEntity g = toonGuh();
            if (g != null) {
                // The display entity is only created here and never added to the level, so its
                // tick count and walk animation are advanced by hand.
                g.tickCount++;
                g.walkAnimation.update(1.2f, 0.4f, 1.0f);
            }
            // Roughly one tick in five spawns a portal particle within ±1.5 blocks sideways and up
            // to 3 blocks above the block's top.
            if (level != null && level.getRandom().nextInt(5) == 0) {
                level.addParticle(ParticleTypes.PORTAL,
                        worldPosition.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 3,
                        worldPosition.getY() + 1 + level.getRandom().nextDouble() * 3,
                        worldPosition.getZ() + 0.5,
                        0, 0, 0);
            }
        }

        /** Draaihoek van het wiel, geïnterpoleerd tussen de vorige en huidige tick. */
        public float draai(float partialTick) {
            // Example: draaiO 9, draai 13.5, partialTick 0.5 gives 9 + 4.5 × 0.5 = 11.25.
            return draaiO + (draai - draaiO) * partialTick;
        }

        @Nullable
        public GuhEntity toonGuh() {
            // The entity is built lazily from the stored tag; if the tag does not produce a
            // GuhEntity, toon stays null and the build is retried on every call.
            if (toon == null && guh != null && level != null) {
                toon = EntityType.create(Nbt.input(level.registryAccess(), guh), level, EntitySpawnReason.LOAD)
                        .filter(e -> e instanceof GuhEntity)
                        .map(e -> (GuhEntity) e)
                        .orElse(null);
                if (toon != null) {
                    toon.setInSittingPose(false);
                    toon.setRunningInWheel(true);
                }
            }
            return toon;
        }

        @Override
        public void preRemoveSideEffects(BlockPos pos, BlockState state) {
            // Only on the server, the guh drops as an item tracked as lying on the ground;
            // clearing guh keeps a second call from dropping another copy.
            if (level != null && !level.isClientSide() && guh != null) {
                ItemStack item = PickedUpGuhItem.of(guh);
                GuhVolger.item(item, PlekSoort.ITEM_GROND, level.dimension(), pos, "", level.getGameTime());
                Block.popResource(level, pos, item);
                guh = null;
            }
            super.preRemoveSideEffects(pos, state);
        }

        @Override
        protected void loadAdditional(ValueInput in) {
            super.loadAdditional(in);
            CompoundTag nieuw = in.read("Guh", CompoundTag.CODEC).orElse(null);
            // The display entity is kept when a load carries the same tag, so sync updates do not
            // restart its animation.
            if (nieuw == null || !nieuw.equals(guh)) toon = null;
            guh = nieuw;
            baas = in.read("Baas", UUIDUtil.CODEC).orElse(null);
            oefen = in.getBooleanOr("Oefen", false);
        }

        @Override
        protected void saveAdditional(ValueOutput uit) {
            super.saveAdditional(uit);
            uit.putBoolean("HeeftGuh", guh != null);
            if (guh != null) uit.store("Guh", CompoundTag.CODEC, guh);
            uit.storeNullable("Baas", UUIDUtil.CODEC, baas);
            uit.putBoolean("Oefen", oefen);
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // Sends the full save, including Guh and Baas, so clientTick and toonGuh have the tag
            // they need.
            return saveWithoutMetadata(registries);
        }
    }
}
