/*
 * Checks data-driven parts of the Vadsrijk on a StandInServer shared by the class: the album
 * through commands, zone-5 hatches through the VondstPayloads the server sends and a Pak sent
 * back, and the hq01 quest through clicks, a dialogue choice and the npc log. binnen and naarHuis
 * enter and leave with the same command, so each test that goes in is taken out again after it.
 * vanDeClient hands a payload straight to its registered server handler, which lets the tests
 * answer as the client would.
 */
package nl.qualero.guhs.feature.vadsrijk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInServer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.SentPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.vondst.VondstPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensPlekken;
import nl.qualero.guhs.feature.verhaal.VerhaalPayloads;

/** The data files whose content the first commit names: the album, the zone-5 hatches, the quests. */
class VadsrijkDataTest {
	/**
	 * Ends in a space for subcommands; V.strip() alone is the command that both enters and leaves.
	 */
	private static final String V = "/guhs vadsrijk ";
	private static StandInServer server;

	@BeforeAll
	static void start() {
		System.setProperty("fml.gameDir", "target/run");
		server = StandInServer.start();
	}

	@AfterEach
	void naarHuis() {
		// Leaves only when inside, because the same command would otherwise take the player in.
		if (Vadsrijk.in(server.player())) server.command(V.strip());
	}

	private static void binnen() {
		// Enters only when outside for the same reason, and fails the test if the player is still
		// not inside.
		if (!Vadsrijk.in(server.player())) server.command(V.strip());
		assertTrue(Vadsrijk.in(server.player()));
	}

	/** Sends a payload from the player's client to its handler on the server. */
	@SuppressWarnings("unchecked")
	private static <T extends CustomPacketPayload> void vanDeClient(T payload) {
		// The registration is found by the payload's type; the cast is unchecked because the map
		// holds registrations of any payload type.
		var r = (PayloadRegistrar.Registration<T>) PayloadRegistrar.TO_SERVER.get(payload.type());
		// The context gives the handler the test player and drops any reply.
		r.handler().handle(payload, new IPayloadContext() {
			@Override
			public Player player() {
				return server.player();
			}

			@Override
			public void reply(CustomPacketPayload m) {
			}
		});
	}

	@Test
	void theAlbumListsItsKindsAndGeefAddsOne() {
		// Reset first so the list starts at 0/24 with muisje first and the three rare kinds last;
		// after geef muisje the count is 1/24 and blub leads. The closing reset leaves the album
		// empty for other runs.
		server.command(V + "piepwezens album reset");
		String lijst = server.command(V + "piepwezens album lijst").get(0);
		assertTrue(lijst.startsWith("Knuffelalbum: 0/24 + 0 zeldzaam. Nog niet: muisje blub "), lijst);
		assertTrue(lijst.endsWith(" gouden_muisje regenboog_blub baby_eenhoorntje"), lijst);
		assertTrue(server.command(V + "piepwezens album geef muisje").contains("Erbij."));
		lijst = server.command(V + "piepwezens album lijst").get(0);
		assertTrue(lijst.startsWith("Knuffelalbum: 1/24 + 0 zeldzaam. Nog niet: blub "), lijst);
		server.command(V + "piepwezens album reset");
	}

	@Test
	void aZone5HatchIsMarkedAndAClickTakesThePlayerThrough() {
		binnen();
		ServerPlayer p = server.player();
		Z5WezensPlekken.Luik lift = Z5WezensPlekken.LUIKEN.stream().filter(l -> l.id().equals("zuidvin_op")).findFirst()
				.orElseThrow();
		// The player stands 2.5 blocks east and half a block south of the hatch's click spot, near
		// it but not on it.
		p.snapTo(lift.klik().getX() + 2.5, lift.klik().getY(), lift.klik().getZ() + 0.5);
		// Gathers every tag in the "l" list of each VondstPayloads.Sync sent during 100 ticks.
		List<CompoundTag> merken = SentPayloads.during(() -> server.tick(100)).stream()
				.filter(m -> m instanceof VondstPayloads.Sync).map(m -> ((VondstPayloads.Sync) m).data().getListOrEmpty("l"))
				.flatMap(l -> l.stream().map(t -> (CompoundTag) t)).toList();
		// A mark for z5luik:zuidvin_op must have both klik and altijd true; the defaults make a
		// missing key count as false.
		assertTrue(merken.stream().anyMatch(t -> t.getStringOr("doel", "").equals("z5luik:zuidvin_op")
				&& t.getBooleanOr("klik", false) && t.getBooleanOr("altijd", false)), "" + merken);
		// Answers the mark as the client's click would; the player must then be within 2 blocks of
		// the hatch's target.
		vanDeClient(new VondstPayloads.Pak("z5luik:zuidvin_op", "zuidvin_op"));
		assertTrue(p.blockPosition().closerThan(lift.naar(), 2.0), "" + p.blockPosition());
	}

