/*
 * GameTests for the guh villagers, all in one batch on the empty template. A helper spawns a
 * villager of the guh or plains type with a chosen profession. The tests check the trade tables
 * and offer building in GuhVillagerHandel, and that a fresh villager of each new profession has
 * its trades. They also check that VillagerOppakken.oppakken followed by PickedUpGuhItem.release
 * restores a villager's data. Finally, guh villagers must make an IJzerguhlem, and golem sensing
 * must treat it as a golem. Tests that spawn several entities discard them again, so a later pass
 * or iteration does not count them.
 */
package nl.qualero.guhs.feature.guhvillagers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.SpawnUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.GolemSensor;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModVillagers;

/**
 * GameTests voor de guh-villagers: handel, oppakken en neerzetten, en de IJzerguhlem.
 */
public class GuhVillagersGameTests {
	private static final String EMPTY = "empty";
	private static final String BATCH = "guhvillagers";

	/**
	 * helper.spawn takes a position relative to the test structure. Type and profession are then
	 * replaced in one VillagerData update. The plains type is looked up from the level's registry,
	 * while the guh type comes ready-made from ModVillagers.
	 */
	private static Villager villager(
		GameTestHelper helper,
		BlockPos positie,
		boolean guh,
		Holder<VillagerProfession> beroep
	) {
		Villager villager = helper.spawn(EntityType.VILLAGER, positie);
		RegistryAccess toegang = helper.getLevel().registryAccess();
		villager.setVillagerData(villager.getVillagerData()
			.withType(guh
				? ModVillagers.GUH
				: toegang.lookupOrThrow(Registries.VILLAGER_TYPE).getOrThrow(VillagerType.PLAINS))
			.withProfession(beroep));
		return villager;
	}

	// --- de handels-data klopt ---

	@GuhTest(template = EMPTY, batch = BATCH)
	public static void handelAlleItemsBestaan(GameTestHelper helper) {
		// Each of the four professions needs a table of exactly five levels, with at least two
		// trades per level.
		for (DeferredHolder<VillagerProfession, VillagerProfession> beroep : List.of(
			GuhVillagersFeature.TOVERGUH,
			GuhVillagersFeature.VADSMONTEUR,
			GuhVillagersFeature.MIJNWERKER,
			GuhVillagersFeature.KRISTALSLIJPER
		)) {
			List<List<GuhVillagerHandel.Ruil>> tabel = GuhVillagerHandel.tabel(beroep);
			helper.assertTrue(tabel != null && tabel.size() == 5, beroep.getKey() + ": five levels");
			for (List<GuhVillagerHandel.Ruil> niveau : tabel) {
				helper.assertTrue(niveau.size() >= 2, beroep.getKey() + ": at least two trades per level");
				for (GuhVillagerHandel.Ruil ruil : niveau) {
					// wants must always resolve to an item; wants2 and gives may be null and are
					// only checked when set.
					helper.assertTrue(GuhVillagerHandel.item(ruil.wants()) != null, "exists: " + ruil.wants());
					helper.assertTrue(
						ruil.wants2() == null || GuhVillagerHandel.item(ruil.wants2()) != null,
						"exists: " + ruil.wants2());
					helper.assertTrue(
						ruil.gives() == null || GuhVillagerHandel.item(ruil.gives()) != null,
						"exists: " + ruil.gives());
				}
			}
		}
		helper.succeed();
	}

