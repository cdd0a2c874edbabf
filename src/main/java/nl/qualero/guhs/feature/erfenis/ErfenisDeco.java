package nl.qualero.guhs.feature.erfenis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Deco die spelers cadeau krijgen gaat in de deco-opslag van hun eigen base. Mapt
 * gave-namen naar DecoWinkel-id's en houdt bij hoe knus elk stuk is.
 */
public final class ErfenisDeco {

    private ErfenisDeco() {}

    /** Gave-naam → DecoWinkel-id. */
    private static final Map<String, String> ALIAS = Map.of(
            "mika_schrik", "mikaschrik",
            "knabbelbessenstruik", "knabbelbessentobbe",
            "de_eerste_knabbel", "eerste_knabbel",
            "mammoetje_van_heg", "mammoetje_heg",
            "weerhaan", "roestige_weerhaan",
            "melkkar", "oude_melkkar");

    /** Hoe knus een stuk is, 1 t/m 50. */
    private static final Map<String, Integer> KNUS = new HashMap<>();
    /** Hekjes die per 4 stuks een punt tellen; andere stukken zonder knusheid tellen per 5. */
    private static final Set<String> HEK_PER_4;
    static {
        // The table holds flat id/value pairs. A swapped pair fails its cast when the class loads.
        Object[] t = {
            "boogpoortje",4, "bloembakje",2, "tulpguhsperkje",5, "zonnebloemrij",6,
            "kaasbloemenperk",8, "rozenboog",12, "guhbloesempje",15, "knabbelbessentobbe",10,
            "wolkenwilg",25, "boomstamkrukje",2, "guhbankje_hout",4, "guhbankje_roze",5,
            "picknicktafel",8, "schommelbank",14, "lantaarntje",3, "guhlantaarnpaal",5,
            "lichtjesslinger",6, "vadsstraatlantaarn",10, "kristalsterlamp",16, "drinkbak",2,
            "pompguh",5, "badeendjesvijver",12, "spuitguhfontein",25, "kaassausfonteintje",20,
            "kristalfontein",40, "kaboeter",4, "strooguh",6,
            "eerste_knabbel",20, "borstbeeld_makelaar",10, "gouden_guh",30, "mammoetje_heg",35,
            "tyrannoguhrus_beeld",50,
            "hooiguh",1, "hooibalenstapel",4, "kruiguhwagen",2, "vogelverschriknjeg",4,
            "melkbussen",3, "vogelhuisje_paal",3, "windvaantje",6, "hooiwagen",10,
            "trekguh",18, "brievenbus",2, "guhballon",3, "reuzengatenkaas",8, "hangmat",12,
            "mikaschrik",8, "roestige_weerhaan",4, "oude_melkkar",8,
            "kaartjesbord",2, "knabbeltrommel",5, "burenhulp_bloempot",6, "bouwvakkersbankje",8,
            "burenhulp_bankje",8, "burenhulp_vlaggetjes",8, "hartjesnest",10, "theekransje_tafeltje",10,
            "uilenhuisje",10, "reuzensjaal",12, "koeienbel_lantaarn",12, "moestuintje_pim",15,
            "glimwormguhtjes",15, "oudste_boompje",18, "getuigenbank",15, "standbeeld_opa_knabbel",25,
            "knabbelparkinkje",25, "terughekje",1,
        };
        // i + 1 < length ignores a dangling last id; a repeated id keeps the later value.
        for (int i = 0; i + 1 < t.length; i += 2) KNUS.put((String) t[i], (int) t[i + 1]);
        HEK_PER_4 = Set.of("knuffelhaag", "vadshekje");
    }

    /**
     * De knusheid van een kavel: de som van de knusheid van alle stukken. Stukken zonder
     * eigen knusheid tellen als hekje: de hekjes uit HEK_PER_4 één punt per 4, de rest
     * één punt per 5.
     */
    public static int knusheid(List<Base.Deco> deco) {
        int k = 0;
        int hekjes = 0;
        int hekjes4 = 0;
        for (Base.Deco d : deco) {
            // Ids are looked up as stored, without the vorm alias.
            Integer v = KNUS.get(d.id());
            if (v != null) {
                k += v;
                continue;
            }
            if (HEK_PER_4.contains(d.id())) {
                hekjes4++;
                continue;
            }
            hekjes++;
        }
        // Both use integer division. Example: 9 unscored pieces and 4 knuffelhaag give 9/5 + 4/4 =
        // 1 + 1 = 2 points.
        return k + hekjes / 5 + hekjes4 / 4;
    }

    /** De knusheid (punten) van een enkel voorwerp-id — voor het beheer-overzicht. */
    public static int knusheid(String id) { return KNUS.getOrDefault(vorm(id), 0); }

    /** De DecoWinkel-naam voor een gave (identiteit bij onbekende). */
    public static String vorm(String decoId) { return ALIAS.getOrDefault(decoId, decoId); }

    /** Geef deco aan iemands base en sync de kijkers. Voor NPC-bases gebeurt niets. */
    public static void geef(MinecraftServer server, UUID eigenaar, String decoId) {
        Base b = ErfenisData.get(server).van(eigenaar);
        // Unknown owners, NPC bases, and null or empty ids are ignored, with no save and no sync.
        if (b == null || b.npc || decoId == null || decoId.isEmpty()) return;
        // Stored under the shop id, so gifts and purchases share one count.
        b.decoOpslag.merge(vorm(decoId), 1, Integer::sum);
        // Changing decoOpslag does not mark the data dirty by itself, so without this the gift
        // could be lost on save.
        ErfenisData.get(server).setDirty();
        Erfenis.syncKijkers(server, b); // kijkers zien de nieuwe deco meteen
    }

}
