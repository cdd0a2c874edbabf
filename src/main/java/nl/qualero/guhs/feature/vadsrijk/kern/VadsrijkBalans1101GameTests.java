package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.koning.KoningKlodder;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBaas;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBazen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.DropBalans;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.MobBalans;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlasseBalans;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Klodders;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Balance tests: loot pools per zone, mob multipliers, config migration, drop chances, regen, catch-up xp, stat formula and boss xp. */
public class VadsrijkBalans1101GameTests {
	private static final String BATCH = "vadsrijk_balans1101";

	/** Each zone pool holds only unnamed items of that zone or earlier that drop in the zone's own creature tables; picks stay in the own class and zone. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void lootPoolsPerZone(GameTestHelper helper) {
		for (int z = 1; z <= 9; z++) {
			Set<String> ids = ZonePools.ids(z);
			// zones 8 and up may not have a pool yet.
			if (z < 8 || !ids.isEmpty()) helper.assertTrue(ids.size() >= 10, "zone " + z + " pool has types: " + ids.size());
			for (String id : ids) {
				helper.assertFalse(ZonePools.benoemd(id) || ZonePools.maatwerk(id), "zone " + z + ": no named/craft-only item: " + id);
				int zz = ZonePools.zoneVan(id);
				helper.assertTrue(zz >= 1 && zz <= z, "zone " + z + ": " + id + " belongs to zone " + zz);
				// each pooled item actually drops in this zone's own creature tables.
				boolean inTabel = false;
				for (Map.Entry<String, LootTabel> e : LootTabellen.alle().entrySet()) {
					// Only tables whose key starts with this zone's prefix count as the zone's own
					// creature tables.
					if (!e.getKey().startsWith(ZonePools.prefix(z))) continue;
					if (e.getValue().regels().stream().anyMatch(r -> r.basisType().equals(id))) { inTabel = true; break; }
				}
				helper.assertTrue(inTabel, "zone " + z + ": " + id + " is in one of the zone's creature tables");
			}
		}
		// zone 1 never carries a later zone's boss item.
		helper.assertFalse(ZonePools.ids(1).contains("z5baas_moersleutel"), "no moersleutel in zone 1");
		// named items get their zone from the prefix; Maatwerk items have no zone.
		helper.assertTrue(ZonePools.zoneVan("z5baas_moersleutel") == 5 && ZonePools.zoneVan("baas_klodderknots") == 1
				&& ZonePools.zoneVan("mw_t1_zwaard") == 0, "named items by prefix, Maatwerk unknown");
		// pick stays in own class + requested zone.
		RandomSource r = RandomSource.create(1101L);
		for (String klasse : new String[]{"knuffelridder", "pluisjager", "vadsmagier"}) {
			for (int i = 0; i < 500; i++) {
				BasisType t = ZonePools.stuk(1, klasse, r);
				// assertTrue throws on a null pick, so the slot check below never sees null.
				helper.assertTrue(t != null && ZonePools.zoneVan(t.id()) == 1, "zone 1 pick stays zone 1: " + (t == null ? null : t.id()));
				// Only weapons are tied to the class. Other slots may belong to any class.
				helper.assertTrue(t.slot() != Slot.WAPEN || klasse.equals(t.klasse()), "only own-class weapons: " + t.id());
			}
		}
		helper.succeed();
	}

	/** Mob and boss hp multipliers from the balance config. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void mobVermenigvuldigers(GameTestHelper helper) {
		// Reset all balance config first so values left by another test in the batch cannot shift
		// the defaults checked here.
		KlasseBalans.standaardAlles();
		// defaults.
		helper.assertTrue(Math.abs(Balans.mobSchade() - 2.028) < 1e-9 && Math.abs(Balans.mobLeven() - 1.75) < 1e-9, "defaults 2.028 / 1.75");
		helper.assertTrue(Math.abs(Balans.bazenLeven() - 3.74) < 1e-9 && Math.abs(Balans.bazenSchade() - 1.4) < 1e-9, "[bazen] defaults 3.74 / 1.4");

		ServerLevel sl = helper.getLevel();
		BlockPos b = helper.absolutePos(new BlockPos(1, 1, 1));
		// regular mob: hp scales with level and [mobs] leven.
		Klodders.Klodder k = WezensRegistry.KLODDER.get().create(sl, EntitySpawnReason.COMMAND);
		k.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5, 0, 0);
		k.stelIn(14, Element.WATER, false, Set.of());
		// The expected value comes from 36 × (1 + 0.45 × 13) × 1.75 = 36 × 6.85 × 1.75 = 431.55.
		// The trailing digits are floating-point rounding, which the 0.05 tolerance absorbs.
		double verwacht = 431.55000000000007;
		helper.assertTrue(Math.abs(k.maxVads() - verwacht) < 0.05, "klodder lv 14: 36 x (1 + 0.45 x 13) x 1.75 = " + verwacht + ", got " + k.maxVads());

		// elite stacks on the same multiplier.
		k.stelIn(14, Element.WATER, true, Set.of());
		helper.assertTrue(Math.abs(k.maxVads() - verwacht * 2.5) < 0.1, "elite x2.5: " + k.maxVads());
		k.stelIn(1, Element.WATER, false, Set.of());
		// At level 1 the level term is 1 + 0.45 × 0 = 1, so only [mobs] leven remains: 36 × 1.75 =
		// 63.
		helper.assertTrue(Math.abs(k.maxVads() - 36*1.75) < 0.05, "lv 1: only x1.75: " + k.maxVads());

		// boss: base hp x compensation x [bazen] leven, without [mobs] leven.
		KoningKlodder kk = BazenRegistry.KONING_KLODDER.get().create(sl, EntitySpawnReason.COMMAND);
		kk.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5, 0, 0);
		kk.stelIn(8, Element.WATER, false, Set.of());
		// Boss hp is 3600 base × the level-8 compensation × [bazen] leven 3.74, with no [mobs]
		// leven factor.
		double baas = 3600.0 * MobBalans.compensatie(8) * 3.74;
		helper.assertTrue(Math.abs(kk.maxVads() - baas) < 0.5, "boss: no [mobs] leven, the compensation x [bazen] leven 3.74: " + baas + " vs " + kk.maxVads());

		// [mobs] leven only moves regular mobs.
		KlasseBalans.zet("mobs", "leven", 2.0, false);
		// The level is set again after the config change so hp is computed with the new
		// multiplier.
		k.stelIn(1, Element.WATER, false, Set.of());
		// With [mobs] leven at 2.0, level 1 gives 36 × 2.0 = 72.
		helper.assertTrue(Math.abs(k.maxVads() - 72.0) < 0.05, "[mobs] leven 2.0: " + k.maxVads());
		// only [bazen] leven moves the boss; [mobs] leven does not.
		KlasseBalans.zet("bazen", "leven", 2.0, false);
		kk.stelIn(8, Element.WATER, false, Set.of());
		helper.assertTrue(Math.abs(kk.maxVads() - 3600.0 * MobBalans.compensatie(8)*2) < 0.5, "[bazen] leven 2.0 (and not [mobs] leven): " + kk.maxVads());

		// Restore the defaults so the 2.0 overrides do not leak into later tests.
		KlasseBalans.standaardAlles();
		k.discard();
		kk.discard();
		helper.succeed();
	}

	/** Config migration: old defaults move to the new ones, hand-set values stay, the current version is left alone. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void configMigratie(GameTestHelper helper) {
		// testMigreer rewrites the live config that Balans reads, so the finally block must
		// restore defaults even when an assertion throws.
		try {
			// config without versie and the old default schade: defaults are replaced.
			String r = KlasseBalans.testMigreer(Map.of("schade", 1.3));
			helper.assertTrue(r != null && Math.abs(KlasseBalans.get("mobs", "schade") - 2.028) < 1e-9 && Math.abs(KlasseBalans.get("mobs", "leven") - 1.75) < 1e-9
				&& KlasseBalans.get("mobs", "versie") == 8, "1.10.0 defaults -> 2.028 / 1.75 / versie 3: " + r);
			helper.assertTrue(Math.abs(Balans.mobSchade() - 2.028) < 1e-9 && Math.abs(Balans.mobLeven() - 1.75) < 1e-9
				&& Math.abs(Balans.bazenLeven() - 3.74) < 1e-9 && Math.abs(Balans.bazenSchade() - 1.4) < 1e-9, "applied to kern");

			// a hand-set schade stays.
			r = KlasseBalans.testMigreer(Map.of("schade", 2.0));
			helper.assertTrue(r != null && Math.abs(KlasseBalans.get("mobs", "schade") - 2.0) < 1e-9 && Math.abs(KlasseBalans.get("mobs", "leven") - 1.75) < 1e-9, "v1: a hand-set schade stays: " + r);

			// versie 2: old defaults 1.69 / 1.4 move to 2.028 / 1.75 and [bazen] is added.
			r = KlasseBalans.testMigreer(Map.of("schade", 1.69, "leven", 1.4, "versie", 2.0));
			helper.assertTrue(r != null && r.contains("[bazen]")
				&& Math.abs(KlasseBalans.get("mobs", "schade") - 2.028) < 1e-9 && Math.abs(KlasseBalans.get("mobs", "leven") - 1.75) < 1e-9 && KlasseBalans.get("mobs", "versie") == 8
				&& Math.abs(KlasseBalans.get("bazen", "leven") - 3.74) < 1e-9 && Math.abs(KlasseBalans.get("bazen", "schade") - 1.4) < 1e-9, "1.10.1 defaults -> 2.028 / 1.75 / versie 3 + [bazen] 1.25 / 1.2: " + r);
			// balans toon lists both sections.
			helper.assertTrue(KlasseBalans.toon().stream().anyMatch(t -> t.equals("[mobs] schade=2.03 leven=1.75 leven_hoog=0.03 versie=8.00"))
				&& KlasseBalans.toon().stream().anyMatch(t -> t.startsWith("[bazen] leven=3.74 schade=1.40")), "balans toon: " + KlasseBalans.toon());
			// hand-set values stay; [bazen] is added.
			r = KlasseBalans.testMigreer(Map.of("schade", 1.5, "leven", 1.2, "versie", 2.0));
			helper.assertTrue(r != null && Math.abs(Balans.mobSchade() - 1.5) < 1e-9 && Math.abs(Balans.mobLeven() - 1.2) < 1e-9
				&& Math.abs(Balans.bazenLeven() - 3.74) < 1e-9, "v2: hand-set schade/leven stay, [bazen] added: " + r);
			// if only one of the two is still on its old default, only that key moves.
			r = KlasseBalans.testMigreer(Map.of("schade", 1.69, "leven", 1.3, "versie", 2.0));
			helper.assertTrue(r != null && Math.abs(Balans.mobSchade() - 2.028) < 1e-9 && Math.abs(Balans.mobLeven() - 1.3) < 1e-9, "v2: only the untouched key moves: " + r);
			// versie 4: hand-set values stay.
			r = KlasseBalans.testMigreer(Map.of("schade", 1.5, "leven", 1.2, "versie", 4.0));
			helper.assertTrue(r != null && r.contains("3.4") && Math.abs(Balans.mobSchade() - 1.5) < 1e-9
				&& Math.abs(Balans.mobLeven() - 1.2) < 1e-9 && Math.abs(Balans.bazenLeven() - 3.74) < 1e-9
				&& KlasseBalans.get("mobs", "versie") == 8, "versie 4 -> 6: " + r);
			r = KlasseBalans.testMigreer(Map.of("schade", 1.5, "leven", 1.2, "versie", 5.0));
			helper.assertTrue(r != null && Math.abs(Balans.mobSchade() - 1.5) < 1e-9 && Math.abs(Balans.mobLeven() - 1.2) < 1e-9
				&& Math.abs(Balans.bazenLeven() - 3.74) < 1e-9 && Math.abs(Balans.bazenSchade() - 1.4) < 1e-9, "versie 5 -> 6: " + r);
			// at the current version nothing is touched anymore.
			r = KlasseBalans.testMigreer(Map.of("schade", 1.5, "leven", 1.2, "versie", 8.0));
			// A null result means the migration reports nothing to do.
			helper.assertTrue(r == null && Math.abs(Balans.mobSchade() - 1.5) < 1e-9 && Math.abs(Balans.mobLeven() - 1.2) < 1e-9, "versie 6: nothing changes: " + r);
			helper.succeed();
		} finally {
			KlasseBalans.standaardAlles();
		}
	}

	/** Drop chances per kill for normal and elite mobs, and the elite's share of Legendarisch+ drops. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void dropKansen(GameTestHelper helper) {
		LootTabel gewoon = LootTabellen.van("wezens:klodder");
		LootTabel elite = LootTabellen.van("wezens:klodder_elite");
		// normal: one roll, no extra luck.
		helper.assertTrue(Math.abs(gewoon.kans() - 0.032) < 1e-9 && gewoon.geluk() == 1.0,
			"normal: 0.16 x 0.2: " + gewoon.kans());
		// elite: two rolls with extra luck.
		helper.assertTrue(Math.abs(elite.kans() - 0.25200000000000006) < 1e-9 && Math.abs(elite.geluk() - 1.6) < 1e-9
			&& elite.rollen() == 2, "elite: 2 x 0.252, luck 1.6: " + elite.kans() + " / " + elite.geluk());
		// zone 6: normal luck stays, elite luck follows DropBalans.eliteGeluk.
		helper.assertTrue(LootTabellen.van("z6wezens:" + eersteMob("z6wezens:")).geluk() == 1.4
			&& Math.abs(LootTabellen.van("z6wezens:" + eersteMob("z6wezens:") + "_elite").geluk() - DropBalans.eliteGeluk(3.4)) < 1e-9,
			"zone 6: normal luck unchanged (1.4), elite 3.4 x 0.64");
		// sample 20000 kills at level 5.
		RandomSource r = RandomSource.create(1101L);
		// The fixed seed keeps the sample repeatable. The 0.006 band is close to five standard
		// deviations of a 3.2 % rate over 20000 kills.
		int n = 20000;
		int g = 0, e = 0, legendarisch = 0;
		for (int i = 0; i < n; i++) {
			g += gewoon.rol(5, r).items().size();
			for (ItemStack s : elite.rol(5, r).items()) {
				e++;
				Uitrusting u = Rollen.van(s);
				// The check uses enum ordinals, so LEGENDARISCH and every rarity declared after it
				// counts. Reordering Zeldzaamheid changes this count. Stacks for which Rollen.van
				// returns null count as drops but never as Legendarisch+.
				if (u != null && u.zeldzaamheid().ordinal() >= Zeldzaamheid.LEGENDARISCH.ordinal()) legendarisch++;
			}
		}
		// Math.max(1, e) keeps the share defined when the elite dropped nothing at all.
		double pg = g / (double) n, pe = e / (double) n, pl = legendarisch / (double) Math.max(1, e);
		helper.assertTrue(Math.abs(pg - 0.032) < 0.006, "normal ~3.2 % per kill (was 16 %): " + pg);
		helper.assertTrue(Math.abs(pe - 0.504) < 0.03, "elite ~0.50 items per kill (was 1.12): " + pe);
		helper.assertTrue(pl > 0.025 && pl < 0.075, "elite Legendarisch+ ~4.9 % of its drops (was 17.8 %): " + pl);
		helper.succeed();
	}

	/** First non-elite mob id in a loot table namespace. */
	private static String eersteMob(String prefix) {
		// Whichever qualifying key the map yields first is used. Elite, contract_ and :wapens
		// tables are skipped.
		for (String id : LootTabellen.alle().keySet())
			if (id.startsWith(prefix) && !id.endsWith("_elite") && !id.contains("contract_") && !id.endsWith(":wapens")) return id.substring(prefix.length());
		return "?";
	}

