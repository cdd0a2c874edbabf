package nl.qualero.guhs.feature.einde2.castvolk;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Eén rol voor het hele volk: een praatje per soort, willekeurig uit twee, en de praat-animatie.
 */
public final class CastVolkRol implements NpcRole {

    public static final CastVolkRol ROL = new CastVolkRol();

    public static final String PRAATJE = "quest.guhs.einde2_cast_volk.praatje.";

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer player) {
        var rand = npc.level().getRandom();
        // Picks text 0 or 1 at random, so every kind needs two keys: PRAATJE + id + ".0" and
        // PRAATJE + id + ".1".
        GuhQuests.say(player, npc, PRAATJE + npc.getKind().id() + "." + rand.nextInt(2));
        npc.speel("praat");
    }

    private CastVolkRol() {
    }
}
