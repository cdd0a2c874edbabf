/*
 * Game tests for the board games and the pillow fight. The first two tests run the pure logic of
 * OpEenRij, WieIsHet and a BordSpel.Partij without touching the world. The last two place real
 * GuhNpcEntity bots or a whole KussenSessie in the test level and inspect motion, health, blocks,
 * inventory and tagged entities. Every test ends with helper.succeed() once all of its assertions
 * have passed.
 */
package nl.qualero.guhs.feature.guhpixel.gezel;

import java.util.BitSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.guhpixel.PxTest;
import nl.qualero.guhs.feature.guhpixel.Sessie;
import nl.qualero.guhs.feature.guhpixel.Sessies;
import nl.qualero.guhs.gametest.GuhTest;

/** Gezelspelletjes-tests: de logica en de slag in de echte wereld. */
public class PxGezelGameTests {

	private static final String BATCH = "px_gezel";
	private static final String KLEIN = "px_test_16";
	private static final String GROOT = "px_test_48";

	@GuhTest(template = KLEIN, batch = BATCH)
	public static void opEenRijWinregels(GameTestHelper helper) {
		// Drie naast elkaar is geen vier.
		OpEenRij b = new OpEenRij();
		for (int k = 0; k < 3; k++) {
			b.laat(k, OpEenRij.GUH);
			helper.assertTrue(b.winnaar() == OpEenRij.LEEG, "three is not four");
		}
		b.laat(3, OpEenRij.GUH);
		helper.assertTrue(b.winnaar() == OpEenRij.GUH, "four guhs in a row win");

		// Verticaal.
		b = new OpEenRij();
		for (int i = 0; i < 4; i++) {
			helper.assertTrue(b.laat(6, OpEenRij.BLUB) == i, "a disc falls onto the one below it");
		}
		helper.assertTrue(b.winnaar() == OpEenRij.BLUB, "four Blubs up win");

		// Diagonaal.
		b = new OpEenRij();
		// Pairs are {column, owner}, with 1 for GUH and 2 for BLUB. Blubs pad columns 1 to 3 so
		// each Guh lands one row higher: (0,0), (1,1), (2,2), (3,3). That is a rising diagonal for
		// Guh.
		int[][] zetten = {{0, 1}, {1, 2}, {1, 1}, {2, 2}, {2, 2}, {2, 1}, {3, 2}, {3, 2}, {3, 2}, {3, 1}};
		for (int[] z : zetten) b.laat(z[0], (byte) z[1]);
		helper.assertTrue(b.winnaar() == OpEenRij.GUH, "a diagonal of guhs wins");

		// Een volle kolom weigert meer stenen.
		b = new OpEenRij();
		// HOOG discs fill rows 0 to 5, so the top row is taken. After that, kan(0) is false and
		// laat returns -1.
		for (int i = 0; i < OpEenRij.HOOG; i++) b.laat(0, i % 2 == 0 ? OpEenRij.GUH : OpEenRij.BLUB);
		helper.assertTrue(b.laat(0, OpEenRij.GUH) == -1 && !b.kan(0), "a full column takes no more discs");

		// De bots: als ze kunnen winnen doen ze het, en als er een vier dreigt blokkeren ze.
		RandomSource rnd = RandomSource.create(7);
		b = new OpEenRij();
		b.laat(0, OpEenRij.BLUB);
		b.laat(1, OpEenRij.BLUB);
		b.laat(2, OpEenRij.BLUB);
		// Levels 0, 1 and 2 are MAKKELIJK, NORMAAL and LASTIG. botZet checks winKolom before
		// anything else, so all three must drop into column 3 to finish the row of Blubs.
		for (int niveau = 0; niveau < 3; niveau++) {
			helper.assertTrue(b.botZet(OpEenRij.BLUB, niveau, rnd) == 3,
					"the bot takes its win (level " + niveau + ")");
		}

		b = new OpEenRij();
		b.laat(2, OpEenRij.GUH);
		b.laat(3, OpEenRij.GUH);
		b.laat(4, OpEenRij.GUH);
		// Guh has 2, 3 and 4 on the bottom row, so either column 1 or column 5 would give it four.
		// winKolom scans free columns in ascending order, which makes 1 the expected pick, but the
		// test accepts either end.
		int blok = b.botZet(OpEenRij.BLUB, OpEenRij.NORMAAL, rnd);
		helper.assertTrue(blok == 1 || blok == 5, "the normal bot blocks an open three, got " + blok);
		// This only checks that the negamax search returns a real column, not which one it picks.
		helper.assertTrue(b.botZet(OpEenRij.BLUB, OpEenRij.LASTIG, rnd) >= 0, "the hard bot finds a move");
		helper.succeed();
	}

