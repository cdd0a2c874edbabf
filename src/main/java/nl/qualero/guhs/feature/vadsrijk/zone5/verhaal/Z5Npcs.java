/*
 * Sets up zone 5 on the first call to init and does nothing on later calls. It first copies the
 * spot maps of Z5VerhaalPlekken into the shared lookup maps of NpcPlekken and QuestPlek. It then
 * fills further NpcPlekken maps, found by field name through reflection. Last, it builds one
 * NpcDef per character and hands it to Npcs.voegToe. Each character's position is looked up in
 * Z5VerhaalPlekken.NPC by its id, so that map needs an entry for every id used here before init
 * runs.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.verhaal;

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
 * De bevolking van zone 5: registreert de NPCs op hun plekken uit {@link Z5VerhaalPlekken}
 * en zet die plekken ook in {@link NpcPlekken} en {@link QuestPlek}.
 *
 * <p><b>Idempotent:</b> {@link #init()} doet alleen de eerste keer iets.
 */
public final class Z5Npcs {
    /**
     * No instances: all state and behaviour are static.
     */
    private Z5Npcs() {}

    /**
     * Set on the first init call and never cleared; it is only read and written inside the
     * synchronized init, so the class lock guards it.
     */
    private static boolean klaar;

    /**
     * Shorthand for the full overload with scale 1F, for characters drawn at normal size.
     */
    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g, @Nullable String rol,
                            GuhClothes... kleren) {
        npc(id, yaw, v, g, rol, 1F, kleren);
    }

    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g, @Nullable String rol,
                            float maat, GuhClothes... kleren) {
        // The id is also the key into Z5VerhaalPlekken.NPC, so renaming an id here means renaming
        // it in that map too.
        BlockPos plek = Z5VerhaalPlekken.NPC.get(id);
        // A missing spot stops init with an exception instead of skipping the character.
        if (plek == null) throw new IllegalStateException("no spot for zone-5 npc " + id);
        // List.of turns the varargs outfit into an unmodifiable list and throws a
        // NullPointerException on any null entry.
        Npcs.voegToe(new NpcDef(id, plek, yaw, v, List.of(kleren), g, rol, maat));
    }

    /**
     * Synchronized on the Z5Npcs class, so two concurrent first calls cannot both pass the klaar
     * check.
     */
    public static synchronized void init() {
        if (klaar) return;
        // The flag is raised before any copying or registration, so a call that throws partway
        // still counts as done, and a later call will not retry the remaining characters.
        klaar = true;
        // Under the Map contract, putAll overwrites keys that are already present, so a zone-5 id
        // equal to an existing id replaces that spot.
        NpcPlekken.NPC.putAll(Z5VerhaalPlekken.NPC);
        NpcPlekken.POI.putAll(Z5VerhaalPlekken.POI);
        QuestPlek.POI.putAll(Z5VerhaalPlekken.POI);
        // The target-area map goes into QuestPlek under the name GEBIED, and below also into the
        // NpcPlekken field GEBIED_DOEL.
        QuestPlek.GEBIED.putAll(Z5VerhaalPlekken.GEBIED_DOEL);
        QuestPlek.BAAS.putAll(Z5VerhaalPlekken.BAAS);
        // de quest-trackers via reflectie op NpcPlekken-velden
        vulTracker("GEBIED_DOEL", Z5VerhaalPlekken.GEBIED_DOEL);
        // KAMPVUUR is copied only into NpcPlekken, and only if a public map field with that name
        // exists there.
        vulTracker("KAMPVUUR", Z5VerhaalPlekken.KAMPVUUR);
        vulTracker("BAAS", Z5VerhaalPlekken.BAAS);

        // Yaw is given in whole quarter turns of degrees; a null role is passed to NpcDef as is,
        // and the float after the role is the scale.
        npc("z5_koningin", 90, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null, 1.2F,
                GuhClothes.KONING_KROON, GuhClothes.KONING_MANTEL, GuhClothes.KNUS_SJAALTJE);
        npc("z5_inspecteur", 180, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "z5_bewijsbord", 1.1F,
                GuhClothes.DETECTIVE_PET, GuhClothes.DETECTIVE_JAS, GuhClothes.DETECTIVE_VERGROOTGLAS);
        // Characters called without a float go through the short overload and get scale 1F.
        npc("z5_havenmeester", 0, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "luchtschip_z5",
                GuhClothes.BALLONPET, GuhClothes.BALLONBRIL, GuhClothes.VADSPARADE_JASJE);

        npc("z5_veerkracht", 180, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null, 1.15F,
                GuhClothes.KNIGHT_HELMET, GuhClothes.KNIGHT_ARMOUR, GuhClothes.WOLKENKRAAG);
        npc("z5_plukje", 90, GuhVariant.MINT, NpcDef.Gedrag.STAAN, null, 0.85F,
                GuhClothes.VADSPARADE_SJAKO, GuhClothes.VADSPARADE_JASJE);
        npc("z5_professor", 90, GuhVariant.STERRENKIJKERGUH, NpcDef.Gedrag.STAAN, null, 1.05F,
                GuhClothes.STERRENKIJKERSMUTS, GuhClothes.BIEB_LEESBRIL, GuhClothes.STERRENCAPE);
        npc("z5_kok", 270, GuhVariant.BAKKERGUH, NpcDef.Gedrag.STAAN, null, 1.2F,
                GuhClothes.CHEF_HAT, GuhClothes.CHEF_JACKET, GuhClothes.SMUL_SCHORT);

        npc("z5_mientje", 0, GuhVariant.MAGER, NpcDef.Gedrag.ZITTEN, null, 0.9F,
                GuhClothes.KNUS_SJAALTJE, GuhClothes.CAMPINGMARKT_HALSDOEK);
        npc("z5_gouddraad", 0, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null, 1.1F,
                GuhClothes.MONOCLE, GuhClothes.BURGEMEESTERSSJERP, GuhClothes.KONING_KETTING);
        npc("z5_inktvlek", 90, GuhVariant.BIBLIOTHECARIS, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BIEB_HOED, GuhClothes.BIEB_LEESBRIL, GuhClothes.BIEB_VEST);
        npc("z5_donsveer", 180, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null, 1.2F,
                GuhClothes.VADSPARADE_SJAKO, GuhClothes.KNIGHT_ARMOUR, GuhClothes.MIKAMEPPER_MEDAILLE);
        npc("z5_zachtpels", 0, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null, 1.1F,
                GuhClothes.ROYAL_CAPE, GuhClothes.MONOCLE, GuhClothes.BLACK_BOWTIE);
        npc("z5_pluisje", 180, GuhVariant.MAGER, NpcDef.Gedrag.SLENTER, null, 0.7F,
                GuhClothes.BABYMUTSJE, GuhClothes.KNUFFELTJE);
        npc("z5_grauwsnor", 90, GuhVariant.MAGER, NpcDef.Gedrag.ZITTEN, null, 1.05F,
                GuhClothes.WINTER_SCARF, GuhClothes.CAMPINGMARKT_RUGZAK);

        // de vluchtelingen
        GuhClothes[] vk = {GuhClothes.WINTER_SCARF, GuhClothes.KNUS_SJAALTJE,
                GuhClothes.CAMPINGMARKT_HALSDOEK, GuhClothes.SLAAPMUTSJE};
        // The loop bound 4 matches the four entries of vk. Because i%2 is 1 for odd i, refugees 1
        // to 4 get scales 0.95, 0.9, 0.95 and 0.9. Each gets its own neck or head piece plus the
        // shared backpack.
        for (int i = 1; i <= 4; i++) {
            npc("z5_vluchteling_" + i, 0, GuhVariant.MAGER, NpcDef.Gedrag.STAAN, null,
                    0.9F + 0.05F * (i % 2), vk[i - 1], GuhClothes.CAMPINGMARKT_RUGZAK);
        }

        npc("z5_zuster", 270, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null,
                GuhClothes.KOORSTRIKJE, GuhClothes.HEMEL_AUREOOLTJE, GuhClothes.WOLKENKRAAG);
        npc("z5_hofdame", 180, GuhVariant.BLOESEMGUH, NpcDef.Gedrag.STAAN, null,
                GuhClothes.SHOWSTER_TIARA, GuhClothes.KNUS_SJAALTJE);
        npc("z5_stekje", 90, GuhVariant.BOERINNEGUH, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.TUINHOEDJE, GuhClothes.TUINSCHORTJE);
        npc("z5_lientje", 0, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "markt",
                GuhClothes.KERMIS_HOED, GuhClothes.KERMIS_JASJE, GuhClothes.KERMIS_STRIK);

        npc("z5_bakker", 0, GuhVariant.BAKKERGUH, NpcDef.Gedrag.STAAN, "winkel",
                GuhClothes.BAKKERSMUTSJE, GuhClothes.BAKKERSSCHORTJE, GuhClothes.MEELSTRIKJE);
        npc("z5_kleermaker", 180, GuhVariant.KAPPERGUH, NpcDef.Gedrag.STAAN, "kleermaker",
                GuhClothes.THEEMUTSJE, GuhClothes.KAPPERSCAPE, GuhClothes.MONOCLE);
        npc("z5_smid", 180, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "smid", 1.15F,
                GuhClothes.BUILDER_HELMET, GuhClothes.GRILL_SCHORT);
        npc("z5_juwelier", 0, GuhVariant.MINT, NpcDef.Gedrag.STAAN, "juwelier",
                GuhClothes.MONOCLE, GuhClothes.SHOWSTER_STRIK);
        npc("z5_stalmeester", 270, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "stal",
                GuhClothes.JOCKEY_PET, GuhClothes.JOCKEY_JASJE);
        npc("z5_kadet_dons", 90, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null, 0.8F,
                GuhClothes.VADSPARADE_SJAKO, GuhClothes.KNUS_SJAALTJE);
        npc("z5_gildemeester", 180, GuhVariant.BURGEMEESTERGUH, NpcDef.Gedrag.STAAN, "ambacht_gilde", 1.15F,
                GuhClothes.BIEB_HOED, GuhClothes.BURGEMEESTERSSJERP, GuhClothes.TIMMER_GEREEDSCHAPSRIEM);

        // leermeesters
        npc("z5_leermeester_koken", 0, GuhVariant.GRILLGUH, NpcDef.Gedrag.STAAN, "ambacht_koken",
                GuhClothes.GRILL_KOKSMUTS, GuhClothes.GRILL_SCHORT);
        // Each teacher has its own ambacht_ role, separate from the guild master's ambacht_gilde.
        npc("z5_leermeester_brouwen", 0, GuhVariant.THEEGUH, NpcDef.Gedrag.STAAN, "ambacht_brouwen",
                GuhClothes.THEEMUTSJE, GuhClothes.WIZARD_ROBE);
        npc("z5_leermeester_smeden", 180, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "ambacht_smeden", 1.1F,
                GuhClothes.TIMMER_HELMPJE, GuhClothes.GRILL_SCHORT);
        npc("z5_leermeester_naaien", 180, GuhVariant.KAPPERGUH, NpcDef.Gedrag.STAAN, "ambacht_naaien",
                GuhClothes.KAPSEL_KNOTJES, GuhClothes.KAPPERSCAPE);
        npc("z5_leermeester_imkeren", 270, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "ambacht_imkeren",
                GuhClothes.BZG_STROHOED, GuhClothes.BZG_OVERALL);

        // vitrine: vadszanger + pluisninja
        npc("z5_vadszanger", 90, GuhVariant.RAINBOW, NpcDef.Gedrag.STAAN, "z5_vitrine",
                GuhClothes.DISCO_KOPTELEFOONTJE, GuhClothes.VADSPARADE_JASJE, GuhClothes.VADSPARADE_TROMMELTJE);
        // Both showcase characters share the role z5_vitrine, so a role string does not pick out a
        // single character.
        npc("z5_pluisninja", 180, GuhVariant.STARRY, NpcDef.Gedrag.STAAN, "z5_vitrine",
                GuhClothes.JAPAN_HACHIMAKI, GuhClothes.JAPAN_KIMONO, GuhClothes.PLUISSLOFJES);

        // ── de burgers ──
        GuhVariant[] bk = {GuhVariant.NORMAL, GuhVariant.GOLDEN, GuhVariant.MINT,
                GuhVariant.WOLK, GuhVariant.CHOCO, GuhVariant.SNOW};
        // Each row of bc is one complete outfit and is passed whole as the varargs array. Both bk
        // and bc need six entries to match the loop bound below.
        GuhClothes[][] bc = {
                {GuhClothes.FEESTHOEDJE, GuhClothes.SLINGER_SJAALTJE},
                {GuhClothes.ZONNEHOEDJE, GuhClothes.RED_BOWTIE},
                {GuhClothes.WOLKENMUTS, GuhClothes.WOLKENKRAAG},
                {GuhClothes.OORSTRIKJE_ROZE, GuhClothes.KNUS_SJAALTJE},
                {GuhClothes.PARTY_HAT, GuhClothes.STRIPED_SWEATER},
                {GuhClothes.BALLONPET, GuhClothes.CAMPINGMARKT_RUGZAK}};
        for (int i = 1; i <= 6; i++) {
            // Yaw i*60 gives 60, 120, 180, 240, 300 and 360 degrees for burgers 1 to 6. Burger 4
            // is the small one at scale 0.75; the others use 1F.
            npc("z5_burger_" + i, i * 60, bk[i - 1], NpcDef.Gedrag.SLENTER, null,
                    i == 4 ? 0.75F : 1F, bc[i - 1]);
        }

        // ── de wachten ──────────────────────────────────────────────
        GuhVariant[] wk = {GuhVariant.SNOW, GuhVariant.GOLDEN, GuhVariant.NORMAL,
                GuhVariant.MINT, GuhVariant.CHOCO, GuhVariant.SNOW};
        for (int i = 1; i <= 6; i++) {
            // 90*(i%4) gives yaws 90, 180, 270, 0, 90 and 180 for guards 1 to 6. All six share the
            // role kampwacht, scale 1.05F and the same armour.
            npc("z5_wacht_" + i, 90 * (i % 4), wk[i - 1], NpcDef.Gedrag.STAAN, "kampwacht", 1.05F,
                    GuhClothes.KNIGHT_HELMET, GuhClothes.KNIGHT_ARMOUR, GuhClothes.WOLKENKRAAG);
        }
    }

    /**
     * Vult de map in het publieke {@link NpcPlekken}-veld met de gegeven naam via reflectie.
     * Ontbreekt het veld of is het geen map, dan gebeurt er niets.
     */
    private static void vulTracker(String veld, Map<String, BlockPos> m) {
        // getField only finds public fields, and get(null) reads the field as a static. The raw
        // Map cast skips generic checks, so the entries go in whatever the field's declared key
        // and value types are.
        try {
            Field f = NpcPlekken.class.getField(veld);
            ((Map) f.get(null)).putAll(m);
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            // veld ontbreekt of past niet: overslaan
        }
    }
}
