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
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.erfenis.kaart.KaartPayloads;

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
		assertEquals(List.of("erfenis.cmd.nog_geen_erfenis"), server.command("/guhs erfenis"));
	}

	@Test
	void erfenisGeefPutsGuhldenInTheBase() {
		Base b = Erfenis.eigenBase(server.player());
		int before = b.guhlden;
		server.command("/guhs erfenis geef guhlden 5");
		assertEquals(Math.min(before + 5, b.guhldenCap()), b.guhlden);
	}

	@Test
	void erfenisKaartSendsTheMapToACreativePlayer() {
		List<CustomPacketPayload> sent = new ArrayList<>();
		var before = PacketDistributor.delivery;
		PacketDistributor.delivery = (p, m) -> sent.add(m);
		server.player().setGameMode(GameType.CREATIVE);
		try {
			server.command("/guhs erfenis kaart");
		} finally {
			server.player().setGameMode(GameType.SURVIVAL);
			PacketDistributor.delivery = before;
		}
		assertTrue(sent.stream().anyMatch(m -> m instanceof KaartPayloads.Kaart k && k.open()), "sent: " + sent);
	}

	@Test
	void sherlockVolgendeSolvesTheNextCaseAndResetStartsOver() {
		server.command("/guhs erfenis sherlock reset");
		server.command("/guhs erfenis sherlock volgende");
		assertTrue(server.command("/guhs erfenis sherlock info").get(0).startsWith("1 eieren: OPGELOST"));
		server.command("/guhs erfenis sherlock reset");
		assertTrue(server.command("/guhs erfenis sherlock info").get(0).startsWith("1 eieren: WACHT"));
	}

	@Test
	void erfenisVormWisLaysGrassAgain() {
		var hoek = server.player().blockPosition().offset(2, -1, 2);
		server.level().setBlockAndUpdate(hoek, Blocks.STONE.defaultBlockState());
		server.command("/guhs erfenis vorm wis 3 3");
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
			Base b = Erfenis.eigenBase(buur);
			server.command("/guhs erfenis bezoek Buur");
			assertEquals(b, Erfenis.onder(p));
		} finally {
			server.server().getPlayerList().remove(buur);
			buur.discard();
			p.teleportTo(server.level(), x, y, z, java.util.Set.of(), 0, 0, false);
		}
	}
}
