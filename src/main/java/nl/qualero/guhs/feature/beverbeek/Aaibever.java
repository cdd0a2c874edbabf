package nl.qualero.guhs.feature.beverbeek;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.quest.GuhAdvancements;

/** Het aaien van bevers: hartjes, geluid, een blije actie en een melding. */
public final class Aaibever {

    public static final String TAG = "guhs_aaibever";
    public static final int REGELS = 4;

    /** Vaste bever: een SafariDier met de aaibever-tag. */
    public static boolean is(Entity e) {
        return e instanceof SafariDier d && d.entityTags().contains(TAG);
    }

    /** Aaibaar voor iedere bever: vast of wild. */
    public static boolean aaibaar(Entity e) {
        return is(e) || WildeBevers.is(e);
    }

    private Aaibever() {}

    /**
     * Klik precies op het model: ook hier wordt de interactie geannuleerd met SUCCESS als
     * resultaat, zodat er verder niets met de bever gebeurt.
     */
    static void opInteractieSpecifiek(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!aaibaar(event.getTarget())) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Aait de bever bij een klik met de hoofdhand op de server. Een vaste bever levert daarbij de
     * spaander-advancement op; de melding kiest een van {@link #REGELS} regels.
     */
    static void opInteractie(PlayerInteractEvent.EntityInteract event) {
        if (!aaibaar(event.getTarget())) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // The event is already cancelled at this point, so off-hand and client-side clicks are
        // swallowed too. Only the main-hand click on the server pets, so one click pets at most
        // once.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getLevel() instanceof ServerLevel level)) return;
        // The cast assumes every aaibaar target is a SafariDier; is() proves that only for fixed
        // beavers.
        aai(level, (SafariDier) event.getTarget());

        // Only fixed beavers grant the advancement, wild ones never do.
        if (event.getEntity() instanceof ServerPlayer sp && is(event.getTarget())) {
            GuhAdvancements.grant(sp, "beverbeek_spaander");
        }

        // nextInt(REGELS) gives 0 to 3, so keys aai.0 through aai.3 must exist; raising REGELS
        // needs new translation keys.
        event.getEntity().sendOverlayMessage(Component
                .translatable("gui.guhs.beverbeek.aai." + level.getRandom().nextInt(REGELS))
                .withStyle(ChatFormatting.GOLD));
    }

    public static void aai(ServerLevel level, SafariDier bever) {
        // Hearts start 0.3 above the top of the hitbox: 4 particles, spread 0.3/0.2/0.3, speed 0.
        level.sendParticles(ParticleTypes.HEART, bever.getX(),
                bever.getY() + bever.getBbHeight() + 0.3, bever.getZ(), 4, 0.3, 0.2, 0.3, 0.0);
        bever.playAmbientSound();
        bever.speelActie("blij", 40);
    }
}
