package nl.qualero.guhs.feature.vadsrijk.huisdieren;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.klodderreus.Klodderreus;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.storage.Nbt;

/**
 * Gametests voor de huisdieren: eerste eindbaas-kill, inhalen, kiezen + “geen dier”, bewaren na een save en
 * veiligheid van de huisdier-entiteit (niet oppakbaar / niet stuk / niet opgeslagen).
 */
public class VadsrijkHuisdierenGameTests {
	private static final String BATCH = "vadsrijk_huisdieren";

	/** Zet een Klodderreus neer in de testruimte. */
	private static Klodderreus reus(GameTestHelper helper) {
		// Centres the boss on block (2,1,2) of the test structure; the +0.5 puts it in the middle
		// of that block instead of on its corner.
		ServerLevel sl = helper.getLevel();
		var k = KernRegistry.KLODDERREUS.get().create(sl, EntitySpawnReason.COMMAND);
		BlockPos p = helper.absolutePos(new BlockPos(2, 1, 2));
		k.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
		k.stelIn(3, Element.ROZE, false, Set.of());
		sl.addFreshEntity(k);
		return k;
	}

	/** De eerste eindbaas-kill geeft precies één huisdier en één titel-kaartje, en dat huisdier loopt meteen mee. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void eersteKillEenKeer(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		// Starts from an empty pet state so that pets left on the mock player by other tests in
		// the batch don't skew the counts.
		Huisdieren.reset(p);
		AtomicInteger nieuw = new AtomicInteger();
		// NIEUW is a shared listener list, so only unlocks for this player are counted.
		BiConsumer<ServerPlayer, Huisdier> luister = (sp, h) -> { if (sp == p) nieuw.incrementAndGet(); };
		Huisdieren.NIEUW.add(luister);
		try {
			helper.assertTrue(Huisdieren.aantal(p) == 0 && Huisdieren.actief(p) == null, "no pets yet");

			// eerste Klodderreus‑kill → precies 1 huisdier (de mini Klodderreus), titel‑kaartje, automatisch aan je zij
			var k1 = reus(helper);
			k1.verslagen(p);
			helper.assertTrue(Huisdieren.heeft(p, Huisdieren.KLODDERREUS.id()),
				"the first Klodderreus kill unlocks the mini Klodderreus");
			helper.assertTrue(Huisdieren.aantal(p) == 1 && nieuw.get() == 1, "exactly one new pet");
			helper.assertTrue(Huisdieren.actief(p) == Huisdieren.KLODDERREUS,
				"the very first pet walks along by itself");
			helper.assertTrue(Huisdieren.wachtendeMomenten(p) == 1, "one 'Nieuw huisdier!' title card queued");

			// tweede kill van dezelfde eindbaas: niets nieuws
			var k2 = reus(helper);
			k2.verslagen(p);
			// The title-card count stays at 1, so a repeat kill queues no extra card.
			helper.assertTrue(Huisdieren.aantal(p) == 1 && nieuw.get() == 1 && Huisdieren.wachtendeMomenten(p) == 1,
				"a second kill gives nothing");
			k1.discard();
			k2.discard();

			// Koning Klodder geeft één keer een huisdier; een gewone mob niets; het actieve huisdier blijft
			helper.assertTrue(Huisdieren.naKill(List.of(p), "guhs:vr_baas_koning_klodder") == 1
				&& Huisdieren.naKill(List.of(p), "guhs:vr_baas_koning_klodder") == 0, "Koning Klodder once");
			helper.assertTrue(Huisdieren.naKill(List.of(p), "guhs:vr_iets_anders") == 0, "a normal mob gives no pet");
			helper.assertTrue(Huisdieren.actief(p) == Huisdieren.KLODDERREUS,
				"a later pet does not steal the active slot");

			// inhalen: een eerder verslagen eindbaas (kern-sleutel) geeft alsnog het huisdier, maar één keer
			Spelers.data(p).gezien.add(Huisdieren.GALMWOLF.killSleutel());
			Huisdieren.inhalen(p);
			// 3 = Klodderreus + Koning Klodder + Galmwolf.
			helper.assertTrue(Huisdieren.heeft(p, "galmwolf") && nieuw.get() == 3, "catch-up from the kern first-kill key");
			Huisdieren.inhalen(p);
			helper.assertTrue(nieuw.get() == 3, "catch-up only once");
		} finally {
			// Unregisters the listener even when an assertion throws; otherwise it keeps counting
			// in later tests.
			Huisdieren.NIEUW.remove(luister);
			Huisdieren.reset(p);
		}
		helper.succeed();
	}

	/** Kiezen: je hebt wat je hebt, “geen dier” blijft, en je keuze overleeft een save. */
	@GuhTest(template = "empty", batch = BATCH)
	public static void kiezenEnBewaren(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		Huisdieren.reset(p);

		// kies refuses a pet that isn't owned and returns false.
		helper.assertTrue(!Huisdieren.kies(p, "galmwolf"), "can't pick a pet you don't have");
		helper.assertTrue(Huisdieren.geef(p, "galmwolf") && !Huisdieren.geef(p, "galmwolf")
			&& !Huisdieren.geef(p, "bestaatniet"), "geef once, unknown refused");
		helper.assertTrue(Huisdieren.geef(p, "koning_klodder"), "second pet");
		// When nothing is active and "no pet" isn't chosen, the first pet given becomes active.
		helper.assertTrue(Huisdieren.actief(p) == Huisdieren.GALMWOLF, "first one active");

		// kies een andere, dan opslaan/laden
		helper.assertTrue(Huisdieren.kies(p, "koning_klodder")
			&& Huisdieren.actief(p) == Huisdieren.KONING_KLODDER, "pick another");
		SpelerData d = Spelers.data(p);
		// Round trip through NBT. "bezit" is only checked with contains, so its order and
		// separator don't matter here.
		CompoundTag tag = Nbt.write(p.registryAccess(), d::serialize);
		SpelerData terug = new SpelerData();
		terug.deserialize(Nbt.input(p.registryAccess(), tag));
		CompoundTag t = terug.extra("huisdieren");
		helper.assertTrue(t.getStringOr("actief", "").equals("koning_klodder")
			&& t.getStringOr("bezit", "").contains("galmwolf")
			&& t.getStringOr("bezit", "").contains("koning_klodder"), "pets + choice survive a save");

		// “geen dier” → niemand aan je zij; een nieuw dier neemt die plek niet in
		helper.assertTrue(Huisdieren.kies(p, null) && Huisdieren.actief(p) == null, "none");
		helper.assertTrue(Huisdieren.geef(p, "klodderreus") && Huisdieren.actief(p) == null,
			"a new pet doesn't override 'none'");
		// An active pet is needed again so that the null below comes from being outside the
		// Vadsrijk and not from "no pet".
		Huisdieren.kies(p, "klodderreus");

		// buiten de Vadsrijk is er geen huisdier
		Huisdieren.bijwerken(p);
		helper.assertTrue(Huisdieren.uit(p) == null, "no pet outside the Vadsrijk");

		// de huisdier-entiteit is niet aan te raken, niet te raken en wordt niet opgeslagen
		HuisdierEntity e = HuisdierenRegistry.HUISDIER.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
		helper.assertTrue(e != null && !e.isPickable() && !e.isAttackable() && !e.shouldBeSaved() && !e.isPushable()
			&& !e.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 5.0F),
			"not pickable/attackable/saved/hurt");

		Huisdieren.reset(p);
		// Reset clears both the pets owned and the "no pet" choice.
		helper.assertTrue(Huisdieren.aantal(p) == 0 && Huisdieren.actief(p) == null, "reset");
		helper.succeed();
	}
}
