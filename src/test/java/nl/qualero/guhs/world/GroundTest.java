/*
 * Runs /guhs vadsrijk commands and /guhs grenscheck steps on one shared server and checks where
 * their results land: spawn replies, a figure on grass, a contraption anchor on grass, the airship
 * pier on the sea floor and the border-check transcript. Tests that place or move something undo
 * it in finally, so the level and the player are left as they were for the tests after them.
 */
package nl.qualero.guhs.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInServer;

import nl.qualero.guhs.feature.vadsrijk.contra.ContraBlokEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone9.figuren.Z9Figuur;

/** The jobs that need ground under them, on the ground of the levels, run as the player Dev. */
class GroundTest {
	/**
	 * Ends in a space so that subcommands can be appended.
	 */
	private static final String V = "/guhs vadsrijk ";
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@Test
	void theLandAnimalsFindGrassBesideThePlayer() {
		// The first reply line must start with the group text; on failure the whole reply is
		// shown.
		String reply = server.command(V + "beestjes hier konijntjes").get(0);
		assertTrue(reply.startsWith("Een groepje konijntjes ("), reply);
	}

	@Test
	void thePiepwezensFindGroundBesideThePlayer() {
		String reply = server.command(V + "piepwezens hier muisje").get(0);
		assertTrue(reply.startsWith("Een groepje muisje ("), reply);
	}

	@Test
	void aFigureStandsOnTheGround() {
		var p = server.player();
		server.command(V + "z9figuren zet alice");
		// The box grows by 4 sideways and by 512 up and down, so the figure is found whatever
		// height it was set at.
		List<Z9Figuur> f = server.level().getEntitiesOfClass(Z9Figuur.class, p.getBoundingBox().inflate(4, 512, 4));
		try {
			assertEquals(1, f.size());
			assertTrue(server.level().getBlockState(f.get(0).blockPosition().below()).is(Blocks.GRASS_BLOCK));
		} finally {
			// Removes the figures even when an assertion fails.
			server.command(V + "z9figuren weg");
		}
	}

	@Test
	void aContraptionStandsOnTheGround() {
		server.command(V + "contraptie zet stormvanger");
		try {
			// The first ContraBlokEntity in the level is taken as the anchor; orElseThrow fails
			// the test if none was placed.
			BlockPos anker = server.level().blockEntities().stream().filter(be -> be instanceof ContraBlokEntity)
					.findFirst().orElseThrow().getBlockPos();
			assertTrue(server.level().getBlockState(anker.below()).is(Blocks.GRASS_BLOCK), anker.toShortString());
		} finally {
			server.command(V + "contraptie weg");
		}
	}

	@Test
	void theAirshipPierLandsThePlayerOnTheGround() {
		var p = server.player();
		// The position is saved so the finally block can put the player back.
		double x = p.getX(), y = p.getY(), z = p.getZ();
		try {
			server.command(V + "luchtschip haven haven_z1_kamp_vertrek");
			assertTrue(Vadsrijk.in(p));
			// the pier's map tile is not written (README), so its spot is the Vadsrijk's open sea: the player lands on its floor
			var onder = p.level().getBlockState(p.blockPosition().below());
			// The block below the player is solid and holds no fluid, while the player's own block
			// is water: the player stands on the sea floor.
			assertTrue(!onder.isAir() && onder.getFluidState().isEmpty(), onder.toString());
			assertTrue(p.level().getBlockState(p.blockPosition()).is(Blocks.WATER));
		} finally {
			// strip drops the trailing space, so the bare command is sent only while the player is
			// still in the Vadsrijk.
			if (Vadsrijk.in(p)) server.command(V.strip());
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}

	@Test
	void theBorderCheckPlacesTheVitrineAtHome() {
		List<String> out = new ArrayList<>();
		// Steps run in this order, each followed by 5 ticks, and all output is collected so the
		// asserts can search it and print it on failure.
		for (String stap : List.of("start", "in", "binnen", "uit", "thuis")) {
			out.addAll(server.command("/guhs grenscheck " + stap));
			out.addAll(server.tick(5));
		}
		assertTrue(out.stream().anyMatch(s -> s.startsWith("PASS the vitrine is placed at home")), String.join("\n", out));
		assertTrue(out.contains("PASS the Rekruutvaantje is placed at home"), String.join("\n", out));
	}
}
