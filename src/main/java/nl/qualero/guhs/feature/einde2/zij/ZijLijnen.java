/*
 * Defines the eight Guheinde side lines as Verhaallijn instances, each built and registered while
 * this class initializes. Each one sets a step count, an icon, the items some steps require, a
 * reward whose achieved flag is read per player, and a target structure per step. Four lines also
 * switch step 0 to a variant key while the player lacks the matching element. structuur maps a
 * line id to the structure it plays in and is used by the hints code. van maps ids to the
 * instances, and lijnen returns them in ALLE order.
 */
package nl.qualero.guhs.feature.einde2.zij;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De zijlijnen in het Guheinde, met hun stappen, beloningen en doel-plekken.
 */
public final class ZijLijnen {
    /**
     * De groep waaronder alle zijlijnen vallen.
     */
    public static final String GROEP = "guheinde";

    // ── lijn-ids ────────────────────────────────────────────────────────────
    public static final String OMASHGUH = "omashguh";
    /**
     * These ids are switch labels in structuur and van, so they must stay compile-time constants
     * and distinct.
     */
    public static final String LUCHTTEMPEL = "westelijke_luchttempel";
    public static final String VUURTEMPEL = "vuurtempel_roku";
    public static final String KYOSHI = "kyoshi_dorp";
    public static final String BIBLIOTHEEK = "bibliotheek_wan_shi_guh";
    public static final String LEEUWSCHILDPAD = "leeuwschildpad";
    public static final String MIKA_KOK = "mika_kok";
    public static final String VETBOOTJE = "vetbootje";

    /**
     * Alle lijn-ids, in vaste volgorde.
     */
    public static final List<String> ALLE = List.of(OMASHGUH, LUCHTTEMPEL, VUURTEMPEL, KYOSHI, BIBLIOTHEEK, LEEUWSCHILDPAD, MIKA_KOK, VETBOOTJE);

    /**
     * Lijn → structuur: de meeste lijnen heten als hun structuur.
     */
    public static String structuur(String lijn) {
        // For example, LEEUWSCHILDPAD gives "leeuwschildpad_eiland", MIKA_KOK and VETBOOTJE share
        // "mika_vesting", and OMASHGUH or any unknown id passes through unchanged.
        return switch (lijn) {
            case LEEUWSCHILDPAD -> "leeuwschildpad_eiland";
            case MIKA_KOK, VETBOOTJE -> "mika_vesting";
            default -> lijn;
        };
    }

    /**
     * Het element van de structuur van die lijn.
     */
    public static Einde2Ids.Element element(String lijn) {
        // The element is looked up by structure, so MIKA_KOK and VETBOOTJE get whatever is stored
        // for "mika_vesting".
        return Einde2Ids.ELEMENT_VAN.get(structuur(lijn));
    }

    /**
     * De doel-plek: de structuur, met z'n naam als label.
     */
    private static Doel naar(String structuur) {
        // The label key is built from the structure name, for example
        // "structure.guhs.leegtehaven".
        return Doel.structuur(GuheindeFeature.GUHEINDE, structuur, Component.translatable("structure.guhs." + structuur));
    }

    private static VerhaalStand.Nodig nodig(ServerPlayer p, Item item, int needed) {
        // The id is the item's registry key in "namespace:path" form, paired with the player's
        // current count from GuhQuests and the required amount.
        return Verhaallijn.nodig(BuiltInRegistries.ITEM.getKey(item).toString(), GuhQuests.count(p, item), needed);
    }

