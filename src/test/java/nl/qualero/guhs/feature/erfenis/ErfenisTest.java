/*
 * Drives the erfenis commands on one shared server and player and checks their effect on the
 * player's Base, on saved data such as ErfenisData, KaartData, BestelData and SherlockData, on the
 * player's dimension and inventory, and on the payloads sent. Erfenis.eigenBase gives the Base
 * object the commands change, so tests read its fields straight after a command. Tests run in no
 * order the class fixes, on the same state. So tests that move the player, switch the game mode or
 * change settings restore them in finally, and many start or end with erfenis reset.
 */
package nl.qualero.guhs.feature.erfenis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.SentPayloads;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.erfenis.kaart.BestelData;
import nl.qualero.guhs.feature.erfenis.kaart.KaartData;
import nl.qualero.guhs.feature.erfenis.kaart.KaartPayloads;
import nl.qualero.guhs.feature.erfenis.koppeling.KoppelingFeature;
import nl.qualero.guhs.feature.erfenis.koppeling.Makelaarsbrief;
import nl.qualero.guhs.feature.erfenis.sherlock.SherlockData;
import nl.qualero.guhs.feature.erfenis.sherlock.SherlockFeature;
import nl.qualero.guhs.feature.erfenis.sherlock.SherlockPayloads;
import nl.qualero.guhs.feature.erfenis.sherlock.Zaken;
import nl.qualero.guhs.feature.erfenis.vorm.GebouwVormen;

