package nl.qualero.guhs.feature.vadsrijk.zone6.bultguh;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;

/** The Bultguh mount: its coats and how a player is given one. */
public final class Bultguh {
    private Bultguh() {}

    /** All Bultguh coats. */
    public static final List<String> VACHTEN = List.of(
        "naturel", "saffraan", "wolkwit", "kaneel", "sterrennacht"
    );

    /** The coats that can be chosen when giving a Bultguh. */
    public static final List<String> KEUZE = List.of("naturel", "saffraan", "wolkwit", "kaneel");

    private static boolean klaar;

    /** Registers the Bultguh coats in the rijdier system. Idempotent. */
    public static void registreer() {
        // The flag is set before registering, so a second call adds nothing.
        if (klaar) return;
        klaar = true;
        RijdierSoort b = RijdierSoort.BULTGUH;
        Uiterlijk.registreer(new Uiterlijk.Variant(
            Uiterlijk.As.VACHT, "naturel", b, 0xFFF2B4B0, Uiterlijk.Bron.START));
        Uiterlijk.registreer(new Uiterlijk.Variant(
            Uiterlijk.As.VACHT, "saffraan", b, 0xFFFFC048, Uiterlijk.Bron.stal(30 * 60L)));
        Uiterlijk.registreer(new Uiterlijk.Variant(
            Uiterlijk.As.VACHT, "wolkwit", b, 0xFFF6F4FF, Uiterlijk.Bron.stal(30 * 60L)));
        Uiterlijk.registreer(new Uiterlijk.Variant(
            Uiterlijk.As.VACHT, "kaneel", b, 0xFFC0784A, Uiterlijk.Bron.stal(30 * 60L)));
        Uiterlijk.registreer(new Uiterlijk.Variant(
            Uiterlijk.As.VACHT, "sterrennacht", b, 0xFF3A3478,
            Uiterlijk.Bron.api("z6_raid_sterrennacht")));
        // Registers the Bultguh itself as coming from the "z6_stal" source.
        Aankleden.SOORT_BRON.put(b, Uiterlijk.Bron.api("z6_stal"));
    }


    /** Gives a player a Bultguh and selects the chosen coat, falling back to "naturel" for a coat
     *  outside [#KEUZE]. Returns whether the Bultguh was newly given. */
    public static boolean geef(ServerPlayer p, String vacht) {
        // The coat is still given and selected when the player already had a Bultguh; only the
        // return value shows this.
        boolean nieuw = Rijdieren.geef(p, RijdierSoort.BULTGUH);
        String v = KEUZE.contains(vacht) ? vacht : "naturel";
        // "naturel" has the START source, so only other coats are granted, and this happens before
        // kies selects them.
        if (!v.equals("naturel")) Aankleden.geef(p, "vacht:bultguh:" + v);
        Aankleden.kies(p, RijdierSoort.BULTGUH, Uiterlijk.As.VACHT, v);
        return nieuw;
    }

    /** Gives a player a Bultguh with the naturel coat. Returns whether it was newly given. */
    public static boolean geef(ServerPlayer p) {
        return geef(p, "naturel");
    }
}
