/*
 * Exercises the Vadsrijk on one server started once for the class, mostly by running console
 * commands as the player and checking what they leave behind: the chat lines, the payloads sent to
 * the client, entities and blocks near the player, or the player's data. One parameterized table
 * checks that each of many commands answers with a line that starts with the expected text; the
 * other tests each follow one feature through. Before each test the inventory is emptied, and
 * after it any open container is closed and the player is taken out of the Vadsrijk, so tests
 * don't depend on the order they run in. Several tests also set back the level, class, pets,
 * storage or clock they changed.
 */
package nl.qualero.guhs.feature.vadsrijk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.SentPayloads;
import nl.qualero.guhs.feature.verhaal.VerhaalPayloads;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtData;
import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.contra.ContraSoort;
import nl.qualero.guhs.feature.vadsrijk.contra.Contrapties;
import nl.qualero.guhs.feature.vadsrijk.contra.VadswattAnkers;
import nl.qualero.guhs.feature.vadsrijk.hud.UHudPayloads;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.indeling.ZeeVulling;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.veilig.Losknuffelen;
import nl.qualero.guhs.feature.vadsrijk.kern.wereld.Ondergrond;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.opslag.MateriaalMenu;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagMenu;
import nl.qualero.guhs.feature.vadsrijk.puzzels.PuzzelDef;
import nl.qualero.guhs.feature.vadsrijk.puzzels.Puzzels;
import nl.qualero.guhs.feature.vadsrijk.questlopen.QlStap;
import nl.qualero.guhs.feature.vadsrijk.questlopen.QlStappen;
import nl.qualero.guhs.feature.vadsrijk.ritme.Rooster;
import nl.qualero.guhs.feature.vadsrijk.ritme.Steden;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.wezens.Kampklodder;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.Vahoegnir;
import nl.qualero.guhs.world.GuhTime;

/** The jobs of the Vadsrijk outside the zones, run from the console as the player Dev. */
class VadsrijkTest {
	/**
	 * The prefix, with a trailing space, for subcommands; V.strip() alone is the bare command that
	 * takes the player into the Vadsrijk, or out again when the player is already inside.
	 */
	private static final String V = "/guhs vadsrijk ";
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@BeforeEach
	void emptyHands() {
		// Emptied so items() counts only what the test's own command handed out.
		server.player().getInventory().clearContent();
	}

	/** The tests that go into the Vadsrijk leave it again, so the others find the player at home. */
	@AfterEach
	void naarHuis() {
		// Closes any bag or bank menu a test opened before the player is moved.
		server.player().closeContainer();
		// The bare command toggles, so it is sent only when the player is inside; sent from
		// outside, it would take the player in instead.
		if (Vadsrijk.in(server.player())) server.command(V.strip());
	}

	private static void binnen() {
		// Enters only when outside, because the same command would take an inside player out
		// again; the assert stops the test at once if entering failed.
		if (!Vadsrijk.in(server.player())) server.command(V.strip());
		assertTrue(Vadsrijk.in(server.player()));
	}