/** The inheritance (erfenis) as the player drives it: entry, its goods, its map, its detective and its shapes. */
class ErfenisTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void erfenisIsClosedUntilTheLetterIsBought() {
		// With no letter bought, the bare command answers only the key nog_geen_erfenis.
		assertEquals(List.of("erfenis.cmd.nog_geen_erfenis"), server.command("/guhs erfenis"));
	}

	@Test
	void erfenisGeefPutsGuhldenInTheBase() {
		Base b = Erfenis.eigenBase(server.player());
		int before = b.guhlden;
		server.command("/guhs erfenis geef guhlden 5");
		// guhlden is capped: with 8 before and a cap of 10, adding 5 gives 10, not 13.
		assertEquals(Math.min(before + 5, b.guhldenCap()), b.guhlden);
	}

	@Test
	void erfenisKaartSendsTheMapToACreativePlayer() {
		List<CustomPacketPayload> sent;
		// Creative mode is set before the command and undone in finally; a Kaart payload with
		// open() true must be among those sent.
		server.player().setGameMode(GameType.CREATIVE);
		try {
			sent = SentPayloads.during(() -> server.command("/guhs erfenis kaart"));
		} finally {
			server.player().setGameMode(GameType.SURVIVAL);
		}
		assertTrue(sent.stream().anyMatch(m -> m instanceof KaartPayloads.Kaart k && k.open()), "sent: " + sent);
	}

	@Test
	void sherlockVolgendeSolvesTheNextCaseAndResetStartsOver() {
		// reset first, so case 1 starts at WACHT whatever earlier tests did; volgende then marks
		// it OPGELOST.
		server.command("/guhs erfenis sherlock reset");
		server.command("/guhs erfenis sherlock volgende");
		assertTrue(server.command("/guhs erfenis sherlock info").get(0).startsWith("1 eieren: OPGELOST"));
		server.command("/guhs erfenis sherlock reset");
		assertTrue(server.command("/guhs erfenis sherlock info").get(0).startsWith("1 eieren: WACHT"));
	}

	@Test
	void erfenisVormWisLaysGrassAgain() {
		// A block two along x and z and one below the player's feet is made stone, and wis 3 3
		// must turn it back to grass.
		var hoek = server.player().blockPosition().offset(2, -1, 2);
		server.level().setBlockAndUpdate(hoek, Blocks.STONE.defaultBlockState());
		server.command("/guhs erfenis vorm wis 3 3");
		// The block is checked only after 20 server ticks have run.
		server.tick(20);
		assertTrue(server.level().getBlockState(hoek).is(Blocks.GRASS_BLOCK), server.level().getBlockState(hoek).toString());
	}

	@Test
	void erfenisTakesACreativePlayerToItsBaseAndTerugBack() {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		p.setGameMode(GameType.CREATIVE);
		try {
			server.command("/guhs erfenis");
			// Entering puts a creative player in Plot.DIM, under his own base; terug must bring
			// him back to the main level.
			assertEquals(Plot.DIM, p.level().dimension());
			assertEquals(Erfenis.eigenBase(p), Erfenis.onder(p));
			server.command("/guhs erfenis terug");
			assertEquals(server.level(), p.level());
		} finally {
			p.setGameMode(GameType.SURVIVAL);
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@Test
	void erfenisBezoekTakesThePlayerToTheOtherPlayersBase() {
		@SuppressWarnings({"unchecked", "rawtypes"})
		ServerPlayer buur = new ServerPlayer((EntityType) EntityType.PLAYER, server.level());
		buur.setGameProfile(new GameProfile(java.util.UUID.randomUUID(), "Buur"));
		server.level().addFreshEntity(buur);
		server.server().getPlayerList().placeNewPlayer(buur);
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		try {
			// The neighbour's base is looked up before the visit, so the check compares against
			// the same Base object.
			Base b = Erfenis.eigenBase(buur);
			server.command("/guhs erfenis bezoek Buur");
			assertEquals(b, Erfenis.onder(p));
		} finally {
			// Taken off the player list and out of the level again, so other tests see only the
			// one player.
			server.server().getPlayerList().remove(buur);
			buur.discard();
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@Test
	void erfenisVormOverhangSwitchesTheOverhangOfLaterStamps() {
		server.command("/guhs erfenis vorm overhang aan");
		assertTrue(GebouwVormen.OVERHANG);
		server.command("/guhs erfenis vorm overhang uit");
		// OVERHANG is a static flag, so it stays as set for all later stamps until switched back;
		// uit leaves it false.
		assertEquals(false, GebouwVormen.OVERHANG);
	}

	@Test
	void erfenisVormOfAnUnknownBuildingFails() {
		assertEquals(List.of("Onbekend gebouw: kasteel"), server.command("/guhs erfenis vorm kasteel 1 0 0"));
	}

	@Test
	void erfenisDevCommandsSetTheBase() {
		Base b = Erfenis.eigenBase(server.player());
		// reset first so the dev commands start on a fresh base; the reset at the end brings the
		// hoeve back to level 1.
		server.command("/guhs erfenis reset");
		server.command("/guhs erfenis hoeve 2");
		assertEquals(2, b.hoeveLevel());
		server.command("/guhs erfenis bewoners 3");
		assertEquals(3, b.bewoners);
		server.command("/guhs erfenis bestellingen 4");
		assertEquals(4, b.bestellingen);
		server.command("/guhs erfenis kavels 3");
		// kavels 3 sets a bit mask with its lowest three bits on: 0b111, which is 7.
		assertEquals(0b111, b.kavels);
		server.command("/guhs erfenis vk 7");
		assertEquals(7, ErfenisData.get(server.server()).devVk);
		// opruimen is checked as a difference, since the total may already hold clearings from
		// earlier tests.
		int opgeruimd = b.opgeruimdTotaal();
		server.command("/guhs erfenis opruimen 2");
		assertEquals(opgeruimd + 2, b.opgeruimdTotaal());
		server.command("/guhs erfenis snel aan");
		assertTrue(ErfenisData.get(server.server()).snel);
		server.command("/guhs erfenis snel uit");
		assertEquals(false, ErfenisData.get(server.server()).snel);
		server.command("/guhs erfenis reset");
		assertEquals(1, b.hoeveLevel());
	}

	@Test
	void erfenisDemoBuildsTheDemoVillageAndResetTakesItBack() {
		Base b = Erfenis.eigenBase(server.player());
		server.command("/guhs erfenis demo");
		// demo must build more than 20 buildings and lift the hoeve to level 6; reset leaves a
		// single building.
		assertTrue(b.gebouwen.size() > 20 && b.hoeveLevel() == 6, b.gebouwen.size() + " gebouwen");
		server.command("/guhs erfenis reset");
		assertEquals(1, b.gebouwen.size());
	}

	@Test
	void erfenisTijdCatchesUpTheProduction() {
		Base b = Erfenis.eigenBase(server.player());
		server.command("/guhs erfenis demo");
		try {
			// Graan is read before tijd 60, and any change, up or down, passes.
			double graan = b.goed(Goed.GRAAN);
			server.command("/guhs erfenis tijd 60");
			assertTrue(b.goed(Goed.GRAAN) != graan, "graan " + graan);
		} finally {
			server.command("/guhs erfenis reset");
		}
	}

	@Test
	void erfenisNpcMakesANamedBaseAndInfoListsIt() {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		try {
			// npc 2 with a two-word name must make a base flagged npc with that name and put the
			// player under it.
			server.command("/guhs erfenis npc 2 Buurguh Knabbel");
			Base b = Erfenis.onder(p);
			assertTrue(b != null && b.npc && b.naam.equals("Buurguh Knabbel"), String.valueOf(b));
			List<String> info = server.command("/guhs erfenis info");
			assertTrue(info.stream().anyMatch(r -> r.startsWith("[npc] Buurguh Knabbel ")), info.toString());
			// The last info line must start with the number of all bases, taken from ErfenisData
			// rather than a fixed figure.
			assertTrue(info.get(info.size() - 1).startsWith(ErfenisData.get(server.server()).alleBases().size() + " erfenissen"));
		} finally {
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@Test
	void erfenisBovenaanzichtAndUiAnswerThroughTheirPayloads() {
		// Both commands run inside one during call, and exactly these two Melding payloads must be
		// sent, in this order: the nog_geen_erfenis one with third value false, and the ui one
		// echoing its words with third value true.
		List<CustomPacketPayload> sent = SentPayloads.during(() -> {
			server.command("/guhs erfenis bovenaanzicht");
			server.command("/guhs erfenis ui melding hallo");
		});
		assertEquals(List.of(new ErfenisPayloads.Melding("erfenis.cmd.nog_geen_erfenis", List.of(), false),
				new ErfenisPayloads.Melding("erfenis.dev.ui", List.of("melding", "hallo"), true)), sent);
	}

	@Test
	void erfenisDoeClearsAPlukjeOnTheOwnBaseOnly() {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		// Off his own erfenis the player gets a plain sentence as refusal.
		assertEquals(List.of("Sta op je eigen erfenis."), server.command("/guhs erfenis doe opruimen 0"));
		p.setGameMode(GameType.CREATIVE);
		try {
			server.command("/guhs erfenis reset");
			server.command("/guhs erfenis");
			Base b = Erfenis.eigenBase(p);
			// hoeve 10 and geef alles 100000 give the base a high level and a large stock of every
			// good before opruimen 0 runs.
			server.command("/guhs erfenis hoeve 10");
			server.command("/guhs erfenis geef alles 100000");
			// The payloads sent are kept only for the failure message; the check wants a bouwen
			// entry with soort 1 and ref 0.
			List<CustomPacketPayload> sent = SentPayloads.during(() -> server.command("/guhs erfenis doe opruimen 0"));
			assertTrue(b.bouwen.stream().anyMatch(w -> w.soort() == 1 && w.ref() == 0), sent.toString());
		} finally {
			server.command("/guhs erfenis reset");
			p.setGameMode(GameType.SURVIVAL);
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@Test
	void erfenisAnsichtSendsTheCardAgain() {
		Base b = Erfenis.eigenBase(server.player());
		server.command("/guhs erfenis ansicht 4");
		// ansicht 4 must record ansichtkaart_4 in vondsten and give a paper item named by the
		// card's translation key.
		assertTrue(b.vondsten.contains("ansichtkaart_4"));
		assertTrue(server.player().getInventory().contains(s -> s.is(net.minecraft.world.item.Items.PAPER)
				&& s.getHoverName().getString().equals("erfenis.afwerking.ansicht.4.naam")));
	}

	@Test
	void erfenisKelderOpensOnlyAfterTheOpasKelderReward() {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		Base b = Erfenis.eigenBase(p);
		// The reward is removed first so the refusal is seen whatever earlier tests left, and the
		// finally removes it again.
		b.beloningen.remove("opas_kelder");
		assertEquals(List.of("erfenis.afwerking.cmd.geen_kelder"), server.command("/guhs erfenis kelder"));
		try {
			server.command("/guhs erfenis beloning opas_kelder");
			assertTrue(b.beloningen.contains("opas_kelder"));
			server.command("/guhs erfenis kelder");
			assertEquals(Plot.DIM, p.level().dimension());
		} finally {
			b.beloningen.remove("opas_kelder");
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@Test
	void erfenisBriefDeliversTheLetterAndItsClockCanBeSetAndReset() {
		var p = server.player();
		server.command("/guhs erfenis brief reset");
		server.command("/guhs erfenis brief");
		assertEquals(1, Makelaarsbrief.staat(server.server(), p.getUUID()));
		server.command("/guhs erfenis brief klok 5");
		// klok takes minutes: 5 becomes 5 * 1200 = 6000 ticks, at 1200 ticks a minute.
		assertEquals(5 * 1200, Makelaarsbrief.ticks(server.server(), p.getUUID()));
		assertEquals(List.of("erfenis.koppeling.cmd.brief_status"), server.command("/guhs erfenis brief status"));
		server.command("/guhs erfenis brief reset");
		assertEquals(0, Makelaarsbrief.staat(server.server(), p.getUUID()));
	}

	@Test
	void erfenisLeverpostSendsStacksToTheDeliveryPost() {
		var id = server.player().getUUID();
		int wacht = LeverkistPost.wacht(server.server(), id);
		server.command("/guhs erfenis leverpost 2");
		// leverpost 2 must add 3 + 16 = 19 to what was waiting before.
		assertEquals(wacht + 3 + 16, LeverkistPost.wacht(server.server(), id));
	}

	@org.junit.jupiter.params.ParameterizedTest
	@org.junit.jupiter.params.provider.CsvSource({
			"/guhs erfenis leverpost info, erfenis.koppeling.cmd.leverpost_info",
			"/guhs erfenis dorpszender, erfenis.koppeling.cmd.dorpszender",
			"/guhs erfenis decobon, erfenis.koppeling.cmd.decobon"})
	void erfenisReportsAnswerWithTheirText(String command, String reply) {
		// Each report answers with exactly one line, its translation key.
		assertEquals(List.of(reply), server.command(command));
	}

	@Test
	void erfenisKaartBestellingenOpensTheOrderList() {
		assertTrue(SentPayloads.during(() -> server.command("/guhs erfenis kaart bestellingen")).stream()
				.anyMatch(m -> m instanceof KaartPayloads.BestelLijst l && l.open()));
	}

	@Test
	void erfenisKaartSnelSwitchesTheMapAndTheOrdersApart() {
		server.command("/guhs erfenis kaart npc snel aan");
		server.command("/guhs erfenis kaart bestel snel uit");
		// npc snel and bestel snel are separate flags in KaartData and BestelData; switching one
		// leaves the other as it was.
		assertEquals(List.of(true, false), List.of(KaartData.get(server.server()).snel, BestelData.get(server.server()).snel));
		server.command("/guhs erfenis kaart npc snel uit");
		server.command("/guhs erfenis kaart bestel snel aan");
		assertEquals(List.of(false, true), List.of(KaartData.get(server.server()).snel, BestelData.get(server.server()).snel));
		// Leaves the bestel flag off, as the npc flag already is.
		server.command("/guhs erfenis kaart bestel snel uit");
	}

	@Test
	void erfenisKaartGroeiGrowsNeighboursAndBestelOrdersFromThem() {
		var p = server.player();
		server.command("/guhs erfenis kaart npc groei 5");
		assertTrue(!KaartData.get(server.server()).npcs().isEmpty());
		Base b = Erfenis.eigenBase(p);
		// Goods are cleared so bestel goed plank 5 reads back as exactly 5, within 0.001.
		b.goederen.clear();
		server.command("/guhs erfenis kaart bestel goed plank 5");
		assertEquals(5, b.goed(Goed.PLANK), 0.001);
		BestelData.Speler s = BestelData.get(server.server()).van(p.getUUID());
		// The old ster is kept so the check can see that ster was replaced by another object, not
		// left as it was.
		var oud = s.ster;
		server.command("/guhs erfenis kaart bestel ster");
		assertTrue(s.ster != null && s.ster != oud, "ster " + s.ster);
		List<String> gevraagd = new ArrayList<>();
		// Gathers every good asked for by the carts and the star order; after a second clear, vul
		// must have put some of each into the base.
		s.karren.forEach(k -> k.regels.forEach(r -> gevraagd.add(r.goed())));
		s.ster.regels.forEach(r -> gevraagd.add(r.goed()));
		b.goederen.clear();
		server.command("/guhs erfenis kaart bestel vul");
		assertTrue(!gevraagd.isEmpty() && gevraagd.stream().allMatch(g -> b.goed(Goed.van(g)) > 0), gevraagd.toString());
		// A helped UUID and a reward count of 2 are planted so hulp reset has something to clear.
		s.geholpen.add(java.util.UUID.randomUUID());
		s.hulpBeloond = 2;
		server.command("/guhs erfenis kaart hulp reset");
		assertTrue(s.geholpen.isEmpty() && s.hulpBeloond == 0);
	}

	@Test
	void sherlockBureauZaakVindAndDemoWorkTheCase() {
		var p = server.player();
		server.command("/guhs erfenis sherlock reset");
		// An unknown case id is refused with sherlock.cmd.onbekend.
		assertEquals(List.of("sherlock.cmd.onbekend"), server.command("/guhs erfenis sherlock zaak nergens"));
		String id = Zaken.ALLE.get(0).id();
		server.command("/guhs erfenis sherlock zaak " + id);
		var v = SherlockData.van(server.server(), p.getUUID());
		assertEquals(id, v.actief);
		server.command("/guhs erfenis sherlock bureau");
		assertTrue(p.getInventory().contains(st -> st.is(SherlockFeature.VERGROOTGLAS.get())));
		server.command("/guhs erfenis sherlock vind");
		// vind must mark every card of the first case as found.
		assertTrue(Zaken.ALLE.get(0).kaarten().stream().allMatch(k -> v.gevonden.contains(k.id())));
		List<CustomPacketPayload> bord = SentPayloads.during(() -> server.command("/guhs erfenis sherlock demo"));
		assertTrue(bord.stream().anyMatch(m -> m instanceof SherlockPayloads.Bord), bord.toString());
		server.command("/guhs erfenis sherlock reset");
	}

	@Test
	void sherlockCastPutsTheEightNpcsInARow() {
		var p = server.player();
		server.command("/guhs erfenis sherlock cast");
		// the postguh that brings a letter beside the player, on the ground, is no part of the cast
		assertEquals(8, server.level().getEntitiesOfClass(GuhNpcEntity.class, p.getBoundingBox().inflate(12, 512, 12),
				e -> e.getKind() != GuhNpcEntity.Kind.POSTGUH).size());
	}

	@Test
	void sherlockRechtbankTakesThePlayerIntoTheCourt() {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		try {
			server.command("/guhs erfenis sherlock rechtbank");
			assertEquals(Plot.DIM, p.level().dimension());
		} finally {
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@Test
	void theLetterOpensOnUseAndTheGuhldenSackWaitsUntilItIsBought() {
		var p = server.player();
		server.command("/guhs erfenis brief reset");
		var brief = new net.minecraft.world.item.ItemStack(KoppelingFeature.MAKELAARSBRIEF.get());
		p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, brief);
		// Using the letter must move its state to 1.
		brief.use(server.level(), p, net.minecraft.world.InteractionHand.MAIN_HAND);
		assertEquals(1, Makelaarsbrief.staat(server.server(), p.getUUID()));
		var zakje = new net.minecraft.world.item.ItemStack(KoppelingFeature.GUHLDENZAKJE_KLEIN.get());
		p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, zakje);
		// The overlay count is taken before use, so get(bar) is the first message the use added.
		int bar = p.getOverlayMessages().size();
		// Used with no erfenis the sack must fail, show the geen_erfenis overlay message and stay
		// at count 1.
		assertEquals(net.minecraft.world.InteractionResult.FAIL, zakje.use(server.level(), p, net.minecraft.world.InteractionHand.MAIN_HAND));
		assertEquals("erfenis.koppeling.zakje.geen_erfenis", p.getOverlayMessages().get(bar).getString());
		assertEquals(1, zakje.getCount());
		server.command("/guhs erfenis brief reset");
	}

	@Test
	void sherlockMomentFiresTheMomentForTheListeners() {
		Base b = Erfenis.eigenBase(server.player());
		int tutorial = b.tutorial;
		// tutorial is set to 6 and any ansichtkaart finds are removed before the moment fires;
		// tutorial is restored in finally.
		b.tutorial = 6;
		b.vondsten.removeIf(w -> w.startsWith("ansichtkaart_"));
		try {
			// The moment hoeve_level:10 must add both ansichtkaart_4 and ansichtkaart_8 to
			// vondsten.
			server.command("/guhs erfenis sherlock moment hoeve_level:10");
			assertTrue(b.vondsten.containsAll(List.of("ansichtkaart_4", "ansichtkaart_8")), b.vondsten.toString());
		} finally {
			b.tutorial = tutorial;
		}
	}
}