	/** Regen is lower in combat and returns to normal after combat ends. */
	@GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
	public static void regenInEnUitGevecht(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		// Clear combat state first so the mock player is known to start outside combat.
		Gevecht.zet(p, false);
		helper.assertTrue(!Gevecht.in(p) && Gevecht.regen(p) == 0.01, "outside combat: 1 %/s");

		Gevecht.gevochten(p);
		helper.assertTrue(Gevecht.in(p) && Gevecht.regen(p) == 0.003, "in combat: 0.3 %/s");

		// just over 5 seconds after the last combat hit you regenerate normally again.
		helper.runAfterDelay(102L, () -> {
			helper.assertTrue(!Gevecht.in(p) && Gevecht.regen(p) == 0.01, "5 s after the last hit: 1 %/s again");
			helper.succeed();
		});
	}

	/** Classes behind the highest class get extra xp, between x1 and x3. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void inhaalXp(GameTestHelper helper) {
		// The expected values fit 1 + 0.15 per level behind. 4 levels behind gives 1.6. 19 behind
		// would give 3.85, so it is capped at 3. Being ahead (5 vs 9) stays at 1.
		helper.assertTrue(Spelers.inhaalFactor(20, 20) == 1.0 && Math.abs(Spelers.inhaalFactor(20, 16) - 1.6) < 1e-9 && Spelers.inhaalFactor(20, 1) == 3.0
			&& Spelers.inhaalFactor(5, 9) == 1.0, "1 / 1.6 / max 3 / never below 1");

		ServerPlayer p = GuhMockPlayer.of(helper);
		SpelerData d = Spelers.data(p);
		String hoofd = d.klasse;
		String tweede = hoofd.equals("pluisjager") ? "vadsmagier" : "pluisjager";
		try {
			// main class lv 10, side-class lv 4 => 6 levels behind => x1.9.
			Spelers.zetLevel(p, 10);
			d.xp.put(tweede, Levels.totaalVoor(4));
			double f = Spelers.inhaalFactor(d, tweede);
			// Six levels behind gives 1 + 0.15 × 6 = 1.9.
			helper.assertTrue(Math.abs(f - 1.9) < 1e-9, "6 levels behind: x1.9, got " + f);
			helper.assertTrue(Spelers.inhaalFactor(d, hoofd) == 1.0, "the highest class: x1");

			// a grant to the side-class gives exactly factor times the generic.
			long g0 = d.generiekXp, k0 = d.xp(tweede);
			Spelers.geefXp(p, 100, "test", tweede);
			long dg = d.generiekXp - g0, dk = d.xp(tweede) - k0;
			// A tolerance of 1 allows for rounding dg × 1.9 to a whole xp value.
			helper.assertTrue(dg > 0 && Math.abs(dk - Math.round(dg * f)) <= 1, "class gets x1.9 of the generic xp: " + dk + " vs " + dg);
			helper.succeed();
		} finally {
			d.xp.remove(tweede);
			Spelers.zetLevel(p, 1);
		}
	}

	/** Stat damage formula, mob level slope, boss compensation and dungeon boss xp shares. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void statFormule(GameTestHelper helper) {
		// main stat factor: 1.7 x (1 + 1 % per point).
		helper.assertTrue(Math.abs(Schade.hoofdFactor(0) - 1.7) < 1e-9 && Math.abs(Schade.hoofdFactor(100) - 3.4) < 1e-9, "1.7 x (1 + 1 % x stat)");
		// A base of 10 with 100 KRACHT gives 10 × (1 + 1 % × 100) = 20. The 1.7 main stat factor
		// is not applied here.
		helper.assertTrue(Math.abs(Schade.aanval(10.0, Stats.van(Stat.KRACHT, 100), Schade.Soort.MELEE, false, Element.GEEN, null, false) - 20.0) < 1e-9,
			"pure aanval: 1 % per point (mobs have no base)");

		// mob level slope.
		helper.assertTrue(Math.abs(MobBalans.helling(1) - 1.0) < 1e-9 && Math.abs(MobBalans.helling(14) - 1.3979591836734693) < 1e-9, "slope fix");

		// boss compensation shrinks towards x1 at high level.
		double c1 = MobBalans.compensatie(1), c70 = MobBalans.compensatie(70);
		helper.assertTrue(c1 > 1.4 && c1 < 1.55 && c70 > 0.95 && c70 < 1.05, "boss compensation ~x1.48 at lv 1, ~x1.0 at lv 70: " + c1 + " / " + c70);
		// time to kill stays close to the old formula at low levels.
		for (int lv : new int[]{1, 5, 10, 14, 20}) {
			double k = Schade.modelHoofd(lv);
			// The old and new hp-over-damage ratios are compared. Time to kill may be up to 10 %
			// shorter or 80 % longer than before.
			double oud = (1 + 0.3*(lv-1)) / (1 + 0.02*k);
			double nieuw = 1.4 * (1 + 0.45*(lv-1)) / Schade.hoofdFactor(k);
			double x = nieuw / oud;
			helper.assertTrue(x > 0.9 && x < 1.8, "TTK lv " + lv + " x" + x);
		}

		// dungeon boss xp as a share of a level.
		helper.assertTrue(GrotBaas.xpFactor(1) == 0.5 && GrotBaas.xpFactor(2) == 0.75 && GrotBaas.xpFactor(4) == 0.86 && GrotBaas.xpFactor(5) == 0.5 && GrotBaas.xpFactor(7) == 0.5, "dungeon boss share of a level");
		// Half of the xp needed for level 14 must land between 850 and 900.
		long zwamgrot = Math.round(Levels.xpVoor(14) * 0.5);
		helper.assertTrue(zwamgrot > 850 && zwamgrot < 900, "Zwamgrot boss lv 14: ~870 xp (was 262): " + zwamgrot);
		helper.succeed();
	}

	/** Boss xp: half a level on the first kill, a tenth on repeat kills, never more than the boss's own xp. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void baasXpEersteEnHerhaal(GameTestHelper helper) {
		ServerLevel sl = helper.getLevel();
		BlockPos b = helper.absolutePos(new BlockPos(1, 1, 1));

		// Koning Klodder lv 3: its own xp is more than half a level; the boss reward caps it.
		KoningKlodder kk = BazenRegistry.KONING_KLODDER.get().create(sl, EntitySpawnReason.COMMAND);
		kk.snapTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5, 0, 0);
		kk.stelIn(3, Element.WATER, false, Set.of());
		long stap = Levels.xpVoor(3);
		helper.assertTrue(kk.xp() > stap / 2, "Koning Klodder lv 3 would give more than half a level: " + kk.xp() + " vs " + stap);
		// Exact equality, so baasXp must round half a level step the same way Math.round does.
		helper.assertTrue(kk.baasXp(true) == Math.round(stap * 0.5), "first kill: half a level: " + kk.baasXp(true));
		helper.assertTrue(kk.baasXp(false) == Math.round(stap * 0.1), "repeat kill: a tenth of a level: " + kk.baasXp(false));
		kk.stelIn(1, Element.WATER, false, Set.of());
		// At level 1 the cap by the boss's own xp may apply. Repeat ≤ first ≤ own xp must hold
		// either way.
		helper.assertTrue(kk.baasXp(false) <= kk.baasXp(true) && kk.baasXp(true) <= kk.xp(), "never more than its own xp / the first kill");

		// group xp: every player once.
		ServerPlayer a = GuhMockPlayer.of(helper), c = GuhMockPlayer.of(helper);
		// Player a is listed twice. geefXpGroep must reward each distinct player once, giving 2
		// entries.
		List<ServerPlayer> helpers = List.of(a, c, a);
		helper.assertTrue(Spelers.geefXpGroep(helpers, 10, "test").size() == 2, "each player once");
		helper.succeed();
	}

	/** Boss xp shares for the zone 7 raid bosses and the dungeon bosses. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void baasXpGrottenEnRaids(GameTestHelper helper) {
		for (Object[] r : new Object[][]{
			// zone 7 raid bosses: id, level, first kill share, repeat share.
			{"vr_z7_baas_boorkop", 68, 0.60, 0.60}, {"vr_z7_baas_wijsneus", 70, 0.50, 0.50},
			{"vr_z7_baas_omroep", 70, 0.25, 0.20}, {"vr_z7_baas_posterwand", 70, 0.25, 0.20},
			{"vr_z7_baas_grote_demper", 68, 0.35, 0.10}
		}) bossXp(helper, (String) r[0], (int) r[1], (double) r[2], (double) r[3]);
		// dungeon bosses straight from their registry.
		bossXp(helper, GrotBazen.ZWAMGROT.get(), 14, 0.50, 0.50);
		bossXp(helper, GrotBazen.KRISTALGROT.get(), 25, 0.75, 0.60);
		bossXp(helper, GrotBazen.WORTELGROT.get(), 48, 0.86, 0.60);
		bossXp(helper, GrotBazen.KORAALGROT.get(), 56, 0.86, 0.55);
		bossXp(helper, GrotBazen.WOLKENGROT.get(), 60, 0.50, 0.45);
		bossXp(helper, GrotBazen.ZOUTGROT.get(), 67, 0.50, 0.50);
		helper.succeed();
	}

	private static void bossXp(GameTestHelper helper, String id, int lv, double eerste, double later) {
		Identifier rl = Identifier.parse("guhs:" + id);
		// Without this check an unknown id would reach the cast below as the registry's default
		// entity type.
		helper.assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(rl), "no entity " + rl);
		bossXp(helper, BuiltInRegistries.ENTITY_TYPE.getValue(rl), lv, eerste, later);
	}

	private static void bossXp(GameTestHelper helper, EntityType<?> type, int lv, double eerste, double later) {
		// Every type passed in must create a VadsrijkBaas, or this cast throws.
		VadsrijkBaas b = (VadsrijkBaas) type.create(helper.getLevel(), EntitySpawnReason.COMMAND);
		BlockPos p = helper.absolutePos(new BlockPos(1, 1, 1));
		b.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
		b.stelIn(lv, Element.ROZE, false, Set.of());
		long stap = Levels.beloningXp(lv);
		String n = type + " lv " + b.mobLevel() + ": ";
		// A boss that clamps or changes the requested level fails here before the xp checks.
		helper.assertTrue(b.mobLevel() == lv, n + "expected lv " + lv);
		// The tolerance of 1 covers rounding of level step × share to a whole xp value.
		helper.assertTrue(Math.abs(b.baasXp(true) - stap * eerste) <= 1, n + "first " + b.baasXp(true) + " vs " + stap*eerste);
		helper.assertTrue(Math.abs(b.baasXp(false) - stap * later) <= 1, n + "later " + b.baasXp(false) + " vs " + stap*later);
		b.discard();
	}

}