    /**
     * Step 0 uses the key "0_element" while the player has not learned earth, and any other case
     * uses the step number, for example step 3 gives "3"; the extra key is also passed to
     * extraSleutels.
     */
    public static final Verhaallijn OMASH = Verhaallijn.maak(OMASHGUH, GROEP)
            .stappen(5).icoon("guhs:einde2_zij_kristalsnoep_ring")
            .sleutel((p, i) -> i == 0 && !ZijKrachten.geleerd(p, Einde2Ids.Element.AARDE) ? "0_element" : String.valueOf(i))
            .extraSleutels("0_element")
            .beloningen(p -> List.of(Verhaallijn.beloning(
                    "guhs:einde2_zij_kristalsnoep_ring", eind(p, OMASHGUH))))
            .doel((p, i) -> naar(OMASHGUH))
            .registreer();
    /**
     * This follows the same step-0 rule with the air element, and its reward carries its own
     * translation key.
     */
    public static final Verhaallijn LUCHT = Verhaallijn.maak(LUCHTTEMPEL, GROEP)
            .stappen(4).icoon("guhs:einde2_deco_windgong")
            .sleutel((p, i) -> i == 0 && !ZijKrachten.geleerd(p, Einde2Ids.Element.LUCHT) ? "0_element" : String.valueOf(i))
            .extraSleutels("0_element")
            .beloningen(p -> List.of(Verhaallijn.beloning("guhs:einde2_deco_windgong", "gui.guhs.einde2_zij.beloning.windgongen", eind(p, LUCHTTEMPEL))))
            .doel((p, i) -> naar(LUCHTTEMPEL))
            .registreer();
    /**
     * This follows the same step-0 rule with the fire element.
     */
    public static final Verhaallijn VUUR = Verhaallijn.maak(VUURTEMPEL, GROEP)
            .stappen(4).icoon("guhs:einde2_deco_eeuwige_vlam")
            .sleutel((p, i) -> i == 0 && !ZijKrachten.geleerd(p, Einde2Ids.Element.VUUR) ? "0_element" : String.valueOf(i))
            .extraSleutels("0_element")
            .beloningen(p -> List.of(Verhaallijn.beloning("guhs:einde2_deco_eeuwige_vlam", "gui.guhs.einde2_zij.beloning.vlam", eind(p, VUURTEMPEL))))
            .doel((p, i) -> naar(VUURTEMPEL))
            .registreer();
    /**
     * De beloning telt hier als behaald zodra de speler geschminkt is.
     */
    public static final Verhaallijn KYOSHI_LIJN = Verhaallijn.maak(KYOSHI, GROEP)
            .stappen(4).icoon("guhs:einde2_zij_kyoshi_schmink")
            .sleutel((p, i) -> i == 0 && !ZijKrachten.geleerd(p, Einde2Ids.Element.WATER) ? "0_element" : String.valueOf(i))
            .extraSleutels("0_element")
            .beloningen(p -> List.of(Verhaallijn.beloning("guhs:einde2_zij_kyoshi_schmink", "gui.guhs.einde2_zij.beloning.schmink", KyoshiDorp.geschminkt(p))))
            .doel((p, i) -> naar(KYOSHI))
            .registreer();
    /**
     * In stap 1 moet de speler drie stukken kennis brengen.
     */
    public static final Verhaallijn BIEB = Verhaallijn.maak(BIBLIOTHEEK, GROEP)
            .stappen(4).icoon("minecraft:written_book")
            .nodig((p, i) -> i == 1
                    ? List.of(Verhaallijn.nodig("minecraft:filled_map", "gui.guhs.einde2_zij.nodig.kennis",
                    Bibliotheek.gebracht(p), 3))
                    : List.of())
            .beloningen(p -> List.of(Verhaallijn.beloning("minecraft:written_book", "gui.guhs.einde2_zij.beloning.boeken",
                    eind(p, BIBLIOTHEEK))))
            .doel((p, i) -> naar(BIBLIOTHEEK))
            .registreer();
    /**
     * In stap 2 is één kaasknabbel nodig.
     */
    public static final Verhaallijn SCHILDPAD = Verhaallijn.maak(LEEUWSCHILDPAD, GROEP)
            .stappen(3).icoon("guhs:einde2_zij_zegenschub")
            .nodig((p, i) -> i == 2
                    ? List.of(Verhaallijn.nodig("guhs:kaas_knabbels", GuhQuests.count(p, Leeuwschildpad.knabbel()), 1))
                    : List.of())
            .beloningen(p -> List.of(Verhaallijn.beloning("guhs:einde2_zij_zegenschub", eind(p, LEEUWSCHILDPAD))))
            .doel((p, i) -> naar("leeuwschildpad_eiland"))
            .registreer();
    /**
     * Vanaf stap 4 ligt het doel in de haven, daarvoor in de vesting.
     *
     * @see MikaKok#nodig
     */
    public static final Verhaallijn KOK = Verhaallijn.maak(MIKA_KOK, GROEP)
            .stappen(5).icoon("guhs:einde2_zij_spijtsoep")
            .nodig((p, i) -> i == 1 ? MikaKok.nodig(p) : List.of())
            .beloningen(p -> List.of(Verhaallijn.beloning("guhs:einde2_zij_spijtsoep",
                            "gui.guhs.einde2_zij.beloning.recept", eind(p, MIKA_KOK))))
            .doel((p, i) -> naar(i >= 4 ? "leegtehaven" : "mika_vesting"))
            .registreer();

    /**
     * Vanaf stap 1 ligt het doel in de haven, daarvoor in de vesting.
     */
    public static final Verhaallijn BOOTJE = Verhaallijn.maak(VETBOOTJE, GROEP)
            .stappen(3).icoon("guhs:vetbootje_fluitje")
            .nodig((p, i) -> i == 1 ? VetbootjeOpdracht.nodig(p) : List.of())
            .beloningen(p -> List.of(Verhaallijn.beloning("guhs:vetbootje_fluitje",
                            "gui.guhs.einde2_zij.beloning.vetbootje", eind(p, VETBOOTJE))))
            .doel((p, i) -> naar(i >= 1 ? "leegtehaven" : "mika_vesting"))
            .registreer();

    /**
     * If van gives null, because the id is unknown or the field has not been assigned yet, the
     * reward counts as not achieved instead of throwing.
     */
    private static boolean eind(ServerPlayer p, String lijn) {
        Verhaallijn l = van(lijn);
        return l != null && l.klaar(p);
    }

    /**
     * De lijn (`null` voor een vreemd id).
     */
    public static Verhaallijn van(String lijn) {
        // Each id maps to exactly one static field, and any id outside ALLE gives null.
        return switch (lijn) {
            case OMASHGUH -> OMASH;
            case LUCHTTEMPEL -> LUCHT;
            case VUURTEMPEL -> VUUR;
            case KYOSHI -> KYOSHI_LIJN;
            case BIBLIOTHEEK -> BIEB;
            case LEEUWSCHILDPAD -> SCHILDPAD;
            case MIKA_KOK -> KOK;
            case VETBOOTJE -> BOOTJE;
            default -> null;
        };
    }

    public static List<Verhaallijn> lijnen() {
        // A new list is built on every call, so callers can change it without affecting ALLE.
        List<Verhaallijn> uit = new ArrayList<>();
        for (String id : ALLE) {
            uit.add(ZijLijnen.van(id));
        }
        return uit;
    }

    private ZijLijnen() {}
}
