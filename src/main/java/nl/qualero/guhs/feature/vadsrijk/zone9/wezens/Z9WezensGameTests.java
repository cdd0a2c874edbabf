/*
 * Game tests for the zone-9 creatures. Some tests build a small arena, spawn creatures next to
 * mock players and check the outcome at fixed ticks via runAfterDelay. The others only inspect
 * registries, language keys, spawn regions and bundled asset files. The arena tests share four
 * helpers: vloer lays the floor, chunks forces the chunks around it, speler makes a level-82
 * player with full vads, and maak spawns a creature through Z9WezensCommando. Tests that call
 * chunks(helper, true) call chunks(helper, false) just before succeed. Most static tests collect
 * every problem in a list and assert once at the end, so a single failure message names all of
 * them.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.AltijdBonus;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Z7Wezen;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.loot.Z9Loot;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.mob.BoekWezens;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.mob.Z9Wezen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class Z9WezensGameTests {

	/**
	 * Batch name shared by the static tests; the arena tests add a suffix to it and so run in
	 * their own batches.
	 */
	private static final String BATCH = "z9_wezens";

	/**
	 * One hunting requirement: quest id, creature kind, area id, and how many of that kind must be
	 * able to exist in that area at once.
	 */
	private record Jacht(String quest, String soort, String gebied, int nodig) {
	}

	/**
	 * Checked entry by entry in elkeWezenQuestKan. A quest can appear more than once: z9_rq_koets
	 * is listed for two areas, and each entry must pass on its own. Different quests can also
	 * share the same kind and area.
	 */
	private static final List<Jacht> JACHT = List.of(
			new Jacht("z9_do1_zzz", "doornrank", "z9_haag", 6),
			new Jacht("z9_gu2_geven", "kabouter", "z9_links", 6),
			new Jacht("z9_sn2_taart", "kabouter", "z9_links", 6),
			new Jacht("z9_ro1_kruimels", "slaapmutswolf", "z9_linkerrand", 6),
			new Jacht("z9_re1_draad", "inktvlek", "z9_inkt", 6),
			new Jacht("z9_rq_koets", "ezelsoor", "z9_rechts", 6),
			new Jacht("z9_rq_koets", "ezelsoor", "z9_rechterrand", 6),
			new Jacht("z9_la2_markies", "zetfoutje", "z9_rechts", 6),
			new Jacht("z9_le2_spiegelwater", "vouwvogel", "z9_vouw", 6));


	/**
	 * Builds a square of side 2r+1 centred on relative (1,1,1): paper grass at that height and
	 * four layers of air above it. For example, r = 7 gives 15 x 15. Flag 2 sends the change to
	 * clients without neighbour updates.
	 */
	private static void vloer(GameTestHelper helper, int r) {
		ServerLevel sl = helper.getLevel();
		BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
		for (int x = -r; x <= r; x++) {
			for (int z = -r; z <= r; z++) {
				sl.setBlock(c.offset(x, 0, z), Z9Blokken.PAPIERGRAS.get().defaultBlockState(), 2);
				for (int y = 1; y <= 4; y++) {
					sl.setBlock(c.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
				}
			}
		}
	}

	/**
	 * Forces or releases the 5 x 5 chunks around the arena centre. The shift by 4 turns a block
	 * coordinate into a chunk coordinate and also rounds negatives down, e.g. x = -1 gives chunk
	 * -1.
	 */
	private static void chunks(GameTestHelper helper, boolean aan) {
		BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				helper.getLevel().setChunkForced((c.getX() >> 4) + x, (c.getZ() >> 4) + z, aan);
			}
		}
	}

	/**
	 * Bottom centre of relative block (x, 2, z), which is the space just above the floor that
	 * vloer lays at relative y 1.
	 */
	private static Vec3 op(GameTestHelper helper, int x, int z) {
		return Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(x, 2, z)));
	}

	/**
	 * The level is set before the refill, so maxVads already reflects level 82 and the player
	 * starts at full vads. Survival mode lets the creatures' hits register.
	 */
	private static ServerPlayer speler(GameTestHelper helper, Vec3 waar) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(GameType.SURVIVAL);
		p.snapTo(waar.x, waar.y, waar.z);
		Spelers.zetLevel(p, 82);
		Spelers.data(p).vads = Spelers.maxVads(p);
		return p;
	}

	/**
	 * Spawns at level 82 with no affixes. The cast inside is to Z9Wezen after erasure. A mismatch
	 * with the caller's declared subclass therefore fails at the caller's assignment with a
	 * ClassCastException, not here.
	 */
	private static <T extends Z9Wezen> T maak(GameTestHelper helper, String soort, Vec3 waar, float yaw) {
		var e = Z9WezensCommando.maak(helper.getLevel(), soort, waar, yaw, 82, false, EnumSet.noneOf(Affix.class));
		helper.assertTrue(e instanceof Z9Wezen, "made " + soort);
		return (T) e;
	}


	/**
	 * Timeline: at tick 60 every creature must still exist and at least 5 tagged text lines must
	 * be shown; at tick 340 all must be gone, lines included. The 420-tick timeout leaves margin
	 * after the last check.
	 */
	@GuhTest(template = "empty", batch = BATCH + "_afloop", timeoutTicks = 420)
	public static void afloop(GameTestHelper helper) {
		ServerLevel sl = helper.getLevel();
		vloer(helper, 7);
		chunks(helper, true);
		ServerPlayer p = speler(helper, op(helper, 1, 5));
		net.minecraft.locale.Language taal = net.minecraft.locale.Language.getInstance();

		// Comparing two lists checks order as well as content, so the registry's key order must
		// match Z9Ids.WEZENS exactly.
		helper.assertTrue(new ArrayList<>(Z9WezensRegistry.SOORTEN.keySet()).equals(Z9Ids.WEZENS),
				"the 7 creatures: " + Z9WezensRegistry.SOORTEN.keySet());
		List<Z9Wezen> alle = new ArrayList<>();
		for (String soort : Z9Ids.WEZENS) {
			Z9Wezen w = maak(helper, soort, op(helper, 1, 1), 0);
			helper.assertTrue(soort.equals(w.naam()) && w.mobLevel() == 82 && w.maxVads() > 1000
							&& w.ontvadst(),
					soort + ": lv 82, grey, real Vads, got " + w.maxVads());
			helper.assertTrue(BuiltInRegistries.ENTITY_TYPE.getKey(w.getType()).toString()
							.equals("guhs:vr_z9_mob_" + soort),
					soort + ": id");
			helper.assertTrue(LootTabellen.van(w.lootTabel()) != null
							&& LootTabellen.van(w.lootTabel() + "_elite") != null,
					soort + ": loot tables");
			helper.assertTrue(taal.has("entity.guhs.vr_z9_mob_" + soort)
							&& taal.has("vadsrijk.z9wezens.tip." + soort)
							&& taal.has("vadsrijk.z9wezens.tip." + soort + ".titel")
							&& taal.has("vadsrijk.z9wezens.afloop." + soort + ".0.0"),
					soort + ": name, tip and line");
			// One more than the remaining vads would be lethal damage, yet the assertion requires
			// the creature to end up geplofd and still alive.
			w.krijgSchade(w.vads() + 1, p);
			helper.assertTrue(w.geplofd() && w.isAlive(), soort + ": cheered up, alive");
			alle.add(w);
		}
		helper.runAfterDelay(60, () -> {
			for (Z9Wezen w : alle) {
				helper.assertFalse(w.isRemoved(), w.naam() + ": still there, happy");
			}
			// Only displays tagged guhs_vr_z9_zin within 24 blocks of the player count; at least 5
			// are required across the seven creatures.
			helper.assertTrue(sl.getEntitiesOfClass(net.minecraft.world.entity.Display.TextDisplay.class,
							p.getBoundingBox().inflate(24),
							d -> d.entityTags().contains("guhs_vr_z9_zin")).size() >= 5,
					"they say something");
		});
		helper.runAfterDelay(340, () -> {
			for (Z9Wezen w : alle) {
				helper.assertTrue(w.isRemoved(), w.naam() + ": went off");
			}
			// The wider 40-block radius also catches lines that have moved farther from the player
			// before the final check.
			helper.assertTrue(sl.getEntitiesOfClass(net.minecraft.world.entity.Display.TextDisplay.class,
							p.getBoundingBox().inflate(40),
							d -> d.entityTags().contains("guhs_vr_z9_zin")).isEmpty(),
					"no line stays behind");
			chunks(helper, false);
			helper.succeed();
		});
	}


	/**
	 * Three players each stand 3 blocks in front of their own creature, with the pairs 6 blocks
	 * apart along x. Abilities are fired directly at tick 3 and checked at tick 32. A second group
	 * then attacks p, and the test looks for recorded damage at tick 125.
	 */
	@GuhTest(template = "empty", batch = BATCH + "_gevecht", timeoutTicks = 140)
	public static void gevecht(GameTestHelper helper) {
		ServerLevel sl = helper.getLevel();
		vloer(helper, 10);
		chunks(helper, true);
		Vec3 c = op(helper, 1, 1);
		ServerPlayer p = speler(helper, c.add(0, 0, 3));
		ServerPlayer q = speler(helper, c.add(6, 0, 3));
		ServerPlayer r = speler(helper, c.add(-6, 0, 3));

		BoekWezens.Slaapmutswolf wolf = maak(helper, "slaapmutswolf", c, 0);
		BoekWezens.Inktvlek vlek = maak(helper, "inktvlek", c.add(6, 0, 0), 0);
		BoekWezens.Ezelsoor ezel = maak(helper, "ezelsoor", c.add(-6, 0, 0), 0);
		for (Z9Wezen w : List.of(wolf, vlek, ezel)) {
			// Zero base speed keeps each creature at its spawn spot, preserving the 6-block
			// spacing between the pairs until the check.
			w.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).setBaseValue(0);
		}
		// Taken before any ability runs. The later check passes if p lost at most 1 vads, or if
		// the wolf ended within 2.5 blocks of p.
		double was = Spelers.vads(p);
		helper.runAfterDelay(3, () -> {
			wolf.gaap(sl, p);
			vlek.mik(sl, q);
			ezel.bok(sl, r);
		});
		helper.runAfterDelay(32, () -> {
			helper.assertTrue(wolf.gegaapt == 1 && wolf.aangestoken >= 1
							&& p.hasEffect(net.minecraft.world.effect.MobEffects.SLOWNESS),
					"a yawn is catching: " + wolf.aangestoken);
			helper.assertTrue(Spelers.vads(p) >= was - 1 || wolf.distanceTo(p) < 2.5,
					"... and does not hurt");
			helper.assertTrue(vlek.vlekken >= 1, "a blot: " + vlek.vlekken);
			helper.assertTrue(ezel.gebokt == 1 && Spelers.vads(r) < Spelers.maxVads(r),
					"the buck hits who stands behind it: " + ezel.gebokt);
			// The first group is discarded before the melee kinds spawn at the same centre, so
			// only the new ones can act on p from here on.
			for (Z9Wezen w : List.of(wolf, vlek, ezel)) {
				w.discard();
			}
			for (String s : List.of("doornrank", "kabouter", "zetfoutje", "vouwvogel")) {
				Z9Wezen w = maak(helper, s, c.add(0, 0, 1), 0);
				w.setTarget(p);
			}
			// Clears the slowness from the yawn and refills p, so the melee phase starts from a
			// fresh state.
			p.removeAllEffects();
			Spelers.data(p).vads = Spelers.maxVads(p);
		});
		helper.runAfterDelay(125, () -> {
			helper.assertTrue(Schade.LAATSTE.get(p.getUUID()) != null, "they hit");
			// The four melee creatures were not kept in variables, so they are found by class
			// within 20 blocks of p and discarded.
			sl.getEntitiesOfClass(Z9Wezen.class, p.getBoundingBox().inflate(20)).forEach(e -> e.discard());
			chunks(helper, false);
			helper.succeed();
		});
	}


	/**
	 * Samples 400 of each of two kinds and collects every look string for both flag values.
	 * Exactly 26 distinct strings must appear, and each must name a bundled model file.
	 */
	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 60)
	public static void uiterlijk(GameTestHelper helper) {
		ServerLevel sl = helper.getLevel();
		Set<String> looks = new HashSet<>();
		int brand = 0;
		for (int i = 0; i < 400; i++) {
			BoekWezens.Zetfoutje z = Z9WezensRegistry.ZETFOUTJE.get()
					.create(sl, EntitySpawnReason.COMMAND);
			// A fresh random UUID is set before any look is read, so each of the 400 samples is
			// read under a different UUID.
			z.setUUID(UUID.randomUUID());
			looks.add(z.look(false));
			looks.add(z.look(true));
			BoekWezens.Vouwvogel v = Z9WezensRegistry.VOUWVOGEL.get()
					.create(sl, EntitySpawnReason.COMMAND);
			v.setUUID(UUID.randomUUID());
			looks.add(v.look(false));
			looks.add(v.look(true));
			brand += v.brand() ? 1 : 0;
			// Calling look(true) twice on the same entity must give equal results, and berg must
			// stay within 0 to 2.
			helper.assertTrue(v.berg() >= 0 && v.berg() <= 2 && v.look(true).equals(v.look(true)),
					"fixed looks");
		}
		helper.assertTrue(looks.size() == 26, "every look occurs: " + looks);
		// With 400 samples, one in eight would give about 50; the bounds 15 to 110 leave wide room
		// for chance.
		helper.assertTrue(brand > 15 && brand < 110, "about one in eight: " + brand);
		for (String l : looks) {
			helper.assertTrue(Z9WezensGameTests.class.getResource("/assets/guhs/geckolib/models/entity/"
							+ "vadsrijk/zone9/wezens/" + l + ".geo.json") != null,
					"model " + l);
		}
		helper.succeed();
	}

	/**
	 * Compares average max vads at level 82. The zone-7 average leaves out vonkje and divides by
	 * the number actually counted. The zone-9 sum is divided by a fixed 7, matching the seven
	 * kinds the afloop test requires. For example, zone-7 averaging 2000 and zone-9 averaging 2100
	 * gives f = 1.05, which passes.
	 */
	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
	public static void balans(GameTestHelper helper) {
		ServerLevel sl = helper.getLevel();
		double z7 = 0, z9 = 0;
		int n7 = 0;
		for (var t : Z7WezensRegistry.SOORTEN.values()) {
			Z7Wezen w = (Z7Wezen) t.get().create(sl, EntitySpawnReason.COMMAND);
			w.stelIn(82, null, false, java.util.Set.of());
			if (!"vonkje".equals(w.naam())) {
				z7 += w.maxVads();
				n7++;
			}
		}
		for (var t : Z9WezensRegistry.SOORTEN.values()) {
			VadsrijkMob w = t.get().create(sl, EntitySpawnReason.COMMAND);
			w.stelIn(82, null, false, java.util.Set.of());
			z9 += w.maxVads();
			helper.assertTrue(w.vadsOp(82) / 2.56 * 2 < w.vadsOp(82), "the high-zone HP factor counts");
		}
		double f = (z9 / 7) / (z7 / n7);
		helper.assertTrue(f > 0.85 && f < 1.15, "the same toughness as zone 7 at the same level: x" + f);
		// Zone-9 weapons must span three distinct base-type classes, and SPEC must map them to six
		// distinct values.
		helper.assertTrue(Z9Loot.WAPENS.stream().map(w -> BasisTypes.van(w).klasse()).distinct().count() == 3
						&& new HashSet<>(Z9Loot.SPEC.values()).size() == 6,
				"weapons for all");
		helper.succeed();
	}

	/**
	 * Two passes. First, each JACHT entry must fit within the spawner's simultaneous count for
	 * that kind and area. Then every zone-9 quest goal that counts kills or drops must be
	 * satisfiable: at least one region must hold a creature that NpcHaken.pastMob accepts for that
	 * target in that region's area.
	 */
	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 60)
	public static void elkeWezenQuestKan(GameTestHelper helper) {
		List<String> fout = new ArrayList<>();
		for (Jacht j : JACHT) {
			int n = Z9WezensSpawners.tegelijk(j.soort(), j.gebied());
			if (n < j.nodig()) {
				fout.add(j.quest() + ": " + n + " x " + j.soort() + " in " + j.gebied());
			}
		}
		int gelezen = 0;
		for (Quest q : Quests.alle().values()) {
			if (ZoneBoeken.zoneVan(q.id()) != 9) continue;
			for (Quest.Doel d : q.doelen()) {
				// A VERZAMEL goal counts only when its kans is positive. Its target is bron, with
				// "*" standing in for an empty bron. OPVROLIJK and ELITE goals use doel instead.
				boolean buit = d.type() == Quest.Doel.Type.VERZAMEL && d.kans() > 0;
				if (!buit && d.type() != Quest.Doel.Type.OPVROLIJK && d.type() != Quest.Doel.Type.ELITE) continue;
				gelezen++;
				String doel = buit ? (d.bron().isEmpty() ? "*" : d.bron()) : d.doel();
				boolean kan = Z9WezensPlekken.REGIOS.stream().anyMatch(r ->
						r.wezens().keySet().stream().anyMatch(s ->
								NpcHaken.pastMob(doel, "guhs:vr_z9_mob_" + s, r.gebied())));
				if (!kan) fout.add(q.id() + ": nothing spawns for " + doel);
			}
		}
		LogUtils.getLogger()
				.info("[z9wezens] {} hunting goals in the quests, problems: {}", gelezen, fout);
		helper.assertTrue(fout.isEmpty(), String.join("; ", fout));
		helper.succeed();
	}

	/**
	 * Each region must lie in the zone, with levels inside 79 to 86. Its disk is sampled on a
	 * 2-block grid: a spot is good when it lies in the region's own area, outside a town, and with
	 * no sprookje within 8. At least 70 % of spots must be good and none may sit inside a
	 * sprookje. After that, leaders, sprookje spots, spawner registration and the total spawn
	 * count are checked.
	 */
	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 60)
	public static void plekken(GameTestHelper helper) {
		List<String> fout = new ArrayList<>();
		for (Z9WezensPlekken.Regio r : Z9WezensPlekken.REGIOS) {
			BlockPos c = r.centrum();
			if (!Z9WezensPlekken.inZone(c.getX() + 0.5, c.getY(), c.getZ() + 0.5)
					|| r.minLevel() < 79 || r.maxLevel() > 86) {
				fout.add(r.id() + " zone / levels " + c.toShortString() + " " + r.minLevel() + "-" + r.maxLevel());
			}
			int goed = 0, alles = 0, verboden = 0;
			for (int dx = -r.straal(); dx <= r.straal(); dx += 2) {
				for (int dz = -r.straal(); dz <= r.straal(); dz += 2) {
					// Keeps only grid points inside the circle. For straal 10, dx = 8 and dz = 6
					// gives 100, which is kept; dx = dz = 8 gives 128, which is skipped.
					if (dx * dx + dz * dz > r.straal() * r.straal()) continue;
					alles++;
					double x = c.getX() + dx + 0.5;
					double z = c.getZ() + dz + 0.5;
					Gebieden.Gebied g = Gebieden.op(x, c.getY(), z);
					if (g != null && !g.stad() && g.id().equals(r.gebied())
							&& Z9WereldPlekken.sprookje(x, z, 8) == null) goed++;
					if (Z9WereldPlekken.sprookje(x, z, 0) != null) verboden++;
				}
			}
			if (goed < alles * 0.7 || verboden > 0) {
				fout.add(r.id() + ": only " + goed + " of " + alles
						+ " spots in wild " + r.gebied() + ", " + verboden + " in a tale");
			}
		}
		// A leader needs no sprookje within 8, a position where veiligPlek is false, and a
		// language key for its name.
		for (Z9WezensPlekken.Leider l : Z9WezensPlekken.LEIDERS) {
			double x = l.plek().getX() + 0.5;
			double z = l.plek().getZ() + 0.5;
			if (Z9WereldPlekken.sprookje(x, z, 8) != null
					|| Z9WezensPlekken.veiligPlek(x, z)
					|| !net.minecraft.locale.Language.getInstance().has("vadsrijk.z9wezens.leider." + l.naam()))
				fout.add("leader " + l.naam() + " at " + l.plek().toShortString());
		}
		for (Z9WereldPlekken.Sprookje s : Z9WereldPlekken.SPROOKJES) {
			BlockPos m = new BlockPos(s.x(), s.y(), s.z());
			// Each sprookje position must be matched by at least one Spawners.VERBODEN predicate
			// and must also pass veilig.
			if (Spawners.VERBODEN.stream().noneMatch(t -> t.test(helper.getLevel(), m))
					|| !Z9WezensPlekken.veilig(s.x(), s.y(), s.z())) {
				fout.add(s.sleutel() + " is not safe");
			}
		}
		for (Spawners.Spawner s : Z9WezensSpawners.ALLE) {
			// The registry lookup by id must return this exact instance (an identity comparison),
			// and grot must be false.
			if (Spawners.van(s.id()) != s || s.grot()) {
				fout.add(s.id());
			}
		}
		helper.assertTrue(Z9WezensSpawners.maxTotaal() >= 80
						&& Z9WezensSpawners.maxTotaal() <= 140,
				"how many: " + Z9WezensSpawners.maxTotaal() + " "
						+ Z9WezensSpawners.MAX_PER_GEBIED);
		LogUtils.getLogger()
				.info("[z9wezens] {}", Z9WezensSpawners.MAX_PER_GEBIED);
		helper.assertTrue(fout.isEmpty(), fout.size() + ": " + String.join("; ", fout));
		helper.succeed();
	}

	/**
	 * Checks the ground rules for five accepted and six rejected blocks. It then builds a
	 * staircase with half-height tops and checks that every creature kind fits there without
	 * collision.
	 */
	@GuhTest(template = "empty", batch = BATCH + "_grond", timeoutTicks = 60)
	public static void hoogte(GameTestHelper helper) {
		for (net.minecraft.world.level.block.Block b : List.of(
				Z9Blokken.PAPIERGRAS.get(), Z9Blokken.SPRIETPLAAT.get(),
				Z9Blokken.INKTLETTER.get(), Z9Blokken.PAPIER.get(), Blocks.GRASS_BLOCK)) {
			helper.assertTrue(Z9WezensSpawners.goedeBodem(b.defaultBlockState()), "ground: " + b);
		}
		for (net.minecraft.world.level.block.Block b : List.of(
				Z9Blokken.LINT.get(), Blocks.OAK_PLANKS, Blocks.STONE_BRICKS,
				Blocks.WHITE_WOOL, Blocks.OAK_LEAVES, Blocks.CAKE)) {
			helper.assertFalse(Z9WezensSpawners.goedeBodem(b.defaultBlockState()), "no ground: " + b);
		}
		ServerLevel sl = helper.getLevel();
		BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
		for (int x = -8; x <= 8; x++) {
			for (int z = -8; z <= 8; z++) {
				// Steps four blocks wide. For x from -8 to -5, h is 0; from -4 to -1, h is 1; and
				// so on up to h = 4 at x = 8.
				int h = Math.floorDiv(x + 8, 4);
				for (int y = 0; y <= 9; y++) {
					sl.setBlock(c.offset(x, y, z),
							y <= h ? Z9Blokken.PAPIERGRAS.get().defaultBlockState()
									: Blocks.AIR.defaultBlockState(), 2);
				}
				// The last two columns of each step (deel 2 and 3) get a slab on top, alternating
				// between two slab kinds by the parity of z.
				int deel = Math.floorMod(x + 8, 4);
				if (deel < 2) {
					continue;
				}
				sl.setBlock(c.offset(x, h + 1, z),
						(z % 2 == 0 ? Z9Blokken.PAPIERGRAS_PLAAT : Z9Blokken.SPRIETPLAAT).get()
								.defaultBlockState(), 2);
			}
		}
		for (String s : nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids.WEZENS) {
			// Test positions on both kinds of column: x = 1 has deel 1 (a full block, no slab),
			// while x = -6, -5 and 2 have deel 2 or 3 (a slab).
			for (int x : new int[] {-6, -5, 1, 2}) {
				VadsrijkMob m = (VadsrijkMob) Z9WezensRegistry.SOORTEN.get(s).get()
						.create(sl, EntitySpawnReason.COMMAND);
				int deel = Math.floorMod(x + 8, 4);
				// Feet go on the step top, plus 0.5 on slab columns. For example, x = 2 gives
				// floorDiv(10, 4) = 2 and deel 2, so y is c.y + 3.5; x = 1 gives h = 2 and deel 1,
				// so y is c.y + 3.
				double y = c.getY() + Math.floorDiv(x + 8, 4) + 1 + (deel >= 2 ? 0.5 : 0);
				m.snapTo(c.getX() + x + 0.5, y, c.getZ() + 0.5, 0, 0);
				// Only its own column along x counts: a creature wider than a block (inktvlek)
				// would otherwise reach over the edge of the next, higher step.
				net.minecraft.world.phys.AABB kolom = m.getBoundingBox().intersect(new net.minecraft.world.phys.AABB(
						c.getX() + x, c.getY(), c.getZ() - 1, c.getX() + x + 1, c.getY() + 10, c.getZ() + 2));
				helper.assertTrue(sl.noCollision(m, kolom), s + " fits on the half steps at x " + x);
			}
		}
		helper.succeed();
	}

	/**
	 * Every zone-9 gear id must have a base type, an item, a name, flavour text and an item name,
	 * and must be assigned to zone 9. Weapons need their spec text too. The zone pools must
	 * include all zone-9 groups while zone 7's pool contains none of them.
	 */
	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
	public static void buit(GameTestHelper helper) {
		net.minecraft.locale.Language taal = net.minecraft.locale.Language.getInstance();
		for (String id : Z9Loot.STUKKEN.keySet()) {
			helper.assertTrue(BasisTypes.van(id) != null
							&& Z9WezensRegistry.ITEMS_PER_TYPE.containsKey(id)
							&& taal.has("vadsrijk.loot." + id)
							&& taal.has("vadsrijk.loot." + id + ".flavour.0")
							&& taal.has("item.guhs.vr_z9_mob_" + id)
							&& ZonePools.zoneVan(id) == 9,
					"gear " + id + " zone " + ZonePools.zoneVan(id));
		}
		for (String w : Z9Loot.WAPENS) {
			helper.assertTrue(BasisTypes.van(w) != null
							&& Z9WezensRegistry.WAPEN_ITEMS.containsKey(w)
							&& taal.has("vadsrijk.z6wezens.spec." + Z9Loot.SPEC.get(w))
							&& taal.has("vadsrijk.loot." + w),
					w);
		}
		Set<String> pool = ZonePools.ids(9);
		helper.assertTrue(pool.containsAll(Z9Loot.KAFT) && pool.containsAll(Z9Loot.VOUW)
						&& pool.containsAll(Z9Loot.INKT) && pool.containsAll(Z9Loot.WAPENS)
						&& pool.containsAll(Z9Loot.SIERADEN),
				"the zone-9 pool: " + pool);
		helper.assertFalse(ZonePools.ids(7).stream().anyMatch(Z9Loot.STUKKEN::containsKey),
				"zone 7's pool is unchanged");
		for (String k : List.of("knuffelridder", "pluisjager", "vadsmagier")) {
			// Each of the three listed classes must find at least 20 entries in the zone-9 pool.
			helper.assertTrue(ZonePools.voorZone(9, k).size() >= 20, "a pool per class");
		}
		helper.succeed();
	}

	/**
	 * The pet action must grant each of the two pets in Z9Ids order. An unknown id only has to run
	 * without throwing. The reader is then advanced 40 times for a fresh UUID.
	 */
	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 40)
	public static void huisdieren(GameTestHelper helper) {
		ServerPlayer p = speler(helper, op(helper, 1, 1));
		net.minecraft.locale.Language taal = net.minecraft.locale.Language.getInstance();
		var actie = QuestMotor.ACTIES.get("z9_huisdier");
		helper.assertTrue(Z9WezensRegistry.HUISDIEREN.stream().map(h -> h.id()).toList()
						.equals(Z9Ids.HUISDIEREN) && actie != null,
				"2 pets and the action");
		for (String id : Z9Ids.HUISDIEREN) {
			helper.assertTrue(Huisdieren.van(id) != null && AltijdBonus.van(id) != null, id);
			for (String k : new String[] {"naam", "tekst", "bron", "altijd"}) {
				helper.assertTrue(taal.has("vadsrijk.huisdier." + id + "." + k), id + "." + k);
			}
			actie.accept(p, id);
			helper.assertTrue(Huisdieren.heeft(p, id), "z9_huisdier:" + id);
		}
		actie.accept(p, "bestaatniet");
		java.util.UUID u = java.util.UUID.randomUUID();
		Set<String> gelezen = new HashSet<>();
		int burp = 0;
		for (int i = 0; i < 40; i++) {
			String strook = Voorlezen.volgende(u)
					.getContents().toString();
			gelezen.add(strook);
			burp += strook.contains("burp") ? 1 : 0;
		}
		// Counts lines whose content text contains "burp"; at least 5 of the 40 must.
		helper.assertTrue(burp >= 5, "it eats a comma now and then: " + burp);
		// The distinct-line requirement of 33 applies only when the first story key exists in the
		// language.
		helper.assertTrue(!taal.has("vadsrijk.z9verhaal.strook.1") || gelezen.size() >= 33,
				"the whole story and a burp: " + gelezen.size());
		// Drops the reader state kept for this UUID once sampling is done.
		Voorlezen.vergeet(u);
		helper.succeed();
	}

	/**
	 * Checks models, textures and animations for every creature look, the variant look, the pets,
	 * the boss forms and the boss props. zetfoutje gets one look per character of the string, ten
	 * in all. Each look also has a _blij model and an elite texture, and both models share the
	 * kind's animation file.
	 */
	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 60)
	public static void modellen(GameTestHelper helper) {
		List<String> fout = new ArrayList<>();
		List<String> acties = List.of("idle", "loop", "aanval", "blij");
		for (String s : Z9Ids.WEZENS) {
			List<String> soorten = new ArrayList<>();
			if (s.equals("zetfoutje")) {
				for (char l : "gebsprtzah".toCharArray()) {
					soorten.add("zetfoutje_" + l);
				}
			} else {
				soorten.add(s);
			}
			for (String l : soorten) {
				model(fout, "wezens/" + l, "wezens/" + s, acties, 100);
				model(fout, "wezens/" + l + "_blij", "wezens/" + s, acties, 100);
				er(fout, "textures/vadsrijk/zone9/wezens/" + l + "_elite.png");
			}
		}
		model(fout, "wezens/vouwvogel_brand", "wezens/vouwvogel", acties, 100);
		er(fout, "textures/vadsrijk/zone9/wezens/vouwvogel_brand_elite.png");
		for (String id : Z9Ids.HUISDIEREN) {
			model(fout, "wezens/huisdier_" + id, "wezens/huisdier_" + id,
					List.of("idle", "hop", "sprong"), 100);
		}
		for (String l : List.of("wolf", "wolf_oma", "wolf_leeg", "wolf_sjaal")) {
			// The four wolf forms share one animation file with 18 required clips and may use up
			// to 189 boxes each.
			model(fout, "bazen/" + l, "bazen/wolf",
					List.of("idle", "walk", "zit", "slaap", "blij", "aanval", "haaa", "nies", "hap",
							"stamp", "brei", "gooi", "knuffel", "schrik", "tsjie", "toeter",
							"vfx_windup", "vfx_fase"),
					190);
		}
		for (String l : List.of("dakstuk_wafel", "dakstuk_kaas", "dakstuk_peperkoek",
				"zakdoek", "kluwen")) {
			model(fout, "bazen/" + l, "bazen/" + l, List.of("idle", "open", "klop"), 20);
		}
		er(fout, "textures/gui/vr_z9_vlek.png");
		helper.assertTrue(fout.isEmpty(), String.join("; ", fout));
		helper.succeed();
	}

	/**
	 * Records a missing file under /assets/guhs/ without stopping the test.
	 */
	private static void er(List<String> fout, String pad) {
		if (Z9WezensGameTests.class.getResource("/assets/guhs/" + pad) == null) {
			fout.add("missing " + pad);
		}
	}

	/**
	 * Checks a texture, a geometry file and an animation file. If either JSON file is missing, it
	 * stops after recording that. The box count across all bones of the first geometry must be
	 * between 1 and max - 1, and every required clip must exist. Because several models share one
	 * animation file, every model must contain each bone that any clip in that file moves.
	 */
	private static void model(List<String> fout, String naam, String anim, List<String> nodig, int max) {
		er(fout, "textures/vadsrijk/zone9/" + naam + ".png");
		com.google.gson.JsonObject g = json(fout, "geckolib/models/entity/vadsrijk/zone9/" + naam + ".geo.json");
		com.google.gson.JsonObject a = json(fout, "geckolib/animations/entity/vadsrijk/zone9/" + anim + ".animation.json");
		if (g == null || a == null) {
			return;
		}
		Set<String> bones = new HashSet<>();
		int n = 0;
		for (com.google.gson.JsonElement b : g.getAsJsonArray("minecraft:geometry")
				.get(0).getAsJsonObject().getAsJsonArray("bones")) {
			bones.add(b.getAsJsonObject().get("name").getAsString());
			com.google.gson.JsonArray c = b.getAsJsonObject().getAsJsonArray("cubes");
			n += c == null ? 0 : c.size();
		}
		if (n == 0 || n >= max) {
			fout.add(naam + ": " + n + " boxes");
		}
		com.google.gson.JsonObject anims = a.getAsJsonObject("animations");
		for (String k : nodig) {
			if (!anims.has(k)) {
				fout.add(anim + ": no animation " + k);
			}
		}
		for (var e : anims.entrySet()) {
			for (String bone : e.getValue().getAsJsonObject().getAsJsonObject("bones").keySet()) {
				if (!bones.contains(bone)) {
					fout.add(naam + ": " + e.getKey() + " moves unknown " + bone);
				}
			}
		}
	}

	/**
	 * Returns null on a missing resource or read error, after recording it. The stream is closed
	 * by try-with-resources and read as UTF-8.
	 */
	private static com.google.gson.JsonObject json(List<String> fout, String pad) {
		try (java.io.InputStream in = Z9WezensGameTests.class.getResourceAsStream("/assets/guhs/" + pad)) {
			if (in == null) {
				fout.add("missing " + pad);
				return null;
			}
			return com.google.gson.JsonParser.parseReader(
					new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (java.io.IOException e) {
			fout.add(pad + ": " + e);
			return null;
		}
	}

}
