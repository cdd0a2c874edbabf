/*
 * Types /guhs and /droomwolkje commands as the one shared player of a server started once for the
 * class, then checks the world, the player's saved data or the reply. The server, its level and
 * the player live through all tests, so many tests undo their changes in finally blocks. They
 * clear the inventory, reset feature state and remove placed blocks. Through enTerug they also
 * teleport the player back to the overworld spot it left. Entity checks count within 32 blocks of
 * the player and compare against a count taken before, because entities from earlier tests stay in
 * range.
 */
package nl.qualero.guhs.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.blub.BlubTrekking;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomSlapen;
import nl.qualero.guhs.feature.droomwolkje.Droomgasten;
import nl.qualero.guhs.feature.droomwolkje.Wolkjes;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.frituur.SnackRecepten;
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
import nl.qualero.guhs.feature.ring.Ring;
import nl.qualero.guhs.feature.ringvlucht.Landing;
import nl.qualero.guhs.feature.ringvlucht.Vlucht;
import nl.qualero.guhs.feature.ringvlucht.VluchtRookguhEntity;
import nl.qualero.guhs.feature.slaapzorg.SlaapzorgFeature;
import nl.qualero.guhs.feature.slaapzorg.Slapen;
import nl.qualero.guhs.feature.snoesverhaal.SnoesVerhaal;
import nl.qualero.guhs.feature.techbron.GuhTrek;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.weer.WeerFeature;
import nl.qualero.guhs.feature.weer.WeerUnlocks;
import nl.qualero.guhs.feature.weer.WeerZones;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

