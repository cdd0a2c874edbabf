/*
 * Clicks guh NPCs of several kinds and checks what the role behind each kind does. One test checks
 * which translation key reaches chat. Another checks that a trader kind starts trading with the
 * player and offers twelve knabbels first. A mijnguh at the mijnguhdorp spot must set the
 * MijnHulpje quest to asked, and an off-hand click must pass. npc() spawns a fresh NPC one block
 * along x from the player. click() gathers only the chat lines that arrive during that one click,
 * then discards the NPC so none pile up beside the player.
 */
package nl.qualero.guhs.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.mijnhuisje.MijnHulpje;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/** A player's click on a guh NPC: it reaches the role that Features hands out for the NPC's kind. */
class GuhNpcEntityTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	private static GuhNpcEntity npc(GuhNpcEntity.Kind kind) {
		GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(server.level(), EntitySpawnReason.COMMAND);
		npc.setKind(kind);
		npc.snapTo(server.player().getX() + 1, server.player().getY(), server.player().getZ(), 0, 0);
		server.level().addFreshEntity(npc);
		return npc;
	}

	/** Clicks the NPC with the given hand; gives the chat lines the player got. */
	private static List<String> click(GuhNpcEntity npc, InteractionHand hand, InteractionResult expected) {
		// The count before the click marks where new messages start, since the player's received
		// list still holds messages from earlier tests.
		int before = server.player().getReceivedMessages().size();
		assertEquals(expected, server.player().interactOn(npc, hand, npc.position()));
		List<String> out = new ArrayList<>();
		var all = server.player().getReceivedMessages();
		for (int i = before; i < all.size(); i++) out.add(all.get(i).getString());
		// Discarded after every click; callers that read the NPC afterwards, like the trader test,
		// still hold the reference.
		npc.discard();
		return out;
	}

	@ParameterizedTest
	@CsvSource({
			"KOOIVERZORGERGUH, quest.guhs.park.verzorger.hallo",
			"ZANDGUH, gui.guhs.droomwezens.zandguh.grap.",
			"GURU_PATHIK_GUH, quest.guhs.einde2_geestmodellen.praatje.guru_pathik_guh.",
			"BUBBELBADGUH, gui.guhs.weide.badguh."})
	void aClickReachesTheRoleOfTheKind(GuhNpcEntity.Kind kind, String line) {
		List<String> said = click(npc(kind), InteractionHand.MAIN_HAND, InteractionResult.SUCCESS);
		// Each expected line is a piece of a translation key, matched with contains; pieces ending
		// in a dot match any key that continues after it.
		assertTrue(said.stream().anyMatch(s -> s.contains(line)), "said: " + said);
	}

	@Test
	void aClickOnATraderOpensTheOffersOfItsRole() {
		GuhNpcEntity npc = npc(GuhNpcEntity.Kind.KRAAMGUH);
		click(npc, InteractionHand.MAIN_HAND, InteractionResult.SUCCESS);
		// The click must make the clicking player the NPC's trading player, so its offers are read
		// straight after.
		assertSame(server.player(), npc.getTradingPlayer());
		ItemStack first = npc.getOffers().get(0).getResult();
		assertTrue(first.is(ModItems.KAAS_KNABBELS.get()) && first.getCount() == 12, first.toString());
	}

	@Test
	void theMijnguhOfTheDorpAsksForTheThingsForAMijnhuisje() {
		// The quest entry is removed first so the NPC asks from the start, and again at the end so
		// later tests find no leftover stand.
		GuhQuests.saved(server.player()).remove(MijnHulpje.KEY);
		GuhNpcEntity npc = npc(GuhNpcEntity.Kind.MIJNGUH);
		// The guhs_plek role data names the spot this mijnguh belongs to; the asking is checked
		// for the mijnguhdorp spot.
		npc.roleData.putString("guhs_plek", "mijnguhdorp");
		List<String> said = click(npc, InteractionHand.MAIN_HAND, InteractionResult.SUCCESS);
		assertTrue(said.stream().anyMatch(s -> s.contains("quest.guhs.mijnhulpje.vraag")), "said: " + said);
		assertEquals(MijnHulpje.GEVRAAGD, MijnHulpje.stand(server.player()));
		GuhQuests.saved(server.player()).remove(MijnHulpje.KEY);
	}

	@Test
	void aClickWithTheOtherHandIsPassedOn() {
		// An off-hand click must return PASS and send no chat line at all, so the empty list is
		// the whole expected answer.
		assertEquals(List.of(), click(npc(GuhNpcEntity.Kind.KOOIVERZORGERGUH), InteractionHand.OFF_HAND, InteractionResult.PASS));
	}
}
