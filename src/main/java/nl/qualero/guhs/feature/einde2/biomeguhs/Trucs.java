package nl.qualero.guhs.feature.einde2.biomeguhs;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.verhaal.VerhaalGuhs;

/**
 * Gedeelde hulpjes voor de biome-guhs: de server-tick per variant, tam/baas-checks, de doet-vlag,
 * geluid en meldingen.
 */
public final class Trucs {

    /** NBT-sleutel: de welkomstmelding is al verstuurd. */
    public static final String WELKOM = "guhs_einde2_biomeguhs_welkom";

    /** Stuurt de server-tick door naar de variant; andere varianten doen niets. */
    static void tick(GuhEntity guh) {
        // The default branch returns before the welcome check, so only these six variants ever get
        // a welcome message.
        switch (guh.getVariant()) {
            case KORSTGUH -> Korstbal.serverTick(guh);
            case DUINGUH -> Duingraver.serverTick(guh);
            case KRUIMELGUH -> Kruimelzweef.serverTick(guh);
            case SCHIMMELGUH -> Schimmellamp.serverTick(guh);
            case KOORGUH -> Koorzang.serverTick(guh);
            case KRISTALGUH -> Kristalneus.serverTick(guh);
            default -> {
                return;
            }
        }
        // Eens per seconde kijken of de baas nog een welkomstmelding moet krijgen.
        if ((guh.tickCount + guh.getId()) % 20 == 0 && tam(guh)
                && !guh.getPersistentData().getBooleanOr(WELKOM, false)) {
            // The flag is stored in persistent data, so each guh sends the welcome at most once,
            // even after a save.
            welkom(guh);
        }
    }

    private static void welkom(GuhEntity guh) {
        // If no usable owner is found, nothing is written and the check runs again a second later.
        ServerPlayer baas = Trucs.baas(guh);
        if (baas == null) {
            return;
        }
        // The flag is set before the message is sent.
        guh.getPersistentData().putBoolean(WELKOM, true);
        baas.sendSystemMessage(Component.translatable("gui.guhs.einde2_biomeguhs.getemd."
                + guh.getVariant().id(), guh.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        GidsFeature.grant(baas, "guheinde/einde2_biomeguhs_eerste");
    }

    /** Tam, levend en geen kopie. */
    public static boolean tam(GuhEntity guh) {
        return guh.isTame() && guh.isAlive() && !VerhaalGuhs.isKopie(guh);
    }

    /** De baas, alleen als die in dezelfde wereld is en geen toeschouwer. */
    @Nullable
    public static ServerPlayer baas(GuhEntity guh) {
        // Returns null if the owner is offline, is not a server player, is in another level or is
        // spectating.
        return guh.getOwner() instanceof ServerPlayer sp && sp.level() == guh.level() && !sp.isSpectator() ? sp : null;
    }

    /** De baas, alleen als die binnen {@code afstand} van de guh is. */
    @Nullable
    public static ServerPlayer baasBij(GuhEntity guh, double afstand) {
        ServerPlayer baas = baas(guh);
        // Squared distances are compared. For afstand 16, the limit is 256.
        return baas != null && baas.distanceToSqr(guh) <= afstand * afstand ? baas : null;
    }

    /** Of de guh z'n variant-truc aan heeft (hook-vlag {@code Integer.MIN_VALUE}). */
    public static boolean doet(GuhEntity guh) {
        return GuhHooks.heeft(guh, Integer.MIN_VALUE);
    }

    static void zet(GuhEntity guh, boolean aan) {
        // The hook is written only when the value actually changes.
        if (doet(guh) != aan) {
            GuhHooks.zet(guh, Integer.MIN_VALUE, aan);
        }
    }

    static void geluid(GuhEntity guh, SoundEvent geluid, float volume, float pitch) {
        // The null player means the sound is sent to every nearby player.
        guh.level().playSound(null, guh.getX(), guh.getY(), guh.getZ(), geluid,
                SoundSource.NEUTRAL, volume, pitch);
    }

    /** Toont de baas een actie-bericht boven de hotbar, in licht paars. */
    static void meld(ServerPlayer baas, GuhEntity guh, String key) {
        baas.sendOverlayMessage(Component.translatable("gui.guhs.einde2_biomeguhs." + key,
                guh.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private Trucs() {}
}
