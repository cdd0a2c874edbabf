/*
 * Registers zone 8's story locations with the shared NPC and quest registries, then adds every
 * zone-8 NPC to Npcs with its spot, facing, variant, behaviour, optional role, scale and clothing.
 * init() is the only public entry point: it copies the zone's maps into the shared maps once, then
 * calls the helpers npc, uiterlijk and figuur, which all end in the seven-argument npc method.
 * That method takes the spot from Z8VerhaalPlekken.NPC by id and wraps everything in an NpcDef.
 * For ids listed in Z8Zicht it also sets the kind to Z8Figuren.GUH, and figuur afterwards sets a
 * kind from Z8Figuren.TYPES. The static flag klaar, checked inside the synchronized init, keeps
 * the registration from running twice.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;

/**
 * Alle zone-8-NPC's op hun plek (zie {@link Z8VerhaalPlekken}), met hun kleren.
 */
public final class Z8Npcs {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private Z8Npcs() {}

    /**
     * Set by the first init() call; once true, later init() calls return at once. It is only read
     * and written inside the synchronized init(), so the class lock orders every access.
     */
    private static boolean klaar;

    /**
     * Every NPC in this zone is registered through this method, directly or via the overload,
     * uiterlijk or figuur. maat is passed to NpcDef unchanged, and rol may be null.
     */
    private static void npc(String id,
                            float yaw,
                            GuhVariant v,
                            NpcDef.Gedrag g,
                            @Nullable String rol,
                            float maat,
                            nl.qualero.guhs.entity.GuhClothes... kleren) {
        // The spot comes from this zone's own map, not from NpcPlekken, so the lookup does not
        // depend on the putAll calls at the start of init().
        BlockPos plek = Z8VerhaalPlekken.NPC.get(id);
        if (plek == null) {
            // A missing spot fails at once with the id in the message. NPCs registered before this
            // one stay in Npcs, and because klaar is already true, a later init() call does
            // nothing.
            throw new IllegalStateException("no spot for zone-8 npc " + id);
        }
        // List.of copies the clothing array into an unmodifiable list and throws
        // NullPointerException if any entry is null; an empty array gives an empty list, which is
        // what uiterlijk and figuur pass.
        Npcs.voegToe(
                new NpcDef(
                        id,
                        plek,
                        yaw,
                        v,
                        java.util.List.of(kleren),
                        g,
                        rol,
                        maat
                )
        );
        // NPC's die ook in Z8Zicht staan krijgen de gewone guh-soort
        if (Z8Zicht.ids().contains(id)) {
            // This runs after voegToe, so the NpcDef already exists under this id when its kind is
            // set; figuur calls soort once more after this.
            Npcs.soort(id, Z8Figuren.GUH);
        }
    }

    /**
     * Short form for NPCs with no role at normal scale: it forwards null as rol and 1.0f as maat.
     */
    private static void npc(String id,
                            float yaw,
                            GuhVariant v,
                            NpcDef.Gedrag g,
                            nl.qualero.guhs.entity.GuhClothes... kleren) {
        // With a GuhClothes array as the last argument, Java passes it as the varargs array itself
        // instead of wrapping it.
        npc(id, yaw, v, g, null, 1.0f, kleren);
    }

    /** Een NPC zonder kleren, alleen met een eigen maat. */
    private static void uiterlijk(String id, float yaw, float maat) {
        // Always the NORMAL variant, standing, no role and no clothes; only id, facing and scale
        // differ. The scales used in init() run from 1.3 to 2.4.
        npc(id, yaw, nl.qualero.guhs.entity.GuhVariant.NORMAL,
                NpcDef.Gedrag.STAAN, null, maat,
                new nl.qualero.guhs.entity.GuhClothes[0]);
    }

    /** Een NPC met een figuur-soort uit {@link Z8Figuren#TYPES}. */
    private static void figuur(String id, String soort, float yaw,
                               NpcDef.Gedrag g) {
        // Registers a plain, unclothed, role-less NPC first, so the spot check and the Z8Zicht
        // rule in npc() also apply to figures.
        npc(id, yaw, nl.qualero.guhs.entity.GuhVariant.NORMAL, g, null, 1.0f,
                new nl.qualero.guhs.entity.GuhClothes[0]);
        // Called after npc(), so this kind is set after any GUH kind set there for the same id.
        // The soort string is a key into Z8Figuren.TYPES, such as "piekenier", "dapper" or
        // "harnas".
        Npcs.soort(id, Z8Figuren.TYPES.get(soort));
    }

