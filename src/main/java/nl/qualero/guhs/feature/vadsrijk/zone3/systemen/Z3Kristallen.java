/*
 * Registers four zone-3 crystal types in the shared crystal tables and item register when the
 * class loads. init then wraps the socket-count roll and adds a drop hook for defeated mobs. Below
 * level 30 the roll defers to whatever roller was set before init, and crystals only drop from
 * zone-3 mobs of level 30 or higher.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;

public final class Z3Kristallen {
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
	public static final List<String> SOORTEN = List.of("amberroze", "honingkristal", "wortelkristal", "schemerkristal");
	public static final int ZONE3_LEVEL = 30, DRIE_LEVEL = 45;
	private Z3Kristallen() {
	}

	static {
		soort(new Kristallen.Soort("amberroze", Stat.LEVENSROOF, 1, 0xFF9A6A, "vr_z3_kristal_amberroze"));
		soort(new Kristallen.Soort("honingkristal", Stat.HEALKRACHT, 4, 0xFFC830, "vr_z3_kristal_honingkristal"));
		soort(new Kristallen.Soort("wortelkristal", Stat.VERDEDIGING, 7, 0x6AC8A0, "vr_z3_kristal_wortelkristal"));
		soort(new Kristallen.Soort("schemerkristal", Stat.COOLDOWNREDUCTIE, 1.5, 0x9A7AE8, "vr_z3_kristal_schemerkristal"));
	}

	private static void soort(Kristallen.Soort s) {
		Kristallen.SOORTEN.put(s.id(), s);
		Kristallen.ITEM.put(s.id(), ITEMS.registerItem(s.itemId(), p -> new Kristallen.KristalItem(p, s.id()),
			() -> new Item.Properties().stacksTo(64)));
	}

	/**
	 * The previous roller is saved before replacing it, so levels below ZONE3_LEVEL keep their old
	 * behaviour.
	 */
	static void init() { oud = Rollen.SOKJES; Rollen.SOKJES = Z3Kristallen::sokjes; Haken.VERSLAGEN.add((java.util.function.Consumer<Haken.Verslagen>) Z3Kristallen::drop); }
	private static Rollen.SokjesRol oud;
	/**
	 * The tables are indexed by rarity ordinal and cover ordinals 0 to 5. For ordinal 2 there is a
	 * 65% chance of at least 1, a 22% chance of reaching 2, and at level 45+ a 4% chance of 3. The
	 * last rarity always gives 2, or 3 at level 45 and above.
	 */
	public static int sokjes(BasisType t, int level, Zeldzaamheid z, RandomSource r) {
		if (level < ZONE3_LEVEL) return oud == null ? 0 : oud.aantal(t, level, z, r);
		double[] een = {0.35, 0.50, 0.65, 0.85, 1, 1}, twee = {0, 0.10, 0.22, 0.40, 0.60, 1},
				drie = {0, 0, 0.04, 0.10, 0.20, 1};
		int i = z.ordinal();
		if (r.nextDouble() >= een[i]) return 0;
		if (r.nextDouble() >= twee[i]) return 1;
		return level >= DRIE_LEVEL && r.nextDouble() < drie[i] ? 3 : 2;
	}

	static void drop(Haken.Verslagen v) {
		var m = v.mob(); if (m.mobLevel() < ZONE3_LEVEL || !Z3Lagen.inZone3(m.getX(), m.getZ())) return;
		boolean baas = m instanceof nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
		int q = Kristallen.dropKwaliteit(m.elite(), baas);
		// Each helper rolls on their own: bosses always drop, elites drop 35% of the time and
		// others 8%. Every drop is one crystal of a random type at the shared quality q.
		double kans = baas ? 1 : m.elite() ? .35 : .08;
		for (var p : v.helpers()) {
			if (p.getRandom().nextDouble() >= kans) continue;
			var s = Kristallen.stack(SOORTEN.get(p.getRandom().nextInt(SOORTEN.size())), q, 1);
			nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel.laatVallen(p, m.position().add(0, .5, 0),
				new nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat(List.of(s), 0), q);
		}
	}
}
