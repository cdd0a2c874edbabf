/*
 * Game tests for the "vuurnatie_hoofdstad" story build: one checks its registration, placement
 * band and 32-wide tiles, one checks every named marker in its sidecar, one raises and removes the
 * Leeuwschildpad overlay, one pastes the throne tile and scans its blocks, and one inspects the
 * six custom blocks in a test room. Each test reads the build's data on its own through Plekken,
 * so no test depends on another having run. The overlay and the tile are pasted at fixed heights
 * above the test origin, not at their place in the world.
 */
package nl.qualero.guhs.feature.einde2.bouwvuur;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.einde2.LeegteBouwStructure;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.guhpad.KompasVerhalen;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.SuperkompasItem;

/**
 * Gametests voor de vuurnatie-hoofdstad van Einde 2: de plaatsing, de plekken, de
 * leeuwschildpad-laag, de tegel van de troonzaal en de blokken.
 */
public class E2BouwVuurGameTests {

	private static final String EMPTY = "empty";
	/**
	 * Name of the test-room template used only by the block test; the other tests start from the
	 * empty template.
	 */
	private static final String KAMER = "einde2_bouw_vuur_test_kamer";
	/**
	 * Height above the test origin where the overlay is pasted.
	 */
	private static final int HOOG_LAAG = 60;
	/**
	 * Height above the test origin where the throne tile is pasted, separate from the overlay
	 * height.
	 */
	private static final int HOOG_TEGEL = 100;
	private static final String BATCH = "einde2_bouw_vuur";
	private static final String BOUW = "vuurnatie_hoofdstad";

	/**
	 * Elke plek uit het verhaal, per soort: eerst de soort, dan de namen. "naam#n" staat voor
	 * naam_1 tot en met naam_n.
	 */
	private static final String[][] PLEKKEN = {
			{"zone", "aankomst", "kamp", "school", "dansgrot", "dansvloer", "paleis",
					"troonzaal", "vlamgordijn", "paleisvijver", "invasie_strand", "bunker",
					"zonnekrijger_ruine", "drakengrot_rood", "drakengrot_blauw",
					"drakendans", "kokend_rotsblok", "kokend_meer", "gevangenis_plein",
					"sintelstrand", "strandhuis", "theater", "toneel", "lotus_kamp",
					"lotus_tent", "duel_arena", "ronde_lucht", "ronde_water", "ronde_aarde",
					"ronde_vuur", "kroning"},
			{"prop", "aankomst_speler", "uitzicht", "appa_kamp", "rustpunt#3", "havenpoort",
					"schoolbank_speler", "portret_mikai", "dans_speler", "troon", "brood",
					"bunker_ingang", "bunker_troon", "zuka_vader", "trap_onder", "trap_boven",
					"eeuwige_vlam", "gondel_onder", "gondel_boven", "cel_suki", "koelcel",
					"azula_gondel", "publiek_speler", "verzoening_zuka", "leeuwschildpad_anker",
					"leeuwschildpad_rug", "leeuwschildpad_kop", "pilaar#12", "duel_speler",
					"duel_mikai", "komeet_zicht", "komeetscherf", "kroning_zuka",
					"knipoog_sjokkel_finish", "knipoog_stitch_paneel", "knipoog_stitch_celdeur#3"},
			{"npc", "team_aang", "team_momo", "team_katara", "team_sokka", "team_toph",
					"team_zuka", "poortwacht_1", "poortwacht_2", "bewoner#8", "juf", "leerling#5",
					"muzikant#3", "mikai", "azula_bunker", "zonnekrijger", "draak_rood",
					"draak_blauw", "suki", "gevangene#5", "directeur", "ty_lee", "acteur#5",
					"miroh_tent", "bumi", "pakguh_lotus", "piandao", "leeuwschildpad",
					"knipoog_stitch_bewaker"},
			{"pad", "drakendans_speler", "drakendans_zuka", "gondel_route", "inbraak_route",
					"knipoog_sjokkel", "knipoog_sjokkel_camera", "knipoog_stitch_camera"},
			{"wezen", "eendguh#4"},
	};

