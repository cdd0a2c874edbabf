package nl.qualero.guhs.feature.einde2.mikas;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.quest.GuhDex;

/**
 * De [Kaasmijt]-uitval: een kans dat er bij het eten van een vrucht een kleine
 * kaasmijt uit valt, met een plopje, een flits, een melding en het dex-vinkje.
 */
public final class Kaasmijten {

    /** Eén op acht. */
    public static final int KANS = 8;

    private Kaasmijten() {}

    /** Rol voor een uitvallende mijt na het eten. true als er een mijt is verschenen. */
    public static boolean uitVrucht(ServerLevel level, Vec3 plek, @Nullable ServerPlayer eter) {
        // nextInt(KANS) gives 0 to KANS-1, so only 0 passes: with KANS = 8 that is one roll in
        // eight. KANS must stay positive.
        if (level.getRandom().nextInt(KANS) != 0) return false;
        KaasmijtEntity mijt = zet(level, plek);
        // If the mite could not be placed, there is no sound, particles, message or dex entry, and
        // the roll counts as a miss.
        if (mijt == null) return false;
        level.playSound(null, plek.x, plek.y, plek.z, E2MikasFeature.MIJT_PLOP.get(), SoundSource.NEUTRAL,
                0.8f, 1.2f + level.getRandom().nextFloat() * 0.3f);
        level.sendParticles(E2MikasFeature.FLITS.get(), plek.x, plek.y + 0.3, plek.z, 10, 0.2, 0.2, 0.2, 0.02);
        // Without an eater only the sound and particles play.
        if (eter != null) {
            eter.sendOverlayMessage(Component.translatable("gui.guhs.einde2_mikas.mijt_uit_vrucht")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            GuhDex.zie(eter, GuhVariant.KAASMIJT);
        }
        return true;
    }

    @Nullable
    public static KaasmijtEntity zet(ServerLevel level, Vec3 plek) {
        // Returns null if the type cannot create an entity or the level refuses to add it. Callers
        // treat null as no mite.
        KaasmijtEntity mijt = E2MikasFeature.KAASMIJT.get().create(level, EntitySpawnReason.TRIGGERED);
        if (mijt == null) return null;
        mijt.snapTo(plek.x, plek.y, plek.z, level.getRandom().nextFloat() * 360.0f, 0.0f);
        return level.addFreshEntity(mijt) ? mijt : null;
    }
}
