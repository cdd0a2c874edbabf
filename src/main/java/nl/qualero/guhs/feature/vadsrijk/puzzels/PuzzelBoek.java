package nl.qualero.guhs.feature.vadsrijk.puzzels;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;

/**
 * De puzzels in het Vadsrijkboek: elke puzzel is een vermelding met zijn
 * aanwijzing, klaar zodra de speler hem heeft opgelost.
 */
public final class PuzzelBoek {

    /** De id van de puzzelcategorie. */
    public static final String CAT = "puzzel";

    private PuzzelBoek() { }

    /**
     * Zones 1 to 3 are fixed here, and herbouw must use the same range.
     */
    static void registreer() {
        for (int z = 1; z <= 3; z++) {
            final int zone = z;
            // The supplier builds the category each time it is asked, so it reflects the puzzle
            // definitions loaded at that moment.
            Voltooiing.extraCategorie("zone" + zone, () -> categorie(zone));
        }
    }

    /** Bouwt de categorieën van alle zones opnieuw op. */
    static void herbouw() {
        for (int z = 1; z <= 3; z++) {
            Voltooiing.herbouw("zone" + z);
        }
    }

    static Voltooiing.Categorie categorie(int zone) {
        List<Voltooiing.Ding> lijst = new ArrayList<>();
        for (PuzzelDef def : Puzzels.defs()) {
            // grotpuzzels horen hier niet bij
            if (def.zone() != zone || def.id().startsWith("grot_")) {
                continue;
            }
            // plek is null when the anchor's place is unknown.
            BlockPos plek = def.anker().punt();
            // Entry ids are "pz_" plus the puzzle id. The state is KLAAR once the player has
            // solved the puzzle, otherwise NIETS.
            lijst.add(new Voltooiing.Ding("pz_" + def.id(),
                    def.naamKey(), "", "vadsrijk.puzzels.boek.hint",
                    def.key("aanwijzing"), def.stil(), pl ->
                            PuzzelSpeler.opgelost(pl, def.id())
                                    ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS, plek));
        }
        return new Voltooiing.Categorie(CAT, "vadsrijk.puzzels.boek.cat",
                "minecraft:amethyst_shard", lijst);
    }
}
