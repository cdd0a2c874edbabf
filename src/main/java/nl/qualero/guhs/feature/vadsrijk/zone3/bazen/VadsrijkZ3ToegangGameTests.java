/*
 * Gametests for how players reach the zone-3 bosses: the arena layout, the per-player fight order
 * kept by Z3Toegang, the Hartpoort hint and the Vahoegnir dev teleport. The helpers build each
 * scene: speler makes a mock player at full vads, vloer forces chunks and lays a stone floor, and
 * zet spawns a boss centred on a block. Z3Toegang keeps its state per player across tests, so each
 * test clears it with vergeet before and after use. The Hart test swaps the global HART_VERHAAL
 * predicate and restores it in a finally block. The Vahoegnir test forces chunks around the nest
 * and releases them again at the end.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Brokkel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf.Taleggio;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de toegang tot de zone-3-bazen: de indeling van de arenas,
 * de volgorde van de gevechten, de Hartpoort-hint en de dev-tp naar Vahoegnir.
 */
public class VadsrijkZ3ToegangGameTests {
    private static final String BATCH = "vadsrijk_z3_toegang";

    /**
     * Builds a mock player at waar in creative or survival mode. It fills the player's vads to the
     * maximum, so every test starts from a full, unhurt player.
     */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(creatief ? GameType.CREATIVE : GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /**
     * Forces every chunk within r plus an 8-block margin of c, then lays stone one block below c.
     * For example, with c.x = 100 and r = 30, chunk x runs from (100 - 38) >> 4 = 3 to (138) >> 4
     * = 8. Flag 2 sends the change to clients without updating neighbouring blocks.
     */
    private static void vloer(ServerLevel sl, BlockPos c, int r) {
        for (int cx = (c.getX() - r - 8) >> 4; cx <= (c.getX() + r + 8) >> 4; cx++) {
            for (int cz = (c.getZ() - r - 8) >> 4; cz <= (c.getZ() + r + 8) >> 4; cz++) {
                sl.setChunkForced(cx, cz, true);
            }
        }
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                sl.setBlock(c.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 2);
            }
        }
    }

    /**
     * Creates the boss through COMMAND spawn reason and centres it on block c. It passes level lv
     * to stelIn before addFreshEntity, so the boss is configured before it enters the world.
     */
    private static <T extends Z3Baas> T zet(ServerLevel sl, net.minecraft.world.entity.EntityType<T> t, BlockPos c, int lv) {
        T b = t.create(sl, EntitySpawnReason.COMMAND);
        b.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0, 0);
        b.stelIn(lv, null, false, java.util.Set.of());
        sl.addFreshEntity(b);
        return b;
    }

    // ---- de 9 arenas overlappen niet ----

    @GuhTest(template = "empty", batch = "vadsrijk_z3_toegang_indeling", timeoutTicks = 40)
    public static void arenasDelenGeenRuimte(GameTestHelper helper) {
        // Copied into a list so that pairs can be addressed by index.
        var l = new java.util.ArrayList<>(Z3BazenRegistry.ARENAS.values());
        helper.assertTrue(l.size() == 9, "9 zone-3 arenas (" + l.size() + ")");
        for (int i = 0; i < l.size(); i++) {
            // Starting j at i + 1 checks each unordered pair of arenas exactly once.
            for (int j = i + 1; j < l.size(); j++) {
                helper.assertTrue(!l.get(i).overlapt(l.get(j)),
                        l.get(i).id() + " and " + l.get(j).id() + " overlap");
            }
            // de kern kent precies dezelfde ruimte
            Arena a = l.get(i);
            // The arena from the zone-3 registry must equal the one that kern Arenas returns for
            // the same id.
            helper.assertTrue(a.equals(nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.van(a.id())),
                    "kern has the laid-out arena " + a.id());
            net.minecraft.core.BlockPos c = a.centrum();
            for (Arena o : l) {
                // The comparison with (o == a) checks both directions at once. The centre must lie
                // inside its own arena and inside no other arena.
                helper.assertTrue(o.binnen(c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5) == (o == a),
                        a.id() + "'s floor lies in " + o.id());
            }
        }
        // het wrak hoort bij Roqueforts arena
        Arena roq = Z3BazenRegistry.ARENAS.get("z3bazen:roquefort");
        // The 0.1 height lifts the probe point just above the wreck block, within Roquefort's
        // arena.
        BlockPos wak = Z3BazenPlekken.ROQUEFORT_WRAK;
        helper.assertTrue(roq.binnen(wak.getX() + 0.5, wak.getY() + 0.1, wak.getZ() + 0.5),
                "the wreck is in Roquefort's arena");

        // in 't klein: drie eilanden te dicht op elkaar, één ervan hoger
        net.minecraft.core.BlockPos o = net.minecraft.core.BlockPos.ZERO;
        // Three test arenas of radius 15: b sits 20 blocks along x and 15 blocks higher, and c
        // sits 24 blocks along z. Both neighbours are closer than two radii (30), so indeel must
        // resolve two conflicts.
        var a = new Arena("t:a", o, 15, o, 1, o, "x").met(15, 6, 14);
        var b = new Arena("t:b", o.offset(20, 15, 0), 15, o, 1, o, "x").met(15, 6, 14);
        var c = new Arena("t:c", o.offset(0, 0, 24), 15, o, 1, o, "x").met(15, 6, 14);
        var r = Z3BazenPlekken.indeel(java.util.List.of(a, b, c));
        for (int i = 0; i < r.size(); i++) {
            for (int j = i + 1; j < r.size(); j++) {
                helper.assertTrue(!r.get(i).overlapt(r.get(j)), "laid out: " + r.get(i) + " / " + r.get(j));
            }
        }
        // Index 1 is the raised arena b, which must keep radius 15 and be separated by its lower
        // bound. The flat neighbour c must shrink below 15 but stay at radius 8 or more.
        helper.assertTrue(r.get(1).straal() == 15 && r.get(1).onder() <= 8,
                "the stacked arena keeps its radius, splits by height (" + r.get(1) + ")");
        helper.assertTrue(r.get(2).straal() < 15 && r.get(2).straal() >= 8,
                "the one-floor neighbour shrinks (" + r.get(2) + ")");
        helper.succeed();
    }

    // ---- je bazen, in je eigen volgorde ----

    @GuhTest(template = "empty", batch = "vadsrijk_z3_toegang_intro", timeoutTicks = 100)
    public static void introAlleenVoorJouwGevecht(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        net.minecraft.core.BlockPos c = helper.absolutePos(new net.minecraft.core.BlockPos(1, 1, 1));
        // A radius of 30 covers both bosses, which stand 20 blocks apart, and the player between
        // them.
        vloer(sl, c, 30);
        Taleggio t = zet(sl, Z3BazenRegistry.TALEGGIO.get(), c, 38);
        Brokkel b = zet(sl, Z3BazenRegistry.BROKKEL.get(), c.offset(20, 0, 0), 39);
        // The player stands 10 blocks east of Taleggio, halfway to Brokkel, in survival so that
        // the fight order applies.
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(10, 0, 0), false);
        // beide bazen zien alleen deze speler
        java.util.function.Predicate<ServerPlayer> alleenP = q -> q == p;
        t.testFilter = alleenP;
        b.testFilter = alleenP;
        // The 400-tick status outlasts the 100-tick timeout, so it stays on both bosses for the
        // whole test.
        nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(t,
                nl.qualero.guhs.feature.vadsrijk.kern.Status.VERDOOFD, 400, 1.0, null);
        nl.qualero.guhs.feature.vadsrijk.kern.Statussen.geef(b,
                nl.qualero.guhs.feature.vadsrijk.kern.Status.VERDOOFD, 400, 1.0, null);

        // Clears any access state left for this player before the first check.
        Z3Toegang.vergeet(p);
        helper.assertTrue(t.magIntro(p) && b.magIntro(p), "nobody fights yet: both may greet");
        Z3Toegang.start(p, t);
        helper.assertTrue(Z3Toegang.actief(p) == t,
                "the player is in Taleggio's fight");
        helper.assertTrue(!b.magIntro(p), "Brokkel may NOT play his intro mid-fight with Taleggio");
        helper.assertTrue(!b.zDoetMee(p) && !b.strijders().contains(p),
                "Brokkel does not target the player");
        helper.assertTrue(t.zDoetMee(p) && t.magIntro(p), "Taleggio still fights the player");
        // de speler raakt Brokkel niet
        double v = b.vads();
        // Brokkel's vads must stay unchanged after 300 damage from the player, because the player
        // is committed to Taleggio's fight.
        b.krijgSchade(300, p);
        helper.assertTrue(b.vads() == v, "the player can't hit Brokkel meanwhile");
        // Taleggio verdwijnt: geen actief gevecht meer
        t.discard();
        helper.assertTrue(Z3Toegang.actief(p) == null,
                "Taleggio gone: no active fight");
        // Brokkel in zijn eigen arena: hij wacht tot Taleggio verslagen is
        b.arenaId = "z3bazen:brokkel";
        Arena ta = Arenas.van("z3bazen:taleggio");
        // This assertion runs only when Taleggio's arena is unknown or its centre chunk is not
        // loaded.
        if (ta == null || !sl.isLoaded(ta.centrum())) {
            helper.assertTrue(!b.magIntro(p) && !b.zDoetMee(p),
                    "Brokkel stays asleep until Taleggio is beaten (survival)");
        }
        // Records the defeat at the current game time, after which Brokkel must both greet and
        // fight the player.
        Z3Toegang.verslagen(p, "z3bazen:taleggio", sl.getGameTime());
        helper.assertTrue(b.magIntro(p) && b.zDoetMee(p), "Taleggio beaten in this run: Brokkel wakes");
        // creatief slaat de volgorde over
        Z3Toegang.vergeet(p);
        p.setGameMode(GameType.CREATIVE);
        helper.assertTrue(b.magIntro(p), "creative skips the order");
        p.setGameMode(GameType.SURVIVAL);
        // Releasing Roquefort must also release Brokkel, as both checks in the assertion require.
        Z3Toegang.geefVrij(p, "z3bazen:roquefort");
        helper.assertTrue(Z3Toegang.vrijgegeven(p, "z3bazen:roquefort")
                && b.magIntro(p), "the dev tp/spawn opens the whole order");
        b.discard();
        Z3Toegang.vergeet(p);
        helper.succeed();
    }

    // ---- de Hartpoort-hint en de dev-spawnvolgorde ----

    @GuhTest(template = "empty", batch = "vadsrijk_z3_toegang_hart", timeoutTicks = 40)
    public static void hartPoortHintEnSpawnVolgorde(GameTestHelper helper) {
        BlockPos g = Z3BazenPlekken.HART_INGANG;
        // The player stands 2 blocks east and 1 block south of the gate, which is inside the
        // hint's reach.
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(g).add(2, 0, 1), false);
        // de hint zonder en met het verhaal; het oude verhaal komt daarna terug
        java.util.function.Predicate<ServerPlayer> oud = Z3BazenApi.HART_VERHAAL;
        try {
            // Clears the hint's cooldown so that the first call below can show it.
            Z3Kerkers.vergeetHartHint(p);
            Z3BazenApi.HART_VERHAAL = q -> false;
        helper.assertTrue(Z3Kerkers.hartPoort(p),
                "at the gate without the story: the hint shows");
        // A second call straight after the first must return false while the cooldown runs.
        helper.assertTrue(!Z3Kerkers.hartPoort(p),
                "not again right away (5 min)");
        Z3Kerkers.vergeetHartHint(p);
            Z3BazenApi.HART_VERHAAL = q -> true;
        helper.assertTrue(Z3Kerkers.hartPoort(p),
                "with the story: the route hint still shows");
        Z3Kerkers.vergeetHartHint(p);
        // The player moves 30 blocks east of the gate and must be out of the hint's range.
        p.snapTo(g.getX() + 30.5, g.getY(), g.getZ() + 0.5);
        helper.assertTrue(!Z3Kerkers.hartPoort(p),
                "away from the gate: nothing");
        } finally {
        Z3BazenApi.HART_VERHAAL = oud;
        }
        // elke arena in de Hart-volgorde is geregistreerd
        for (String id : Z3Toegang.VOLGORDE.get("hart")) {
            helper.assertTrue(Arenas.van(id) != null
                    && Z3BazenRegistry.ARENAS.containsKey(id), "arena " + id + " registered");
        }
        Z3Toegang.vergeet(p);
        // een nieuwe speler: de Nestwachter wacht op de Wortelwurger, zolang diens arena niet geladen is
        nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena wurger =
                nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.van("z3bazen:wortelwurger");
        // The waiting check runs only while the Wortelwurger arena's centre chunk is not loaded.
        if (!helper.getLevel().isLoaded(wurger.centrum())) {
            helper.assertTrue(!Z3Toegang
                    .vrijgegeven(p, "z3bazen:nestwachter"), "fresh player: the Nestwachter waits for the Wortelwurger");
        }
        // Releasing Bleu must also release the Nestwachter.
        Z3Toegang.geefVrij(p, "z3bazen:bleu");
        helper.assertTrue(Z3Toegang.vrijgegeven(p, "z3bazen:nestwachter")
                && Z3Toegang.vrijgegeven(p, "z3bazen:bleu"),
                "spawn bleu opens Nestwachter + Bleu");
        helper.assertTrue(Z3BazenRegistry.BAZEN_DEV.containsAll(java.util.List.of(
                "wortelwurger", "nestwachter", "bleu", "vahoegnir")), "spawn knows the Hart bosses");
        Z3Toegang.vergeet(p);
        helper.succeed();
    }

    // ---- Vahoegnir: dev-tp, terugkeer naar het nest en reset ----

    @GuhTest(template = "empty", batch = "vadsrijk_z3_toegang_vahoegnir", timeoutTicks = 400)
    public static void vahoegnirDevTpTerugEnReset(GameTestHelper helper) {
        ServerLevel thuis = helper.getLevel();
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(helper.absolutePos(new net.minecraft.core.BlockPos(1, 1, 1))), true);
        net.minecraft.server.level.ServerLevel vr =
                nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.level(thuis.getServer());
        // Without the Vadsrijk level, a Vahoegnir is spawned in the test level. The test then
        // checks that alleVahoegnirs finds it and that resetVahoegnir reports at least one removal
        // and removes it.
        if (vr == null) {
            // geen Vadsrijk-wereld in deze testserver: alleen de opruim-route testen
            net.minecraft.core.BlockPos c = helper.absolutePos(new net.minecraft.core.BlockPos(1, 1, 1));
            vloer(thuis, c, 6);
            Vahoegnir v = zet(thuis, Z3BazenRegistry.VAHOEGNIR.get(), c, 50);
            helper.assertTrue(Z3BazenApi.alleVahoegnirs(thuis).contains(v), "the orphan is found");
            helper.assertTrue(Z3BazenApi.resetVahoegnir(thuis) >= 1 && v.isRemoved(), "reset removes it");
            helper.succeed();
            return;
        }
        BlockPos nest = Z3BazenPlekken.NEST_CENTRUM;
        // laad de chunks rond het nest
        for (int cx = (nest.getX() >> 4) - 2; cx <= (nest.getX() >> 4) + 2; cx++) {
            for (int cz = (nest.getZ() >> 4) - 2; cz <= (nest.getZ() >> 4) + 2; cz++) {
                vr.setChunkForced(cx, cz, true);
            }
        }
        // Removes any earlier Vahoegnir, so the later counts start from zero.
        Z3BazenApi.resetVahoegnir(vr); // schoon nest

        String s1 = Z3BazenApi.devVahoegnir(p, true);
        helper.assertTrue(s1.contains("herinnering") || s1.startsWith("Vahoegnir landt"), "he is called: " + s1);
        // A distSqr below 4 puts the player within 2 blocks of NEST_DEUR.
        helper.assertTrue(p.level() == vr && p.blockPosition().distSqr(
                Z3BazenPlekken.NEST_DEUR) < 4,
                "the player stands at the nest edge");
        // After 40 ticks exactly one Vahoegnir must exist, within 22 blocks of the nest centre
        // horizontally and 20 blocks vertically.
        helper.runAfterDelay(40, () -> {
            java.util.List<Vahoegnir> l = Z3BazenApi.alleVahoegnirs(vr);
            helper.assertTrue(l.size() == 1, "one Vahoegnir landed (" + l.size() + ")");
            Vahoegnir v = l.get(0);
            double dx = v.getX() - nest.getX();
            double dz = v.getZ() - nest.getZ();
            helper.assertTrue(dx * dx + dz * dz < 22 * 22 && Math.abs(v.getY() - nest.getY()) < 20,
                    "he is in the nest arena (" + v.blockPosition() + ")");
            // een tweede aanroep brengt de speler naar hem, zonder tweede baas
            p.snapTo(p.getX() + 300, p.getY(), p.getZ());
            String s2 = Z3BazenApi.devVahoegnir(p, false);
            helper.assertTrue(s2.startsWith("Hij is er al") && s2.contains("Vahoegnir @"),
                    "a second call says where he is: " + s2);
            helper.assertTrue(p.blockPosition().distSqr(
                    Z3BazenPlekken.NEST_DEUR) < 4,
                    "... and takes the player to him");
            helper.assertTrue(Z3BazenApi.alleVahoegnirs(vr).size() == 1, "still only one");
            // ver onder het nest gezet: hij hoort terug te keren
            v.snapTo(v.getX(), nest.getY() - 36, v.getZ());
            helper.runAfterDelay(30, () -> {
                helper.assertTrue(v.teruggezet >= 1
                        && Math.abs(v.getY() - nest.getY()) < 20,
                        "he is back at the nest (" + v.blockPosition() + ")");
                // The reset must remove exactly one boss and leave no boss registered for the nest
                // arena.
                helper.assertTrue(Z3BazenApi.resetVahoegnir(vr) == 1
                        && Z3BazenApi.alleVahoegnirs(vr).isEmpty(), "reset cleans him up");
                helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.baas(vr,
                        "z3bazen:vahoegnir") == null, "the nest is empty");
                // speler terug naar huis en de chunks rond het nest weer vrij
                p.teleportTo(thuis, p.getX(), 0, p.getZ(), java.util.Set.of(), 0, 0, true);
                for (int cx = (nest.getX() >> 4) - 2; cx <= (nest.getX() >> 4) + 2; cx++) {
                    for (int cz = (nest.getZ() >> 4) - 2; cz <= (nest.getZ() >> 4) + 2; cz++) {
                        vr.setChunkForced(cx, cz, false);
                    }
                }
                helper.succeed();
            });
        });
    }
}
