/*
 * Builds the block positions for this area's places, NPCs and findable items, all inside the
 * static initializer. Hand-set fallback coordinates go into NOOD first. lees then collects named
 * positions into WERELD, and each NOOD id resolves into POI, taking its WERELD entry when present
 * and its NOOD one otherwise. Extra POI ids, the district, picnic and secret maps, the NPC spots
 * and the find spots are then derived from POI as an anchor id plus an offset. Every anchor must
 * therefore already be in POI when it is used.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * The coordinates of the populated world, in TWO layers:
 * <ol>
 *   <li><b>NOOD</b> = hand-tuned spots, always used as fallback.</li>
 *   <li><b>WERELD</b> = named spots read reflectively from
 *       {@code nl.qualero.guhs.feature.vadsrijk.piep.wereld.PpPlekken}, so this compiles with or without
 *       that class. A named spot there overrides the fallback.</li>
 * </ol>
 * POI reads WERELD-else-NOOD; the derived layers (vindplaatsen, wijken, kleedjes, geheimen, NPC spots) are
 * built from the combined POI.
 */
public final class PpLevenPlekken {
    private PpLevenPlekken() {}

    /**
     * Filled only by nood in the static block; its key set also decides which ids POI starts with
     * and which ids lees asks plek for.
     */
    static final Map<String, BlockPos> NOOD = new LinkedHashMap<>();
    /**
     * Named positions found by lees; it stays empty when the reflective lookup fails before
     * reading anything, which metWereld reports.
     */
    static final Map<String, BlockPos> WERELD = new LinkedHashMap<>();

    /**
     * Holds every NOOD id resolved to its WERELD or NOOD position, plus the eight ids added by
     * poi, which take WERELD first and otherwise an anchor in POI plus an offset.
     */
    public static final Map<String, BlockPos> POI = new LinkedHashMap<>();
    /**
     * Per NPC id, an anchor position from POI shifted in x and z; NPC ids themselves are not
     * looked up in WERELD.
     */
    public static final Map<String, BlockPos> NPC = new LinkedHashMap<>();
    /**
     * Each inner map is keyed like kopjes_1: the kind without its first three characters, then a
     * 1-based index.
     */
    public static final Map<String, Map<String, BlockPos>> VONDST = new LinkedHashMap<>();   // soort -> (id -> plek)
    public static final Map<String, String> VONDST_QUEST = new LinkedHashMap<>();            // soort -> quest-id
    public static final Map<String, BlockPos> WIJKEN = new LinkedHashMap<>();
    public static final Map<String, BlockPos> KLEEDJES = new LinkedHashMap<>();
    /** Geheime plekken. */
    public static final Map<String, BlockPos> GEHEIMEN = new LinkedHashMap<>();

    // Discovery radius and height for POIs and vindplaatsen.
    public static final double POI_STRAAL = 6.0, POI_HOOGTE = 9.0;
    public static final double VIND_STRAAL = 2.6, VIND_HOOGTE = 6.0;

