/*
 * Registers this area's NPC definitions with the shared Npcs registry the first time init runs.
 * init first copies the resolved NPC and POI positions from PpLevenPlekken into NpcPlekken and
 * QuestPlek. It then adds the spyglass NPC at PpKijker.PLEK, followed by the mice, blubs and guhs.
 * Each of these goes through guh, which reads its spot from PpLevenPlekken.NPC. muis and blub
 * register the same way, then tag the id through Npcs.soort with the matching PpRegistry kind.
 */
package nl.qualero.guhs.feature.vadsrijk.piep.leven;

import java.util.List;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;

/**
 * Registers the NPCs of this area. Each stands on its spot from {@link PpLevenPlekken#NPC}.
 */
public final class PpNpcs {
    private PpNpcs() {}
    /**
     * Read and written only inside the synchronized init, and set before any registration, so
     * later calls return at once.
     */
    private static boolean klaar;

    /** Registers a guh at its spot from {@link PpLevenPlekken#NPC}; throws if there is none. */
    private static void guh(String id, float yaw, GuhVariant v, NpcDef.Gedrag g, float maat, GuhClothes... kleren) {
        // Every id registered in init has an entry in PpLevenPlekken.NPC, so this throws only for
        // an id added here without a spot there.
        BlockPos plek = PpLevenPlekken.NPC.get(id);
        if (plek == null) throw new IllegalStateException("no spot for npc " + id);
        // List.of copies the clothes into an unmodifiable list, and a call with no clothes gives
        // an empty one.
        Npcs.voegToe(new NpcDef(id, plek, yaw, v, List.of(kleren), g, null, maat));
    }

    /** Registers a guh and marks it as a muis. */
    private static void muis(String id, float yaw, GuhVariant v, NpcDef.Gedrag g, float maat, GuhClothes... kleren) {
        guh(id, yaw, v, g, maat, kleren);
        // The tag is applied after guh, so the id is already registered when Npcs.soort is called.
        Npcs.soort(id, PpRegistry.MUIS);
    }

    /** Registers a guh and marks it as a Blub. */
    private static void blub(String id, float yaw, GuhVariant v, NpcDef.Gedrag g, float maat, GuhClothes... kleren) {
        guh(id, yaw, v, g, maat, kleren);
        Npcs.soort(id, PpRegistry.BLUB);
    }

    /** The ids of the five choir blubs. */
    public static final java.util.List<String> KOOR = java.util.List.of("pp_koor_do", "pp_koor_re", "pp_koor_mi", "pp_koor_fa", "pp_koor_sol");

