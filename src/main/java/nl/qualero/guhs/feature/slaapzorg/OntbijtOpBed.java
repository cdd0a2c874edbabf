/*
 * Breakfast in bed for a sleeping Guh. klik filters the click by item, sleep and secondary use,
 * and lets the client report success without changing anything. Outside morning, day or nap it
 * refuses with a message; otherwise it calls geef and takes one item unless the player has instant
 * build. geef wakes the Guh, starts a yawn, schedules the lip-smack that Moeheid.tick plays later
 * and heals it. It grants the rested effect at most once per rhythm day and tells the player which
 * case applied.
 */
package nl.qualero.guhs.feature.slaapzorg;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.BandFeature;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.kamperen.KamperenFeature;
import nl.qualero.guhs.feature.knus.Dagdeel;
import nl.qualero.guhs.feature.wereldleven.Dagritme;
import nl.qualero.guhs.registry.ModItems;

/** Ontbijt-op-bed: kaasknabbels geven aan een slapende Guh. */
final class OntbijtOpBed {

    private OntbijtOpBed() {
    }

    /** Duur van het uitgerust-effect na een ontbijt op bed (game-ticks). */
    static final int UITGERUST_TICKS = 300 * 60;

    static boolean isOntbijt(ItemStack stack) {
        // Either cheese snack item counts, as does any stack matching BandFeature.SNACKS.
        return stack.is(ModItems.KAAS_KNABBELS.get()) || stack.is(ModItems.GEFRITUURDE_KAASKNABBELS.get())
                || stack.is(BandFeature.SNACKS);
    }

    /** Ontbijt in de hand bij een slapende Guh: overdag wakker maken en voeren. */
    static InteractionResult klik(GuhEntity guh, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // PASS lets other interaction handlers deal with the click, such as a secondary-use click.
        if (!isOntbijt(stack) || !Slapen.slaapt(guh) || player.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }
        if (guh.level().isClientSide()) {
            // The client only reports success; the server applies the effects.
            return InteractionResult.SUCCESS;
        }
        Dagdeel d = Slapen.dagdeel(guh);
        if (d != Dagdeel.OCHTEND && d != Dagdeel.DAG && d != Dagdeel.DUTJE) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.slaapzorg.ontbijt.te_vroeg",
                    guh.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
            // Too early still answers SUCCESS, so the click is used up but the item is kept.
            return InteractionResult.SUCCESS;
        }
        // A player that is not a ServerPlayer is passed as null, and geef then skips the message.
        geef(guh, player instanceof ServerPlayer sp ? sp : null);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    /** Ontbijt geven; de Guh wordt er altijd wakker van. */
    static void geef(GuhEntity guh, ServerPlayer player) {
        Slapen.wordWakker(guh, false);
        guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
        // Four ticks after the yawn emote's length. Moeheid checks only once a second, so the
        // smack can land up to 19 ticks later.
        guh.getPersistentData().putLong("guhs_slaapzorg_smakken_om",
                guh.level().getGameTime() + Emote.GAPEN.ticks + 4);
        guh.heal(4.0F);
        // het uitgerust-effect komt maar één keer per dag
        long dag = Dagritme.ritmeDag(guh.level()) + 1;   // +1: 0 blijft "nooit"
        // Only the effect depends on this; waking, healing and the smack happen on every feed.
        boolean eerste = guh.getPersistentData().getLongOr("guhs_slaapzorg_ontbijt", 0L) != dag;
        if (eerste) {
            guh.getPersistentData().putLong("guhs_slaapzorg_ontbijt", dag);
            guh.addEffect(new MobEffectInstance(KamperenFeature.UITGERUST, UITGERUST_TICKS, 0));
        }
        if (guh.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HEART, guh.getX(), guh.getY() + guh.getBbHeight() + 0.3, guh.getZ(),
                    5, 0.4, 0.3, 0.4, 0);
            // A null player means every nearby player hears the sound, including the one feeding.
            sl.playSound(null, guh.blockPosition(), SoundEvents.GENERIC_EAT.value(), SoundSource.NEUTRAL,
                    0.6f, 1.3f);
        }
        if (player != null) {
            player.sendOverlayMessage(Component.translatable(
                    eerste ? "gui.guhs.slaapzorg.ontbijt.lekker" : "gui.guhs.slaapzorg.ontbijt.nog_een",
                    guh.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