    static {
        // ---- NOOD: the hand-tuned fallback spots ----
        nood("pp_muisjesplein", 4800, 66, -1426); nood("pp_raadhuisje", 4800, 66, -1450);
        nood("pp_molen", 4808, 66, -1413); nood("pp_kaasmarkt", 4794, 66, -1432);
        nood("pp_theewijkje", 4782, 68, -1526); nood("pp_theetuin", 4714, 71, -1497);
        nood("pp_wortelholletjes", 4810, 67, -1268);
        nood("pp_kraamkamer", 4912, 65, -1243); nood("pp_kraamkamer_binnen", 4912, 65, -1252);
        nood("pp_kraamkamer_speelweide", 4912, 65, -1234);
        nood("pp_wensboom", 4950, 66, -1373); nood("pp_blub_oever", 5045, 64, -1406);
        nood("pp_zangkom", 5086, 66, -1400); nood("pp_zangkom_podium", 5094, 67, -1400);
        nood("pp_badhuis", 5040, 65, -1323); nood("pp_badhuis_bad", 5040, 65, -1319);
        nood("pp_vakantiehoekje", 5080, 66, -1262);
        nood("pp_hangmat_1", 5065, 66, -1257); nood("pp_hangmat_2", 5093, 66, -1251);
        nood("pp_boomgaard", 5062, 67, -1542);
        nood("pp_bijenkorf_2", 5068, 68, -1552); nood("pp_paddenstoelen", 4896, 68, -1572);
        nood("pp_bloemenvelden", 4924, 68, -1174); nood("pp_wolkenweide", 5156, 69, -1272);
        nood("pp_plonsjesrots", 4920, 65, -1346); nood("pp_bellendraaknest", 4920, 68, -1589);
        nood("pp_sluierval_grotje", 4929, 74, -1647);
        nood("pp_picknick_1", 4688, 69, -1374); nood("pp_picknick_2", 4814, 66, -1448);
        nood("pp_picknick_3", 4959, 64, -1367); nood("pp_picknick_4", 4784, 68, -1519);
        nood("pp_picknick_5", 5046, 69, -1556); nood("pp_picknick_6", 5022, 64, -1336);
        nood("pp_picknick_7", 4966, 69, -1140); nood("pp_picknick_8", 4782, 70, -1274);
        nood("pp_koor_1", 5093, 67, -1404); nood("pp_koor_2", 5092, 67, -1402);
        nood("pp_koor_3", 5092, 67, -1398); nood("pp_koor_4", 5093, 67, -1396); nood("pp_koor_5", 5096, 67, -1400);
        // Base spots for NPCs and vindplaatsen.
        nood("pp_npc_badmeester", 5030, 65, -1320); nood("pp_npc_bloemen", 4920, 69, -1208);
        nood("pp_npc_boomgaard", 5054, 66, -1538); nood("pp_npc_burgemuis", 4803, 66, -1450);
        nood("pp_npc_dirigent", 5083, 66, -1404); nood("pp_npc_ingang_west", 4676, 67, -1394);
        nood("pp_npc_kaaskraam_1", 4784, 66, -1425); nood("pp_npc_kraamzuster", 4908, 65, -1241);
        nood("pp_npc_molenaar", 4805, 66, -1414); nood("pp_npc_oma_piep", 4802, 69, -1513);
        nood("pp_npc_paddenstoel", 4890, 68, -1566); nood("pp_npc_theepot_2", 4776, 68, -1518);
        nood("pp_npc_vakantie_1", 5076, 66, -1250); nood("pp_npc_visser", 5012, 64, -1358);
        nood("pp_npc_weide", 5148, 69, -1276); nood("pp_npc_wensboom", 4943, 66, -1375);
        nood("pp_npc_wortel_4", 4800, 67, -1283); nood("pp_npc_wortel_5", 4779, 70, -1256);
        nood("pp_npc_wortel_8", 4835, 65, -1298); nood("pp_npc_wortel_9", 4790, 69, -1221);
        nood("pp_npc_wortel_6", 4822, 68, -1235); nood("pp_npc_kaaskraam_4", 4815, 66, -1440);
        nood("pp_molen_binnen", 4808, 66, -1407); nood("pp_npc_kaaskraam_2", 4785, 66, -1440);
        nood("pp_npc_kaaskraam_3", 4816, 66, -1425); nood("pp_npc_kopje_1", 4820, 67, -1516);
        nood("pp_npc_kopje_2", 4780, 69, -1500); nood("pp_npc_kopje_4", 4818, 68, -1564);
        nood("pp_npc_kopje_5", 4742, 70, -1536); nood("pp_pluk_1", 4906, 69, -1210);
        nood("pp_pluk_2", 4890, 69, -1194); nood("pp_pluk_3", 4900, 69, -1180); nood("pp_pluk_4", 4874, 69, -1166);
        nood("pp_wezen_glimfee", 4954, 65, -1370); nood("pp_lelie_eilandje", 4986, 64, -1366);

        // ---- WERELD: named spots from PpPlekken (read reflectively) ----
        WERELD.putAll(lees());

        // ---- POI: WERELD value overrides the NOOD spot ----
        for (String id : NOOD.keySet()) POI.put(id, wereld(id));
        // These run after POI holds all NOOD ids, because each anchor is read from POI; an anchor
        // missing there would make offset fail on null.
        poi("pp_kaasfontein", "pp_muisjesplein", 0, 0, 0);
        poi("pp_wiegje", "pp_kraamkamer_binnen", 0, 0, 0);
        // Without a WERELD pp_bubbelei, this takes the speelweide fallback (4912, 65, -1234) and
        // moves it three blocks in x, giving (4915, 65, -1234).
        poi("pp_bubbelei", "pp_kraamkamer_speelweide", 3, 0, 0);
        poi("pp_hangmat", "pp_hangmat_1", 0, 0, 0);           // the first hammock
        poi("pp_bad", "pp_badhuis_bad", 0, 0, 0);
        poi("pp_deurtje_1", "pp_npc_wortel_5", 0, 0, 0);
        poi("pp_deurtje_2", "pp_npc_wortel_9", 0, 0, 0);
        poi("pp_deurtje_3", "pp_npc_wortel_8", 0, 0, 0);

        // ---- Derived layers, built from the resolved POI ----
        for (String id : new String[]{"pp_muisjesplein", "pp_raadhuisje", "pp_molen", "pp_kaasmarkt",
                "pp_theewijkje", "pp_wortelholletjes", "pp_kraamkamer", "pp_wensboom", "pp_plonsjesrots",
                "pp_blub_oever", "pp_zangkom", "pp_badhuis", "pp_vakantiehoekje", "pp_boomgaard",
                "pp_paddenstoelen", "pp_bloemenvelden", "pp_wolkenweide"}) {
            // Stores the same BlockPos as the POI entry, so a WERELD override for a district also
            // moves its WIJKEN spot.
            WIJKEN.put(id, POI.get(id));
        }
        // pp_picknick_1 to pp_picknick_8 all exist in NOOD, so each blanket gets a non-null
        // position.
        for (int i = 1; i <= 8; i++) KLEEDJES.put("pp_picknick_" + i, POI.get("pp_picknick_" + i));
        // Secret spots resolve like POI, so a WERELD entry for pp_theetuin moves that secret too.
        for (String id : new String[]{"pp_sluierval_grotje", "pp_bellendraaknest", "pp_theetuin"}) GEHEIMEN.put(id, POI.get(id));

        // ---- NPC spots: the resolved base POI + offset ----
        npc("pp_oma_piep", "pp_npc_oma_piep", 0, 0);
        // Each NPC follows its base spot when WERELD moves that spot; dx and dz are added and the
        // height is kept.
        npc("pp_kaasje", "pp_npc_burgemuis", 0, 0);
        npc("pp_poortmuis", "pp_npc_ingang_west", 0, 0);
        npc("pp_molenaar", "pp_npc_molenaar", 0, 0);
        npc("pp_kaasboer", "pp_npc_kaaskraam_1", 0, 0);
        npc("pp_theemuis", "pp_npc_theepot_2", 0, 0);
        npc("pp_wortelmuis", "pp_npc_wortel_4", 0, 0);
        npc("pp_paddenmuis", "pp_npc_paddenstoel", 0, 0);
        npc("pp_lampenmuis", "pp_npc_wensboom", 0, 0);
        npc("pp_zangmeester", "pp_npc_dirigent", 0, 0);
        npc("pp_koor_do", "pp_koor_1", 0, 0); npc("pp_koor_re", "pp_koor_2", 0, 0);
        npc("pp_koor_mi", "pp_koor_5", 0, 0); npc("pp_koor_fa", "pp_koor_3", 0, 0); npc("pp_koor_sol", "pp_koor_4", 0, 0);
        npc("pp_badmeester", "pp_npc_badmeester", 0, 0);
        npc("pp_visblub", "pp_npc_visser", 0, 0);
        npc("pp_kraamzuster", "pp_npc_kraamzuster", 0, 0);
        npc("pp_fruitguh", "pp_npc_boomgaard", 0, 0);
        npc("pp_bloemenguh", "pp_npc_bloemen", 0, 0);
        npc("pp_vakantieguh", "pp_npc_vakantie_1", 0, 0);
        npc("pp_herder", "pp_npc_weide", 0, 0);
        npc("pp_imker", "pp_bijenkorf_2", 0, 0);
        // The three nursery NPCs share one anchor and are spread by offsets; with the fallback
        // (4912, 65, -1234), pp_babyguh lands on (4911, 65, -1233).
        npc("pp_babyguh", "pp_kraamkamer_speelweide", -1, 1);
        npc("pp_babyguh2", "pp_kraamkamer_speelweide", 1, -2);
        npc("pp_babymuis", "pp_kraamkamer_speelweide", 2, 1);

        // ---- Vindplaatsen: a named WERELD spot, else base POI + offset ----
        vondst("pp_herinnering", "pp_oma", "pp_wensboom", 0, 0, "pp_npc_wortel_6", 0, 0, "pp_npc_kaaskraam_4", 0, 0);
        vondst("pp_spaken", "pp_molen", "pp_molen_binnen", 0, 0, "pp_npc_kaaskraam_2", 0, 0, "pp_npc_kaaskraam_3", 0, 0);
        vondst("pp_kopjes", "pp_thee", "pp_npc_kopje_1", 0, 0, "pp_npc_kopje_2", 0, 0, "pp_npc_kopje_4", 0, 0, "pp_npc_kopje_5", 0, 0);
        vondst("pp_bloemspoor", "pp_eenhoorn1", "pp_pluk_1", 0, 0, "pp_pluk_2", 0, 0, "pp_pluk_3", 0, 0, "pp_pluk_4", 0, 0);
        // The fourth triple adds dz 2. With the fallback pp_picknick_3 at (4959, 64, -1367),
        // lampjes_4 becomes (4959, 64, -1365) unless WERELD has pp_vondst_lampjes_4.
        vondst("pp_lampjes", "pp_feetje1", "pp_wensboom", 0, 0, "pp_npc_wensboom", 0, 0, "pp_wezen_glimfee", 0, 0, "pp_picknick_3", 0, 2, "pp_lelie_eilandje", 0, 0);
    }

