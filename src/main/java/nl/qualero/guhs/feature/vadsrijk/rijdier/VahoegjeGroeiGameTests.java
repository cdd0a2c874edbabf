/*
 * Three game tests check the growth of the vahoegje pet and its mount. The first derives stages
 * straight from quest flags and raid data; the second drives the login catch-up and the tick-based
 * growth moment by hand with chosen game times; the third fires the Keizer quest action and then
 * checks the mount. Each test builds its own mock player, and counts of moments are compared
 * against a snapshot because `momenten` is a static counter.
 */
package nl.qualero.guhs.feature.vadsrijk.rijdier;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VahoegjeGroeiGameTests {

	private static final String BATCH = "vadsrijk_vahoegje";

	/* Stadia, schaal en groei per stadium. */
	@GuhTest(template = "empty", batch = BATCH + "_stadia")
	public static void stadia(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		// Assumes no `GROEI` predicate matches a fresh player, so stadium gives min(5, 0 + 0) = 0.
		helper.assertTrue(Vahoegje.stadium(p) == 0, "fresh: klein");

		Questlog.zetVlag(p, Vahoegje.VLAG_ZONE5, true);
		// The zone 5 flag lifts the step to 1. With no raids cleared that gives 1 + 0 = 1.
		helper.assertTrue(Vahoegje.stadium(p) == 1, "after zone 5: middel");

		Spelers.data(p).extra("z6raid").putBoolean("clear", true);
		// One cleared raid gives 1 + 1 = 2. The raid also sets the step to 1 on its own.
		helper.assertTrue(Vahoegje.stadium(p) == 2 && Vahoegje.raids(p) == 1, "Zijdeland raid: +1");
		Spelers.data(p).extra("z7raid").putBoolean("clear", true);
		helper.assertTrue(Vahoegje.stadium(p) == 3, "Wijstoren raid: +1 more");
		// Only the "clear" boolean is read, so a clear count has no effect on the stage.
		Spelers.data(p).extra("z7raid").putInt("clears", 9);
		helper.assertTrue(Vahoegje.stadium(p) == 3, "more clears of the same raid: no extra stage");
		// With four planned raids, `maxVoorKeizer` is 5 and `keizerStadium` is 6.
		helper.assertTrue(Vahoegje.RAIDS.size() >= 2 && Vahoegje.maxVoorKeizer() == 1 + Vahoegje.GEPLANDE_RAIDS
			&& Vahoegje.keizerStadium() == Vahoegje.maxVoorKeizer() + 1,
			"stage count: 2 raids now, 4 planned, then the Keizer");

		// Runs s = 1..6 against the seven-entry `SCHAAL` table, so index 6 (3.20) is the last
		// entry. Growth goes 1.0, 1.12, …, 1.48 and jumps to 1.6 at stage 6.
		for (int s = 1; s <= Vahoegje.keizerStadium(); s++) {
			helper.assertTrue(Vahoegje.schaal(s) > Vahoegje.schaal(s - 1), "bigger every stage (" + s + ")");
			helper.assertTrue(Vahoegje.groei(s) >= Vahoegje.groei(s - 1) && Vahoegje.groei(s) <= 1.6,
				"warmth grows, modestly (" + s + ")");
		}
		// `schaal(5)` is 2.75.
		helper.assertTrue(Vahoegje.schaal(Vahoegje.keizerStadium() - 1) < 3f, "still a pet before the Keizer");

		// The override wins over the flag and raid already set, so min(6, 0) = 0. Passing -1 then
		// removes the key.
		Vahoegje.zetDev(p, 0);
		helper.assertTrue(Vahoegje.stadium(p) == 0, "dev override");
		Vahoegje.zetDev(p, -1);
		helper.succeed();
	}

	/* Inhalen zonder moment, daarna precies één moment na de wachttijd. */
	@GuhTest(template = "empty", batch = BATCH + "_inhalen", timeoutTicks = 400)
	public static void inhalenEnMoment(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		// Without the pet, `inhalen` and `tick` return early.
		Huisdieren.geef(p, "vahoegje");
		Questlog.zetVlag(p, Vahoegje.VLAG_ZONE5, true);
		// Presetting 1 skips the first-time branch, which would only record the stage.
		VahoegjeGroei.data(p).putInt("vahoegje_gezien", 1);
		Spelers.data(p).extra("z6raid").putBoolean("clear", true); // stadium 2
		int voor = VahoegjeGroei.momenten;

		/* Inhalen zonder moment. */
		VahoegjeGroei.inhalen(p);
		// `inhalen` writes stage 2 and sends a chat line but never calls `moment`.
		helper.assertTrue(VahoegjeGroei.gezien(p) == 2 && VahoegjeGroei.momenten == voor,
			"login: caught up quietly, no moment");

		Spelers.data(p).extra("z7raid").putBoolean("clear", true); // stadium 3
		long nu = helper.getLevel().getGameTime();
		// Stage 3 > seen 2 and there is no `DUE` entry yet, so this stores nu + 160 and returns.
		VahoegjeGroei.tick(p, nu); // zet alleen de wachttijd
		helper.assertTrue(VahoegjeGroei.momenten == voor && VahoegjeGroei.gezien(p) == 2,
			"not at once (the chest first)");

		// nu + 159 is still before the due time.
		VahoegjeGroei.tick(p, nu + VahoegjeGroei.WACHT - 1);
		helper.assertTrue(VahoegjeGroei.momenten == voor, "still waiting");

		// Reaching the due time plays the moment and records stage 3. This relies on no scene
		// running for the mock player.
		VahoegjeGroei.tick(p, nu + VahoegjeGroei.WACHT);
		helper.assertTrue(VahoegjeGroei.momenten == voor + 1 && VahoegjeGroei.gezien(p) == 3,
			"the moment, once");

		// Now 3 <= 3, so `tick` only clears `DUE`.
		VahoegjeGroei.tick(p, nu + VahoegjeGroei.WACHT + 40);
		helper.assertTrue(VahoegjeGroei.momenten == voor + 1, "not twice");
		helper.succeed();
	}

	/* Na de Keizer: eindstadium, het vliegende rijdier, en de barrières blijven staan. */
	@GuhTest(template = "empty", batch = BATCH + "_keizer", timeoutTicks = 200)
	public static void keizerRijdtEnVliegt(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		helper.assertTrue(!Rijdieren.heeft(p, RijdierSoort.VAHOEGJE) && !Vahoegje.keizer(p),
			"not before the Keizer");

		// The lookup works because `Vahoegje.ID` and `VahoegjeGroei.ACTIE` are the same string.
		BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get(Vahoegje.ID);
		helper.assertTrue(actie != null, "quest action vahoegje registered");
		// The argument is trimmed and matched; "keizer" marks the player, sets the flag and, since
		// the mount is not yet owned, grants it.
		actie.accept(p, "keizer");
		helper.assertTrue(Vahoegje.keizer(p) && Questlog.vlag(p, Vahoegje.VLAG_KEIZER)
			&& Vahoegje.stadium(p) == Vahoegje.keizerStadium(), "the Keizer hook: final stage");
		helper.assertTrue(Rijdieren.heeft(p, RijdierSoort.VAHOEGJE)
			&& RijdierSoort.VAHOEGJE.vliegt() && EcoSpul.type(RijdierSoort.VAHOEGJE) != null,
			"the flying mount is yours");

		helper.assertTrue(!Barrieres.vrij(6250, 200, -3150), "the Keizerzone stays forbidden, also high up");
		helper.assertTrue(!Barrieres.vrij(5360, 250, -1380), "no flying over the paradise ring");

		/* Zonder invoer in de lucht blijft het rijdier zweven. */
		BlockPos c = helper.absolutePos(new BlockPos(1, 12, 1));
		RijdierEntity e = EcoSpul.type(RijdierSoort.VAHOEGJE).create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
		e.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
		helper.getLevel().addFreshEntity(e);
		// The downward push before a zero-input `vlieg` call tests that the mount cancels falling.
		e.setDeltaMovement(0, -0.5, 0);
		e.vlieg(p, Vec3.ZERO);
		helper.assertTrue(e.isNoGravity() && e.getDeltaMovement().y >= -0.05 && e.getDeltaMovement().y <= 0.0,
			"in the air without input: it hovers, " + e.getDeltaMovement().y);
		e.discard();
		helper.succeed();
	}
}
