/*
 * Registers the crafting island's content once. This covers the Knutsel NPC, four island workshops
 * whose masters all face the square, six resource groups centred on named spots, four more
 * workshops in zones 2 and 3, and a text source for empty information boards. Board text depends
 * on the board's block position. Inside the area with id ambachtseiland, a board gets the text key
 * of the nearest known board spot within nine blocks, or the signpost key when no spot is that
 * close. Spot names are looked up through WereldPlekken, and spots without a position are skipped.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.safari.kriebel.InfobordBlockEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;

/**
 * Het ambachtseiland: de Meester Knutsel, de werkplaatsen van de meesters,
 * de grondstofgroepen en de teksten op de informatieborden.
 */
public final class EilandRegistratie {
    private EilandRegistratie() {}

    /** De knutselaar. */
    public static final String KNUTSEL = "meester_knutsel";
    /** Het midden-plein waar de meesters naar kijken. */
    public static final String PLEIN = "ambacht_plein";
    /** Wat de korven in het bijenhofje opleveren. */
    public static final String HONING = "klaverhoning";
    /**
     * Passed as the last two arguments of every groep call in registreer; the korfGroep call does
     * not take them.
     */
    public static final int LEEG_MIN = 20;
    public static final int LEEG_MAX = 30;

    /** groep-id → centrum-plek. */
    public static final Map<String, String> GROEPEN = Map.of(
            "eiland_groeve", "ambacht_groeve.midden",
            "eiland_bosje", "ambacht_bosje.midden",
            "eiland_bloemenwei", "ambacht_bloemenwei.midden",
            "eiland_bijenhofje", "ambacht_bijenhofje.midden",
            "eiland_visvijver", "ambacht_visvijver.midden",
            "eiland_vissteiger", "ambacht_vissteiger.midden");

    /** werkplaats-id → plaats van de meester. */
    public static final Map<String, String> MEESTERS = Map.of(
            "amb_smid_eiland", "ambacht_smederij.voor",
            "amb_kok_eiland", "ambacht_keuken.voor",
            "amb_vis_eiland", "ambacht_viswinkel.voor",
            "amb_verzamel_eiland", "ambacht_verzamelhuisje.voor");

    /**
     * Set inside the synchronized registreer before anything is registered, so a repeated or
     * concurrent call returns at once and adds nothing twice.
     */
    private static boolean klaar;

    static synchronized void registreer() {
        if (klaar) {
            return;
        }
        klaar = true;

        // ── De knutselaar ────────────────────────────────────────────────────
        BlockPos k = WereldPlekken.plek("ambacht_knutsel");
        // plek gives null for a spot with no known position; then no NPC is added, but the rest of
        // the registration still runs.
        if (k != null) {
            Npcs.voegToe(new NpcDef(KNUTSEL, k, 180f, GuhVariant.GOLDEN,
                    List.of(GuhClothes.TIMMER_HELMPJE, GuhClothes.MONOCLE,
                            GuhClothes.TIMMER_GEREEDSCHAPSRIEM),
                    NpcDef.Gedrag.STAAN, null, 1.1f));
        }
        // ── Werkplaatsen op het eiland ───────────────────────────────────────
        // De meesters kijken allemaal naar het plein.
        AmbachtPlekken.werkplaats("amb_smid_eiland", 1, MEESTERS.get("amb_smid_eiland"), Ambacht.SMEDEN, true);
        AmbachtPlekken.werkplaats("amb_kok_eiland", 1, MEESTERS.get("amb_kok_eiland"), Ambacht.KOKEN, true);
        AmbachtPlekken.werkplaats("amb_vis_eiland", 1, MEESTERS.get("amb_vis_eiland"), Ambacht.VISSEN, true);
        AmbachtPlekken.werkplaats("amb_verzamel_eiland", 1, MEESTERS.get("amb_verzamel_eiland"), Ambacht.VERZAMELEN, true);
        // Runs after all four island werkplaats calls and gives every id in MEESTERS the same look
        // target, PLEIN; the zone 2 and 3 workshops are not in MEESTERS and get no kijk call.
        for (String m : MEESTERS.keySet()) {
            AmbachtPlekken.kijk(m, PLEIN);
        }

        // ── Grondstofgroepen ─────────────────────────────────────────────────
        AmbachtPlekken.groep("eiland_groeve", 1, GROEPEN.get("eiland_groeve"), NodeSoort.ERTS, 1, 16, 16, LEEG_MIN, LEEG_MAX);
        AmbachtPlekken.groep("eiland_bosje", 1, GROEPEN.get("eiland_bosje"), NodeSoort.HOUT, 1, 10, 16, LEEG_MIN, LEEG_MAX);
        AmbachtPlekken.groep("eiland_bloemenwei", 1, GROEPEN.get("eiland_bloemenwei"), NodeSoort.KRUID, 1, 10, 14, LEEG_MIN, LEEG_MAX);
        // The bee yard is registered through korfGroep, with no NodeSoort and no LEEG range; the
        // product text it passes is the same as HONING.
        AmbachtPlekken.korfGroep("eiland_bijenhofje", 1, GROEPEN.get("eiland_bijenhofje"), 1, "klaverhoning", 4, 12);
        AmbachtPlekken.groep("eiland_visvijver", 1, GROEPEN.get("eiland_visvijver"), NodeSoort.VIS, 1, 6, 10, LEEG_MIN, LEEG_MAX);
        AmbachtPlekken.groep("eiland_vissteiger", 1, GROEPEN.get("eiland_vissteiger"), NodeSoort.VIS, 1, 5, 10, LEEG_MIN, LEEG_MAX);
        // ── Werkplaatsen in zone 2 en 3 ──────────────────────────────────────
        AmbachtPlekken.werkplaats("amb_verzamel_z2", 2, "plein", Ambacht.VERZAMELEN, false);
        AmbachtPlekken.werkplaats("amb_vis_z2", 2, "plein", Ambacht.VISSEN, false);
        AmbachtPlekken.werkplaats("amb_verzamel_z3", 3, "markt", Ambacht.VERZAMELEN, false);
        AmbachtPlekken.werkplaats("amb_vis_z3", 3, "markt", Ambacht.VISSEN, false);
        // Tekst voor lege informatieborden op het eiland.
        InfobordBlockEntity.LEEG_TEKST.add((BiFunction<ServerPlayer, BlockPos, String[]>) EilandRegistratie::bordTekst);
    }