	/**
	 * The long timeout leaves room for reading all 64 tile templates.
	 */
	@GuhTest(batch = BATCH, template = EMPTY, timeoutTicks = 1_200)
	public static void einde2BouwVuurPlaatsing(GameTestHelper helper) {
		// Shared checks from Einde2Test run first, then the checks that belong to this build only.
		Einde2Test.controleerLeegteBouw(helper, BOUW);

		LeegteBouwStructure bouw = Plekken.leegteBouw(helper.getLevel().registryAccess(), BOUW);
		// 256 split into 8 tiles per axis gives the 32-block tile width that the loop below
		// checks.
		helper.assertTrue(bouw != null && bouw.size().equals(new Vec3i(256, 118, 256))
				&& bouw.tilesX() == 8 && bouw.tilesZ() == 8,
				"256 x 118 x 256 in 8 x 8 tiles");
		// The top block is y + 118 - 1, so y must lie between 134 and 136, for example y = 136
		// puts the top exactly at 253.
		helper.assertTrue(bouw.y() >= 134 && bouw.y() + bouw.size().getY() - 1 <= 253,
				"in the high band: y " + bouw.y());
		// A story structure keeps a rim of 48 and carries none of the deep-band data.
		helper.assertTrue(bouw.rand() == 48 && bouw.leeg().isEmpty()
						&& bouw.bij().isEmpty() && !bouw.ruim(),
				"a story structure: a rim of 48, nothing of the deep band");

		Registry<Structure> structuren = helper.getLevel().registryAccess()
				.lookupOrThrow(Registries.STRUCTURE);
		// orElseThrow makes a missing registry entry fail the test with an exception rather than a
		// false assertion.
		helper.assertTrue(structuren.get(Guhs.id(BOUW)).orElseThrow()
						.is(Einde2Ids.VERHAAL),
				"tagged as a story structure");
		// The build must be listed in all three places: the story structure set, the superkompas
		// whitelist and the compass's story places.
		helper.assertTrue(Einde2Ids.VERHAAL_STRUCTUREN.contains(BOUW)
						&& SuperkompasItem.allowed(BOUW)
						&& KompasVerhalen.isPlek(BOUW),
				"protected with the story structures, in the compass only as a "
						+ "place of the big story (1.4.1 tab Verhalen)");

		int aantalTegels = 0;
		for (int i = 0; i < bouw.tilesX(); i++) {
			for (int j = 0; j < bouw.tilesZ(); j++) {
				// A tile absent from the structure manager is skipped, not failed; only the count
				// below limits how many may be absent.
				StructureTemplate tile = helper.getLevel()
						.getStructureManager().get(bouw.tile(i, j)).orElse(null);
				if (tile != null) {
					aantalTegels++;
					// Every present tile must be a full-height 32 x 32 column so the tiles join
					// into the 256 x 118 x 256 slab.
					helper.assertTrue(tile.getSize().getX() == 32
									&& tile.getSize().getZ() == 32
									&& tile.getSize().getY() == 118,
							"tile " + i + "," + j + ": " + tile.getSize());
				}
			}
		}
		// Van de 64 tegels mogen de hoeken leeg blijven.
		helper.assertTrue(aantalTegels >= 56,
				"the tiles of the slab (its corners may be empty): " + aantalTegels);

		helper.succeed();
	}

