package nl.qualero.guhs.feature.safari.verblijf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;

/**
 * De verblijfsbord-winkel: het bord van een gefotografeerd diertje kopen,
 * voor een bedrag aan safarigeld en met een wachttijd ertussen.
 */
public final class VerblijfWinkel {

    private VerblijfWinkel() {}

    /** De dieren waarvan je het bord kunt kopen: alle gewone — niet de beloningen. */
    public static List<String> teKoop() {
        List<String> uit = new ArrayList<>();
        VerblijfData.alle().values().stream()
                .filter(d -> !d.beloning())
                .forEach(d -> uit.add(d.soort()));
        return uit;
    }

    /** De prijs van een bord, in safarigeld. */
    public static int prijs(String soort) {
        VerblijfData.Dier d = VerblijfData.dier(soort);
        return d == null ? 0 : d.prijs();
    }

    /** De klasse van een diertje — leeg als de soort onbekend is. */
    public static String klasse(String soort) {
        VerblijfData.Dier d = VerblijfData.dier(soort);
        return d == null ? "" : d.klasse();
    }

    /**
     * Het bord van een soort kan pas na de eerste foto — eerst moet hij
     * ontdekt zijn.
     */
    public static Reden kanKopen(ServerPlayer p, String soort) {
        VerblijfData.Dier d = VerblijfData.dier(soort);
        // Unknown species and reward animals never have a bord. The order of the checks decides
        // which message the player sees: species, then photo, then cooldown, then coins.
        if (d == null || d.beloning()) return Reden.GEEN_BORD;
        // Zero stars means the species has not been photographed yet.
        if (SafariSpeler.dex(p, soort).sterren() <= 0) return Reden.GEEN_FOTO;
        MinecraftServer mc = p.level().getServer();
        if (!SafariSpeler.kanBordKopen(mc, p.getUUID(), soort)) return Reden.COOLDOWN;
        if (!SafariMunten.kan(p, d.prijs())) return Reden.MUNTEN;
        return Reden.OK;
    }

    /** Koop het bord: neem de munten, begin de wachttijd en geef het blok. */
    public static boolean koop(ServerPlayer p, String soort) {
        Reden reden = kanKopen(p, soort);
        if (reden != Reden.OK) {
            // copy() gives a mutable component, so the message can be coloured red.
            p.sendOverlayMessage(reden.melding(p, soort).copy()
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // Coins are taken before the cooldown starts and the bord is given. If taking fails here,
        // nothing else changes and no message is sent.
        if (!SafariMunten.neem(p, prijs(soort))) return false;
        SafariSpeler.bordGekocht(p.level().getServer(), p.getUUID(), soort);
        geef(p, soort);
        p.sendSystemMessage(Component.translatable("gui.guhs.verblijf.koop.gekocht",
                VerblijfsbordItem.naam(soort)).withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Het bord in je inventaris (of op de grond als er geen plaats is). */
    public static void geef(ServerPlayer p, String soort) {
        ItemStack bord = VerblijfsbordItem.bord(soort);
        // Whatever the inventory cannot take is dropped at the player's feet.
        if (!p.getInventory().add(bord)) p.drop(bord, false);
    }

    /** Een zin voor de wachttijd — in uren, of als het nog dagen duurt. */
    public static Component tijd(long ms) {
        // Rounds up to whole hours, with at least 1. For example, 5,400,000 ms (90 minutes) shows
        // 2 hours, and zero or negative time still shows 1 hour. From 24 hours on, days are
        // rounded up too: 25 hours shows 2 days.
        long uur = Math.max(1, (ms + 3_600_000L - 1) / 3_600_000L);
        return uur >= 24
                ? Component.translatable("gui.guhs.verblijf.info.dagen", (uur + 23) / 24)
                : Component.translatable("gui.guhs.verblijf.info.uren", uur);
    }

    /** Waarom een bord nu niet gekocht kan worden. */
    public enum Reden {
        OK, GEEN_BORD, GEEN_FOTO, COOLDOWN, MUNTEN;

        /** De melding die de speler ziet. */
        public Component melding(ServerPlayer p, String soort) {
            Component naam = VerblijfsbordItem.naam(soort);
            return switch (this) {
                // koop never shows this, because it only sends a message when the reason is not
                // OK.
                case OK -> Component.empty();
                case GEEN_BORD -> Component.translatable("gui.guhs.verblijf.koop.geen_bord");
                case GEEN_FOTO -> Component.translatable("gui.guhs.verblijf.koop.geen_foto", naam);
                // The time left is the moment the bord becomes free minus now.
                case COOLDOWN -> Component.translatable("gui.guhs.verblijf.koop.cooldown", naam,
                        tijd(SafariSpeler.bordVrijOp(p.level().getServer(), p.getUUID(), soort)
                                - Klok.nu()));
                case MUNTEN -> Component.translatable("gui.guhs.verblijf.koop.munten", prijs(soort));
            };
        }
    }
}
