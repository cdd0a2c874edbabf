package nl.qualero.guhs.feature.einde2.castteam;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.quest.GuhQuests;

/** De rol van de cast-team-npc's: bij praten zeggen ze een van hun praatjes. */
public final class CastTeamRol implements NpcRole {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final CastTeamRol ROL = new CastTeamRol();
    /** Voorvoegsel van de vertaalsleutels van de praatjes. */
    public static final String PRAATJE = "quest.guhs.einde2_cast_team.praatje.";

    /** De vertaalsleutel van praatje nummer idx voor een kind. */
    public static String praatje(GuhNpcEntity.Kind kind, int idx) {
        return PRAATJE + kind.id() + "." + idx;
    }

    private CastTeamRol() {
    }

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer player) {
        // Een willekeurig praatje van de twee.
        GuhQuests.say(player, npc, praatje(npc.getKind(), npc.level().getRandom().nextInt(2)));
        // Every row lists "praat", so this name is always known.
        npc.speel("praat");
    }
}