	@GuhTest(batch = BATCH, template = EMPTY)
	public static void einde2BouwVuurPlekken(GameTestHelper helper) {
		// The sidecar holds the markers (plekken) and overlays (lagen) of the build, in
		// build-local coordinates.
		Plekken.Blad blad = Plekken.blad(BOUW);
		Map<String, Plekken.Plek> plekken = blad.plekken();
		helper.assertTrue(blad.soort().equals("leegte_bouw")
						&& blad.grootte().equals(new Vec3i(256, 118, 256)),
				"the sidecar of the capital: " + blad.grootte());

		// --- ALLE NAMEN, PER SOORT ---
		List<String> missend = new ArrayList<>();
		for (String[] geheel : PLEKKEN) {
			// Index 0 of each row is the kind, so names start at 1.
			for (int i = 1; i < geheel.length; i++) {
				String[] stuk = geheel[i].split("#");
				// "rustpunt#3" splits into "rustpunt" and "3", giving an upper bound of 3; a plain
				// name gives 0.
				int bovengrens = stuk.length > 1 ? Integer.parseInt(stuk[1]) : 0;
				// A bound of 0 runs once with nr 0 and looks up the bare name; a bound of 3 runs
				// nr 1 to 3 and looks up rustpunt_1, rustpunt_2 and rustpunt_3.
				for (int nr = bovengrens == 0 ? 0 : 1; nr <= bovengrens; nr++) {
					Plekken.Plek plek = plekken.get(bovengrens == 0 ? stuk[0] : stuk[0] + "_" + nr);
					if (plek == null && bovengrens > 0) {
						// Numbered markers may also be written with a leading zero, such as
						// rustpunt_01.
						plek = plekken.get(stuk[0] + "_0" + nr);
					}
					// A marker that exists but has another kind is reported too, for example
					// "leerling#5 nr 2 is a prop".
					if (plek == null || !plek.soort().equals(geheel[0])) {
						missend.add(geheel[i] + (bovengrens > 0 ? " nr " + nr : "")
								+ (plek == null ? "" : " is a " + plek.soort()));
					}
				}
			}
		}
		// All failures are collected first so that one message lists every missing marker.
		helper.assertTrue(missend.isEmpty(), "markers missing or of the wrong kind: " + missend);

		// --- ALLES BINNEN DE BOUW ---
		for (Plekken.Plek plek : plekken.values()) {
			if (plek.id().equals("uitzicht")) {
				continue; // het uitzicht mag buiten de bouw liggen
			}
			// The copy keeps the marker's own point list unchanged when pos and tot are added to
			// it.
			List<BlockPos> punten = new ArrayList<>(plek.punten());
			punten.add(plek.pos());
			if (plek.tot() != null) {
				punten.add(plek.tot());
			}
			for (BlockPos punt : punten) {
				helper.assertTrue(punt.getX() >= 0 && punt.getX() < 256
								&& punt.getY() >= 0 && punt.getY() < 118
								&& punt.getZ() >= 0 && punt.getZ() < 256,
						plek.id() + " lies outside the build: " + punt);
			}
		}
		// --- DE LATERE FASES HEBBEN DE HOOFDROLPERS ALVAST ---
		helper.assertTrue("VUURHEER_MIKAI".equals(plekken.get("mikai").kind())
						&& "AZULA_MIKA".equals(plekken.get("azula_bunker").kind())
						&& "OOM_MIROH".equals(plekken.get("miroh_tent").kind())
						&& "SUKI_GUH".equals(plekken.get("suki").kind())
						&& "LEEUWSCHILDPAD_GUH".equals(plekken.get("leeuwschildpad").kind()),
				"the characters a later phase puts on the spots");
		// --- DE EENDGUHS ---
		Plekken.Plek eend = plekken.get("eendguh_1");
		// The lookups in this test rely on the name check above having passed; only the first
		// eendguh is checked for its entity id.
		helper.assertTrue("guhs:schildpad_eendguh".equals(eend.entity())
						&& BuiltInRegistries.ENTITY_TYPE.containsKey(Guhs.id(
						"schildpad_eendguh")),
				"the schildpad-eendguhs of the pond are a real entity type");

		// --- DE VLOEREN EN D'R TOEGANG ---
		Plekken.Plek aankomst = plekken.get("aankomst");
		// tot minus pos is at least 8 on both X and Z, so with inclusive corners a pos x of 10 and
		// a tot x of 18 gives 9 blocks.
		Plekken.Plek vloer = plekken.get("dansvloer");
		helper.assertTrue(aankomst.tot().getX() - aankomst.pos().getX() >= 8
						&& aankomst.tot().getZ() - aankomst.pos().getZ() >= 8,
				"a landing place of at least 9 x 9");
		helper.assertTrue(vloer.tot().getX() - vloer.pos().getX() >= 8
						&& vloer.tot().getZ() - vloer.pos().getZ() >= 8,
				"a dance floor of at least 9 x 9");
		// A camera path has exactly two points, the eye and the target; the gondola route needs at
		// least three.
		helper.assertTrue(plekken.get("knipoog_sjokkel_camera").punten().size() == 2
						&& plekken.get("gondel_route").punten().size() >= 3,
				"a camera is an eye and a look-at point; the gondola line has its points");

		// --- DE LAGEN ---
		Plekken.Laag laag = blad.lagen().get("leeuwschildpad");
		// The overlay template must sit at the anchor marker's position, so the position of any
		// marker on it can be found from that anchor.
		helper.assertTrue(laag != null
						&& laag.template().equals(Guhs.id(BOUW + "/laag_leeuwschildpad"))
						&& laag.pos().equals(plekken.get("leeuwschildpad_anker").pos()),
				"the overlay of the Leeuwschildpad-guh starts at its anchor: " + laag);
		// The sums are exclusive ends, so an end equal to 256 or 118 still lies inside the build.
		helper.assertTrue(laag.pos().getX() + laag.grootte().getX() <= 256
						&& laag.pos().getY() + laag.grootte().getY() <= 118
						&& laag.pos().getZ() + laag.grootte().getZ() <= 256,
				"the overlay lies inside the build");

		helper.succeed();
	}

