/*
 * Registers the zone-2 residents once. init first copies the zone-2 spot maps from Z2NpcPlekken
 * into the shared NpcPlekken and QuestPlek maps. It then builds each resident through npc, which
 * looks up the resident's position by id and passes a finished NpcDef to Npcs.voegToe. Camp guards
 * are not listed by name: one is made for every "z2_wacht_" key in Z2NpcPlekken.NPC. Tracker maps
 * that NpcPlekken may not declare are filled by reflection and skipped when absent.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.npc;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;

/**
 * Zone-2-bewoners: leveren de NpcDef's en plekken.
 * Een ontbrekende plek werpt een fout, zodat geen bewoner stilzwijgend verdwijnt.
 */
public final class Z2Npcs {

    /**
     * Guard for init. It is set before any registration work, so a second call returns at once.
     * Because it is already true, an exception thrown partway through init (for example a missing
     * spot) leaves it set, and later calls then do nothing. It is read and written only inside the
     * synchronized init.
     */
    private static boolean klaar;

    private Z2Npcs() {
    }

    /**
     * Overload for normal-size residents: it forwards with maat 1.0F. A call whose sixth argument
     * is a float literal such as 1.1F resolves to the other overload instead, because a float
     * cannot be a GuhClothes.
     */
    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g,
                            @Nullable String rol, GuhClothes... kleren) {
        npc(id, yaw, v, g, rol, 1.0F, kleren);
    }

    /**
     * Takes the position only from Z2NpcPlekken.NPC, not from the shared NpcPlekken map. A missing
     * id throws before voegToe, so that resident is not added, and every npc call after it in init
     * is not reached either.
     */
    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g,
                            @Nullable String rol, float maat, GuhClothes... kleren) {
        BlockPos plek = Z2NpcPlekken.NPC.get(id);
        if (plek == null) {
            throw new IllegalStateException("no spot for zone-2 npc " + id);
        }
        // List.of turns the varargs array into an unmodifiable list and throws
        // NullPointerException if any clothing entry is null.
        Npcs.voegToe(new NpcDef(id, plek, yaw, v, List.of(kleren), g, rol, maat));
    }

    public static synchronized void init() {
        if (klaar) {
            return;
        }
        klaar = true;

        // Plekken koppelen
        NpcPlekken.NPC.putAll(Z2NpcPlekken.NPC);
        // POI entries go into both NpcPlekken.POI and QuestPlek.POI, and GEBIED_DOEL feeds
        // QuestPlek.GEBIED. putAll replaces any existing value stored under the same key.
        NpcPlekken.POI.putAll(Z2NpcPlekken.POI);
        QuestPlek.POI.putAll(Z2NpcPlekken.POI);
        QuestPlek.GEBIED.putAll(Z2NpcPlekken.GEBIED_DOEL);
        QuestPlek.BAAS.putAll(Z2NpcPlekken.BAAS);
        // These three maps are copied into NpcPlekken fields looked up by name, so a missing field
        // on NpcPlekken skips that copy instead of failing the build. BAAS and GEBIED_DOEL also
        // reach QuestPlek directly above.
        vulTracker("GEBIED_DOEL", Z2NpcPlekken.GEBIED_DOEL);
        vulTracker("KAMPVUUR", Z2NpcPlekken.KAMPVUUR);
        vulTracker("BAAS", Z2NpcPlekken.BAAS);

        // De vaste bewoners
        npc("z2_kapitein", 0F, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, "luchtschip_z2",
                GuhClothes.BALLONPET, GuhClothes.BALLONBRIL, GuhClothes.WATERSTAM_PARKA, GuhClothes.ELFTOCHT_SJAAL);
        // This resident uses the sized overload: 1.1F makes it 10 percent larger than the default
        // 1.0F.
        npc("z2_cafe", 90F, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "chocomelk", 1.1F,
                GuhClothes.SMUL_BAKKERSMUTS, GuhClothes.CHRISTMAS_SWEATER, GuhClothes.SMUL_SCHORT);
        npc("z2_burgemeester", 180F, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null, 1.15F,
                GuhClothes.BALTO_SNEEUWMUTS, GuhClothes.SAMEN_KNUFFELTRUITJE, GuhClothes.BURGEMEESTERSSJERP);
        npc("z2_kwarts", 180F, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null, 1.2F,
                GuhClothes.BESTAAND_WACHTERSHELM, GuhClothes.ELFTOCHT_TRUITJE, GuhClothes.WINTER_SCARF);
        npc("z2_ordemeester", 180F, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, "ordetempel", 1.15F,
                GuhClothes.STERRENKIJKERSMUTS, GuhClothes.STERRENCAPE, GuhClothes.SAMEN_KNUFFELTRUITJE);
        npc("z2_juwelier", 90F, GuhVariant.MINT, NpcDef.Gedrag.STAAN, "juwelier",
                GuhClothes.MONOCLE, GuhClothes.CHRISTMAS_SWEATER, GuhClothes.KNUS_SJAALTJE);
        npc("z2_smid", 90F, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "smid", 1.15F,
                GuhClothes.BUILDER_HELMET, GuhClothes.GOLF_TRUI, GuhClothes.GRILL_SCHORT);
        npc("z2_winkelier", 270F, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "winkel",
                GuhClothes.ELFTOCHT_OORWARMERS, GuhClothes.STRIPED_SWEATER, GuhClothes.BALTO_WANTJES);
        npc("z2_wapenhandelaar", 270F, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, "wapenwinkel",
                GuhClothes.EYEPATCH, GuhClothes.ELFTOCHT_TRUITJE, GuhClothes.KNIGHT_ARMOUR);
        npc("z2_breister", 180F, GuhVariant.MINT, NpcDef.Gedrag.STAAN, "kleermaker",
                GuhClothes.THEEMUTSJE, GuhClothes.SAMEN_KNUFFELTRUITJE, GuhClothes.ELFTOCHT_SJAAL);
        npc("z2_veilingmeester", 180F, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "markt",
                GuhClothes.KERMIS_HOED, GuhClothes.CHRISTMAS_SWEATER, GuhClothes.KERMIS_STRIK);
        npc("z2_schaatsjuf", 0F, GuhVariant.SNOW, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.ELFTOCHT_SCHAATSMUTS, GuhClothes.ELFTOCHT_TRUITJE, GuhClothes.ELFTOCHT_SJAAL);
        npc("z2_gondelier", 270F, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "gondel",
                GuhClothes.KARRETJES_CONDUCTEURSPETJE, GuhClothes.GOLF_TRUI, GuhClothes.WINTER_SCARF);
        npc("z2_opa_sneeuwbal", 0F, GuhVariant.SNOW, NpcDef.Gedrag.ZITTEN, null,
                GuhClothes.SANTA_HAT, GuhClothes.STRIPED_SWEATER, GuhClothes.BIEB_LEESBRIL);
        npc("z2_bakker", 90F, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BAKKERSMUTSJE, GuhClothes.CHRISTMAS_SWEATER, GuhClothes.BAKKERSSCHORTJE);
        npc("z2_vlokje", 180F, GuhVariant.MINT, NpcDef.Gedrag.SLENTER, null, 0.75F,
                GuhClothes.BALTO_SNEEUWMUTS, GuhClothes.ELFTOCHT_TRUITJE, GuhClothes.BALTO_WANTJES);
        npc("z2_uitvinder", 90F, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null,
                GuhClothes.RACEBRIL, GuhClothes.GOLF_TRUI, GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
        npc("z2_galmpje", 270F, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.KOORSTRIKJE, GuhClothes.SAMEN_KNUFFELTRUITJE, GuhClothes.ELFTOCHT_SJAAL);
        npc("z2_postguh", 0F, GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.POLICE_CAP, GuhClothes.STRIPED_SWEATER, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("z2_sneeuwpop", 180F, GuhVariant.SNOW, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.ELFTOCHT_OORWARMERS, GuhClothes.CHRISTMAS_SWEATER, GuhClothes.BALTO_WANTJES);
        npc("z2_kasguh", 90F, GuhVariant.MINT, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.TUINHOEDJE, GuhClothes.GOLF_TRUI, GuhClothes.TUINSCHORTJE);
        npc("z2_winterslaap", 180F, GuhVariant.CHOCO, NpcDef.Gedrag.ZITTEN, null,
                GuhClothes.SLAAPMUTSJE, GuhClothes.SAMEN_KNUFFELTRUITJE, GuhClothes.PLUISSLOFJES);
        npc("z2_poollicht", 180F, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null,
                GuhClothes.MAANMUTSJE, GuhClothes.STERRENCAPE, GuhClothes.ELFTOCHT_TRUITJE);
        npc("z2_schaatser_1", 90F, GuhVariant.MINT, NpcDef.Gedrag.SLENTER, null, 0.85F,
                GuhClothes.ELFTOCHT_SCHAATSMUTS, GuhClothes.ELFTOCHT_TRUITJE, GuhClothes.ELFTOCHT_SJAAL);
        npc("z2_schaatser_2", 270F, GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.ELFTOCHT_SCHAATSMUTS, GuhClothes.STRIPED_SWEATER, GuhClothes.WINTER_SCARF);
        npc("z2_sneeuwbal_1", 0F, GuhVariant.SNOW, NpcDef.Gedrag.SLENTER, null, 0.7F,
                GuhClothes.BALTO_SNEEUWMUTS, GuhClothes.CHRISTMAS_SWEATER, GuhClothes.BALTO_WANTJES);
        npc("z2_sneeuwbal_2", 180F, GuhVariant.CHOCO, NpcDef.Gedrag.SLENTER, null, 0.7F,
                GuhClothes.ELFTOCHT_OORWARMERS, GuhClothes.GOLF_TRUI, GuhClothes.BALTO_WANTJES);
        // Varargs also accepts a single item, so these residents wear one piece of clothing each.
        npc("z2_pinguguh_1", 90F, GuhVariant.PINGUH, NpcDef.Gedrag.SLENTER, null, 0.8F,
                GuhClothes.WINTER_SCARF);
        npc("z2_pinguguh_2", 270F, GuhVariant.PINGUH, NpcDef.Gedrag.SLENTER, null, 0.75F,
                GuhClothes.SANTA_HAT);
        npc("z2_pinguguh_3", 180F, GuhVariant.PINGUH, NpcDef.Gedrag.SLENTER, null, 0.8F,
                GuhClothes.KNUS_SJAALTJE);
        npc("z2_slee_1", 180F, GuhVariant.MINT, NpcDef.Gedrag.SLENTER, null, 0.7F,
                GuhClothes.BALTO_SNEEUWMUTS, GuhClothes.ELFTOCHT_TRUITJE, GuhClothes.BALTO_WANTJES);
        npc("z2_slee_2", 180F, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.1F,
                GuhClothes.BALTO_SNEEUWMUTS, GuhClothes.WATERSTAM_PARKA, GuhClothes.WINTER_SCARF);
        npc("z2_marktguh_1", 0F, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BAKKERSMUTSJE, GuhClothes.CHRISTMAS_SWEATER, GuhClothes.BAKKERSSCHORTJE);
        npc("z2_marktguh_2", 0F, GuhVariant.MINT, NpcDef.Gedrag.STAAN, null,
                GuhClothes.THEEMUTSJE, GuhClothes.SAMEN_KNUFFELTRUITJE, GuhClothes.ELFTOCHT_SJAAL);
        npc("z2_marktguh_3", 0F, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null,
                GuhClothes.STERRENKIJKERSMUTS, GuhClothes.STRIPED_SWEATER, GuhClothes.KNUS_SJAALTJE);
        npc("z2_gondel_boven", 90F, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "gondel_terug",
                GuhClothes.KARRETJES_CONDUCTEURSPETJE, GuhClothes.ELFTOCHT_TRUITJE, GuhClothes.WINTER_SCARF);
        npc("z2_berggids", 90F, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BALTO_SNEEUWMUTS, GuhClothes.WATERSTAM_PARKA, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("z2_visser", 0F, GuhVariant.SNOW, NpcDef.Gedrag.ZITTEN, null,
                GuhClothes.VISSERSHOEDJE, GuhClothes.GOLF_TRUI, GuhClothes.VIS_AAN_DE_HAAK);
        npc("z2_beeldhouwer", 180F, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.PIET_BERET, GuhClothes.STRIPED_SWEATER, GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
        npc("z2_touwtje", 0F, GuhVariant.MINT, NpcDef.Gedrag.STAAN, null,
                GuhClothes.MIJNLAMPJE, GuhClothes.WATERSTAM_PARKA, GuhClothes.ELFTOCHT_SJAAL);
        npc("z2_prisma", 180F, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null, 1.1F,
                GuhClothes.HEMEL_AUREOOLTJE, GuhClothes.STERRENCAPE, GuhClothes.KNUS_SJAALTJE);

        // Kampwachten: variatie in kleur/truitje/sjaal
        GuhVariant[] kleuren = {GuhVariant.NORMAL, GuhVariant.CHOCO, GuhVariant.SNOW, GuhVariant.MINT};
        // The tables have lengths 4, 4 and 3, so with one shared counter the full guard outfit
        // repeats every 12 guards. For example, w=0 gives NORMAL, STRIPED_SWEATER, WINTER_SCARF;
        // w=3 gives MINT, CHRISTMAS_SWEATER, WINTER_SCARF (3 % 3 = 0); w=5 gives CHOCO, GOLF_TRUI,
        // ELFTOCHT_SJAAL.
        GuhClothes[] truien = {GuhClothes.STRIPED_SWEATER, GuhClothes.GOLF_TRUI,
                GuhClothes.ELFTOCHT_TRUITJE, GuhClothes.CHRISTMAS_SWEATER};
        GuhClothes[] sjaals = {GuhClothes.WINTER_SCARF, GuhClothes.ELFTOCHT_SJAAL, GuhClothes.KNUS_SJAALTJE};
        int w = 0;
        // The number of guards follows the "z2_wacht_" keys present in the map. Which guard gets
        // which outfit follows that map's keySet iteration order. Each id comes from the same map
        // that npc reads from.
        for (String id : Z2NpcPlekken.NPC.keySet()) {
            if (id.startsWith("z2_wacht_")) {
                npc(id, 180F, kleuren[w % kleuren.length], NpcDef.Gedrag.STAAN, "kampwacht",
                        GuhClothes.KNIGHT_HELMET, truien[w % truien.length], sjaals[w % sjaals.length]);
                // The counter advances only for guard ids, so other keys in the map do not shift
                // the colour and clothing pattern.
                w++;
            }
        }

        // De vier versteende bewoners (kristalguh)
        npc("z2_versteend_zwier", 30F, GuhVariant.KRISTALGUH, NpcDef.Gedrag.STAAN, "versteend",
                GuhClothes.ELFTOCHT_SCHAATSMUTS, GuhClothes.ELFTOCHT_TRUITJE);
        // Every petrified resident's id starts with "z2_versteend_", which is the prefix versteend
        // tests for. All four share the role "versteend" and only differ in yaw, clothing and, for
        // ijsje, size 0.7F.
        npc("z2_versteend_snoek", 120F, GuhVariant.KRISTALGUH, NpcDef.Gedrag.STAAN, "versteend",
                GuhClothes.VISSERSHOEDJE, GuhClothes.VIS_AAN_DE_HAAK);
        npc("z2_versteend_pluk", 200F, GuhVariant.KRISTALGUH, NpcDef.Gedrag.STAAN, "versteend",
                GuhClothes.THEEMUTSJE, GuhClothes.SAMEN_KNUFFELTRUITJE);
        npc("z2_versteend_ijsje", 300F, GuhVariant.KRISTALGUH, NpcDef.Gedrag.STAAN, "versteend", 0.7F,
                GuhClothes.BALTO_SNEEUWMUTS, GuhClothes.BALTO_WANTJES);
    }

    /** Is dit een versteende bewoner (kristalguh)? */
    public static boolean versteend(String id) {
        // A pure prefix test: it returns true for any id with this prefix, whether or not init
        // registered it. A null id throws NullPointerException.
        return id.startsWith("z2_versteend_");
    }

    /**
     * getField finds only public fields, including inherited ones. f.get(null) reads the field as
     * a static value, and the unchecked cast does not check the map's key or value types. A
     * missing or inaccessible field, or a value that is not a Map, is caught and skipped with no
     * log.
     */
    @SuppressWarnings("unchecked")
    private static void vulTracker(String veld, Map<String, BlockPos> z2) {
        try {
            Field f = NpcPlekken.class.getField(veld);
            ((Map<String, BlockPos>) f.get(null)).putAll(z2);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // veld ontbreekt of past niet -> overslaan, niet crashen
        }
    }
}
