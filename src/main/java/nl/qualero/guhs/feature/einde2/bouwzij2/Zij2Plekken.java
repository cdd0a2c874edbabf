package nl.qualero.guhs.feature.einde2.bouwzij2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.Plekken.Plek;

/**
 * Hulpjes om de plekken van de vijf bouwwerken van zij twee op te zoeken,
 * via {@link Plekken}.
 */
public final class Zij2Plekken {

    /** De vijf structuren van zij twee. */
    public static final List<String> PLEKKEN = List.of(
            "kyoshi_dorp",
            "bibliotheek_wan_shi_guh",
            "leeuwschildpad_eiland",
            "leegtehaven",
            "guhvleugel_ringenrace");

    /** Alles dat `<naam>_1`, `<naam>_2`, ... heet, in volgorde. */
    public static List<Plek> groep(String structuur, String naam) {
        // This returns an empty list if _1 is missing. The first number with neither form ends the
        // list, so ring_1, ring_2 and then ring_04 give two spots.
        ArrayList<Plek> out = new ArrayList<>();
        for (int i = 1; ; i++) {
            // Eerst `_1`, `_2`, ...; ontbreekt die, dan de vorm met voorloopnul
            // onder de tien (`_01`, `_02`, ...).
            Plek plek = Plekken.plek(structuur, naam + "_" + i);
            // From 10 upward both lookups use the same name, so padded numbers exist only below
            // ten.
            if (plek == null) plek = Plekken.plek(structuur, naam + "_" + (i < 10 ? "0" : "") + i);
            if (plek == null) return out;
            out.add(plek);
        }
    }

    /** De ringen van de race, in volgorde van de baan. */
    public static List<Plek> ringen() {
        return groep("guhvleugel_ringenrace", "ring");
    }

    /** De handelaars van de haven. */
    public static List<Plek> handelaars() {
        return groep("leegtehaven", "handelaar");
    }

    /** De kasten van het guhboek in de bibliotheek. */
    public static List<Plek> guhboekKasten() {
        return groep("bibliotheek_wan_shi_guh", "guhboek_kast");
    }

    /**
     * This can return null, so callers must check the result.
     */
    @Nullable
    public static BlockPos wereld(ServerLevel guheinde, String structuur, String plek) {
        return Plekken.wereld(guheinde, structuur, plek);
    }

    /**
     * Static helpers only; no instances.
     */
    private Zij2Plekken() {}
}
