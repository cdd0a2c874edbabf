package nl.qualero.guhs.feature.einde2.biomeguhs;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.knus.GuhHooks;

/**
 * Haar <em>koorzang</em>: een tamme koorguh zingt mee zolang er in de buurt een
 * <strong>jukebox</strong> speelt ({@link GuhEmotes#playingJukebox}). Verdwijnt de
 * muziek, dan valt ze weer stil.
 */
public final class Koorzang {

    /** Zo ver reikt ze om de muziek te horen. */
    public static final int BEREIK = 8;

    /** Iedere zoveelste tick wordt de muziek gecheckt. */
    public static final int STAP = 20;

    private Koorzang() {
    }

    /** Zingt deze koorguh mee met de muziek? */
    public static boolean zingt(GuhEntity guh) {
        return guh.getVariant() == GuhVariant.KOORGUH && Trucs.doet(guh);
    }

    /** Zet het meezingen aan/uit; kijkt om de {@link #STAP} ticks. */
    static void serverTick(GuhEntity guh) {
        // Adding the entity id spreads the checks, so not every koorguh checks on the same tick.
        // Each one checks once per 20 ticks.
        if ((guh.tickCount + guh.getId()) % STAP != 0) {
            return;
        }
        // A napping guh (flag 4096) does not sing.
        boolean muziek = Trucs.tam(guh) && !guh.isPassenger()
                && !GuhHooks.heeft(guh, 4096)
                && GuhEmotes.playingJukebox(guh.level(), guh.blockPosition(), BEREIK) != null;
        // Only a change of state gives progress and a message, so these happen once each time she
        // starts singing.
        if (muziek != Trucs.doet(guh)) {
            Trucs.zet(guh, muziek);
            ServerPlayer baas = muziek ? Trucs.baasBij(guh, 24.0) : null;
            if (baas != null) {
                GidsFeature.grant(baas, "guheinde/einde2_biomeguhs_koor");
                Trucs.meld(baas, guh, "zingt");
            }
        }
        if (muziek && guh.level() instanceof ServerLevel level) {
            Trucs.geluid(guh, E2BiomeguhsFeature.KOORGUH_ZING.get(), 0.8F, guh.getVoicePitch());
            // With a count of 0 the offsets are sent as one particle's motion. For NOTE the x
            // value picks the colour, and 0 to 23/24 covers the 24 note colours.
            level.sendParticles(ParticleTypes.NOTE, guh.getX(), guh.getY() + guh.getBbHeight() + 0.5, guh.getZ(),
                    0, guh.getRandom().nextInt(24) / 24.0, 0.0, 0.0, 1.0);
        }
    }
}
