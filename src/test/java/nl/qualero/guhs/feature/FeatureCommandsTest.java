package nl.qualero.guhs.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.droomwolkje.Droomgasten;
import nl.qualero.guhs.feature.droomwolkje.Wolkjes;
import nl.qualero.guhs.feature.guhwinter.lootjes.LootjesData;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcs;
import nl.qualero.guhs.feature.knabbelvelden.KnabbelPayloads;
import nl.qualero.guhs.feature.knabbelvelden.Knabbelvelden;
import nl.qualero.guhs.feature.knabbelvelden.KnabbelveldenFeature;
import nl.qualero.guhs.feature.knabbelvelden.Pensioen;
import nl.qualero.guhs.feature.knuffeldal.KnuffeldalFeature;
import nl.qualero.guhs.feature.maagwand.Maagwand;
import nl.qualero.guhs.feature.raket.KaasMaan;
import nl.qualero.guhs.feature.raket.LanceerplatformBlockEntity;
import nl.qualero.guhs.feature.raket.RaketFeature;
import nl.qualero.guhs.feature.ringvlucht.VluchtRookguhEntity;
import nl.qualero.guhs.feature.slaapzorg.Slapen;
import nl.qualero.guhs.feature.snoesverhaal.SnoesVerhaal;
import nl.qualero.guhs.feature.weer.WeerFeature;
import nl.qualero.guhs.feature.weer.WeerUnlocks;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/** The /guhs commands of the blubs, dreams, rocket, sleep, Snoes, weather, meadow, ring flight and winter, as the player types them. */
class FeatureCommandsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	private static <T extends Entity> List<T> near(Class<T> type) {
		return server.level().getEntitiesOfClass(type, server.player().getBoundingBox().inflate(32));
	}

	private static boolean has(Item item) {
		return server.player().getInventory().contains(s -> s.is(item));
	}

	@Test
	void blubGroepjeLetsBlubsOutAndTamTamesThem() {
		BlockPos voet = server.player().blockPosition();
		for (BlockPos p : BlockPos.betweenClosed(voet.offset(-6, -1, -6), voet.offset(6, -1, 11))) {
			server.level().setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
		}
		int before = near(BlubGuhEntity.class).size();
		server.command("/guhs blub groepje 4");
		List<BlubGuhEntity> blubs = near(BlubGuhEntity.class);
		assertEquals(before + 4, blubs.size());
		server.command("/guhs blub tam");
		assertTrue(blubs.stream().allMatch(b -> b.isTame() && b.isOwnedBy(server.player())));
	}

	@Test
	void droomVoortgangZetGivesAPieceAndResetTakesItAway() {
		var p = server.player();
		server.command("/guhs droom voortgang zet ster");
		assertTrue(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.STER));
		server.command("/guhs droom voortgang reset");
		assertFalse(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.STER));
	}

	@Test
	void droomwezensSpawnPutsTheDreamNpcBeforeThePlayer() {
		server.command("/guhs droomwezens spawn zandguh");
		assertTrue(near(GuhNpcEntity.class).stream().anyMatch(n -> n.getKind() == GuhNpcEntity.Kind.ZANDGUH));
	}

	@Test
	void maagwandLaagSetsTheLayerAndResetGoesBack() {
		assertEquals(List.of("Maagwand: laag 3, teller 0"), server.command("/guhs maagwand laag 3"));
		assertEquals(3, Maagwand.laag(server.player()));
		server.command("/guhs maagwand reset");
		assertEquals(Maagwand.MIN, Maagwand.laag(server.player()));
	}

	@Test
	void raketSpullenFillsTheBackpackWithTheRocketsParts() {
		server.player().getInventory().clearContent();
		server.command("/guhs raket spullen");
		assertTrue(has(KnuffeldalFeature.KNUFFELSTEEN_ITEM.get()) && has(ModItems.KNABBELBATTERIJ.get()));
		server.player().getInventory().clearContent();
	}

	@Test
	void raketStapBuildsTheRocketOnTheNearestPlatform() {
		BlockPos plek = server.player().blockPosition().offset(-6, 0, -6);
		server.level().setBlockAndUpdate(plek, RaketFeature.LANCEERPLATFORM.get().defaultBlockState());
		server.command("/guhs raket stap 2");
		assertEquals(2, ((LanceerplatformBlockEntity) server.level().getBlockEntity(plek)).klaar());
	}

	@Test
	void slaapzorgSlaapPutsTheGuhsToSleepAndWakkerWakesThem() {
		GuhEntity guh = ModEntities.GUH.get().create(server.level(), EntitySpawnReason.COMMAND);
		guh.snapTo(server.player().getX() + 2, server.player().getY(), server.player().getZ(), 0, 0);
		server.level().addFreshEntity(guh);
		server.command("/guhs slaapzorg slaap");
		assertTrue(Slapen.slaapt(guh));
		server.command("/guhs slaapzorg wakker");
		assertFalse(Slapen.slaapt(guh));
	}

	@Test
	void snoesStartSeatsSnoesBesideThePlayer() {
		BlockPos voet = server.player().blockPosition();
		for (BlockPos p : BlockPos.betweenClosed(voet.offset(-1, -1, -1), voet.offset(1, -1, 1))) {
			server.level().setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
		}
		server.command("/guhs snoes start");
		assertNotNull(SnoesVerhaal.snoesThuis(server.player()));
	}

	@Test
	void vliegResetForgetsTheRecord() {
		GuhQuests.saved(server.player()).putInt("guhs_vlieg_beste", 1200);
		server.command("/guhs vlieg reset");
		assertTrue(server.command("/guhs vlieg info").get(0).startsWith("Vliegdroom: record -, diploma false"));
	}

	@Test
	void weerPotjesHandsAJarForEachWeatherThatUnlocksItWhenUsed() {
		var p = server.player();
		p.getInventory().clearContent();
		server.command("/guhs weer reset");
		server.command("/guhs weer potjes");
		for (Weertje w : Weertje.values()) {
			if (w.ontgrendelbaar()) assertTrue(has(WeerFeature.potje(w)), w.id());
		}
		Weertje w = java.util.Arrays.stream(Weertje.values()).filter(Weertje::ontgrendelbaar).findFirst().orElseThrow();
		ItemStack potje = new ItemStack(WeerFeature.potje(w));
		p.setItemInHand(InteractionHand.MAIN_HAND, potje);
		potje.use(server.level(), p, InteractionHand.MAIN_HAND);
		assertTrue(WeerUnlocks.heeft(p, w) && potje.isEmpty());
		server.command("/guhs weer reset");
		p.getInventory().clearContent();
	}

	@Test
	void weerOntgrendelUnlocksAWeatherAndResetForgetsIt() {
		Weertje w = java.util.Arrays.stream(Weertje.values()).filter(Weertje::ontgrendelbaar).findFirst().orElseThrow();
		server.command("/guhs weer ontgrendel " + w.id());
		assertTrue(WeerUnlocks.heeft(server.player(), w));
		server.command("/guhs weer reset");
		assertFalse(WeerUnlocks.heeft(server.player(), w));
	}

	@Test
	void weidePlaatsBuildsAPieceOfTheMeadow() {
		var p = server.player();
		int x = p.getBlockX() + p.getDirection().getStepX() * 8, z = p.getBlockZ() + p.getDirection().getStepZ() * 8;
		int before = blocks(x, z);
		server.command("/guhs weide plaats pilaar");
		assertTrue(blocks(x, z) > before);
	}

	/** The blocks that are not air around a column. */
	private static int blocks(int x, int z) {
		int n = 0;
		for (BlockPos b : BlockPos.betweenClosed(x - 4, server.level().getMinY(), z - 4, x + 4, 100, z + 4)) {
			if (!server.level().getBlockState(b).isAir()) n++;
		}
		return n;
	}

	@Test
	void ringvluchtRookguhCallsTheSmokeGuhOfAStop() {
		int before = near(VluchtRookguhEntity.class).size();
		assertEquals(List.of("[ringvlucht] a Rookguh of gouw"), server.command("/guhs ringvlucht rookguh gouw"));
		assertEquals(before + 1, near(VluchtRookguhEntity.class).size());
	}

	@Test
	void winterLootjesInschrijvenPutsThePlayerOnTheListBeforeTheDraw() {
		server.command("/guhs winter datum 2026-11-20");
		try {
			server.command("/guhs winter lootjes reset");
			server.command("/guhs winter lootjes inschrijven");
			assertTrue(LootjesData.get(server.server()).isIngeschreven(server.player().getUUID()));
			server.command("/guhs winter lootjes uitschrijven");
			assertFalse(LootjesData.get(server.server()).isIngeschreven(server.player().getUUID()));
		} finally {
			server.command("/guhs winter datum echt");
		}
	}

	@Test
	void winterNpcHierPutsTheNpcByThePlayer() {
		String naam = GuhwinterNpcs.namen().iterator().next();
		server.command("/guhs winter npc hier " + naam);
		Entity npc = GuhwinterNpcs.get(server.level(), naam);
		assertTrue(npc != null && npc.distanceTo(server.player()) < 2, "npc " + naam + ": " + npc);
	}

	/** Runs the trip, then puts the player back where it stood in the overworld. */
	private static void enTerug(Runnable trip) {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		try {
			trip.run();
		} finally {
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@Test
	void droomGaTakesThePlayerIntoTheDreamAndWakkerBack() {
		enTerug(() -> {
			server.command("/guhs droom ga");
			assertEquals(DromenFeature.DIM, server.player().level().dimension());
			server.command("/guhs droom wakker");
			assertEquals(server.level(), server.player().level());
		});
	}

	@Test
	void droomwolkjeGaTakesThePlayerToItsOwnCloud() {
		enTerug(() -> {
			server.command("/guhs droomwolkje ga");
			var p = server.player();
			var wolkje = Wolkjes.stand(server.server().getLevel(DromenFeature.DIM)).van(p.getUUID());
			assertEquals(DromenFeature.DIM, p.level().dimension());
			assertEquals(wolkje.nummer(), Wolkjes.nummerBij(p.blockPosition()));
		});
	}

	@Test
	void droomwolkjeVriendAddsTheFriendAndTellsIt() {
		@SuppressWarnings({"unchecked", "rawtypes"})
		ServerPlayer gast = new ServerPlayer((EntityType) EntityType.PLAYER, server.level());
		gast.setGameProfile(new GameProfile(java.util.UUID.randomUUID(), "Gast"));
		server.level().addFreshEntity(gast);
		server.server().getPlayerList().placeNewPlayer(gast);
		server.player().setGameMode(GameType.CREATIVE);
		try {
			server.command("/droomwolkje vriend Gast");
			var wolkje = Wolkjes.stand(server.server().getLevel(DromenFeature.DIM)).van(server.player().getUUID());
			assertTrue(wolkje.vrienden().contains(gast.getUUID()));
			assertEquals("gui.guhs.droomwolkje.vriend.melding", gast.getReceivedMessages().get(0).getString());
			server.command("/droomwolkje weg Gast");
		} finally {
			server.player().setGameMode(GameType.SURVIVAL);
			server.server().getPlayerList().remove(gast);
			gast.discard();
		}
	}

	@Test
	void droomwolkjeGastPutsADreamGuestInTheDream() {
		var droom = server.server().getLevel(DromenFeature.DIM);
		int before = 0;
		for (Entity e : droom.getAllEntities()) if (Droomgasten.isGast(e)) before++;
		server.command("/guhs droomwolkje gast");
		int after = 0;
		for (Entity e : droom.getAllEntities()) if (Droomgasten.isGast(e)) after++;
		assertEquals(before + 1, after);
	}

	@Test
	void vliegGaTakesThePlayerToTheFlyingIsland() {
		enTerug(() -> {
			server.command("/guhs vlieg ga");
			assertEquals(DromenFeature.DIM, server.player().level().dimension());
			assertTrue(server.player().getY() >= DroomEilanden.VLIEG_VANAF, "y " + server.player().getY());
		});
	}

	@Test
	void snoesFinaleGivesAllFivePiecesAndTakesThePlayerToTheDream() {
		var p = server.player();
		enTerug(() -> {
			try {
				server.command("/guhs snoes finale");
				for (DroomVoortgang.Stukje s : DroomVoortgang.Stukje.values()) assertTrue(DroomVoortgang.heeft(p, s), s.id());
				assertEquals(DromenFeature.DIM, p.level().dimension());
			} finally {
				server.command("/guhs snoes reset");
				server.command("/guhs droom voortgang reset");
			}
		});
	}

	@Test
	void raketMaanFliesToTheCheeseMoonAndTerugBack() {
		enTerug(() -> {
			server.command("/guhs raket maan");
			assertEquals(KaasMaan.DIM, server.player().level().dimension());
			server.command("/guhs raket terug");
			assertEquals(server.level(), server.player().level());
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	void knabbelportaalNaarVeldenTakesThePlayerToTheFields() {
		var p = server.player();
		BlockPos portaal = p.blockPosition().offset(2, 0, 0);
		server.level().setBlockAndUpdate(portaal, KnabbelveldenFeature.PORTAAL.get().defaultBlockState());
		enTerug(() -> {
			server.level().getBlockState(portaal).useWithoutItem(server.level(), p,
					new BlockHitResult(Vec3.atCenterOf(portaal), Direction.WEST, portaal, false));
			var actie = (PayloadRegistrar.Registration<KnabbelPayloads.Actie>) PayloadRegistrar.TO_SERVER.get(KnabbelPayloads.Actie.TYPE);
			actie.handler().handle(new KnabbelPayloads.Actie(portaal.asLong(), Pensioen.NAAR_VELDEN, List.of(), false), new IPayloadContext() {
				@Override
				public Player player() {
					return p;
				}

				@Override
				public void reply(CustomPacketPayload payload) {
				}
			});
			assertEquals(Knabbelvelden.DIM, p.level().dimension());
		});
		server.level().setBlockAndUpdate(portaal, Blocks.AIR.defaultBlockState());
	}
}
