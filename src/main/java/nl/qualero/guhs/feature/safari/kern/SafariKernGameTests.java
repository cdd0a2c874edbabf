/*
 * Game tests for the safari core. Each test works on the live server's saved data with a fresh
 * random UUID, so it starts with no safari state. munten goes through the coin rules in order: a
 * one-time reward, the daily pot up to its cap, a refused and an accepted payment, the lifetime
 * total and the event stream. dexEnBord checks that the best photo is kept, the board cooldown and
 * one-time geheimpjes.
 */
package nl.qualero.guhs.feature.safari.kern;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.gametest.GuhTest;

public class SafariKernGameTests {

	private static final String BATCH = "safari";

	@GuhTest(template = "empty", batch = BATCH)
	public static void munten(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		UUID id = UUID.randomUUID();

		// Telt de verschillen die de gebeurtenis voor deze speler meldt.
		var gemeld = new AtomicInteger();
		// SafariEvents has no way to remove a listener, so this one stays registered. Filtering on
		// this test's UUID keeps coin events for other players out of the sum.
		SafariEvents.opMunten((s, u, n, r) -> {
			if (u.equals(id))
				gemeld.addAndGet(n);
		});

		helper.assertTrue(SafariMunten.verdienEens(server, id, "test:eens", 25, "test"),
				"a key pays the first time");
		helper.assertFalse(SafariMunten.verdienEens(server, id, "test:eens", 25, "test"),
				"and never again");

		// De dagpot betaalt tot het maximum per dag.
		helper.assertTrue(SafariMunten.verdienDagelijks(server, id, "test", 40, 50, "test") == 40,
				"the daily pot pays 40");
		// The day cap is 50. The first call uses 40 of it, so a second request for 40 gets only
		// the remaining 10.
		helper.assertTrue(SafariMunten.verdienDagelijks(server, id, "test", 40, 50, "test") == 10,
				"then only up to the cap");
		helper.assertTrue(SafariMunten.saldo(server, id) == 75, "25 + 40 + 10");

		// neem checks kan first, so asking 100 from a balance of 75 returns false and fires no
		// event.
		helper.assertFalse(SafariMunten.neem(server, id, 100), "too little: nothing taken");
		// Paying lowers only the balance, 75 - 70 = 5. Only geef adds to the lifetime total.
		helper.assertTrue(SafariMunten.neem(server, id, 70) && SafariMunten.saldo(server, id) == 5,
				"paying 70 leaves 5");
		helper.assertTrue(SafariMunten.totaal(server, id) == 75, "the total does not go down");
		// The listener saw +25, +40 and +10 from geef, and -70 from neem, which sums to 5.
		helper.assertTrue(gemeld.get() == 5, "the event saw +75 and -70");

		// Wissen vergeet ook de munten.
		SafariSpeler.wis(server, id);
		helper.assertTrue(SafariMunten.saldo(server, id) == 0, "wis forgets the coins");

		helper.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void dexEnBord(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		UUID id = UUID.randomUUID();

		CompoundTag foto = new CompoundTag();
		foto.putString("actie", "slaap");
		// The return value is the previous star count for the species; a new UUID has none, so it
		// is 0.
		helper.assertTrue(SafariSpeler.registreerFoto(server, id, "leeuw", 2, foto) == 0,
				"first photo: was 0");

		// Een slechtere foto vervangt de beste niet.
		CompoundTag slechter = new CompoundTag();
		slechter.putString("actie", "loop");
		// A lower star count returns the stored 2 and leaves the stored photo tag in place, as the
		// next check shows.
		helper.assertTrue(SafariSpeler.registreerFoto(server, id, "leeuw", 1, slechter) == 2,
				"a worse photo keeps the 2");
		SafariSpeler.DexRegel r = SafariSpeler.dex(server, id, "leeuw");
		helper.assertTrue(r.gezien() && r.sterren() == 2
						&& "slaap".equals(r.foto().getStringOr("actie", "")),
				"the best photo is kept");
		helper.assertTrue(SafariSpeler.gefotografeerd(server, id).contains("leeuw"),
				"leeuw is in the dex");

		// Na het kopen van een bord volgt een wachttijd.
		helper.assertTrue(SafariSpeler.kanBordKopen(server, id, "leeuw"),
				"a board may be bought");
		SafariSpeler.bordGekocht(server, id, "leeuw");
		helper.assertFalse(SafariSpeler.kanBordKopen(server, id, "leeuw"),
				"then not for 7 days");
		// bordVrijOp is a millisecond time compared against Klok.nu(). Testing for more than 6
		// days, not exactly 7, leaves room for time passing between the calls.
		helper.assertTrue(SafariSpeler.bordVrijOp(server, id, "leeuw") - Klok.nu()
						> 6L * 24 * 60 * 60 * 1000,
				"the cooldown is 7 days");

		// Een geheimpje is maar één keer nieuw.
		helper.assertTrue(SafariSpeler.vindGeheimpje(server, id, "savanne")
						&& !SafariSpeler.vindGeheimpje(server, id, "savanne"),
				"a geheimpje is new only once");

		SafariSpeler.wis(server, id);
		helper.succeed();
	}
}
