package nl.qualero.guhs.feature.park.plek;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.fish.AbstractSchoolingFish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.bio.dieren.KoiEntity;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModItems;

/**
 * Een <b>Knabbelkoi</b> in het park: een {@link KoiEntity} die je met <i>Kaasknabbels</i> uit de hand
 * voert, waarna hij met een plons uit het water springt. Hij laat zich niet scheppen en despawnt nooit.
 */
public class Knabbelkoi extends KoiEntity {

    public Knabbelkoi(EntityType<? extends AbstractSchoolingFish> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean uitgerust() {
        return false;
    }

    /**
     * Voert de koi; in het water springt hij met een plons omhoog. Met een speler erbij volgen een
     * advancement en een melding.
     */
    @Override
    @Nullable
    public KoiEntity voer(@Nullable ServerPlayer speler) {
        // The base feeding runs without the player. The advancement and message for a player are
        // given below.
        super.voer(null);
        if (this.level() instanceof ServerLevel lvl) {
            if (this.isInWater()) {
                // Adds 0.62 upward speed for the jump.
                this.setDeltaMovement(this.getDeltaMovement().add(0, 0.62, 0));
                // Marks the motion change so the server sends the new velocity to clients.
                this.hurtMarked = true;
                lvl.playSound(null, this,
                        SoundEvents.GENERIC_SPLASH, SoundSource.NEUTRAL, 0.6F, 1.3F);
                lvl.sendParticles(ParticleTypes.SPLASH,
                        this.getX(), this.getY() + 0.6, this.getZ(), 12, 0.3, 0.1, 0.3, 0.1);
            }
            if (speler != null) {
                GuhAdvancements.grant(speler, "parkplek_knabbelkoi");
                speler.sendOverlayMessage(Component.translatable("gui.guhs.parkplek.koi.plons")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        // Always returns null, whatever the base call returned.
        return null;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Niet met een emmer te scheppen: alleen een melding.
        if (stack.is(Items.WATER_BUCKET)) {
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("gui.guhs.parkplek.koi.emmer")
                        .withStyle(ChatFormatting.GOLD));
            }
            return InteractionResult.SUCCESS;
        }
        // Kaasknabbels uit de hand voeren.
        if (stack.is(ModItems.KAAS_KNABBELS.get())) {
            // Only the server uses up a snack and feeds. The client still returns SUCCESS for the
            // hand swing.
            if (player instanceof ServerPlayer sp) {
                stack.consume(1, player);
                voer(sp);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    /** Despawnt nooit op afstand. */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /** Blijft altijd bewaard. */
    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }
}
