/*
 * Registers the NPCs of zone 9 and their spots with the shared NPC and quest registries, once per
 * run. `init` first copies this zone's spot, POI, area and campfire maps into the shared maps. It
 * then defines each NPC through small overloads that all pass to the full `npc` method. That
 * method looks up the NPC's spot, adds an `NpcDef` and, for ids listed by `Z9Zicht.ids()`, sets
 * the entity type. Every id used here must have a spot in `Z9VerhaalPlekken.NPC`, or `init` throws
 * at that NPC.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;

/**
 * De NPC's van zone 9. Elke plek staat in {@link Z9VerhaalPlekken}; een id zonder plek werpt.
 * NPC's uit {@link Z9Zicht#ids()} krijgen het GUH-type van {@link Z9VerhaalRegistry}.
 */
public final class Z9Npcs {
    private Z9Npcs() {}

    /** Eén staande zone-9-NPC op schaal 1. */
    private static void npc(String id, float yaw, GuhVariant v,
                            GuhClothes... kleren) {
        // Fills in the defaults: standing, no role and scale 1.0. A call such as
        // `npc("z9_vlechtje", 0f, GOLDEN, KAPSEL_VLECHTJES, ROYAL_CAPE)` lands here because no
        // float follows the variant.
        npc(id, yaw, v, NpcDef.Gedrag.STAAN, null, 1.0f, kleren);
    }

    /** Eén staande zone-9-NPC op de gegeven schaal. */
    private static void npc(String id, float yaw, GuhVariant v,
                             float maat, GuhClothes... kleren) {
        // Used when a float follows the variant. For example, `npc("z9_zegthet", 0f, NORMAL,
        // 0.6f)` comes here with scale 0.6 and an empty clothing array, which becomes an empty
        // list.
        npc(id, yaw, v, NpcDef.Gedrag.STAAN, null, maat, kleren);
    }

    /** Eén zittende zone-9-NPC op de gegeven schaal. */
    private static void zit(String id, float yaw, GuhVariant v, float maat, GuhClothes... kleren) {
        // Same as the scaled standing overload, except the behaviour is `ZITTEN`. It is used for
        // the few NPCs that sit, such as `z9_doornguhsje` and `z9_remise`.
        npc(id, yaw, v, NpcDef.Gedrag.ZITTEN, null, maat, kleren);
    }