	/**
	 * De leeuwschildpad-laag komt boven en duikt weer onder, zonder iets achter te laten.
	 */
	@GuhTest(batch = BATCH, template = EMPTY, timeoutTicks = 200)
	public static void einde2BouwVuurLeeuwschildpad(GameTestHelper helper) {
		// The overlay is raised at a free corner above the test origin, not at its place in the
		// build.
		ServerLevel level = helper.getLevel();
		Plekken.Blad blad = Plekken.blad(BOUW);
		Plekken.Laag laag = blad.lagen().get("leeuwschildpad");

		BlockPos hoek = helper.absolutePos(new BlockPos(0, HOOG_LAAG, 0));

		// De chunks onder de laag vasthouden; alleen de nieuw geforceerde worden na afloop losgelaten.
		List<ChunkPos> vast = new ArrayList<>();
		// Chunk coordinates come from an arithmetic shift by 4, which rounds down for negative
		// positions too.
		int cx0 = hoek.getX() >> 4;
		int cz0 = hoek.getZ() >> 4;
		// Addition binds tighter than the shift, so this is (x + width) >> 4; the end is one past
		// the last block, so one chunk too many may be forced but none is missed.
		int cx1 = hoek.getX() + laag.grootte().getX() >> 4;
		int cz1 = hoek.getZ() + laag.grootte().getZ() >> 4;
		for (int cx = cx0; cx <= cx1; cx++) {
			for (int cz = cz0; cz <= cz1; cz++) {
				// setChunkForced returns true only when the forced state actually changed, which
				// keeps chunks forced by others out of the release list.
				if (level.setChunkForced(cx, cz, true)) {
					vast.add(new ChunkPos(cx, cz));
				}
				// Loading each chunk now makes sure the overlay is not placed into unloaded
				// chunks.
				level.getChunk(cx, cz);
			}
		}

		// The false flag raises the overlay; the same call with true removes it later.
		helper.assertTrue(Plekken.laag(level, laag, hoek, false),
				"the Leeuwschildpad-guh surfaces");

		// Elke plek op de laag heeft twee vrije blokken op een vaste.
		for (Plekken.Plek plek : List.of(blad.plekken().get("leeuwschildpad_rug"),
				blad.plekken().get("leeuwschildpad"))) {
			// A marker's build position minus the overlay origin gives its offset inside the
			// overlay, for example (120,40,130) minus (100,30,110) gives hoek plus (20,10,20).
			BlockPos hier = hoek.offset(plek.pos().subtract(laag.pos()));
			helper.assertTrue(!level.getBlockState(hier.below()).isAir()
							&& level.getBlockState(hier).isAir()
							&& level.getBlockState(hier.above()).isAir(),
					plek.id() + ": two free blocks on a solid one of the overlay");
		}

		// Een hele laag van gewone blokken: geen blokentiteiten, geen vloeistof.
		int stenen = 0;
		// Counts blocks that carry a block entity or a fluid, which removal must not leave behind.
		int levend = 0;
		for (BlockPos p : BlockPos.betweenClosed(hoek,
				hoek.offset(laag.grootte().getX() - 1, laag.grootte().getY() - 1,
						laag.grootte().getZ() - 1))) {
			BlockState hier = level.getBlockState(p);
			stenen += hier.isAir() ? 0 : 1;
			levend += hier.hasBlockEntity() || !hier.getFluidState().isEmpty() ? 1 : 0;
		}
		// More than 3000 solid blocks confirms that the whole overlay was placed, not a fragment.
		helper.assertTrue(stenen > 3_000 && levend == 0,
				"a whole Leeuwschildpad-guh of plain blocks: " + stenen
						+ " blocks, " + levend + " with a block entity or fluid");

		helper.assertTrue(Plekken.laag(level, laag, hoek, true), "and dives again");
		// After the dive every block of the overlay's box must be air again.
		for (BlockPos p : BlockPos.betweenClosed(hoek,
				hoek.offset(laag.grootte().getX() - 1, laag.grootte().getY() - 1,
						laag.grootte().getZ() - 1))) {
			helper.assertTrue(level.getBlockState(p).isAir(), "nothing is left at " + p);
		}

		// Only the chunks this test forced are released, so forcing held by others stays in place.
		for (ChunkPos chunk : vast) {
			level.setChunkForced(chunk.x(), chunk.z(), false);
		}

		helper.succeed();
	}