	/** Een onbekende spreuk in een boekje wordt overgeslagen; zonder bestaande spreuk geen ruil. */
	@GuhTest(template = EMPTY, batch = BATCH)
	public static void handelBoekjeVerdraagtOntbrekendeSpreuk(GameTestHelper helper) {
		RegistryAccess registries = helper.getLevel().registryAccess();
		RandomSource random = helper.getLevel().getRandom();

		// gives is null and two Boekje entries are given: the first names an enchantment id that
		// does not exist and the second a real one. The offer must skip the unknown one, still
		// produce an enchanted book, and take the book from wants2 as its second cost.
		MerchantOffer boek = GuhVillagerHandel.offer(
			new GuhVillagerHandel.Ruil("minecraft:emerald", 0, "minecraft:book", 1, null, 1,
				List.of(
					new GuhVillagerHandel.Boekje("guhs:bestaat_echt_niet", 1, 5),
					new GuhVillagerHandel.Boekje("minecraft:unbreaking", 9, 5)),
				12, 1),
			registries, random);
		helper.assertTrue(boek != null && boek.getResult().is(Items.ENCHANTED_BOOK), "an enchanted book");
		// boek cannot be null here: a failed assertTrue throws, so the line above ends the test
		// first.
		helper.assertTrue(boek.getCostB().is(Items.BOOK), "costs a book too");

		// With only the unknown enchantment listed, offer has to return null.
		MerchantOffer niets = GuhVillagerHandel.offer(
			new GuhVillagerHandel.Ruil("minecraft:emerald", 0, "minecraft:book", 1, null, 1,
				List.of(new GuhVillagerHandel.Boekje("guhs:bestaat_echt_niet", 1, 5)),
				12, 1),
			registries, random);
		helper.assertTrue(niets == null, "no offer without an existing enchantment");
		helper.succeed();
	}

	// --- de villager heeft z'n ruilen ---

	@GuhTest(template = EMPTY, batch = BATCH)
	public static void handelNieuwBeroepKrijgtRuilen(GameTestHelper helper) {
		for (DeferredHolder<VillagerProfession, VillagerProfession> beroep : List.of(
			GuhVillagersFeature.TOVERGUH,
			GuhVillagersFeature.VADSMONTEUR,
			GuhVillagersFeature.MIJNWERKER,
			GuhVillagersFeature.KRISTALSLIJPER
		)) {
			// Every villager spawns at the same spot and is discarded before the next one, so each
			// iteration sees only its own villager. Reading getOffers is enough to make a new
			// villager produce its trades, and there must be exactly two.
			Villager villager = villager(helper, new BlockPos(2, 1, 2), true, beroep);
			helper.assertTrue(villager.getOffers().size() == 2,
				beroep.getKey() + ": two trades, got " + villager.getOffers().size());
			villager.discard();
		}
		helper.succeed();
	}

	// --- oppakken en neerzetten ---

	/** Oppakken en weer neerzetten houdt beroep, XP, ruilen en naam. */
	@GuhTest(template = EMPTY, batch = BATCH)
	public static void oppakkenEnNeerzetten(GameTestHelper helper) {
		// XP, a custom name and the trade count are set or recorded before pickup, so each can be
		// compared after the round trip.
		Villager villager = villager(helper, new BlockPos(2, 1, 2), true, GuhVillagersFeature.MIJNWERKER);
		villager.setVillagerXp(42);
		villager.setCustomName(Component.literal("Mijnie"));
		int ruilen = villager.getOffers().size();

		// oppakken has to remove the villager from the world and return the pickup item. Its data
		// is then released at the centre of block (3, 1, 3), converted to absolute coordinates
		// because release takes world positions.
		ItemStack stack = VillagerOppakken.oppakken(villager);
		helper.assertTrue(villager.isRemoved(), "gone from the world");
		helper.assertTrue(stack.is(GuhVillagersFeature.OPGEPAKTE_VILLAGER.get()), "the item");

		CompoundTag data = OpgepakteVillagerItem.data(stack);
		BlockPos plek = helper.absolutePos(new BlockPos(3, 1, 3));
		Entity terug = PickedUpGuhItem.release(
			helper.getLevel(), data, plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, 0f);
		helper.assertTrue(terug instanceof Villager, "a villager again");
		Villager w = (Villager) terug;
		// The profession is compared by registry key and the guh type through
		// ModVillagers.isGuhVillager, since the villager is a new entity rebuilt from saved data.
		helper.assertTrue(w.getVillagerData().profession().is(GuhVillagersFeature.MIJNWERKER.getKey()), "same profession");
		helper.assertTrue(ModVillagers.isGuhVillager(w), "still a guh villager");
		helper.assertTrue(w.getVillagerXp() == 42, "same xp");
		helper.assertTrue(w.getOffers().size() == ruilen, "same trades");
		helper.assertTrue(w.hasCustomName() && "Mijnie".equals(w.getCustomName().getString()), "same name");
		helper.succeed();
	}

