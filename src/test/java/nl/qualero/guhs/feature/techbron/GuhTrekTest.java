package nl.qualero.guhs.feature.techbron;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.registry.ModEntities;

/** Guhs that a machine draws to its spots. */
class GuhTrekTest {
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void aGuhThatKeptItsTagThroughAReloadJoinsANewGroup() {
		var level = server.level();
		Vec3 plek = server.player().position().add(3, 0, 0);
		GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.LOAD);
		guh.snapTo(plek.x, plek.y, plek.z, 0, 0);
		guh.addTag(GuhTrek.TAG);
		level.addFreshEntity(guh);
		AABB zone = new AABB(plek, plek).inflate(0.5);
		assertEquals(1, new GuhTrek.Groep(1, Emote.SLAPEN).kijk(level, guh.blockPosition(), zone, zone, List.of(plek), Float.NaN));
		guh.discard();
	}
}
