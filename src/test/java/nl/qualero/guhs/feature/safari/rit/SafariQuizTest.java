package nl.qualero.guhs.feature.safari.rit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.util.RandomSource;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.safari.kern.SafariMunten;

/** The ride's quiz: the player clicks an answer, which runs /safariquiz with the question's code. */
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
		SafariQuiz.Vraag v = SafariQuiz.vraag(p, "savanne", p.level().getGameTime(), RandomSource.create(1));
		server.command("/safariquiz " + v.code() + " " + v.goed());
		assertEquals(before + SafariQuiz.MUNTEN, SafariMunten.saldo(p));
		assertNull(SafariQuiz.open(p.getUUID()));
		assertEquals(List.of("gui.guhs.safari.quiz.te_laat"), server.command("/safariquiz " + v.code() + " " + v.goed()));
	}

	@Test
	void aWrongAnswerPaysNothing() {
		var p = server.player();
		int before = SafariMunten.saldo(p);
		SafariQuiz.Vraag v = SafariQuiz.vraag(p, "savanne", p.level().getGameTime(), RandomSource.create(2));
		server.command("/safariquiz " + v.code() + " " + (v.goed() + 1) % 3);
		assertEquals(before, SafariMunten.saldo(p));
	}
}
