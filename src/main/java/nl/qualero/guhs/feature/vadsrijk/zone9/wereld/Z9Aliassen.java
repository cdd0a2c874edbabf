/*
 * Ties story ids to the world through three unmodifiable tables: NPC and POI map ids to place
 * names, and KIJK maps NPC ids to a facing in degrees. npc() chains NPC with Z9WereldPlekken.plek
 * to turn an id into a block position, and kijk() reads KIJK with a fallback. Keys match as exact
 * strings, so a suffixed key such as z9_geeuw@buiten is its own entry and never falls back to
 * z9_geeuw. NPC and KIJK hold the same keys. Map.ofEntries rejects null keys and values, and it
 * throws during class initialization if a key is listed twice.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wereld;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Aliassen van verhaal-ids naar plaatsnamen in Z9WereldPlekken, plus de kijkrichting per NPC.
 */
public final class Z9Aliassen {

    /**
     * Holds only static tables and helpers, so it is never instantiated.
     */
    private Z9Aliassen() {}

    /** NPC-id → plaatsnaam. */
    public static final Map<String, String> NPC = Map.ofEntries(
            Map.entry("z9_alice", "z9_11_alice"),
            Map.entry("z9_doornguhsje", "z9_02_doornguhsje"),
            Map.entry("z9_drup", "z9_07_drup"),
            Map.entry("z9_garen", "z9_garen"),
            Map.entry("z9_geeuw", "z9_02_geeuw"),
            Map.entry("z9_geeuw@buiten", "z9_02_geeuw_buiten"),
            Map.entry("z9_gelaarsd", "z9_12_gelaarsd"),
            Map.entry("z9_grijnsguh", "z9_11_grijnsguh"),
            Map.entry("z9_grootspraak", "z9_12_grootspraak"),
            Map.entry("z9_guhbin", "z9_04_guhbin"),
            Map.entry("z9_guhcinderella", "z9_05_guhcinderella"),
            Map.entry("z9_guheizer", "z9_10_guheizer"),
            Map.entry("z9_haas", "z9_11_haas"),
            Map.entry("z9_handdoek", "z9_07_handdoek"),
            Map.entry("z9_hartenguhgin", "z9_11_hartenguhgin"),
            Map.entry("z9_hein", "z9_08_hein"),
            Map.entry("z9_hoedenguh", "z9_11_hoedenguh"),
            Map.entry("z9_hoofdletter", "z9_hoofdletter"),
            Map.entry("z9_huurder", "z9_01_huurder"),
            Map.entry("z9_kaas", "z9_03_kaas"),
            Map.entry("z9_kantlijn", "z9_kantlijn"),
            Map.entry("z9_kiek", "z9_06_kiek"),
            Map.entry("z9_kijkmij", "z9_07_kijkmij"),
            Map.entry("z9_kikkerblub", "z9_08_kikkerblub"),
            Map.entry("z9_kleinejan", "z9_04_kleinejan"),
            Map.entry("z9_kolom", "z9_kolom"),
            Map.entry("z9_koor", "z9_09_koor_5"),
            Map.entry("z9_kwaak", "z9_09_kwaak"),
            Map.entry("z9_leeslamp", "z9_leeslamp"),
            Map.entry("z9_lelijk", "z9_09_lelijk"),
            Map.entry("z9_links", "z9_12_laarzenmaker"),
            Map.entry("z9_markies", "z9_12_markies"),
            Map.entry("z9_nat", "z9_07_nat"),
            Map.entry("z9_natst", "z9_07_natst"),
            Map.entry("z9_natter", "z9_07_natter"),
            Map.entry("z9_niks", "z9_10_niks"),
            Map.entry("z9_nogmeer", "z9_13_nogmeer"),
            Map.entry("z9_nogmeer@12", "z9_12_nogmeer"),
            Map.entry("z9_nogmeer@tuin", "z9_13_nogmeer_tuin"),
            Map.entry("z9_noppes", "z9_10_noppes"),
            Map.entry("z9_optijd", "z9_01_optijd"),
            Map.entry("z9_peperkoek", "z9_03_peperkoek"),
            Map.entry("z9_pietje", "z9_11_pietje"),
            Map.entry("z9_plons", "z9_07_plons"),
            Map.entry("z9_poef", "z9_05_poef"),
            Map.entry("z9_reiger", "z9_09_reiger"),
            Map.entry("z9_remise", "z9_11_remise"),
            Map.entry("z9_repelguhtje", "z9_13_repelguhtje"),
            Map.entry("z9_roodguhpje", "z9_06_roodguhpje"),
            Map.entry("z9_schoenlepel", "z9_05_schoenlepel"),
            Map.entry("z9_sleep", "z9_10_sleep"),
            Map.entry("z9_sleep@slip", "z9_10_slip"),
            Map.entry("z9_sneeuwguhtje", "z9_07_sneeuwguhtje"),
            Map.entry("z9_spetter", "z9_07_spetter"),
            Map.entry("z9_spiegel", "z9_07_spiegel"),
            Map.entry("z9_stamppot", "z9_06_stamppot"),
            Map.entry("z9_stuiter", "z9_08_stuiter"),
            Map.entry("z9_truffel", "z9_05_truffel"),
            Map.entry("z9_tukje", "z9_04_tukje"),
            Map.entry("z9_vlasje", "z9_13_vlasje"),
            Map.entry("z9_vlasje@tuin", "z9_13_vlasje_tuin"),
            Map.entry("z9_vlechtje", "z9_01_vlechtje"),
            Map.entry("z9_voetnoot", "z9_voetnoot"),
            Map.entry("z9_wafel", "z9_03_wafel"),
            Map.entry("z9_wekker", "z9_02_wekker"),
            Map.entry("z9_wolf", "z9_03_wolf"),
            Map.entry("z9_wolfbed", "z9_06_wolfbed"),
            Map.entry("z9_zegthet", "z9_10_zegthet"),
            Map.entry("z9_zetfout", "z9_zetfout")
    );