    /** Eén zone-9-NPC op zijn plek, met gedrag, rol, schaal en kleren. */
    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag gedrag,
                            @Nullable String rol, float maat, GuhClothes... kleren) {
        // The spot comes from this zone's own map, not from the shared `NpcPlekken.NPC` that
        // `init` fills. The lookup therefore works regardless of the order of the copy step.
        BlockPos plek = Z9VerhaalPlekken.NPC.get(id);
        // Throwing before `voegToe` means an NPC without a spot is never half-registered. The
        // exception also stops `init` at that point, so the NPCs after it in the list are not
        // added.
        if (plek == null) throw new IllegalStateException("no spot for zone-9 npc " + id);
        // The varargs clothing array is turned into a list in the order given. The role stays null
        // for every NPC except the one that passes it through the full overload.
        Npcs.voegToe(new NpcDef(id, plek, yaw, v, List.of(kleren), gedrag,
                rol, maat));
        // The type is set after the definition is added, and only for ids in `Z9Zicht.ids()`.
        // Other NPCs keep whatever default type `Npcs` gives them.
        if (Z9Zicht.ids().contains(id)) Npcs.soort(id, Z9VerhaalRegistry.GUH);
    }

    /**
     * Guard that makes `init` run only once. It is read and written only inside the synchronized
     * `init`, so two threads cannot both get past the check.
     */
    private static boolean klaar;

    public static synchronized void init() {
        if (klaar) return;
        // The flag is set before any registration. As a result, a call that throws partway through
        // still makes every later call return at once.
        klaar = true;

        // Plekken, POI's en gebieden doorgeven aan de gedeelde registers.
        NpcPlekken.NPC.putAll(Z9VerhaalPlekken.NPC);
        // `putAll` replaces any existing entry with the same key, so a zone-9 id that matches an
        // id already present wins over the older spot.
        QuestPlek.POI.putAll(Z9VerhaalPlekken.POI);
        // The same zone-9 area map is copied into two shared registries, one for quests and one
        // for NPCs.
        QuestPlek.GEBIED.putAll(Z9VerhaalPlekken.GEBIED_DOEL);
        NpcPlekken.GEBIED_DOEL.putAll(Z9VerhaalPlekken.GEBIED_DOEL);
        NpcPlekken.KAMPVUUR.putAll(Z9VerhaalPlekken.KAMPVUUR);

        npc("z9_kantlijn",   90f,  GuhVariant.SNOW,        1.05f,
                GuhClothes.BESTAAND_WACHTERSHELM, GuhClothes.BIEB_VEST, GuhClothes.MONOCLE);
        npc("z9_voetnoot", 90f, GuhVariant.STEMPELGUH, 0.85f,
                GuhClothes.POLICE_CAP, GuhClothes.CAMPINGMARKT_RUGZAK, GuhClothes.BIEB_LEESBRIL);
        // This is the only NPC that uses the full overload, because it is the only one with a role
        // ("winkel"). It stands at scale 1.0.
        npc("z9_zetfout", 180f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "winkel", 1.0f,
                GuhClothes.DETECTIVE_PET, GuhClothes.GRILL_SCHORT);
        npc("z9_garen", 180f, GuhVariant.KAPPERGUH, 1.0f,
                GuhClothes.BIEB_HOED, GuhClothes.KAPPERSCAPE, GuhClothes.BIEB_LEESBRIL);
        npc("z9_leeslamp", 90f, GuhVariant.THEEGUH, 1.15f,
                GuhClothes.THEEMUTSJE, GuhClothes.SMUL_SCHORT);
        npc("z9_kolom", 180f, GuhVariant.SNOW, 1.1f,
                GuhClothes.KNIGHT_HELMET, GuhClothes.ROYAL_CAPE, GuhClothes.MONOCLE);
        npc("z9_hoofdletter", 0f, GuhVariant.GOLDEN, 1.1f,
                GuhClothes.KERMIS_HOED, GuhClothes.MONOCLE, GuhClothes.BLACK_BOWTIE);
        npc("z9_vlechtje", 0f, GuhVariant.GOLDEN,
                GuhClothes.KAPSEL_VLECHTJES, GuhClothes.ROYAL_CAPE);
        npc("z9_optijd", 200f, GuhVariant.NORMAL,
                GuhClothes.KONING_KROON, GuhClothes.KONING_MANTEL);
        npc("z9_huurder", 90f, GuhVariant.MINT, 0.6f,
                GuhClothes.BIEB_HOED, GuhClothes.KNUS_SJAALTJE);
        npc("z9_geeuw", 0f, GuhVariant.SNOW,
                GuhClothes.SLAAPMUTSJE, GuhClothes.PYJAMA_PAKJE);
        npc("z9_wekker", 0f, GuhVariant.GOLDEN, 0.6f,
                GuhClothes.BALLONPET);
        zit("z9_doornguhsje", 0f, GuhVariant.BLOESEMGUH, 1.0f,
                GuhClothes.SLAAPMUTSJE, GuhClothes.NACHTJAPONNETJE);
        npc("z9_wafel", 0f, GuhVariant.NORMAL, 0.9f,
                GuhClothes.BAKKERSMUTSJE, GuhClothes.OVERALLS);
        npc("z9_peperkoek", 0f, GuhVariant.CHOCO, 0.95f,
                GuhClothes.CHEF_HAT, GuhClothes.OVERALLS);
        npc("z9_kaas", 0f, GuhVariant.GOLDEN,
                GuhClothes.STRAW_HAT, GuhClothes.OVERALLS);
        // Scale is a plain multiplier passed to `NpcDef`. In this list it ranges from 0.6 (for
        // example `z9_huurder`) up to 2.4 (`z9_kleinejan`, `z9_grootspraak`).
        npc("z9_wolf", 90f, GuhVariant.CHOCO, 1.8f,
                GuhClothes.BALTO_WOLFSOORTJES, GuhClothes.WINTER_SCARF);
        npc("z9_guhbin", 180f, GuhVariant.MINT,
                GuhClothes.BOSWACHTERSHOED, GuhClothes.RING_ELFENMANTEL);
        npc("z9_kleinejan", 180f, GuhVariant.CHOCO, 2.4f,
                GuhClothes.BOSWACHTERSHOED, GuhClothes.OVERALLS);
        zit("z9_tukje", 0f, GuhVariant.CHOCO, 1.2f,
                GuhClothes.SLAAPMASKER, GuhClothes.WIZARD_ROBE);
        npc("z9_guhcinderella", 180f, GuhVariant.SNOW,
                GuhClothes.SHOWSTER_TIARA, GuhClothes.ROYAL_CAPE);
        npc("z9_schoenlepel", 0f, GuhVariant.GOLDEN,
                GuhClothes.KONING_KROON, GuhClothes.KONING_MANTEL, GuhClothes.RED_BOWTIE);
        npc("z9_poef", 180f, GuhVariant.SNOW, 1.1f,
                GuhClothes.WIZARD_HAT, GuhClothes.WIZARD_ROBE);
        npc("z9_truffel", 270f, GuhVariant.CHOCO,
                GuhClothes.OORSTRIKJE_ROZE, GuhClothes.KERMIS_JASJE);
        npc("z9_roodguhpje", 0f, GuhVariant.NORMAL, 0.85f,
                GuhClothes.ROYAL_CAPE, GuhClothes.PLUKMANDJE);
        zit("z9_wolfbed", 0f, GuhVariant.CHOCO, 1.7f,
                GuhClothes.SLAAPMUTSJE, GuhClothes.BIEB_LEESBRIL);
        npc("z9_stamppot", 90f, GuhVariant.SNOW, 1.1f,
                GuhClothes.THEEMUTSJE, GuhClothes.KNUS_SJAALTJE, GuhClothes.SMUL_SCHORT);
        npc("z9_kiek", 180f, GuhVariant.BOSWACHTERGUH,
                GuhClothes.BOSWACHTERSHOED, GuhClothes.SAFARI_VERREKIJKER, GuhClothes.MIKAJAGER_VEST);
        npc("z9_sneeuwguhtje", 180f, GuhVariant.SNOW,
                GuhClothes.OORSTRIKJE_ROZE, GuhClothes.BADJASJE);
        npc("z9_nat", 180f, GuhVariant.MINT, 0.8f,
                GuhClothes.BADMUTSJE, GuhClothes.ZWEMBAND);
        npc("z9_natter", 180f, GuhVariant.MINT, 0.8f,
                GuhClothes.SNORKEL, GuhClothes.ZWEMBAND);
        npc("z9_natst", 180f, GuhVariant.MINT, 0.8f,
                GuhClothes.DUIKBRIL, GuhClothes.ZWEMBAND);
        npc("z9_plons", 180f, GuhVariant.MINT, 0.8f,
                GuhClothes.RAIN_HAT);
        npc("z9_spetter", 180f, GuhVariant.MINT, 0.8f,
                GuhClothes.BADMUTSJE);
        npc("z9_drup", 180f, GuhVariant.MINT, 0.8f,
                GuhClothes.WOLKENMUTS, GuhClothes.RAINCOAT);
        npc("z9_handdoek", 180f, GuhVariant.CHOCO, 0.8f,
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.BADJASJE);
        npc("z9_spiegel", 0f, GuhVariant.STERRENKIJKERGUH, 1.2f,
                GuhClothes.MONOCLE, GuhClothes.KONING_KETTING);
        npc("z9_kijkmij", 0f, GuhVariant.GOLDEN, 1.6f,
                GuhClothes.ROYAL_CROWN, GuhClothes.ROYAL_CAPE);
        npc("z9_kikkerblub", 180f, GuhVariant.MINT, 1.1f,
                GuhClothes.ORANGE_CROWN);
        npc("z9_stuiter", 0f, GuhVariant.BLOESEMGUH,
                GuhClothes.SHOWSTER_TIARA, GuhClothes.ELFTOCHT_TRUITJE);
        npc("z9_hein", 0f, GuhVariant.CHOCO, 1.1f,
                GuhClothes.KNIGHT_HELMET, GuhClothes.KNIGHT_ARMOUR);
        npc("z9_lelijk", 90f, GuhVariant.MAGER, 0.9f,
                GuhClothes.KNUS_SJAALTJE);
        npc("z9_kwaak", 90f, GuhVariant.SNOW, 1.2f,
                GuhClothes.ZONNEHOEDJE, GuhClothes.KNUS_SJAALTJE);
        npc("z9_koor", 270f, GuhVariant.GOLDEN, 0.8f,
                GuhClothes.KOORSTRIKJE);
        npc("z9_reiger", 90f, GuhVariant.OPA_GUH, 1.1f,
                GuhClothes.BIEB_LEESBRIL, GuhClothes.KOORSTRIKJE, GuhClothes.KNUS_SJAALTJE);
        npc("z9_guheizer", 0f, GuhVariant.GOLDEN, 1.2f,
                GuhClothes.ROYAL_CROWN);
        npc("z9_sleep", 0f, GuhVariant.SNOW, 0.85f,
                GuhClothes.PIET_BERET, GuhClothes.VADSPARADE_JASJE);
        npc("z9_slip", 0f, GuhVariant.CHOCO, 0.85f,
                GuhClothes.PIET_BERET, GuhClothes.VADSPARADE_JASJE);
        npc("z9_niks", 270f, GuhVariant.KRUIMEL_MIKA, 1.0f,
                GuhClothes.MONOCLE);
        npc("z9_noppes", 180f, GuhVariant.KRUIMEL_MIKA, 0.95f,
                GuhClothes.BIEB_LEESBRIL);
        // Passing no clothing items is allowed and gives an NPC with an empty clothing list.
        npc("z9_zegthet", 0f, GuhVariant.NORMAL, 0.6f);
        npc("z9_alice", 0f, GuhVariant.NORMAL, 0.9f,
                GuhClothes.OORSTRIKJE_MINT, GuhClothes.KERMIS_JASJE);
        npc("z9_haas", 0f, GuhVariant.SNOW,
                GuhClothes.MONOCLE, GuhClothes.KERMIS_STRIK);
        npc("z9_hoedenguh", 270f, GuhVariant.CHOCO, 1.6f,
                GuhClothes.WITCH_HAT, GuhClothes.KERMIS_JASJE);
        // A ghost variant at scale 1.0 with no clothing. The explicit 1.0f selects the scaled
        // overload but gives the same result as the default.
        npc("z9_grijnsguh", 90f, GuhVariant.GHOST, 1.0f);
        npc("z9_hartenguhgin", 0f, GuhVariant.BLOESEMGUH, 1.3f,
                GuhClothes.ROYAL_CROWN, GuhClothes.ROYAL_CAPE);
        zit("z9_remise", 90f, GuhVariant.OPA_GUH, 1.0f,
                GuhClothes.BIEB_HOED, GuhClothes.BIEB_LEESBRIL);
        npc("z9_pietje", 0f, GuhVariant.SNOW, 0.7f);
        npc("z9_gelaarsd", 0f, GuhVariant.CHOCO,
                GuhClothes.PIRATE_HAT, GuhClothes.ROYAL_CAPE, GuhClothes.REGENLAARSJES);
        npc("z9_markies", 0f, GuhVariant.NORMAL,
                GuhClothes.KONING_KROON, GuhClothes.KERMIS_JASJE);
        npc("z9_grootspraak", 0f, GuhVariant.CHOCO, 2.4f,
                GuhClothes.KNIGHT_HELMET);
        npc("z9_links", 0f, GuhVariant.SNOW,
                GuhClothes.TIMMER_HELMPJE, GuhClothes.GRILL_SCHORT);
        npc("z9_repelguhtje", 0f, GuhVariant.MINT, 0.75f,
                GuhClothes.FEESTHOEDJE, GuhClothes.STRIPED_SWEATER);
        npc("z9_vlasje", 270f, GuhVariant.GOLDEN,
                GuhClothes.KAPSEL_VLECHTJES, GuhClothes.TUINSCHORTJE);
        npc("z9_nogmeer", 90f, GuhVariant.KONING, 1.2f,
                GuhClothes.ROYAL_CROWN, GuhClothes.KONING_KETTING);
        // `z9_nogmeer` has three ids, each with its own spot and look. The two extra ids are tied
        // to the first one's entity type after the list ends.
        npc("z9_nogmeer_bezoek", 0f, GuhVariant.KONING, 1.2f,
                GuhClothes.ROYAL_CROWN, GuhClothes.KONING_KETTING);
        npc("z9_nogmeer_tuin", 0f, GuhVariant.KONING, 1.2f,
                GuhClothes.TUINHOEDJE, GuhClothes.KONING_KETTING);
        // De andere plekken van z9_nogmeer gebruiken hetzelfde entitytype.
        for (String id : List.of("z9_nogmeer_bezoek", "z9_nogmeer_tuin")) {
            // The lambda runs `Npcs.type("z9_nogmeer")` only when it is called, not here. Both
            // extra ids therefore resolve to whatever type is registered for `z9_nogmeer` at that
            // moment. This holds even if `z9_nogmeer` received its type through `Z9Zicht` above.
            Npcs.soort(id, () -> Npcs.type("z9_nogmeer"));
        }
    }
}