    /** Bord-plekken op het eiland en hun tekst-id. */
    static final Map<String, String> BORD_PLEKKEN = Map.of(
            "ambacht_brug_eiland", "welkom",
            "ambacht_knutsel", "knutsel",
            "ambacht_smederij.deur", "smederij",
            "ambacht_keuken.deur", "keuken",
            "ambacht_viswinkel.deur", "viswinkel",
            "ambacht_verzamelhuisje.deur", "verzamelhuisje");

    /** Maximale afstand tot een bord-plek. */
    static final int BORD_BIJ = 9;

    /** Tekst voor een leeg informatiebord op het ambachtseiland: de naam en de
     * tekst van de dichtstbijzijnde bord-plek; buiten het eiland null. */
    public static @Nullable String[] bordTekst(ServerPlayer p, BlockPos b) {
        // The area is looked up by the board's full block coordinates; with no area or another
        // area id the result is null, so the board gets no island text.
        Gebieden.Gebied g = Gebieden.op(b.getX(), b.getY(), b.getZ());
        if (g == null || !g.id().equals("ambachtseiland")) {
            return null;
        }
        // The first key is always the same name key. The second ends in the bordId result, for
        // example "vadsrijk.ambacht.eiland.bord.smederij" for a board near the smithy door.
        return new String[]{"vadsrijk.ambacht.eiland.bord.naam", "vadsrijk.ambacht.eiland.bord." + bordId(b)};
    }

    /** De dichtstbijzijnde bord-plek binnen {@link #BORD_BIJ}, anders de wegwijzer. */
    public static String bordId(BlockPos b) {
        String beste = "wegwijzer";
        // Distances are compared squared to avoid square roots: the search starts at 9 * 9 = 81
        // and keeps shrinking bd to the best spot found so far.
        double bd = BORD_BIJ * BORD_BIJ;
        for (Map.Entry<String, String> e : BORD_PLEKKEN.entrySet()) {
            BlockPos f = WereldPlekken.plek(e.getKey());
            if (f == null) {
                continue;
            }
            // Only X and Z count, so height difference is ignored. A spot 3 blocks east and 4
            // north gives d = 9 + 16 = 25, which beats the 81 limit.
            double dx = f.getX() - b.getX(), dz = f.getZ() - b.getZ(), d = dx * dx + dz * dz;
            // Strict comparison: a spot exactly 9 blocks away does not count, and on a tie the
            // spot met first in the Map.of iteration order wins.
            if (d < bd) {
                bd = d;
                beste = e.getValue();
            }
        }
        return beste;
    }
}