	@Test
	void aSecretHatchIsNeitherMarkedNorClickableBeforeItIsKnown() {
		binnen();
		ServerPlayer p = server.player();
		Z5WezensPlekken.Luik nest = Z5WezensPlekken.LUIKEN.stream().filter(l -> l.id().equals("nest_in")).findFirst()
				.orElseThrow();
		p.snapTo(nest.klik().getX() + 2.5, nest.klik().getY(), nest.klik().getZ() + 0.5);
		BlockPos hier = p.blockPosition();
		List<CustomPacketPayload> sent = SentPayloads.during(() -> server.tick(100));
		// A hatch not yet known appears in no Sync payload, and a Pak for it leaves the player on
		// the same block.
		assertTrue(sent.stream().filter(m -> m instanceof VondstPayloads.Sync)
				.noneMatch(m -> m.toString().contains("z5luik:nest_in")), "" + sent);
		vanDeClient(new VondstPayloads.Pak("z5luik:nest_in", "nest_in"));
		assertEquals(hier, p.blockPosition());
	}

	@Test
	void theRecruiterOffersHq01ItsGoalsCountAndTheCookTakesItIn() {
		binnen();
		ServerPlayer p = server.player();
		// Reset before and in finally, so the quest state does not carry into other tests.
		server.command(V + "npc reset");
		AABB hier = new AABB(p.blockPosition()).inflate(64);
		// RijkGuhs already within 64 blocks are remembered so only those spawned by npc rij are
		// taken.
		List<RijkGuh> al = server.level().getEntitiesOfClass(RijkGuh.class, hier);
		server.command(V + "npc rij");
		List<RijkGuh> rij = p.level().getEntitiesOfClass(RijkGuh.class, hier, g -> !al.contains(g));
		RijkGuh werver = rij.stream().filter(g -> "rekruteerder".equals(g.npcId())).findFirst().orElseThrow();
		RijkGuh kok = rij.stream().filter(g -> "kok".equals(g.npcId())).findFirst().orElseThrow();
		try {
			p.interactOn(werver, InteractionHand.MAIN_HAND, werver.position());
			// Choosing AANNEMEN_OPTIE in the recruiter's dialogue takes the quest, which the log
			// shows with both goals at 0 of 1.
			vanDeClient(new VerhaalPayloads.Keuze(QuestMotor.AANNEMEN_OPTIE));
			assertTrue(server.command(V + "npc log").contains("[..] hq01_welkom gebied=0/1 praat=0/1"));

			BlockPos terug = p.blockPosition();
			BlockPos plein = NpcPlekken.poi("kampplein");
			// Twenty ticks on the kampplein poi fulfil the area goal, after which the player goes
			// back to where he stood.
			p.snapTo(plein.getX() + 0.5, plein.getY(), plein.getZ() + 0.5);
			server.tick(20);
			p.snapTo(terug.getX() + 0.5, terug.getY(), terug.getZ() + 0.5);
			assertTrue(server.command(V + "npc log").contains("[..] hq01_welkom gebied=1/1 praat=0/1"));

			p.interactOn(kok, InteractionHand.MAIN_HAND, kok.position());
			// Clicking the cook hands the quest in, so the first log line starts with [af].
			assertTrue(server.command(V + "npc log").get(0).startsWith("[af] hq01_welkom "));
		} finally {
			// The spawned row is discarded in finally, whatever the assertions did.
			rij.forEach(Entity::discard);
			server.command(V + "npc reset");
		}
	}
}