	@GuhTest(template = KLEIN, batch = BATCH)
	public static void wieIsHetWegstrepen(GameTestHelper helper) {
		List<WieIsHet.Kaart> bord = WieIsHet.bord(42);
		helper.assertTrue(bord.size() == WieIsHet.KAARTEN, "a board of " + WieIsHet.KAARTEN + " guhs");
		helper.assertTrue(bord.stream().map(WieIsHet.Kaart::naam).distinct().count() == WieIsHet.KAARTEN,
				"every guh has its own name");

		WieIsHet.Kaart geheim = bord.get(5);
		WieIsHet.Vraag kleur = new WieIsHet.Vraag("kleur", geheim.kleur());
		// geldt is a plain boolean, so the yes and no results split the open cards with no
		// overlap. Their counts must therefore add up to KAARTEN.
		BitSet ja = WieIsHet.wegstrepen(bord, WieIsHet.alles(), kleur, true);
		BitSet nee = WieIsHet.wegstrepen(bord, WieIsHet.alles(), kleur, false);
		helper.assertTrue(ja.get(5) && !nee.get(5) && ja.cardinality() + nee.cardinality() == WieIsHet.KAARTEN,
				"yes keeps the secret guh, no flips it");
		for (int i = ja.nextSetBit(0); i >= 0; i = ja.nextSetBit(i + 1)) {
			helper.assertTrue(bord.get(i).kleur() == geheim.kleur(), "after 'yes' only guhs of that colour stay up");
		}

		// Een partij: vragen om de beurt, en de juiste gok wint.
		BordSpel.Partij partij = new BordSpel.Partij("wieishet", UUID.randomUUID(), "Tester", null, "Spelguh", 1,
				RandomSource.create(3));
		// The count before asking lets the test confirm that a question only ever removes cards
		// and never reopens one.
		int voor = partij.openA.cardinality();
		helper.assertTrue(BordSpel.vraag(partij, 0, 0, null), "the player may ask first");
		helper.assertTrue(partij.openA.cardinality() <= voor && partij.openA.get(partij.geheimB),
				"the other's guh always stays up");
		helper.assertTrue(!BordSpel.vraag(partij, 0, 1, null), "not twice in a row");
		// Sets beurt back to 0, the same index the player's calls pass, so raad is tried on the
		// player's turn.
		partij.beurt = 0;
		helper.assertTrue(BordSpel.raad(partij, 0, partij.geheimB, null) && partij.uitslag == 0,
				"the right guess wins");

		// De bot vraagt zoiets dat het bord echt splitst.
		int v = WieIsHet.botVraag(bord, WieIsHet.alles(), RandomSource.create(1));
		// n is how many open cards answer yes. botVraag skips questions where that is 0 or
		// everything, so a valid pick must lie strictly between.
		int n = WieIsHet.wegstrepen(bord, WieIsHet.alles(), WieIsHet.VRAGEN.get(v), true).cardinality();
		helper.assertTrue(v >= 0 && n > 0 && n < WieIsHet.KAARTEN, "the bot asks a question that splits the board");
		helper.succeed();
	}

	@GuhTest(template = KLEIN, batch = BATCH)
	public static void kussenDuwt(GameTestHelper helper) {
		PxTest.gebied(helper);
		ServerLevel level = helper.getLevel();
		// The bots stand two blocks apart along x, from 6 to 8. A push from a to b therefore
		// points toward +x, which is why the check looks for a positive x speed.
		Vec3 a = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(6, 1, 8)));
		Vec3 b = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 1, 8)));
		GuhNpcEntity van = KussenSessie.maakBot(level, a, 0);
		GuhNpcEntity naar = KussenSessie.maakBot(level, b, 0);
		float hp = naar.getHealth();
		KussenSessie.duw(van, naar);
		helper.assertTrue(naar.getDeltaMovement().x > 0.3 && naar.getDeltaMovement().y > 0.2,
				"the pillow pushes away and a little up: " + naar.getDeltaMovement());
		helper.assertTrue(naar.getHealth() == hp, "a pillow never hurts");
		van.discard();
		naar.discard();
		helper.succeed();
	}

	@GuhTest(template = GROOT, batch = BATCH, timeoutTicks = 200)
	public static void kussengevechtRonde(GameTestHelper helper) {
		PxTest.gebied(helper);
		ServerLevel level = helper.getLevel();
		ServerPlayer p = PxTest.speler(helper);
		// The round starts at local (2, 2, 2) with a single player and an empty CompoundTag as
		// settings.
		Sessie sessie = Sessies.startOp(level, helper.absolutePos(new BlockPos(2, 2, 2)), KussenSessie.SPEL,
				List.of(p), new CompoundTag());
		helper.assertTrue(sessie instanceof KussenSessie, "the pillow fight starts");
		KussenSessie s = (KussenSessie) sessie;
		BlockPos bed = s.arena().wereld(15, 8, 15);
		helper.assertTrue(!level.getBlockState(bed).isAir(), "the bed is there at local y 8");
		long bots = level.getEntitiesOfClass(GuhNpcEntity.class, s.arena().doos(),
				e -> e.entityTags().contains("guhs_kussenbot")).size();
		// With one real player, three bots tagged guhs_kussenbot should fill the bed to four.
		helper.assertTrue(bots == 3, "guh-bots fill the bed up to 4, got " + bots);
		helper.assertTrue(p.getInventory().contains(new ItemStack(GezelSlice.KUSSEN.get())),
				"a pillow in the pockets");
		helper.assertTrue(s.opBed(p), "the player stands on the bed");
		PxTest.klaar(helper, p);
		// The same tag filter as above, now expected to find nothing once PxTest.klaar has run.
		helper.assertTrue(level.getEntitiesOfClass(GuhNpcEntity.class, s.arena().doos(),
				e -> e.entityTags().contains("guhs_kussenbot")).isEmpty(), "the bots are gone after the game");
		helper.succeed();
	}
}
