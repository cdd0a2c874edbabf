package nl.qualero.guhs.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomSlapen;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.droomwolkje.Wolkjes;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.frituur.SnackRecepten;
import nl.qualero.guhs.feature.maagwand.Maagwand;
import nl.qualero.guhs.feature.raket.KaasMaan;
import nl.qualero.guhs.feature.raket.LanceerplatformBlockEntity;
import nl.qualero.guhs.feature.raket.RaketFeature;
import nl.qualero.guhs.feature.ring.Ring;
import nl.qualero.guhs.feature.ringvlucht.Landing;
import nl.qualero.guhs.feature.ringvlucht.Vlucht;
import nl.qualero.guhs.feature.slaapzorg.Slapen;
import nl.qualero.guhs.feature.slaapzorg.SlaapzorgFeature;
import nl.qualero.guhs.feature.weer.WeerZones;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.registry.ModEntities;

/** The /guhs commands of the mill, caves, snacks, blubs, dreams, rocket, sleep, Snoes and weather that FeatureCommandsTest leaves out. */
class FeatureSubcommandsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	private static <T extends Entity> List<T> near(Class<T> type) {
		return server.level().getEntitiesOfClass(type, server.player().getBoundingBox().inflate(32));
	}

	/** Runs the trip, then puts the player back where it stood in the overworld. */
	private static void enTerug(Runnable trip) {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		try {
			trip.run();
		} finally {
			p.teleportTo(server.level(), x, y, z, Set.of(), 0, 0, false);
		}
	}

	private static GuhEntity guhBijDeSpeler() {
		GuhEntity guh = ModEntities.GUH.get().create(server.level(), EntitySpawnReason.COMMAND);
		guh.snapTo(server.player().getX() + 2, server.player().getY(), server.player().getZ(), 0, 0);
		server.level().addFreshEntity(guh);
		return guh;
	}

	@Test
	void molentjeAnswersGeenWhereNoMillStands() {
		assertEquals(List.of("gui.guhs.molentje.cmd.geen"), server.command("/guhs molentje info"));
	}

	@Test
	void grotSearchesTheGuhmensionsBiomesForAKnownCaveOnly() {
		assertEquals(List.of("Onbekende grot: zolder"), server.command("/guhs grot zolder"));
		assertEquals(List.of("Geen glitterspelonk binnen 4096 blokken"), server.command("/guhs grot glitterspelonk"));
	}

	@Test
	void snackLeerTeachesOneRecipeAndAllesEveryRecipe() {
		var p = server.player();
		String id = SnackRecepten.ALLE.get(0);
		server.command("/guhs snack leer " + id);
		assertTrue(SnackRecepten.bekend(p).contains(id));
		assertEquals(List.of("Snackrecepten: " + SnackRecepten.bekend(p)), server.command("/guhs snack lijst"));
		server.command("/guhs snack alles");
		assertEquals(Set.copyOf(SnackRecepten.ALLE), Set.copyOf(SnackRecepten.bekend(p)));
	}

	@Test
	void blubSpawnPutsABlubWithTheMeterBeforeThePlayerAndInfoTellsOfIt() {
		server.command("/guhs blub spawn 50 " + BlubTrekking.Soort.values()[0].id());
		assertTrue(near(BlubGuhEntity.class).stream().anyMatch(b -> b.meter() == 50 && b.distanceTo(server.player()) < 4));
		assertTrue(server.command("/guhs blub info").get(0).startsWith("commands.guhs.blub.info"));
	}

	@Test
	void blubRasterSeatsATameBlubOfEachKindAtEachMeter() {
		int before = near(BlubGuhEntity.class).size();
		server.command("/guhs blub raster");
		List<BlubGuhEntity> blubs = near(BlubGuhEntity.class);
		assertEquals(before + 5 * BlubTrekking.Soort.values().length, blubs.size());
		assertEquals(5 * BlubTrekking.Soort.values().length,
				blubs.stream().filter(b -> b.isTame() && b.isOrderedToSit() && b.isOwnedBy(server.player())).count());
	}

	@Test
	void blubSnoesAanAndUitSwitchSnoesForThePlayer() {
		server.command("/guhs blub snoes aan");
		assertTrue(BlubSnoes.heeft(server.player()));
		server.command("/guhs blub snoes uit");
		assertFalse(BlubSnoes.heeft(server.player()));
	}

	@Test
	void droomBedtijdAanLetsGuhsBeTuckedInAlways() {
		server.command("/guhs droom bedtijd aan");
		assertTrue(DroomSlapen.altijd);
		server.command("/guhs droom bedtijd uit");
		assertFalse(DroomSlapen.altijd);
	}

	@Test
	void droomwolkjeResetForgetsThePlayersCloud() {
		enTerug(() -> {
			server.command("/guhs droomwolkje ga");
			var stand = Wolkjes.stand(server.server().getLevel(DromenFeature.DIM));
			assertTrue(stand.van(server.player().getUUID()) != null);
			server.command("/guhs droomwolkje reset");
			assertNull(stand.van(server.player().getUUID()));
		});
	}

	@Test
	void maagwandTellerSetsTheCounter() {
		assertEquals(List.of("Maagwand: laag 1, teller 3"), server.command("/guhs maagwand teller 3"));
		assertEquals(3, Maagwand.teller(server.player()));
		server.command("/guhs maagwand reset");
	}

	@Test
	void raketBemanningPutsThreeTameGuhsBesideThePlayer() {
		int before = near(GuhEntity.class).size();
		server.command("/guhs raket bemanning");
		List<GuhEntity> guhs = near(GuhEntity.class);
		assertEquals(before + 3, guhs.size());
		assertTrue(guhs.stream().filter(g -> g.isOwnedBy(server.player())).count() >= 3);
	}

	@Test
	void raketLanceerFinishesTheRocketAndFliesToTheMoonAndResetClearsThePlatform() {
		BlockPos plek = server.player().blockPosition().offset(5, 0, -5);
		server.level().setBlockAndUpdate(plek, RaketFeature.LANCEERPLATFORM.get().defaultBlockState());
		var be = (LanceerplatformBlockEntity) server.level().getBlockEntity(plek);
		enTerug(() -> {
			server.command("/guhs raket lanceer");
			server.tick(400);
			assertTrue(be.gelanceerd());
			assertEquals(KaasMaan.DIM, server.player().level().dimension());
		});
		server.command("/guhs raket reset");
		assertFalse(be.gelanceerd());
		assertEquals(0, be.klaar());
		server.level().setBlockAndUpdate(plek, Blocks.AIR.defaultBlockState());
	}

	@Test
	void slaapzorgMoeMakesTheGuhsNearbyYawn() {
		GuhEntity guh = guhBijDeSpeler();
		server.command("/guhs slaapzorg moe");
		assertEquals(Emote.GAPEN, guh.emotes.current());
	}

	@Test
	void slaapzorgSpullenHandsEachSleepBlock() {
		var p = server.player();
		p.getInventory().clearContent();
		server.command("/guhs slaapzorg spullen");
		for (var b : SlaapzorgFeature.ALLE) assertTrue(p.getInventory().contains(s -> s.is(b.get().asItem())), b.getId().toString());
		p.getInventory().clearContent();
	}

	@Test
	void snoesHoofdstukGivesThatPieceOnce() {
		var p = server.player();
		try {
			server.command("/guhs snoes hoofdstuk 2");
			assertTrue(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.values()[1]));
			assertEquals(List.of("Dat stukje had je al: " + DroomVoortgang.Stukje.values()[1].id()), server.command("/guhs snoes hoofdstuk 2"));
		} finally {
			server.command("/guhs snoes reset");
			server.command("/guhs droom voortgang reset");
		}
	}

	@Test
	void weerZoneSetsAWeatherAroundThePlayerAndUitTakesItAway() {
		Weertje w = java.util.Arrays.stream(Weertje.values()).filter(x -> x != Weertje.NORMAAL).findFirst().orElseThrow();
		BlockPos hier = server.player().blockPosition();
		server.command("/guhs weer zone " + w.id());
		assertEquals(w, WeerZones.weerOp(server.level(), hier));
		assertEquals(List.of("Testzones weg: 1"), server.command("/guhs weer uit"));
		assertEquals(Weertje.NORMAAL, WeerZones.weerOp(server.level(), hier));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"/guhs maagwand info|Maagwand: laag ",
			"/guhs snoes status|Snoes: fase ",
			"/guhs ringvlucht lijst|[ringvlucht] to: ",
			"/guhs slaapzorg plekjes|Slaapplekjes (#guhs:guh_slaapplekken, zonder nestjes): ",
			"/droomwolkje vrienden|gui.guhs.droomwolkje.vrienden.geen"})
	void reportsAnswerWithThePlayersState(String command, String answer) {
		assertTrue(server.command(command).get(0).startsWith(answer), command);
	}

	@Test
	void droomEilandenOpnieuwBuildsTheIslandsAgain() {
		var droom = server.server().getLevel(DromenFeature.DIM);
		BlockPos m = DroomEilanden.midden(DroomEilanden.PLEIN);
		for (BlockPos b : BlockPos.betweenClosed(m.offset(-2, -3, -2), m.offset(2, 0, 2))) droom.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
		assertEquals(List.of("Alle droomeilanden opnieuw gestempeld."), server.command("/guhs droom eilanden opnieuw"));
		boolean gebouwd = false;
		for (BlockPos b : BlockPos.betweenClosed(m.offset(-2, -3, -2), m.offset(2, 0, 2))) gebouwd |= !droom.getBlockState(b).isAir();
		assertTrue(gebouwd);
	}

	@Test
	void droomwolkjeVriendenListsTheFriendsAndBezoekFliesToAFriendsCloud() {
		@SuppressWarnings({"unchecked", "rawtypes"})
		ServerPlayer gast = new ServerPlayer((EntityType) EntityType.PLAYER, server.level());
		gast.setGameProfile(new GameProfile(java.util.UUID.randomUUID(), "Bezoeker"));
		server.level().addFreshEntity(gast);
		server.server().getPlayerList().placeNewPlayer(gast);
		server.player().setGameMode(GameType.CREATIVE);
		try {
			enTerug(() -> {
				server.command("/guhs droomwolkje ga");
				server.command("/droomwolkje vriend Bezoeker");
				assertEquals("gui.guhs.droomwolkje.vrienden.lijst", server.command("/droomwolkje vrienden").get(0));
				var stand = Wolkjes.stand(server.server().getLevel(DromenFeature.DIM));
				var zijn = stand.maak(gast.getUUID());
				server.command("/droomwolkje bezoek Bezoeker");
				assertEquals(zijn.nummer(), Wolkjes.nummerBij(server.player().blockPosition()));
				server.command("/droomwolkje weg Bezoeker");
			});
		} finally {
			server.player().setGameMode(GameType.SURVIVAL);
			server.server().getPlayerList().remove(gast);
			gast.discard();
		}
	}

	@Test
	void slaapzorgLiedjeSingsTheGuhsNearbyToSleep() {
		GuhEntity guh = guhBijDeSpeler();
		assertTrue(server.command("/guhs slaapzorg liedje").get(0).startsWith("Slaapliedje voor "));
		server.tick(400);
		assertTrue(Slapen.slaapt(guh));
		server.command("/guhs slaapzorg wakker");
	}

	@Test
	void ringvluchtWaarFindsTheLandingAndVliegFliesTheReachedStop() {
		var p = server.player();
		BlockPos doel = p.blockPosition().offset(40, 0, 40);
		for (BlockPos b : BlockPos.betweenClosed(doel.offset(-4, -1, -4), doel.offset(4, -1, 4))) server.level().setBlockAndUpdate(b, Blocks.STONE.defaultBlockState());
		Vlucht.TEST_DOEL.put("gouw", new Vlucht.Doelplek(server.level(), List.of(new Landing.Ingang(doel, 0, 1)), null, 4));
		try {
			assertEquals(List.of("[ringvlucht] not a stop you reached"), server.command("/guhs ringvlucht vlieg gouw"));
			Ring.lijn(1).zet(p, 1);
			assertTrue(server.command("/guhs ringvlucht waar gouw").get(0).contains(", lands at "));
			enTerug(() -> {
				assertEquals(List.of("[ringvlucht] flying"), server.command("/guhs ringvlucht vlieg gouw"));
				for (int i = 0; i < 60 && p.blockPosition().distManhattan(doel) > 12; i++) server.tick(20);
				assertTrue(p.blockPosition().distManhattan(doel) <= 12, p.blockPosition() + " " + doel);
			});
		} finally {
			Vlucht.TEST_DOEL.clear();
			Ring.lijn(1).zet(p, 0);
		}
	}
}
