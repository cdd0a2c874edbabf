package nl.qualero.guhs.feature.einde2.reizen;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Wat een NPC van het reisteam zegt als je hem aanspreekt; zijn plek-tag geeft de structuur en het lid.
 */
final class TeamRol implements NpcRole {
    /**
     * Key in roleData holding how often this NPC has been spoken to.
     */
    private static final String KEER = "guhs_einde2_reizen_keer";

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer player) {
        String plek = npc.roleData.getStringOr("guhs_plek", "");
        // plek must look like "<structuur>/team_<nr>". Without "/team_" the NPC says nothing.
        int sep = plek.indexOf("/team_");
        if (sep < 0) return;
        String structuur = plek.substring(0, sep);
        String nr = plek.substring(sep + "/team_".length());
        // Per NPC afwisselend regel 1 en 2.
        int keer = npc.roleData.getIntOr(KEER, 0);
        npc.roleData.putInt(KEER, keer + 1);
        GuhQuests.say(player, npc, sleutel(structuur, nr, keer % 2 + 1));
        npc.getLookControl().setLookAt(player);
    }

    static String sleutel(String structuur, String nr, int ronde) {
        return "gui.guhs.einde2_reizen.team." + structuur + "." + nr + "." + ronde;
    }
}