    /**
     * Synchronized on the class, so two concurrent callers cannot both see klaar as false and
     * register every NPC twice.
     */
    public static synchronized void init() {
        if (klaar) {
            return;
        }
        // klaar is set before any work, so if a later step throws, such as a missing spot, later
        // calls still return early and the registration is not retried.
        klaar = true;

        // de plekken van deze zone bij de algemene registers aanmelden
        NpcPlekken.NPC.putAll(Z8VerhaalPlekken.NPC);
        // Map.putAll replaces an existing entry with the same key, so a zone-8 key equal to one
        // already in a shared map takes over that entry.
        nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek.POI.putAll(
                Z8VerhaalPlekken.POI);
        // GEBIED_DOEL is copied into two registries: QuestPlek.GEBIED here and
        // NpcPlekken.GEBIED_DOEL on the next step.
        nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek.GEBIED.putAll(
                Z8VerhaalPlekken.GEBIED_DOEL);
        NpcPlekken.GEBIED_DOEL.putAll(Z8VerhaalPlekken.GEBIED_DOEL);
        NpcPlekken.KAMPVUUR.putAll(Z8VerhaalPlekken.KAMPVUUR);

        // The two trumpeters share variant, scale and outfit and differ only in id, spot and
        // facing (180 against 90).
        npc("z8_trompetje", 180f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null, 1.05f,
                nl.qualero.guhs.entity.GuhClothes.VADSPARADE_SJAKO,
                nl.qualero.guhs.entity.GuhClothes.VADSPARADE_JASJE,
                nl.qualero.guhs.entity.GuhClothes.RED_BOWTIE);
        npc("z8_trompetje_poort", 90f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null, 1.05f,
                nl.qualero.guhs.entity.GuhClothes.VADSPARADE_SJAKO,
                nl.qualero.guhs.entity.GuhClothes.VADSPARADE_JASJE,
                nl.qualero.guhs.entity.GuhClothes.RED_BOWTIE);
        // Scale 1.25 with guard helmet and cloak, one of the larger clothed NPCs; scale is the
        // only argument here that differs from the default form.
        npc("z8_dubbelkin", 90f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.25f,
                nl.qualero.guhs.entity.GuhClothes.BESTAAND_WACHTERSHELM,
                nl.qualero.guhs.entity.GuhClothes.BESTAAND_WACHTERSMANTEL);
        // One of the NPCs given ZITTEN instead of STAAN; z8_komma, z8_bertus, z8_nietsaandehand
        // and z8_snurkema also sit.
        npc("z8_uilke", 180f, GuhVariant.OPA_GUH, NpcDef.Gedrag.ZITTEN, null, 1.05f,
                nl.qualero.guhs.entity.GuhClothes.BIEB_HOED,
                nl.qualero.guhs.entity.GuhClothes.BIEB_LEESBRIL,
                nl.qualero.guhs.entity.GuhClothes.BIEB_VEST);
        npc("z8_minnestreel", 45f, GuhVariant.MINT, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.PIET_BERET,
                nl.qualero.guhs.entity.GuhClothes.STRIPED_SWEATER,
                nl.qualero.guhs.entity.GuhClothes.KNUS_SJAALTJE);
        npc("z8_verfje", 270f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.PIET_BERET,
                nl.qualero.guhs.entity.GuhClothes.OVERALLS);
        // One of only three NPCs given a role string: "stal" here, "smid" for z8_deukje and
        // "winkel" for z8_vaandelkramer. All other calls pass null, directly or through the
        // overload.
        npc("z8_haverbuik", 90f, GuhVariant.BOERINNEGUH, NpcDef.Gedrag.STAAN, "stal",
                1.15f,
                nl.qualero.guhs.entity.GuhClothes.BOERDERIJ_HOEDJE,
                nl.qualero.guhs.entity.GuhClothes.OVERALLS,
                nl.qualero.guhs.entity.GuhClothes.BOERDERIJ_ZAKDOEK);
        // The first figure: it gets the kind keyed "dapper" in Z8Figuren.TYPES instead of clothes.
        figuur("z8_dapper", "dapper", 0f, NpcDef.Gedrag.STAAN);
        npc("z8_deukje", 180f, GuhVariant.MIJNGUH, NpcDef.Gedrag.STAAN, "smid", 1.1f,
                nl.qualero.guhs.entity.GuhClothes.KNIGHT_HELMET,
                nl.qualero.guhs.entity.GuhClothes.GRILL_SCHORT);
        npc("z8_schuimkraag", 180f, GuhVariant.BAKKERGUH, NpcDef.Gedrag.STAAN, null,
                1.15f,
                nl.qualero.guhs.entity.GuhClothes.SMUL_BAKKERSMUTS,
                nl.qualero.guhs.entity.GuhClothes.SMUL_SCHORT);
        npc("z8_hinkepoot", 270f, GuhVariant.STEMPELGUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.KARRETJES_CONDUCTEURSPETJE,
                nl.qualero.guhs.entity.GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("z8_babbel", 90f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.THEEMUTSJE,
                nl.qualero.guhs.entity.GuhClothes.KNUS_SJAALTJE,
                nl.qualero.guhs.entity.GuhClothes.HEART_GLASSES);
        npc("z8_meetlint", 90f, GuhVariant.STERRENKIJKERGUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.MONOCLE,
                nl.qualero.guhs.entity.GuhClothes.SAFETY_VEST,
                nl.qualero.guhs.entity.GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
        npc("z8_juich", 180f, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.PARTY_HAT,
                nl.qualero.guhs.entity.GuhClothes.ORANGE_SHIRT,
                nl.qualero.guhs.entity.GuhClothes.ELFTOCHT_SJAAL);
        // Same variant and outfit as z8_juich; only the id, and so the spot looked up for it,
        // differs.
        npc("z8_juich_veld", 180f, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.PARTY_HAT,
                nl.qualero.guhs.entity.GuhClothes.ORANGE_SHIRT,
                nl.qualero.guhs.entity.GuhClothes.ELFTOCHT_SJAAL);

        npc("z8_bavarois", 180f, GuhVariant.BAKKERGUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.BAKKERSMUTSJE,
                nl.qualero.guhs.entity.GuhClothes.BAKKERSSCHORTJE,
                nl.qualero.guhs.entity.GuhClothes.MEELSTRIKJE);
        npc("z8_mispoes", 0f, GuhVariant.MINT, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.BOSWACHTERSHOED,
                nl.qualero.guhs.entity.GuhClothes.MIKAJAGER_VEST,
                nl.qualero.guhs.entity.GuhClothes.EYEPATCH);
        npc("z8_handschoen", 180f, GuhVariant.BOSWACHTERGUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.SLAAPMASKER,
                nl.qualero.guhs.entity.GuhClothes.BOSWACHTERSJAS);
        npc("z8_badkuip", 180f, GuhVariant.BADMEESTERGUH, NpcDef.Gedrag.STAAN, null,
                1.1f,
                nl.qualero.guhs.entity.GuhClothes.BADMUTSJE,
                nl.qualero.guhs.entity.GuhClothes.CIRCUIT_RACEPAK,
                nl.qualero.guhs.entity.GuhClothes.RACEBRIL);
        npc("z8_schubje", 180f, GuhVariant.THEEGUH, NpcDef.Gedrag.STAAN, null, 1.1f,
                nl.qualero.guhs.entity.GuhClothes.GRILL_KOKSMUTS,
                nl.qualero.guhs.entity.GuhClothes.GRILL_SCHORT,
                nl.qualero.guhs.entity.GuhClothes.KNUS_SJAALTJE);
        npc("z8_stokbrood", 270f, GuhVariant.BAKKERGUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.CHEF_HAT,
                nl.qualero.guhs.entity.GuhClothes.CHEF_JACKET);
        npc("z8_kantelaar", 180f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null, 1.05f,
                nl.qualero.guhs.entity.GuhClothes.KNIGHT_HELMET,
                nl.qualero.guhs.entity.GuhClothes.ROYAL_CAPE,
                nl.qualero.guhs.entity.GuhClothes.MONOCLE);
        npc("z8_schatkist", 90f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.KERMIS_HOED,
                nl.qualero.guhs.entity.GuhClothes.MONOCLE,
                nl.qualero.guhs.entity.GuhClothes.BLACK_BOWTIE);
        // Passes maat 1.0f explicitly because the seven-argument form is needed to supply the
        // "winkel" role.
        npc("z8_vaandelkramer", 180f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "winkel",
                1.0f,
                nl.qualero.guhs.entity.GuhClothes.CAMPINGMARKT_HOEDJE,
                nl.qualero.guhs.entity.GuhClothes.CAMPINGMARKT_HALSDOEK,
                nl.qualero.guhs.entity.GuhClothes.VADSPARADE_JASJE);
        npc("z8_lint", 0f, GuhVariant.BLOESEMGUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.SHOWSTER_TIARA,
                nl.qualero.guhs.entity.GuhClothes.SHOWSTER_SJERP,
                nl.qualero.guhs.entity.GuhClothes.SHOWSTER_STRIK);
        // An unclothed NPC at scale 1.6; uiterlijk fixes variant NORMAL and behaviour STAAN.
        uiterlijk("z8_loof", 45f, 1.6f);
        npc("z8_twijg", 135f, GuhVariant.HERTGUHTJE, NpcDef.Gedrag.STAAN, null, 0.95f,
                nl.qualero.guhs.entity.GuhClothes.BLOESEMKRANSJE,
                nl.qualero.guhs.entity.GuhClothes.BOSWACHTERSJAS);
        npc("z8_mikpunt", 225f, GuhVariant.MINT, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.BOSWACHTERSHOED,
                nl.qualero.guhs.entity.GuhClothes.BOSWACHTERSJAS,
                nl.qualero.guhs.entity.GuhClothes.DETECTIVE_VERGROOTGLAS);
        npc("z8_suizebol", 225f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.RACEBRIL,
                nl.qualero.guhs.entity.GuhClothes.KAPSEL_KUIFJE,
                nl.qualero.guhs.entity.GuhClothes.KNUS_SJAALTJE);
        // Scale 0.8, the smallest used in init() together with z8_zoek.
        npc("z8_nootje", 135f, GuhVariant.BEVERGUH, NpcDef.Gedrag.STAAN, null, 0.8f,
                nl.qualero.guhs.entity.GuhClothes.KNAAGDIER_MUTS,
                nl.qualero.guhs.entity.GuhClothes.CAMPINGMARKT_RUGZAK);
        // drie hertenwachters, elk in een eigen kleur
        npc("z8_hertwacht", 135f, GuhVariant.MINT, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.RING_ELFENMANTEL,
                nl.qualero.guhs.entity.GuhClothes.BESTAAND_WACHTERSHELM);
        npc("z8_hertwacht_2", 135f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.RING_ELFENMANTEL,
                nl.qualero.guhs.entity.GuhClothes.BESTAAND_WACHTERSHELM);
        npc("z8_hertwacht_3", 135f, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.RING_ELFENMANTEL,
                nl.qualero.guhs.entity.GuhClothes.BESTAAND_WACHTERSHELM);
        // Unclothed at scale 2.2, like z8_brie and z8_brie_na further on.
        uiterlijk("z8_odette", 100f, 2.2f);

        npc("z8_satijn", 180f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.SHOWSTER_TIARA,
                nl.qualero.guhs.entity.GuhClothes.ROYAL_CAPE,
                nl.qualero.guhs.entity.GuhClothes.KOORSTRIKJE);
        npc("z8_pirouet", 180f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.KAPSEL_KNOTJES,
                nl.qualero.guhs.entity.GuhClothes.GUHWAII_HULAROKJE,
                nl.qualero.guhs.entity.GuhClothes.HEMEL_WOLKENVLEUGELTJES);
        npc("z8_komma", 90f, GuhVariant.STERRENKIJKERGUH, NpcDef.Gedrag.ZITTEN,
                nl.qualero.guhs.entity.GuhClothes.PIET_BERET,
                nl.qualero.guhs.entity.GuhClothes.BIEB_LEESBRIL,
                nl.qualero.guhs.entity.GuhClothes.KNUS_SJAALTJE);
        npc("z8_veerman", 90f, GuhVariant.VISGUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.RAIN_HAT,
                nl.qualero.guhs.entity.GuhClothes.RAINCOAT);
        // SLENTER instead of STAAN; the six knuffelberen below use it too.
        npc("z8_waterlelie", 0f, GuhVariant.BLOESEMGUH, NpcDef.Gedrag.SLENTER,
                nl.qualero.guhs.entity.GuhClothes.TUINHOEDJE,
                nl.qualero.guhs.entity.GuhClothes.TUINSCHORTJE);
        // The largest scale in init(), 2.4.
        uiterlijk("z8_bram", 0f, 2.4f);

        npc("z8_omhelm", 180f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.3f,
                nl.qualero.guhs.entity.GuhClothes.KNIGHT_HELMET,
                nl.qualero.guhs.entity.GuhClothes.KNIGHT_ARMOUR,
                nl.qualero.guhs.entity.GuhClothes.WINTER_SCARF);
        npc("z8_bouillon", 0f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.2f,
                nl.qualero.guhs.entity.GuhClothes.CHEF_HAT,
                nl.qualero.guhs.entity.GuhClothes.SMUL_SCHORT,
                nl.qualero.guhs.entity.GuhClothes.KNUS_SJAALTJE);
        npc("z8_ketting", 270f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.2f,
                nl.qualero.guhs.entity.GuhClothes.BUILDER_HELMET,
                nl.qualero.guhs.entity.GuhClothes.OVERALLS);
        npc("z8_zoutbaard", 180f, GuhVariant.VISGUH, NpcDef.Gedrag.STAAN, null, 1.2f,
                nl.qualero.guhs.entity.GuhClothes.PIRATE_HAT,
                nl.qualero.guhs.entity.GuhClothes.VISVEST);
        npc("z8_branding", 180f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.15f,
                nl.qualero.guhs.entity.GuhClothes.RAIN_HAT,
                nl.qualero.guhs.entity.GuhClothes.RAINCOAT,
                nl.qualero.guhs.entity.GuhClothes.WINTER_SCARF);
        // Scale 1.35, the largest among the clothed NPCs.
        npc("z8_bertus", 90f, GuhVariant.CHOCO, NpcDef.Gedrag.ZITTEN, null, 1.35f,
                nl.qualero.guhs.entity.GuhClothes.SLAAPMUTSJE,
                nl.qualero.guhs.entity.GuhClothes.SMUL_SLABBETJE);
        // zes knuffelberen, elk met eigen kleren en een eigen kijkrichting
        nl.qualero.guhs.entity.GuhClothes[][] beren = {
                {nl.qualero.guhs.entity.GuhClothes.VISSERSHOEDJE,
                        nl.qualero.guhs.entity.GuhClothes.VISVEST},
                {nl.qualero.guhs.entity.GuhClothes.WINTER_SCARF,
                        nl.qualero.guhs.entity.GuhClothes.KNIGHT_ARMOUR},
                {nl.qualero.guhs.entity.GuhClothes.SMUL_SLABBETJE,
                        nl.qualero.guhs.entity.GuhClothes.BOERDERIJ_HOEDJE},
                {nl.qualero.guhs.entity.GuhClothes.GRILL_HALSDOEK,
                        nl.qualero.guhs.entity.GuhClothes.GRILL_SCHORT},
                {nl.qualero.guhs.entity.GuhClothes.KNIGHT_HELMET,
                        nl.qualero.guhs.entity.GuhClothes.KNUS_SJAALTJE},
                {nl.qualero.guhs.entity.GuhClothes.THEEMUTSJE,
                        nl.qualero.guhs.entity.GuhClothes.KNUS_SJAALTJE},
        };
        // Six bears from one loop: i runs from 1 to 6 and picks row i - 1 of beren, so the array
        // needs at least six rows.
        for (int i = 1; i <= 6; i++) {
            // i * 60 is an int widened to float, giving facings 60, 120, 180, 240, 300 and 360.
            // For i = 3 this registers z8_knuffelbeer_3 facing 180, wearing SMUL_SLABBETJE and
            // BOERDERIJ_HOEDJE.
            npc("z8_knuffelbeer_" + i, i * 60, GuhVariant.CHOCO, NpcDef.Gedrag.SLENTER,
                    null, 1.25f, beren[i - 1]);
        }
        // Each of z8_brie and z8_brie_na is its own id, so each needs its own entry in
        // Z8VerhaalPlekken.NPC, or init() stops with the exception from npc().
        uiterlijk("z8_brie", 315f, 2.2f);

        uiterlijk("z8_brie_na", 180f, 2.2f);
        // The figure kind here is keyed "streng_dicht", while z8_streng_na on the next line is an
        // unclothed uiterlijk NPC at scale 1.8.
        figuur("z8_streng", "streng_dicht", 90f, NpcDef.Gedrag.STAAN);
        uiterlijk("z8_streng_na", 180f, 1.8f);
        // Several ids, including the _veld pairs and the knechten below, share the "piekenier"
        // kind and differ only in id and facing.
        figuur("z8_keurig", "piekenier", 90f, NpcDef.Gedrag.STAAN);
        figuur("z8_keurig_veld", "piekenier", 315f, NpcDef.Gedrag.STAAN);
        figuur("z8_recht", "piekenier", 0f, NpcDef.Gedrag.STAAN);
        figuur("z8_recht_veld", "piekenier", 315f, NpcDef.Gedrag.STAAN);
        figuur("z8_stijf", "piekenier", 315f, NpcDef.Gedrag.STAAN);
        npc("z8_grasmat", 90f, GuhVariant.KRUIMEL_MIKA, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.STRAW_HAT,
                nl.qualero.guhs.entity.GuhClothes.TUINSCHORTJE);
        uiterlijk("z8_elf", 90f, 1.7f);
        uiterlijk("z8_elf_na", 315f, 1.7f);
        // Three "piekenier" figures with facings 90 * i: 90, 180 and 270 for z8_knecht_1 to
        // z8_knecht_3.
        for (int i = 1; i <= 3; i++) {
            figuur("z8_knecht_" + i, "piekenier", 90 * i,
                    NpcDef.Gedrag.STAAN);
        }
        npc("z8_korstje", 270f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null,
                1.05f,
                nl.qualero.guhs.entity.GuhClothes.BESTAAND_WACHTERSHELM,
                nl.qualero.guhs.entity.GuhClothes.BAKKERSSCHORTJE);
        // The figure keyed "gloei" in Z8Figuren.TYPES, facing 180.
        figuur("z8_gloei", "gloei", 180f, NpcDef.Gedrag.STAAN);

        npc("z8_plakpoot", 180f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.BZG_STROHOED,
                nl.qualero.guhs.entity.GuhClothes.BZG_OVERALL);

        // A sitting NPC at scale 1.15 wearing a sleeping cap over armour.
        npc("z8_nietsaandehand", 0f, GuhVariant.CHOCO, NpcDef.Gedrag.ZITTEN, null,
                1.15f,
                nl.qualero.guhs.entity.GuhClothes.SLAAPMUTSJE,
                nl.qualero.guhs.entity.GuhClothes.KNIGHT_ARMOUR);

        npc("z8_porselein", 180f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.THEEMUTSJE,
                nl.qualero.guhs.entity.GuhClothes.ROYAL_CAPE);
        npc("z8_plonsveer", 270f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.TIMMER_HELMPJE,
                nl.qualero.guhs.entity.GuhClothes.TIMMER_GEREEDSCHAPSRIEM,
                nl.qualero.guhs.entity.GuhClothes.RAINCOAT);
        npc("z8_blaadje", 180f, GuhVariant.HERTGUHTJE, NpcDef.Gedrag.STAAN, null,
                0.9f,
                nl.qualero.guhs.entity.GuhClothes.SAFARI_VERREKIJKER,
                nl.qualero.guhs.entity.GuhClothes.RING_ELFENMANTEL);
        npc("z8_vonkstil", 180f, GuhVariant.MINT, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.STERRENCAPE,
                nl.qualero.guhs.entity.GuhClothes.HEMEL_AUREOOLTJE);
        // Two more "piekenier" figures, facing 90 and 180.
        figuur("z8_gepast", "piekenier", 90f, NpcDef.Gedrag.STAAN);
        figuur("z8_stram", "piekenier", 180f, NpcDef.Gedrag.STAAN);
        // Scale 0.8, the same small scale as z8_nootje.
        npc("z8_zoek", 270f, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null, 0.8f,
                nl.qualero.guhs.entity.GuhClothes.KNIGHT_HELMET,
                nl.qualero.guhs.entity.GuhClothes.GUH_BACKPACK);

        npc("z8_snurkema", 90f, GuhVariant.SNOW, NpcDef.Gedrag.ZITTEN, null, 1.1f,
                nl.qualero.guhs.entity.GuhClothes.SLAAPMUTSJE,
                nl.qualero.guhs.entity.GuhClothes.KNIGHT_ARMOUR);
        npc("z8_ruiltje", 90f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.05f,
                nl.qualero.guhs.entity.GuhClothes.HANDDOEK_TULBAND,
                nl.qualero.guhs.entity.GuhClothes.CAMPINGMARKT_RUGZAK,
                nl.qualero.guhs.entity.GuhClothes.KNUS_SJAALTJE);
        npc("z8_spoorzoek", 0f, GuhVariant.BOSWACHTERGUH, NpcDef.Gedrag.STAAN, null,
                1.1f,
                nl.qualero.guhs.entity.GuhClothes.MIKAJAGER_HOED,
                nl.qualero.guhs.entity.GuhClothes.DETECTIVE_VERGROOTGLAS,
                nl.qualero.guhs.entity.GuhClothes.MIKAJAGER_VEST);
        npc("z8_nergens", 90f, GuhVariant.OPA_GUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.BALTO_SNEEUWMUTS,
                nl.qualero.guhs.entity.GuhClothes.KNIGHT_ARMOUR,
                nl.qualero.guhs.entity.GuhClothes.WINTER_SCARF);
        // The last figure in init(), keyed "harnas".
        figuur("z8_harnas", "harnas", 180f, NpcDef.Gedrag.STAAN);

        // Five unclothed NPCs follow, the graafgraaf pair at scale 1.3 and three more at 1.4.
        uiterlijk("z8_graafgraaf", 0f, 1.3f);
        uiterlijk("z8_graafgraaf_na", 180f, 1.3f);
        uiterlijk("z8_kluit", 90f, 1.4f);
        uiterlijk("z8_rechtdoor", 0f, 1.4f);
        uiterlijk("z8_donker", 270f, 1.4f);
        // Four leermeester NPCs close the list, all facing 180 and standing; only this first one
        // passes scale and role explicitly, with null as rol.
        npc("z8_leermeester_smeden", 180f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.1f,
                nl.qualero.guhs.entity.GuhClothes.TIMMER_HELMPJE,
                nl.qualero.guhs.entity.GuhClothes.GRILL_SCHORT);
        npc("z8_leermeester_naaien", 180f, GuhVariant.KAPPERGUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.KAPSEL_VLECHTJES,
                nl.qualero.guhs.entity.GuhClothes.KAPPERSCAPE,
                nl.qualero.guhs.entity.GuhClothes.BIEB_LEESBRIL);
        npc("z8_leermeester_brouwen", 180f, GuhVariant.THEEGUH, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.DUIKBRIL,
                nl.qualero.guhs.entity.GuhClothes.WIZARD_ROBE);
        npc("z8_leermeester_imkeren", 180f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN,
                nl.qualero.guhs.entity.GuhClothes.BZG_STROHOED,
                nl.qualero.guhs.entity.GuhClothes.BZG_OVERALL);
    }

    /** De NPC-plekken van deze zone. */
    static Map<String, BlockPos> plekken() {
        // Returns the zone's own map object, not a copy, so callers in this package see, and can
        // change, the same entries npc() reads its spots from.
        return Z8VerhaalPlekken.NPC;
    }
}
