package nl.qualero.guhs.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcs;
import nl.qualero.guhs.feature.knuffeldal.KnuffeldalFeature;
import nl.qualero.guhs.feature.maagwand.Maagwand;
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

/** The /guhs commands of the dream, rocket, sleep, weather, meadow, ring flight and winter features, as the player types them. */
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
		server.command("/guhs raket spullen");
		assertTrue(has(KnuffeldalFeature.KNUFFELSTEEN_ITEM.get()) && has(ModItems.KNABBELBATTERIJ.get()));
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
	void weerPotjesHandsAJarForEachWeatherToUnlock() {
		server.command("/guhs weer potjes");
		for (Weertje w : Weertje.values()) {
			if (w.ontgrendelbaar()) assertTrue(has(WeerFeature.potje(w)), w.id());
		}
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
		server.command("/guhs weide plaats pilaar");
		boolean gebouwd = false;
		for (BlockPos b : BlockPos.betweenClosed(x - 4, server.level().getMinY(), z - 4, x + 4, 100, z + 4)) {
			gebouwd |= !server.level().getBlockState(b).isAir();
		}
		assertTrue(gebouwd);
	}

	@Test
	void ringvluchtRookguhCallsTheSmokeGuhOfAStop() {
		int before = near(VluchtRookguhEntity.class).size();
		assertEquals(List.of("[ringvlucht] a Rookguh of gouw"), server.command("/guhs ringvlucht rookguh gouw"));
		assertEquals(before + 1, near(VluchtRookguhEntity.class).size());
	}

	@Test
	void winterNpcHierPutsTheNpcByThePlayer() {
		String naam = GuhwinterNpcs.namen().iterator().next();
		server.command("/guhs winter npc hier " + naam);
		Entity npc = GuhwinterNpcs.get(server.level(), naam);
		assertTrue(npc != null && npc.distanceTo(server.player()) < 2, "npc " + naam + ": " + npc);
	}
}
