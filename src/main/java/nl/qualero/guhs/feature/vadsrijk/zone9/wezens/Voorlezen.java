package nl.qualero.guhs.feature.vadsrijk.zone9.wezens;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;

/**
 * Het boekenwurmpje leest bij een klik de volgende strook voor in de chat, met een hart en een bladzijdegeluid.
 * Spelers in de buurt lezen mee.
 */
public final class Voorlezen {

    public static final String PET = "boekenwurmpje";
    public static final String ZIN = "vadsrijk.z9verhaal.strook.";
    public static final double BEREIK = 5.0;
    /** Hoe ver spelers de voorgelezen regel horen. */
    public static final double HOREN = 10.0;

    private static final Map<UUID, Integer> BLADZIJ = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();

    private Voorlezen() {}

    /** Klik bij het eigen boekenwurmpje binnen bereik; hooguit eens per 8 ticks. */
    static void klik(ServerPlayer p) {
        HuisdierEntity h = Huisdieren.uit(p);

        // Only the player's own boekenwurmpje, within BEREIK, on a server level.
        if (h == null || !PET.equals(h.soortId()) || h.distanceTo(p) > BEREIK
                || !(p.level() instanceof ServerLevel sl)) {
            return;
        }
        long nu = sl.getGameTime();
        // The click time is stored even when the click is then refused, so steady clicking within
        // 8 ticks keeps pushing the next reading back.
        Long vorig = LAATST.put(p.getUUID(), nu);

        // A clock that went backwards (nu below vorig) does not block.
        if (vorig != null && nu - vorig < 8 && nu >= vorig) {
            return;
        }
        Component zin = volgende(p.getUUID());
        Component regel = Component.translatable("vadsrijk.z9wezens.wurm.blad", zin).withStyle(ChatFormatting.GREEN);

        for (ServerPlayer q : sl.players()) {
            if (q.distanceTo(h) <= HOREN) {
                q.sendSystemMessage(regel);
            }
        }
        Getallen.tekst(sl, h.getX(), h.getY() + 1.2, h.getZ(), zin, 0.8f);
        sl.sendParticles(ParticleTypes.HEART, h.getX(), h.getY() + 0.9, h.getZ(), 1, 0.2, 0.1, 0.2, 0.0);
        sl.playSound(null, h.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.NEUTRAL, 1f, 1.3f);
    }

    /** Elke 8e "zin" is een boer van de wurm; de andere lopen de 32 stroken rond. */
    static Component volgende(UUID p) {
        // n is this player's 0-based request count.
        int n = BLADZIJ.merge(p, 1, Integer::sum) - 1;

        if (n % 8 == 7) {
            return Component.translatable("vadsrijk.z9wezens.wurm.burp");
        }
        // Burps are left out of the count so stroken stay in order: n=8 gives strook 8, and n=36
        // wraps to strook 1.
        int k = (n - n / 8) % 32 + 1;
        // A strook without a translation becomes a burp.
        return Component.translatable(Language.getInstance().has(ZIN + k) ? ZIN + k : "vadsrijk.z9wezens.wurm.burp");
    }

    /**
     * Clears both per-player maps for this UUID.
     */
    static void vergeet(UUID p) {
        BLADZIJ.remove(p);
        LAATST.remove(p);
    }
}