	/**
	 * Counts occupied slots, not items: a full stack of 64 counts as one.
	 */
	private static int items() {
		var inv = server.player().getInventory();
		int n = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) if (!inv.getItem(i).isEmpty()) n++;
		return n;
	}

	private static <T extends Entity> int rond(Class<T> soort) {
		// The one-block box around the player's block, grown 64 blocks every way, is a cube 129
		// blocks wide.
		return server.level().getEntitiesOfClass(soort, new AABB(server.player().blockPosition()).inflate(64)).size();
	}

	/** The payloads the command sends to the player. */
	private static List<CustomPacketPayload> verstuurd(String cmd) {
		// Runs the command and returns the payloads captured while it ran.
		return SentPayloads.during(() -> server.command(cmd));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "/guhs vadsrijk ftb status|FTB Vadsrijk (Dev), claimen hier: ja",
			"/guhs vadsrijk ftb check|FTB Vadsrijk: 0 nieuwe taak/taken afgevinkt.",
			"/guhs vadsrijk ftb vergeet|Alle vr_ftb-advancements teruggenomen",
			"/guhs vadsrijk contraptie lijst|vadsrijk.contra.cmd.lijst",
			"/guhs vadsrijk contraptie vadsschip vertrek|vadsrijk.contra.cmd.schip.vertrek",
			"/guhs vadsrijk contraptie vulling alle 2|vadsrijk.contra.cmd.geen_batterij",
			"/guhs vadsrijk ftb zone 2|Zone 2: laatste hoofdquest",
			"/guhs vadsrijk udeco vrij|Aankomstvrij (24 blokken)",
			"/guhs vadsrijk udeco bijen|Honingtak-bijen binnen 40 blokken",
			"/guhs vadsrijk udeco borden|Verdiepingborden opnieuw",
			"/guhs vadsrijk kaart verberg|vadsrijk.web.kaart.verborgen", "/guhs vadsrijk kaart toon|vadsrijk.web.kaart.getoond",
			"/guhs vadsrijk wezens spawners|vadsrijk.wezens.cmd.spawners",
			"/guhs vadsrijk loot kansen|Rijdier-drops: 10% per speler",
			"/guhs vadsrijk loot opruimen|Vadsrijk-loot opruimen (proefrun",
			"/guhs vadsrijk hud party nep|Nep-party: 4 leden, 300 s.",
			"/guhs vadsrijk vast|[action bar] vadsrijk.kern.vast.alleen_rijk",
			"/guhs vadsrijk opslag stand|knapzak (karakter 1)", "/guhs vadsrijk opslag prijzen|[opslag] max_koopbaar=1",
			"/guhs vadsrijk npc log|zone1_klaar=", "/guhs vadsrijk balans toon|[algemeen] xp_schaal_generiek=",
			"/guhs vadsrijk klasse|vadsrijk.klassen.cmd.info", "/guhs vadsrijk ambacht penningen|Knutselpenningen: 0",
			"/guhs vadsrijk rijdier bronnen|Bronnen", "/bond|✿ vadsrijk.gilden.paneel.titel_geen ✿",
			"/bond perks|✿ vadsrijk.gilden.paneel.perks ✿", "/bond ranglijst|✿ vadsrijk.gilden.paneel.ranglijst ✿",
			"/bond maak ABC Mijn Bond|vadsrijk.gilden.fout.klerk",
			"/emote bestaatniet|vadsrijk.uhud.emote.onbekend", "/guhs grenscheck iets|start | in | binnen | uit",
			"/guhs vadsrijk contraptie zet niets|vadsrijk.contra.cmd.onbekend",
			"/guhs vadsrijk models toon niets|vadsrijk.tmodels.cmd.onbekend",
			"/guhs vadsrijk ftb geef niets|Onbekend: vr_ftb_niets", "/guhs vadsrijk loot zeldzaam niets|Onbekend type: niets",
			"/guhs vadsrijk mount geef niets|onbekend rijdier", "/guhs vadsrijk info|binnen=false opgeborgen=",
			"/guhs vadsrijk bank Dev|Xp-bank van Dev: ", "/guhs vadsrijk beestjes lijst|Niemandsland-beestjes: ",
			"/guhs vadsrijk beleving kist episch|Een vallende kist (episch) op ", "/guhs vadsrijk boek tel|zone1: ",
			"/guhs vadsrijk dubbel stats|Sinds de start: ", "/guhs vadsrijk dungeon rij|Dungeon-wachtrijen:",
			"/guhs vadsrijk geluid lijst|Vadsrijk-geluid (klik om te luisteren):",
			"/guhs vadsrijk grot lijst|z1 zwamgrot (lv 11-13, elite 13)", "/guhs vadsrijk huis info|vadsrijk.huizen.cmd.info",
			"/guhs vadsrijk indeling zone|zone z1, vrij gebied: ",
			"/guhs vadsrijk items xp 100|100 xp naar wapen, uitrusting en sieraden.",
			"/guhs vadsrijk karakter lijst|Actief slot ", "/guhs vadsrijk kist|vadsrijk.kern.cmd.kist",
			"/guhs vadsrijk leven status|Stadsleven: ", "/guhs vadsrijk luchtschip lijnen|0 kamp_z1: 766 bl",
			"/guhs vadsrijk momenten karavaan info|karavaan: ", "/guhs vadsrijk patch|Patches: spiegelzaal, ",
			"/guhs vadsrijk piepcape status|draagt Piepcape: ", "/guhs vadsrijk piepleven status|gevonden=",
			"/guhs vadsrijk piepwezens lijst|Paradijsbeestjes: ", "/guhs vadsrijk questrobot zone 1|Questrobot klaar in ",
			"/guhs vadsrijk ruiters lijst|Rijdende guhs: ", "/guhs vadsrijk sfeer status|Sfeer: draak over ",
			"/guhs vadsrijk spec|vadsrijk.klassen.spec.cmd.info", "/guhs vadsrijk sprongles|Sprongles gestart (C-ladingen hier: ",
			"/guhs vadsrijk tapijt status|tapijt: ",
			"/guhs vadsrijk tegelpatch kampvuur_knuffelmeer proef|[tegelpatch kampvuur_knuffelmeer] PROEF",
			"/guhs vadsrijk tempel info|Er is (nog) geen vaste tempel.", "/guhs vadsrijk tips reset|Tips en baas-intro's vergeten.",
			"/guhs vadsrijk vfx aanvallen|Bouwdoos-aanvallen per baas:", "/guhs vadsrijk vitrine|vadsrijk.vitrine.chat.kop",
			"/guhs vadsrijk vriendjes draak timer|Volgende bezoek: ", "/guhs vadsrijk zichtbaar status|vadsrijk.kern.slot.ring: ",
			"/guhs vadsrijk zones|Het Vadsrijk: zones ",
			"/guhs vadsrijk zandherstel proef 0 0 3 3 proef|[zandherstel proef] PROEF: " })
	void aCommandAnswersThePlayer(String cmd, String reply) {
		// Each reply is a prefix, and any one output line starting with it is enough, so rows can
		// stop where the rest of the line varies, such as counts or coordinates.
		List<String> out = server.command(cmd);
		// The whole output is the failure message, so a failing row shows what the command said
		// instead.
		assertTrue(out.stream().anyMatch(s -> s.startsWith(reply)), "" + out);
	}

	@Test
	void aBondIsFoundedChatsAndIsDissolved() {
		// Founds the bond with tag ABC; the bond chat line below carries that tag in brackets
		// before the sender's name.
		assertTrue(server.command(V + "gilde maak ABC De Knuffelbond").contains("vadsrijk.gilden.opgericht"));
		assertEquals(List.of("[ABC] Dev: hallo allemaal"), server.command("/bc hallo allemaal"));
		assertTrue(server.command("/bond leden").contains("● Dev - vadsrijk.gilden.rang.leider  0 xp"));
		// A freshly founded bond given 500 bond xp reads as level 1.
		assertEquals(List.of("De Knuffelbond: 500 bondsxp, level 1"), server.command(V + "gilde xp 500"));
		assertTrue(server.command("/bond ophef bevestig").contains("vadsrijk.gilden.opgeheven_ok"));
		// Once the bond is dissolved, bond chat answers with the no-bond error, which shows the
		// dissolve took effect.
		assertEquals(List.of("vadsrijk.gilden.fout.geen_bond"), server.command("/bc hallo"));
	}

	@Test
	void contraptieZetPlacesAWorkbenchAndWegTakesItAway() {
		// Takes the first kind, so the test holds whatever kinds ContraSoort lists.
		String soort = ContraSoort.values()[0].naam();
		List<String> zet = server.command(V + "contraptie zet " + soort);
		// Only checks that no line reports an unexpected error; the rest of what zet answers is
		// not pinned.
		assertEquals(List.of(), zet.stream().filter(s -> s.startsWith("An unexpected")).toList());
		assertEquals(List.of("vadsrijk.contra.cmd.weg"), server.command(V + "contraptie weg"));
		// A second weg finds nothing left to remove.
		assertEquals(List.of("vadsrijk.contra.cmd.geen"), server.command(V + "contraptie weg"));
	}

	@Test
	void ftbTrofeeenGivesTheTrophies() {
		server.command(V + "ftb trofeeen");
		assertTrue(items() > 0);
	}

	@Test
	void emoteAndTheHudEditorReachTheClient() {
		assertTrue(verstuurd("/emote zwaai").stream().anyMatch(m -> m instanceof UHudPayloads.EmoteSpeel));
		// Ends the emote again before the HUD editor command is sent.
		server.command("/emote stop");
		assertTrue(verstuurd(V + "hud bewerker").stream().anyMatch(m -> m instanceof UHudPayloads.OpenBewerker));
	}

	@ParameterizedTest
	@CsvSource({ "/guhs garderobe", "/guhs vadsrijk kledingkast" })
	void theWardrobeOpensOnTheClient(String cmd) {
		assertTrue(!verstuurd(cmd).isEmpty(), cmd + " sent nothing");
	}

	@ParameterizedTest
	@CsvSource({ "dialoog demo, VerhaalPayloads$Gesprek", "menu, MenuServer$Antwoord", "party, MenuServer$Antwoord",
			"questlopen, QlNet$Stand", "piepsfeer info, GeluidPayloads$Speel" })
	void aTalkScreenOrSoundReachesTheClient(String cmd, String payload) {
		// Payloads are matched by the end of their class name, such as VerhaalPayloads$Gesprek for
		// a nested type, so their classes need not be imported; the leading dot keeps a longer
		// name that merely ends the same way from matching.
		assertTrue(verstuurd(V + cmd).stream().anyMatch(m -> m.getClass().getName().endsWith("." + payload)), cmd);
	}

	/** The quest runner that sets a player past a quest never finished (its stuck-step skip) counts it as handed in. */
	@Test
	void settingTheStandPastAnUnfinishedQuestHandsItIn() {
		ServerPlayer p = server.player();
		// The quest log is wiped before and after, so earlier runs neither make the quest count as
		// done already nor leave it done for later tests.
		Questlog.wisAlles(p);
		List<QlStap> l = QlStappen.lijst(Spelers.data(p).klasse, false, false);
		// The first step of the runner's list that is not an opening step names the quest under
		// test.
		String eerste = l.stream().filter(s -> s.soort() != QlStap.Soort.OPENING).findFirst().orElseThrow().quest();
		// One past the quest's highest step number; for steps 3, 4 and 5 this gives 6.
		int na = l.stream().filter(s -> s.quest().equals(eerste)).mapToInt(QlStap::nr).max().orElseThrow() + 1;
		QlStappen.zetStand(p, l, na);
		assertTrue(Questlog.klaar(p, eerste), eerste);
		// The runner's current step afterwards is exactly the one it was set to.
		assertEquals(na, QlStappen.huidig(p, l).nr());
		Questlog.wisAlles(p);
	}

	/** The Vadsrijk's chunks are made by its map feature: with no map tiles, the proeftuin's ground. */
	@Test
	void theArrivalIsOnTheProeftuinsGround() {
		binnen();
		ServerPlayer p = server.player();
		var level = p.level();
		// Grass under the player and a campfire at the fixed campfire spot.
		assertTrue(level.getBlockState(p.blockPosition().below()).is(Blocks.GRASS_BLOCK));
		assertTrue(level.getBlockState(Ondergrond.KAMPVUUR).is(Blocks.CAMPFIRE));
		// the chunk is made once: what is taken away later stays away
		var kampvuur = level.getBlockState(Ondergrond.KAMPVUUR);
		// Flag 2 sends the change to clients without neighbour updates; reading air back shows the
		// chunk is not generated over again.
		level.setBlock(Ondergrond.KAMPVUUR, Blocks.AIR.defaultBlockState(), 2);
		assertTrue(level.getBlockState(Ondergrond.KAMPVUUR).isAir());
		// The saved campfire is put back so later tests find it.
		level.setBlock(Ondergrond.KAMPVUUR, kampvuur, 2);
		assertTrue(level.getBlockState(Ondergrond.VIJVER).is(Blocks.WATER));
		assertTrue(server.command(V + "piepwezens hier muisje").get(0).startsWith("Een groepje muisje ("));
	}

	/** A chunk in the sea is filled with its floor and water up to sea level; the overworld at the same spot is not. */
	@Test
	void aSeaChunkHasWaterAtSeaLevel() {
		// The arrival spot at sea height is water in the Vadsrijk and air in the overworld.
		BlockPos zee = Gebieden.AANKOMST.atY(ZeeVulling.ZEE);
		assertTrue(Vadsrijk.level(server.server()).getBlockState(zee).is(Blocks.WATER));
		assertTrue(server.level().getBlockState(zee).isAir());
	}

	@Test
	void ecoOpensTheMarketInTheVadsrijk() {
		binnen();
		assertTrue(verstuurd(V + "eco markt").stream().anyMatch(m -> m.getClass().getName().endsWith(".EcoPayloads$Scherm")));
	}

	/** A vadsdrankje from the eco goods is drunk over its drinking time, then heals the player and is used up. */
	@Test
	void aVadsdrankjeIsDrunkAndHeals() {
		binnen();
		ServerPlayer p = server.player();
		server.command(V + "eco spul");
		// Vads set to 1 so that the heal is plainly visible.
		Spelers.data(p).vads = 1;
		server.runLine("hold guhs:vr_item_vadsdrankje");
		server.runLine("use");
		// Right after use the stack still holds 5, so nothing is used up until drinking ends.
		assertEquals(5, p.getMainHandItem().getCount(), "drinking takes its time");
		List<String> said = server.tick(40);
		assertTrue(said.contains("[action bar] vadsrijk.economie.drankje.vads.op"), "said: " + said);
		// From 1 vads the drink must reach at least 301, or the cap when that is lower: with a cap
		// of 250, 250 is enough.
		assertTrue(Spelers.vads(p) >= Math.min(Spelers.maxVads(p), 301), "vads: " + Spelers.vads(p));
		assertEquals(4, p.getMainHandItem().getCount());
		// Refills the vads so later tests start full.
		server.command(V + "vol");
	}

	/** A restore after a sliding block was pushed onto another one's home leaves both elements findable. */
	@Test
	void aRestoredPuzzleKeepsEveryElementInItsPlace() {
		// Far from the player's spot; a 3 by 2 stone floor is laid one block below the puzzle's
		// corner.
		BlockPos o = new BlockPos(3000, 100, 3000);
		for (int x = 0; x < 3; x++)
			for (int z = 0; z < 2; z++) server.level().setBlock(o.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
		// Gson's lenient parsing accepts the unquoted keys; the puzzle is 3 wide and 2 deep, with
		// sliding blocks at x 0 and x 2.
		PuzzelDef d = PuzzelDef.lees(JsonParser.parseString("{id: proef, soort: schuif, anker: {bron: wereld, plek: aankomst},"
				+ " maat: [3, 2], elementen: [{x: 0, blok: schuifblok}, {x: 2, blok: schuifblok}]}").getAsJsonObject());
		Puzzels.Inst in = Puzzels.activeer(d, server.level(), o, true);
		// the first block goes south, the second west twice onto the first one's home
		assertTrue(Puzzels.duw(in, 0, 2, null) && Puzzels.duw(in, 1, 3, null) && Puzzels.duw(in, 1, 3, null));
		Puzzels.herstel(in);
		// After the restore, the instance is found both at the corner and two blocks east, the two
		// elements' home spots.
		assertEquals(in, Puzzels.bij(server.level(), o));
		assertEquals(in, Puzzels.bij(server.level(), o.offset(2, 0, 0)));
		// Removed so the test puzzle does not stay active.
		Puzzels.verwijder(in);
	}

	@Test
	void levelAndXpRaiseThePlayer() {
		ServerPlayer p = server.player();
		// The old level is kept and set back at the end.
		int oud = Spelers.level(p);
		server.command(V + "level 20");
		assertEquals(20, Spelers.level(p));
		// Xp is kept per class, so it is read for the current class before and after.
		long xp = Spelers.data(p).xp(Spelers.data(p).klasse);
		server.command(V + "xp 100");
		assertTrue(Spelers.data(p).xp(Spelers.data(p).klasse) > xp);
		server.command(V + "level " + oud);
	}

	@Test
	void maatjeLaagDrainsTheVadsAndVolFillsThem() {
		ServerPlayer p = server.player();
		server.command(V + "maatje laag");
		// Drained below the cap, then refilled to exactly the cap.
		assertTrue(Spelers.vads(p) < Spelers.maxVads(p));
		server.command(V + "vol");
		assertEquals(Spelers.maxVads(p), Spelers.vads(p));
	}

	@Test
	void proeftuinTakesThePlayerIn() {
		server.command(V + "proeftuin");
		assertTrue(Vadsrijk.in(server.player()));
	}

	@Test
	void sprongJumpsInTheVadsrijk() {
		binnen();
		assertTrue(server.command(V + "sprong").get(0).startsWith("Knuffelsprong: true"));
	}

	@Test
	void huisdierGeefGivesThePet() {
		// Whichever pet the collection yields first.
		String id = Huisdieren.alle().iterator().next().id();
		// Reset before giving, so the pet is not owned already from an earlier run, and again
		// after.
		server.command(V + "huisdier reset");
		server.command(V + "huisdier geef " + id);
		assertTrue(Huisdieren.heeft(server.player(), id));
		server.command(V + "huisdier reset");
	}

	@Test
	void nepspelerSpawnAndWeg() {
		assertTrue(server.command(V + "nepspeler spawn").get(0).startsWith("1 nep-speler(s): "));
		assertEquals(List.of("1 nep-speler(s) weg."), server.command(V + "nepspeler weg"));
	}

	@Test
	void wereldPlekTakesThePlayerToThePlace() {
		server.command(V + "wereld plek aankomst");
		// closerThan is a strict test: the player must stand less than 2 blocks from the arrival
		// place.
		assertTrue(Vadsrijk.in(server.player()) && server.player().blockPosition().closerThan(WereldPlekken.ALLE.get("aankomst"), 2),
				server.player().blockPosition().toShortString());
	}

	@Test
	void kledingAllesUnlocksTheWardrobe() {
		List<String> out = server.command(V + "kleding alles");
		assertTrue(out.get(0).startsWith("Kledingkast: "), "" + out);
		server.command(V + "kleding wis");
	}

	@Test
	void grenscheckRunsItsSteps() {
		List<String> out = server.command("/guhs grenscheck start");
		assertTrue(out.contains("PASS start at home (not inside)"), "" + out);
		assertTrue(server.command("/guhs grenscheck rapport").get(0).startsWith("GRENSCHECK TOTAAL: "));
	}

	@Test
	void modelsToonSetsOutAGroupAndWegClearsIt() {
		// Counts every entity in the 129-block cube before and after; weg must bring it back to
		// exactly the old count, removing all that toon set out.
		int voor = server.level().getEntitiesOfClass(Entity.class, new AABB(server.player().blockPosition()).inflate(64)).size();
		assertEquals(List.of("vadsrijk.tmodels.cmd.toon"), server.command(V + "models toon zone1"));
		int na = server.level().getEntitiesOfClass(Entity.class, new AABB(server.player().blockPosition()).inflate(64)).size();
		assertTrue(na > voor, voor + " -> " + na);
		server.command(V + "models weg");
		assertEquals(voor, server.level().getEntitiesOfClass(Entity.class, new AABB(server.player().blockPosition()).inflate(64)).size());
	}

	@Test
	void webNuWritesTheLivePages() throws Exception {
		List<String> out = server.command(V + "web nu");
		assertTrue(out.get(0).startsWith("Vadsrijk web: alles geschreven naar "), "" + out);
		// The directory is whatever follows the fixed prefix of the first line.
		Path dir = Path.of(out.get(0).substring("Vadsrijk web: alles geschreven naar ".length()));
		try (var files = Files.list(dir)) {
			// The directory must hold at least one entry.
			assertTrue(files.findAny().isPresent());
		}
	}

	@Test
	void wezensSpawnPutsACreatureInFrontOfThePlayer() {
		var type = WezensRegistry.SOORTEN.get("klodder").get();
		// Only klodder-type entities are counted, so other creatures nearby don't change the
		// numbers.
		long voor = server.level().getEntitiesOfClass(Entity.class, new AABB(server.player().blockPosition()).inflate(64),
				e -> e.getType() == type).size();
		assertEquals(List.of("vadsrijk.wezens.cmd.gespawnd"), server.command(V + "wezens spawn klodder"));
		assertEquals(voor + 1, server.level().getEntitiesOfClass(Entity.class,
				new AABB(server.player().blockPosition()).inflate(64), e -> e.getType() == type).size());
		// Clears the spawned creature for later tests.
		server.command(V + "wezens opruimen");
	}

	@ParameterizedTest
	@CsvSource({ "wezens draak", "wezens overvlucht" })
	void theDragonFliesOverThePlayer(String cmd) {
		List<Entity> draken = new ArrayList<>();
		server.command(V + cmd);
		// Scans every entity in the level, not only those near the player.
		server.level().getAllEntities().forEach(e -> {
			if (e instanceof Vahoegnir) draken.add(e);
		});
		assertEquals(1, draken.size());
		// Discarded so the next row again finds exactly one dragon rather than two.
		draken.forEach(Entity::discard);
	}

	@Test
	void kampklodderIsPlacedOnceAtThePlayer() {
		server.command(V + "wezens kampklodder");
		server.command(V + "wezens kampklodder");
		// Run twice, yet only one is near the player: a second call does not add another.
		assertEquals(1, rond(Kampklodder.class));
	}

	@Test
	void wezensSetGivesItsPieces() {
		assertEquals(List.of("vadsrijk.wezens.cmd.set"), server.command(V + "wezens set zwam"));
		assertTrue(items() > 0);
	}

	@ParameterizedTest
	@CsvSource({ "loot zeldzaam", "wezens loot klodder" })
	void lootFallsForThePlayer(String cmd) {
		ServerPlayer p = server.player();
		long munten = Spelers.data(p).munten;
		int buit = rond(ItemEntity.class);
		server.command(V + cmd);
		// Either the coins rise or item entities appear nearby; loot may come in either form.
		assertTrue(Spelers.data(p).munten > munten || rond(ItemEntity.class) > buit);
	}

	@Test
	void everyNpcStandsInARow() {
		AABB hier = new AABB(server.player().blockPosition()).inflate(64);
		// NPCs already present are excluded below, so only the new row counts.
		List<RijkGuh> al = server.level().getEntitiesOfClass(RijkGuh.class, hier);
		server.command(V + "npc rij");
		List<RijkGuh> rij = server.level().getEntitiesOfClass(RijkGuh.class, hier, g -> !al.contains(g));
		// More than one new NPC, each of which resolves to an NPC definition.
		assertTrue(rij.size() > 1 && rij.stream().allMatch(g -> Npcs.van(g.npcId()) != null), "" + rij.size());
		rij.forEach(Entity::discard);
	}

	@Test
	void aVadsrijkNpcTalksWhenClicked() {
		AABB hier = new AABB(server.player().blockPosition()).inflate(64);
		List<RijkGuh> al = server.level().getEntitiesOfClass(RijkGuh.class, hier);
		server.command(V + "npc rij");
		List<RijkGuh> rij = server.level().getEntitiesOfClass(RijkGuh.class, hier, g -> !al.contains(g));
		RijkGuh kok = rij.stream().filter(g -> "kok".equals(g.npcId())).findFirst().orElseThrow();
		List<CustomPacketPayload> sent;
		try {
			sent = SentPayloads.during(() -> server.player().interactOn(kok, InteractionHand.MAIN_HAND, kok.position()));
		} finally {
			rij.forEach(Entity::discard);
		}
		assertTrue(sent.stream().anyMatch(m -> m instanceof VerhaalPayloads.Gesprek), "" + sent);
	}

	@Test
	void theNightMarketOpensInTheCityWithItsSellers() {
		ServerPlayer p = server.player();
		var stad = Steden.op(p.getX(), p.getY(), p.getZ());
		BlockPos a = stad.markt().get();
		// A 15 by 15 stone floor, 7 blocks out each way, one block below the market spot.
		for (int dx = -7; dx <= 7; dx++)
			for (int dz = -7; dz <= 7; dz++) server.level().setBlockAndUpdate(a.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
		List<RijkGuh> al = server.level().getEntitiesOfClass(RijkGuh.class, new AABB(a).inflate(8));
		assertTrue(server.command(V + "ritme markt").contains("vadsrijk.uritme.dev.markt"));
		List<RijkGuh> verkopers = server.level().getEntitiesOfClass(RijkGuh.class, new AABB(a).inflate(8), g -> !al.contains(g));
		// Exactly two new sellers within 8 blocks of the market spot.
		assertEquals(2, verkopers.size());
		verkopers.forEach(Entity::discard);
	}

	@Test
	void muntenAreAddedToThePurse() {
		long voor = Spelers.data(server.player()).munten;
		server.command(V + "munten 500");
		assertEquals(voor + 500, Spelers.data(server.player()).munten);
	}

	@Test
	void mountAlleGivesEveryMountAndResetTakesThem() {
		List<String> out = server.command(V + "mount alle");
		assertTrue(out.contains("vadsrijk.economie.rijdier.nieuw"), "" + out);
		assertEquals(List.of("rijdieren gewist"), server.command(V + "mount reset"));
	}

	@Test
	void aPlayerSwitchesClass() {
		ServerPlayer p = server.player();
		String oud = Spelers.data(p).klasse;
		// Picks a class other than the current one, and switches back at the end.
		String nieuw = oud.equals("pluisjager") ? "vadsmagier" : "pluisjager";
		server.command(V + "klasse wissel " + nieuw);
		assertEquals(nieuw, Spelers.data(p).klasse);
		server.command(V + "klasse wissel " + oud);
	}

	@Test
	void aCraftGainsLevels() {
		ServerPlayer p = server.player();
		Ambacht a = Ambacht.values()[0];
		assertEquals(List.of("Ambacht " + a.id + " -> lv 7"), server.command(V + "ambacht level " + a.id + " 7"));
		assertEquals(7, AmbachtData.level(p, a));
		server.command(V + "ambacht reset");
		// After the reset the craft is back at level 1.
		assertEquals(1, AmbachtData.level(p, a));
	}

	@Test
	void storageCanBeExtended() {
		String nul = server.command(V + "opslag knapzak gekocht 0").get(0);
		// The replacement keeps only the captured number: "knapzak: 0 gekocht, 3 tabs" gives 3, so
		// buying 2 must then show 5 tabs.
		int tabs = Integer.parseInt(nul.replaceAll("knapzak: 0 gekocht, (\\d+) tabs", "$1"));
		assertEquals(List.of("knapzak: 2 gekocht, " + (tabs + 2) + " tabs"), server.command(V + "opslag knapzak gekocht 2"));
		assertEquals(List.of("tas: 50 Verbetersteentjes"), server.command(V + "opslag materiaal 50"));
		// Sets the purchases back to zero for later tests.
		server.command(V + "opslag knapzak gekocht 0");
	}

	@Test
	void vadsrijkTakesThePlayerInAndBackToWhereHeStood() {
		ServerPlayer p = server.player();
		BlockPos thuis = p.blockPosition();
		server.command(V.strip());
		assertTrue(Vadsrijk.in(p) && p.level() == Vadsrijk.level(server.server()));
		server.command(V.strip());
		assertTrue(!Vadsrijk.in(p) && p.level() == server.level());
		// Leaving puts the player back on the exact block they left from.
		assertEquals(thuis, p.blockPosition());
	}

	@Test
	void vastFreesAStuckPlayerInTheVadsrijk() {
		binnen();
		assertEquals(List.of("[action bar] vadsrijk.kern.vast.bezig"), server.command(V + "vast"));
		// Waits the channel time plus 5 ticks; either ending, freed or sent to the campfire,
		// passes.
		List<String> na = server.tick(Losknuffelen.KANAAL_TICKS + 5);
		assertTrue(na.contains("[action bar] vadsrijk.kern.vast.klaar") || na.contains("[action bar] vadsrijk.kern.vast.kampvuur"), "" + na);
	}

	@Test
	void theBagAndTheBankOpenInTheVadsrijk() {
		binnen();
		server.command(V + "opslag tas");
		assertTrue(server.player().containerMenu instanceof MateriaalMenu, "" + server.player().containerMenu);
		server.command(V + "opslag bank");
		assertTrue(server.player().containerMenu instanceof OpslagMenu, "" + server.player().containerMenu);
	}

	@Test
	void vadswattPutsAContraptionOnEveryAnchor() {
		var rijk = Vadsrijk.level(server.server());
		assertEquals(List.of("vadsrijk.contra.cmd.vadswatt"), server.command(V + "contraptie vadswatt"));
		// The isEmpty check matters because allMatch over an empty list is true.
		assertTrue(!VadswattAnkers.ALLE.isEmpty()
				&& VadswattAnkers.ALLE.stream().allMatch(a -> rijk.getBlockState(a.pos()).is(Contrapties.BLOK.get())));
	}

	@Test
	void theHudIsSentToAPlayerInTheVadsrijk() {
		binnen();
		List<CustomPacketPayload> sent = SentPayloads.during(() -> server.tick(10));
		// The HUD payload must say the player is inside.
		assertTrue(sent.stream().anyMatch(m -> m instanceof KernPayloads.Hud h && h.binnen()), "" + sent);
	}

	@Test
	void baasResetBringsTheArenaBossBackAtOnce() {
		String arena = "z7kerker:opperdemper";
		server.tick(10); // the arenas tick every 5 ticks
		// The old boss is read after the first ticks; after the reset and 10 more ticks it must be
		// removed and a different, non-null boss stand in its place.
		var oud = Arenas.baas(Vadsrijk.level(server.server()), arena);
		assertEquals(List.of("Baas van " + arena + " komt meteen terug."), server.command(V + "baas reset " + arena));
		server.tick(10);
		var nieuw = Arenas.baas(Vadsrijk.level(server.server()), arena);
		assertTrue(oud != null && oud.isRemoved() && nieuw != null && nieuw != oud, oud + " -> " + nieuw);
	}

	@Test
	void tijdReadsTheVadsrijksOwnClock() {
		assertEquals(List.of("vadsrijk.tijd.status", "vadsrijk.tijd.status.nu", "vadsrijk.tijd.status.config"),
				server.command(V + "tijd"));
	}

	@Test
	void tijdZetNachtMovesTheVadsrijkAloneToNight() {
		var rijk = Vadsrijk.level(server.server());
		var klok = GuhTime.klok(rijk);
		// The Vadsrijk clock's total ticks are saved and put back in finally, even when an assert
		// fails.
		long was = server.server().clockManager().getTotalTicks(klok);
		long thuis = GuhTime.dayTime(server.level());
		try {
			assertEquals(List.of("vadsrijk.tijd.zet.nacht"), server.command(V + "tijd zet nacht"));
			// Night is time of day 13000, and the schedule must agree that it is night.
			assertTrue(GuhTime.timeOfDay(rijk) == 13_000L && Rooster.nacht(rijk), "" + GuhTime.timeOfDay(rijk));
			// The overworld's day time stays as it was.
			assertEquals(thuis, GuhTime.dayTime(server.level()));
		} finally {
			server.server().clockManager().setTotalTicks(klok, was);
		}
	}

	@Test
	void allesTerugPutsBackTheOriginalOfASpotThatTwoKeysChanged() {
		var sl = server.level();
		BlockPos pos = server.player().blockPosition().above(4);
		var oud = sl.getBlockState(pos);
		// Two keys change the same spot in turn; allesTerug must restore the state from before the
		// first change, not the stone.
		Herstel.zet(sl, "proef_eerst", pos, Blocks.STONE.defaultBlockState());
		Herstel.zet(sl, "proef_later", pos, Blocks.GLASS.defaultBlockState());
		Herstel.allesTerug(sl);
		assertEquals(oud, sl.getBlockState(pos));
	}

	@Test
	void twoDotTicksWithoutAnElementShowOneNumber() {
		var p = server.player();
		var k = KernRegistry.PROEFKLODDER.get().create(server.level(), EntitySpawnReason.EVENT);
		k.snapTo(p.getX() + 2, p.getY(), p.getZ(), 0, 0);
		server.level().addFreshEntity(k);
		// Two status hits of 0.2, with no element, on the test creature.
		for (int i = 0; i < 2; i++) Schade.doe(new Schade.Klap(p, k, 0.2, null, Schade.Soort.WAAR, false, "status"));
		var getallen = server.level().getEntitiesOfClass(Display.TextDisplay.class, new AABB(k.blockPosition()).inflate(4),
				d -> d.entityTags().contains("guhs_vr_getal"));
		// Cleanup comes before the assert, so it happens even when the count is wrong.
		getallen.forEach(Entity::discard);
		k.discard();
		assertEquals(1, getallen.size());
	}
}
