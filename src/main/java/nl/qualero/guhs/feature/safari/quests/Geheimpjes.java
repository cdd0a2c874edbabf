package nl.qualero.guhs.feature.safari.quests;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;

/**
 * Verborgen geheimpjes in het park: klik op het blok om er een te vinden. Elk
 * geheimpje levert eenmalig munten op; wie ze allemaal vindt, krijgt de trofee.
 */
public final class Geheimpjes {

    /** Munten per gevonden geheimpje. */
    public static final int MUNTEN = 25;

    /** Vlag voor de trofee bij alle geheimpjes. */
    static final String TROFEE = "trofee_geheimpjes";

    /**
     * De speler klikt op een blok. Geeft {@code true} als het een geheimpje is,
     * ook als hij het al had gevonden.
     */
    static boolean klik(ServerPlayer p, BlockPos pos) {
        QuestData.Geheimpje g = QuestData.get().geheimpjeOp(pos);
        if (g == null) return false;
        vind(p, g);
        // This returns true for an already-found secret too, so the caller treats the click as
        // handled.
        return true;
    }

    /** Verwerkt een gevonden geheimpje. */
    static void vind(ServerPlayer p, QuestData.Geheimpje g) {
        MinecraftServer server = p.level().getServer();
        Component naam = Component.translatable("gui.guhs.safari.geheimpje." + g.id()).withStyle(ChatFormatting.YELLOW);

        // vindGeheimpje returns false when the id was already recorded. Only a first find goes
        // past this point.
        if (!SafariSpeler.vindGeheimpje(server, p.getUUID(), g.id())) {
            // Al gevonden: alleen een melding.
            p.sendOverlayMessage(Component.translatable("gui.guhs.safari.geheimpje.al", naam).withStyle(ChatFormatting.GRAY));
            return;
        }
        // This counts only ids that are still in the loaded data, so the message shows for example
        // "3 of 8".
        int n = gevonden(p);
        int totaal = QuestData.get().geheimpjes.size();
        SafariQuests.zeg(p, "gui.guhs.safari.geheimpje.gevonden", naam, n, totaal);
        // The coin key is per secret id, so verdienEens can keep the payout one-time on its own.
        SafariMunten.verdienEens(p, "geheimpje_" + g.id(), MUNTEN, "geheimpje");
        Beloningen.adv(p, "safari_geheimpje");

        if (p.level() instanceof ServerLevel level) {
            // The particles are centred on top of the block (+0.5, +1.0, +0.5): 12 of them, spread
            // 0.4/0.3/0.4, speed 0.
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    g.pos().getX() + 0.5, g.pos().getY() + 1.0, g.pos().getZ() + 0.5,
                    12, 0.4, 0.3, 0.4, 0.0);
            // A null player makes the sound audible to everyone nearby, the finder included.
            level.playSound(null, g.pos(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6F, 1.4F);
        }
        if (allemaal(p)) allesGevonden(p);
    }

    /**
     * Alle geheimpjes gevonden: het kruisje, en eenmalig de trofee.
     */
    static void allesGevonden(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        Beloningen.adv(p, "safari_geheimpjes_alle");
        // The TROFEE flag makes the trophy one-time. The advancement above is granted on every
        // call.
        if (!SafariSpeler.vlag(server, p.getUUID(), TROFEE)) {
            SafariSpeler.zetVlag(server, p.getUUID(), TROFEE, true);
            SafariQuests.zeg(p, "gui.guhs.safari.geheimpje.alle");
            SafariQuests.geef(p, new ItemStack(SafariQuests.GEHEIMPJES_TROFEE_ITEM.get()));
        }
    }

    public static int gevonden(ServerPlayer p) {
        Set<String> ids = SafariSpeler.geheimpjes(p.level().getServer(), p.getUUID());
        int n = 0;
        for (QuestData.Geheimpje g : QuestData.get().geheimpjes) if (ids.contains(g.id())) n++;
        return n;
    }

    /**
     * Of de speler alle geladen geheimpjes gevonden heeft.
     */
    public static boolean allemaal(ServerPlayer p) {
        int totaal = QuestData.get().geheimpjes.size();
        // With no secrets loaded, totaal is 0, and this guard keeps anyone from counting as having
        // found all of them.
        return totaal > 0 && gevonden(p) >= totaal;
    }

    private Geheimpjes() {}
}
