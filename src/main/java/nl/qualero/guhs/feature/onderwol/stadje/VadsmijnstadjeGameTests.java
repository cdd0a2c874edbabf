/*
 * Game tests for the Vadsmijnstadje structure: its registry entries and placement, the jigsaw
 * markers of its start pool, the villagers, beds, blocks and sign keys inside start.nbt, a Mijnguh
 * NPC's first talk, and the power hall and Bijvuller on the placed template. The template-content
 * tests load the compressed start.nbt with template() and turn its palette-indexed block list into
 * positions and states with blokken(). The hall tests locate wheels, lamps, levers and switches
 * through KrachtProef. The Bijvuller tests find the block entities and carts they may touch by
 * scanning the test bounds for the guhs_stadje persistent-data key. Rotated variants rerun fabriek
 * and bijvuller, so those checks must hold for rotationSteps 0, 1 and 2 where a variant exists.
 */
package nl.qualero.guhs.feature.onderwol.stadje;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.vehicle.minecart.MinecartChest;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.item.ItemResource;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.entity.GuhWheelBlockEntity;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.feature.guhoven.GuhOvenBlockEntity;
import nl.qualero.guhs.feature.guhvillagers.GuhVillagersFeature;
import nl.qualero.guhs.feature.mijnhuisje.MijnHulpje;
import nl.qualero.guhs.feature.onderwol.bouw.GrotBouwStructure;
import nl.qualero.guhs.feature.onderwol.bouw.KrachtProef;
import nl.qualero.guhs.feature.techbeurs.VadsschakelaarBlock;
import nl.qualero.guhs.feature.techmachine.VadsmolenBlockEntity;
import nl.qualero.guhs.feature.vadskracht.MachineBlockEntity;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.SuperkompasItem;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModVillagers;
import nl.qualero.guhs.storage.Nbt;

/**
 * Gametests voor de Vadsmijnstadje: registratie, de inhoud van de template,
 * de centrale en de Bijvuller.
 */
public class VadsmijnstadjeGameTests {
	/**
	 * Template for tests that only inspect registries, files or a fresh NPC; they never need the
	 * town itself placed.
	 */
	private static final String VELD = "onderwol_bouw_test";
	private static final String BATCH = "vadsmijnstadje";
	/**
	 * Maximum distance in blocks from a villager's position, raised half a block, to the center of
	 * the workstation block it may claim.
	 */
	private static final double WERKPLEK_BIJ = 6.0;