	/**
	 * Plakt de tegel van de troon en controleert de troonzaal: de troon, de plek van de Vuurheer,
	 * de lauwe vlammen, niets wat pijn doet, en borden met een vertaalsleutel.
	 */
	@GuhTest(batch = BATCH, template = EMPTY, timeoutTicks = 400)
	public static void einde2BouwVuurTegel(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();

		Plekken.Blad blad = Plekken.blad(BOUW);
		BlockPos troon = blad.plekken().get("troon").pos();
		BlockPos plaatsMika = blad.plekken().get("mikai").pos();
		BlockPos vlamgordijn = blad.plekken().get("vlamgordijn").pos();

		// Integer division by 32 gives the tile index, for example a throne x of 150 lies in tile
		// 4; positions are non-negative inside the build, so this rounds down.
		int tx = troon.getX() / 32;
		int tz = troon.getZ() / 32;
		helper.assertTrue(plaatsMika.getX() / 32 == tx && plaatsMika.getZ() / 32 == tz,
				"the throne and the Vuurheer's spot lie in one tile");

		// Tile templates are named stuk_<x>_<z> under the build's folder.
		StructureTemplate tile = level.getStructureManager()
				.get(Guhs.id(BOUW + "/stuk_" + tx + "_" + tz)).orElseThrow();
		// The tile is pasted separately from the overlay, which sits at height 60.
		BlockPos af = helper.absolutePos(new BlockPos(0, HOOG_TEGEL, 0));
		// Flag 2 sends the changes to clients without neighbour updates, so the pasted blocks are
		// not changed by block updates before they are read.
		tile.placeInWorld(level, af, af, new StructurePlaceSettings().setKnownShape(true),
				level.getRandom(), 2);

		// Verschuiving van bouwcoördinaten naar de geplakte tegel.
		BlockPos rel = af.offset(-tx * 32, 0, -tz * 32);
		// rel plus a build position gives the pasted block, because subtracting tx*32 and tz*32
		// makes build coordinates relative to the tile's corner.
		helper.assertTrue(level.getBlockState(rel.offset(troon))
						.is(Blocks.POLISHED_BLACKSTONE_STAIRS),
				"the throne: " + level.getBlockState(rel.offset(troon)));

		// The Vuurheer needs two free blocks on top of a floor block to stand in.
		helper.assertTrue(level.getBlockState(rel.offset(plaatsMika)).isAir()
						&& level.getBlockState(rel.offset(plaatsMika).above()).isAir()
						&& !level.getBlockState(rel.offset(plaatsMika).below()).isAir(),
				"the Vuurheer's spot is free and has a floor");

		// --- DE TEGEL ZELF: warm, niet heet ---
		int vlammen = 0;
		int borden = 0;
		int vertaald = 0;
		// The pasted tile spans 32 x 118 x 32 blocks, from af to af plus (31, 117, 31).
		for (BlockPos p : BlockPos.betweenClosed(af, af.offset(31, 117, 31))) {
			BlockState hier = level.getBlockState(p);
			// Counts lauwe vlam blocks, the feature's flame block, in the whole tile.
			if (hier.is(E2BouwVuurFeature.LAUWE_VLAM.get())) {
				vlammen++;
			}
			// Geen echt vuur in dit gebouw.
			helper.assertTrue(!hier.is(Blocks.LAVA) && !hier.is(Blocks.FIRE)
							&& !hier.is(Blocks.MAGMA_BLOCK) && !hier.is(Blocks.CAMPFIRE),
					"nothing that hurts: " + hier + " at " + p);

			if (level.getBlockEntity(p) instanceof SignBlockEntity bord) {
				borden++;
				// Only the first front line is read; for a translatable text its contents' string
				// contains the key.
				String tekst = bord.getFrontText().getMessage(0, false).getContents().toString();
				// Een bord draagt een vertaalsleutel, geen vaste tekst.
				vertaald += tekst.contains("sign.guhs.einde2_bouw_vuur.") ? 1 : 0;
			}
		}

		// At least ten flames across the flame curtain and the throne room's braziers.
		helper.assertTrue(vlammen >= 10,
				"the flame curtain and the braziers of the throne room: "
						+ vlammen + " flames");

		// Het vlamgordijn alleen controleren als het in dezelfde tegel ligt.
		if (vlamgordijn.getX() / 32 == tx && vlamgordijn.getZ() / 32 == tz) {
			// The flame curtain must burn on the glowing coal from the barbecuether feature.
			helper.assertTrue(level.getBlockState(rel.offset(vlamgordijn))
							.is(E2BouwVuurFeature.LAUWE_VLAM.get())
							&& level.getBlockState(rel.offset(vlamgordijn).below())
							.is(BarbecuetherFeature.GLOEIKOOL.get()),
					"the flame curtain burns on glowing coal");
		}

		// A tile without signs passes; otherwise every sign must carry a translation key.
		helper.assertTrue(borden == 0 || vertaald == borden,
				"every sign reads in the player's own language: "
						+ vertaald + " of " + borden);

		helper.succeed();
	}