    /** POI-id → plaatsnaam. */
    public static final Map<String, String> POI = Map.ofEntries(
            Map.entry("z9_ballenkelder", "z9_08_ballenkelder"),
            Map.entry("z9_balzaal", "z9_05_balzaal"),
            Map.entry("z9_blubs", "z9_07_blubs"),
            Map.entry("z9_doorn_kamer", "z9_02_kamer"),
            Map.entry("z9_kast", "z9_10_kast"),
            Map.entry("z9_kikker", "z9_08_kikker"),
            Map.entry("z9_klok", "z9_05_klok"),
            Map.entry("z9_laars_hoed", "z9_12_hoed"),
            Map.entry("z9_oma", "z9_06_oma"),
            Map.entry("z9_schelp", "z9_09_schelp"),
            Map.entry("z9_spiegelwater", "z9_09_spiegelwater"),
            Map.entry("z9_toren", "z9_01_toren"),
            Map.entry("z9_toren_kamer", "z9_01_toren_kamer"),
            Map.entry("z9_toren_top", "z9_01_uitkijk"),
            Map.entry("z9_winkel", "z9_10_winkel")
    );

    /** NPC-id → kijkrichting in graden. */
    public static final Map<String, Integer> KIJK = Map.ofEntries(
            Map.entry("z9_alice", 90),
            Map.entry("z9_doornguhsje", 0),
            Map.entry("z9_drup", 0),
            Map.entry("z9_garen", 180),
            Map.entry("z9_geeuw", 180),
            Map.entry("z9_geeuw@buiten", 180),
            Map.entry("z9_gelaarsd", 0),
            Map.entry("z9_grijnsguh", 0),
            Map.entry("z9_grootspraak", 0),
            Map.entry("z9_guhbin", 45),
            Map.entry("z9_guhcinderella", 0),
            Map.entry("z9_guheizer", 0),
            Map.entry("z9_haas", 0),
            Map.entry("z9_handdoek", 0),
            Map.entry("z9_hartenguhgin", 0),
            Map.entry("z9_hein", 200),
            Map.entry("z9_hoedenguh", 270),
            Map.entry("z9_hoofdletter", 0),
            Map.entry("z9_huurder", 90),
            Map.entry("z9_kaas", 0),
            Map.entry("z9_kantlijn", 90),
            Map.entry("z9_kiek", 180),
            Map.entry("z9_kijkmij", 180),
            Map.entry("z9_kikkerblub", 0),
            Map.entry("z9_kleinejan", 300),
            Map.entry("z9_kolom", 180),
            Map.entry("z9_koor", 270),
            Map.entry("z9_kwaak", 270),
            Map.entry("z9_leeslamp", 90),
            Map.entry("z9_lelijk", 270),
            Map.entry("z9_links", 0),
            Map.entry("z9_markies", 0),
            Map.entry("z9_nat", 0),
            Map.entry("z9_natst", 0),
            Map.entry("z9_natter", 0),
            Map.entry("z9_niks", 0),
            Map.entry("z9_nogmeer", 45),
            Map.entry("z9_nogmeer@12", 180),
            Map.entry("z9_nogmeer@tuin", 180),
            Map.entry("z9_noppes", 0),
            Map.entry("z9_optijd", 200),
            Map.entry("z9_peperkoek", 0),
            Map.entry("z9_pietje", 180),
            Map.entry("z9_plons", 0),
            Map.entry("z9_poef", 0),
            Map.entry("z9_reiger", 90),
            Map.entry("z9_remise", 90),
            Map.entry("z9_repelguhtje", 0),
            Map.entry("z9_roodguhpje", 180),
            Map.entry("z9_schoenlepel", 0),
            Map.entry("z9_sleep", 0),
            Map.entry("z9_sleep@slip", 0),
            Map.entry("z9_sneeuwguhtje", 180),
            Map.entry("z9_spetter", 0),
            Map.entry("z9_spiegel", 0),
            Map.entry("z9_stamppot", 270),
            Map.entry("z9_stuiter", 180),
            Map.entry("z9_truffel", 270),
            Map.entry("z9_tukje", 0),
            Map.entry("z9_vlasje", 0),
            Map.entry("z9_vlasje@tuin", 180),
            Map.entry("z9_vlechtje", 0),
            Map.entry("z9_voetnoot", 90),
            Map.entry("z9_wafel", 0),
            Map.entry("z9_wekker", 270),
            Map.entry("z9_wolf", 90),
            Map.entry("z9_wolfbed", 0),
            Map.entry("z9_zegthet", 110),
            Map.entry("z9_zetfout", 180)
    );

