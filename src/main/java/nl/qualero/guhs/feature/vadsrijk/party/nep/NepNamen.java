package nl.qualero.guhs.feature.vadsrijk.party.nep;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.RandomSource;

/**
 * De gamer-namen van de nep-spelers en wat ze kunnen zeggen.
 *
 * <p>De zinnen staan in de taalbestanden onder {@code vadsrijk.party.nep.zeg.<soort>.<nummer>}; hier staat
 * hoeveel er per soort zijn.
 */
public final class NepNamen {

    /** De namen waar een nep-speler er een van krijgt. */
    public static final List<String> NAMEN = List.of(
            "xX_Vadsjesloper_Xx", "KnuffelKoning2009", "guhlover_nl", "ProGrinder", "Klodderslayer99",
            "xXPluisjeXx", "MikaFan_2011", "VadsMaster3000", "NoobKnuffel", "xx_heler_xx",
            "TankieTom", "StiekemeSteve", "Kaasknabbel_HD", "PinkeGuhPro", "LagKoning",
            "iiPluisii", "Vadsje_YT", "Sl4apkop", "DrDruipgrot", "Zwamzoet_Zoe",
            "KnuffelNinja", "AFK_Annie", "Mr_Klodder", "GuhGamer_08", "xXx_Sporen_xXx",
            "BroodjeKnuffel", "TryHardTim", "Pluimpje2010", "OmaGamer", "Bassie_Speelt");

    /** Hoeveel losse zinnen er per soort zijn. */
    public static final Map<String, Integer> ZEG = new LinkedHashMap<>();

    static {
        // Each count must match the number of sentences per kind in the language files, numbered
        // from 1 up to the count.
        ZEG.put("los", 14);
        ZEG.put("gevecht", 8);
        ZEG.put("heal", 4);
        ZEG.put("flauw", 4);
        ZEG.put("hoi", 5);
        ZEG.put("ja", 4);
        ZEG.put("nee", 2);
        ZEG.put("doei", 5);
        ZEG.put("gg", 4);
        ZEG.put("vullen", 3);
    }

    private NepNamen() {
    }

    /** Een naam die (nog) niet in gebruik is; lukt dat na 12 pogingen niet, dan komt er een getal achter. */
    public static String naam(RandomSource random, Set<String> bezet) {
        // Tries up to 12 random draws from the 30 names; with many names taken, every draw can hit
        // a used one.
        for (int i = 0; i < 12; i++) {
            String naam = NAMEN.get(random.nextInt(NAMEN.size()));
            if (!bezet.contains(naam)) return naam;
        }
        // Appends a two-digit number from 10 to 99, for example "LagKoning" becomes "LagKoning47".
        return NAMEN.get(random.nextInt(NAMEN.size())) + (10 + random.nextInt(90));
    }

    /** Een willekeurige zin van dit soort, als vertaalsleutel. */
    public static String zeg(String soort, RandomSource random) {
        // An unknown kind counts as one sentence, so its key always ends in ".1".
        int aantal = ZEG.getOrDefault(soort, 1);
        // For "heal" this gives vadsrijk.party.nep.zeg.heal.1 up to heal.4.
        return "vadsrijk.party.nep." + "zeg." + soort + "." + (1 + random.nextInt(aantal));
    }
}
