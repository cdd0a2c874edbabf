package nl.qualero.guhs.feature.hamsterbuis;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class HamsterbuisGameTests {

	private static final String BATCH = "hamsterbuis";

	private static final String KAMER = "vadskracht_test_kamer";

	/** Een nepspeler in survival. */
	static ServerPlayer speler(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		// Survival mode makes the player act under normal rules, as a real player would.
		p.setGameMode(GameType.SURVIVAL);
		return p;
	}

	/** Zet een station neer en schrijft de speler er meteen op in. */
	static Station.BlockEntityImpl station(GameTestHelper helper, ServerPlayer p, BlockPos rel) {
		helper.setBlock(rel, HamsterbuisFeature.STATION.get().defaultBlockState());
		Station.BlockEntityImpl s = (Station.BlockEntityImpl) helper.getLevel()
				.getBlockEntity(helper.absolutePos(rel));
		// Signs the player on, so the station enters the net under the player's name before any
		// trip.
		s.inschrijven(p);
		return s;
	}

	/**
	 * De hele wandeling: knooppunt opzetten, stations inrichten, een sprong van de een naar
	 * de ander — en dan tellen hoeveel VK er nog in het net staat.
	 */
	@GuhTest(template = KAMER, batch = BATCH)
	public static void reisBinnenDezelfdeDimensie(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		// The net is world data shared between tests, so each test clears its stations and
		// knooppunt at the end.
		HamsterNet net = HamsterNet.van(helper.getLevel().getServer());

		Station.BlockEntityImpl a = station(helper, p, new BlockPos(1, 1, 1));
		Station.BlockEntityImpl b = station(helper, p, new BlockPos(5, 1, 5));

		// Knooppunt aanwijzen en vullen.
		net.zetKnooppunt(p.getUUID(),
				GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(new BlockPos(3, 1, 3))));
		// A full buffer means one trip should leave exactly 4000 - 100 = 3900.
		net.zetLading(p.getUUID(), HamsterbuisFeature.BUFFER);

		// Naar b.
		BlockPos doel = helper.absolutePos(new BlockPos(5, 1, 5));
		helper.assertTrue(a.reis(p, b.id()), "the trip goes");
		helper.assertTrue(p.blockPosition().equals(doel),
				"the player stands in the other tube (" + p.blockPosition() + " vs " + doel + ")");
		helper.assertTrue(net.lading(p.getUUID()) == HamsterbuisFeature.BUFFER - HamsterbuisFeature.REIS,
				"one trip's VK is paid");

		// At least two, because other stations in the shared net may also be reachable.
		helper.assertTrue(net.bereikbaar(helper.getLevel().getServer(), p.getUUID()).size() >= 2,
				"both stations are in the network");

		net.wis(a.id());
		net.wis(b.id());
		net.zetKnooppunt(p.getUUID(), null);

		helper.succeed();
	}

	/** Zonder knooppunt of met te weinig VK staat het net stil: geen reis, niets betaald. */
	@GuhTest(template = KAMER, batch = BATCH)
	public static void zonderVadskrachtStaatHetNetStil(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		HamsterNet net = HamsterNet.van(helper.getLevel().getServer());

		Station.BlockEntityImpl a = station(helper, p, new BlockPos(1, 1, 1));
		Station.BlockEntityImpl b = station(helper, p, new BlockPos(5, 1, 5));

		// Geen knooppunt: geen reis.
		net.zetKnooppunt(p.getUUID(), null);
		// The buffer is full, so the refusal can only come from the missing knooppunt.
		net.zetLading(p.getUUID(), HamsterbuisFeature.BUFFER);
		BlockPos voor = p.blockPosition();
		helper.assertFalse(a.reis(p, b.id()), "no knooppunt: no trip");

		// Wel een knooppunt, maar te weinig VK voor één reis.
		net.zetKnooppunt(p.getUUID(),
				GlobalPos.of(helper.getLevel().dimension(), helper.absolutePos(new BlockPos(3, 1, 3))));
		// 99 VK is one short of a trip.
		net.zetLading(p.getUUID(), HamsterbuisFeature.REIS - 1);

		helper.assertFalse(net.draait(p.getUUID()), "too little VK: the network stands still");
		helper.assertFalse(a.reis(p, b.id()), "too little VK: no trip");
		helper.assertTrue(p.blockPosition().equals(voor), "the player did not move");
		helper.assertTrue(net.lading(p.getUUID()) == HamsterbuisFeature.REIS - 1, "nothing was paid");

		net.wis(a.id());
		net.wis(b.id());
		net.zetKnooppunt(p.getUUID(), null);

		helper.succeed();
	}
}
