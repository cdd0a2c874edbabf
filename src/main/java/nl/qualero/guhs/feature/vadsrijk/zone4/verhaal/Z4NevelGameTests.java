/*
 * Game tests for the NPC Nevel at the mystery gate in zone 4. Placement is checked against the
 * gate position and against the floor, using TegelVloer and NpcVloer. Talking to him is checked
 * after the first two objectives of quest z4_hq04_mist are completed, both through QuestMotor.klik
 * and through a real interactOn, by reading the NpcMarkers values before and after. A last test
 * checks that every loaded message-in-a-bottle spot has enough free floor nearby.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.verhaal;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcMarkers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVloer;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.npc.TegelVloer;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.Z4WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Nevel bij de mysteriepoort: zijn plek, het praten met hem en de flessenpost.
 */
public class Z4NevelGameTests {

	/**
	 * Batch name shared by the four Nevel tests.
	 */
	private static final String NEVEL_BATCH = "vadsrijk_z4_nevel";

	/** Telt op hoeveel van de vier horizontale buurplekken je kunt staan. */
	private static int naast(NpcVloer.Wereld w, BlockPos s) {
		// Counts the four horizontal neighbours (north, east, south, west) where NpcVloer.staan
		// allows standing, so the result is 0 to 4.
		int n = 0;
		for (Direction d : Direction.Plane.HORIZONTAL) {
			if (NpcVloer.staan(w, s.relative(d))) n++;
		}
		return n;
	}

	/** Nevel staat bij de poort, op een vrije vloer onder de open lucht. */
	@GuhTest(template = "empty", batch = NEVEL_BATCH, timeoutTicks = 600)
	public static void nevelStaatBijDePoort(GameTestHelper helper) {
		// Nevel must be within 6 blocks horizontally and 3 vertically of the gate; e.g. dx = 3 and
		// dz = 4 give a distance of 5, which passes.
		BlockPos plek = Npcs.van("z4_nevel").plek();
		BlockPos poort = Z4VerhaalPlekken.poi("z4_mysterie_poort");
		double dx = plek.getX() - poort.getX();
		double dz = plek.getZ() - poort.getZ();
		helper.assertTrue(Math.sqrt(dx * dx + dz * dz) <= 6.0 && Math.abs(plek.getY() - poort.getY()) <= 3,
				"Nevel stands by the grey gate (" + plek.toShortString() + ", gate " + poort.toShortString() + ")");

		/* Zijn standplek is een vrije vloer met aan alle vier kanten ruimte. */
		TegelVloer vloer = new TegelVloer(helper.getLevel());
		// Fails early when the map tile under the spot is not loaded, because the floor checks
		// would have nothing to read.
		helper.assertTrue(vloer.heeftTegel(plek), "the map tile under Nevel's spot is there");
		// Resolves the block where Nevel actually stands from his configured spot.
		BlockPos staan = NpcVloer.staanPlek(vloer, plek);
		// The standing block must be standable, and afgesloten with limit 20000 must report false.
		helper.assertTrue(NpcVloer.staan(vloer, staan) && !vloer.afgesloten(staan, 20000),
				"Nevel's spot is a free floor under the open sky: " + staan.toShortString()
				+ " (feet " + vloer.naam(staan) + ", below " + vloer.naam(staan.below()) + ")");
		// A landing needs all four neighbours standable; a stair step gives fewer.
		helper.assertTrue(naast(vloer, staan) == 4,
				"a flat landing: you can stand right beside him on all four sides (" + naast(vloer, staan) + "/4)");

		/* Controle: de oude plek aan het strand is een traptrede ver onder de poort. */
		BlockPos strand = Z4WereldPlekken.plek("mysterie_strand");
		// The contrast check runs only when that place is known and its tile is loaded; otherwise
		// it is skipped silently.
		if (strand != null && vloer.heeftTegel(strand)) {
			BlockPos o = NpcVloer.staanPlek(vloer, strand);
			// The beach spot must have fewer than four standable neighbours and lie more than 10
			// blocks above or below the gate.
			helper.assertTrue(naast(vloer, o) < 4 && Math.abs(o.getY() - poort.getY()) > 10,
					"self-check: the old landing step " + o.toShortString()
					+ " is a staircase step far below the gate (" + naast(vloer, o) + "/4 beside it)");
		}
		helper.succeed();
	}

