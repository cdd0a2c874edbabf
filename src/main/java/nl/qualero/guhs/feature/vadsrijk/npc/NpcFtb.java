package nl.qualero.guhs.feature.vadsrijk.npc;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.quest.GuhAdvancements;

/**
 * Koppelt NPC-quests en geheimen aan advancements en de quest-klaar-haken.
 */
public final class NpcFtb {
    private NpcFtb() {}

    /** Bij het aannemen van een quest gebeurt hier niets. */
    static void aangenomen(ServerPlayer p, Quest q) {
    }

    static void klaar(ServerPlayer p, Quest q) {
        // The advancement id is "vr_" followed by the quest id, so every quest needs a matching
        // advancement.
        GuhAdvancements.grant(p, "vr_" + q.id());
        // Generieke quest-klaar-haak voor andere systemen.
        NpcApi.QUEST_KLAAR.forEach(h -> h.accept(p, q.id()));
    }

    /**
     * totaal is the number found so far of this soort. The id is used only for schatten.
     */
    static void geheim(ServerPlayer p, String soort, String id, int totaal) {
        switch (soort) {
            // Alle knuffels of aanwijzingen gevonden: één advancement.
            case "knuffels" -> { if (totaal >= NpcPlekken.KNUFFEL.size()) GuhAdvancements.grant(p, "vr_knuffels_alle"); }
            case "aanwijzingen" -> { if (totaal >= NpcPlekken.AANWIJZING.size()) GuhAdvancements.grant(p, "vr_aanwijzingen_alle"); }
            // Een advancement per gevonden schat ("vr_schat_<id>").
            case "schatten" -> GuhAdvancements.grant(p, "vr_schat_" + id);
            // Any other soort grants nothing.
            default -> { }
        }
    }
}
