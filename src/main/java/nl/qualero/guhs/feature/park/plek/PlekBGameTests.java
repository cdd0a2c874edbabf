package nl.qualero.guhs.feature.park.plek;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.knus.PleinSlot;
import nl.qualero.guhs.feature.park.ParkStructure;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.wereld.Kopieen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

import org.slf4j.Logger;

/**
 * GameTests voor plekje b van het knabbelpark: de schikking, de uitkijktoren met de verrekijkers, de Duivenoma en
 * de Duifguhtje, de poppenkast, de wensboom en Mika.
 */
public class PlekBGameTests {

	private static final Logger LOGGER = LogUtils.getLogger();

	private static final String KAMER = "parkb_test_kamer";
	private static final String BATCH = "park_plekb";

	private static ParkStructure park(GameTestHelper helper) {
		Structure s = Kopieen.structuur(helper.getLevel(), "knabbelpark");
		helper.assertTrue(s instanceof ParkStructure, "guhs:knabbelpark is a ParkStructure");
		return (ParkStructure) s;
	}

	private static boolean heeft(ServerPlayer p, String naam) {
		var holder = p.level().getServer().getAdvancements().get(Guhs.id("quest/" + naam));
		return holder != null && p.getAdvancements().getOrStartProgress(holder).isDone();
	}

