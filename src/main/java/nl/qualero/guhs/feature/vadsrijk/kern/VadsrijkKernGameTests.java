/*
 * Game tests for the Vadsrijk core, each run in one batch on an empty template, mostly against a
 * mock player. They cover the inventory swap into and out of the realm, including the stash, a
 * save round trip and extra accessory slots. They also cover loot rolls and rarity, the element
 * triangle, the damage, defence and level formulas, and wearing jewellery by direct set,
 * shift-click and right-click. Tests that change shared static lists or flags (ExtraVakken.ALLE,
 * Spelers.EXTRA_STATS, Sieraden.TEST_OVERAL) or the player's worn rings undo this in finally
 * blocks, so later tests in the batch start from the usual state.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.kern.compat.ExtraVakken;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonus;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.storage.Nbt;

public class VadsrijkKernGameTests {
	/**
	 * Batch name shared by every test here, so they are scheduled together.
	 */
	private static final String BATCH = "vadsrijk_kern";

	/**
	 * Snapshot of every slot as independent copies, so later changes to the live stacks cannot
	 * alter the reference that gelijk compares against.
	 */
	private static java.util.List<ItemStack> kopie(Inventory inv) {
		java.util.List<ItemStack> l = new java.util.ArrayList<>();
		for (int i = 0; i < inv.getContainerSize(); i++) l.add(inv.getItem(i).copy());
		return l;
	}

	/**
	 * Slot-by-slot comparison with ItemStack.matches, which checks item, count and components. It
	 * walks a.size() slots, so a must come from kopie of an inventory at least that large.
	 */
	private static boolean gelijk(java.util.List<ItemStack> a, Inventory inv) {
		for (int i = 0; i < a.size(); i++)
			if (!ItemStack.matches(a.get(i), inv.getItem(i))) return false;
		return true;
	}

	/**
	 * Sums stack counts rather than occupied slots, so a full stack of 64 weighs 64 in the
	 * before/after comparison.
	 */
	private static int totaal(Inventory inv) {
		int n = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) n += inv.getItem(i).getCount();
		return n;
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void inventarisWisselVerliestNiks(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		SpelerData d = Spelers.data(p);
		Inventory inv = p.getInventory();
		// 'thuis': main inventory, armour, offhand, crafting grid, carried item, selected slot
		ItemStack naam = new ItemStack(Items.DIAMOND_SWORD);
		naam.set(DataComponents.CUSTOM_NAME, Component.literal("Opa's zwaard"));
		naam.setDamageValue(17);
		inv.setItem(0, naam);
		inv.setItem(4, new ItemStack(Items.COBBLESTONE, 64));
		inv.setItem(35, new ItemStack(Items.CAKE, 1));
		p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
		p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
		p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
		// The crafting grid and the cursor are not part of Inventory, so totaal does not see them;
		// their 3 planks and 5 apples are added by hand to voor below.
		p.inventoryMenu.getCraftSlots().setItem(0, new ItemStack(Items.OAK_PLANKS, 3));
		p.inventoryMenu.setCarried(new ItemStack(Items.APPLE, 5));
		inv.setSelectedSlot(4);
		// Expected total after coming home: everything in the inventory now, plus 3 grid planks
		// and 5 carried apples, all of which must land back in the inventory.
		int voor = totaal(inv) + 3 + 5;

		// naarRijk returns true only when it actually swaps and sets d.binnen; the second call
		// must return false and change nothing.
		helper.assertTrue(Inventaris.naarRijk(p) && d.binnen, "swapped in");
		helper.assertTrue(inv.isEmpty() && p.inventoryMenu.getCarried().isEmpty()
				&& p.inventoryMenu.getCraftSlots().isEmpty(), "nothing of home comes in (not the cursor, not the grid)");
		helper.assertTrue(!Inventaris.naarRijk(p), "swapping in twice does nothing");

		// a Vadsrijk sword in the inside inventory
		BasisType t = BasisTypes.van("kussenzwaard");
		// Fixed seed 5 makes the rolled sword reproducible; a copy goes into slot 2 so rijk stays
		// untouched as the reference for the later exact match.
		ItemStack rijk = Rollen.stack(Rollen.rol(t, 3, Zeldzaamheid.EPISCH, RandomSource.create(5L)));
		inv.setItem(2, rijk.copy());
		// Serialize the data and load it into a fresh SpelerData, to check that the inside flag
		// and the stash of home items survive saving.
		CompoundTag tag = Nbt.write(p.registryAccess(), d::serialize);
		SpelerData terug = new SpelerData();
		terug.deserialize(Nbt.input(p.registryAccess(), tag));
		helper.assertTrue(terug.binnen && terug.opgeborgen.size() == d.opgeborgen.size(), "the stash survives a save");

		// d itself is reloaded from the same tag before swapping out, so the swap home runs on
		// data that has been through a save.
		d.deserialize(Nbt.input(p.registryAccess(), tag));
		helper.assertTrue(Inventaris.naarThuis(p) && !d.binnen, "swapped out");
		// Every counted item, including grid planks and cursor apples, must now be in the
		// inventory.
		helper.assertTrue(totaal(inv) == voor, "every item home again (" + totaal(inv) + " of " + voor + ")");
		helper.assertTrue(inv.getItem(0).getHoverName().getString().equals("Opa's zwaard")
				&& inv.getItem(0).getDamageValue() == 17, "components kept");
		helper.assertTrue(p.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).is(Items.NETHERITE_HELMET)
				&& p.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND).is(Items.SHIELD),
				"armour and offhand back in their slots");
		helper.assertTrue(inv.getSelectedSlot() == 4, "the selected slot back");
		// The one inside item, the sword in slot 2, is kept in rijkInventaris while the player is
		// home.
		helper.assertTrue(d.rijkInventaris.size() == 1, "the Vadsrijk sword waits in its own stash");

		// Reference for the second round trip: the home inventory must match this snapshot exactly
		// afterwards.
		java.util.List<ItemStack> thuis = kopie(inv);
		Inventaris.naarRijk(p);
		helper.assertTrue(ItemStack.matches(inv.getItem(2), rijk), "the Vadsrijk sword exactly as it was");
		// an unexpected extra item in the Vadsrijk stash
		net.minecraft.nbt.CompoundTag spook = d.opgeborgen.get(0).copy();
		d.rijkInventaris.add(spook);
		Inventaris.naarThuis(p);
		helper.assertTrue(gelijk(thuis, inv), "home inventory identical after a second round");
		helper.assertTrue(Inventaris.gevondenAantal(p, true) == 1,
				"the unexpected stash item went to the found items, not lost");
		// Empty the data lists so nothing left by this test is carried further.
		d.gevonden.clear();
		d.rijkInventaris.clear();
		d.opgeborgen.clear();

		helper.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void lootRollenBinnenBereik(GameTestHelper helper) {
		// Fixed seed 42 so a failing roll can be reproduced.
		RandomSource r = RandomSource.create(42L);
		BasisType t = BasisTypes.van("pluishamer");
		helper.assertTrue(t != null, "kern base type registered");
		for (Zeldzaamheid z : Zeldzaamheid.values()) {
			for (int i = 0; i < 400; i++) {
				// 1 + nextInt(20) gives levels 1 to 20, and 400 rolls run for every rarity.
				int lvl = 1 + r.nextInt(20);
				Uitrusting u = Rollen.rol(t, lvl, z, r);
				int n = u.bonussen().size();
				// The bonus count must respect both the rarity's own bounds and the absolute range
				// 1 to 5.
				helper.assertTrue(n >= z.minBonus && n <= z.maxBonus && n >= 1 && n <= 5,
						z + ": bonus count " + n);

				// HashSet.add returns false for a stat already seen, which flags a duplicate
				// bonus.
				Set<Object> stats = new HashSet<>();
				for (Bonus b : u.bonussen()) {
					helper.assertTrue(stats.add(b.stat()), "no stat twice");
					double[] br = Bonussen.bereik(b.stat(), lvl);
					// The 1e-9 slack lets a value rolled exactly at a range end pass despite
					// floating-point rounding.
					helper.assertTrue(b.waarde() >= br[0] - 1.0e-9 && b.waarde() <= br[1] + 1.0e-9,
							b + " in " + br[0] + ".." + br[1]);
				}
				helper.assertTrue(u.flavour() >= 0 && u.flavour() < t.flavours(), "flavour index");
				// and they stream over the component
				ItemStack s = Rollen.stack(u);
				// Writing the roll onto a stack and reading it back must give an equal Uitrusting.
				helper.assertTrue(u.equals(Rollen.van(s)), "component on the stack");
			}
		}
		// rarer hits harder
		Uitrusting gewoon = Rollen.rol(t, 5, Zeldzaamheid.GEWOON, r);
		Uitrusting guhd = Rollen.rol(t, 5, Zeldzaamheid.GUHDDELIJK, r);
		helper.assertTrue(Rollen.wapenSchade(guhd) > Rollen.wapenSchade(gewoon), "rarer hits harder");
		// verpluisd is nutteloos
		helper.assertTrue(Rollen.wapenSchade(guhd.metVerpluisd(true)) == 1.0
				&& Rollen.stats(guhd.metVerpluisd(true)).alles().isEmpty(), "verpluisd = useless until repaired");
		// rarity sanity: rollen is streng dalend
		int[] tel = new int[Zeldzaamheid.values().length];
		// 20000 rolls with factor 1.0, counted by ordinal; strictly falling counts mean the enum
		// is ordered from most to least common.
		for (int i = 0; i < 20000; i++) tel[Zeldzaamheid.rol(r, 1.0).ordinal()]++;
		for (int i = 1; i < tel.length; i++) {
			helper.assertTrue(tel[i] < tel[i - 1], "each rarity is rarer than the one before");
		}
		helper.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void elementDriehoek(GameTestHelper helper) {
		// Element.factor takes attacker, defender and a flag; the cycle is VUUR beats NATUUR beats
		// WATER beats VUUR at 1.25, and the reverse pairs give 0.7.
		helper.assertTrue(Element.factor(Element.VUUR, Element.NATUUR, false) == 1.25, "vuur > natuur");
		helper.assertTrue(Element.factor(Element.NATUUR, Element.WATER, false) == 1.25, "natuur > water");
		helper.assertTrue(Element.factor(Element.WATER, Element.VUUR, false) == 1.25, "water > vuur");
		helper.assertTrue(Element.factor(Element.NATUUR, Element.VUUR, false) == 0.7, "natuur weak against vuur");
		helper.assertTrue(Element.factor(Element.VUUR, Element.WATER, false) == 0.7, "vuur weak against water");
		helper.assertTrue(Element.factor(Element.WATER, Element.NATUUR, false) == 0.7, "water weak against natuur");
		helper.assertTrue(Element.factor(Element.VUUR, Element.VUUR, true) == 1.0, "same element: neutral");
		// ROZE depends on the flag: 1.25 against WATER when it is true, neutral 1.0 when it is
		// false.
		helper.assertTrue(Element.factor(Element.ROZE, Element.WATER, true) == 1.25
				&& Element.factor(Element.ROZE, Element.WATER, false) == 1.0, "roze: strong only against ontvadst");
		helper.assertTrue(Element.factor(Element.GEEN, Element.VUUR, true) == 1.0, "no element: neutral");
		helper.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void schadeEnLevels(GameTestHelper helper) {
		// Stats.van takes alternating stat and value pairs: kracht 50, kritiekschade 20,
		// elementschade 10.
		Stats s = Stats.van(Stat.KRACHT, 50, Stat.KRITIEKSCHADE, 20, Stat.ELEMENTSCHADE, 10);
		// 10 dmg base: 10 x (1 + 0.01 x 50 kracht) = 15
		double gewoon = Schade.aanval(10, s, Schade.Soort.MELEE, false, Element.GEEN, Element.WATER, true);
		helper.assertTrue(Math.abs(gewoon - 15.0) < 1e-9,
				"1101-balans: 10 x (1 + 1% x 50 kracht) = 15, got " + gewoon);
		// 1.7 × (1 + 50 × 1%) = 1.7 × 1.5 = 2.55.
		helper.assertTrue(Math.abs(Schade.hoofdFactor(50) - 2.55) < 1e-9,
				"1101-balans: player main-stat factor 1.7 x (1 + 0.5)");
		// Crit on the same hit: 15 × (1.5 + 20%) = 15 × 1.7 = 25.5.
		double krit = Schade.aanval(10, s, Schade.Soort.MELEE, true, Element.GEEN, Element.WATER, true);
		helper.assertTrue(Math.abs(krit - 25.5) < 1e-9, "crit x(1.5 + 20%)");
		// vuur vs natuur: weakness x1.25, +10% elementschade
		double vuur = Schade.aanval(10, s, Schade.Soort.MELEE, false, Element.VUUR, Element.NATUUR, false);
		helper.assertTrue(Math.abs(vuur - 20.625) < 1e-9, "element weakness x1.25 and +10% elementschade");
		// magic uses wijsheid (0 here)
		double magie = Schade.aanval(10, s, Schade.Soort.MAGIE, false, Element.GEEN, null, false);
		helper.assertTrue(Math.abs(magie - 10.0) < 1e-9, "magic uses wijsheid (0 here)");
		// defence: beyond level, and the resist cap
		helper.assertTrue(Math.abs(Schade.verdediging(100, Stats.van(Stat.VERDEDIGING, 50), Element.GEEN, 5)
				- (100 * 100.0 / 150)) < 1e-9, "50 def vs level 5 takes a third off");
		// 200 elementweerstand would exceed the cap; at the 75% cap, 100 incoming leaves 25.
		helper.assertTrue(Math.abs(Schade.verdediging(100, Stats.van(Stat.ELEMENTWEERSTAND, 200), Element.VUUR)
				- 100 * 0.25) < 1e-9, "resist capped at 75%");
		// levels: total -> level is the inverse of the curve
		for (int l = 1; l <= 100; l++) {
			helper.assertTrue(Levels.levelVan(Levels.totaalVoor(l)) == l, "level " + l + " round trip");
			helper.assertTrue(l == 1 || Levels.levelVan(Levels.totaalVoor(l) - 1) == l - 1,
					"one xp short of " + l);
			helper.assertTrue(l == 100 || Levels.xpVoor(l + 1) > Levels.xpVoor(l), "the curve rises");
		}
		// A very large xp total must still give level 100.
		helper.assertTrue(Levels.levelVan(2305843009213693951L) == 100, "capped at 100");

		// class growth + Vads
		Klasse ridder = Klassen.van("knuffelridder");
		// knuffelridder's base stats must rise with level: Vads from 1 to 10, kracht from 10 to
		// 20.
		helper.assertTrue(ridder != null && ridder.basis(10).get(Stat.VADS) > ridder.basis(1).get(Stat.VADS)
				&& ridder.basis(20).get(Stat.KRACHT) > ridder.basis(10).get(Stat.KRACHT), "stats grow by level");
		ServerPlayer p = GuhMockPlayer.of(helper);
		// Exactly the total for level 5, with source "test"; the player must then be level 5 with
		// Vads refilled to the maximum.
		Spelers.geefXp(p, Levels.totaalVoor(5), "test");
		helper.assertTrue(Spelers.level(p) == 5 && Spelers.vads(p) == Spelers.maxVads(p), "level 5, full Vads");
		helper.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void accessoireVakkenWisselMee(GameTestHelper helper) {
		// extra accessory slots are swapped along with the inventory
		ServerPlayer p = GuhMockPlayer.of(helper);
		// A three-slot container stands in for an accessory mod; the Bron exposes each slot as a
		// Vak with get and set.
		SimpleContainer nep = new SimpleContainer(3);
		ExtraVakken.Bron bron = new ExtraVakken.Bron() {
			@Override public String id() { return "test_accessoires"; }
			@Override public List<ExtraVakken.Vak> vakken(ServerPlayer sp) {
				List<ExtraVakken.Vak> l = new ArrayList<>();
				for (int i = 0; i < nep.getContainerSize(); i++) {
					final int slot = i;
					l.add(new ExtraVakken.Vak() {
						@Override public ItemStack get() { return nep.getItem(slot); }
						@Override public void set(ItemStack st) { nep.setItem(slot, st); }
					});
				}
				return l;
			}
		};
		// ALLE is a shared static list, so the source is removed in finally even if an assertion
		// fails.
		ExtraVakken.ALLE.add(bron);
		try {
			// Slot 0 stays empty; the totem and elytra are the home accessories.
			nep.setItem(1, new ItemStack(Items.TOTEM_OF_UNDYING)); // home
			nep.setItem(2, new ItemStack(Items.ELYTRA));
			Inventaris.naarRijk(p);
			helper.assertTrue(nep.isEmpty(), "accessories are put away inside");
			// The feather placed while inside counts as an inside accessory.
			nep.setItem(1, new ItemStack(Items.FEATHER)); // found inside
			Inventaris.naarThuis(p);
			helper.assertTrue(nep.getItem(1).is(Items.TOTEM_OF_UNDYING) && nep.getItem(2).is(Items.ELYTRA),
					"accessories back in their own slots");
			Inventaris.naarRijk(p);
			// On re-entering, the feather returns to slot 1 and slot 2 stays empty, since the
			// elytra belongs to the home side.
			helper.assertTrue(nep.getItem(1).is(Items.FEATHER) && nep.getItem(2).isEmpty(),
					"the inside accessory comes back inside");
			Inventaris.naarThuis(p);
			helper.assertTrue(nep.getItem(1).is(Items.TOTEM_OF_UNDYING), "and home again");
		} finally {
			ExtraVakken.ALLE.remove(bron);
			// The fake source's stash entries are cleared so they are not replayed on this player.
			Spelers.data(p).rijkInventaris.clear(); // the fake's stash is nonsense
		}
		helper.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void sieradenEnExtraStats(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		// Kritiek before any ring is worn, used as the baseline.
		double voor = Spelers.stats(p).get(Stat.KRITIEK);
		BasisType ring = BasisTypes.van("roze_ring");
		Uitrusting u = Rollen.rol(ring, 1, Zeldzaamheid.GEWOON, RandomSource.create(3L));
		Sieraden.zet(p, Slot.RING, Rollen.stack(u));
		double met = Spelers.stats(p).get(Stat.KRITIEK);
		helper.assertTrue(met > voor, "the ring adds kritiek (" + voor + " -> " + met + ")");
		// survives a save
		CompoundTag tag = Nbt.write(p.registryAccess(), Spelers.data(p)::serialize);
		// Reload the player's data from its own save; kritiek must come out exactly equal.
		Spelers.data(p).deserialize(Nbt.input(p.registryAccess(), tag));
		helper.assertTrue(Spelers.stats(p).get(Stat.KRITIEK) == met, "the ring survives a save");
		// level gate: a high-level ring is dead weight
		Sieraden.zet(p, Slot.RING, Rollen.stack(Rollen.rol(ring, 9, Zeldzaamheid.GEWOON, RandomSource.create(3L))));
		helper.assertTrue(Spelers.stats(p).get(Stat.KRITIEK) == voor, "a level 9 ring does nothing at level 1");
		// extra stat source
		java.util.function.Function<ServerPlayer, Stats> set = sp -> Stats.van(Stat.LEVENSROOF, 7);
		Spelers.EXTRA_STATS.add(set);
		try {
			helper.assertTrue(Spelers.stats(p).get(Stat.LEVENSROOF) == 7.0, "an extra stat source counts");
		} finally {
			Spelers.EXTRA_STATS.remove(set);
		}
		helper.succeed();
	}

	@GuhTest(template = "empty", batch = BATCH)
	public static void sieraadShiftKlik(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Slot RING = Slot.RING;
		Inventory inv = p.getInventory();
		BasisType ring = BasisTypes.van("roze_ring");
		try {
			ItemStack a = Rollen.stack(Rollen.rol(ring, 1, Zeldzaamheid.GEWOON, RandomSource.create(3L)));
			ItemStack b = Rollen.stack(Rollen.rol(ring, 1, Zeldzaamheid.ZELDZAAM, RandomSource.create(4L)));
			// first ring: onto its slot, out of the inventory
			inv.setItem(5, a.copy());
			helper.assertTrue(Sieraden.wisselMetInventaris(p, 5), "shift-click wears the ring");
			helper.assertTrue(inv.getItem(5).isEmpty(), "the ring left the inventory slot");
			// isSameItemSameComponents ignores count, so only the ring's identity and rolled
			// components are compared.
			helper.assertTrue(ItemStack.isSameItemSameComponents(Sieraden.get(p, RING), a), "the ring is worn");
			// second ring: the 2nd slot, not a swap
			ItemStack c2 = Rollen.stack(Rollen.rol(ring, 1, Zeldzaamheid.GEWOON, RandomSource.create(6L)));
			inv.setItem(6, c2.copy());
			helper.assertTrue(Sieraden.wisselMetInventaris(p, 6), "a second ring goes into the 2nd ring slot");
			helper.assertTrue(ItemStack.isSameItemSameComponents(Sieraden.get(p, Slot.RING2), c2),
					"the 2nd ring slot holds it");
			// third ring swaps: the LOWEST occupied ring slot (the first) goes back
			inv.setItem(7, b.copy());
			helper.assertTrue(Sieraden.wisselMetInventaris(p, 7), "a third ring swaps");
			helper.assertTrue(ItemStack.isSameItemSameComponents(Sieraden.get(p, RING), b), "the new ring is worn");
			helper.assertTrue(ItemStack.isSameItemSameComponents(inv.getItem(7), a),
					"the old ring took its inventory slot");
			// level gate + non-jewellery
			ItemStack hoog = Rollen.stack(Rollen.rol(ring, 9, Zeldzaamheid.GEWOON, RandomSource.create(5L)));
			inv.setItem(8, hoog.copy());
			helper.assertFalse(Sieraden.wisselMetInventaris(p, 8), "a level 9 ring is refused at level 1");
			helper.assertTrue(ItemStack.isSameItemSameComponents(inv.getItem(8), hoog), "and stays in the inventory");
			inv.setItem(9, new ItemStack(net.minecraft.world.item.Items.COBBLESTONE, 3));
			helper.assertFalse(Sieraden.wisselMetInventaris(p, 9), "cobblestone is no jewellery");
			helper.assertTrue(inv.getItem(9).getCount() == 3, "cobblestone untouched");
			// bad index does nothing
			helper.assertFalse(Sieraden.wisselMetInventaris(p, 40), "an index outside the 36 slots does nothing");
			// unwear zonder-check: the slot takes it, the inventory takes it back
			inv.clearContent();
			helper.assertTrue(Sieraden.afZonderCheck(p, RING), "clicking the worn slot takes it off");
			helper.assertTrue(Sieraden.get(p, RING).isEmpty(), "nothing worn any more");
			boolean terug = false;
			for (int i = 0; i < 36; i++) terug |= ItemStack.isSameItemSameComponents(inv.getItem(i), b);
			helper.assertTrue(terug, "the ring is back in the inventory");
		} finally {
			// Empty both ring slots even on failure, so worn rings do not affect other tests.
			Sieraden.zet(p, RING, ItemStack.EMPTY);
			Sieraden.zet(p, Slot.RING2, ItemStack.EMPTY);
		}
		helper.succeed();
	}

	/**
	 * Walk-up-and-right-click jewellery changing, through the REAL interaction
	 * path: gameMode.useItem on a selected hotbar ring = what a right-click does.
	 */
	@GuhTest(template = "empty", batch = BATCH)
	public static void sieraadRechtsklikHotbar(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Slot RING = Slot.RING;
		BasisType ring = BasisTypes.van("roze_ring");
		// TEST_OVERAL is a static flag and is reset in finally.
		nl.qualero.guhs.feature.vadsrijk.kern.Sieraden.TEST_OVERAL = true; // no class, no level worries
		try {
			ItemStack a = Rollen.stack(Rollen.rol(ring, 1, Zeldzaamheid.GEWOON, RandomSource.create(13L)));
			ItemStack b = Rollen.stack(Rollen.rol(ring, 1, Zeldzaamheid.ZELDZAAM, RandomSource.create(14L)));
			ItemStack c = Rollen.stack(Rollen.rol(ring, 1, Zeldzaamheid.EPISCH, RandomSource.create(15L)));
			// both ring slots full, and the new one in the SELECTED hotbar slot
			Sieraden.zet(p, RING, a.copy());
			Sieraden.zet(p, Slot.RING2, b.copy());
			// Selecting slot 0 and putting c there makes c the main-hand item passed to useItem.
			p.getInventory().setSelectedSlot(0);
			p.getInventory().setItem(0, c.copy());
			// the REAL path: righthand click, what minecraft does when you hold the ring
			p.gameMode.useItem(p, helper.getLevel(),
					p.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND),
					net.minecraft.world.InteractionHand.MAIN_HAND);
			helper.assertTrue(ItemStack.isSameItemSameComponents(Sieraden.get(p, RING), c),
					"the new ring is worn");
			// the LOWEST ring (a) comes back; cross-slot swap: b stays put
			int terug = 0;
			for (int i = 0; i < p.getInventory().getContainerSize(); i++)
				if (ItemStack.isSameItemSameComponents(p.getInventory().getItem(i), a)) terug++;
			helper.assertTrue(terug == 1, "the old ring came back into the inventory (found " + terug
					+ "), hand: " + p.getMainHandItem());
		} finally {
			nl.qualero.guhs.feature.vadsrijk.kern.Sieraden.TEST_OVERAL = false;
			Sieraden.zet(p, RING, ItemStack.EMPTY);
			Sieraden.zet(p, Slot.RING2, ItemStack.EMPTY);
		}
		helper.succeed();
	}
}
