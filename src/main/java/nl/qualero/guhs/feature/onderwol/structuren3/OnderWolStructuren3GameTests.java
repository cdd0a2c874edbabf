/*
 * Game tests for the third set of underground structures: registration, placement, jigsaw wiring,
 * loot, clothing, language texts and the working power plant. Registry tests loop over
 * OnderWolStructuren3.STRUCTUREN and look up the structure, structure set and start pool under the
 * same id. Loot is checked two ways: through the server's reloadable registries, and as raw JSON
 * read with json. tel rolls a chest table many times and counts matching stacks; the frequency and
 * clothing tests compare those counts with fixed bounds. Each test calls helper.succeed() only
 * after all its assertions, and a failed assertTrue throws before that point.
 */
package nl.qualero.guhs.feature.onderwol.structuren3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.onderwol.bouw.GrotBouwStructure;
import nl.qualero.guhs.feature.onderwol.bouw.KrachtProef;
import nl.qualero.guhs.feature.techmachine.VadsmolenBlockEntity;
import nl.qualero.guhs.feature.toveren.Spreuken;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModItems;

public class OnderWolStructuren3GameTests {
	/**
	 * VELD is the test template most tests run on, and BATCH groups every test here into one
	 * batch.
	 */
	private static final String VELD = "onderwol_bouw_test";
	private static final String BATCH = "onderwol_structuren3";

	/**
	 * Names here must have a spread spacing of at least 64. Every other structure must have a
	 * spacing from 30 to 48 inclusive.
	 */
	private static final List<String> ZELDZAAM = List.of("oude_guhtempel", "oude_bankkluis");
	/**
	 * These chest tables are checked under chests/onderwol/. Besides structure names, the list
	 * holds extra room tables such as the _geheim and _hal ones.
	 */
	private static final List<String> LOOT = List.of("grotdisco", "oude_wolspinnerij", "sterrengrot",
			"knuffelkuil", "verrassingsfeestje",
			"oude_guhtempel", "oude_guhtempel_geheim", "oude_bankkluis", "oude_bankkluis_hal");