	/** Een klik op Nevel telt de praatstap en zet de marker door naar de volgende NPC. */
	@GuhTest(template = "empty", batch = NEVEL_BATCH, timeoutTicks = 200)
	public static void praatMetNevelTelt(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Questlog.wisAlles(p);
		Z4Haken.vergeet(p);
		Quest q = Quests.van("z4_hq04_mist");
		Questlog.neemAan(p, q);
		/* Eerste twee doelen voltooien: poort en mist. */
		for (int i = 0; i < 2; i++) {
			Quest.Doel d = q.doelen().get(i);
			Questlog.tel(p, d.type(), x -> x == d, d.n());
		}
		// Objective 1 done and objective 2 open is the state just before talking to Nevel.
		helper.assertTrue(Z4Haken.doelKlaar(p, "z4_hq04_mist", 1) && !Z4Haken.doelKlaar(p, "z4_hq04_mist", 2),
				"Luc's state: gate + mist flash done");

		// Marker value 4 is what the message calls the white question mark for a talk step; after
		// the click it must be 0 here and 4 on z4_opvang.
		helper.assertTrue(NpcMarkers.marker(p, "z4_nevel") == 4, "the white ? on Nevel = talk to me for this step");
		// Spawns a guh at (1, 1, 1) relative to the test structure and gives it Nevel's NPC data
		// with stelIn.
		RijkGuh nevel = helper.spawn(NpcRegistry.GUH.get(), new BlockPos(1, 1, 1));
		nevel.stelIn(Npcs.van("z4_nevel"));
		// Calls the quest click path directly, without the entity interaction.
		QuestMotor.klik(p, nevel);
		helper.assertTrue(Z4Haken.doelKlaar(p, "z4_hq04_mist", 2), "one click on Nevel counts the step");
		helper.assertTrue(NpcMarkers.marker(p, "z4_nevel") == 0, "Nevel's ? is gone");
		helper.assertTrue(NpcMarkers.marker(p, "z4_opvang") == 4, "next: Opvangmoeder Zachtje");

		// Clears QuestMotor state and removes the spawned entity before clearing quests, so later
		// tests start without them.
		QuestMotor.vergeet(p);
		nevel.discard();
		Z4Haken.vergeet(p);
		Questlog.wisAlles(p);
		helper.succeed();
	}

	/** Nevel is een MAGER guh; een echte rechtsklik met de hand telt ook de praatstap. */
	@GuhTest(template = "empty", batch = NEVEL_BATCH, timeoutTicks = 200)
	public static void echteKlikOpMagereNevel(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Questlog.wisAlles(p);
		Z4Haken.vergeet(p);
		Quest q = Quests.van("z4_hq04_mist");
		Questlog.neemAan(p, q);
		for (int i = 0; i < 2; i++) {
			Quest.Doel d = q.doelen().get(i);
			Questlog.tel(p, d.type(), x -> x == d, d.n());
		}
		RijkGuh nevel = helper.spawn(NpcRegistry.GUH.get(), new BlockPos(1, 1, 1));
		nevel.stelIn(Npcs.van("z4_nevel"));
		// Self-check that the scenario is the one meant: the MAGER variant is the one whose real
		// click is under test.
		helper.assertTrue(nevel.getVariant() == GuhVariant.MAGER, "self-check: Nevel is a MAGER guh");
		// Goes through the player's normal entity interaction; the hit location is the bounding
		// box centre relative to the entity's position.
		p.interactOn(nevel, InteractionHand.MAIN_HAND, nevel.getBoundingBox().getCenter().subtract(nevel.position()));
		helper.assertTrue(Z4Haken.doelKlaar(p, "z4_hq04_mist", 2),
				"a real right-click on Nevel counts the step (not the Knabbelkelder's hunger line)");
		QuestMotor.vergeet(p);
		nevel.discard();
		Z4Haken.vergeet(p);
		Questlog.wisAlles(p);
		helper.succeed();
	}

	/** Bij elke geladen flessenpost is genoeg vrije vloer binnen vindbereik. */
	@GuhTest(template = "empty", batch = NEVEL_BATCH, timeoutTicks = 600)
	public static void flessenpostIsTeVinden(GameTestHelper helper) {
		TegelVloer vloer = new TegelVloer(helper.getLevel());
		// Spots whose tile is not loaded are skipped, so only loaded bottles are checked.
		for (Map.Entry<String, BlockPos> e : Z4VerhaalPlekken.FLESSENPOST.entrySet()) {
			BlockPos b = e.getValue();
			if (!vloer.heeftTegel(b)) continue;
			int n = 0;
			// Scans a 7 by 7 area, 9 blocks high, around the bottle (441 cells) and counts cells
			// that are standable and not afgesloten with limit 20000.
			for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) for (int dy = -4; dy <= 4; dy++) {
				BlockPos s = b.offset(dx, dy, dz);
				if (NpcVloer.staan(vloer, s) && !vloer.afgesloten(s, 20000)) n++;
			}
			// At least 6 such cells must be found; the message reports the count.
			helper.assertTrue(n >= 6, e.getKey() + " " + b.toShortString() + ": free floor within find range (" + n + " cells, want 6+)");
		}
		helper.succeed();
	}
}
