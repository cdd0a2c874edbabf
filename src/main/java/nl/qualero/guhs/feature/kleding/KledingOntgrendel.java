/*
 * Unlocks a clothing piece through KledingUnlocks and celebrates only when that reports a new
 * unlock. The celebration plays the unlock sound at the player and sprays confetti and hearts
 * around the head. It also sends a chat message naming the piece in gold.
 */
package nl.qualero.guhs.feature.kleding;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.entity.GuhClothes;

/** Ontgrendelen met feest: geluid, confetti en een bericht. */
public final class KledingOntgrendel {

    private KledingOntgrendel() {}

    /** Ontgrendelt een stuk met feest; geeft false (en geen feest) als de speler het al had. */
    public static boolean ontgrendel(ServerPlayer player, GuhClothes stuk) {
        if (!KledingUnlocks.ontgrendel(player, stuk)) return false;
        ServerLevel level = player.level();
        // With a null player argument the sound is sent to everyone nearby, including this player,
        // at volume 1 and pitch 1.2.
        level.playSound(null, player.blockPosition(), KledingFeature.ONTGRENDEL_SOUND.get(), SoundSource.PLAYERS, 1f, 1.2f);
        // Sends 30 confetti particles spread 0.5 by 0.3 by 0.5 around head height with speed 0.15;
        // the six hearts below have zero speed.
        level.sendParticles(KledingFeature.CONFETTI.get(), player.getX(), player.getY() + 1.6, player.getZ(),
                30, 0.5, 0.3, 0.5, 0.15);
        level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.2, player.getZ(), 6, 0.5, 0.4, 0.5, 0.0);
        // The piece name comes from the key item.guhs plus the piece's id, so that translation has
        // to exist for the message to read correctly.
        player.sendSystemMessage(Component.translatable("gui.guhs.kleding.ontgrendeld",
                Component.translatable("item.guhs." + stuk.id()).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }
}