	/**
	 * De zes blokken in de testkamer, met hun items. De lauwe lava en de lauwe vlam gloeien,
	 * maar doen geen pijn en steken niets in brand.
	 */
	@GuhTest(batch = BATCH, template = KAMER, timeoutTicks = 200)
	public static void einde2BouwVuurBlokken(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();

		// Both lists hold six entries and are read by the same index, so block i pairs with item
		// i.
		helper.assertTrue(E2BouwVuurFeature.BLOKKEN.size() == 6
						&& E2BouwVuurFeature.BLOK_ITEMS.size() == 6,
				"six blocks, six items");

		for (int i = 0; i < E2BouwVuurFeature.BLOKKEN.size(); i++) {
			DeferredBlock<Block> blok = E2BouwVuurFeature.BLOKKEN.get(i);
			// Block i is expected at x = 1 + i in the room, so the first two slots sit at x 1 and
			// x 2, the positions used below.
			helper.assertBlockPresent(blok.get(), new BlockPos(1 + i, 2, 2));

			// The item at the same index must place this very block.
			helper.assertTrue(blok.getId().getPath().startsWith("einde2_bouw_vuur_")
							&& E2BouwVuurFeature.BLOK_ITEMS.get(i).get().getBlock() == blok.get(),
					blok.getId() + ": the id prefix of the slice, and its item");
		}

		BlockState lava = E2BouwVuurFeature.LAUWE_LAVA.get().defaultBlockState();
		BlockState vlam = E2BouwVuurFeature.LAUWE_VLAM.get().defaultBlockState();
		BlockPos posLava = helper.absolutePos(new BlockPos(1, 2, 2));
		BlockPos posVlam = helper.absolutePos(new BlockPos(2, 2, 2));

		// 15 is the highest light level a block can emit.
		helper.assertTrue(lava.getLightEmission() == 15 && vlam.getLightEmission() == 15,
				"both glow");

		// Op de lava lopen, door de vlam heen.
		helper.assertTrue(!lava.getCollisionShape(level, posLava).isEmpty()
						&& lava.getFluidState().isEmpty(),
				"the lava is a solid block you walk on");
		helper.assertTrue(vlam.getCollisionShape(level, posVlam).isEmpty(),
				"you walk through the flame");

		// Een varken op de lava en een in de vlam.
		Pig naLava = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(1, 3, 2));
		Pig inVlam = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(2, 2, 2));

		// 60 ticks, three seconds at 20 ticks per second, is long enough for contact damage or
		// ignition to show.
		helper.runAfterDelay(60, () -> {
			for (Pig varken : List.of(naLava, inVlam)) {
				// Full health and no fire ticks mean neither block did damage nor set anything
				// alight.
				helper.assertTrue(varken.isAlive()
								&& varken.getHealth() == varken.getMaxHealth()
								&& !varken.isOnFire() && varken.getRemainingFireTicks() <= 0,
						"lukewarm: nobody is hurt and nobody burns ("
								+ varken.getHealth() + ", fire " + varken.getRemainingFireTicks()
								+ ")");
			}

			// The pig must still stand in the flame block, since the flame has no collision shape
			// that could push it out.
			helper.assertTrue(inVlam.blockPosition().equals(posVlam),
					"the pig stands in the flame: " + inVlam.blockPosition());

			// succeed is called inside the delayed callback, so the test does not end before the
			// checks have run.
			helper.succeed();
		});
	}
}
