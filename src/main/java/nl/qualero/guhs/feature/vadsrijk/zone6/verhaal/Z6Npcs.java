/*
 * Registers the zone-6 NPCs and shares their spots with the rest of the game, doing the work only
 * once. init first copies the spot maps from Z6VerhaalPlekken into the shared NpcPlekken and
 * QuestPlek maps. It then builds one NpcDef per id through npc, which looks up the position in
 * Z6VerhaalPlekken.NPC and hands the definition to Npcs.voegToe. Every id passed to npc must
 * therefore be a key in that map, or init stops with an IllegalStateException. A static flag
 * checked under the class lock keeps repeated calls from adding the NPCs a second time.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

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

/** De zone-6-NPC's; hun plekken komen uit {@code Z6VerhaalPlekken}. */
public final class Z6Npcs {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Z6Npcs() {}

    // maat: standaard 1.0.
    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g, @Nullable String rol,
            GuhClothes... kleren) { npc(id, yaw, v, g, rol, 1.0f, kleren); }
    /**
     * Builds the NpcDef from the spot registered under id. The varargs clothes become an
     * unmodifiable List.of, so passing no clothes gives an empty list.
     */
    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g, @Nullable String rol,
            float maat, GuhClothes... kleren) {
        BlockPos plek = Z6VerhaalPlekken.NPC.get(id);
        // Fails at registration time, naming the id, instead of creating an NPC with a null
        // position.
        if (plek == null) throw new IllegalStateException("no spot for zone-6 npc " + id);
        Npcs.voegToe(new NpcDef(id, plek, yaw, v, List.of(kleren), g, rol, maat));
    }

    /**
     * Read and written only inside the synchronized init. It is set before any registering, so a
     * call that throws partway still leaves it true and later calls return at once.
     */
    private static boolean klaar;

    /** Registreer de zone-6-plekken en NPC's; doet alleen bij de eerste aanroep iets. */
    public static synchronized void init() {
        if (klaar) return;
        klaar = true;

        // putAll replaces any entry already stored under the same key, so zone-6 spots win over
        // earlier ones with equal ids.
        NpcPlekken.NPC.putAll(Z6VerhaalPlekken.NPC);
        QuestPlek.POI.putAll(Z6VerhaalPlekken.POI);
        QuestPlek.GEBIED.putAll(Z6VerhaalPlekken.GEBIED_DOEL);
        // Unlike the copies above, these two maps go through reflection. A missing field on
        // NpcPlekken is skipped instead of failing the whole init.
        vulTracker("GEBIED_DOEL", Z6VerhaalPlekken.GEBIED_DOEL);
        vulTracker("KAMPVUUR", Z6VerhaalPlekken.KAMPVUUR);

        // Each id must match a key in Z6VerhaalPlekken.NPC. Without a float before the clothes,
        // the short overload applies and maat becomes 1.0.
        npc("z6_zandloper", 0.0f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "luchtschip_z5",
                GuhClothes.BALLONPET, GuhClothes.BALLONBRIL, GuhClothes.VADSPARADE_JASJE);
        npc("z6_roosje", 90.0f, GuhVariant.OPA_GUH, NpcDef.Gedrag.STAAN, null, 1.1f,
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.KNUS_SJAALTJE, GuhClothes.KONING_KETTING);
        npc("z6_dadel", 270.0f, GuhVariant.BOERINNEGUH, NpcDef.Gedrag.STAAN, null, 1.05f,
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.CAMPINGMARKT_HALSDOEK, GuhClothes.CAMPINGMARKT_RUGZAK);
        // The float 1.1f placed after the rol selects the overload that takes maat. Without it,
        // this NPC would use the default size of 1.0.
        npc("z6_hobbel", 90.0f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "stal",
                1.1f, GuhClothes.JOCKEY_PET, GuhClothes.JOCKEY_JASJE);
        npc("z6_franje", 180.0f, GuhVariant.KAPPERGUH, NpcDef.Gedrag.STAAN, "z6_tapijtwinkel",
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.KAPPERSCAPE);
        npc("z6_roosmarijn", 0.0f, GuhVariant.BLOESEMGUH, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.TUINHOEDJE, GuhClothes.TUINSCHORTJE);
        npc("z6_stempel", 0.0f, GuhVariant.STEMPELGUH, NpcDef.Gedrag.STAAN, null, 0.9f,
                GuhClothes.BALLONPET, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("z6_bankier_kloof", 180.0f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null,
                GuhClothes.MONOCLE, GuhClothes.BLACK_BOWTIE, GuhClothes.HANDDOEK_TULBAND);

        // Ids without the z6_ prefix, such as this gate and board pair, still need their spot in
        // Z6VerhaalPlekken.NPC.
        npc("kk_poort_rozenkloof", 0.0f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null, 1.05f,
                GuhClothes.KNIGHT_HELMET, GuhClothes.ROYAL_CAPE, GuhClothes.MONOCLE);

        npc("bond_bord_rozenkloof", 0.0f, GuhVariant.MINT, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BIEB_HOED, GuhClothes.BIEB_VEST);

        npc("z6_rozijntje", 0.0f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null,
                1.15f, GuhClothes.SHOWSTER_TIARA, GuhClothes.KONING_MANTEL, GuhClothes.GOUDEN_HARTJESHALSBANDJE);
        npc("z6_kaneelstok", 0.0f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null,
                1.1f, GuhClothes.HANDDOEK_TULBAND, GuhClothes.ROYAL_CAPE, GuhClothes.BURGEMEESTERSSJERP);
        npc("z6_glans", 90.0f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null,
                GuhClothes.MONOCLE, GuhClothes.SMUL_SCHORT);
        npc("z6_twinkel", 270.0f, GuhVariant.STERRENKIJKERGUH, NpcDef.Gedrag.STAAN, null,
                1.05f, GuhClothes.STERRENKIJKERSMUTS, GuhClothes.BIEB_LEESBRIL, GuhClothes.STERRENCAPE);
        npc("z6_dadel_serai", 90.0f, GuhVariant.BOERINNEGUH, NpcDef.Gedrag.ZITTEN, null,
                1.05f, GuhClothes.HANDDOEK_TULBAND, GuhClothes.CAMPINGMARKT_HALSDOEK);
        npc("z6_knoopje", 90.0f, GuhVariant.KAPPERGUH, NpcDef.Gedrag.STAAN, null,
                GuhClothes.KAPSEL_KNOTJES, GuhClothes.KAPPERSCAPE);
        npc("z6_kardemom", 180.0f, GuhVariant.THEEGUH, NpcDef.Gedrag.STAAN, "winkel",
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.SMUL_SCHORT);
        npc("z6_pistache", 180.0f, GuhVariant.MINT, NpcDef.Gedrag.STAAN, "markt",
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.KERMIS_JASJE);
        npc("z6_lokum", 0.0f, GuhVariant.BLOESEMGUH, NpcDef.Gedrag.STAAN, "juwelier",
                GuhClothes.MONOCLE, GuhClothes.SHOWSTER_STRIK);
        npc("z6_koperkop", 90.0f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "smid", 1.15f,
                GuhClothes.BUILDER_HELMET, GuhClothes.GRILL_SCHORT);
        npc("z6_bankier_poort", 180.0f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null,
                GuhClothes.MONOCLE, GuhClothes.BURGEMEESTERSSJERP);

        npc("z6_knars", 270.0f, GuhVariant.OPA_GUH, NpcDef.Gedrag.STAAN, null,
                GuhClothes.TIMMER_HELMPJE, GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
        npc("z6_pluk", 90.0f, GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, null, 0.7f,
                GuhClothes.ZONNEHOEDJE, GuhClothes.KNUFFELTJE);
        npc("z6_ringeling", 180.0f, GuhVariant.KRUIMEL_MIKA, NpcDef.Gedrag.STAAN, null, 1.05f,
                GuhClothes.SHOWSTER_TIARA, GuhClothes.ROYAL_CAPE);

        npc("kk_poort_saffraanpoort", 90.0f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null, 1.05f,
                GuhClothes.KNIGHT_HELMET, GuhClothes.ROYAL_CAPE, GuhClothes.MONOCLE);
        npc("bond_bord_saffraanpoort", 0.0f, GuhVariant.MINT, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BIEB_HOED, GuhClothes.BIEB_VEST);

        // Leermeesters, zonder rol.
        npc("z6_leermeester_smeden", 90.0f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.1f,
                GuhClothes.TIMMER_HELMPJE, GuhClothes.GRILL_SCHORT);
        npc("z6_leermeester_naaien", 90.0f, GuhVariant.KAPPERGUH, NpcDef.Gedrag.STAAN, null,
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.KAPPERSCAPE);
        npc("z6_leermeester_koken", 90.0f, GuhVariant.GRILLGUH, NpcDef.Gedrag.STAAN, null,
                GuhClothes.GRILL_KOKSMUTS, GuhClothes.GRILL_SCHORT);
        npc("z6_leermeester_brouwen", 0.0f, GuhVariant.THEEGUH, NpcDef.Gedrag.STAAN, null,
                GuhClothes.THEEMUTSJE, GuhClothes.WIZARD_ROBE);
        npc("z6_leermeester_imkeren", 270.0f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BZG_STROHOED, GuhClothes.BZG_OVERALL);

        npc("z6_dadelpit", 0.0f, GuhVariant.BOSWACHTERGUH, NpcDef.Gedrag.STAAN, null,
                GuhClothes.TUINHOEDJE, GuhClothes.SAFARI_VESTJE);
        npc("z6_spetter", 90.0f, GuhVariant.VISGUH, NpcDef.Gedrag.STAAN, null, 0.9f,
                GuhClothes.BALLONPET, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("z6_korrel", 0.0f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null,
                GuhClothes.SAFARI_HOEDJE, GuhClothes.SMUL_SCHORT);

        npc("z6_rimpel", 180.0f, GuhVariant.BOERINNEGUH, NpcDef.Gedrag.STAAN, null,
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.SAFARI_VESTJE);
        npc("z6_stof", 90.0f, GuhVariant.BIBLIOTHECARIS, NpcDef.Gedrag.STAAN, null,
                GuhClothes.SAFARI_HOEDJE, GuhClothes.BIEB_LEESBRIL, GuhClothes.SAFARI_VESTJE);
        // Zonder kleding.
        npc("z6_bron", 270.0f, GuhVariant.ZEEMEERGUH, NpcDef.Gedrag.ZITTEN, null, 1.4f);

        // Registration order follows these calls, so each id reaches Npcs.voegToe in this
        // sequence.
        npc("z6_mientje", 90.0f, GuhVariant.MAGER, NpcDef.Gedrag.STAAN, null, 0.9f,
                GuhClothes.KNUS_SJAALTJE, GuhClothes.SMUL_SCHORT);
        // Vluchtelingen: 3 zittende magere guhs, elk met een eigen doek.
        GuhClothes[] vk = {GuhClothes.WINTER_SCARF, GuhClothes.CAMPINGMARKT_HALSDOEK, GuhClothes.SLAAPMUTSJE};
        // The loop runs i from 1 to 3, and vk[i - 1] maps it onto the array. For example,
        // z6_vluchteling_1 gets WINTER_SCARF and z6_vluchteling_3 gets SLAAPMUTSJE, each with the
        // same backpack.
        for (int i = 1; i <= 3; i++)
            npc("z6_vluchteling_" + i, 270.0f, GuhVariant.MAGER, NpcDef.Gedrag.ZITTEN, null, 0.9f,
                    vk[i - 1], GuhClothes.CAMPINGMARKT_RUGZAK);

        // Burgers: 6 slenteraars, elk een eigen variant en kleding; yaw in stappen van 60.
        GuhVariant[] bk = {GuhVariant.NORMAL, GuhVariant.BLOESEMGUH, GuhVariant.MINT, GuhVariant.CHOCO, GuhVariant.GOLDEN, GuhVariant.SNOW};
        // Row i - 1 holds the clothes for z6_burger_i. Each row is passed whole as the varargs
        // array.
        GuhClothes[][] bc = {
                {GuhClothes.HANDDOEK_TULBAND, GuhClothes.KNUS_SJAALTJE},
                {GuhClothes.ZONNEHOEDJE, GuhClothes.OORSTRIKJE_ROZE},
                {GuhClothes.HANDDOEK_TULBAND, GuhClothes.SLINGER_SJAALTJE},
                {GuhClothes.SAFARI_HOEDJE, GuhClothes.RED_BOWTIE},
                {GuhClothes.TUINHOEDJE, GuhClothes.TUINSCHORTJE},
                {GuhClothes.HANDDOEK_TULBAND, GuhClothes.CAMPINGMARKT_RUGZAK}
        };
        // The int i * 60 widens to float yaw. That gives 60, 120, 180, 240 and 300 for burgers 1
        // to 5, and 360 for burger 6, which is not 0.
        for (int i = 1; i <= 6; i++)
            npc("z6_burger_" + i, i * 60, bk[i - 1], NpcDef.Gedrag.SLENTER, null, bc[i - 1]);

        // Kampwachten: 6 staande wachten met rol "kampwacht"; yaw loopt in kwartslagen rond.
        GuhVariant[] wk = {GuhVariant.CHOCO, GuhVariant.GOLDEN, GuhVariant.NORMAL, GuhVariant.SNOW, GuhVariant.MINT, GuhVariant.CHOCO};
        // Because of i % 4, the yaw repeats after four guards. Guards 1 to 6 get 90, 180, 270, 0,
        // 90 and 180. Guards 1 and 6 share the CHOCO variant from wk.
        for (int i = 1; i <= 6; i++)
            npc("z6_wacht_" + i, 90 * (i % 4), wk[i - 1], NpcDef.Gedrag.STAAN, "kampwacht",
                    1.05f, GuhClothes.HANDDOEK_TULBAND, GuhClothes.KNIGHT_ARMOUR);
    }

    /** Vult het gelijknamige map-veld van {@code NpcPlekken} via reflectie; ontbreekt het, dan gebeurt er niets. */
    @SuppressWarnings("unchecked")
    private static void vulTracker(String veld, Map<String, BlockPos> m) {
        // NoSuchFieldException and IllegalAccessException are both ReflectiveOperationException.
        // Together with a ClassCastException, when the field holds no Map, they are swallowed and
        // the map is left unfilled.
        try {
            // getField finds only public fields, so a field that is not public counts as missing.
            // f.get(null) reads the value as a static field.
            Field f = NpcPlekken.class.getField(veld);
            ((Map<String, BlockPos>) f.get(null)).putAll(m);
        } catch (ReflectiveOperationException | ClassCastException ignore) {}
    }
}
