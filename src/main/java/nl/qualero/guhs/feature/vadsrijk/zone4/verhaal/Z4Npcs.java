/*
 * Registers the zone-4 story NPCs and copies the zone-4 position tables into the shared lookup
 * tables that other NPC and quest code reads. The guarded init method does all the work: it first
 * merges the spot maps from Z4VerhaalPlekken into NpcPlekken and QuestPlek, some directly and some
 * through a reflective field lookup. It then builds one NpcDef per character through the npc
 * helpers, which take each character's position from Z4VerhaalPlekken.NPC by id and hand the
 * definition to Npcs.voegToe. Last, a loop adds a camp guard for every spot id with the z4_wacht_
 * prefix.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.verhaal;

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

public final class Z4Npcs {

    /**
     * Set once by init and never cleared, so the whole registration runs at most once per class
     * load.
     */
    private static boolean klaar;

    private Z4Npcs() {}

    /**
     * Shorthand for characters drawn at normal size: it forwards with a scale of 1.0F.
     */
    private static void npc(String id, float yaw, GuhVariant variant, NpcDef.Gedrag gedrag,
                            @Nullable String rol, GuhClothes... kleren) {
        npc(id, yaw, variant, gedrag, rol, 1.0F, kleren);
    }

    /**
     * Looks up the position by id and throws IllegalStateException if the id has no spot. Because
     * init sets klaar before any npc call, such an exception leaves the later characters
     * unregistered, and later init calls return at once. List.of rejects null elements, so a null
     * entry in kleren also fails here. An empty kleren gives an empty list.
     */
    private static void npc(String id, float yaw, GuhVariant variant, NpcDef.Gedrag gedrag,
                            @Nullable String rol, float maat, GuhClothes... kleren) {
        BlockPos plek = Z4VerhaalPlekken.NPC.get(id);
        if (plek == null) throw new IllegalStateException("no spot for zone-4 npc " + id);
        Npcs.voegToe(new NpcDef(id, plek, yaw, variant, List.of(kleren), gedrag, rol, maat));
    }

    /**
     * Synchronized on the class, so the check and the set of klaar happen under one lock. Two
     * threads calling at once still register everything only once.
     */
    public static synchronized void init() {
        if (klaar) return;
        // Set before the work, so a call made while the tables are being filled cannot start a
        // second pass.
        klaar = true;

        // tell the shared tables where the zone-4 piece lives
        NpcPlekken.NPC.putAll(Z4VerhaalPlekken.NPC);
        // putAll replaces any entry that already has the same key, so a zone-4 id that clashes
        // with another zone's id overwrites it.
        NpcPlekken.POI.putAll(Z4VerhaalPlekken.POI);
        // The same POI spots go into both the NpcPlekken and QuestPlek tables.
        QuestPlek.POI.putAll(Z4VerhaalPlekken.POI);
        // The zone-4 GEBIED_DOEL table lands in the QuestPlek table named GEBIED.
        QuestPlek.GEBIED.putAll(Z4VerhaalPlekken.GEBIED_DOEL);
        QuestPlek.BAAS.putAll(Z4VerhaalPlekken.BAAS);
        // These three tables are reached by field name instead of directly. If NpcPlekken has no
        // public field of that name, vulTracker skips it without any error.
        vulTracker("GEBIED_DOEL", Z4VerhaalPlekken.GEBIED_DOEL);
        vulTracker("KAMPVUUR", Z4VerhaalPlekken.KAMPVUUR);
        vulTracker("BAAS", Z4VerhaalPlekken.BAAS);

        // The arguments are id, yaw in degrees, variant, behaviour, role (null for none), an
        // optional scale, and clothes. For example, z4_havenmeester is drawn at 1.15F, while
        // z4_zeilverhuur has no scale argument and gets 1.0F from the short overload.
        npc("z4_havenmeester", 90, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null, 1.15F,
                GuhClothes.PIRATE_HAT, GuhClothes.STRIPED_SWEATER, GuhClothes.RED_BOWTIE);
        npc("z4_zeilverhuur",  90, GuhVariant.MINT, NpcDef.Gedrag.STAAN, "z4_zeilboot",
                GuhClothes.VISSERSHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.ZWEMBAND);
        npc("z4_luchthaven",   270, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "luchtschip_z4",
                GuhClothes.BALLONPET, GuhClothes.BALLONBRIL, GuhClothes.STRIPED_SWEATER);
        npc("z4_lampionmaker", 90, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null, 1.05F,
                GuhClothes.LICHTJES_PADDENSTOELHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.TUINSCHORTJE);
        npc("z4_bankier",      180, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "bank", 1.1F,
                GuhClothes.MONOCLE, GuhClothes.STRIPED_SWEATER, GuhClothes.BLACK_BOWTIE);

        npc("z4_werkplaats", 90,   GuhVariant.CHOCO,  NpcDef.Gedrag.STAAN, "werkplaats",
                GuhClothes.TIMMER_HELMPJE, GuhClothes.STRIPED_SWEATER, GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
        npc("z4_winkel",       0,  GuhVariant.MINT,   NpcDef.Gedrag.STAAN, "winkel",
                GuhClothes.ZONNEHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("z4_smid",         90, GuhVariant.CHOCO,  NpcDef.Gedrag.STAAN, "smid", 1.15F,
                GuhClothes.BUILDER_HELMET, GuhClothes.STRIPED_SWEATER, GuhClothes.GRILL_SCHORT);
        npc("z4_wapens",       0,  GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "wapenwinkel",
                GuhClothes.SCHAT_PIRATENHOEDJE, GuhClothes.STRIPED_SWEATER, GuhClothes.KNIGHT_ARMOUR);
        npc("z4_kleermaker",   180, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "kleermaker",
                GuhClothes.THEEMUTSJE, GuhClothes.STRIPED_SWEATER, GuhClothes.KNUS_SJAALTJE);
        npc("z4_markt",        0,  GuhVariant.MINT,   NpcDef.Gedrag.STAAN, "markt",
                GuhClothes.KERMIS_HOED, GuhClothes.STRIPED_SWEATER, GuhClothes.KERMIS_STRIK);

        npc("z4_kok",          180, GuhVariant.VISGUH, NpcDef.Gedrag.STAAN, "z4_vissoep", 1.1F,
                GuhClothes.CHEF_HAT, GuhClothes.CHEF_JACKET);
        npc("z4_visser",       90, GuhVariant.VISGUH, NpcDef.Gedrag.ZITTEN, null,
                GuhClothes.VISSERSHOEDJE, GuhClothes.VISVEST, GuhClothes.VIS_AAN_DE_HAAK);
        npc("z4_duinwachter",  180, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "kampwacht", 1.1F,
                GuhClothes.KNIGHT_HELMET, GuhClothes.STRIPED_SWEATER, GuhClothes.GUHWAII_BLOEMENKRANS);
        npc("z4_oma_zeeschuim",90, GuhVariant.SNOW,   NpcDef.Gedrag.ZITTEN, null,
                GuhClothes.BADMUTSJE, GuhClothes.STRIPED_SWEATER, GuhClothes.BIEB_LEESBRIL);
        // The children are drawn at 0.7F, so they appear at 70% of normal size.
        npc("z4_kind_lampje",  270, GuhVariant.GOLDEN, NpcDef.Gedrag.SLENTER, null, 0.7F,
                GuhClothes.OORSTRIKJE_GEEL, GuhClothes.STRIPED_SWEATER, GuhClothes.ZWEMBAND);
        npc("z4_kind_golfje",  0,  GuhVariant.MINT,   NpcDef.Gedrag.SLENTER, null, 0.7F,
                GuhClothes.DUIKBRIL, GuhClothes.SNORKEL, GuhClothes.ZWEMBAND);
        npc("z4_postguh",      180, GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.POLICE_CAP, GuhClothes.STRIPED_SWEATER, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("z4_danseres",     270, GuhVariant.ZEEMEERGUH, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.GUHWAII_BLOEMENKRANS, GuhClothes.GUHWAII_HULAROKJE);
        npc("z4_schipper",     90, GuhVariant.CHOCO,  NpcDef.Gedrag.STAAN, null, 1.1F,
                GuhClothes.PIRATE_HAT, GuhClothes.RAINCOAT, GuhClothes.WINTER_SCARF);
        npc("z4_opvang",       180, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null, 1.15F,
                GuhClothes.THEEMUTSJE, GuhClothes.SAMEN_KNUFFELTRUITJE, GuhClothes.SAMEN_HARTJESSPELDJE);
        npc("z4_wasguh",       90, GuhVariant.MINT,   NpcDef.Gedrag.STAAN, null,
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.BADJASJE);
        npc("z4_soepguh",      270, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "z4_soep",
                GuhClothes.SMUL_BAKKERSMUTS, GuhClothes.SMUL_SCHORT);
        npc("z4_grijsje",      0,  GuhVariant.MAGER,  NpcDef.Gedrag.ZITTEN, null, 0.7F,
                GuhClothes.KNUS_SJAALTJE, GuhClothes.KNUFFELTJE);
        npc("z4_opa_dun",      270, GuhVariant.MAGER, NpcDef.Gedrag.ZITTEN, null,
                GuhClothes.SLAAPMUTSJE, GuhClothes.KNUS_SJAALTJE);
        npc("z4_vaaltje",      180, GuhVariant.MAGER, NpcDef.Gedrag.STAAN, null, 0.85F,
                GuhClothes.KNUS_SJAALTJE);
        npc("z4_mama_pluis",   90, GuhVariant.MAGER,  NpcDef.Gedrag.STAAN, null,
                GuhClothes.BABYMUTSJE, GuhClothes.KNUS_SJAALTJE);
        npc("z4_limonade",     0,  GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "z4_limonade",
                GuhClothes.SUNGLASSES, GuhClothes.GUHWAII_HULAROKJE, GuhClothes.GUHWAII_BLOEMENKRANS);
        npc("z4_volleybal",    270, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null,
                GuhClothes.SPELEN_ZWEETBANDJE, GuhClothes.SPELEN_SPORTSHIRTJE, GuhClothes.SPELEN_FLUITJE);
        npc("z4_feestguh",     180, GuhVariant.RAINBOW, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.FEESTHOEDJE, GuhClothes.SLINGER_SJAALTJE, GuhClothes.HEART_GLASSES);
        npc("z4_vliegermaker", 90, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.STRAW_HAT, GuhClothes.STRIPED_SWEATER, GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
        npc("z4_windmeester",  180, GuhVariant.SNOW,  NpcDef.Gedrag.STAAN, null, 1.1F,
                GuhClothes.BALLONPET, GuhClothes.RACEBRIL, GuhClothes.SPELEN_FLUITJE);
        npc("z4_duikmeester",  0,  GuhVariant.ZEEMEERGUH, NpcDef.Gedrag.STAAN, null,
                GuhClothes.DUIKBRIL, GuhClothes.SNORKEL, GuhClothes.ZWEMBAND);
        npc("z4_wachter",      270, GuhVariant.SNOW,  NpcDef.Gedrag.ZITTEN, null, 1.1F,
                GuhClothes.VISSERSHOEDJE, GuhClothes.RAINCOAT, GuhClothes.BIEB_LEESBRIL);
        npc("z4_imker",        180, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BZG_STROHOED, GuhClothes.BZG_OVERALL, GuhClothes.TUINSCHORTJE);
        npc("z4_madelief",     0,  GuhVariant.BLOESEMGUH, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.BLOESEMKRANSJE, GuhClothes.PLUKMANDJE);
        npc("z4_schelpie",     90, GuhVariant.NORMAL, NpcDef.Gedrag.ZITTEN, null, 0.9F,
                GuhClothes.STRAW_HAT, GuhClothes.OVERALLS, GuhClothes.GUHWAII_SURFPLANKJE);
        npc("z4_nevel",        270, GuhVariant.MAGER, NpcDef.Gedrag.STAAN, null,
                GuhClothes.RAINCOAT, GuhClothes.KNUS_SJAALTJE);
        npc("z4_pierwachter",  90, GuhVariant.MINT,   NpcDef.Gedrag.STAAN, null,
                GuhClothes.KARRETJES_CONDUCTEURSPETJE, GuhClothes.STRIPED_SWEATER, GuhClothes.RED_BOWTIE);
        npc("z4_hemelkapitein",90, GuhVariant.WOLK,   NpcDef.Gedrag.STAAN, null, 1.2F,
                GuhClothes.BALLONPET, GuhClothes.BALLONBRIL, GuhClothes.WOLKENKRAAG);

        // a camp guard for every z4_wacht_ spot, cycling through colours and accessories
        GuhVariant[] kleuren = {GuhVariant.GOLDEN, GuhVariant.MINT, GuhVariant.NORMAL, GuhVariant.CHOCO};
        // kleuren has 4 entries and mutsjes has 3, so the colour and accessory pairs repeat every
        // 12 guards. Guard 0 gets GOLDEN with GUHWAII_BLOEMENKRANS, guard 3 gets CHOCO with
        // GUHWAII_BLOEMENKRANS, and guard 4 gets GOLDEN with KNUS_SJAALTJE.
        GuhClothes[] mutsjes = {GuhClothes.GUHWAII_BLOEMENKRANS, GuhClothes.KNUS_SJAALTJE, GuhClothes.RED_BOWTIE};
        int i = 0;
        // The guards get their looks in the key iteration order of Z4VerhaalPlekken.NPC, so that
        // map's ordering decides which guard gets which pair.
        for (String id : Z4VerhaalPlekken.NPC.keySet()) {
            // The prefix includes the trailing underscore, so z4_wachter, which was registered
            // above, does not match and is not added twice.
            if (!id.startsWith("z4_wacht_")) continue;
            npc(id, 180, kleuren[i % kleuren.length], NpcDef.Gedrag.STAAN, "kampwacht",
                    GuhClothes.KNIGHT_HELMET, GuhClothes.STRIPED_SWEATER, mutsjes[i % mutsjes.length]);
            // Counts only the guards that were added; skipped ids do not move the cycle forward.
            i++;
        }
    }

    /** Fill one of NpcPlekken's public tables by name, via reflection. */
    private static void vulTracker(String veld, Map<String, BlockPos> plekken) {
        // The cast to Map is only checked against the raw type. The generic key and value types
        // are not checked at runtime.
        try {
            // getField finds only public fields, including inherited ones. get(null) then reads
            // the field as static. A missing field throws NoSuchFieldException and a field that is
            // not a Map throws ClassCastException, and both are caught below.
            Field veldRef = NpcPlekken.class.getField(veld);
            ((Map<String, BlockPos>) veldRef.get(null)).putAll(plekken);
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            // missing or differently typed field: skip it
        }
    }
}
