/*
 * Game tests for the memory island, all in one batch on a shared test garden template. One checks
 * that the island structure fits DroomEilanden.MAX_MAAT and that its JSON setup is read, one
 * checks that bubbles and films match up, and one walks the unlock order and the piece reward. The
 * helpers speler and gezien set player state straight in the saved quest data, so no test has to
 * play a cutscene.
 */
package nl.qualero.guhs.feature.herinnering;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/** Gametests voor het herinneringseiland, de bellen en het stukje. */
public class HerinneringGameTests {

	private static final String TUIN = "landdiertjes_test_tuin";
	private static final String BATCH = "herinnering";

	/**
	 * Clears dream progress, every bubble's "guhs_scene_" seen entry and the last-touched bubble,
	 * so the player starts with the stars shut and no piece.
	 */
	static ServerPlayer speler(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(GameType.SURVIVAL);
		DroomVoortgang.reset(p);
		for (HerinneringBellen.Bel b : HerinneringBellen.BELLEN) {
			GuhQuests.saved(p).remove("guhs_scene_" + b.scene().id());
		}
		HerinneringBellen.vergeet(p);
		return p;
	}

	/**
	 * Marks a film as seen by storing a Gezien flag under its scene key, the state that open and
	 * na are then expected to see.
	 */
	static void gezien(ServerPlayer p, HerinneringBellen.Bel b) {
		CompoundTag t = new CompoundTag();
		t.putBoolean("Gezien", true);
		GuhQuests.saved(p).put("guhs_scene_" + b.scene().id(), t);
	}

	@GuhTest(template = TUIN, batch = BATCH)
	public static void eilandTemplateEnJson(GameTestHelper helper) {
		StructureTemplate template = helper.getLevel().getStructureManager()
				.get(Guhs.id("dromen/eiland_herinnering")).orElse(null);
		helper.assertTrue(template != null, "template dromen/eiland_herinnering exists");
		Vec3i maat = template.getSize();
		Vec3i max = DroomEilanden.MAX_MAAT;
		helper.assertTrue(maat.getX() <= max.getX() && maat.getY() <= max.getY() && maat.getZ() <= max.getZ(),
				"fits the island box: " + maat);
		DroomEilanden.Opzet o = DroomEilanden.opzet("herinnering");
		helper.assertTrue(o.versie() >= 2 && o.template() != null
						&& o.template().equals(Guhs.id("dromen/eiland_herinnering")),
				"the json is read: " + o);
		// The steiger must lie more than 25 blocks horizontally from the island origin.
		helper.assertTrue(o.steiger() != null && o.steiger().horizontalDistance() > 25.0,
				"a steiger beyond the island's rim");
		helper.succeed();
	}

	@GuhTest(template = TUIN, batch = BATCH)
	public static void drieBellenDrieFilmpjes(GameTestHelper helper) {
		Set<String> ids = new HashSet<>();
		for (HerinneringBellen.Bel b : HerinneringBellen.BELLEN) {
			helper.assertTrue(Cutscene.van(b.scene().id()) == b.scene(),
					"film registered: " + b.scene().id());
			// With extra 0 each bubble contains its own middle, but bij returns the first match in
			// list order, so this also fails if an earlier bubble's radius covers this middle;
			// knabbel and sterren lie sqrt(4² + 3²) = 5 apart, beyond 2.4.
			helper.assertTrue(HerinneringBellen.bij(b.midden(), 0) == b,
					"the bubble at its own middle: " + b.id());
			// duur is compared as a plain number: 300 is the lower bound for each film.
			helper.assertTrue(b.scene().duur() >= 300, "a real little film: " + b.id());
			ids.add(b.id());
		}
		helper.assertTrue(ids.size() == 3 && HerinneringScenes.ALLE.size() == 3,
				"three bubbles, three films");
		helper.assertTrue(HerinneringBellen.LAATSTE.scene() == HerinneringScenes.STERREN,
				"the stars are the last film");
		// Hoog in de lucht boven het eiland zit geen bubbel.
		helper.assertTrue(HerinneringBellen.bij(DroomEilanden.wereld(
						"herinnering", new Vec3(0.5, 30, 0.5)), 1.0) == null,
				"no bubble high in the sky");
		helper.succeed();
	}

	@GuhTest(template = TUIN, batch = BATCH)
	public static void sterrenNaDeAndereTwee(GameTestHelper helper) {
		ServerPlayer p = speler(helper);

		helper.assertTrue(HerinneringBellen.open(p, HerinneringBellen.BELLEN.get(0)),
				"the knabbel is open from the start");
		helper.assertTrue(HerinneringBellen.open(p, HerinneringBellen.BELLEN.get(1)),
				"the Blub is open from the start");
		// At the start gezienVoorLaatste is 0, below BELLEN.size() - 1 = 2, so the last bubble is
		// shut.
		helper.assertFalse(HerinneringBellen.open(p, HerinneringBellen.LAATSTE),
				"the stars start shut");

		gezien(p, HerinneringBellen.BELLEN.get(0));
		helper.assertFalse(HerinneringBellen.open(p, HerinneringBellen.LAATSTE),
				"one seen: still shut");

		// Na een niet-laatste geen stukje, wat je ook keek.
		HerinneringBellen.na(p, HerinneringBellen.BELLEN.get(0));
		helper.assertFalse(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.HERINNERING),
				"not the piece after the first film");

		gezien(p, HerinneringBellen.BELLEN.get(1));
		// Now two earlier bubbles count as seen, and 2 >= 2 opens the last one.
		helper.assertTrue(HerinneringBellen.open(p, HerinneringBellen.LAATSTE),
				"two seen: the stars open");
		// na on LAATSTE calls stukje even though LAATSTE itself is not marked seen, because na
		// only checks which bubble it is.
		HerinneringBellen.na(p, HerinneringBellen.LAATSTE);
		helper.assertTrue(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.HERINNERING),
				"the last film gives the piece");
		// The second call depends on DroomVoortgang.geef refusing a piece the player already
		// holds.
		helper.assertFalse(HerinneringBellen.stukje(p), "only once");

		// De finale gaat voor: ná het einde geen stukjes meer.
		DroomVoortgang.reset(p);
		// After the reset the piece is gone again, so only finaleKlaar can make stukje return
		// false here.
		DroomVoortgang.zetFinale(p);
		helper.assertFalse(HerinneringBellen.stukje(p), "after the finale the story is over: no piece");

		DroomVoortgang.reset(p);
		// Removes the mock player so it does not stay in the test level.
		helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
		helper.succeed();
	}
}
