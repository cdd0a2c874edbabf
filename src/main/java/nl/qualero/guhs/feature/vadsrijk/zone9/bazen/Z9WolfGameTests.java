/*
 * Game tests for the zone 9 wolf boss (GroteBozeWolf). One test only checks registrations: the
 * arena, the boss book row, translation keys, the named drops and the loot table. Most of the
 * others follow one pattern. They lay a stone floor in the empty template and, if needed, force
 * the nearby chunks to stay loaded. They add mock players at level 82 with a full Vads pool, then
 * spawn the boss with a test filter limited to those players. Each then schedules checks at fixed
 * ticks with runAfterDelay, calling boss methods directly to jump to phases, attacks and targets
 * instead of waiting for its own timers.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.bazen;

import com.mojang.logging.LogUtils;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Vast;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class Z9WolfGameTests {
	/**
	 * Base batch name; every test after the first adds a suffix, so each phase runs in its own
	 * batch.
	 */
	private static final String BATCH = "z9_wolf";
	private static final int WARM = 40;

	/**
	 * Sets the level before the pool, so maxVads returns the maximum for level 82 and the player
	 * starts full.
	 */
	private static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(creatief ? GameType.CREATIVE : GameType.SURVIVAL);
		p.snapTo(waar.x, waar.y, waar.z);
		Spelers.zetLevel(p, 82);
		Spelers.data(p).vads = Spelers.maxVads(p);
		return p;
	}

	/**
	 * Lays a (2r+1) by (2r+1) square of stone bricks on the template's relative layer y=1, centred
	 * on (1,1,1); r=16 gives 33x33. It then clears the six layers above, so leftover blocks cannot
	 * block movement. Flag 2 sends the change to clients without neighbour updates.
	 */
	private static void vloer(GameTestHelper helper, int r) {
		var sl = helper.getLevel();
		BlockPos m = helper.absolutePos(new BlockPos(1, 1, 1));
		for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
			sl.setBlock(m.offset(x, 0, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
			for (int y = 1; y < 7; y++) {
				// Only non-air blocks are replaced, which saves a block update for every cell that
				// is already empty.
				if (!sl.getBlockState(m.offset(x, y, z)).isAir()) sl.setBlock(m.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
			}
		}
	}

	/**
	 * Forces or releases a 5x5 block of chunks around the test centre, so the boss and its targets
	 * keep ticking when they move away. Shifting right by 4 turns a block coordinate into a chunk
	 * coordinate, e.g. x=37 gives chunk 2.
	 */
	private static void chunks(GameTestHelper helper, boolean aan) {
		BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
		for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
			helper.getLevel().setChunkForced((c.getX() >> 4) + x, (c.getZ() >> 4) + z, aan);
		}
	}

	/**
	 * Relative (1,2,1) is the block just above the floor that vloer lays, so this point stands on
	 * the floor in the middle of the field.
	 */
	private static Vec3 midden(GameTestHelper helper) {
		return Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
	}

	/**
	 * Each step runs before addFreshEntity, so the boss enters the world already at level 82 with
	 * its home at c. The test filter is a predicate that accepts only the players passed in.
	 */
	public static GroteBozeWolf zet(ServerLevel sl, Vec3 c, ServerPlayer... mee) {
		GroteBozeWolf b = Z9BazenRegistry.WOLF.get().create(sl, EntitySpawnReason.COMMAND);
		b.snapTo(c.x, c.y, c.z, 0, 0);
		b.stelIn(82, null, false, Set.of());
		b.zetThuis(c);
		b.testFilter = q -> java.util.List.of(mee).contains(q);
		sl.addFreshEntity(b);
		return b;
	}

	// ==================== gegevens ====================

	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 60)
	public static void gegevens(GameTestHelper helper) {
		// Failures are collected in a list and reported together, so one run shows every missing
		// piece.
		Language t = Language.getInstance();
		java.util.List<String> fout = new java.util.ArrayList<>();
		Arena a = Arenas.van("z9bazen:wolf");
		// The arena must exist and have a translated title. The block centre of its door must lie
		// outside it. If any of these fails, the rim and spawn checks are skipped and one combined
		// failure is recorded.
		if (a != null && t.has(a.titelKey()) && !a.binnen(a.deur().getX() + 0.5, a.deur().getY(), a.deur().getZ() + 0.5)) {
			for (String o : Arenas.ids()) {
				if (!o.equals(a.id()) && Arenas.van(o).overlapt(a)) fout.add("overlaps " + o);
			}
			// Samples the arena rim every 10 degrees, 36 points, measured from the block centre.
			// For example, h=0 gives x = centre x + 0.5 + radius and z = centre z + 0.5.
			for (int h = 0; h < 360; h += 10) {
				double x = a.centrum().getX() + 0.5 + Math.cos(Math.toRadians(h)) * a.straal();
				double z = a.centrum().getZ() + 0.5 + Math.sin(Math.toRadians(h)) * a.straal();
				if (!Z9WereldPlekken.veilig(x, z)) fout.add("not safe at " + (int) x + "," + (int) z);
			}
			// Fails when none of the VERBODEN predicates holds at the arena centre.
			if (Spawners.VERBODEN.stream().noneMatch(v -> v.test(helper.getLevel(), a.centrum()))) fout.add("spawns in the arena");
			// This fixed world point must lie outside the arena.
			if (a.binnen(5779.5, 102, -1240.5)) fout.add("the cross of the niesbaan is in the arena");
		} else {
			fout.add("arena (known, named, the wake-up spot outside it)");
		}
		if (Bazenboek.alle().stream().noneMatch(b -> b.id.equals("z9_wolf"))) fout.add("boss book row");
		if (!Z9Ids.MELDINGEN.contains("wolf")) fout.add("meld");
		// Each named drop needs a base type and must be registered as named in zone 9. It also
		// needs loot, effect and item translation keys; one failure entry is recorded per type.
		for (Z9BazenLoot.Benoemd b : Z9BazenLoot.BENOEMD) {
			if (BasisTypes.van(b.type()) == null || !ZonePools.benoemd(b.type())
					|| ZonePools.zoneVan(b.type()) != 9
					|| !t.has("vadsrijk.loot." + b.type())
					|| !t.has("vadsrijk.bazen.effect." + b.type())
					|| !t.has("item.guhs." + b.item().getId().getPath())) fout.add("named " + b.type());
		}
		// Besides existing, the table must hold at least 12 rules.
		if (LootTabellen.van("z9bazen:wolf") == null || LootTabellen.van("z9bazen:wolf").regels().size() < 12) fout.add("table");
		String k = "vadsrijk.z9bazen.";
		// Each short key is prefixed with k before the lookup.
		for (String s : java.util.List.of("baas.wolf", "baas.wolf.onder", "tip.baas_wolf", "tip.baas_wolf.titel",
				"immuun.wolf", "slaapt", "wolf.op.1", "wolf.op.2", "wolf.mjam.0", "wolf.mjam.1", "wolf.mjam.2",
				"wolf.mjam.kaart", "wolf.mjam.kaart.onder", "wolf.fase2", "wolf.fase2.onder", "wolf.fase3",
				"wolf.fase3.onder", "wolf.slaap.kaart", "wolf.slaap.kaart.onder", "wolf.wakker.kaart",
				"wolf.wakker.kaart.onder", "wolf.zakdoek.goed", "wolf.zakdoek.goed.onder",
				"wolf.tsjie.1", "wolf.tsjie.2", "wolf.tsjie.3", "wolf.muts", "wolf.blij.1", "wolf.blij.2",
				"wolf.klaar", "wolf.weg")) {
			if (!t.has(k + s)) fout.add("text " + s);
		}
		// The tangle texts use the zone 3 key namespace, because being stuck is handled by Z3Vast.
		for (String s : java.util.List.of("z9_kluwen", "z9_knuffel")) {
			if (!t.has("vadsrijk.z3bazen.vast." + s)) fout.add("text vast " + s);
		}
		helper.assertTrue(fout.isEmpty(), fout.toString());
		helper.succeed();
	}

	// ==================== fase 1 ====================

	@GuhTest(template = "empty", batch = BATCH + "_fase1", timeoutTicks = 420)
	public static void blazer(GameTestHelper helper) {
		// A creative player starts 4 blocks south of the centre. The asserts follow one timeline:
		// waiting, a sneeze, roof pieces, an interrupted sneeze, then a roof piece near him.
		var sl = helper.getLevel();
		vloer(helper, 16);
		chunks(helper, true);
		Vec3 c = midden(helper);
		ServerPlayer p = speler(helper, c.add(0, 0, 4), true);
		GroteBozeWolf w = zet(sl, c, p);

		helper.runAfterDelay(8, () -> {
			// zit te snuffelen: slaan doet niets, aantikken maakt hem wakker
			helper.assertTrue(!w.wakker() && w.houding() == 0 && !w.magIntro(p) && w.kleed() == 0,
					"he sits there sniffing");
			// Snapshot of the pool, to prove the 5000 hit changed nothing before he was woken.
			double voor = w.vads();
			w.krijgSchade(5000, p);
			helper.assertTrue(w.vads() == voor, "hitting him while he waits does nothing");
			w.mobInteract(p, InteractionHand.MAIN_HAND);
			helper.assertTrue(w.wakker() && w.houding() == 1, "tapped");
			// The sneeze starts right after waking, so it is checked at tick 60.
			w.nies(sl, p);
		});
		helper.runAfterDelay(60, () -> {
			helper.assertTrue(w.geniesd == 1 && w.onderbroken == 0, "sneezed");
			// Either the player still moves faster than 0.3 blocks per tick, or has been pushed
			// more than 5 blocks from the centre (they started at 4).
			helper.assertTrue(p.getDeltaMovement().horizontalDistance() > 0.3
					|| p.position().distanceTo(c) > 5.0, "blown away");
		});
		helper.runAfterDelay(100, () -> {
			// het dak ligt in drie verschillende stukken
			java.util.List<Z3Doel> dak = w.doelen(Z9BazenRegistry.DAKSTUK.get());
			helper.assertTrue(dak.size() == 3 && dak.stream().map(Z3Doel::stand).distinct().count() == 3,
					"three different pieces of roof: " + dak.size());
			// Moves the player 11 blocks east so they are far from him while picking up.
			p.snapTo(c.x + 11, c.y, c.z);
			w.doelGebruikt(dak.get(0), p);
			helper.assertTrue(w.draagt(p) && w.doelen(Z9BazenRegistry.DAKSTUK.get()).size() == 2, "picked one up");
			// A second pick-up while already carrying one must leave the count at 2.
			w.doelGebruikt(dak.get(1), p);
			helper.assertTrue(w.doelen(Z9BazenRegistry.DAKSTUK.get()).size() == 2, "one at a time");
			// Starts a new sneeze so that the tap at tick 112 lands during its wind-up.
			w.nies(sl, p);
		});
		helper.runAfterDelay(112, () -> {
			// een stuk dak in zijn muil tijdens het HAAA: de nies gaat niet door
			w.mobInteract(p, InteractionHand.MAIN_HAND);
			helper.assertTrue(w.gehapt == 1 && w.onderbroken == 1 && !w.draagt(p),
					"into his mouth during the HAAA: the sneeze is off");
		});
		// Fifty ticks after the interruption, the sneeze has still not fired.
		helper.runAfterDelay(162, () -> {
			helper.assertFalse(w.niest(), "he did not sneeze");
			w.stamp(sl);
		});
		helper.runAfterDelay(290, () -> {
			// Lays a piece 4 blocks east and puts the player on it. The assert at tick 400 expects
			// it to go in by itself, because he is close.
			w.legDak(sl, 1, c.add(4, 0, 0));
			p.snapTo(c.x + 4, c.y, c.z);
			w.doelGebruikt(w.doelen(Z9BazenRegistry.DAKSTUK.get()).get(0), p);
		});
		helper.runAfterDelay(400, () -> {
			// vlakbij gaat het er vanzelf in
			helper.assertTrue(w.gehapt >= 2, "near him it goes in by itself: " + w.gehapt);
			// After discard, no live roof piece may be left within 30 blocks of the player.
			w.discard();
			helper.assertTrue(sl.getEntitiesOfClass(Z3Doel.class, p.getBoundingBox().inflate(30),
					d -> d.getType() == Z9BazenRegistry.DAKSTUK.get() && !d.isRemoved()).isEmpty(),
					"everything goes with him");
			helper.succeed();
		});
	}

	// ==================== fase 2: oma ====================

	@GuhTest(template = "empty", batch = BATCH + "_fase2", timeoutTicks = 700)
	public static void oma(GameTestHelper helper) {
		// Player q is a second filtered player who later pulls p loose from the ball of wool.
		var sl = helper.getLevel();
		vloer(helper, 16);
		chunks(helper, true);
		Vec3 c = midden(helper);
		ServerPlayer p = speler(helper, c.add(0, 0, 5), true);
		ServerPlayer q = speler(helper, c.add(3, 0, 5), true);
		GroteBozeWolf w = zet(sl, c, p, q);

		helper.runAfterDelay(40, () -> {
			w.maakWakker(p);
			// één reuzenklap start alleen de volgende fase
			w.krijgSchade(w.maxVads() * 2, p);
			helper.assertTrue(w.fase() == 2 && !w.geplofd() && w.verkleedtZich(),
					"one enormous hit only starts the next phase: " + w.fase());
			// en hij is onaantastbaar terwijl hij zich verkleedt
			double na = w.vads();
			w.krijgSchade(5000, p);
			helper.assertTrue(w.vads() == na, "untouchable while he changes");
		});
		helper.runAfterDelay(90, () -> {
			helper.assertTrue(w.houding() == 2 && w.isInvisible(), "behind a house: " + w.houding());
		});
		// Tick 170 is after the disguise: he is back as grandma (kleed 1), visible and upright.
		helper.runAfterDelay(170, () -> {
			helper.assertTrue(w.kleed() == 1 && w.houding() == 1 && !w.isInvisible() && !w.verkleedtZich(),
					"grandma: " + w.kleed() + " " + w.houding());
			helper.assertTrue(w.position().distanceTo(c) < 16, "back on the field");
			// strikken: vast in een kluwen
			w.brei(sl);
			w.strik(sl, p);
			helper.assertTrue(Z3Vast.vast(p) && w.doelen(Z9BazenRegistry.KLUWEN.get()).size() == 1, "tangled up");
			Z3Doel kluwen = w.doelen(Z9BazenRegistry.KLUWEN.get()).get(0);
			w.doelGebruikt(kluwen, p);
			// zelf lukt het niet met één klik, een vriend trekt je los
			helper.assertTrue(Z3Vast.vast(p), "not by yourself with one click");
			w.doelGebruikt(kluwen, q);
			helper.assertFalse(Z3Vast.vast(p), "a friend pulls you loose");
		});
		helper.runAfterDelay(200, () -> {
			helper.assertTrue(w.doelen(Z9BazenRegistry.KLUWEN.get()).isEmpty(), "the ball is gone");
			// een klap die al onderweg was telt niet
			w.dutje(sl);
			Schade.doe(new Schade.Klap(p, w, 50, Element.GEEN, Schade.Soort.MELEE, false, "test"));
			helper.assertTrue(w.dut() && w.knuffels == 0, "a hit that was on its way does not count");
		});
		helper.runAfterDelay(220, () -> {
			// een status die nog tikt telt niet
			Schade.doe(new Schade.Klap(p, w, 50, Element.GEEN, Schade.Soort.MAGIE, false, "status"));
			helper.assertTrue(w.knuffels == 0, "a status that is still ticking does not count");
			// een echte klap op slapende oma = een knuffel, en zij houdt je vast
			Schade.doe(new Schade.Klap(p, w, 50, Element.GEEN, Schade.Soort.MELEE, false, "test"));
			helper.assertTrue(w.knuffels == 1 && !w.dut() && Z3Vast.vast(p),
					"hitting a sleeping grandma = a hug: " + w.knuffels);
		});
		// Fifty-five ticks after the hug, p must be free again. A new nap then starts with nobody
		// hitting her.
		helper.runAfterDelay(275, () -> {
			helper.assertFalse(Z3Vast.vast(p), "two counts, then you are free");
			w.dutje(sl);
		});
		// At tick 390, 132 ticks after the nap, she has woken with a start exactly once.
		helper.runAfterDelay(390, () -> {
			// niemand sloeg haar: ze schrikt wakker en krijgt meer schade
			helper.assertTrue(w.geschrokken == 1 && !w.dut() && w.houding() == 1,
					"nobody hit her: she wakes up with a start");
			double voor = w.vads();
			w.krijgSchade(1000, p);
			// A 1000 hit must remove more than 1300 Vads, so after the start she takes over 1.3
			// times the damage.
			helper.assertTrue(voor - w.vads() > 1300, "... and takes more: " + (voor - w.vads()));
			w.discard();
			chunks(helper, false);
			helper.succeed();
		});
	}

	// ==================== fase 3 ====================

	@GuhTest(template = "empty", batch = BATCH + "_fase3", timeoutTicks = 620)
	public static void uitgeblazen(GameTestHelper helper) {
		var sl = helper.getLevel();
		vloer(helper, 16);
		chunks(helper, true);
		Vec3 c = midden(helper);
		// A survival player is used, so the hanky blows can really hurt them.
		ServerPlayer p = speler(helper, c.add(0, 0, 5), false);
		GroteBozeWolf w = zet(sl, c, p);

		helper.runAfterDelay(40, () -> {
			w.maakWakker(p);
			// The first full hit starts phase 2. The second comes at tick 170, after the disguise,
			// and moves him to phase 3.
			w.krijgSchade(w.maxVads(), p);
		});
		helper.runAfterDelay(170, () -> {
			w.krijgSchade(w.maxVads(), p);
			helper.assertTrue(w.fase() == 3 && w.kleed() == 2 && !w.geplofd(),
					"blown out: " + w.fase() + " " + w.kleed());
			w.zakdoek(sl);
			helper.assertTrue(w.doelen(Z9BazenRegistry.ZAKDOEK.get()).size() == 1, "a hanky");
		});
		// de speler staat steeds op de plek van de zakdoek
		for (int t = 10; t < 120; t += 5) {
			helper.runAfterDelay(170 + t, () -> {
				Vec3 z = w.zakdoekPlek();
				p.snapTo(z.x, z.y, z.z);
				Spelers.data(p).vads = Spelers.maxVads(p);
			});
		}
		helper.runAfterDelay(295, () -> {
			helper.assertTrue(w.gesnoten >= 1 && w.doelen(Z9BazenRegistry.ZAKDOEK.get()).size() <= 1,
					"TOEOEOET: " + w.gesnoten);
			// A third full hit does not kill him. He ends cheered up (houding 4, kleed 3) and
			// still alive.
			w.krijgSchade(w.maxVads(), p);
			helper.assertTrue(w.geplofd() && w.houding() == 4 && w.kleed() == 3 && w.isAlive(),
					"cheered up, sitting with his scarf");
			helper.assertTrue(w.doelen(Z9BazenRegistry.ZAKDOEK.get()).isEmpty(), "everything tidied");
		});
		// hij blijft nog even zitten
		helper.runAfterDelay(350, () -> {
			// Fifty-five ticks later he must still be there.
			helper.assertFalse(w.isRemoved(), "he stays sitting for a while");
			w.discard();
			chunks(helper, false);
			helper.succeed();
		});
	}

	// ==================== leeg en dan weg ====================

	@GuhTest(template = "empty", batch = BATCH + "_wipe", timeoutTicks = 760)
	public static void wipe(GameTestHelper helper) {
		// No chunks are forced here; everything happens at tick 0, before the players leave.
		var sl = helper.getLevel();
		vloer(helper, 8);
		Vec3 c = midden(helper);
		ServerPlayer p = speler(helper, c.add(0, 0, 4), true);
		GroteBozeWolf w = zet(sl, c, p);

		w.maakWakker(p);
		w.krijgSchade(1000, p);
		w.legDak(sl, 0, c.add(3, 0, 0));
		// After damage he counts as in a fight and must not be saved.
		helper.assertTrue(w.vads() < w.maxVads() && !w.shouldBeSaved(), "in a fight, never saved");
		// The list is taken now, so the removal of these same pieces can be checked later.
		java.util.List<Z3Doel> dak = w.doelen(Z9BazenRegistry.DAKSTUK.get());
		// Sends every player within 64 blocks, the mock player too, 400 blocks east, which empties
		// the arena.
		for (ServerPlayer q : sl.players()) {
			if (q.position().distanceTo(c) < 64) q.snapTo(c.x + 400, c.y, c.z);
		}
		// Tick 720 is 36 seconds, more than the 30 seconds named in the assert, and within the 760
		// tick timeout.
		helper.runAfterDelay(720, () -> {
			helper.assertTrue(w.isRemoved() && dak.stream().allMatch(d -> d.isRemoved()),
					"empty for 30 s: gone, with everything it brought");
			helper.succeed();
		});
	}

	// ==================== kist, sleutel en bazen-xp ====================

	@GuhTest(template = "empty", batch = BATCH + "_buit", timeoutTicks = 60)
	public static void buitEnXp(GameTestHelper helper) {
		var sl = helper.getLevel();
		Vec3 c = midden(helper);
		ServerPlayer p = speler(helper, c, false);
		// The true flag asks for the first-kill chest. It must hold a piece whose type starts with
		// z9baas_, the trophy and coins, and all gear must be bound.
		LootTabel.Resultaat r = Z9BazenLoot.kist(p, 82, true, sl.getRandom());
		boolean legendarisch = false;
		for (ItemStack s : r.items()) {
			Uitrusting u = Rollen.van(s);
			legendarisch |= u != null && u.type().startsWith("z9baas_");
			helper.assertTrue(u == null || u.gebonden(), "gear from a chest is bound");
		}
		helper.assertTrue(legendarisch && r.items().stream().anyMatch(s -> s.is(Z9BazenLoot.TROFEE.get()))
				&& r.munten() > 0, "the first kill's named Legendary + trophy + coins");
		// elke kist heeft een zone-9-stuk
		int vast = 0;
		// Twenty later chests must each hold at least one zone 9 piece, so the count must reach
		// exactly 20.
		for (int i = 0; i < 20; i++) {
			vast += Z9BazenLoot.kist(p, 82, false, sl.getRandom()).items().stream()
					.anyMatch(s -> Rollen.van(s) != null && ZonePools.zoneVan(Rollen.van(s).type()) == 9) ? 1 : 0;
		}
		helper.assertTrue(vast == 20, "every chest has a zone-9 piece: " + vast);

		GroteBozeWolf w = zet(sl, c.add(0, 0, 3), p);
		// de xp-pauze van deze baas wissen
		Spelers.data(p).extra("baas_xp").remove(w.killSleutelVoorBuit());
		// Integer maths truncates 35/100 of the level 82 reward; for example, 1000 gives 350. The
		// tolerance of 2 covers rounding in xp().
		int basis = Levels.beloningXp(82) * 35 / 100;
		helper.assertTrue(Math.abs(w.xp() - basis) <= 2, "0.35 of the base: " + w.xp() + " / " + basis);
		helper.assertTrue(w.baasXp(true) > w.baasXp(false), "first kill more than later ones");
		w.geefBaasXp(p, true);
		// A second grant straight after the first one must return 0.
		helper.assertTrue(w.geefBaasXp(p, false) == 0, "the xp pause of the same boss");
		helper.assertTrue(w.baasZone() == 9, "zone 9");
		w.discard();
		helper.succeed();
	}

	// ==================== de enrage-norm ====================

	@GuhTest(template = "empty", batch = BATCH + "_duur", timeoutTicks = 60)
	public static void duur(GameTestHelper helper) {
		// The boss is created and set up but never added to the world; only its numbers are read.
		GroteBozeWolf b = Z9BazenRegistry.WOLF.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
		b.stelIn(82, null, false, Set.of());
		double v = b.maxVads();
		// Logs the pool and the seconds it takes at two damage-per-second levels. enrageTijd is in
		// ticks, so dividing by 20 gives seconds.
		LogUtils.getLogger().info(String.format(java.util.Locale.ROOT,
				"Z9-WOLF lv %d: %.0f Vads, T (3900 dps) %.0f s, M (1570 dps) %.0f s, enrage %d s",
				82, v, v / 3900, v / 1570, b.enrageTijd() / 20));
		// For example, a pool of 200000 takes about 127 s at 1570 per second and about 51 s at
		// 3900 per second.
		helper.assertTrue(v / 1570 < b.enrageTijd() / 20.0, "a weak solo player is done before the enrage (" + v / 1570 + " s)");
		helper.assertTrue(v / 3900 > 40, "not over in seconds");
		b.discard();
		helper.succeed();
	}

}
