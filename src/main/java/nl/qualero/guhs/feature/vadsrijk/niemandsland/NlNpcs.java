/*
 * Registers the Niemandsland NPCs once. init merges the NL spot tables into NpcPlekken.NPC and
 * QuestPlek.POI, then adds each definition through npc, which takes its position from
 * NlPlekken.NPC. The nl_pluimmeester and nl_brugwachter ids defined here are the ones
 * NlHaken.klikVoor responds to.
 */
package nl.qualero.guhs.feature.vadsrijk.niemandsland;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;

/** De NPC's van Niemandsland. */
public final class NlNpcs {

    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean klaar;

    private NlNpcs() {
    }

    /**
     * Throws IllegalStateException when the id has no spot in NlPlekken.NPC. Because init has
     * already set klaar, later init calls still return at once.
     */
    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g,
                            @Nullable String rol, float maat, GuhClothes... kleren) {
        BlockPos plek = NlPlekken.NPC.get(id);
        if (plek == null) throw new IllegalStateException("no spot for npc " + id);
        // The clothes varargs become an immutable list. The constructor takes id, spot, yaw,
        // variant, clothes, behaviour, role and size.
        Npcs.voegToe(new NpcDef(id, plek, yaw, v, List.of(kleren), g, rol, maat));
    }

    /** Eenmalig; latere aanroepen doen niets. */
    public static synchronized void init() {
        if (klaar) return;
        // Set before any work, so a second call returns even if this one throws.
        klaar = true;

        // NL-plekken doorgeven aan de npc- en quest-registers.
        NpcPlekken.NPC.putAll(NlPlekken.NPC);
        QuestPlek.POI.putAll(NlPlekken.POI);

        // Yaw values are 0, 90, 180 or 270, and sizes range from 0.95 to 1.1. Only
        // nl_karavaanwacht gets a role (kampwacht); every other NPC passes null.
        npc("nl_karavaanguh", 90, GuhVariant.BOERINNEGUH, NpcDef.Gedrag.STAAN, null, 1.05f,
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.CAMPINGMARKT_HALSDOEK, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("nl_karavaanwacht", 270, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "kampwacht", 1.05f,
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.KNIGHT_ARMOUR);
        npc("nl_brugwachter", 90, GuhVariant.OPA_GUH, NpcDef.Gedrag.STAAN, null, 1.1f,
                GuhClothes.POLICE_CAP, GuhClothes.SAFETY_VEST);
        // The sitting NPCs are nl_visser, nl_slaper, nl_kampvuurguh, nl_reiziger_6 and
        // nl_reiziger_7.
        npc("nl_visser", 0, GuhVariant.VISGUH, NpcDef.Gedrag.ZITTEN, null, 1.0f,
                GuhClothes.VISSERSHOEDJE, GuhClothes.VISVEST, GuhClothes.VIS_AAN_DE_HAAK);
        npc("nl_slaper", 90, GuhVariant.NORMAL, NpcDef.Gedrag.ZITTEN, null, 0.95f,
                GuhClothes.SLAAPMUTSJE, GuhClothes.PYJAMA_PAKJE);
        npc("nl_kampvuurguh", 90, GuhVariant.MINT, NpcDef.Gedrag.ZITTEN, null, 1.0f,
                GuhClothes.FEESTHOEDJE, GuhClothes.SLINGER_SJAALTJE);
        // Travellers 1 to 5 use SLENTER.
        npc("nl_reiziger_1", 0, GuhVariant.SNOW, NpcDef.Gedrag.SLENTER, null, 1.0f,
                GuhClothes.SAFARI_HOEDJE, GuhClothes.SAFARI_VERREKIJKER, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("nl_reiziger_2", 90, GuhVariant.CHOCO, NpcDef.Gedrag.SLENTER, null, 1.05f,
                GuhClothes.BOERDERIJ_HOEDJE, GuhClothes.OVERALLS, GuhClothes.GUH_BACKPACK);
        npc("nl_reiziger_3", 180, GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, null, 0.95f,
                GuhClothes.CAMPINGMARKT_HOEDJE, GuhClothes.DOOLHOF_RUGZAKJE, GuhClothes.DOOLHOF_KOMPAS);
        npc("nl_reiziger_4", 270, GuhVariant.BLOESEMGUH, NpcDef.Gedrag.SLENTER, null, 1.0f,
                GuhClothes.ZONNEHOEDJE, GuhClothes.KNUS_SJAALTJE, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("nl_reiziger_5", 0, GuhVariant.OPA_GUH, NpcDef.Gedrag.SLENTER, null, 1.0f,
                GuhClothes.BOSWACHTERSHOED, GuhClothes.WINTER_SCARF, GuhClothes.GUH_BACKPACK);
        // This id is the one whose clicks NlHaken.klikVoor handles for the keuring.
        npc("nl_pluimmeester", 180, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null, 1.1f,
                GuhClothes.JOCKEY_PET, GuhClothes.JOCKEY_JASJE, GuhClothes.SAFARI_VERREKIJKER);
        npc("nl_reiziger_6", 270, GuhVariant.MINT, NpcDef.Gedrag.ZITTEN, null, 1.0f,
                GuhClothes.DOOLHOF_HOEDJE, GuhClothes.DOOLHOF_KOMPAS, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("nl_reiziger_7", 270, GuhVariant.GOLDEN, NpcDef.Gedrag.ZITTEN, null, 1.0f,
                GuhClothes.HANDDOEK_TULBAND, GuhClothes.CAMPINGMARKT_HALSDOEK, GuhClothes.GUH_BACKPACK);
    }
}
