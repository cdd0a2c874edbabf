package nl.qualero.guhs.feature.einde2.geestwezens;

import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De praat-rol van de geestmodellen-slice: speelt het `praat`-gebaar en zegt een van
 * twee praatjes van de soort.
 */
public final class GeestRol implements NpcRole {

	public static final GeestRol ROL = new GeestRol();

	@Override
	public void talk(GuhNpcEntity npc, ServerPlayer player) {
		npc.speel("praat");
		GuhQuests.say(
			player,
			npc,
			"quest.guhs.einde2_geestmodellen.praatje." + npc.getKind().id() + "." + npc.level().getRandom().nextInt(2)
		);
	}

	private GeestRol() {
	}
}
