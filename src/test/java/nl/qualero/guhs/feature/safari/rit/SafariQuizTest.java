/*
 * Checks the ride quiz and the rides on a StandInServer shared by the class. SafariQuiz.vraag
 * makes a question for the player with a seeded RandomSource, and /safariquiz with the question's
 * code and an answer index settles it against SafariMunten. The ride test spawns each ride type
 * beside the player, clicks it and puts everything back in a finally block.
 */
package nl.qualero.guhs.feature.safari.rit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.safari.kern.SafariMunten;

/** The rides: a click takes the player aboard; and the ride's quiz, whose answer runs /safariquiz with the question's code. */
class SafariQuizTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void theRightAnswerPaysCoinsOnce() {
		var p = server.player();
		int before = SafariMunten.saldo(p);
		// A fixed seed gives the same question each run; its code and right answer go straight
		// into the command.
		SafariQuiz.Vraag v = SafariQuiz.vraag(p, "savanne", p.level().getGameTime(), RandomSource.create(1));
		server.command("/safariquiz " + v.code() + " " + v.goed());
		// The right answer pays exactly MUNTEN, closes the open question, and a second identical
		// answer only gets the te_laat key.
		assertEquals(before + SafariQuiz.MUNTEN, SafariMunten.saldo(p));
		assertNull(SafariQuiz.open(p.getUUID()));
		assertEquals(List.of("gui.guhs.safari.quiz.te_laat"), server.command("/safariquiz " + v.code() + " " + v.goed()));
	}

	@Test
	void aWrongAnswerPaysNothing() {
		var p = server.player();
		int before = SafariMunten.saldo(p);
		SafariQuiz.Vraag v = SafariQuiz.vraag(p, "savanne", p.level().getGameTime(), RandomSource.create(2));
		// (goed + 1) % 3 is always another of three answers: goed 2 gives 0, goed 0 gives 1.
		server.command("/safariquiz " + v.code() + " " + (v.goed() + 1) % 3);
		assertEquals(before, SafariMunten.saldo(p));
	}

	@ParameterizedTest
	@ValueSource(strings = {"safari_truck", "safari_kano", "safari_gondel", "safari_glasboot", "safari_race_struisvogel"})
	void aClickOnARideTakesThePlayerAboard(String rit) {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		// The ride type is looked up by its id in the entity registry and spawned two blocks east
		// of the player.
		Entity e = BuiltInRegistries.ENTITY_TYPE.getValue(nl.qualero.guhs.Guhs.id(rit)).create(server.level(), EntitySpawnReason.COMMAND);
		e.snapTo(p.getX() + 2, p.getY(), p.getZ(), 0, 0);
		server.level().addFreshEntity(e);
		try {
			p.interactOn(e, InteractionHand.MAIN_HAND, e.position());
			// A lying canoe is rented out: the player gets a canoe of his own.
			assertEquals(e.getType(), p.getVehicle() == null ? null : p.getVehicle().getType());
			server.tick(20);
		} finally {
			// The vehicle is read before stopRiding, then it and the clicked ride are discarded
			// and the player goes back to where he stood.
			Entity aanBoord = p.getVehicle();
			p.stopRiding();
			if (aanBoord != null) aanBoord.discard();
			e.discard();
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}
}