	private static ServerPlayer speler(GameTestHelper helper, BlockPos at) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(GameType.SURVIVAL);
		p.getInventory().clearContent();
		BlockPos abs = helper.absolutePos(at);
		p.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
		return p;
	}

	/** Een NPC van deze soort op een plek in de kamer. */
	private static GuhNpcEntity npc(GameTestHelper helper, GuhNpcEntity.Kind kind, BlockPos at) {
		GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
		npc.setKind(kind);
		BlockPos abs = helper.absolutePos(at);
		npc.snapTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5, 0f, 0f);
		helper.getLevel().addFreshEntity(npc);
		return npc;
	}

	/** Keurt een schikking; fouten gaan in {@code fouten}. Geeft of er precies één uitkijktoren in staat. */
	private static boolean keurSchikking(ServerLevel level, PiecesContainer pieces, ParkStructure park,
			String waar, List<String> fouten) {
		var mgr = level.getStructureManager();
		Map<Identifier, Integer> n = ParkStructure.tel(pieces);
		if (!park.compleet(pieces)) {
			fouten.add(waar + ": not complete");
		}
		for (String u : Uitkijktoren.UNIEK) {
			if (n.getOrDefault(Guhs.id(u), 0) > 1) {
				fouten.add(waar + ": " + u + " x" + n.get(Guhs.id(u)));
			}
		}
		int torens = n.getOrDefault(Guhs.id("knabbelpark/uitkijktoren"), 0);
		if (torens > 1) {
			fouten.add(waar + ": " + torens + " towers");
		}
		int toren = Integer.MIN_VALUE, hoogste = Integer.MIN_VALUE;
		for (StructurePiece piece : pieces.pieces()) {
			Identifier id = PleinSlot.template(piece);
			if (id == null || !Uitkijktoren.plekje(piece, mgr) || !Uitkijktoren.past(piece, mgr)) {
				continue;
			}
			hoogste = Math.max(hoogste, piece.getBoundingBox().minY());
			if (id.getPath().equals("knabbelpark/uitkijktoren")) {
				toren = piece.getBoundingBox().minY();
			}
		}
		if (torens == 1 && toren < hoogste) {
			fouten.add(waar + ": the tower stands at " + toren + ", a plekje spot at " + hoogste);
		}
		return torens == 1;
	}

	/**
	 * Legt het park uit op heuvels van de guhmension (drie seeds) en op de vlakte van de testwereld, en keurt elke
	 * schikking: compleet, elk uniek plekje hooguit eenmaal, hooguit één uitkijktoren, en die op het hoogste plekje.
	 */
	@GuhTest(template = "empty", batch = BATCH + "_wereld", timeoutTicks = 30000)
	public static void parkbSchikking(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var access = level.registryAccess();
		ParkStructure park = park(helper);
		List<String> fouten = new ArrayList<>();

		// De biome source van de guhmension, zoals het datapack hem beschrijft.
		RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
		BiomeSource biomes;
		try (var reader = level.getServer().getResourceManager()
				.getResource(Guhs.id("dimension/guhmension.json")).orElseThrow().openAsReader()) {
			biomes = BiomeSource.CODEC.parse(ops,
					JsonParser.parseReader(reader).getAsJsonObject()
							.getAsJsonObject("generator").getAsJsonObject("biome_source")).getOrThrow();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Holder<NoiseGeneratorSettings> settings = access.lookupOrThrow(Registries.NOISE_SETTINGS)
				.getOrThrow(ResourceKey.create(Registries.NOISE_SETTINGS, Guhs.id("guhmension")));
		NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomes, settings);
		LevelHeightAccessor height = LevelHeightAccessor.create(
				settings.value().noiseSettings().minY(), settings.value().noiseSettings().height());

		int parken = 0, torens = 0;
		for (long seed : new long[] { 20261014L, 42L, 1420L }) {
			RandomState random = RandomState.create(settings.value(),
					access.lookupOrThrow(Registries.NOISE), seed);
			int hier = 0;
			for (int i = -40; i <= 40 && hier < 3; i += 8) {
				for (int j = -40; j <= 40 && hier < 3; j += 8) {
					ChunkPos chunk = new ChunkPos(i, j);
					Holder<Biome> biome = biomes.getNoiseBiome(
							chunk.getMiddleBlockX() >> 2, 16, chunk.getMiddleBlockZ() >> 2, random.sampler());
					if (!park.biomes().contains(biome) || !park.droogEnGlooiend(generator, random, height, chunk, 1)) {
						continue;
					}
					WorldgenRandom wr = new WorldgenRandom(new LegacyRandomSource(0L));
					wr.setLargeFeatureSeed(seed, chunk.x(), chunk.z());
					var ctx = new Structure.GenerationContext(
							access, generator, biomes, random, level.getStructureManager(),
							wr, seed, chunk, height, b -> true);
					Optional<ParkStructure.Layout> layout = park.layout(ctx);
					if (layout.isEmpty()) {
						fouten.add("seed " + seed + " " + chunk + ": no layout");
						continue;
					}
					hier++;
					parken++;
					torens += keurSchikking(level, layout.get().stub().getPiecesBuilder().build(),
							park, "seed " + seed + " " + chunk, fouten) ? 1 : 0;
				}
			}
		}
		// Op de vlakte.
		ChunkGenerator gen = level.getChunkSource().getGenerator();
		int vlak = 0, vlakTorens = 0;
		for (int k = 0; k < 8; k++) {
			ChunkPos chunk = new ChunkPos(2100 + 20 * k, 60);
			WorldgenRandom wr = new WorldgenRandom(new LegacyRandomSource(0L));
			wr.setLargeFeatureSeed(77L + k, chunk.x(), chunk.z());
			var ctx = new Structure.GenerationContext(
					access, gen, gen.getBiomeSource(), level.getChunkSource().randomState(),
					level.getStructureManager(), wr, 77L + k, chunk, level, b -> true);
			Optional<ParkStructure.Layout> layout = park.layout(ctx);
			if (layout.isPresent()) {
				vlak++;
				vlakTorens += keurSchikking(level, layout.get().stub().getPiecesBuilder().build(),
						park, "flat " + chunk, fouten) ? 1 : 0;
			}
		}
		String uit = "plekjes b: " + parken + " parks on hills (" + torens + " with a tower), "
				+ vlak + " flat (" + vlakTorens + " with a tower)";
		LOGGER.info(uit);
		helper.assertTrue(fouten.isEmpty(), "the plekjes of every park right: " + fouten + " / " + uit);
		helper.assertTrue(parken >= 4 && vlak >= 6 && torens + vlakTorens >= 4,
				"enough parks and towers to look at: " + uit);
		helper.succeed();
	}

	/**
	 * Zet de uitkijktoren op vrijgemaakte grond en kijkt of beide verrekijkers er staan, te voet te bereiken zijn,
	 * en of kijken, ook met iets in je hand, de advancement geeft.
	 */
	@GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 400)
	public static void parkbToren(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		var mgr = level.getStructureManager();
		StructureTemplate t = mgr.getOrCreate(Guhs.id("knabbelpark/uitkijktoren"));
		helper.assertTrue(t.getSize().getX() == 9 && t.getSize().getZ() == 9, "the tower's footprint");

		BlockPos hoek = new BlockPos(35200, level.getSeaLevel() + 20, 1120);
		// De chunks laden, een grasvloer leggen en de lucht erboven leegmaken.
		for (int cx = (hoek.getX() >> 4) - 1; cx <= (hoek.getX() >> 4) + 1; cx++) {
			for (int cz = (hoek.getZ() >> 4) - 1; cz <= (hoek.getZ() >> 4) + 1; cz++) {
				level.getChunk(cx, cz);
			}
		}
		for (BlockPos p : BlockPos.betweenClosed(hoek.offset(-2, -1, -2), hoek.offset(10, -1, 12))) {
			level.setBlock(p, Blocks.GRASS_BLOCK.defaultBlockState(), 2);
		}
		for (BlockPos p : BlockPos.betweenClosed(hoek.offset(-2, 0, -2), hoek.offset(10, 22, 12))) {
			level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
		}
		t.placeInWorld(level, hoek, hoek, new StructurePlaceSettings(), level.getRandom(), 2);

		BlockPos oost = hoek.offset(PlekB.KIJKER_OOST);
		BlockPos west = hoek.offset(PlekB.KIJKER_WEST);
		helper.assertTrue(level.getBlockState(oost).is(PlekB.VERREKIJKER.get())
				&& level.getBlockState(west).is(PlekB.VERREKIJKER.get()), "two verrekijkers");

		// Flood-fill te voet vanaf de grond: elke verrekijker moet op zijn eigen hoogte te bereiken zijn.
		Set<BlockPos> bereikt = loop(level, hoek.offset(4, 2, 7), new BoundingBox(
				hoek.getX() - 1, hoek.getY(), hoek.getZ() - 1,
				hoek.getX() + 9, hoek.getY() + 20, hoek.getZ() + 9));
		int hoogst = bereikt.stream().mapToInt(Vec3i::getY).max().orElse(-1);
		for (BlockPos k : List.of(oost, west)) {
			helper.assertTrue(bereikt.stream().anyMatch(q -> q.getY() == k.getY()
							&& q.distManhattan(k) <= 1),
					"verrekijker at " + k.toShortString() + " reached on foot ("
							+ bereikt.size() + " spots, highest y " + hoogst + ")");
		}

		ServerPlayer p = speler(helper, new BlockPos(7, 2, 7));
		try {
			// Naast de verrekijker gaan staan.
			p.snapTo(oost.getX() - 0.5, oost.getY(), oost.getZ() + 0.5);
			BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(oost), Direction.UP, oost, false);
			// Met iets in je hand, ook: dat mag het kijken niet in de weg zitten.
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT));
			helper.assertTrue(level.getBlockState(oost).useItemOn(p.getMainHandItem(), level, p,
							InteractionHand.MAIN_HAND, hit) == InteractionResult.TRY_WITH_EMPTY_HAND,
					"looking works with anything in your hand");
			level.getBlockState(oost).useWithoutItem(level, p, hit);
			helper.assertTrue(heeft(p, "parkb_verrekijker"), "the verrekijker's advancement");
			helper.succeed();
		} finally {
			level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
		}
	}

	/**
	 * Alle plekken binnen {@code doos} die je vanaf {@code van} te voet bereikt: een stap opzij, een trede omhoog of
	 * tot drie blokken omlaag.
	 */
	private static Set<BlockPos> loop(ServerLevel level, BlockPos van, BoundingBox doos) {
		Set<BlockPos> gezien = new HashSet<>();
		ArrayDeque<BlockPos> rij = new ArrayDeque<>();
		if (!staan(level, van)) {
			return gezien;
		}
		rij.add(van);
		gezien.add(van);
		while (!rij.isEmpty()) {
			BlockPos q0 = rij.poll();
			for (Direction d : Direction.Plane.HORIZONTAL) {
				BlockPos n = q0.relative(d);
				for (int dy : new int[] { 0, 1, -1, -2, -3 }) {
					BlockPos q = n.above(dy);
					if (!doos.isInside(q) || gezien.contains(q) || dy == 1 && !vrij(level, q0.above(2))) {
						continue;
					}
					if (staan(level, q)) {
						gezien.add(q);
						rij.add(q);
						break;
					}
					// Er zit een blok in de weg: verder omlaag kom je hier niet.
					if (dy < 0 && !vrij(level, n.above(dy + 1))) {
						break;
					}
				}
			}
		}
		return gezien;
	}

	private static boolean vrij(ServerLevel level, BlockPos p) {
		return level.getBlockState(p).getCollisionShape(level, p).isEmpty();
	}

	private static boolean staan(ServerLevel level, BlockPos p) {
		BlockPos onder = p.below();
		VoxelShape vorm = level.getBlockState(onder).getCollisionShape(level, onder);
		return !vorm.isEmpty() && vorm.max(Direction.Axis.Y) <= 1
				&& vrij(level, p) && vrij(level, p.above());
	}

	/**
	 * De Duivenoma geeft eens per dag een handvol kruimels; gestrooide kruimels lokken de Duifguhtje, die brood lust
	 * en na het voeren om je heen fladdert.
	 */
	@GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 300)
	public static void parkbDuivenOma(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, new BlockPos(7, 2, 7));
		GuhNpcEntity oma = npc(helper, GuhNpcEntity.Kind.OMAGUH, new BlockPos(3, 2, 3));
		DuifguhtjeEntity duif = PlekB.DUIFGUHTJE.get().create(level, EntitySpawnReason.TRIGGERED);
		BlockPos duifPlek = helper.absolutePos(new BlockPos(11, 2, 11));
		duif.snapTo(duifPlek.getX() + 0.5, duifPlek.getY(), duifPlek.getZ() + 0.5, 0f, 0f);
		level.addFreshEntity(duif);
		DuivenOma.vergeetVoer();
		try {
			// Alle drie de NPC's hebben een rol.
			var rol = NpcRollen.rol(GuhNpcEntity.Kind.OMAGUH);
			helper.assertTrue(rol != null
							&& NpcRollen.rol(GuhNpcEntity.Kind.GUHKINDJE) != null
							&& NpcRollen.rol(GuhNpcEntity.Kind.MOKMIKA) != null,
					"the three NPC kinds have a role");

			// Vandaag nog geen kruimels gehad: de oma geeft een handvol.
			GuhQuests.saved(p).remove("guhs_parkb_kruimel_dag");
			rol.talk(oma, p);
			helper.assertTrue(p.getInventory().countItem(PlekB.KRUIMELS.get()) == 8, "a handful of crumbs");

			// Strooien: één handvol uit de stapel.
			p.getInventory().clearContent();
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PlekB.KRUIMELS.get(), 8));
			p.getMainHandItem().use(level, p, InteractionHand.MAIN_HAND);
			helper.assertTrue(p.getMainHandItem().getCount() == 7, "one handful strewn");
			helper.assertTrue(heeft(p, "parkb_kruimels"), "the strewing advancement");
			BlockPos voer = DuivenOma.voerplek(level, p.blockPosition(), 4);
			helper.assertTrue(voer != null, "the crumbs lie there");
			// De Duifguhtje ziet het voer en vliegt erheen.
			helper.assertTrue(DuivenOma.voerplek(level, duif.blockPosition(), 20) != null
					&& duif.vliegt(), "the Duifguhtje comes for them");

			// Eens per dag: nu geen kruimels meer.
			p.getInventory().clearContent();
			rol.talk(oma, p);
			helper.assertTrue(p.getInventory().countItem(PlekB.KRUIMELS.get()) == 0, "once a day");

			// Lekkers: brood, geen aarde.
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 2));
			helper.assertTrue(duif.lekker(p.getMainHandItem())
							&& !duif.lekker(new ItemStack(Items.DIRT)), "it likes bread, not dirt");
			duif.interact(p, InteractionHand.MAIN_HAND, duif.position());
			helper.assertTrue(p.getMainHandItem().getCount() == 1
					&& heeft(p, "parkb_duif_gevoerd"), "fed one bread");
			helper.assertTrue(duif.voerder() == p, "holding food: it flutters round you");

			// In de Guhdex.
			helper.assertTrue(GuhDex.isCreaturePage(GuhVariant.DUIFGUHTJE)
							&& GuhDex.EXTRA.contains(GuhVariant.DUIFGUHTJE)
							&& !GuhDex.TELLEND.contains(GuhVariant.DUIFGUHTJE)
							&& GuhVariant.DUIFGUHTJE.isCharacter(),
					"the Duifguhtje's page");
			helper.succeed();
		} finally {
			oma.discard();
			duif.discard();
			DuivenOma.vergeetVoer();
			level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
		}
	}

	/**
	 * De poppenkast: een klik opent de gordijnen, de voorstelling speelt een tijd en daarna gaat het doek vanzelf
	 * weer dicht.
	 */
	@GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 600)
	public static void parkbPoppenkast(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, new BlockPos(7, 2, 9));
		BlockPos podium = helper.absolutePos(new BlockPos(7, 3, 5));
		level.setBlockAndUpdate(podium, PlekB.POPPENKAST.get().defaultBlockState());
		GuhNpcEntity kind = npc(helper, GuhNpcEntity.Kind.GUHKINDJE, new BlockPos(7, 2, 8));
		Poppenkast.vergeet();

		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(podium), Direction.SOUTH, podium, false);
		// Met iets in je hand speelt de voorstelling ook.
		p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
		helper.assertTrue(level.getBlockState(podium).useItemOn(p.getMainHandItem(), level, p,
				InteractionHand.MAIN_HAND, hit) == InteractionResult.TRY_WITH_EMPTY_HAND,
				"the show plays whatever you hold");
		level.getBlockState(podium).useWithoutItem(level, p, hit);
		helper.assertTrue(level.getBlockState(podium).getValue(Poppenkast.OPEN) && Poppenkast.speelt(level, podium),
				"the curtains open");
		helper.assertTrue(Poppenkast.WIE.length == 11, "a speaker for every page");
		NpcRollen.rol(GuhNpcEntity.Kind.GUHKINDJE).talk(kind, p);
		Praat.doeAlsOf(p, "parkb_poppenkast", null);
		Praat.antwoord(p, null, -1);
		helper.assertTrue(heeft(p, "parkb_poppenkast"), "the show's advancement");

		// Wachten tot het doek vanzelf dichtgaat.
		long begin = level.getGameTime();
		helper.onEachTick(() -> {
			if (!level.getBlockState(podium).getValue(Poppenkast.OPEN) && !Poppenkast.speelt(level, podium)) {
				helper.assertTrue(level.getGameTime() - begin >= 3 * 60, "it played for a while");
				kind.discard();
				level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
				helper.succeed();
			}
		});
	}

	/**
	 * De wensboom: een papiertje met een naam wordt een hangend bordje onder de tak. Twee wensen per speler: de
	 * nieuwste blijven hangen.
	 */
	@GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 200)
	public static void parkbWensboom(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, new BlockPos(3, 2, 7));
		// Een stam van vier wensstammen met een tak ernaast.
		BlockPos stam = helper.absolutePos(new BlockPos(5, 2, 7));
		for (int y = 0; y < 4; y++) {
			level.setBlockAndUpdate(stam.above(y), PlekB.WENSSTAM.get().defaultBlockState());
		}
		for (int x = 1; x <= 3; x++) {
			level.setBlockAndUpdate(stam.offset(x, 3, 0),
					Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
		}
		try {
			BlockPos boom = Wensboom.boom(level, stam.above(2));
			helper.assertTrue(boom.equals(stam), "the tree is its lowest trunk block");
			helper.assertTrue(Wensboom.plekjes(level, boom).size() == 3,
					"three spots under the branch: " + Wensboom.plekjes(level, boom));

			// Opmaakcodes en stuurtekens gaan eruit, witruimte wordt samengevoegd en de tekst ingekort, daarna over
			// regels verdeeld.
			String schoon = Wensboom.schoon("  Ik §cwens\u202e   veel\u0007 knabbels voor iedereen in het hele park, njeg njeg njeg");
			helper.assertTrue(schoon.startsWith("Ik wens veel knabbels voor")
							&& schoon.codePointCount(0, schoon.length()) <= 40
							&& !schoon.contains("§") && !schoon.contains("\u202e"),
					"clean: " + schoon);
			List<String> regels = Wensboom.regels(schoon);
			helper.assertTrue(regels.size() <= 4 && regels.stream()
							.allMatch(r -> r.codePointCount(0, r.length()) <= 11),
					"wrapped: " + regels);
			// Een woord langer dan een regel wordt gesneden.
			helper.assertTrue(Wensboom.regels("Supercalifragilistisch").get(0).length() == 11, "a long word is cut");

			// Een papiertje zonder naam is geen wens.
			BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(stam), Direction.WEST, stam, false);
			p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.PAPER, 4));
			level.getBlockState(stam).useItemOn(p.getMainHandItem(), level, p, InteractionHand.MAIN_HAND, hit);
			helper.assertTrue(p.getMainHandItem().getCount() == 4 && Wensboom.tel(level, stam) == 0,
					"an unnamed paper is no wish");

			// Een naam maakt het een wens.
			for (String wens : List.of("Meer knabbels!", "Een hertje", "Zon in het park")) {
				ItemStack papier = new ItemStack(Items.PAPER);
				papier.set(DataComponents.CUSTOM_NAME, Component.literal(wens));
				p.setItemInHand(InteractionHand.MAIN_HAND, papier);
				level.getBlockState(stam).useItemOn(p.getMainHandItem(), level, p, InteractionHand.MAIN_HAND, hit);
				helper.assertTrue(p.getMainHandItem().isEmpty(), "the paper is used: " + wens);
			}
			// Twee hangen er: de derde heeft de eerste verdrongen.
			List<String> hangen = new ArrayList<>();
			for (BlockPos q : Wensboom.plekjes(level, boom)) {
				if (level.getBlockState(q).getBlock() instanceof CeilingHangingSignBlock) {
					hangen.add(Wensboom.bordTekst(level, q));
				}
			}
			helper.assertTrue(hangen.size() == 2
							&& hangen.contains("Een hertje") && hangen.contains("Zon in het park"),
					"two wishes per player, the newest: " + hangen);
			helper.assertTrue(heeft(p, "parkb_wens"), "the wish's advancement");
			helper.assertTrue(Wensboom.Wensen.get(level).van(boom, level).size() == 2, "saved");

			// Weghalen met een lege hand, sluipend.
			p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			p.setShiftKeyDown(true);
			int weg = Wensboom.haalWeg(level, stam, p);
			p.setShiftKeyDown(false);
			helper.assertTrue(weg == 2 && Wensboom.tel(level, stam) == 0, "taken down: " + weg);
			helper.succeed();
		} finally {
			level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
		}
	}

	/**
	 * Mika: zonder knabbel blijft hij en krijg je een duw; met een knabbel neemt hij er één en is hij de rest van de
	 * dag weg.
	 */
	@GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 300)
	public static void parkbMika(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, new BlockPos(7, 2, 10));
		GuhNpcEntity mika = npc(helper, GuhNpcEntity.Kind.MOKMIKA, new BlockPos(7, 2, 6));
		var rol = NpcRollen.rol(GuhNpcEntity.Kind.MOKMIKA);

		// Zonder knabbels blijft hij.
		float leven = p.getHealth();
		rol.talk(mika, p);
		helper.assertTrue(!mika.roleData.contains("parkb_weg_om"), "no knabbel: he stays");
		// Een duw doet geen schade.
		MikaBankje.duw(mika, p);
		helper.assertTrue(p.getHealth() == leven && p.getDeltaMovement().horizontalDistance() > 0.1, "a shove, no damage");
		// Met knabbels pakt hij er precies één.
		p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.KAAS_KNABBELS.get(), 3));
		rol.talk(mika, p);
		helper.assertTrue(p.getMainHandItem().getCount() == 2 && mika.roleData.contains("parkb_weg_om")
				&& heeft(p, "parkb_mika_blij"), "he takes one");
		// Vandaag weg, morgen terug.
		String sleutel = MikaBankje.sleutel(level, mika);
		long dag = DuivenOma.dag(level);
		MikaBankje.Weg weg = MikaBankje.Weg.get(level);
		helper.assertTrue(weg.weg(sleutel, dag) && !weg.weg(sleutel, dag + 1), "away today, back tomorrow");

		// Weggaand neemt hij geen tweede knabbel.
		rol.talk(mika, p);
		helper.assertTrue(p.getMainHandItem().getCount() == 2, "leaving: no second knabbel");

		helper.onEachTick(() -> {
			if (mika.isRemoved()) {
				// Doen alsof hij gisteren wegging: vandaag mag hij terugkomen.
				weg.zet(sleutel, dag - 1);
				helper.assertTrue(!weg.weg(sleutel, dag), "the next day he may come back");
				level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
				helper.succeed();
			}
		});
	}
}
