package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;

/**
 * <h2>DE GOUDEN VEER</h2>
 *
 * <p>{@value #NODIG} veren ruil je voor de GOUDEN pluim-kleur van je rijdier.</p>
 */
public final class GoudenVeren {
    private GoudenVeren() {}

    public static final int NODIG = 25;
    public static final double DROPKANS = 0.10;

    public static int aantal(ServerPlayer p) { return Z3Data.veren(p); }

    /** Voegt {@code n} veren toe en geeft een toon. */
    public static void geef(ServerPlayer p, int n) {
        // Zero or negative amounts change nothing and produce no sound or message.
        if (n <= 0) return;
        Z3Data.zetVeren(p, Z3Data.veren(p) + n);
        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.5F);
        // The message key depends on whether the gold colour is already owned. The new total and
        // NODIG are passed as arguments.
        p.sendSystemMessage(Component.translatable(
                        heeftGoud(p) ? "vadsrijk.z3.systemen.veer.erbij_al" : "vadsrijk.z3.systemen.veer.erbij",
                        n, Z3Data.veren(p), NODIG)
                .withStyle(ChatFormatting.GOLD));
    }

    /** Item-stapel van {@code n} gouden veren. */
    public static ItemStack item(int n) {
        return new ItemStack((ItemLike) Z3Spul.GOUDEN_VEER.get(), n);
    }

    /** Neemt {@code n} veren af, alleen als dat kan. */
    public static boolean neem(ServerPlayer p, int n) {
        // Refuses n <= 0 and any amount above the balance, so the count never goes below zero.
        if (n <= 0 || Z3Data.veren(p) < n) return false;
        Z3Data.zetVeren(p, Z3Data.veren(p) - n);
        return true;
    }

    /** Heeft de speler de GOUDEN pluim-kleur al? */
    public static boolean heeftGoud(ServerPlayer p) {
        return Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.GOUD);
    }

    /** Kan de speler veren ruilen voor de gouden kleur? */
    public static boolean kanRuilen(ServerPlayer p) {
        // Owning gold already blocks the trade regardless of the feather count.
        return !heeftGoud(p) && Z3Data.veren(p) >= NODIG;
    }

    /** Ruilt {@value #NODIG} veren voor de gouden kleur; meldt anders waarom niet. */
    public static boolean ruil(ServerPlayer p) {
        if (!kanRuilen(p)) {
            p.sendSystemMessage(Component.translatable(
                            heeftGoud(p) ? "vadsrijk.z3.systemen.veer.al_goud" : "vadsrijk.z3.systemen.veer.te_weinig",
                            Z3Data.veren(p), NODIG)
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Exactly NODIG feathers are taken, and any surplus stays with the player.
        Z3Data.zetVeren(p, Z3Data.veren(p) - NODIG);
        geefGoud(p);
        return true;
    }

    /** Rolt de buit {@code vahoeg_goud} voor de speler. */
    public static boolean rolGoudenPluimguh(ServerPlayer p) {
        return nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit.rol(p, "vahoeg_goud");
    }

    /** Geeft de gouden kleur met melding, zonder veren af te nemen. */
    public static void geefGoudPubliek(ServerPlayer p) {
        geefGoud(p);
    }

    /** Geeft de gouden kleur; alleen als dat lukt volgen geluid en melding. */
    static void geefGoud(ServerPlayer p) {
        // When geefKleur reports false, there is no sound and no broadcast.
        if (!Rijdieren.geefKleur(p, RijdierSoort.PluimKleur.GOUD)) return;
        nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil.geluid(p,
                net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1F, 0.9F);
        // melding aan alle spelers op de server
        MinecraftServer server = p.level().getServer();
        // The broadcast is skipped when the level has no server.
        if (server != null) {
            server.getPlayerList().broadcastSystemMessage(Component.translatable(
                            "vadsrijk.z3.systemen.veer.melding", p.getDisplayName())
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        }
    }
}
