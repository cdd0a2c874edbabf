/*
 * Game tests for the cave runs. data checks the six entries in KerkerData.ALLE for room counts,
 * level order, geometry against the cave box and gate, and the boss definition's links. runEnReset
 * builds a small cave with testKerker, registers it in Kerkers.TEST, and steps GrotKerker.tick by
 * hand through the states BEZIG, BAAS, KLAAR and SLAAPT and back to BEZIG, using runWezens to
 * count live run creatures. lootPerClear checks a zone-1 clear's chest and the pity and ownership
 * rules for the pet and the Pluimguh colour. runEnReset and lootPerClear undo the static and
 * per-player state they touch in finally blocks.
 */
package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonRij;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkGrotKerkerGameTests {
    private static final String BATCH = "vadsrijk_grotkerker";

    /** De zes grotten uit de data, de levels, de poort in de grot. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void data(GameTestHelper helper) {
        // ALLE always holds six runs, but alle() includes the zone-6 run only when zone6Aanwezig
        // is true, giving 6 or 5.
        helper.assertTrue(KerkerData.ALLE.size() == 6, "six cave runs in the data");
        helper.assertTrue(Kerkers.alle().size() == (Kerkers.zone6Aanwezig() ? 6 : 5),
                "zone 6 only with u-z6wereld: " + Kerkers.alle().size());
        for (var k : KerkerData.ALLE) {
            // A zone-1 run has 2 rooms; a run from zone 2 on has 5.
            helper.assertTrue(k.kamers().size() == (k.zone() >= 2 ? 5 : 2), k.id()
                    + ": two pack rooms (1.10.3: from zone 2 on 4 + the elite's den)");
            // Levels must form the chain minLv ≤ maxLv ≤ eliteLv ≤ baasLv.
            helper.assertTrue(k.baasLv() >= k.eliteLv() && k.eliteLv() >= k.maxLv()
                    && k.maxLv() >= k.minLv(), k.id() + ": levels");
            for (var a : k.kamers()) {
                // Adding 0.5 tests the centre of each block rather than its corner.
                helper.assertTrue(k.bevat(a.x() + 0.5, a.y() + 0.5, a.z() + 0.5),
                        k.id() + ": room " + a.id() + " inside the cave box");
            }
            helper.assertTrue(k.bevat(k.baas().x() + 0.5, k.baas().y() + 0.5, k.baas().z() + 0.5),
                    k.id() + ": boss room inside the box");
            helper.assertTrue(k.achter(k.baas().x() + 0.5, k.baas().y() + 0.5, k.baas().z() + 0.5),
                    k.id() + ": the boss room is behind the gate");
            // Gate checks apply only to zones up to 6. Each poort entry is {x, bottom y, z, top
            // y}, so c[3] > c[1] requires the top above the bottom.
            if (k.zone() <= 6) {
                helper.assertTrue(k.poort().size() >= 3 && k.bord() != null,
                        k.id() + ": a gate");
                for (var c : k.poort()) {
                    helper.assertTrue(k.bevat(c[0] + 0.5, c[1] + 0.5, c[2] + 0.5)
                                    && c[3] > c[1], k.id() + ": gate column in the cave");
                    // Gate columns and pack rooms must count as in front of the gate; only the
                    // boss room is behind it.
                    helper.assertFalse(k.achter(c[0] + 0.5, c[1] + 0.5, c[2] + 0.5),
                            k.id() + ": the gate is not behind itself");
                }
                for (var a : k.kamers()) {
                    helper.assertFalse(k.achter(a.x() + 0.5, a.y() + 0.5, a.z() + 0.5),
                            k.id() + ": pack room " + a.id() + " is in front of the gate");
                }
            }
            var d = GrotBazen.def(k.id());
            helper.assertTrue(d != null && GrotBazen.TYPES.get(k.id()) != null
                    && GrotBazen.PAKKEN.get(k.id()) != null, k.id() + ": boss def, type, packs");
            // At least one attack must have minimum phase 2.
            helper.assertTrue(d.aanvallen().size() >= 3
                    && d.aanvallen().stream().anyMatch(a -> GrotBaas.minFase(a) == 2),
                    k.id() + ": 3+ attacks, a phase-2 signature");
            helper.assertTrue(Huisdieren.van(d.pet()) != null,
                    k.id() + ": its pet " + d.pet());
            helper.assertTrue(RijdierBuit.BRONNEN
                    .containsKey(d.mountBron()), k.id() + ": its mount source " + d.mountBron());
            // Looking the def up by its entity type must return the very same def object.
            helper.assertTrue(GrotBazen.van(GrotBazen.TYPES.get(k.id()).get()) == d,
                    k.id() + ": def by type");
        }
        helper.succeed();
    }

    /** Een grot in de lege bouwvlak: vloer eronder, lucht erin. */
    static KerkerData.Kerker testKerker(GameTestHelper helper) {
        // Clears a 15 by 15 area (offsets -1 to 13) with a stone floor at y -1 and five layers of
        // air at y 0 to 4, using update flag 2.
        var sl = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        for (int x = -1; x <= 13; x++) {
            for (int z = -1; z <= 13; z++) {
                sl.setBlock(o.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = 0; y < 5; y++) {
                    sl.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        int X = o.getX(), Y = o.getY(), Z = o.getZ();
        // The cave box runs from (X-1, Y-2, Z-1) to (X+13, Y+8, Z+13), enclosing the cleared area.
        // The pack rooms at Z+3 and the boss room at Z+10 lie on opposite sides of the
        // three-column gate line at Z+7.
        return new KerkerData.Kerker("zwamgrot", 1, X - 1, Y - 2, Z - 1,
                X + 13, Y + 8, Z + 13, 11, 13, 13, 14,
                List.of(new KerkerData.Kamer("kamer_1", X + 3, Y, Z + 3, 2),
                        new KerkerData.Kamer("kamer_2", X + 9, Y, Z + 3, 2)),
                new KerkerData.Kamer("baaskamer", X + 6, Y, Z + 10, 3),
                // de test-poort drie kolommen breed
                List.of(new int[]{X + 5, Y, Z + 7, Y + 4}, new int[]{X + 6, Y, Z + 7, Y + 4},
                        new int[]{X + 7, Y, Z + 7, Y + 4}),
                new BlockPos(X + 6, Y, Z + 7),
                List.of(new int[]{X + 6, Y, Z + 10, 3}));
    }

    /**
     * The box's max corner is widened by 1 so the last block row is included. Creatures that are
     * geplofd or removed drop out, so beaten creatures stop counting.
     */
    static List<VadsrijkMob> runWezens(ServerLevel sl, KerkerData.Kerker k) {
        return sl.getEntitiesOfClass(VadsrijkMob.class, new AABB(k.minX(), k.minY(), k.minZ(),
                k.maxX() + 1, k.maxY() + 1, k.maxZ() + 1),
                m -> m.entityTags().contains("guhs_grotkerker") && !m.geplofd() && !m.isRemoved());
    }

    /** De hele loop: spawnen, de poort, de baas, slapen, opnieuw. */
    @GuhTest(template = "empty", batch = BATCH + "_run", timeoutTicks = 200)
    public static void runEnReset(GameTestHelper helper) {
        var sl = helper.getLevel();
        var k = testKerker(helper);
        // The test cave is registered under its id before run() fetches its run state, and is
        // removed again in finally.
        Kerkers.TEST.put(k.id(), k);
        var r = GrotKerker.run(k.id());
        // Resetting first puts the run state in a known starting state. Removing the player's
        // grotkerker data makes the clear count start at 0, so clears == 1 later is exact.
        GrotKerker.reset(sl, k, r, null);
        var p = GuhMockPlayer.of(helper);
        Spelers.data(p).extra.remove("grotkerker");
        GrotKerker.TEST_KLAAR = true;
        DungeonRij.wisAlles();
        helper.runAfterDelay(5L, () -> {
            try {
            // --- toegang en binnenkomen: de run start, alles spawnt, de poort sluit ---
            DungeonRij.devToegang(p, k.id());
            GrotKerker.tick(sl, k, r);
            helper.assertTrue(r.staat == GrotKerker.Staat.BEZIG,
                    "the run started when a player stood in the cave: " + r.staat);
            int plan = r.plan.size();
            // A solo run plans 3 + 4 creatures plus the elite, which is 8.
            helper.assertTrue(plan == 8, "solo: 3 + 4 creatures + the elite, got " + plan);
            helper.assertTrue(runWezens(sl, k).size() == plan, "all spawned: "
                    + runWezens(sl, k).size() + "/" + plan);
            // Three more ticks must leave the creature count at 8, which shows that spawning
            // happens once per run.
            for (int i = 0; i < 3; i++) GrotKerker.tick(sl, k, r);
            helper.assertTrue(runWezens(sl, k).size() == plan,
                    "ticking again spawns no doubles: " + runWezens(sl, k).size());
            // The barrier is checked one block above the bottom of the middle gate column.
            helper.assertTrue(r.dicht && sl.getBlockState(new BlockPos(
                            k.poort().get(1)[0], k.poort().get(1)[1] + 1, k.poort().get(1)[2]))
                            .is(Blocks.BARRIER), "the gate shut");
            // --- een wezen met de tag van een oudere run wordt bij het laden geweigerd ---
            var oud = ((EntityType<VadsrijkMob>) (EntityType<?>) WezensRegistry.GLIMZWAM.get())
                    .create(sl, EntitySpawnReason.SPAWNER);
            oud.snapTo(k.kamers().get(0).x() + 0.5, k.kamers().get(0).y(),
                    k.kamers().get(0).z() + 0.5, 0, 0);
            oud.addTag("guhs_grotkerker");
            oud.addTag(GrotKerker.runTag(k, r.nonce - 1));
            sl.addLegacyChunkEntities(Stream.of(oud));
            helper.assertTrue(sl.getEntity(oud.getUUID()) == null,
                    "an old run's creature is refused on load");

            // --- de wezens ruimen vrij; daarna waakt de baas ---
            for (var m : runWezens(sl, k)) m.verslagen(p);
            helper.assertTrue(GrotKerker.alleGedaan(r),
                    "every planned creature counted as beaten: " + r.verslagen);
            GrotKerker.tick(sl, k, r);
            helper.assertTrue(r.staat == GrotKerker.Staat.BAAS,
                    "both rooms clear: the boss wakes: " + r.staat);
            helper.assertFalse(r.dicht, "the gate opened");
            helper.assertTrue(sl.getBlockState(new BlockPos(k.poort().get(1)[0],
                    k.poort().get(1)[1] + 1, k.poort().get(1)[2])).isAir(), "no barrier left");
            // The extra tick after fetching the boss checks that ticking in the BAAS state does
            // not spawn a second one.
            var b = GrotKerker.baas(sl, k, r);
            helper.assertTrue(b != null, "the boss is there");
            GrotKerker.tick(sl, k, r);
            helper.assertTrue(sl.getEntitiesOfClass(GrotBaas.class, new AABB(k.minX(), k.minY(),
                    k.minZ(), k.maxX() + 1, k.maxY() + 1, k.maxZ() + 1)).size() == 1,
                    "one boss, not two");
            // --- de baas valt: de run is klaar, de teller loopt ---
            b.bijdragen().schade(p.getUUID(), 500);
            b.verslagen(p);
            helper.assertTrue(r.staat == GrotKerker.Staat.KLAAR, "cleared: " + r.staat);
            helper.assertTrue(GrotKerker.clears(p, k.id()) == 1, "one clear counted");

            // --- de wacht is om: de grot slaapt; zonder nieuwe toegang start geen volgende run ---
            r.klaarOp -= GrotKerker.RESET_NA;
            GrotKerker.tick(sl, k, r);
            helper.assertTrue(r.staat == GrotKerker.Staat.SLAAPT,
                    "asleep again after 10 min: " + r.staat);
            helper.assertTrue(runWezens(sl, k).isEmpty(), "no run creature left");
            // The old nonce is kept so the next run can be shown to carry a new one.
            long oudNonce = r.nonce;
            GrotKerker.tick(sl, k, r);
            helper.assertTrue(r.staat == GrotKerker.Staat.SLAAPT,
                    "the cleared group's cave does not start a second run by itself");
            // --- pas als er weer toegang is, start de volgende run ---

            DungeonRij.wisAlles();
            DungeonRij.devToegang(p, k.id());
            GrotKerker.tick(sl, k, r);
            helper.assertTrue(r.staat == GrotKerker.Staat.BEZIG && r.nonce != oudNonce
                            && runWezens(sl, k).size() == plan, "the next run");
            helper.assertTrue(r.dicht, "the gate re-closed for the next run");
            // --- reset: de poort gaat open ---
            GrotKerker.reset(sl, k, r, null);
            helper.assertFalse(r.dicht, "reset opens the gate");
            helper.succeed();
            } finally {
            // This reset runs again even after a failure, so the gate never stays shut; the test
            // flag, queue, registered cave and player data are then undone.
            GrotKerker.reset(sl, k, r, null);
            GrotKerker.TEST_KLAAR = false;
            DungeonRij.wisAlles();
            Kerkers.TEST.remove(k.id());
            Spelers.data(p).extra.remove("grotkerker");
            }
        });
    }

    /** De kist per clear: brons, twee uitrustingsstukken, ore — en huisdier-pech / pluimguh-pech. */
    @GuhTest(template = "empty", batch = BATCH + "_buit")
    public static void lootPerClear(GameTestHelper helper) {
        // The pets, mounts and cave data are reset first so pity counters and ownership start
        // empty.
        var p = GuhMockPlayer.of(helper);
        Spelers.data(p).extra.remove("grotkerker");
        Huisdieren.reset(p);
        Rijdieren.reset(p);
        try {
      // --- de kist van clear #1 en #2, de loot van zone 1 ---

            for (int i = 0; i < 2; i++) {
                // Both passes, clear #1 and #2, must give the same result: 700 bronze and at least
                // 3 items, of which exactly 2 have a roll (gear); the rest is ore.
                var r = KerkerLoot.kist("zwamgrot", 14, p, false);
                helper.assertTrue(r.munten() == 700, "zone 1: 700 brons, got " + r.munten());
                // 2 uitrustingsstukken + ore elke clear
                helper.assertTrue(r.items().size() >= 3, "2 gear pieces + ore every clear, got "
                        + r.items().size());
                long stukken = r.items().stream()
                        .filter(s -> Rollen.van(s)
                                != null).count();
                helper.assertTrue(stukken == 2, "1101-balans: 2 gear pieces per clear, got "
                        + stukken);            // alleen de pool van zone 1

                // Each rolled item's type must be in the zone-1 pool; items without a roll are
                // skipped.
                for (ItemStack s : r.items()) {
                    var u = Rollen.van(s);
                    helper.assertTrue(u == null || ZonePools.ids(1).contains(u.type()),
                            "zone-1 pool only: " + (u == null ? "" : u.type()));
                }
            }

      // --- huisdier: pech verzamelt, bij genoeg pakt de worp, daarna nooit meer ---

            var d = GrotBazen.def("zwamgrot");
            // The pity counter is written straight into the grotkerker data at 25, so a single
            // rolPet is expected to grant the pet; a second call must return false once it is
            // owned.
            Spelers.data(p).extra("grotkerker")
                    .putInt("zwamgrot.petpech", 25);
            helper.assertTrue(KerkerLoot.rolPet(p, d) && Huisdieren.heeft(p, d.pet()),
                    "the pet after its pity");
            helper.assertFalse(KerkerLoot.rolPet(p, d), "never twice");

      // --- rijdier: geen grot-kleur zonder eigen Pluimguh; dan wél ---

            helper.assertFalse(RijdierBuit.rol(p,
                    d.mountBron()), "no cave colour without a Pluimguh");
            // The roll repeats until the GLIMZWAM colour is owned, capped at 20 tries. The
            // assertion then demands at most 16, so a run that took 17 to 20 tries or never
            // succeeded fails with its count shown.
            Rijdieren.geef(p, "pluimguh:honing");
            int pogingen = 0;
            while (!Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.GLIMZWAM) && pogingen < 20) {
                RijdierBuit.rol(p, d.mountBron());
                pogingen++;
            }
            helper.assertTrue(Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.GLIMZWAM) && pogingen <= 16,
                    "the cave Pluimguh within 16 tries: " + pogingen);
            // With the colour owned, the mount source returns false.
            helper.assertFalse(RijdierBuit.rol(p,
                    d.mountBron()), "owned: no more rolls");
            helper.succeed();
        } finally {
            // Pets, mounts and cave data are reset even when an assertion fails, so later tests on
            // the same mock player start clean.
            Huisdieren.reset(p);
            Rijdieren.reset(p);
            Spelers.data(p).extra.remove("grotkerker");
        }
    }
}
