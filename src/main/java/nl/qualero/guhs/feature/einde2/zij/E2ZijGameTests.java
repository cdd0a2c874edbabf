/*
 * Game tests for the Einde 2 side content: elemental powers, NPC story lines, the ring race, the
 * daily stall, the side books and two titles. Each test lays a stone floor with vloer, creates
 * survival mock players with speler, and grants elements through ZijKrachten.zetDev before
 * checking Krachten and the world. Timed effects are checked in runAfterDelay callbacks. Every
 * test ends by calling ruim, which wipes the per-player state these features keep and removes the
 * mock players. Tests 3 and 4 call ruim from a finally block, while tests 1 and 2 call it only in
 * their last delayed callback.
 */
package nl.qualero.guhs.feature.einde2.zij;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.bibliotheek.Guhboek;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;

/** Gametests voor de zijkant van Einde 2: de krachten, de lijnen, de race, de handel en de boeken. */
public class E2ZijGameTests {

	/**
	 * Every test uses this batch together with the EMPTY template, so the tests build their own
	 * world through vloer and setBlock.
	 */
	private static final String BATCH = "einde2_zij";
	private static final String EMPTY = "empty";

	/** Een speler in survival. */
	private static ServerPlayer speler(GameTestHelper helper) {
		ServerPlayer p = GuhMockPlayer.of(helper);
		p.setGameMode(GameType.SURVIVAL);
		return p;
	}

	/** Een vlakke testvloer van steen met lucht erboven. */
	private static void vloer(GameTestHelper helper) {
		// Stone at y 1 and air from y 2 to 6 over x 0–6 and z 0–7, in test-relative coordinates;
		// the later scans for leftover pillar blocks cover exactly this box.
		for (int x = 0; x < 7; x++) {
			for (int z = 0; z < 8; z++) {
				helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
				for (int y = 2; y < 7; y++) {
					helper.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
				}
			}
		}
	}

	/** Alles van deze test opruimen, voor de volgende. */
	private static void ruim(GameTestHelper helper, ServerPlayer... spelers) {
		// For each player: clears every side line, drops the saved dev-element flags, runs the
		// logout cleanup of ZijEvents and only then removes the player from the level, so nothing
		// stays behind for the next test in the batch.
		for (ServerPlayer p : spelers) {
			for (String lijn : ZijLijnen.ALLE) {
				E2VerhaalDev.wis(p, lijn);
			}
			GuhQuests.saved(p).remove("guhs_einde2_zij_dev_elementen");
			ZijEvents.onLogoutVergeet(p);
			helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
		}
	}

	// ---- Test 1: kracht alleen met een element, de drie krachten, en de aardzuil in de wereld ----