    /**
     * Reusing an id would replace the position but keep that id's first insertion slot in the
     * LinkedHashMap order.
     */
    private static void nood(String id, int x, int y, int z) { NOOD.put(id, new BlockPos(x, y, z)); }
    /**
     * Called only with NOOD ids, so the NOOD fallback always finds a value.
     */
    private static BlockPos wereld(String id) { BlockPos b = WERELD.get(id); return (b != null) ? b : NOOD.get(id); }
    /**
     * A WERELD entry under the new id wins outright, and the anchor is then not read; otherwise
     * the anchor's already resolved POI position is offset.
     */
    private static void poi(String id, String anker, int dx, int dy, int dz) {
        BlockPos b = WERELD.get(id); POI.put(id, b != null ? b : POI.get(anker).offset(dx, dy, dz));
    }
    /**
     * The y offset is fixed at 0, so an NPC stands at its anchor's height.
     */
    private static void npc(String id, String anker, int dx, int dz) { NPC.put(id, POI.get(anker).offset(dx, 0, dz)); }
    /**
     * plekken must hold String, Integer, Integer triples; any other types fail the casts with
     * ClassCastException.
     */
    private static void vondst(String soort, String quest, Object... plekken) {
        Map<String, BlockPos> m = new LinkedHashMap<>();
        // The i + 2 bound stops at the last full triple, so leftover elements that do not form a
        // triple are ignored.
        for (int i = 0; i + 2 < plekken.length; i += 3) {
            int n = i / 3 + 1;
            // substring(3) drops the first three characters. For pp_kopjes, index 2 is therefore
            // looked up as pp_vondst_kopjes_2 and stored as kopjes_2.
            BlockPos b = WERELD.get("pp_vondst_" + soort.substring(3) + "_" + n);
            m.put(soort.substring(3) + "_" + n, b != null ? b : POI.get((String) plekken[i]).offset((Integer) plekken[i + 1], 0, (Integer) plekken[i + 2]));
        }
        // A repeated soort would replace both its spots and its quest id.
        VONDST.put(soort, m); VONDST_QUEST.put(soort, quest);
    }