/** The /guhs commands of the blubs, dreams, mill, caves, snacks, rocket, sleep, Snoes, weather, meadow, ring flight and winter, as the player types them. */
class FeatureCommandsTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	private static <T extends Entity> List<T> near(Class<T> type) {
		// All entity counts in this class use this 32-block reach around the player's box;
		// entities left by earlier tests fall inside it too.
		return server.level().getEntitiesOfClass(type, server.player().getBoundingBox().inflate(32));
	}

	private static boolean has(Item item) {
		// Searches every inventory slot, so stacks from earlier tests count too unless the test
		// cleared the inventory first.
		return server.player().getInventory().contains(s -> s.is(item));
	}

	@Test
	void blubGroepjeLetsBlubsOutAndTamTamesThem() {
		BlockPos voet = server.player().blockPosition();
		// Lays a 13 by 18 stone floor one block below the player's feet, from -6 to 6 on x and -6
		// to 11 on z, before any blubs are let out.
		for (BlockPos p : BlockPos.betweenClosed(voet.offset(-6, -1, -6), voet.offset(6, -1, 11))) {
			server.level().setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
		}
		int before = near(BlubGuhEntity.class).size();
		server.command("/guhs blub groepje 4");
		List<BlubGuhEntity> blubs = near(BlubGuhEntity.class);
		// The count must rise by exactly the argument 4. The list is kept so the tam check below
		// looks at the same entities.
		assertEquals(before + 4, blubs.size());
		server.command("/guhs blub tam");
		// allMatch covers every blub in range, older ones included, so tam must tame all blubs
		// near the player, not only the four new ones.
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
		// Any ZANDGUH within 32 blocks passes, including one left by an earlier run of this
		// command.
		assertTrue(near(GuhNpcEntity.class).stream().anyMatch(n -> n.getKind() == GuhNpcEntity.Kind.ZANDGUH));
	}

	@Test
	void maagwandLaagSetsTheLayerAndResetGoesBack() {
		// The reply shows the new layer together with a counter of 0.
		assertEquals(List.of("Maagwand: laag 3, teller 0"), server.command("/guhs maagwand laag 3"));
		assertEquals(3, Maagwand.laag(server.player()));
		server.command("/guhs maagwand reset");
		// Reset brings the layer back to Maagwand.MIN, which the test doesn't assume to be 0.
		assertEquals(Maagwand.MIN, Maagwand.laag(server.player()));
	}

	@Test
	void raketSpullenFillsTheBackpackWithTheRocketsParts() {
		// Cleared before and after, so has() finds only what the command gave and later tests
		// start with an empty backpack.
		server.player().getInventory().clearContent();
		server.command("/guhs raket spullen");
		assertTrue(has(KnuffeldalFeature.KNUFFELSTEEN_ITEM.get()) && has(ModItems.KNABBELBATTERIJ.get()));
		server.player().getInventory().clearContent();
	}

	@Test
	void raketStapBuildsTheRocketOnTheNearestPlatform() {
		// The platform stands 6 blocks back on x and z. The command must find it there and set its
		// finished steps to 2, which klaar() reports.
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
		// A 3 by 3 stone floor one block below the player's feet, laid before Snoes is seated.
		for (BlockPos p : BlockPos.betweenClosed(voet.offset(-1, -1, -1), voet.offset(1, -1, 1))) {
			server.level().setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
		}
		server.command("/guhs snoes start");
		assertNotNull(SnoesVerhaal.snoesThuis(server.player()));
	}

	@Test
	void vliegResetForgetsTheRecord() {
		// A stored best of 1200 is put into the saved quest data so the reset has something to
		// forget; info then shows '-' for no record.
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
			// Only weathers flagged ontgrendelbaar must get a jar; the message gives the id of a
			// missing one.
			if (w.ontgrendelbaar()) assertTrue(has(WeerFeature.potje(w)), w.id());
		}
		Weertje w = java.util.Arrays.stream(Weertje.values()).filter(Weertje::ontgrendelbaar).findFirst().orElseThrow();
		ItemStack potje = new ItemStack(WeerFeature.potje(w));
		p.setItemInHand(InteractionHand.MAIN_HAND, potje);
		// Using the jar must unlock its weather and use up the stack itself, so the same ItemStack
		// ends empty.
		potje.use(server.level(), p, InteractionHand.MAIN_HAND);
		assertTrue(WeerUnlocks.heeft(p, w) && potje.isEmpty());
		// Reset and clearing undo the unlock and drop the jars, so later weather tests start
		// locked.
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
		// The checked column is 8 blocks ahead in the player's facing. The steps are -1, 0 or 1,
		// so facing east gives x plus 8 and z unchanged.
		int x = p.getBlockX() + p.getDirection().getStepX() * 8, z = p.getBlockZ() + p.getDirection().getStepZ() * 8;
		int before = blocks(x, z);
		server.command("/guhs weide plaats pilaar");
		assertTrue(blocks(x, z) > before);
	}

	/** The blocks that are not air around a column. */
	private static int blocks(int x, int z) {
		int n = 0;
		// Counts over a 9 by 9 area around the column, from the level's lowest y up to y 100.
		for (BlockPos b : BlockPos.betweenClosed(x - 4, server.level().getMinY(), z - 4, x + 4, 100, z + 4)) {
			if (!server.level().getBlockState(b).isAir()) n++;
		}
		return n;
	}

	@Test
	void ringvluchtRookguhCallsTheSmokeGuhOfAStop() {
		int before = near(VluchtRookguhEntity.class).size();
		// The reply names the stop the rookguh was called for, and exactly one more
		// VluchtRookguhEntity must appear nearby.
		assertEquals(List.of("[ringvlucht] a Rookguh of gouw"), server.command("/guhs ringvlucht rookguh gouw"));
		assertEquals(before + 1, near(VluchtRookguhEntity.class).size());
	}

	@Test
	void winterLootjesInschrijvenPutsThePlayerOnTheListBeforeTheDraw() {
		// The winter date is set by command for this test and always put back to 'echt' in
		// finally, even when an assertion fails.
		server.command("/guhs winter datum 2026-11-20");
		try {
			// Reset first clears entries from earlier runs, so the check after inschrijven sees
			// only this command's effect.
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
		// Takes whichever name namen() yields first; namen must not be empty or next() throws.
		String naam = GuhwinterNpcs.namen().iterator().next();
		server.command("/guhs winter npc hier " + naam);
		Entity npc = GuhwinterNpcs.get(server.level(), naam);
		// Being within 2 blocks of the player counts as placed hier; the message also prints null
		// when no NPC was found.
		assertTrue(npc != null && npc.distanceTo(server.player()) < 2, "npc " + naam + ": " + npc);
	}

	/** Runs the trip, then puts the player back where it stood in the overworld. */
	private static void enTerug(Runnable trip) {
		var p = server.player();
		double x = p.getX(), y = p.getY(), z = p.getZ();
		try {
			trip.run();
		} finally {
			// The position is read before the trip. The finally teleports the player back into
			// server.level() even when an assertion inside fails, so later tests find the player
			// in the overworld.
			p.teleportTo(server.level(), x, y, z, Set.of(), 0, 0, false);
		}
	}

	@Test
	void droomGaTakesThePlayerIntoTheDreamAndWakkerBack() {
		enTerug(() -> {
			server.command("/guhs droom ga");
			assertEquals(DromenFeature.DIM, server.player().level().dimension());
			server.command("/guhs droom wakker");
			// Wakker must bring the player back to the very same overworld level object that
			// server.level() gives.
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
			// The cloud number worked out from the player's block position must equal the number
			// of the cloud stored for the player, so the player stands on its own cloud.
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
		// The player is made creative for the friend commands. The finally always sets survival
		// back, takes the guest off the player list and discards it.
		server.player().setGameMode(GameType.CREATIVE);
		try {
			server.command("/droomwolkje vriend Gast");
			var wolkje = Wolkjes.stand(server.server().getLevel(DromenFeature.DIM)).van(server.player().getUUID());
			assertTrue(wolkje.vrienden().contains(gast.getUUID()));
			// The friend's first received message must be the raw notification key.
			assertEquals("gui.guhs.droomwolkje.vriend.melding", gast.getReceivedMessages().get(0).getString());
			// Removing the friend again leaves no friends for the vrienden report, which expects
			// the geen key.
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
		// Guests are counted over all entities of the dream level before and after, so exactly one
		// more must exist.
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
			// DroomEilanden.VLIEG_VANAF is the lowest y that counts as being on the flying island.
			assertTrue(server.player().getY() >= DroomEilanden.VLIEG_VANAF, "y " + server.player().getY());
		});
	}

	@Test
	void snoesFinaleGivesAllFivePiecesAndTakesThePlayerToTheDream() {
		var p = server.player();
		enTerug(() -> {
			// This inner finally resets the Snoes story and dream progress before enTerug
			// teleports back, so the five pieces don't stay for snoesHoofdstukGivesThatPieceOnce.
			try {
				server.command("/guhs snoes finale");
				// Every Stukje value must be held; the message gives the id of the piece that is
				// missing.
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
			// Using the portal block comes first. The Actie payload is then handed straight to the
			// registered server-bound handler, as if it came from the player's client.
			server.level().getBlockState(portaal).useWithoutItem(server.level(), p,
					new BlockHitResult(Vec3.atCenterOf(portaal), Direction.WEST, portaal, false));
			// The unchecked cast types the registration stored under Actie.TYPE in the
			// server-bound map, so its handler accepts an Actie.
			var actie = (PayloadRegistrar.Registration<KnabbelPayloads.Actie>) PayloadRegistrar.TO_SERVER.get(KnabbelPayloads.Actie.TYPE);
			// The context returns the test player and drops any reply, since no client is there to
			// receive one.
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
		// The portal turns back into air only after enTerug has returned the player.
		server.level().setBlockAndUpdate(portaal, Blocks.AIR.defaultBlockState());
	}

	@Test
	@SuppressWarnings("unchecked")
	void knabbelportaalStuurRetiresABandGuhAndHaalBringsItHome() {
		var p = server.player();
		BlockPos portaal = p.blockPosition().offset(2, 0, 0);
		server.level().setBlockAndUpdate(portaal, KnabbelveldenFeature.PORTAAL.get().defaultBlockState());
		p.getInventory().clearContent();
		GuhEntity guh = guhBijDeSpeler();
		guh.tame(p);
		// Records the tame guh at PlekSoort.WERELD with an empty string before it is sent away.
		GuhVolger.zet(guh, PlekSoort.WERELD, "");
		var actie = (PayloadRegistrar.Registration<KnabbelPayloads.Actie>) PayloadRegistrar.TO_SERVER.get(KnabbelPayloads.Actie.TYPE);
		IPayloadContext ctx = new IPayloadContext() {
			@Override
			public Player player() {
				return p;
			}

			@Override
			public void reply(CustomPacketPayload payload) {
			}
		};
		try {
			server.level().getBlockState(portaal).useWithoutItem(server.level(), p,
					new BlockHitResult(Vec3.atCenterOf(portaal), Direction.WEST, portaal, false));
			// STUUR with the guh's UUID must remove the guh from the world and mark its place as
			// IN_DE_KNABBELVELDEN. HAAL with the same id then has to give it back.
			actie.handler().handle(new KnabbelPayloads.Actie(portaal.asLong(), Pensioen.STUUR, List.of(guh.getUUID()), true), ctx);
			assertTrue(guh.isRemoved(), "the guh left the world");
			assertEquals(PlekSoort.IN_DE_KNABBELVELDEN, GuhVolger.plek(server.server(), p.getUUID(), guh.getUUID()).soort());
			actie.handler().handle(new KnabbelPayloads.Actie(portaal.asLong(), Pensioen.HAAL, List.of(guh.getUUID()), true), ctx);
			// The inventory was cleared at the start, so exactly one picked-up guh item shows HAAL
			// gave it back once.
			assertEquals(1, p.getInventory().countItem(ModItems.PICKED_UP_GUH.get()));
		} finally {
			p.getInventory().clearContent();
			server.level().setBlockAndUpdate(portaal, Blocks.AIR.defaultBlockState());
		}
	}

	@Test
	void aDestroyedPickedUpBandGuhGoesToTheWolkjes() {
		var p = server.player();
		GuhEntity guh = guhBijDeSpeler();
		guh.tame(p);
		Band.bijwerken(guh);
		ItemStack stack = PickedUpGuhItem.pickUp(guh);
		assertTrue(stack.has(DataComponents.DAMAGE_RESISTANT), "it does not burn");
		ItemEntity item = new ItemEntity(server.level(), p.getX() + 2, p.getY(), p.getZ(), stack);
		server.level().addFreshEntity(item);
		// onDestroyed is called directly on the stack's Item, and the entity is discarded after.
		// The guh must then be dead in the band's Wolkjes with its place at IN_DE_WOLKJES.
		item.getItem().getItem().onDestroyed(item);
		item.discard();
		// Written with the full package because the short name Wolkjes is already imported from
		// the droomwolkje package.
		assertTrue(nl.qualero.guhs.feature.band.Wolkjes.isDood(server.server(), p.getUUID(), guh.getUUID()));
		assertEquals(PlekSoort.IN_DE_WOLKJES, GuhVolger.plek(server.server(), p.getUUID(), guh.getUUID()).soort());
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
		// An unknown cave name gets its own reply, while a known one that isn't found within 4096
		// blocks gets the not-found reply.
		assertEquals(List.of("Onbekende grot: zolder"), server.command("/guhs grot zolder"));
		assertEquals(List.of("Geen glitterspelonk binnen 4096 blokken"), server.command("/guhs grot glitterspelonk"));
	}

	@Test
	void snackLeerTeachesOneRecipeAndAllesEveryRecipe() {
		var p = server.player();
		String id = SnackRecepten.ALLE.get(0);
		server.command("/guhs snack leer " + id);
		assertTrue(SnackRecepten.bekend(p).contains(id));
		// The lijst reply is the prefix followed by the known list's own string form, so it
		// matches whatever order bekend returns.
		assertEquals(List.of("Snackrecepten: " + SnackRecepten.bekend(p)), server.command("/guhs snack lijst"));
		server.command("/guhs snack alles");
		// Compared as sets, so order and duplicates don't matter.
		assertEquals(Set.copyOf(SnackRecepten.ALLE), Set.copyOf(SnackRecepten.bekend(p)));
	}

	@Test
	void blubSpawnPutsABlubWithTheMeterBeforeThePlayerAndInfoTellsOfIt() {
		// Spawns a blub with meter 50 of the first Soort; it must stand within 4 blocks of the
		// player.
		server.command("/guhs blub spawn 50 " + BlubTrekking.Soort.values()[0].id());
		assertTrue(near(BlubGuhEntity.class).stream().anyMatch(b -> b.meter() == 50 && b.distanceTo(server.player()) < 4));
		assertTrue(server.command("/guhs blub info").get(0).startsWith("commands.guhs.blub.info"));
	}

	@Test
	void blubRasterSeatsATameBlubOfEachKindAtEachMeter() {
		int before = near(BlubGuhEntity.class).size();
		server.command("/guhs blub raster");
		List<BlubGuhEntity> blubs = near(BlubGuhEntity.class);
		// Raster places 5 blubs for each Soort, one at each meter, so with n kinds the count rises
		// by 5 times n. Exactly that many blubs in range must be tame, sitting and owned by the
		// player.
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
		// DroomSlapen.altijd is a static flag, so switching it off again keeps it from holding for
		// later tests.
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
			// The same stand object is asked again after reset, so reset must turn that stand's
			// entry for the player to null.
			assertNull(stand.van(server.player().getUUID()));
		});
	}

	@Test
	void maagwandTellerSetsTheCounter() {
		// Setting the counter leaves the layer at 1, as the reply shows; the reset after keeps
		// later maagwand tests from seeing counter 3.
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
		// At least three, not exactly three, because guhs the player owns from earlier tests may
		// also be in range.
		assertTrue(guhs.stream().filter(g -> g.isOwnedBy(server.player())).count() >= 3);
	}

	@Test
	void raketLanceerFinishesTheRocketAndFliesToTheMoonAndResetClearsThePlatform() {
		BlockPos plek = server.player().blockPosition().offset(5, 0, -5);
		server.level().setBlockAndUpdate(plek, RaketFeature.LANCEERPLATFORM.get().defaultBlockState());
		var be = (LanceerplatformBlockEntity) server.level().getBlockEntity(plek);
		enTerug(() -> {
			server.command("/guhs raket lanceer");
			// the countdown scene plays, but the player has no client to show it: it ends on the next tick, and the rocket goes
			assertTrue(Cutscenes.bezig(server.player()) && !be.gelanceerd());
			server.tick(1);
			assertTrue(be.gelanceerd());
			assertEquals(KaasMaan.DIM, server.player().level().dimension());
		});
		// Reset after the trip must clear both the launched flag and the built steps on the same
		// block entity held from before.
		server.command("/guhs raket reset");
		assertFalse(be.gelanceerd());
		assertEquals(0, be.klaar());
		server.level().setBlockAndUpdate(plek, Blocks.AIR.defaultBlockState());
	}

	@Test
	void slaapzorgMoeMakesTheGuhsNearbyYawn() {
		GuhEntity guh = guhBijDeSpeler();
		server.command("/guhs slaapzorg moe");
		// The guh must show the GAPEN emote straight after the command, without any tick in
		// between.
		assertEquals(Emote.GAPEN, guh.emotes.current());
	}

	@Test
	void slaapzorgSpullenHandsEachSleepBlock() {
		var p = server.player();
		p.getInventory().clearContent();
		server.command("/guhs slaapzorg spullen");
		// Every block of SlaapzorgFeature.ALLE must be in the inventory as an item; the message
		// gives the id of a missing one.
		for (var b : SlaapzorgFeature.ALLE) assertTrue(p.getInventory().contains(s -> s.is(b.get().asItem())), b.getId().toString());
		p.getInventory().clearContent();
	}

	@Test
	void snoesHoofdstukGivesThatPieceOnce() {
		var p = server.player();
		try {
			server.command("/guhs snoes hoofdstuk 2");
			// Chapter 2 maps to the second Stukje, index 1. Asking again must answer that the
			// piece was already held instead of giving it twice.
			assertTrue(DroomVoortgang.heeft(p, DroomVoortgang.Stukje.values()[1]));
			assertEquals(List.of("Dat stukje had je al: " + DroomVoortgang.Stukje.values()[1].id()), server.command("/guhs snoes hoofdstuk 2"));
		} finally {
			server.command("/guhs snoes reset");
			server.command("/guhs droom voortgang reset");
		}
	}

	@Test
	void weerZoneSetsAWeatherAroundThePlayerAndUitTakesItAway() {
		// Takes the first weather that isn't NORMAAL, so the zone really changes the weather at
		// the player's block.
		Weertje w = java.util.Arrays.stream(Weertje.values()).filter(x -> x != Weertje.NORMAAL).findFirst().orElseThrow();
		BlockPos hier = server.player().blockPosition();
		server.command("/guhs weer zone " + w.id());
		assertEquals(w, WeerZones.weerOp(server.level(), hier));
		// The uit reply counts the test zones removed; 1 expects the zone from this test to be the
		// only one present.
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
		// Only the start of the first reply line is checked, since the rest depends on the
		// player's state.
		assertTrue(server.command(command).get(0).startsWith(answer), command);
	}

	@Test
	void droomEilandenOpnieuwBuildsTheIslandsAgain() {
		var droom = server.server().getLevel(DromenFeature.DIM);
		BlockPos m = DroomEilanden.midden(DroomEilanden.PLEIN);
		// Clears a 5 by 4 by 5 block around the middle of the PLEIN island. Any non-air block
		// there afterwards counts as rebuilt.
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
				// With a friend added, the vrienden report answers with the list key instead of
				// geen.
				assertEquals("gui.guhs.droomwolkje.vrienden.lijst", server.command("/droomwolkje vrienden").get(0));
				var stand = Wolkjes.stand(server.server().getLevel(DromenFeature.DIM));
				// maak returns a cloud for the guest. After bezoek, nummerBij at the player's
				// position must give that cloud's number.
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
		// 400 ticks give the song time to put the guh to sleep; wakker after keeps it from staying
		// asleep for other tests.
		server.tick(400);
		assertTrue(Slapen.slaapt(guh));
		server.command("/guhs slaapzorg wakker");
	}

	@Test
	void ringvluchtWaarFindsTheLandingAndVliegFliesTheReachedStop() {
		var p = server.player();
		BlockPos doel = p.blockPosition().offset(40, 0, 40);
		for (BlockPos b : BlockPos.betweenClosed(doel.offset(-4, -1, -4), doel.offset(4, -1, 4))) server.level().setBlockAndUpdate(b, Blocks.STONE.defaultBlockState());
		// TEST_DOEL gets a landing target for gouw on the stone pad 40 blocks along x and z, with
		// one entrance; the finally clears it.
		Vlucht.TEST_DOEL.put("gouw", new Vlucht.Doelplek(server.level(), List.of(new Landing.Ingang(doel, 0, 1)), null, 4));
		try {
			// Before the ring line is set, gouw is not a reached stop and vlieg refuses.
			assertEquals(List.of("[ringvlucht] not a stop you reached"), server.command("/guhs ringvlucht vlieg gouw"));
			Ring.lijn(1).zet(p, 1);
			assertTrue(server.command("/guhs ringvlucht waar gouw").get(0).contains(", lands at "));
			enTerug(() -> {
				assertEquals(List.of("[ringvlucht] flying"), server.command("/guhs ringvlucht vlieg gouw"));
				// Ticks 20 at a time for up to 60 rounds, 1200 ticks in all, and stops early once
				// the player is within 12 blocks Manhattan of the target.
				for (int i = 0; i < 60 && p.blockPosition().distManhattan(doel) > 12; i++) server.tick(20);
				assertTrue(p.blockPosition().distManhattan(doel) <= 12, p.blockPosition() + " " + doel);
			});
		} finally {
			Vlucht.TEST_DOEL.clear();
			Ring.lijn(1).zet(p, 0);
		}
	}

	/** Guhs that a machine draws to its spots. */
	@Test
	void aGuhThatKeptItsTagThroughAReloadJoinsANewGroup() {
		var level = server.level();
		Vec3 plek = server.player().position().add(3, 0, 0);
		GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.LOAD);
		guh.snapTo(plek.x, plek.y, plek.z, 0, 0);
		// The guh is created with the LOAD reason and carries GuhTrek.TAG before it enters the
		// level, as a guh that kept the tag through a reload would.
		guh.addTag(GuhTrek.TAG);
		level.addFreshEntity(guh);
		AABB zone = new AABB(plek, plek).inflate(0.5);
		// A new Groep of 1 with SLAPEN looks at a half-block zone around the spot, with that spot
		// as the only target and NaN as the last value. It must return 1 for the one tagged guh.
		assertEquals(1, new GuhTrek.Groep(1, Emote.SLAPEN).kijk(level, guh.blockPosition(), zone, zone, List.of(plek), Float.NaN));
		guh.discard();
	}
}