    /** Registers the whole cast. Idempotent. */
    public static synchronized void init() {
        if (klaar) return;
        klaar = true;

        // Share the spots with the general NPC and quest lookups.
        NpcPlekken.NPC.putAll(PpLevenPlekken.NPC);
        // Reading PpLevenPlekken runs its static initializer first, so these putAll calls copy
        // complete maps, replacing any entries with the same keys.
        QuestPlek.POI.putAll(PpLevenPlekken.POI);
        // This NPC takes its spot from PpKijker.PLEK instead of PpLevenPlekken.NPC, so the null
        // check in guh does not cover it.
        Npcs.voegToe(new NpcDef("pp_verrekijker", PpKijker.PLEK, 90f, GuhVariant.NORMAL, java.util.List.of(GuhClothes.SAFARI_HOEDJE, GuhClothes.CAMPINGMARKT_RUGZAK), NpcDef.Gedrag.STAAN, null, 1.05f));
        Npcs.soort("pp_verrekijker", PpRegistry.KIJKER);

        // ---- Muizen ----
        muis("pp_oma_piep", 180f, GuhVariant.SNOW, NpcDef.Gedrag.ZITTEN, 1.15f, GuhClothes.THEEMUTSJE, GuhClothes.BIEB_LEESBRIL, GuhClothes.KNUS_SJAALTJE);
        muis("pp_kaasje", 180f, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, 1.2f, GuhClothes.MONOCLE, GuhClothes.BURGEMEESTERSSJERP);                     // the mayor
        muis("pp_poortmuis", 270f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, 1f, GuhClothes.STRAW_HAT);
        muis("pp_molenaar", 180f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, 1f, GuhClothes.BAKKERSMUTSJE, GuhClothes.BAKKERSSCHORTJE);
        muis("pp_kaasboer", 0f, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, 1f, GuhClothes.STRAW_HAT, GuhClothes.BAKKERSSCHORTJE);
        muis("pp_theemuis", 0f, GuhVariant.MINT, NpcDef.Gedrag.SLENTER, 1f, GuhClothes.THEEMUTSJE, GuhClothes.BAKKERSSCHORTJE);
        muis("pp_wortelmuis", 180f, GuhVariant.CHOCO, NpcDef.Gedrag.SLENTER, 1f, GuhClothes.STRAW_HAT, GuhClothes.KNUS_SJAALTJE);
        muis("pp_paddenmuis", 180f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, 1f, GuhClothes.OORSTRIKJE_MINT);
        muis("pp_lampenmuis", 0f, GuhVariant.GOLDEN, NpcDef.Gedrag.SLENTER, 1f, GuhClothes.OORSTRIKJE_GEEL, GuhClothes.BIEB_LEESBRIL);
        muis("pp_babymuis", 180f, GuhVariant.NORMAL, NpcDef.Gedrag.ZITTEN, 0.6f, GuhClothes.OORSTRIKJE_ROZE);

        // ---- Blubs: the choir master, the choir and the ones by the water ----
        blub("pp_zangmeester", 180f, GuhVariant.MINT, NpcDef.Gedrag.STAAN, 1.2f);
        GuhVariant[] kleur = {GuhVariant.NORMAL, GuhVariant.GOLDEN, GuhVariant.MINT, GuhVariant.SNOW, GuhVariant.CHOCO};
        // kleur and KOOR both have five entries and are paired by index: pp_koor_do is NORMAL,
        // pp_koor_re GOLDEN, and so on through pp_koor_sol CHOCO.
        for (int i = 0; i < KOOR.size(); i++) blub(KOOR.get(i), 0f, kleur[i], NpcDef.Gedrag.STAAN, 0.85f);
        blub("pp_badmeester", 180f, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, 1.05f);
        blub("pp_visblub", 90f, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, 1f);
        // ---- The kraamkamer and its babies ----
        guh("pp_kraamzuster", 180f, GuhVariant.SNOW, NpcDef.Gedrag.SLENTER, 1f, GuhClothes.DOCTOR_COAT, GuhClothes.OORSTRIKJE_ROZE);
        // The babies use plain guh, so unlike pp_babymuis they get no soort tag.
        guh("pp_babyguh", 180f, GuhVariant.NORMAL, NpcDef.Gedrag.ZITTEN, 0.42f, GuhClothes.ROMPERTJE);
        guh("pp_babyguh2", 180f, GuhVariant.CHOCO, NpcDef.Gedrag.SLENTER, 0.42f, GuhClothes.ROMPERTJE, GuhClothes.OORSTRIKJE_GEEL);
        // ---- Guhs ----
        guh("pp_fruitguh", 180f, GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, 1f, GuhClothes.STRAW_HAT, GuhClothes.TUINSCHORTJE);
        guh("pp_imker", 90f, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, 1f, GuhClothes.BOERDERIJ_HOEDJE, GuhClothes.OVERALLS);          // stands by the beehive
        guh("pp_bloemenguh", 180f, GuhVariant.BLOESEMGUH, NpcDef.Gedrag.SLENTER, 1f, GuhClothes.TUINHOEDJE, GuhClothes.TUINSCHORTJE);
        guh("pp_vakantieguh", 270f, GuhVariant.CHOCO, NpcDef.Gedrag.ZITTEN, 1.05f, GuhClothes.ZONNEHOEDJE, GuhClothes.SUNGLASSES, GuhClothes.ZWEMBAND);
        guh("pp_herder", 90f, GuhVariant.SNOW, NpcDef.Gedrag.SLENTER, 1f, GuhClothes.WOLKENMUTS, GuhClothes.WOLKENKRAAG);
    }
}