	@GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
	public static void einde2ZijKrachten(GameTestHelper helper) {
		vloer(helper);
		ServerPlayer p = speler(helper);
		// The player stands at (3,2,1) with yaw 0, facing +z, and pitch 28, looking down and
		// ahead, so the pillar lands in column x 3 somewhere between z 2 and z 6.
		Vec3 voet = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 1)));
		p.snapTo(voet.x, voet.y, voet.z, 0, 28);
		// With no element granted, no power whose id starts with zij_ may be offered.
		helper.assertTrue(Krachten.beschikbaar(p).stream().noneMatch(k -> k.id().startsWith("zij_")),
				"no element: no lasting power");

		// Alleen aarde: alleen de zuil staat.
		ZijKrachten.zetDev(p, Einde2Ids.Element.AARDE, true);
		// Elements are granted one at a time, and each check asserts that only the powers of the
		// granted element appear.
		helper.assertTrue(heeftKracht(p, "zij_aardzuil") && !heeftKracht(p, "zij_luchtsprong")
						&& !heeftKracht(p, "zij_handvlam"), "earth only: only the pillar");
		helper.assertTrue(Krachten.gebruik(p, "zij_aardzuil"), "the pillar is used");
		// A second use right after the first must fail while afkoeling reports a positive
		// cooldown.
		helper.assertTrue(!Krachten.gebruik(p, "zij_aardzuil") && Krachten.afkoeling(p, "zij_aardzuil") > 0,
				"then it cools down");

		// De zuil meteen laten groeien en de blokken tellen.
		ZijKrachten.zuilNu(p);
		// zuilNu makes the pillar finish at once, so the count needs no waiting; it scans a 5 by 5
		// slice at x 3 (z 2–6, y 2–6) and expects exactly 4 blocks.
		int zuil = 0;
		for (int dz = 2; dz <= 6; dz++) {
			for (int y = 2; y <= 6; y++) {
				zuil += helper.getBlockState(new BlockPos(3, y, dz)).is(E2ZijFeature.AARDZUIL.get()) ? 1 : 0;
			}
		}
		helper.assertTrue(zuil == 4, "a pillar of 4 where the player looks (found " + zuil + ")");

		// Alleen lucht: de luchtsprong werpt de speler de lucht in, en de landing doet geen pijn.
		ZijKrachten.zetDev(p, Einde2Ids.Element.LUCHT, true);
		// The player is marked as standing on the ground right before the leap is used.
		p.setOnGround(true);
		// One check covers three things: the use succeeds, upward speed exceeds 0.5, and
		// zachteLanding reports that the next landing is cushioned.
		helper.assertTrue(Krachten.gebruik(p, "zij_luchtsprong") && p.getDeltaMovement().y > 0.5
						&& ZijKrachten.zachteLanding(p),
				"the air leap throws the player up and the landing will not hurt");

		// Alleen vuur: de handvlam steekt het kampvuur aan waar de speler naar kijkt.
		helper.setBlock(new BlockPos(5, 2, 3), Blocks.CAMPFIRE.defaultBlockState()
				.setValue(CampfireBlock.LIT, false));
		// The player moves to (5,2,1), two blocks in front of the unlit campfire at (5,2,3), and
		// aims at a point 0.25 above the bottom centre of that block.
		Vec3 bij = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(5, 2, 1)));
		p.snapTo(bij.x, bij.y, bij.z, 0, 0);
		p.lookAt(EntityAnchorArgument.Anchor.EYES,
				Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(5, 2, 3))).add(0, 0.25, 0));
		ZijKrachten.zetDev(p, Einde2Ids.Element.VUUR, true);
		helper.assertTrue(Krachten.gebruik(p, "zij_handvlam"), "the fire bolt is shot");

		// The bolt needs time to travel, so the lit state is checked 8 ticks after the shot.
		helper.runAfterDelay(8, () -> helper.assertTrue(
				helper.getBlockState(new BlockPos(5, 2, 3)).getValue(CampfireBlock.LIT),
				"the fire bolt lights the campfire"));

		// Na negen seconden is de zuil vanzelf verkruimeld.
		helper.runAfterDelay(180, () -> {
			// 180 ticks at 20 ticks per second is 9 seconds; by then every pillar block in the
			// scanned slice must be gone.
			int over = 0;
			for (int dz = 2; dz <= 6; dz++) {
				for (int y = 2; y <= 6; y++) {
					over += helper.getBlockState(new BlockPos(3, y, dz)).is(E2ZijFeature.AARDZUIL.get()) ? 1 : 0;
				}
			}
			helper.assertTrue(over == 0, "the pillar crumbled by itself (" + over + " left)");
			ruim(helper, p);
			helper.succeed();
		});
	}

	/**
	 * True when the power with this exact id is among the powers Krachten currently offers the
	 * player.
	 */
	private static boolean heeftKracht(ServerPlayer p, String id) {
		return Krachten.beschikbaar(p).stream().anyMatch(k -> k.id().equals(id));
	}

	// ---- Test 2: de vuurschicht spaart de guh en raakt de zombie, de aardzuil groeit door gras en als muur ----

	@GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
	public static void einde2ZijVuurschichtAarde(GameTestHelper helper) {
		vloer(helper);
		ServerLevel level = helper.getLevel();
		ServerPlayer p = speler(helper);
		// The player at z 0 faces +z along x 3, the guh stands in the line of fire at z 3 and the
		// zombie behind it at z 6.
		Vec3 voet = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 0)));
		p.snapTo(voet.x, voet.y, voet.z, 0, 0);
		ZijKrachten.zetDev(p, Einde2Ids.Element.VUUR, true);
		ZijKrachten.zetDev(p, Einde2Ids.Element.AARDE, true);

		Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.TRIGGERED);
		GuhEntity guh = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
		Vec3 zp = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 6)));
		zombie.snapTo(zp.x, zp.y, zp.z, 180, 0);
		zombie.setNoAi(true);
		// A helmet keeps a zombie from burning in daylight, so any health it loses must come from
		// the fire bolt.
		zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
		Vec3 gp = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 3)));
		guh.snapTo(gp.x, gp.y, gp.z, 180, 0);
		guh.setNoAi(true);
		level.addFreshEntity(zombie);
		level.addFreshEntity(guh);
		// Starting health is stored so the delayed checks can compare exact values.
		float guhLeven = guh.getHealth();
		float zombieLeven = zombie.getHealth();
		// vijand decides what the bolt may hit: the guh must not count as an enemy, the zombie
		// must.
		helper.assertTrue(!ZijKrachten.vijand(guh) && ZijKrachten.vijand(zombie),
				"a guh is never an enemy, a zombie is");

		// Eerst richten op de guh: het schot raakt hem niet.
		p.lookAt(EntityAnchorArgument.Anchor.EYES, guh.getBoundingBox().getCenter());
		helper.assertTrue(Krachten.gebruik(p, "zij_handvlam"), "the fire bolt is shot at the guh");
		// At tick 12 the first bolt must have ended its reach without touching the guh; schichten
		// counts bolts still in flight.
		helper.runAfterDelay(12, () -> {
			helper.assertTrue(guh.isAlive() && guh.getHealth() == guhLeven && !guh.isOnFire(),
					"the guh is not hurt and does not burn");
			helper.assertTrue(ZijKrachten.schichten() == 0, "the bolt is done after its reach");
			// De afkoeling vergeten voor het tweede schot.
			Krachten.vergeet(p.getUUID());
			// Krachten.vergeet clears the cooldown just before, so the second shot at the zombie's
			// eyes can be fired at once.
			p.lookAt(EntityAnchorArgument.Anchor.EYES, zombie.getEyePosition());
			helper.assertTrue(Krachten.gebruik(p, "zij_handvlam"), "the fire bolt is shot at the zombie");
		});
		helper.runAfterDelay(26, () -> {
			// At tick 26 the zombie has lost health while the guh still has its starting health
			// and is not burning.
			helper.assertTrue(zombie.getHealth() < zombieLeven,
					"the fire bolt hurts the zombie (" + zombie.getHealth() + " of " + zombieLeven + ")");
			helper.assertTrue(guh.getHealth() == guhLeven && !guh.isOnFire(), "the guh still is not hurt");

			// Aarde: de zuil groeit door het gras heen.
			zombie.discard();
			guh.discard();
			// Grass block below and short grass on (3,2,4), so the pillar has to grow through a
			// plant; the final check expects that plant to come back.
			helper.setBlock(new BlockPos(3, 1, 4), Blocks.GRASS_BLOCK.defaultBlockState());
			helper.setBlock(new BlockPos(3, 2, 4), Blocks.SHORT_GRASS.defaultBlockState());
			p.setShiftKeyDown(false);
			p.lookAt(EntityAnchorArgument.Anchor.EYES,
					Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 4))));
			helper.assertTrue(Krachten.gebruik(p, "zij_aardzuil"), "the rock pillar is used");
			ZijKrachten.zuilNu(p);
			int zuil = 0;
			for (int y = 2; y <= 6; y++) {
				zuil += helper.getBlockState(new BlockPos(3, y, 4)).is(E2ZijFeature.AARDZUIL.get()) ? 1 : 0;
			}
			// Four pillar blocks are expected in column (3,4) from y 2 to 6, even though the start
			// block held grass.
			helper.assertTrue(zuil == 4, "a pillar of 4 through the grass (found " + zuil + ")");

			// Met shift: een muur van 5 x 3, drie blokken verder.
			Krachten.vergeet(p.getUUID());
			// Sneaking while using the pillar builds a wall instead: from z 0 at pitch 10, 15
			// blocks (5 wide by 3 high) are expected in the row z 3.
			p.snapTo(voet.x, voet.y, voet.z, 0, 10);
			p.setShiftKeyDown(true);
			helper.assertTrue(Krachten.gebruik(p, "zij_aardzuil"), "the rock wall is used");
			ZijKrachten.zuilNu(p);
			p.setShiftKeyDown(false);
			int muur = 0;
			for (int x = 0; x < 7; x++) {
				for (int y = 2; y <= 6; y++) {
					muur += helper.getBlockState(new BlockPos(x, y, 3)).is(E2ZijFeature.AARDZUIL.get()) ? 1 : 0;
				}
			}
			helper.assertTrue(muur == 15, "a wall of 5 x 3 three ahead (found " + muur + ")");
		});

		// Na 11,3 seconden is alle steen weer weg en staat het gras terug.
		helper.runAfterDelay(226, () -> {
			// 226 ticks is about 11.3 seconds; the whole floor box is scanned, so both the pillar
			// and the wall must have crumbled.
			int over = 0;
			for (int x = 0; x < 7; x++) {
				for (int z = 0; z < 8; z++) {
					for (int y = 2; y <= 6; y++) {
						over += helper.getBlockState(new BlockPos(x, y, z)).is(E2ZijFeature.AARDZUIL.get()) ? 1 : 0;
					}
				}
			}
			helper.assertTrue(over == 0, "no rock is left behind (" + over + " blocks)");
			helper.assertTrue(helper.getBlockState(new BlockPos(3, 2, 4)).is(Blocks.SHORT_GRASS),
					"the grass the pillar grew through is back");
			ruim(helper, p);
			helper.succeed();
		});
	}

	// ---- helpers voor de NPC-tests ----

	private static GuhNpcEntity npc(GameTestHelper helper, GuhNpcEntity.Kind kind, String plek, int x) {
		// The spot string is written into roleData under guhs_plek; the tests rely on the role
		// returned by NpcRollen.van following that spot. Every NPC stands at y 2, z 5, at the
		// given x.
		GuhNpcEntity npc = ModEntities.GUH_NPC.get()
				.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
		npc.setKind(kind);
		npc.roleData.putString("guhs_plek", plek);
		Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(x, 2, 5)));
		npc.snapTo(pos.x, pos.y, pos.z, 0, 0);
		helper.getLevel().addFreshEntity(npc);
		return npc;
	}

	// ---- Test 3: de lijnen van Omashguh en de kok, de ring, en de maat van Kyoshi ----

	@GuhTest(template = EMPTY, batch = BATCH)
	public static void einde2ZijLijnen(GameTestHelper helper) {
		vloer(helper);
		// Two players show that line progress is kept per player: b must stay at step 0 whatever a
		// does.
		ServerPlayer a = speler(helper);
		ServerPlayer b = speler(helper);
		try {
			// King's Guh: zonder Aarde begint de lijn niet.
			GuhNpcEntity bumi = npc(helper, GuhNpcEntity.Kind.BUMI_GUH, "omashguh/bumi", 1);
			NpcRole rol = NpcRollen.van(bumi);
			helper.assertTrue(rol instanceof Omashguh.Rol, "the king's spot has the role of Omashguh");
			rol.talk(bumi, a);
			// Talking without earth leaves the line at step 0 and not begun.
			helper.assertTrue(ZijLijnen.OMASH.stap(a) == 0 && !ZijLijnen.OMASH.begonnen(a),
					"no earth: the line does not begin");

			ZijKrachten.zetDev(a, Einde2Ids.Element.AARDE, true);
			rol.talk(bumi, a);
			rol.antwoord(bumi, a, 1);
			helper.assertTrue(ZijLijnen.OMASH.stap(a) == 1 && ZijLijnen.OMASH.stap(b) == 0
							&& !ZijLijnen.OMASH.begonnen(b),
					"with earth: trial one for a, nothing for b");

			// Mika/Kok: zonder ingrediënten wacht hij; met de ingrediënten gaan ze in de pot.
			GuhNpcEntity kok = npc(helper, GuhNpcEntity.Kind.MIKA_KOK, "mika_vesting/kok", 3);
			GuhNpcEntity kapitein = npc(helper, GuhNpcEntity.Kind.VESTINGKAPITEIN_MIKA,
					"mika_vesting/kapitein", 5);
			// zetTot puts player a straight onto step 1 of the cook's line.
			E2VerhaalDev.zetTot(a, "mika_kok", 1);
			NpcRollen.van(kok).talk(kok, a);
			helper.assertTrue(ZijLijnen.KOK.stap(a) == 1, "without the ingredients the cook waits");

			// Each row holds an item name at index 0 and a count at index 1, so a receives exactly
			// what the cook asks for.
			for (Object[] r : MikaKok.INGREDIENTEN) {
				a.getInventory().add(new ItemStack(MikaKok.item((String) r[0]), (int) r[1]));
			}
			NpcRollen.van(kok).talk(kok, a);
			// After the second talk the line is at step 2, and nodig reports zero held for every
			// ingredient, because the items were taken from the inventory.
			helper.assertTrue(ZijLijnen.KOK.stap(a) == 2 && MikaKok.nodig(a).stream().allMatch(n -> n.heb() == 0),
					"the ingredients go into the pot");

			// De kapitein: alleen het eerste antwoord zet de lijn verder.
			NpcRollen.van(kapitein).antwoord(kapitein, a, 2);
			NpcRollen.van(kapitein).antwoord(kapitein, a, 3);
			helper.assertTrue(ZijLijnen.KOK.stap(a) == 2,
					"a crooked hat and a polite question do not distract him");
			NpcRollen.van(kapitein).antwoord(kapitein, b, 1);
			helper.assertTrue(ZijLijnen.KOK.stap(b) == 0,
					"b is not on that step: nothing happens for b");
			NpcRollen.van(kapitein).antwoord(kapitein, a, 1);
			helper.assertTrue(ZijLijnen.KOK.stap(a) == 3, "a ship without a captain does");

			// De ring volgt de plekken: vesting 0–3, tempel 0–1.
			Zicht.alleenBij(kok, "x", 0, 0);
			Zicht.voorIedereen(kok);
			MikaKok.zicht(kok, "mika_vesting/kok");
			// The ring marker is stored as "line:from-to", here the cook's line for steps 0 to 3.
			helper.assertTrue(kok.getPersistentData().getStringOr("guhs_ring_bij", "").equals("mika_kok:0-3"),
					"the vesting cook: steps 0-3");
			Luchttempel.zicht(bumi, "westelijke_luchttempel/kudde_2");
			helper.assertTrue(bumi.getPersistentData().getStringOr("guhs_ring_bij", "")
					.equals("westelijke_luchttempel:0-1"), "the strays: steps 0-1");

			// Kyoshi: een roep elke twee tellen; 90 bpm.
			double tel = KyoshiDorp.ticksPerBeat();
			helper.assertTrue(Math.abs(tel - 40.0 / 3.0) < 1e-6
							&& Math.abs(KyoshiDorp.tijdVan(1) - KyoshiDorp.tijdVan(0) - 2 * tel) <= 1,
					"a call every two beats");

			// The NPCs are discarded here because ruim only removes players.
			for (Entity e : List.of(bumi, kok, kapitein)) {
				e.discard();
			}
		} finally {
			ruim(helper, a, b);
		}
		helper.succeed();
	}

	// ---- Test 4: de ringen van de race, de handel van de dag, de boeken en de titels ----

	@GuhTest(template = EMPTY, batch = BATCH)
	public static void einde2ZijRaceHandelBoeken(GameTestHelper helper) {
		ServerPlayer p = speler(helper);
		try {
			// De ring: door het vlak en binnen de straal, beide kanten op.
			Vec3 m = new Vec3(10, 50, 10);
			// Ring centre (10,50,10), normal along x, radius 5. This step crosses x 10 at about
			// (10,50.5,11.5), roughly 1.58 from the centre, so it counts.
			helper.assertTrue(Ringenrace.door(new Vec3(9, 50, 11), new Vec3(11, 51, 12),
					m, Direction.Axis.X, 5), "crossing x within the ring");
			helper.assertTrue(Ringenrace.door(new Vec3(11, 50, 10), new Vec3(9, 50, 10),
					m, Direction.Axis.X, 5), "the other way round too");
			// This step crosses the plane at z 20, 10 from the centre, which lies outside radius
			// 5.
			helper.assertTrue(!Ringenrace.door(new Vec3(9, 50, 20), new Vec3(11, 50, 20),
					m, Direction.Axis.X, 5), "outside the ring: no");
			// The step ends at x 9.5, so it never reaches the plane x 10.
			helper.assertTrue(!Ringenrace.door(new Vec3(8, 50, 10), new Vec3(9.5, 50, 10),
					m, Direction.Axis.X, 5), "not through the plane: no");
			// With normal along z the step crosses z 10 at (10,51,10), 1 from the centre.
			helper.assertTrue(Ringenrace.door(new Vec3(10, 50, 9), new Vec3(10, 52, 11),
					m, Direction.Axis.Z, 5), "a ring across z");

			// De handel: vast per dag, en elke ruil noemt echte items.
			List<Leegtehaven.Ruil> vandaag = Leegtehaven.aanbod(42, 7);
			Set<Leegtehaven.Ruil> anders = new HashSet<>(vandaag);
			// The same arguments must give the same list, with three offers; the set size of 3
			// shows no offer repeats.
			helper.assertTrue(vandaag.equals(Leegtehaven.aanbod(42, 7)) && vandaag.size() == 3
							&& anders.size() == 3, "a stall of the day");
			// Every trade in the pool must resolve its given and received item names; the second
			// given item is optional and is checked only when present.
			for (Leegtehaven.Ruil r : Leegtehaven.POOL) {
				helper.assertTrue(Leegtehaven.item(r.geef()) != null
						&& Leegtehaven.item(r.krijg()) != null
						&& (r.geef2() == null || Leegtehaven.item(r.geef2()) != null),
						"every trade names real items: " + r);
			}
			boolean wisselt = false;
			// Days 43 to 52 are tried, stopping at the first day whose offers differ from day
			// 42's.
			for (long dag = 43; dag < 53 && !wisselt; dag++) {
				wisselt = !Leegtehaven.aanbod(dag, 7).equals(vandaag);
			}
			helper.assertTrue(wisselt, "the offers change from day to day");

			// De boeken: de zes, in volgorde, daarna een oudere Guhboek, nooit de geheime.
			for (ZijBoeken.Boek b : ZijBoeken.Boek.values()) {
				// Each call to volgende hands out the next unowned side book in enum order, and
				// heeft must confirm the player now owns that book.
				ItemStack stapel = ZijBoeken.volgende(p);
				helper.assertTrue(ZijBoeken.heeft(p, b) && stapel.getCustomName() != null,
						"book " + b.id);
			}
			// Once the side books run out, ten more calls must each give an older Guhboek, none of
			// them marked secret.
			for (int i = 0; i < 10; i++) {
				Guhboek g = Guhboek.of(ZijBoeken.volgende(p));
				helper.assertTrue(g != null && !g.secret(),
						"after the six: an older Guhboek, never the secret one");
			}

			// De titels bestaan, en de race-titel komt pas bij een snelle tijd.
			Titels.Titel race = Titels.van("ringenracer");
			Titels.Titel vesting = Titels.van("vestingbevrijder");
			helper.assertTrue(race != null && vesting != null
					&& !race.behaald().test(p) && !vesting.behaald().test(p),
					"two titles, not earned yet");
			// The race best is stored in the saved data: 920 must not earn the title and 880 must,
			// so the limit lies between the two.
			GuhQuests.saved(p).putInt("guhs_einde2_zij_race_beste", 920);
			helper.assertTrue(!race.behaald().test(p), "a slow run: no title");
			GuhQuests.saved(p).putInt("guhs_einde2_zij_race_beste", 880);
			helper.assertTrue(race.behaald().test(p), "under par: Ring Racer");
		} finally {
			// The race-best and book keys are removed on top of what ruim clears, because this
			// test writes to them directly.
			GuhQuests.saved(p).remove("guhs_einde2_zij_race_beste");
			GuhQuests.saved(p).remove("guhs_einde2_zij_boeken");
			ruim(helper, p);
		}
		helper.succeed();
	}
}
