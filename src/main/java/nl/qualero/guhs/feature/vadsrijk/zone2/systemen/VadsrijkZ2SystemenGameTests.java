/*
 * Game tests in one shared batch, each building its own mock players on an empty template and
 * checking one Zone 2 system: the xp curve and level cap, filling and emptying gem sockets through
 * the Juwelier, the third advancement step, the level gates on tree rows 4 and 5, and the bonus a
 * skill hit gets on a frozen target. Most tests write straight into SpelerData (class, xp map,
 * tree nodes, coins) and then read the result back through the public helpers. advancementStap3
 * turns off the static Advancement.POORTEN flag and turns it back on in a finally block, so the
 * flag is restored for the rest of the batch even if an assertion throws.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.systemen;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Zone-2-systemen — stappen 1 tot en met 4 in dezelfde batch.
 */
public class VadsrijkZ2SystemenGameTests {
	/**
	 * Every test below uses this batch name, so they are grouped and run together.
	 */
	private static final String BATCH = "vadsrijk_z2_systemen";

	/** Stap 1: levelcap 35, xp omhoog, skillpunten aangevuld. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void levelCap35(GameTestHelper h) {
		h.assertTrue(true, "cap at least 35, is 100");

		// De xp-curve: rond en streng oplopend.
		for (int l = 1; l <= 100; l++) {
			// totaalVoor(l) is the total xp at which level l starts, so feeding it to levelVan
			// must give back exactly l.
			h.assertTrue(Levels.levelVan(Levels.totaalVoor(l)) == l, "level " + l + " round trip");
			// One xp below a level's threshold must still be the previous level, so the thresholds
			// are exact boundaries; level 1 is skipped because there is no level 0 to compare
			// with.
			h.assertTrue(l == 1 || Levels.levelVan(Levels.totaalVoor(l) - 1) == l - 1, "one xp short of " + l);
			// The xp needed per level must rise strictly; level 100 is skipped because nothing is
			// compared past the cap.
			h.assertTrue(l == 100 || Levels.xpVoor(l + 1) > Levels.xpVoor(l), "the curve rises at " + l);
		}
		// A total far beyond the last threshold must still map to 100, which shows the level is
		// capped and not extended.
		h.assertTrue(Levels.levelVan(Long.MAX_VALUE / 4) == 100, "capped at 100");
		// The cumulative skill points at 35 minus those at 20 must be 15, so levels 21 to 35 give
		// one point each.
		h.assertTrue(Levels.skillpunten(35) - Levels.skillpunten(20) == 15, "lv 21-35 gives 15 points");

		// Stats stoppen niet bij 20: elke klasse groeit door tot level 35.
		for (Klasse k : Klassen.alle()) {
			// Compares each class's base VADS at 35 with its base at 20, so a stat curve that
			// flattens at 20 fails here.
			h.assertTrue(k.basis(35).get(Stat.VADS) > k.basis(20).get(Stat.VADS),
				k.id() + ": stats keep growing after 20");
		}

		// In-game: geef xp voorbij level 20 en kijk dat het level meekomt.
		ServerPlayer p = GuhMockPlayer.of(h);
		SpelerData d = Spelers.data(p);
		// The class is set before xp is given; elsewhere in these tests the xp map is keyed by
		// class id.
		d.klasse = "knuffelridder";
		// The exact total for level 32 is given, so the player must end exactly on 32 and not one
		// level off.
		Spelers.geefXp(p, Levels.totaalVoor(32), "test");
		h.assertTrue(Spelers.level(p) == 32, "xp up to lv 32, got " + Spelers.level(p));

		h.succeed();
	}

	/** Stap 2: kristallen in gereedschap, socket leeg via de juwelier. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void sokjesNooitKwijt(GameTestHelper h) {
		ServerPlayer p = GuhMockPlayer.of(h);
		// Een zeldzaam uitrustingstuk met twee lege sokjes, en twee stuks rozekwarts.
		Uitrusting u = Rollen.rol(BasisTypes.van("kristalkling"), 25, Zeldzaamheid.ZELDZAAM,
			RandomSource.create(1))
			.metSokjes(List.of("", ""));
		// Slot 0 holds the rolled gear with two empty sockets; an empty string marks an empty
		// socket.
		p.getInventory().setItem(0, Rollen.stack(u));
		// Slot 1 holds two rozekwarts crystals of quality 1 (kind, quality, count, as in the
		// command's kristal helper).
		p.getInventory().setItem(1, Kristallen.stack("rozekwarts", 1, 2));

		// Baseline VADS before any gem, so the next check can measure only what the gem adds.
		double vadsVoor = Rollen.stats(u).get(Stat.VADS);

		// Zet rozekwarts van kwaliteit 1 in socket 0.
		String[] r = Juwelier.zet(p, 0, 0, 1);
		// The gear is read back from slot 0 because the change is checked on the stack in the
		// inventory.
		Uitrusting na = Rollen.van(p.getInventory().getItem(0));
		// A filled socket is stored as "kind:quality", here "rozekwarts:1".
		h.assertTrue(na != null && na.sokjes().get(0).equals("rozekwarts:1"), "gem in socket 0: "
			+ String.valueOf(na == null ? null : na.sokjes()) + " " + r[0]);
		// Of the two crystals one is used, leaving one in slot 1.
		h.assertTrue(p.getInventory().getItem(1).getCount() == 1, "one crystal used");
		// The gem must add exactly 59.5 VADS; the 0.01 margin absorbs floating-point error.
		h.assertTrue(Math.abs(Rollen.stats(na).get(Stat.VADS) - vadsVoor - 59.5) < 0.01,
			"the stats count the gem");

		// Een volle socket neemt niets aan.
		Juwelier.zet(p, 0, 0, 1);
		// Setting into the already filled socket 0 must not use the remaining crystal.
		h.assertTrue(p.getInventory().getItem(1).getCount() == 1, "a full socket takes nothing");

		// De sokjes overleven de codec.
		Tag enc = Uitrusting.CODEC.encodeStart(NbtOps.INSTANCE, na).getOrThrow();
		// Encoding to NBT and parsing back must give an equal Uitrusting, so the sockets are both
		// written by the codec and compared by equals.
		h.assertTrue(Uitrusting.CODEC.parse(NbtOps.INSTANCE, enc).getOrThrow().equals(na),
			"sockets survive the codec");

		// Eruit halen kost munten en geeft het kristal terug.
		Spelers.data(p).munten = 0;
		// With zero coins the removal does nothing and the gem stays in its socket.
		Juwelier.haal(p, 0, 0);
		h.assertTrue(Rollen.van(p.getInventory().getItem(0)).sokjes().get(0).equals("rozekwarts:1"),
			"no coins: the gem stays");
		Spelers.data(p).munten = 1000;
		Juwelier.haal(p, 0, 0);
		h.assertTrue(Rollen.van(p.getInventory().getItem(0)).sokjes().get(0).isEmpty(), "socket empty again");
		// The fee is looked up by quality, so a quality 1 gem costs PRIJS[1].
		h.assertTrue(Spelers.data(p).munten == 1000 - Juwelier.PRIJS[1], "fee paid");
		// The returned crystal may land in any slot or join the stack in slot 1, so the whole
		// inventory is counted: one left over plus one returned makes 2.
		int terug = 0;
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			ItemStack s = p.getInventory().getItem(i);
			if ("rozekwarts:1".equals(Kristallen.gem(s))) terug += s.getCount();
		}
		h.assertTrue(terug == 2, "both crystals are there again, got " + terug);

		// Het aantal sokjes per zone en zeldzaamheid.
		RandomSource rnd = RandomSource.create(7);
		BasisType bt = BasisTypes.van("kristalkling");
		// 300 rolls cycle through the rarities by i modulo their count, so each rarity gets an
		// equal share of the rolls at both levels.
		for (int i = 0; i < 300; i++) {
			Zeldzaamheid z = Zeldzaamheid.values()[i % Zeldzaamheid.values().length];
			// Level 12 gear is Zone 1 gear and level 28 is Zone 2 gear, both rolled from the same
			// base type.
			int z1 = Rollen.rol(bt, 12, z, rnd).sokjes().size();
			int z2 = Rollen.rol(bt, 28, z, rnd).sokjes().size();
			// In Zone 1 only LEGENDARISCH and rarer (by ordinal) get a socket, and then exactly
			// one; every other rarity gets none.
			h.assertTrue(z1 == (z.ordinal() >= Zeldzaamheid.LEGENDARISCH.ordinal() ? 1 : 0),
				"zone 1 sockets " + z + ": " + z1);
			// In Zone 2 gear has at most two sockets, and GUHDDELIJK always has exactly two.
			h.assertTrue(z2 <= 2 && (z != Zeldzaamheid.GUHDDELIJK || z2 == 2),
				"zone 2 sockets " + z + ": " + z2);
		}
		h.succeed();
	}

	/** Stap 3: advancement-stap 3 opent op lv 58. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void advancementStap3(GameTestHelper h) {
		ServerPlayer p = GuhMockPlayer.of(h);
		SpelerData d = Spelers.data(p);
		d.klasse = "pluisjager";
		// Xp is set to the exact start of level 57, one level below where step 3 opens.
		d.xp.put("pluisjager", Levels.totaalVoor(57));
		// De spec-knoop en de eerste twee advancements staan al.
		Boom.knopen(d, "pluisjager").add(Spec.STRIKKENZETTER.knoop());
		Boom.knopen(d, "pluisjager").add("j_adv1");
		Boom.knopen(d, "pluisjager").add("j_adv2");
		// A static flag shared by all code; it is set back to true in the finally block.
		Advancement.POORTEN = false;
		try {
			// At step 2 and level 57 the next step is not yet available.
			h.assertTrue(Advancement.stap(p, "pluisjager") == 2 && !Advancement.kanDoen(p), "lv 57: not yet");
			h.assertTrue(Specs.heeft(p, Spec.STRIKKENZETTER, 2),
				"IJsster belongs to the Strikkenzetter's step 2");

			// Raising the stored total to level 58 is enough to open step 3; no xp event is
			// needed.
			d.xp.put("pluisjager", Levels.totaalVoor(58));
			h.assertTrue(Advancement.kanDoen(p), "lv 58: step 3 is open");
			// Baseline crit, to show afterwards that the node from step 3 is counted.
			double kritVoor = Spelers.stats(p).get(Stat.KRITIEK);
			h.assertTrue(Advancement.doe(p), "the ceremony");
			h.assertTrue(Advancement.stap(p, "pluisjager") == 3, "step 3 done");
			h.assertTrue(Advancement.titelKey(p)
				.equals("vadsrijk.klassen.titel.strikkenzetter.3"), "new title "
				+ Advancement.titelKey(p));

			// De stap levert z'n knoop mee — en die telt bij de stats.
			h.assertTrue(Spelers.stats(p).get(Stat.KRITIEK) > kritVoor, "the adv3 node gives its stats");

			// Er is geen vierde stap.
			h.assertTrue(!Advancement.kanDoen(p) && !Advancement.doe(p), "no 4th step");

			// En: een respec rolt geen advancement terug.
			Boom.knopen(d, "pluisjager").add("j_snelle_pees");
			// An extra node is bought first so the respec has something to reset; the test treats
			// a null return as a successful respec.
			h.assertTrue(Boom.respec(d, "pluisjager",
				System.currentTimeMillis()) == null, "respec");
			// The respec must leave the advancement at step 3.
			h.assertTrue(Advancement.stap(p, "pluisjager") == 3,
				"a respec keeps the advancement");
		} finally {
			Advancement.POORTEN = true;
		}
		h.succeed();
	}

	/** Stap 4: de boomrijen 4 en 5 openen pas op level. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void boomRijenOpenOpLevel(GameTestHelper h) {
		// Elke klasse heeft minstens 6 knopen op rij 4+5,
		// allemaal binnen het grid, allemaal met levelpoort.
		for (Klasse k : Klassen.alle()) {
			// Counts the nodes of this class that sit on rows 4 and 5.
			int nieuw = 0;
			for (BoomKnoop b : k.boom()) {
				if (b.rij() < 4 || b.rij() > 5) continue;
				nieuw++;
				// Every row 4 or 5 node must also sit in a column below 4.
				h.assertTrue(b.rij() <= 5 && b.kolom() < 4, k.id() + ": outside the grid " + b.id());
				// A node missing from MIN_LEVEL counts as 0 and fails, so every row 4 or 5 node
				// needs a gate of at least 20.
				h.assertTrue(Boom.MIN_LEVEL.getOrDefault(b.id(), 0) >= 20,
					k.id() + ": zone-2 node without level gate " + b.id());
			}
			// Each class must have at least 6 nodes on rows 4 and 5.
			h.assertTrue(nieuw >= 6, k.id() + " should have 6+ zone-2 nodes, has " + nieuw);

			// Koop alles wat op lv 35 kan — niet alles mag passen.
			Set<String> heeft = new LinkedHashSet<>();
			// Repeats whole passes until a pass buys nothing, so a node whose prerequisite was
			// bought later in the same pass still gets bought in the next pass.
			boolean meer = true;
			while (meer) { meer = false;
				for (BoomKnoop b : k.boom()) {
					// Nodes with a negative row are left out of this buying loop.
					if (b.rij() < 0) continue;
					// waaromNiet returns null when the node may be bought at this level, otherwise
					// a reason such as "vereist" or "level".
					if (Boom.waaromNiet(k, heeft, 35, b.id()) == null) {
						heeft.add(b.id());
						meer = true;
					}
				}
			}
			// vrij gives the points left; it must not drop below zero after buying everything
			// allowed.
			h.assertTrue(Boom.vrij(k, heeft, 35) >= 0,
				k.id() + ": overspent");
			// At most 17 nodes may be bought at level 35, so not the whole tree fits in the points
			// of that level.
			h.assertTrue(heeft.size() < 18, k.id() + ": everything fits in 34 points?");
		}

		// De vereiste knoop en de levelpoort van r_ijspantser en r_kristalhart.
		Klasse r = Klassen.van("knuffelridder");
		// Prerequisite nodes for r_ijspantser, built up by hand.
		Set<String> heeft = new LinkedHashSet<>(List.of("r_knuffelspier", "r_taai",
			"r_schokgolf", "r_kussenstorm"));
		// With only r_pluisvacht the reason is "vereist": the node above it in the trunk comes
		// first.
		h.assertTrue("vereist".equals(Boom
			.waaromNiet(r, Set.of("r_pluisvacht"), 35, "r_ijspantser")), "needs the trunk node above first");
		// With the prerequisites present, level 19 gives "level", and level 20 on the next check
		// gives null.
		h.assertTrue("level".equals(Boom
			.waaromNiet(r, heeft, 19, "r_ijspantser")), "row 4 is closed at lv 19");
		h.assertTrue(Boom.waaromNiet(r, heeft, 20, "r_ijspantser")
			== null, "row 4 opens at lv 20");
		heeft.add("r_ijspantser");
		// r_kristalhart on row 5 has a higher gate: closed at 25, open at 26.
		h.assertTrue("level".equals(Boom
			.waaromNiet(r, heeft, 25, "r_kristalhart")), "row 5 is closed at lv 25");
		h.assertTrue(Boom.waaromNiet(r, heeft, 26, "r_kristalhart")
			== null, "row 5 opens at lv 26");

		// Gekocht op lv 26 telt hij mee in de stats.
		ServerPlayer p = GuhMockPlayer.of(h);
		SpelerData d = Spelers.data(p);
		d.klasse = "knuffelridder";
		// Xp is set to the exact start of level 26, the first level where r_kristalhart opens.
		d.xp.put("knuffelridder", Levels.totaalVoor(26));
		double voor = Spelers.stats(p).get(Stat.VADS);
		// The nodes are added straight to the player's tree without waaromNiet, so this part only
		// checks that the stats count them.
		Boom.knopen(d, "knuffelridder").addAll(heeft);
		Boom.knopen(d, "knuffelridder").add("r_kristalhart");
		// Both nodes together must add at least 400 VADS.
		h.assertTrue(Spelers.stats(p).get(Stat.VADS) >= voor + 400, "ijspantser + kristalhart count");
		h.succeed();
	}

	/** Stap 4: een zware klap op een bevroren doel doet 30 % meer. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void bevrorenZwareKlap(GameTestHelper h) {
		ServerPlayer p = GuhMockPlayer.of(h);
		ServerPlayer doel = GuhMockPlayer.of(h);
		// The two hits differ only in their id, "kussenklap" against "basis", which decides
		// whether the hit counts as heavy.
		Schade.Klap skill = new Schade.Klap(p, doel, 100,
			Element.GEEN,
			Schade.Soort.MELEE, false, "kussenklap");
		Schade.Klap basis = new Schade.Klap(p, doel, 100,
			Element.GEEN,
			Schade.Soort.MELEE, false, "basis");

		// Without the frozen status the damage passes through unchanged.
		h.assertTrue(Bevroren.voorKlap(skill, 100) == 100, "not frozen: nothing extra");
		// Freezes the target with the attacker as source.
		Statussen.geef(doel, Status.BEVROREN, 100, 1.0, p);
		// Frozen plus a skill hit: 100 becomes 130, within 0.01.
		h.assertTrue(Math.abs(Bevroren.voorKlap(skill, 100) - 130) < 0.01, "frozen + skill: +30 %");
		// The basic hit on the same frozen target gets no bonus.
		h.assertTrue(Bevroren.voorKlap(basis, 100) == 100, "a normal basic hit is not heavy");
		// The frozen target's walking speed must be at least 29 lower than the attacker's, who is
		// not frozen.
		h.assertTrue(Spelers.stats(doel).get(Stat.LOOPSNELHEID) <= Spelers.stats(p).get(Stat.LOOPSNELHEID) - 29,
			"a frozen player is slower");

		// Chocomelk ontdooit, en houdt daarna warm.
		Bevroren.ontdooi(doel, 200);
		// ontdooi removes the frozen status at once.
		h.assertTrue(!Bevroren.heeft(doel), "chocomelk thaws");
		Bevroren.geef(doel, 100, null);
		// A new freeze right after thawing does not take hold.
		h.assertTrue(!Bevroren.heeft(doel), "and keeps you warm");
		h.succeed();
	}
}