	/**
	 * Returns null when the classpath resource is absent, so callers can assert on it. A null
	 * resource is allowed in try-with-resources, which then skips closing it. An IOException is
	 * rethrown unchecked, and Gson parse errors propagate as they are.
	 */
	private static JsonObject json(String pad) {
		try (var in = OnderWolStructuren3GameTests.class.getResourceAsStream(pad)) {
			return in == null ? null : JsonParser.parseReader(
					new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@GuhTest(template = VELD, batch = BATCH)
	public static void onderwolStructuren3Bestaan(GameTestHelper helper) {
		var structuren = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE);
        var sets = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
		for (String naam : OnderWolStructuren3.STRUCTUREN) {
			var s = structuren.getOptional(ResourceKey.create(Registries.STRUCTURE, Guhs.id(naam)));
			// assertTrue throws on failure, so the cast below only runs for a present
			// GrotBouwStructure.
			helper.assertTrue(s.isPresent() && s.get() instanceof GrotBouwStructure,
					naam + ": a guhs:grot_bouw");
			GrotBouwStructure g = (GrotBouwStructure) s.get();
			// The band bottom must be at least 12, and maxY must not be below it. For example,
			// bandOnder 12 with maxY 12 passes, while bandOnder 11 fails.
			helper.assertTrue(g.bandOnder() > 11 && g.maxY() >= g.bandOnder(),
					naam + ": its band lies above the saus sea");
			// The structure needs a positive keepClear and at least six biomes.
			helper.assertTrue(g.keepClear() > 0 && g.biomes().size() > 5,
					naam + ": it claims its room and has biomes");

			// The structure set is registered under the same id as the structure.
			var set = sets.getOptional(ResourceKey.create(Registries.STRUCTURE_SET, Guhs.id(naam)));
			helper.assertTrue(set.isPresent() && set.get().placement() instanceof RandomSpreadStructurePlacement,
					naam + ": a random spread set");
			int spacing = ((RandomSpreadStructurePlacement) set.get().placement()).spacing();
			// Example: a spacing of 64 passes for a rare name, while 49 fails for a common one.
			if (ZELDZAAM.contains(naam))
				helper.assertTrue(spacing >= 64, naam + " is rare: spacing " + spacing);
			else
				helper.assertTrue(spacing >= 30 && spacing <= 48,
						naam + " comes now and then: spacing " + spacing);
		}
		helper.succeed();
	}

	/** Elke start-pool heeft het anker en het markeertje van de schacht. */
	@GuhTest(template = VELD, batch = BATCH)
	public static void onderwolStructuren3Ankers(GameTestHelper helper) {
		var pools = helper.getLevel().registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
        var manager = helper.getLevel().getStructureManager();
		for (String naam : OnderWolStructuren3.STRUCTUREN) {
			// Start pools live at onderwol/<naam>/start. A missing pool fails the assertion before
			// the loop dereferences it.
			StructureTemplatePool pool = pools.getOptional(
					ResourceKey.create(Registries.TEMPLATE_POOL, Guhs.id("onderwol/" + naam + "/start"))).orElse(null);
			helper.assertTrue(pool != null, naam + ": its start pool");
			// Seed 1 keeps the order repeatable. Every element is checked anyway, so order does
			// not affect the outcome.
			for (var e : pool.getShuffledTemplates(RandomSource.create(1))) {
				var jigsaws = e.getShuffledJigsawBlocks(manager, BlockPos.ZERO,
						Rotation.NONE, RandomSource.create(1));
				// Each start element needs two connectors: its own anchor named <naam>_midden and
				// the shared GrotBouwStructure.INGANG marker.
				helper.assertTrue(jigsaws.stream().anyMatch(j -> j.name().equals(Guhs.id(naam + "_midden"))),
						naam + ": the anchor");
				helper.assertTrue(
						jigsaws.stream().anyMatch(j -> j.name().equals(GrotBouwStructure.INGANG)),
						naam + ": the shaft's marker");
			}
		}

		// de Wolspinnerij zit in de zij-pool van het Mijnguhdorp
		StructureTemplatePool zij = pools.getOptional(ResourceKey.create(Registries.TEMPLATE_POOL,
				Guhs.id("onderwol/mijnguhdorp/zij"))).orElseThrow();
		// The spinnerij element is found by matching its toString against the name, among single
		// elements only.
		var spin = zij.getShuffledTemplates(RandomSource.create(1)).stream()
				.filter(e -> e instanceof SinglePoolElement
						&& e.toString().contains("oude_wolspinnerij"))
				.findFirst().orElse(null);
		helper.assertTrue(spin != null, "the Wolspinnerij is in the Mijnguhdorp's side pool");
		// The element must carry the jigsaw that joins it to the village's side tunnel.
		helper.assertTrue(spin.getShuffledJigsawBlocks(manager, BlockPos.ZERO, Rotation.NONE,
				RandomSource.create(1)).stream()
				.anyMatch(j -> j.name().equals(Guhs.id("mijnguhdorp_zij_in"))),
				"with the side tunnel's connector");
		helper.succeed();
	}

	@GuhTest(template = VELD, batch = BATCH)
	public static void onderwolStructuren3LootBestaat(GameTestHelper helper) {
		var server = helper.getLevel().getServer();
		var enchantments = helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
		// Both Spreuken keys must resolve in the enchantment registry.
		helper.assertTrue(enchantments.get(Spreuken.BOEKJE).isPresent()
				&& enchantments.get(Spreuken.ALLE).isPresent(), "the spell tags exist");
		for (String naam : LOOT) {
			// An unknown key comes back as LootTable.EMPTY, so comparing against it is the
			// existence check.
			ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
					Guhs.id("chests/onderwol/" + naam));
			// loot table
			helper.assertTrue(server.reloadableRegistries().getLootTable(key) != LootTable.EMPTY,
					naam + ": its loot table loads");
			// The raw JSON is read so entry names can be checked directly.
			JsonObject tabel = json("/data/guhs/loot_table/chests/onderwol/" + naam + ".json");
			helper.assertTrue(tabel != null, naam + ": its json");
			// iedere item-entry en sub-tabel bestaat écht
			for (JsonElement p : tabel.getAsJsonArray("pools"))
				for (JsonElement e : p.getAsJsonObject().getAsJsonArray("entries")) {
					JsonObject entry = e.getAsJsonObject();
					// Only item and loot_table entries are examined, and only at the top level of
					// each pool's entries.
					String type = entry.get("type").getAsString();
					if (type.equals("minecraft:item")) {
						String item = entry.get("name").getAsString();
						// Identifier.parse throws on a malformed id; otherwise the id must be in
						// the built-in item registry.
						helper.assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.parse(item)),
								naam + ": the item " + item + " exists");
					} else if (type.equals("minecraft:loot_table")) {
						// A loot_table entry names its target as a string in "value"; it must
						// resolve to a table other than EMPTY.
						String sub = entry.get("value").getAsString();
						helper.assertTrue(server.reloadableRegistries()
								.getLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(sub)))
								!= LootTable.EMPTY, naam + ": the table " + sub + " exists");
					}
				}
		}
		helper.succeed();
	}

	/** Hoe vaak er uit [rollen] trekkingen iets voorbij [wat] komt. */
	private static int tel(GameTestHelper helper, String naam, int rollen, final Predicate<ItemStack> wat) {
		// The table is fetched once. An unknown name yields EMPTY, which produces no items and a
		// count of 0.
		LootTable table = helper.getLevel().getServer().reloadableRegistries()
				.getLootTable(ResourceKey.create(Registries.LOOT_TABLE,
						Guhs.id("chests/onderwol/" + naam)));
		int n = 0;
		for (int i = 0; i < rollen; i++) {
			// Each roll gets fresh chest parameters, with the origin at the centre of the test's
			// absolute origin block.
			LootParams params = new LootParams.Builder(helper.getLevel())
					.withParameter(LootContextParams.ORIGIN,
							Vec3.atCenterOf(helper.absolutePos(BlockPos.ZERO)))
					.create(LootContextParamSets.CHEST);
			// Stacks are counted, not items, and one roll can add several matches. A stack of
			// three counts once.
			for (ItemStack s : table.getRandomItems(params))
				if (wat.test(s)) n++;
		}
		return n;
	}

	/** Het Super-vads-sjabloon en Spreukjesboekjes komen alleen uit de zeldzame kisten (en het feestje). */
	@GuhTest(template = VELD, batch = BATCH, timeoutTicks = 200)
	public static void onderwolStructuren3LootExtras(GameTestHelper helper) {
		Item sjabloon = BuiltInRegistries.ITEM.getValue(Guhs.id("super_vads_sjabloon"));
		for (String naam : List.of("oude_guhtempel", "oude_guhtempel_geheim", "oude_bankkluis")) {
			// With 200 rolls, n must be between 11 and 399. The upper bound can exceed the roll
			// count because one roll may yield several matching stacks.
			int n = tel(helper, naam, 200, s -> s.is(sjabloon));
			helper.assertTrue(n > 10 && n < 400,
					naam + ": the super vads template now and then: " + n);
		}
		// The party table joins this check but not the template check above.
		for (String naam : List.of("oude_guhtempel", "oude_guhtempel_geheim", "oude_bankkluis", "verrassingsfeestje")) {
			helper.assertTrue(tel(helper, naam, 200, OnderWolStructuren3GameTests::boekje) > 5,
					naam + ": Spreukjesboekjes");
		}
		// grotdisco stands in for the other buildings. None of its 100 rolls may give a template
		// or a Spreukjesboekje.
		helper.assertTrue(tel(helper, "grotdisco", 100, s -> s.is(sjabloon)
				|| boekje(s)) == 0, "not in the other buildings");
		helper.succeed();
	}

	/**
	 * The result is true only for an enchanted book with the spreukjesboekje item model and
	 * non-empty stored enchantments. The null check comes first so isEmpty is never called on
	 * null.
	 */
	private static boolean boekje(ItemStack s) {
		return s.is(Items.ENCHANTED_BOOK) && Guhs.id("spreukjesboekje").equals(s.get(DataComponents.ITEM_MODEL))
				&& s.get(DataComponents.STORED_ENCHANTMENTS) != null
				&& !s.get(DataComponents.STORED_ENCHANTMENTS).isEmpty();
	}

	@GuhTest(template = VELD, batch = BATCH, timeoutTicks = 200)
	public static void onderwolStructuren3Feestkleding(GameTestHelper helper) {
		// Each party clothing piece needs an item other than air, a source, a texture, and a real
		// chance to drop.
		for (GuhClothes c : OnderWolStructuren3.KLEDING) {
			Item item = ModItems.clothingItem(c);
			helper.assertTrue(item != null && item != Items.AIR, c.id() + ": its item");
			// The source must be "loot_grotten" and a price must exist.
			helper.assertTrue("loot_grotten".equals(KledingBronnen.bron(c))
					&& KledingBronnen.prijs(c) != null, c.id() + ": its source");
			helper.assertTrue(OnderWolStructuren3GameTests.class.getResource(
					"/assets/guhs/textures/entity/guh_clothes/" + c.id() + ".png") != null,
					c.id() + ": its texture");
			// en hij komt ook écht uit het feestje
			helper.assertTrue(tel(helper, "verrassingsfeestje", 200, s -> s.is(item)) > 5,
					c.id() + " from the party's chest");
		}
		// The hat must sit on the head and the scarf on the neck.
		helper.assertTrue(GuhClothes.FEESTHOEDJE.slot == GuhClothes.Slot.HEAD
				&& GuhClothes.SLINGER_SJAALTJE.slot == GuhClothes.Slot.NECK, "the slots");
		helper.succeed();
	}

	/** Iedere regel die Java kent, staat ook in de taalbestanden (en niet meer). */
	@GuhTest(template = VELD, batch = BATCH)
	public static void onderwolStructuren3Teksten(GameTestHelper helper) {
		// Both the Dutch and English language files must hold every key.
		for (String taal : List.of("nl_nl", "en_us")) {
			JsonObject lang = json("/assets/guhs/lang/" + taal + ".json");
			helper.assertTrue(lang != null, taal);
			// For each place, keys .1 through .regels() must exist and .regels()+1 must not. With
			// regels 3, keys .1 to .3 must be present and .4 absent.
			OnderWolStructuren3.PRAAT.forEach((plek, p) -> {
				for (int i = 1; i <= p.regels(); i++)
					helper.assertTrue(lang.has("quest.guhs.onderwol_bouw." + plek + "." + i),
							taal + ": " + plek + " line " + i);
				helper.assertTrue(!lang.has("quest.guhs.onderwol_bouw." + plek + "." + (p.regels() + 1)),
						taal + ": " + plek + " has no more lines than Java knows");
			});
			// Each structure needs both a name and a tooltip for the Superkompas.
			for (String s : OnderWolStructuren3.STRUCTUREN)
				helper.assertTrue(lang.has("structure.guhs." + s)
						&& lang.has("structure.guhs." + s + ".tooltip"),
						taal + ": " + s + ": its Superkompas texts");
			for (GuhClothes c : OnderWolStructuren3.KLEDING)
				helper.assertTrue(lang.has("item.guhs." + c.id()), taal + ": the name of " + c.id());
			// One hint key and one vault sign key are sampled rather than every text.
			helper.assertTrue(lang.has("gui.guhs.kleding.prijs.hint.verrassingsfeestje_onder_de_wol"),
					taal + ": the source hint");
			helper.assertTrue(lang.has("sign.guhs.onderwol3.oude_bankkluis.geen_mika_s"),
					taal + ": the signs (one of the vault's)");
		}
		helper.succeed();
	}

	/** De krachtcentrale draait: vier Spinmolens die malen, en een Guhoven
	 * die brandt. */
	@GuhTest(template = "onderwol/oude_wolspinnerij/start", batch = BATCH, timeoutTicks = 300)
	public static void wolspinnerijKrachtcentraleWerkt(GameTestHelper helper) {
		// Both power-plant tests share one body. This one places the template unrotated.
		krachtcentrale(helper);
	}

	/** Hetzelfde, maar gedraaid. */
	@GuhTest(template = "onderwol/oude_wolspinnerij/start", batch = BATCH, timeoutTicks = 300,
			rotationSteps = 3)
	public static void wolspinnerijKrachtcentraleWerktGedraaid(GameTestHelper helper) {
		// This one places the template after three rotation steps. Positions come from the
		// callback's g, so the checks do not depend on fixed coordinates.
		krachtcentrale(helper);
	}

	/**
	 * The checks run inside the callback that KrachtProef.draait gives.
	 */
	private static void krachtcentrale(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		KrachtProef.draait(helper, 3, 5, 40, g -> {
			// Exactly four of the reported machine positions must hold a Vadsmolen block entity.
			helper.assertTrue(g.machines().stream()
							.filter(m -> level.getBlockEntity(m) instanceof VadsmolenBlockEntity)
							.count() == 4, "four Spinmolens");
			// Every reported machine, not just four of them, must be a Vadsmolen with a positive
			// amount in slot 1.
			helper.assertTrue(g.machines().stream().allMatch(m -> {
				var be = level.getBlockEntity(m);
				return be instanceof VadsmolenBlockEntity mo
						&& mo.vakken().getAmountAsInt(1) > 0;
			}), "every Spinmolen grinds");
			// Every reported oven position must be in the LIT state.
			helper.assertTrue(g.ovens().stream()
					.allMatch(o -> level.getBlockState(o).getValue(AbstractFurnaceBlock.LIT)),
					"the Guhoven grills");
		});
	}
}