	@SuppressWarnings("unchecked")
	private static CompoundTag template(ServerLevel level) {
		// Looks the file up through the server's resource manager, so it is read from the loaded
		// data packs rather than from the placed structure.
		Optional<Resource> res = level.getServer().getResourceManager()
				.getResource(Guhs.id("structure/onderwol/vadsmijnstadje/start.nbt"));
		// A missing file aborts the calling test with an exception instead of a failed assertion.
		if (res.isEmpty()) throw new IllegalStateException("no template onderwol/vadsmijnstadje/start");
		try (InputStream in = res.get().open()) {
			// Structure files are gzip-compressed NBT; the unlimited accounter puts no size cap on
			// the read.
			return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** De blokken uit een NBT-plak, gedecodeerd tot (positie, staat). */
	private record Blok(BlockPos pos, BlockState state) {}

	/**
	 * Structure NBT stores each block as an index into "palette", so the palette is decoded once
	 * and each entry's "state" index is mapped onto it. For example, a block with state 3 gets the
	 * fourth palette state. A missing pos coordinate reads as 0 and a missing state index as 0,
	 * the first palette entry. Only the single "palette" list is read.
	 */
	@SuppressWarnings("unchecked")
	private static List<Blok> blokken(ServerLevel level, CompoundTag t) {
		// Palette entries name blocks by id, so the block registry is needed to turn them back
		// into BlockStates.
		Registry<Block> lookup = level.registryAccess().lookupOrThrow(Registries.BLOCK);
		ListTag palette = t.getListOrEmpty("palette");
		List<BlockState> states = new ArrayList<>();
		for (int i = 0; i < palette.size(); i++) {
			states.add(NbtUtils.readBlockState(lookup, palette.getCompoundOrEmpty(i)));
		}
		List<Blok> out = new ArrayList<>();
		ListTag blocks = t.getListOrEmpty("blocks");
		for (int i = 0; i < blocks.size(); i++) {
			CompoundTag b = blocks.getCompoundOrEmpty(i);
			ListTag p = b.getListOrEmpty("pos");
			out.add(new Blok(
					new BlockPos(p.getIntOr(0, 0), p.getIntOr(1, 0), p.getIntOr(2, 0)),
					states.get(b.getIntOr("state", 0))));
		}
		return out;
	}

	@GuhTest(template = VELD, batch = BATCH)
	public static void vadsmijnstadjeIsGeregistreerd(GameTestHelper helper) {
		Registry<Structure> structuren = helper.getLevel().registryAccess()
				.lookupOrThrow(Registries.STRUCTURE);
		Optional<Structure> s = structuren.getOptional(
				ResourceKey.create(Registries.STRUCTURE, Guhs.id("vadsmijnstadje")));
		helper.assertTrue(s.isPresent() && s.get() instanceof GrotBouwStructure,
				"the Vadsmijnstadje is a guhs:grot_bouw");
		GrotBouwStructure g = (GrotBouwStructure) s.get();
		// The band bottom must be at least 20 and the top at most 41, so the whole floor range
		// stays inside that layer.
		helper.assertTrue(g.bandOnder() >= 20 && g.maxY() <= 41, "its floor lies in the knuffelsteen layer: "
				+ g.bandOnder() + ".." + g.maxY());
		// The entrance must exist and have a chance of at least 1, so every placed town gets its
		// hut.
		helper.assertTrue(g.ingang().isPresent() && g.ingang().get().kans() >= 1f,
				"always a liftschacht hut on the surface");
		// A keep-clear radius below 30 fails the test.
		helper.assertTrue(g.keepClear() >= 30,
				"it claims the room of its whole hall: " + g.keepClear());
		helper.assertTrue(g.biomes().size() > 5, "it can stand under the Guhmension's biomes");

		Registry<StructureSet> sets = helper.getLevel().registryAccess()
				.lookupOrThrow(Registries.STRUCTURE_SET);
		Optional<StructureSet> set = sets.getOptional(
				ResourceKey.create(Registries.STRUCTURE_SET, Guhs.id("vadsmijnstadje")));
		helper.assertTrue(set.isPresent() && set.get().placement() instanceof RandomSpreadStructurePlacement,
				"a random spread set");
		RandomSpreadStructurePlacement p =
				(RandomSpreadStructurePlacement) set.get().placement();
		// Random-spread spacing counts chunks, so 80 to 110 chunks is 1280 to 1760 blocks between
		// grid cells.
		helper.assertTrue(p.spacing() >= 80 && p.spacing() <= 110,
				"about every 1500 blocks: spacing " + p.spacing());

		// The structure must be listed under the category with id ondergrond, not merely exist.
		helper.assertTrue(SuperkompasItem.CATEGORIES.stream().anyMatch(
				c -> c.id().equals("ondergrond") && c.structures().contains("vadsmijnstadje")),
				"in the Superkompas tab ondergrond");
		helper.succeed();
	}

	@GuhTest(template = VELD, batch = BATCH)
	public static void vadsmijnstadjeAnkers(GameTestHelper helper) {
		Registry<StructureTemplatePool> pools = helper.getLevel().registryAccess()
				.lookupOrThrow(Registries.TEMPLATE_POOL);
		StructureTemplatePool pool = pools.getOptional(ResourceKey.create(
				Registries.TEMPLATE_POOL, Guhs.id("onderwol/vadsmijnstadje/start"))).orElse(null);
		helper.assertTrue(pool != null, "its start pool");
		// A fixed seed keeps the order repeatable. Every element in the start pool must carry both
		// jigsaw names, so the anchor and the shaft marker are there whichever element is picked.
		for (StructurePoolElement e : pool.getShuffledTemplates(RandomSource.create(1L))) {
			List<StructureTemplate.JigsawBlockInfo> jigsaws = e.getShuffledJigsawBlocks(
					helper.getLevel().getStructureManager(), BlockPos.ZERO, Rotation.NONE,
					RandomSource.create(1L));
			helper.assertTrue(jigsaws.stream().anyMatch(
							j -> j.name().equals(Guhs.id("vadsmijnstadje_midden"))),
					"the anchor");
			helper.assertTrue(jigsaws.stream().anyMatch(
							j -> j.name().equals(GrotBouwStructure.INGANG)),
					"the shaft's marker");
		}
		helper.succeed();
	}

	@GuhTest(template = VELD, batch = BATCH)
	public static void vadsmijnstadjeVillagers(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		CompoundTag t = template(level);
		List<Blok> blokken = blokken(level, t);

		// The template's entity list is counted by id: golems are only counted, anything that is
		// neither a golem nor a villager is skipped, and missing ids read as the empty string and
		// fall through to the skip.
		ListTag entities = t.getListOrEmpty("entities");
		int villagers = 0, golems = 0, kinderen = 0;
		Set<String> beroepen = new HashSet<>();
		// Workstation positions already claimed by an earlier villager, so two villagers with the
		// same job need two separate stations.
		Set<BlockPos> bezet = new HashSet<>();
		for (int i = 0; i < entities.size(); i++) {
			CompoundTag e = entities.getCompoundOrEmpty(i);
			CompoundTag nbt = e.getCompoundOrEmpty("nbt");
			String id = nbt.getStringOr("id", "");
			if (id.equals("guhs:ijzerguhlem")) {
				golems++;
				continue;
			}
			if (!id.equals("minecraft:villager")) continue;
			villagers++;
			ListTag pos = e.getListOrEmpty("pos");
			// Entity positions are stored as doubles in template coordinates, the same frame as
			// the Blok positions they are compared with.
			double x = pos.getDoubleOr(0, 0), y = pos.getDoubleOr(1, 0), z = pos.getDoubleOr(2, 0);
			// Building the entity from its saved NBT with reason LOAD takes profession, xp and age
			// from the template data, the same way a placed structure would load it.
			Optional<Entity> made = EntityType.create(
					Nbt.input(level.registryAccess(), nbt), level, EntitySpawnReason.LOAD);
			helper.assertTrue(made.isPresent() && made.get() instanceof Villager,
					"villager " + i + " loads");
			Villager v = (Villager) made.get();
			helper.assertTrue(ModVillagers.isGuhVillager(v), "villager " + i + " is a guh villager");
			Holder<VillagerProfession> beroep = v.getVillagerData().profession();
			// Children are counted and skipped here: they must still load as guh villagers but
			// need no job, xp or workstation.
			if (v.isBaby()) { kinderen++; continue; }
			// Een volwassene: een guhs-beroep, wel degelijk opgeleid, en een
			// werkplek waar ze hoort.
			helper.assertTrue(ModVillagers.isGuhProfession(beroep),
					"villager " + i + " has a guh job: " + beroep);
			helper.assertTrue(v.getVillagerXp() > 0, "villager " + i + " keeps its job (xp)");
			// Only the path of the profession key is kept, so a job registered as guhs:mijnwerker
			// is stored as mijnwerker and matches the names checked further down.
			beroepen.add(beroep.unwrapKey().orElseThrow().identifier().getPath());
			Blok werkplek = null;
			// Greedy first match in template block order: the first unclaimed block within 6
			// blocks whose POI type this profession can take as a job site becomes its
			// workstation.
			for (Blok b : blokken) {
				if (bezet.contains(b.pos())) continue;
				if (b.pos().getCenter().distanceTo(new Vec3(x, y + 0.5, z)) > WERKPLEK_BIJ) continue;
				Optional<Holder<PoiType>> poi = PoiTypes.forState(b.state());
				if (poi.isPresent() && beroep.value().acquirableJobSite().test(poi.get())) {
					werkplek = b;
					break;
				}
			}
			helper.assertTrue(werkplek != null, "villager " + i + " ("
					+ beroep.getRegisteredName() + ") has its own workstation close by");
			// The assertion above throws when no station is found, so werkplek is non-null here.
			bezet.add(werkplek.pos());
		}
		// Only HEAD halves are counted, so each two-block bed counts once.
		long bedden = blokken.stream().filter(b -> b.state().getBlock() instanceof BedBlock
				&& b.state().getValue(BedBlock.PART) == BedPart.HEAD).count();

		// At least 10 villagers in all, at least one child, and at least 8 adults.
		helper.assertTrue(villagers >= 10, "about ten villagers: " + villagers);
		helper.assertTrue(kinderen >= 1 && villagers - kinderen >= 8, "grown-ups and children");
		for (String nieuw : List.of("toverguh", "vadsmonteur", "mijnwerker", "kristalslijper")) {
			helper.assertTrue(beroepen.contains(nieuw), "a " + nieuw + " lives here");
		}
		// Children count toward the villagers, so there must be a bed for each one too.
		helper.assertTrue(bedden >= villagers, bedden + " beds for " + villagers + " villagers");
		helper.assertTrue(blokken.stream().anyMatch(b -> b.state().is(Blocks.BELL)), "a bell (the meeting point)");
		helper.assertTrue(golems >= 1, "an IJzerguhlem keeps watch");
		helper.assertTrue(blokken.stream().anyMatch(b -> b.state().is(ModBlocks.GUH_WHEEL.get())),
				"the Guhrad-centrale");
		// Each entry of WERKPLEKKEN must occur at least once among the template's blocks.
		helper.assertTrue(GuhVillagersFeature.WERKPLEKKEN.stream().allMatch(w ->
						blokken.stream().anyMatch(b -> b.state().is(w.get()))),
				"all four new workstations");
		helper.succeed();
	}

	@GuhTest(template = VELD, batch = BATCH)
	public static void vadsmijnstadjeTeksten(GameTestHelper helper) {
		// The whole tag is flattened to text so the pattern finds translation keys wherever they
		// sit, such as inside sign text components.
		String alles = template(helper.getLevel()).toString();
		Matcher m = Pattern
				.compile("sign\\.guhs\\.onderwol_bouw\\.stadje\\.[a-z0-9_]+")
				.matcher(alles);
		Set<String> keys = new HashSet<>();
		while (m.find()) keys.add(m.group());
		// The set removes duplicates, so 30 means 30 different keys, not 30 signs.
		helper.assertTrue(keys.size() >= 30, "the signs use translatable lines: " + keys.size());

		// Both language files must hold the Superkompas name and tooltip and every key found on
		// the signs.
		for (String taal : List.of("nl_nl", "en_us")) {
			// Reads the files from the classpath rather than through the resource manager, so only
			// the mod's own assets are checked.
			try (InputStream in = VadsmijnstadjeGameTests.class
					.getResourceAsStream("/assets/guhs/lang/" + taal + ".json")) {
				JsonObject lang = JsonParser.parseReader(
						new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				helper.assertTrue(lang.has("structure.guhs.vadsmijnstadje")
						&& lang.has("structure.guhs.vadsmijnstadje.tooltip"),
						taal + ": the Superkompas texts");
				for (String k : keys) {
					helper.assertTrue(lang.has(k), taal + ": " + k);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		helper.succeed();
	}

	@GuhTest(template = VELD, batch = BATCH)
	public static void vadsmijnstadjeDorpMijnguhGeeftHulpje(GameTestHelper helper) {
		ServerPlayer player = GuhMockPlayer.of(helper);
		// The NPC is built fresh rather than taken from the template and is given the place
		// mijnguhdorp before talking; the assertions then expect the helper request and no
		// kaasmijn welcome.
		GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(helper.getLevel(),
				EntitySpawnReason.TRIGGERED);
		npc.setKind(GuhNpcEntity.Kind.MIJNGUH);
		npc.roleData.putString("guhs_plek", "mijnguhdorp");
		BlockPos at = helper.absolutePos(new BlockPos(3, 1, 3));
		// Adding 0.5 on x and z puts the NPC in the middle of the block instead of on its corner.
		npc.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
		helper.getLevel().addFreshEntity(npc);

		// MijnHulpje.stand must go from 0 to exactly 1 after a single talk.
		helper.assertTrue(MijnHulpje.stand(player) == 0, "not asked yet");
		Features.role(GuhNpcEntity.Kind.MIJNGUH).talk(npc, player);
		helper.assertTrue(MijnHulpje.stand(player) == 1, "the dorp Mijnguh asked for help");
		helper.assertTrue(!GuhQuests.saved(player).getBooleanOr(
				"guhs_kaasmijn_met", false), "no kaasmijn welcome first");

		// Removes the NPC and the mock player so neither outlives the test.
		npc.discard();
		helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
		helper.succeed();
	}

	/**
	 * Uses the real start template so the hall is placed and can run; the 700-tick timeout leaves
	 * room for ore to travel all the way to the chest.
	 */
	@GuhTest(template = "onderwol/vadsmijnstadje/start", batch = BATCH, timeoutTicks = 700)
	public static void vadsmijnstadjeCentraleDraait(GameTestHelper helper) {
		fabriek(helper);
	}

	@GuhTest(template = "onderwol/vadsmijnstadje/start", batch = BATCH, timeoutTicks = 700, rotationSteps = 1)
	public static void vadsmijnstadjeCentraleDraaitGedraaid(GameTestHelper helper) {
		fabriek(helper);
	}

	@GuhTest(template = "onderwol/vadsmijnstadje/start", batch = BATCH, timeoutTicks = 700, rotationSteps = 2)
	public static void vadsmijnstadjeFabriekGedraaid2(GameTestHelper helper) {
		fabriek(helper);
	}

	/** Laat de hal draaien en kijkt of lampen, molens, ovens en kisten hun werk doen. */
	private static void fabriek(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// De drijfkracht in de hal: je ziet het aan de lampen.
		KrachtProef.draait(helper, 3, 23, 0, g -> {
			KrachtProef.lampenBranden(helper, g, 19);
			long molens = g.machines().stream().filter(m ->
					level.getBlockEntity(m) instanceof VadsmolenBlockEntity).count();
			// Exactly two of the found machines must be Vadsmolens and exactly two ovens must be
			// found.
			helper.assertTrue(molens == 2 && g.ovens().size() == 2,
					"two Vadsmolens and two Guhovens: " + molens + ", " + g.ovens().size());
			for (BlockPos o : g.ovens()) {
				GuhOvenBlockEntity oven = (GuhOvenBlockEntity) level.getBlockEntity(o);
				// An oven passes if it is lit right now or already has something in output slot 2,
				// so a batch just finished between checks still counts.
				helper.assertTrue(level.getBlockState(o).getValue(AbstractFurnaceBlock.LIT)
								|| !oven.getItem(2).isEmpty(),
						"the Guhoven at " + o + " bakes");
			}
			// Any of the three ingot kinds in the checked chests proves the ore line worked, since
			// the cart's ore can be iron, copper or gold.
			int baren = KrachtProef.inKisten(helper, Items.IRON_INGOT)
					+ KrachtProef.inKisten(helper, Items.COPPER_INGOT)
					+ KrachtProef.inKisten(helper, Items.GOLD_INGOT);
			helper.assertTrue(baren > 0, "bars from the cart's ore in the Mijnwerkerskist "
					+ "(cart -> hopper -> Guhoven -> hopper -> chest)");
			helper.assertTrue(KrachtProef.inKisten(helper, Items.SAND) > 0,
					"zand from the Vadsmolen in the Mijnwerkerskist");
		});
	}

	/** De twee wielen die het dichtst bij het midden van de hal staan: de centrale. */
	private static List<BlockPos> centrale(GameTestHelper helper, KrachtProef.Gevonden g) {
		// The center of the test bounds stands in for the middle of the hall in every rotation.
		Vec3 midden = helper.getBounds().getCenter();
		List<BlockPos> wielen = new ArrayList<>(g.wielen());
		// Putting each wheel's own y + 0.5 in place of the center's y zeroes the vertical term, so
		// only horizontal distance decides. For example, a wheel 3 blocks east and 10 blocks up
		// scores 9, ahead of one 4 blocks north at the same height, which scores 16.
		wielen.sort(Comparator.comparingDouble(
				w -> w.getCenter().distanceToSqr(midden.x, w.getY() + 0.5, midden.z)));
		// Needs at least two wheels; with fewer, subList throws.
		return wielen.subList(0, 2);
	}

	@GuhTest(template = "onderwol/vadsmijnstadje/start", batch = BATCH, timeoutTicks = 900)
	public static void vadsmijnstadjeHendelsEnSchakelaar(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		KrachtProef.Gevonden g = KrachtProef.zoek(helper);
		List<BlockPos> centrale = centrale(helper, g);
		// The ore-line wheel is the first found wheel outside the centrale; the guh-wheel test
		// expects three wheels in all.
		BlockPos ertsrad = g.wielen().stream().filter(w -> !centrale.contains(w)).findFirst().orElseThrow();
		List<BlockPos> hendels = KrachtProef.hendels(helper, centrale);
		helper.assertTrue(hendels.size() == 2, "a lever in front of each centrale wheel: " + hendels);
		helper.assertTrue(KrachtProef.hendels(helper, List.of(ertsrad)).size() == 1,
				"and one at the ore line");

		// De lampen bij het ertsrad horen niet bij het dorp.
		List<BlockPos> lampen = KrachtProef.lampen(helper, g);
		// Lamps within Manhattan distance 3 of the ore wheel belong to the ore line; all others
		// are town lamps, and exactly 18 are expected.
		List<BlockPos> dorpslampen = lampen.stream()
				.filter(l -> l.distManhattan(ertsrad) > 3).toList();
		helper.assertTrue(dorpslampen.size() == 18,
				"18 lamps on the centrale: " + dorpslampen.size());
		// De schakelaar dichtst bij het midden van de hal.
		BlockPos midden = BlockPos.containing(helper.getBounds().getCenter());
		BlockPos schakelaar = KrachtProef.schakelaars(helper).stream()
				.min(Comparator.comparingInt(p -> p.distManhattan(midden.atY(p.getY())))).orElseThrow();

		// Elke fase toetst zijn verwachting, zet de volgende verandering en
		// faalt dan, zodat succeedWhen het een volgende tick opnieuw probeert.
		int[] fase = {0};
		long[] sinds = {0};
		// succeedWhen reruns the lambda every tick until a run ends without throwing. Each phase
		// first asserts its expected state, which is retried on later ticks until it holds. It
		// then acts, moves fase on and calls fail, so the action happens once and the next tick
		// starts on the next phase.
		helper.succeedWhen(() -> {
			long nu = helper.getTick();
			boolean lampenAan = dorpslampen.stream().allMatch(l ->
					((MachineBlockEntity) level.getBlockEntity(l)).heeftKracht());
			boolean lampenUit = dorpslampen.stream().noneMatch(l ->
					((MachineBlockEntity) level.getBlockEntity(l)).heeftKracht());
			switch (fase[0]) {
				case 0 -> {
					helper.assertTrue(lampenAan, "all town lamps burn first");
					// Pulling the first centrale wheel's lever should stop both centrale nets
					// while the ore wheel keeps its own net running.
					KrachtProef.trek(level, hendels.get(0));
					fase[0] = 1; sinds[0] = nu;
					helper.fail("lever pulled");
				}
				case 1 -> {
					helper.assertTrue(lampenUit, "one guh's break: too little vadskracht, "
							+ "every town lamp out");
					helper.assertTrue(
							!VadsKracht.net(level, centrale.get(1)).draait()
									&& !VadsKracht.net(level, centrale.get(0)).draait(),
							"the centrale's net stands still");
					helper.assertTrue(VadsKracht.net(level, ertsrad).draait(), "the ore line runs on");
					KrachtProef.trek(level, hendels.get(0));
					fase[0] = 2;
					helper.fail("lever back");
				}
				case 2 -> {
					helper.assertTrue(lampenAan, "the lamps burn again");
					// The switch is turned off after the lever is back, so the lamps go out while
					// both centrale wheels keep turning.
					VadsschakelaarBlock.zet(level, schakelaar, false);
					fase[0] = 3;
					helper.fail("switch off");
				}
				case 3 -> {
					helper.assertTrue(lampenUit, "the switch cuts the lamps' line: every town lamp out");
					for (BlockPos w : centrale) {
						helper.assertTrue(VadsKracht.net(level, w).draait(), "the wheel at " + w + " runs on");
					}
					VadsschakelaarBlock.zet(level, schakelaar, true);
					fase[0] = 4;
					helper.fail("switch on");
				}
				// Phase 4 throws until the lamps burn again; the first pass ends the test.
				default -> helper.assertTrue(lampenAan, "and on again");
			}
		});
	}

	@GuhTest(template = "onderwol/vadsmijnstadje/start", batch = BATCH, timeoutTicks = 60)
	public static void vadsmijnstadjeCentraleGuhBlijft(GameTestHelper helper) {
			ServerLevel level = helper.getLevel();
			KrachtProef.Gevonden g = KrachtProef.zoek(helper);
			// Exactly three wheels are expected, which the centrale pick and ertsrad lookup in the
			// lever test rely on.
			helper.assertTrue(g.wielen().size() == 3, "three Guhraden (two in the centrale, one at the ore line)");
			// Een wiel van de centrale draait een guh zonder eigenaar. Breek je
			// het, dan springt de guh eruit en valt er geen guh-item op de grond.
			BlockPos wiel = centrale(helper, g).get(0);
			GuhWheelBlockEntity be = (GuhWheelBlockEntity) level.getBlockEntity(wiel);
			helper.assertTrue(be != null && be.isVast() && be.hasGuh() && be.getGuhOwner() == null,
					"the town's guh runs in it, without an owner");
			// One block inflated by 3 on every side gives a 7×7×7 box around the wheel; items are
			// searched in a box 2 blocks wider still.
			AABB rond = new AABB(wiel).inflate(3);
			int voor = level.getEntitiesOfClass(GuhEntity.class, rond).size();
			// Breaking with drops on is what would let a guh item fall, so the check below means
			// something.
			level.destroyBlock(wiel, true);
			// Two ticks give the dropped entities time to appear before they are counted.
			helper.runAfterDelay(2, () -> {
				helper.assertTrue(level.getEntitiesOfClass(GuhEntity.class, rond).size() == voor + 1,
						"the guh hopped out");
				helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class, rond.inflate(2)).stream().noneMatch(i ->
								i.getItem().is(ModItems.PICKED_UP_GUH.get())),
						"no picked-up guh item");
				helper.succeed();
			});
	}

	/** Alle blokentiteiten van deze soort binnen het testveld. */
	private static <T> List<T> alle(GameTestHelper helper, Class<T> soort) {
		ServerLevel level = helper.getLevel();
		AABB box = helper.getBounds();
		List<T> out = new ArrayList<>();
		// Bounds are doubles, so min corners are floored and max corners ceiled then reduced by
		// one to stay inside. For example, minX 10.0 and maxX 20.0 scan x from 10 to 19.
		for (BlockPos p : BlockPos.betweenClosed(
				(int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
				(int) Math.ceil(box.maxX) - 1, (int) Math.ceil(box.maxY) - 1, (int) Math.ceil(box.maxZ) - 1)) {
			// The cheap hasBlockEntity check comes first, so plain blocks never need a
			// block-entity lookup.
			if (level.getBlockState(p).hasBlockEntity() && soort.isInstance(level.getBlockEntity(p))) {
				out.add((T) level.getBlockEntity(p));
			}
		}
		return out;
	}

	/**
	 * Only block entities whose persistent data holds the guhs_stadje key count as the town's own;
	 * unmarked ones of the same type are left out.
	 */
	private static <T extends BlockEntity> List<T> gemerkt(GameTestHelper helper, Class<T> soort) {
		return alle(helper, soort).stream()
				.filter(be -> be.getPersistentData().contains("guhs_stadje")).toList();
	}

	/**
	 * The same mark picks out the town's carts; removed carts are skipped because they are not
	 * alive.
	 */
	private static List<MinecartChest> karren(GameTestHelper helper) {
		return helper.getLevel().getEntitiesOfClass(MinecartChest.class, helper.getBounds(),
				k -> k.isAlive() && k.getPersistentData().contains("guhs_stadje"));
	}

	/**
	 * Gravel in slot 0 counts; an empty slot or any other item reads as 0.
	 */
	private static int gruis(VadsmolenBlockEntity m) {
		ItemResource r = m.vakken().getResource(0);
		return !r.isEmpty() && r.toStack().is(Items.GRAVEL)
				? m.vakken().getAmountAsInt(0) : 0;
	}

	private static void leeg(VadsmolenBlockEntity m) {
		m.vakken().set(0, ItemResource.EMPTY, 0);
	}

	@GuhTest(template = "onderwol/vadsmijnstadje/start", batch = BATCH, timeoutTicks = 100)
	public static void vadsmijnstadjeBijvullerVult(GameTestHelper helper) {
		bijvuller(helper);
	}

	@GuhTest(template = "onderwol/vadsmijnstadje/start", batch = BATCH, timeoutTicks = 100, rotationSteps = 1)
	public static void vadsmijnstadjeBijvullerVultGedraaid(GameTestHelper helper) {
		bijvuller(helper);
	}

	/** Leegt en overvult de gemerkte molens, kist, oven en kar, en kijkt of de
	 * Bijvuller ze in zijn ronde weer op peil brengt. */
	private static void bijvuller(GameTestHelper helper) {
		// Exactly one Bijvuller.Kern must sit in the bounds, since only the first one found is
		// driven later.
		List<Bijvuller.Kern> beheer = alle(helper, Bijvuller.Kern.class);
		helper.assertTrue(beheer.size() == 1, "one Bijvuller under the town: " + beheer.size());
		List<VadsmolenBlockEntity> molens = gemerkt(helper, VadsmolenBlockEntity.class);
		List<ChestBlockEntity> kisten = gemerkt(helper, ChestBlockEntity.class);
		List<GuhOvenBlockEntity> ovens = gemerkt(helper, GuhOvenBlockEntity.class);
		List<MinecartChest> karren = karren(helper);
		helper.assertTrue(molens.size() == 2 && kisten.size() == 1 && ovens.size() == 1 && karren.size() == 1,
				"its marks: 2 molens, the Mijnwerkerskist, the glass oven, the ore cart: "
						+ molens.size() + " " + kisten.size() + " " + ovens.size() + " " + karren.size());
		ChestBlockEntity kist = kisten.get(0);
		GuhOvenBlockEntity oven = ovens.get(0);
		MinecartChest kar = karren.get(0);
		// Copper and gold in the cart are recorded first so the test can later show the round
		// added none.
		int koper = Bijvuller.tel(kar, Items.RAW_COPPER);
		int goud = Bijvuller.tel(kar, Items.RAW_GOLD);

		// Every marked store is pushed out of its set level: molens emptied, 64 raw iron taken
		// from the cart, 20 ingots and 64 sand added to the chest, and a full 64 glass put in the
		// oven's output slot.
		molens.forEach(VadsmijnstadjeGameTests::leeg);
		Bijvuller.neem(kar, Items.RAW_IRON, 64);
		Bijvuller.stop(kist, Items.IRON_INGOT, 20);
		Bijvuller.stop(kist, Items.SAND, 64);
		oven.setItem(2, new ItemStack(Items.GLASS, 64));

		// After 20 ticks without a round nothing may have changed yet: the molens hold no gravel
		// and the cart holds no raw iron.
		helper.runAfterDelay(20, () -> {
			// Nog geen ronde: tot die komt gebeurt er niets.
			for (VadsmolenBlockEntity m : molens) {
				helper.assertTrue(gruis(m) == 0, "nothing before its round");
			}
			helper.assertTrue(Bijvuller.tel(kar, Items.RAW_IRON) == 0, "no ore before its round");

			// After versnel, three ticks are enough for the assertions below to see a finished
			// round.
			beheer.get(0).versnel();
			helper.runAfterDelay(3, () -> {
				for (VadsmolenBlockEntity m : molens) {
					helper.assertTrue(gruis(m) >= 60, "the molen at " + m.getBlockPos() + " has its gravel again: " + gruis(m));
				}
				// 20 staven in de kist: 4 blijven, 16 gaan als erts terug in de kar.
				int karIjzer = Bijvuller.tel(kar, Items.RAW_IRON);
				int kistIjzer = Bijvuller.tel(kist, Items.IRON_INGOT);
				// The chest must end with 4 or 5 ingots and the cart with 14 to 16 raw iron.
				helper.assertTrue(kistIjzer >= 4 && kistIjzer <= 5, "the chest keeps 4 bars to show: " + kistIjzer);
				helper.assertTrue(karIjzer >= 14 && karIjzer <= 16,
						"the other 16 went back into the cart as ore: " + karIjzer);
				// Copper and gold may only stay level or drop, never rise.
				helper.assertTrue(Bijvuller.tel(kar, Items.RAW_COPPER) <= koper
						&& Bijvuller.tel(kar, Items.RAW_GOLD) <= goud, "no ore out of nothing");
				int zand = Bijvuller.tel(kist, Items.SAND);
				// Of the 64 sand put in, 16 to 18 must remain, and of the 64 glass, 8 or 9.
				helper.assertTrue(zand >= 16 && zand <= 18, "the chest keeps about 16 zand: " + zand);
				// Glass is only counted when slot 2 really holds glass; anything else reads as 0.
				int glas = oven.getItem(2).is(Items.GLASS)
						? oven.getItem(2).getCount() : 0;
				helper.assertTrue(glas >= 8 && glas <= 9, "the glass oven keeps 8 glas: " + glas);
				helper.succeed();
			});
		});
	}

	/** Een gesloopte molen, een vervangen kist en een weggehaalde kar laat de
	 * Bijvuller met rust; de overgebleven molen vult hij wel. */
	@GuhTest(template = "onderwol/vadsmijnstadje/start", batch = BATCH, timeoutTicks = 60)
	public static void vadsmijnstadjeBijvullerLaatSloopMetRust(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		List<Bijvuller.Kern> beheer = alle(helper, Bijvuller.Kern.class);
		// The test reads only the first marked chest.
		ChestBlockEntity kist = gemerkt(helper, ChestBlockEntity.class).get(0);
		// De molen dichtst bij de kist is die van de ertslijn.
		BlockPos kistPlek = kist.getBlockPos();
		List<VadsmolenBlockEntity> molens = new ArrayList<>(gemerkt(helper, VadsmolenBlockEntity.class));
		// Sorting by Manhattan distance to the chest puts the ore-line molen first, and the
		// assertion below demands it is within 3 blocks.
		molens.sort(Comparator.comparingInt(m -> m.getBlockPos().distManhattan(kistPlek)));
		BlockPos weg = molens.get(0).getBlockPos();
		VadsmolenBlockEntity blijft = molens.get(1);
		helper.assertTrue(weg.distManhattan(kistPlek) <= 3, "the ore line's molen stands by the chest");
		// Breaking without drops removes the marked molen outright.
		level.destroyBlock(weg, false);
		// Een ongemerkte kist op de plek van de oude.
		level.destroyBlock(kistPlek, false);
		// A freshly placed chest has new persistent data without the mark, so it plays the part of
		// a player's own chest.
		level.setBlockAndUpdate(kistPlek, Blocks.CHEST.defaultBlockState());
		ChestBlockEntity nieuw = (ChestBlockEntity) level.getBlockEntity(kistPlek);
		// Sand above the level the Bijvuller keeps in its chest, to show afterwards that the new
		// chest was not trimmed.
		Bijvuller.stop(nieuw, Items.SAND, 40);
		// Discards every marked cart; one unmarked cart in the bounds stays.
		for (MinecartChest k : karren(helper)) k.discard();
		// Emptying the remaining molen gives the round something it must still refill.
		leeg(blijft);
		beheer.get(0).versnel();
		helper.runAfterDelay(3, () -> {
			helper.assertTrue(level.getBlockState(weg).isAir(), "the broken molen is not put back");
			helper.assertTrue(level.getBlockEntity(kistPlek) instanceof ChestBlockEntity c
							&& Bijvuller.tel(c, Items.SAND) >= 40,
					"a chest a player put in its place is left alone");
			// Afterwards there must be no marked cart and exactly one cart in the bounds, the
			// unmarked one that was left.
			helper.assertTrue(karren(helper).isEmpty()
							&& level.getEntitiesOfClass(MinecartChest.class, helper.getBounds()).size() == 1,
					"no new ore cart (only the depot's)");
			helper.assertTrue(gruis(blijft) >= 60, "the Glasslijperij's molen still gets its gravel: "
					+ gruis(blijft));
			helper.succeed();
		});
	}
}
