package nl.qualero.guhs.feature.einde2.reizen;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaFluitjeItem;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.einde2.zwevers.LeegtewalvisguhEntity;
import nl.qualero.guhs.feature.einde2.zwevers.Leegtewalvissen;
import nl.qualero.guhs.feature.einde2.zwevers.Walviszicht;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/** Tests voor het reizen met Appa en de walvis: gasten, landingen, de fluitlijst en het eigen platform. */
public class E2ReizenGameTests {

	private static final String WEI = "einde2_appa_test_wei";

	// ---------------------------------------------------------------------
	// Hulpmiddelen
	// ---------------------------------------------------------------------

	/** Een survivalspeler op {@code relatief} in de wei, met een lege inventaris. */
	private static ServerPlayer speler(GameTestHelper helper, BlockPos relatief) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(GameType.SURVIVAL);
		p.getInventory().clearContent();
		BlockPos a = helper.absolutePos(relatief);
		// Adding 0.5 puts the player in the middle of the block, not on its corner.
		p.snapTo(a.getX() + 0.5, a.getY(), a.getZ() + 0.5, 0f, 0f);
		return p;
	}

	/** Ruimt de spelers op: hun Appa, hun reisstaat en de spelers zelf. */
	private static void weg(GameTestHelper helper, ServerPlayer... spelers) {
		for (ServerPlayer p : spelers) {
			AppaGuhEntity appa = Appa.geladen(p);
			if (appa != null) appa.discard();
			E2Reizen.weg(p);
			// The player stops riding before being removed, so no mount keeps a reference to a
			// discarded player.
			p.stopRiding();
			helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
		}
	}

	// ---------------------------------------------------------------------
	// De reizigers aan boord
	// ---------------------------------------------------------------------

	/**
	 * Wie bij je in de mand op Appa zit is je gast. Eenmaal omlaag en dichtbij: nog steeds. Meer dan 64
	 * blokken weg: geen gast meer, en terugkomen maakt je niet opnieuw gast.
	 */
	@GuhTest(template = WEI, batch = "einde2_reizen", timeoutTicks = 200)
	public static void einde2ReizenGast(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer host = speler(helper, new BlockPos(4, 2, 4));
		ServerPlayer gast = speler(helper, new BlockPos(6, 2, 4));
		ServerPlayer vreemde = speler(helper, new BlockPos(10, 2, 10));

		AppaGuhEntity appa = Appa.geef(host);
		helper.assertTrue(appa != null, "the host has an Appa");
		BlockPos at = helper.absolutePos(new BlockPos(8, 2, 8));
		appa.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);
		host.startRiding(appa, true, false);
		helper.assertTrue(gast.startRiding(appa, true, false), "the guest climbs into the basket");

		helper.assertTrue(E2Reizen.gastheer(gast) == host, "riding in the host's basket: a guest");
		helper.assertTrue(E2Reizen.gasten(host).contains(gast) && !E2Reizen.gasten(host).contains(vreemde),
				"the host's guests");
		helper.assertTrue(E2Reizen.gastheer(host) == null && E2Reizen.gastheer(vreemde) == null,
				"the host and a stranger are nobody's guest");

		// A tick while the guest still rides gives the baseline that later ticks are compared
		// against.
		E2Reizen.gastenTick(level.getServer());

		gast.stopRiding(); // omlaag van Appa, dichtbij blijven
		E2Reizen.gastenTick(level.getServer());
		helper.assertTrue(E2Reizen.gastheer(gast) == host, "off the basket, close by: still a guest");

		// 64 + 6 = 70 blocks from the host, past the 64-block limit.
		gast.teleportTo(level, host.getX() + 64.0 + 6.0, host.getY(), host.getZ(),
				Set.of(), 0f, 0f, true);
		E2Reizen.gastenTick(level.getServer());
		helper.assertTrue(E2Reizen.gastheer(gast) == null, "more than 64 blocks away: no guest any more");

		// This puts the guest back within 2 blocks; proximity alone must not restore the guest
		// link.
		gast.teleportTo(level, host.getX() + 2, host.getY(), host.getZ(), Set.of(), 0f, 0f, true);
		E2Reizen.gastenTick(level.getServer());
		helper.assertTrue(E2Reizen.gastheer(gast) == null,
				"and coming back does not make one a guest again (only flying along does)");

		weg(helper, host, gast, vreemde);
		helper.succeed();
	}

	/**
	 * Wie in de leegtewalvis gelooft ziet hem als enige; na de eerste waarneming komen walvissen vanzelf,
	 * en acht keer voeren maakt er een eigen walvis van. Een oudere kopie van die walvis ruimt zichzelf
	 * op; de inrichting en de kisten blijven bij de speler.
	 */
	@GuhTest(template = WEI, batch = "einde2_reizen", timeoutTicks = 200)
	public static void einde2ReizenWalvis(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer gelovige = speler(helper, new BlockPos(4, 2, 4));
		ServerPlayer ander = speler(helper, new BlockPos(10, 2, 4));
		// Questline, quest and whale-sight state are reset first so the asserts start from a known
		// state.
		Leegtewalvis.LIJN.wis(gelovige);
		Leegtewalvis.LIJN.wis(ander);
		GuhQuests.saved(gelovige).remove("guhs_einde2_reizen_walvis");
		Walviszicht.zet(gelovige, false);
		Walviszicht.zet(ander, false);

		Leegtewalvis.neemAan(gelovige, null);
		helper.assertTrue(Leegtewalvis.LIJN.stap(gelovige) == 1 && Leegtewalvis.wachtplek(gelovige) != null,
				"believing: step 1 and a waiting spot");
		helper.assertTrue(Walviszicht.ziet(gelovige) && !Walviszicht.ziet(ander), "only who believes sees the whale");
		helper.assertTrue(!Leegtewalvissen.MAG_KOMEN.test(gelovige),
				"no whale comes by itself before the first sighting");

		BlockPos boven = helper.absolutePos(new BlockPos(8, 30, 8));
		LeegtewalvisguhEntity w = E2ZweversFeature.LEEGTEWALVISGUH.get()
				.create(level, EntitySpawnReason.TRIGGERED);
		w.snapTo(boven.getX(), boven.getY(), boven.getZ(), 0f, 0f);
		level.addFreshEntity(w);
		// broadcastToPlayer decides whether this entity is sent to that player's client.
		helper.assertTrue(w.broadcastToPlayer(gelovige) && !w.broadcastToPlayer(ander),
				"the whale is sent to the believer only");

		// This jumps the questline to step 3, the state after the first sighting.
		Leegtewalvis.LIJN.zet(gelovige, 3);
		helper.assertTrue(Leegtewalvissen.MAG_KOMEN.test(gelovige), "after the sighting whales come by themselves");

		// Acht keer voeren maakt de walvis tam
		ItemStack vruchten = new ItemStack((ItemLike) E2BiomesFeature.KNABBELKOORVRUCHT.get(), 8);
		// The assert before each feed shows the whale stays wild through seven fruits, so taming
		// happens exactly on the eighth.
		for (int i = 0; i < 8; i++) {
			helper.assertTrue(w.eigenaar() == null, "still wild after " + i + " fruits");
			w.voer(gelovige, vruchten);
		}
		helper.assertTrue(gelovige.getUUID().equals(w.eigenaar()) && Walvis.heeft(gelovige),
				"fed 8 times: the whale is theirs");
		helper.assertTrue(Leegtewalvis.LIJN.klaar(gelovige), "and the questline is done");
		helper.assertTrue(Walvis.geladen(gelovige) == w, "it is their loaded own whale");

		// Een kopie van een eerdere generatie verdwijnt
		LeegtewalvisguhEntity oud = E2ZweversFeature.LEEGTEWALVISGUH.get()
				.create(level, EntitySpawnReason.TRIGGERED);
		oud.snapTo(boven.getX() + 40, boven.getY(), boven.getZ(), 0f, 0f);
		// The copy claims the same owner but one generation older than w.
		oud.zetEigenaar(gelovige.getUUID(), w.gen() - 1);
		level.addFreshEntity(oud);
		// Reporting the copy is what makes it compare itself with the player's current whale and
		// remove itself.
		Walvis.meld(oud);
		helper.assertTrue(oud.isRemoved() && !w.isRemoved(), "an older copy of an own whale removes itself");

		Walvis.zetDeel(gelovige, "kisten", true);
		Walvis.meld(w);
		// Only the chests were switched on, yet the flag is expected as well.
		helper.assertTrue(Walvis.heeftDeel(w.inrichting(), "kisten") && Walvis.heeftDeel(w.inrichting(), "vlag"),
				"the whale wears its furniture");

		SimpleContainer kist = new SimpleContainer(27);
		kist.setItem(4, new ItemStack(Items.DIAMOND, 3));
		Walvis.schrijf(gelovige, "Kist1", kist);
		helper.assertTrue(Walvis.kist(gelovige, "Kist1").get(4).is(Items.DIAMOND)
				&& Walvis.kist(gelovige, "Kist1").get(4).getCount() == 3,
				"the chest keeps its items with the player");

		w.discard();
		Leegtewalvis.LIJN.wis(gelovige);
		GuhQuests.saved(gelovige).remove("guhs_einde2_reizen_walvis");
		Walviszicht.zet(gelovige, false);
		weg(helper, gelovige, ander);
		helper.succeed();
	}

	/**
	 * Bij elk hoofdgebouw past Appa's doos op zijn landingsplek, met vaste grond eronder en vrije lucht tot
	 * boven; die plek ligt in de aankomstzone, en de plek van de berijder is vrij en op vaste grond.
	 * Vanaf de eerste vlucht van hoofdstuk 1 rijdt Aang-guh mee.
	 */
	@GuhTest(template = WEI, batch = "einde2_reizen", timeoutTicks = 400)
	public static void einde2ReizenLandingen(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		EntityType<?> appaType = E2AppaFeature.APPA_GUH.get();
		StructureTemplateManager manager = level.getStructureManager();
		// The buildings are laid out far from the test wei so their tiles do not overwrite it.
		// Each next building moves another 320 blocks along x.
		BlockPos basis = helper.absolutePos(BlockPos.ZERO).offset(640, 8, 640);
		int k = 0;
		for (Map.Entry<String, Landingen.Plek> e : Landingen.HOOFDGEBOUWEN.entrySet()) {
			String s = e.getKey();
			Landingen.Plek plek = e.getValue();
			Plekken.Plek speler = Plekken.plek(s, "aankomst_speler");
			Plekken.Plek zone = Plekken.plek(s, "aankomst");
			helper.assertTrue(speler != null && zone != null && zone.tot() != null,
					s + ": the sidecar has aankomst and aankomst_speler");
			BlockPos o = basis.offset(k++ * 320, 0, 0);
			int hoogte = Plekken.blad(s).grootte().getY();
			double ax = speler.pos().getX() + plek.x();
			double ay = speler.pos().getY() + plek.y();
			double az = speler.pos().getZ() + plek.z();

			// Alleen de stukken van 32x32 rond Appa's plek en die van de berijder worden geplaatst
			Set<List<Integer>> tegels = new HashSet<>();
			for (double[] c : new double[][] {{ax, az}, {speler.pos().getX(), speler.pos().getZ()}}) {
				for (int dx = -4; dx <= 4; dx += 4) {
					for (int dz = -4; dz <= 4; dz += 4) {
						// Each spot is widened by -4, 0 and +4 blocks on both axes, and floorDiv
						// rounds down, so a tile is loaded whenever the spot is within 4 blocks of
						// its edge. For example, ax = 30.5 gives tiles 0 and 1 (26 / 32 and 34 /
						// 32), and a coordinate of -1 lands in tile -1, not 0.
						tegels.add(List.of(Math.floorDiv((int) Math.floor(c[0]) + dx, 32),
								Math.floorDiv((int) Math.floor(c[1]) + dz, 32)));
					}
				}
			}
			for (List<Integer> t : tegels) {
				int i = t.get(0);
				int j = t.get(1);
				Optional<StructureTemplate> tegel = manager.get(Guhs.id(s + "/stuk_" + i + "_" + j));
				if (tegel.isPresent()) {
					// Tile (i, j) covers blueprint blocks i*32 to i*32+31, so placing it at that
					// offset from o keeps sidecar coordinates valid relative to o.
					BlockPos at = o.offset(i * 32, 0, j * 32);
					// Flag 2 sends the placed blocks to clients without triggering neighbour
					// updates.
					tegel.get().placeInWorld(level, at, at, new StructurePlaceSettings(), level.getRandom(), 2);
				}
			}

			Vec3 a = new Vec3(o.getX() + ax, o.getY() + ay, o.getZ() + az);
			AABB doos = appaType.getSpawnAABB(a.x, a.y, a.z);
			helper.assertTrue(level.noCollision(doos), s + ": Appa's box is free at his landing spot " + a);
			// The 1e-06 keeps a box edge lying exactly on a block boundary from pulling in the
			// next column. A box from x = 10.0 to 12.0 checks columns 10 and 11, not 12.
			for (int x = (int) Math.floor(doos.minX); x <= (int) Math.floor(doos.maxX - 1e-06); x++) {
				for (int z = (int) Math.floor(doos.minZ); z <= (int) Math.floor(doos.maxZ - 1e-06); z++) {
					// The block checked is the one directly under Appa's feet, one block below the
					// landing height.
					BlockPos onder = BlockPos.containing(x, a.y - 1.0, z);
					helper.assertTrue(!level.getBlockState(onder).getCollisionShape(level, onder).isEmpty(),
							s + ": solid under Appa at " + onder);
				}
			}
			// This is a 6x6 column from the landing height up to the top of the building's
			// blueprint. Appa comes straight down, so nothing may hang anywhere above his spot.
			AABB kolom = new AABB(a.x - 3.0, a.y, a.z - 3.0, a.x + 3.0, o.getY() + hoogte, a.z + 3.0);
			helper.assertTrue(level.noCollision(kolom),
					s + ": free up to the top around his spot (he comes straight down)");

			BlockPos z0 = zone.pos();
			BlockPos z1 = zone.tot();
			// Zone corners are block positions and a block spans up to its coordinate + 1, so the
			// upper bound gets +1. A spot at x = 12.7 lies in a zone ending at block 12.
			helper.assertTrue(ax >= Math.min(z0.getX(), z1.getX()) && ax <= Math.max(z0.getX(), z1.getX()) + 1
					&& az >= Math.min(z0.getZ(), z1.getZ()) && az <= Math.max(z0.getZ(), z1.getZ()) + 1,
					s + ": his spot lies in the aankomst zone");

			Vec3 sp = new Vec3(o.getX() + speler.pos().getX() + 0.5, o.getY() + speler.pos().getY(),
					o.getZ() + speler.pos().getZ() + 0.5);
			AABB spelerDoos = EntityType.PLAYER.getDimensions().makeBoundingBox(sp);
			// The box must be free where it stands, but must hit something once lowered by half a
			// block. Otherwise the rider would be floating.
			helper.assertTrue(level.noCollision(spelerDoos) && !level.noCollision(spelerDoos.move(0.0, -0.5, 0.0)),
					s + ": the rider's spot is free, on solid ground");
		}

		ServerPlayer p = speler(helper, new BlockPos(4, 2, 4));
		E2VerhaalDev.wis(p, "guhvatar_lucht");
		helper.assertTrue(!E2Team.opAppa(p).contains(E2Team.Lid.AANG), "before the kaasbol nobody rides along");
		E2VerhaalDev.zetTot(p, "guhvatar_lucht", 1);
		helper.assertTrue(E2Team.opAppa(p).contains(E2Team.Lid.AANG),
				"from chapter 1 step 1 (the first flight) Aang-guh rides along");
		E2VerhaalDev.wis(p, "guhvatar_lucht");
		weg(helper, p);
		helper.succeed();
	}

	/**
	 * Het keuzemenu op de fluit is in reisvolgorde: de vier hoofdgebouwen eerst (zuidelijke
	 * luchttempel, Waterstam, Ba Sing Guh, vuurnatie-hoofdstad), daarna de nog niet bezochte
	 * Guhvatar-zijgebouwen, dan de bezochte, dan Sponsguh en als laatste de rest.
	 */
	@GuhTest(template = WEI, batch = "einde2_reizen", timeoutTicks = 20)
	public static void einde2ReizenMenuVolgorde(GameTestHelper helper) {
		// The input order is shuffled on purpose: the result may not follow it. The expected list
		// fixes the order within each group as well. leegtehaven is discovered but still ends up
		// among the rest, and the discovered southern air temple stays first among the main four.
		List<String> namen = List.of(
				"leegtehaven", "schelpenstad", "kyoshi_dorp", "vuurnatie_hoofdstad",
				"omashguh", "bikinibodem", "zuidelijke_luchttempel", "leeuwschildpad_eiland",
				"guhvleugel_ringenrace", "noordelijke_waterstam", "ba_sing_guh", "westelijke_luchttempel",
				"vuurtempel_roku", "bibliotheek_wan_shi_guh");
		Set<String> ontdekt = Set.of("kyoshi_dorp", "omashguh", "leegtehaven", "zuidelijke_luchttempel");
		List<String> verwacht = List.of(
				"zuidelijke_luchttempel", "noordelijke_waterstam", "ba_sing_guh", "vuurnatie_hoofdstad",
				"westelijke_luchttempel", "vuurtempel_roku", "bibliotheek_wan_shi_guh",
				"leeuwschildpad_eiland", "omashguh", "kyoshi_dorp", "bikinibodem", "schelpenstad",
				"leegtehaven", "guhvleugel_ringenrace");
		java.util.List<String> uit = Fluitlijst.volgorde(namen, ontdekt);
		helper.assertTrue(uit.equals(verwacht),
				"main four, unvisited side buildings, visited side buildings, Sponsguh, rest: " + uit);
		// A visited side building, a non-Guhvatar building and a main building are all not
		// 'nieuw'.
		helper.assertTrue(Fluitlijst.nieuw("vuurtempel_roku", ontdekt)
						&& !Fluitlijst.nieuw("kyoshi_dorp", ontdekt)
						&& !Fluitlijst.nieuw("bikinibodem", ontdekt)
						&& !Fluitlijst.nieuw("ba_sing_guh", ontdekt),
				"only an unvisited Guhvatar side building is 'nog niet bezocht'");
		// Tijdens het verhaal geldt dezelfde volgorde.
		java.util.List<String> tijdens = Fluitlijst.volgorde(
				java.util.List.of("kyoshi_dorp", "noordelijke_waterstam", "zuidelijke_luchttempel"),
				Set.of("kyoshi_dorp"));
		helper.assertTrue(tijdens.equals(java.util.List.of(
						"zuidelijke_luchttempel", "noordelijke_waterstam", "kyoshi_dorp")),
				"during the story: " + tijdens);
		helper.succeed();
	}

	/**
	 * De fluitlijst heeft per hoofdstuk precies een gouden verhaalrij, op de plek van het verhaal. Een
	 * '#verder'-rij bestaat niet meer, en een oude '#verder'-keuze verplaatst de speler niet.
	 */
	@GuhTest(template = WEI, batch = "einde2_reizen", timeoutTicks = 100)
	public static void einde2ReizenVerhaalRij(GameTestHelper helper) {
		ServerPlayer p = speler(helper, new BlockPos(4, 2, 4));
		// The finally block clears both story chapters and the player even when an assert fails
		// halfway.
		try {
			E2VerhaalDev.zetTot(p, "guhvatar_lucht", 3);
			helper.assertTrue("zuidelijke_luchttempel".equals(verhaalRij(helper, p)),
					"chapter 1: the gold row is the temple");
			E2VerhaalDev.klaar(p, "guhvatar_lucht");
			helper.assertTrue("noordelijke_waterstam".equals(verhaalRij(helper, p)),
					"chapter 2: the gold row is the Waterstam");
			// Een oude '#verder'-kies blijft een no-op.
			net.minecraft.world.phys.Vec3 voor = p.position();
			Fluitlijst.kies(p, "#verder");
			helper.assertTrue(p.position().distanceTo(voor) < 0.01,
					"an old '#verder' pick never puts the player at the step");
		} finally {
			E2VerhaalDev.wis(p, "guhvatar_lucht");
			E2VerhaalDev.wis(p, "guhvatar_water");
			weg(helper, p);
		}
		helper.succeed();
	}

	/**
	 * Controleert dat de fluitlijst precies een gouden verhaalrij heeft, op de plek van het verhaal, en
	 * geen "meteen naar je stap"-rij (de #verder-rij).
	 *
	 * @return het id van de gouden rij
	 */
	private static String verhaalRij(GameTestHelper helper, ServerPlayer p) {
		net.minecraft.nbt.ListTag rijen = Fluitlijst.rijen(p);
		String verhaal = null;
		int n = 0;
		for (net.minecraft.nbt.Tag t : rijen) {
			net.minecraft.nbt.CompoundTag c = (net.minecraft.nbt.CompoundTag) t;
			String id = c.getStringOr("Id", "");
			// Rows are also rejected when they carry the Hervat flag, not only by the '#verder'
			// id.
			helper.assertTrue(!id.equals("#verder") && !c.getBooleanOr("Hervat", false),
					"no 'meteen naar je stap' row any more");
			if (c.getBooleanOr("Verhaal", false)) { verhaal = id; n++; }
		}
		helper.assertTrue(n == 1, "exactly one story row (" + n + ")");
		// This is reached only when exactly one story row exists, because the assert above throws
		// otherwise, so verhaal is not null here.
		helper.assertTrue(verhaal.equals(E2Reizen.verhaalDoel(p)), "the story row is the story's place");
		return verhaal;
	}

	// ---------------------------------------------------------------------
	// Het eigen platform (5x5)
	// ---------------------------------------------------------------------

	/**
	 * Een volledig 5x5 klopt; ontbrekende vloerblokken (lucht, water, een lage plaat) en een blok erboven
	 * in de weg worden genoemd. Zonder het Appa-platformblok op het midden is het geen platform. Pas na
	 * het einde van het verhaal wordt het platform van de speler.
	 */
	@GuhTest(template = WEI, batch = "einde2_reizen", timeoutTicks = 100)
	public static void einde2ReizenPlatform5x5(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		BlockPos m = legPlatform(helper, new BlockPos(8, 1, 8));
		helper.assertTrue(AppaPlatform.controleer(level, m).ok(), "a complete 5x5 square is ok");

		// Een gat, water en een lage plaat als vloer; een hek in de lucht erboven
		level.setBlockAndUpdate(m.offset(-2, 0, -2), Blocks.AIR.defaultBlockState());
		level.setBlockAndUpdate(m.offset(2, 0, 1), Blocks.WATER.defaultBlockState());
		// A slab counts as a missing floor block, just like air and water.
		level.setBlockAndUpdate(m.offset(0, 0, 2), Blocks.OAK_SLAB.defaultBlockState());
		// The fence sits 3 blocks above the floor, inside the 3 blocks of air the platform needs.
		level.setBlockAndUpdate(m.offset(1, 3, -1), Blocks.OAK_FENCE.defaultBlockState());
		AppaPlatform.Controle c = AppaPlatform.controleer(level, m);
		helper.assertTrue(c.blok() && !c.ok(), "a square with holes is not ok");
		helper.assertTrue(c.vloer().size() == 3 && c.vloer().contains(m.offset(-2, 0, -2))
				&& c.vloer().contains(m.offset(2, 0, 1)) && c.vloer().contains(m.offset(0, 0, 2)),
				"the three missing floor blocks are named (air, water, a low slab): " + c.vloer());
		helper.assertTrue(c.inDeWeg().size() == 1 && c.inDeWeg().contains(m.offset(1, 3, -1)),
				"the fence in the air above is named: " + c.inDeWeg());

		// Zonder Appa-blok op het midden is het geen platform
		legPlatform(helper, new BlockPos(8, 1, 8));
		level.setBlockAndUpdate(m, Blocks.HAY_BLOCK.defaultBlockState());
		helper.assertTrue(!AppaPlatform.controleer(level, m).blok(),
				"without the Appa-platform block in the middle it is no platform");
		legPlatform(helper, new BlockPos(8, 1, 8));

		// Voor het einde van het verhaal is het van niemand
		ServerPlayer p = speler(helper, new BlockPos(8, 2, 5));
		E2VerhaalDev.wis(p, "guhvatar_finale");
		GuhQuests.saved(p).remove("guhs_einde2_reizen_platform");
		// A platform placed before the finale is done is not recorded for the player.
		AppaPlatform.geplaatst(p, level, m);
		helper.assertTrue(AppaPlatform.van(p, level.dimension()) == null,
				"before the end of the story it is nobody's platform");

		// Na het verhaal telt hij - en krijgt de fluit de eigen-platform-knop bovenaan
		E2VerhaalDev.zetTot(p, "guhvatar_finale", 0);
		E2VerhaalDev.klaar(p, "guhvatar_finale");
		AppaPlatform.geplaatst(p, level, m);
		helper.assertTrue(m.equals(AppaPlatform.van(p, level.dimension())),
				"after the story it is the player's platform in this dimension");
		// Row 0 of the whistle list is expected to carry the Platform flag.
		helper.assertTrue(Fluitlijst.rijen(p).getCompound(0)
						.map(t -> t.getBooleanOr("Platform", false)).orElse(false),
				"the own platform is the top row of Appa's menu");

		// De bezitsvorm per naam
		helper.assertTrue(AppaPlatform.vorm("Joost").equals("s") && AppaPlatform.vorm("Anna").equals("as")
				&& AppaPlatform.vorm("Max").equals("a") && AppaPlatform.vorm("Steve_").equals("as")
				&& AppaPlatform.vorm("Thomas").equals("a"),
				"Joosts, Anna's, Max', Steve_'s, Thomas'");

		GuhQuests.saved(p).remove("guhs_einde2_reizen_platform");
		weg(helper, p);
		helper.succeed();
	}

	/** Zet een 5x5 vloer met het Appa-platformblok op het midden en lucht erboven. Geeft het middelpunt. */
	private static BlockPos legPlatform(GameTestHelper helper, BlockPos midden) {
		ServerLevel level = helper.getLevel();
		BlockPos m = helper.absolutePos(midden);
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				BlockPos q = m.offset(dx, 0, dz);
				level.setBlockAndUpdate(q, dx == 0 && dz == 0
						? nl.qualero.guhs.feature.einde2.reizen.E2ReizenFeature.APPA_PLATFORM.get().defaultBlockState()
						: Blocks.SMOOTH_STONE.defaultBlockState());
				// Three blocks of air are cleared above every floor block, which is the free space
				// the check requires.
				for (int dy = 1; dy <= 3; dy++) level.setBlockAndUpdate(q.above(dy), Blocks.AIR.defaultBlockState());
			}
		}
		return m;
	}

	// ---------------------------------------------------------------------
	// Het bereik van de fluit
	// ---------------------------------------------------------------------

	/**
	 * Buiten de Guheinde komt Appa op de fluit alleen naar een eigen, volledig platform waar je binnen
	 * 20 blokken van bent. Hij verschijnt dan in de lucht boven het midden en landt erop.
	 */
	@GuhTest(template = WEI, batch = "einde2_reizen", timeoutTicks = 260)
	public static void einde2ReizenFluitBereik(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper, new BlockPos(8, 2, 3));
		GuhQuests.saved(p).remove("guhs_einde2_reizen_platform");
		Appa.houdWeg(p, false);

		// Geen platform, en buiten de Guheinde: de fluit brengt hem niet
		Appa.geef(p);
		Appa.geladen(p).discard();
		AppaFluitjeItem.blaas(p, false);
		helper.assertTrue(Appa.geladen(p) == null, "no platform here: the whistle does not bring him outside the Guheinde");

		// Met platform, maar 5 blokken buiten bereik
		BlockPos m = legPlatform(helper, new BlockPos(8, 1, 8));
		AppaPlatform.zet(p, level.dimension(), m);
		// This is 20 + 5 = 25 blocks along x from the platform's middle.
		p.teleportTo(m.getX() + 0.5 + 20.0 + 5.0, m.getY() + 1, m.getZ() + 0.5);
		AppaFluitjeItem.blaas(p, false);
		helper.assertTrue(Appa.geladen(p) == null, "more than 20 blocks from the platform: he does not come");

		// Dichtbij, maar het platform heeft geen geldige vorm meer
		p.teleportTo(m.getX() + 0.5, m.getY() + 1, m.getZ() + 0.5 - 5);
		level.setBlockAndUpdate(m.offset(2, 0, 2), Blocks.AIR.defaultBlockState());
		AppaFluitjeItem.blaas(p, false);
		helper.assertTrue(Appa.geladen(p) == null, "near an unfinished platform: he does not come (it says what is missing)");

		// Heel en binnen bereik: hij verschijnt boven het midden
		legPlatform(helper, new BlockPos(8, 1, 8));
		AppaFluitjeItem.blaas(p, false);
		AppaGuhEntity appa = Appa.geladen(p);
		// The floor's top surface is at m.y + 1, so a Y above m.y + 1.5 means he is still in the
		// air.
		helper.assertTrue(appa != null
				&& Math.abs(appa.getX() - (m.getX() + 0.5)) < 0.01 && Math.abs(appa.getZ() - (m.getZ() + 0.5)) < 0.01
				&& appa.getY() > m.getY() + 1.5,
				"within range of the complete platform: he appears above its middle");

		// Na 200 tikken is hij op het platform geland
		helper.runAfterDelay(200L, () -> {
			// Standing on the floor puts him at about m.y + 1; a 0.6 margin allows for a small
			// bounce.
			helper.assertTrue(!appa.isRemoved() && Math.abs(appa.getY() - (m.getY() + 1)) < 0.6
							&& Math.abs(appa.getX() - (m.getX() + 0.5)) < 1 && Math.abs(appa.getZ() - (m.getZ() + 0.5)) < 1,
					"and lands on it (" + appa.position() + ")");
			GuhQuests.saved(p).remove("guhs_einde2_reizen_platform");
			weg(helper, p);
			helper.succeed();
		});
	}

}