    // ---- Helpers ----
    @Nullable public static BlockPos poi(String id) { return POI.get(id); }
    public static boolean metWereld() { return !WERELD.isEmpty(); }   // true zodra er benoemde plekken uit PpPlekken gelezen zijn

    /**
     * Leest de benoemde plekken reflectief uit PpPlekken (geen compile-afhankelijkheid). Twee lagen:
     * (1) elk publiek statisch Map-veld: elke sleutel die met pp_ begint en een BlockPos als waarde heeft.
     * (2) voor elke NOOD-id die nog ontbreekt: {@code plek(String)}, als die een BlockPos teruggeeft.
     * Zonder die klasse blijft de map leeg.
     */
    private static Map<String, BlockPos> lees() {
        Map<String, BlockPos> m = new LinkedHashMap<>();
        // Any ReflectiveOperationException or LinkageError ends reading but keeps what m already
        // holds. A missing class gives ClassNotFoundException and an empty map.
        try {
            Class<?> c = Class.forName("nl.qualero.guhs.feature.vadsrijk.piep.wereld.PpPlekken");
            // getFields returns only public fields, inherited ones included; non-static ones are
            // skipped because get(null) needs a static field.
            for (Field f : c.getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                Object v = f.get(null);
                if (v instanceof Map<?, ?> x) x.forEach((k, val) -> {
                    // putIfAbsent keeps the first BlockPos seen for a key, so when two maps share
                    // a key, the order in which getFields returns the fields decides which
                    // position is kept.
                    if (k instanceof String s && (s.startsWith("pp_") && val instanceof BlockPos b)) m.putIfAbsent(s, b);
                });
            }
            // Looked up after the fields, so when the class has no plek(String) the exception is
            // caught and the field results are still returned.
            Method plek = c.getMethod("plek", String.class);
            // Only NOOD ids not yet found are asked for. Results other than a BlockPos, null
            // included, are dropped.
            for (String id : NOOD.keySet()) if (!m.containsKey(id) && plek.invoke(null, id) instanceof BlockPos b) m.put(id, b);
        } catch (ReflectiveOperationException | LinkageError ignored) { /* geen PpPlekken → puur fallback */ }
        return m;
    }
}
