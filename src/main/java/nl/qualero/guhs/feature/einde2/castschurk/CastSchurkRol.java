package nl.qualero.guhs.feature.einde2.castschurk;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De rol van een cast-schurk: bij praten speelt hij "praat" en zegt hij een van twee praatjes.
 *
 * <p>De tekst staat in de talen, onder
 * {@code quest.guhs.einde2_cast_schurk.praatje.<kind-id>.<0|1>}.
 */
public final class CastSchurkRol implements NpcRole {

    /**
     * The one shared instance; the constructor is private.
     */
    public static final CastSchurkRol ROL = new CastSchurkRol();

    /** Het begin van de taalsleutel van een praatje. */
    public static final String PRAATJE = "quest.guhs.einde2_cast_schurk.praatje.";

    private CastSchurkRol() {}

    @Override
    public void talk(GuhNpcEntity npc, ServerPlayer by) {
        npc.speel("praat");
        // nextInt(2) gives 0 or 1, so the key becomes PRAATJE + "<kind-id>.0" or ".1", and both
        // keys must exist.
        GuhQuests.say(by, npc, PRAATJE + npc.getKind().id() + '.' + npc.level().getRandom().nextInt(2));
    }
}