	/** Een kind blijft een kind; een gewone villager houdt zijn type. */
	@GuhTest(template = EMPTY, batch = BATCH)
	public static void oppakkenKindEnGewoon(GameTestHelper helper) {
		Villager kind = villager(helper, new BlockPos(2, 1, 2), true, GuhVillagersFeature.TOVERGUH);
		// A negative age marks a baby villager; -24000 ticks is one in-game day left to grow up.
		kind.setAge(-24000);
		CompoundTag data = OpgepakteVillagerItem.data(VillagerOppakken.oppakken(kind));
		// getIntOr falls back to 0 when Age is missing, and 0 fails the negative check, so a
		// missing tag fails the test too.
		helper.assertTrue(data.getIntOr("Age", 0) < 0, "still a child");

		// A plains farmer's stored VillagerData type must still read minecraft:plains after
		// pickup. The empty-string default makes a missing type fail as well.
		Villager gewoon = villager(helper, new BlockPos(4, 1, 4), false,
			helper.getLevel().registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION)
				.getOrThrow(VillagerProfession.FARMER));
		CompoundTag data2 = OpgepakteVillagerItem.data(VillagerOppakken.oppakken(gewoon));
		helper.assertTrue("minecraft:plains".equals(
			data2.getCompoundOrEmpty("VillagerData").getStringOr("type", "")),
			"a vanilla villager keeps its type");
		helper.succeed();
	}

	// --- de IJzerguhlem ---

	/** Een stenen vloer met lucht erboven. */
	private static void vloer(GameTestHelper helper, BlockPos midden) {
		// Lays a 19 by 19 stone floor one block below midden and clears eight layers of air above
		// it. This gives the golem spawn search solid ground and headroom, whatever was there
		// before.
		ServerLevel level = helper.getLevel();
		for (int x = -9; x <= 9; x++) {
			for (int z = -9; z <= 9; z++) {
				level.setBlockAndUpdate(midden.offset(x, -1, z), Blocks.STONE.defaultBlockState());
				for (int y = 0; y < 8; y++) {
					level.setBlockAndUpdate(midden.offset(x, y, z), Blocks.AIR.defaultBlockState());
				}
			}
		}
	}

	/**
	 * Searches 16 blocks around midden for IronGolem, which also finds IJzerguhlem because it
	 * extends IronGolem.
	 */
	private static List<IronGolem> golems(GameTestHelper helper, BlockPos midden) {
		return helper.getLevel().getEntitiesOfClass(IronGolem.class, new AABB(midden).inflate(16));
	}

	/**
	 * Vijf guh-villagers maken een IJzerguhlem, vijf gewone villagers een
	 * vanilla ijzeren golem.
	 */
	@GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 200)
	public static void golemGuhVillagersMakenIJzerguhlem(GameTestHelper helper) {
		// Runs the guh case first and the vanilla case second on the same spot. Each pass rebuilds
		// the floor and ends by discarding its golems and villagers.
		for (boolean guh : new boolean[]{true, false}) {
			BlockPos midden = helper.absolutePos(new BlockPos(10, 3, 10));
			vloer(helper, midden);
			long nu = helper.getLevel().getGameTime();

			Villager eerste = null;
			for (int i = 0; i < 5; i++) {
				// Five villagers stand in a row along x, one block apart. Each gets its type
				// before it is added to the level.
				Villager villager = EntityType.VILLAGER.create(helper.getLevel(), EntitySpawnReason.MOB_SUMMONED);
				villager.snapTo(midden.getX() + 0.5 + i, midden.getY(), midden.getZ() + 0.5, 0f, 0f);
				if (guh) {
					villager.setVillagerData(villager.getVillagerData().withType(ModVillagers.GUH));
				}
				helper.getLevel().addFreshEntity(villager);
				// net geslapen, anders wil de villager geen golem maken
				villager.getBrain().setMemory(MemoryModuleType.LAST_SLEPT, nu);
				if (eerste == null) {
					eerste = villager;
				}
			}

			// Called directly on the first villager with a minimum of 5 villagers, exactly the
			// number spawned, instead of waiting for the villager's own behaviour to trigger it.
			eerste.spawnGolemIfNeeded(helper.getLevel(), nu, 5);

			List<IronGolem> g = golems(helper, midden);
			// Any count other than one fails with diagnostics. They report how many villagers are
			// nearby, how many want a golem at time nu and how many remember a recent golem. They
			// also show the floor block and whether a plain iron golem spawn attempt at midden
			// succeeds. helper.fail throws, so get(0) below runs only with exactly one golem.
			if (g.size() != 1) {
				long t = nu;
				List<Villager> buren = helper.getLevel().getEntitiesOfClass(Villager.class,
					eerste.getBoundingBox().inflate(10));
				helper.fail((guh ? "guh" : "vanilla") + " villagers: one golem, got " + g.size()
					+ "; villagers near " + buren.size()
					+ ", wanting " + buren.stream().filter(b -> b.wantsToSpawnGolem(t)).count()
					+ ", detected " + buren.stream().filter(b -> b.getBrain().hasMemoryValue(MemoryModuleType.GOLEM_DETECTED_RECENTLY)).count()
					+ ", floor " + helper.getLevel().getBlockState(midden.below())
					+ ", golem test spawn " + SpawnUtil.trySpawnMob(
						EntityType.IRON_GOLEM, EntitySpawnReason.MOB_SUMMONED,
						helper.getLevel(), midden, 10, 8, 6,
						SpawnUtil.Strategy.LEGACY_IRON_GOLEM, false).isPresent());
			}
			// Guh villagers must yield an IJzerguhlem and plains villagers must not.
			helper.assertTrue(guh == (g.get(0) instanceof IJzerguhlem),
				guh ? "an IJzerguhlem" : "a vanilla iron golem");

			// Without this cleanup the vanilla pass would count the first golem and include the
			// guh villagers among its neighbours.
			for (IronGolem golem : g) {
				golem.discard();
			}
			for (Villager villager : helper.getLevel().getEntitiesOfClass(Villager.class, new AABB(midden).inflate(16))) {
				villager.discard();
			}
		}
		helper.succeed();
	}

	/**
	 * Zonder op de sensor te wachten: we zetten de NEAREST_LIVING_ENTITIES-memory
	 * zelf en roepen GolemSensor.checkForNearbyGolem aan. Als de IJzerguhlem
	 * erkend wordt, krijgt de villager GOLEM_DETECTED_RECENTLY.
	 */
	@GuhTest(template = EMPTY, batch = BATCH)
	public static void golemSensorZietIJzerguhlem(GameTestHelper helper) {
		Villager villager = villager(helper, new BlockPos(2, 1, 2), true,
			helper.getLevel().registryAccess().lookupOrThrow(Registries.VILLAGER_PROFESSION)
				.getOrThrow(VillagerProfession.NONE));
		IJzerguhlem golem = helper.spawn(GuhVillagersFeature.IJZERGUHLEM.get(), new BlockPos(5, 1, 5));
		// The memory is erased first, so only the call below can set it. NEAREST_LIVING_ENTITIES
		// holds just the golem, so checkForNearbyGolem sees it without waiting for a sensor tick.
		villager.getBrain().eraseMemory(MemoryModuleType.GOLEM_DETECTED_RECENTLY);
		villager.getBrain().setMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES, List.of(golem));
		GolemSensor.checkForNearbyGolem(villager);
		helper.assertTrue(villager.getBrain().hasMemoryValue(MemoryModuleType.GOLEM_DETECTED_RECENTLY),
			"sees the IJzerguhlem as a golem");
		helper.succeed();
	}
}
