package nl.qualero.guhs.feature.vadsrijk.tapijt;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;

/**
 * Het vliegende tapijt: een rijdier met eigen uiterlijken (weefsel, kwasten en kussens) en een
 * afstembare vliegbalans die naar de spelers gestuurd wordt.
 */
public final class Tapijt {
    private Tapijt() {}
    public static final RijdierSoort SOORT = RijdierSoort.TAPIJT;
    /** Questlog-vlag die gezet wordt zodra de speler het tapijt krijgt. */
    public static final String VLAG = "tapijt_gekregen";

    /** Bron van de regenboog-kwasten. */
    public static final String BRON_KWASTJES = "z6_kwastjes";

    /** Bron van het karavaan-weefsel. */
    public static final String BRON_KARAVAAN = "z6_eerste_karavaan";

    /** Per speler de balansversie die hij het laatst kreeg. */
    private static final Map<UUID, Integer> GESTUURD = new ConcurrentHashMap<>();
    private static boolean geregistreerd;

    /** Registreert de uiterlijken van het tapijt, maar één keer. */
    public static synchronized void registreerUiterlijk() {
        // Guarded and synchronized, so variants are registered only once even when called from
        // several threads.
        if (geregistreerd) return;
        geregistreerd = true;
        Uiterlijk.zonderGarderobe(SOORT);
        // Weefsel (vacht).
        weefsel("naturel",   -2072454, Uiterlijk.Bron.START);
        weefsel("turkoois",  -12601168, Uiterlijk.Bron.stal(2000L));
        weefsel("granaat",   -6673862, Uiterlijk.Bron.stal(2000L));
        weefsel("zandroos",  -866656, Uiterlijk.Bron.veren(8));
        weefsel("nacht",     -13751190, Uiterlijk.Bron.prestatie("lv10_tapijt"));
        weefsel("karavaan",  -3630532, Uiterlijk.Bron.api(BRON_KARAVAAN));
        // Patroon: de kwasten.
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.PATROON, "kwast_goud", SOORT, -14272,
                Uiterlijk.Bron.START));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.PATROON, "kwast_roze", SOORT, -32844,
                Uiterlijk.Bron.stal(500L)));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.PATROON, "kwast_turkoois", SOORT, -12529464,
                Uiterlijk.Bron.stal(500L)));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.PATROON, "kwast_wit", SOORT, -461569,
                Uiterlijk.Bron.veren(3)));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.PATROON, "kwast_regenboog", SOORT, -5209857,
                Uiterlijk.Bron.api(BRON_KWASTJES)));
        // Tuig: de kussens.
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.TUIG, "kussen_roze", SOORT, -25400,
                Uiterlijk.Bron.START));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.TUIG, "kussen_saffraan", SOORT, -20432,
                Uiterlijk.Bron.stal(400L)));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.TUIG, "kussen_turkoois", SOORT, -12533568,
                Uiterlijk.Bron.stal(400L)));
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.TUIG, "kussen_paars", SOORT, -7712568,
                Uiterlijk.Bron.veren(4)));
    }

    private static void weefsel(String id, int kleur, Uiterlijk.Bron bron) {
        Uiterlijk.registreer(new Uiterlijk.Variant(Uiterlijk.As.VACHT, id, SOORT, kleur, bron));
    }

    // ── verhaal ────────────────────────────────────────────────────

    /** Geeft de speler het tapijt; {@code true} als het nieuw was. */
    public static boolean geef(ServerPlayer speler) {
        // De vlag wordt altijd gezet, ook als de speler het tapijt al had.
        Questlog.zetVlag(speler, VLAG, true);
        // Only a new tapijt gets the default cushion and tassels; a player who already had one
        // keeps their own choices.
        boolean nieuw = Rijdieren.geef(speler, SOORT);
        if (nieuw) {
            // Standaard-uitrusting: roze kussen en gouden kwasten.
            Aankleden.kies(speler, SOORT, Uiterlijk.As.TUIG, "kussen_roze");
            Aankleden.kies(speler, SOORT, Uiterlijk.As.PATROON, "kwast_goud");
            Tips.toon(speler, "vadsrijk.tapijt.tip.gekregen");
        }
        return nieuw;
    }

    public static boolean heeft(ServerPlayer speler) {
        return Rijdieren.heeft(speler, SOORT);
    }

    /** Roept het tapijt op (en geeft het eerst als de speler het nog niet had); null als het
     *  opgeroepen rijdier geen {@link TapijtEntity} is. */
    public static TapijtEntity rijd(ServerPlayer speler) {
        // Riding always calls geef first, so the flag is set and a first ride also hands out the
        // tapijt.
        geef(speler);
        // Leaves any current vehicle before the mount is summoned.
        if (speler.isPassenger()) speler.stopRiding();
        RijdierEntity e = Rijdieren.roep(speler, SOORT);
        return e instanceof TapijtEntity t ? t : null;
    }

    /** Per-speler-tik: stuurt de balans opnieuw zodra de versie veranderd is, en toont de
     *  rij-tip zolang de speler op het tapijt zit. */
    static void spelerTik(ServerPlayer speler) {
        int v = TapijtBalans.versie();
        Integer oud = GESTUURD.get(speler.getUUID());
        // Sends on the first tick for a player and again whenever the balance version changes, so
        // an unchanged version sends nothing.
        if (oud == null || oud != v) {
            GESTUURD.put(speler.getUUID(), v);
            TapijtPayloads.stuur(speler);
        }
        // Checks the summoned type and its soort, so only riding this tapijt shows the tip.
        if (speler.getVehicle() instanceof TapijtEntity t && t.soort() == SOORT) {
            Tips.toon(speler, "vadsrijk.tapijt.tip.rijden");
        }
    }

    /** Vergeet welke balansversie deze speler kreeg. */
    static void weg(UUID id) {
        // After removal, the next spelerTik for this player sends the balance again.
        GESTUURD.remove(id);
    }
}