    /** Plek van een NPC-id via zijn plaatsnaam; null als die niet bekend is. */
    public static @Nullable BlockPos npc(String python) {
        // Looks the id up in NPC and hands the place name to plek, so the position comes from
        // Z9WereldPlekken and not from this class. For example, npc("z9_koor") asks plek for
        // "z9_09_koor_5", and npc("z9_nogmeer@tuin") asks for "z9_13_nogmeer_tuin", not for the
        // place of z9_nogmeer. For an id not in NPC, get yields null, and that null is what is
        // handed to plek. A null id throws NullPointerException, because the unmodifiable map
        // rejects null lookups. POI has no lookup helper in this class.
        return Z9WereldPlekken.plek(NPC.get(python));
    }

    /** Kijkrichting in graden van een NPC-id; 0 als die niet in de tabel staat. */
    public static int kijk(String python) {
        // Returns the stored angle unboxed, which cannot fail because the map holds no null
        // values. For example, kijk("z9_zegthet") gives 110, and an unknown id gives 0. Suffixed
        // ids carry their own angle: z9_nogmeer gives 45, while z9_nogmeer@12 gives 180. Values
        // are not limited to quarter turns (45, 110, 200 and 300 occur). 0 is also a real entry,
        // as for z9_drup, so a result of 0 does not show whether the id was listed. A null id
        // throws NullPointerException, as in npc(). An id added to NPC but not to KIJK faces 0
        // without any error.
        return KIJK.getOrDefault(python, 0);
    }
}
