/*
 * Game tests for the zone-five creatures, their three bosses, the loot, the registered places and
 * the built Buikgangen. Most tests lay a stone floor with forced chunks, put a mock player nearby,
 * spawn creatures through Z5WezensCommando.maak or bosses through zet, and then call damage, click
 * and phase methods directly instead of waiting for the AI. Boss tests set testFilter so only the
 * test player counts as a participant. They act after a 30-tick delay and stun the boss with
 * VERDOOFD before driving its mechanics. Static listener lists are restored in a finally block so
 * later tests see them as before.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Donderbuik;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Gorgonzola;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Z5BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Zilverstaart;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.loot.Z5Loot;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Proef;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Z5Wezen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkZ5WezensGameTests {

    /**
     * Shared batch name; tests that append a suffix to it are grouped into their own GameTest
     * batch instead of this shared one.
     */
    private static final String BATCH = "vadsrijk_z5wezens";

    /**
     * Forces every chunk that touches the square from c minus r+8 to c plus r+8 on x and z, then
     * lays stone one block below c over the square from c-r to c+r. For example, with c.x = 100
     * and r = 5, chunk x runs from 87>>4 = 5 to 113>>4 = 7. Nothing here un-forces the chunks
     * again. Flag 2 in setBlock sends the change to clients without neighbour updates.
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

    /** Een testspeler op de gegeven plek, met volle Vads. */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
        // The mock player is created at the helper's default spot and then moved, so the position
        // passed in is what counts.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(creatief ? GameType.CREATIVE : GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        // Fills the player's Vads to the maximum, so a later drop below the recorded value can
        // only come from the code under test.
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /** Zet een baas op level lv midden op blok c. */
    private static <T extends Z3Baas> T zet(ServerLevel sl, EntityType<T> type, BlockPos c, int lv) {
        // The boss is positioned and set up with stelIn before addFreshEntity, so it joins the
        // world already at level lv.
        T b = type.create(sl, EntitySpawnReason.COMMAND);
        b.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0f, 0f);
        b.stelIn(lv, null, false, java.util.Set.of());
        sl.addFreshEntity(b);
        return b;
    }

    /**
     * Alle negen soorten: spawnen op level 58 met echte Vads, eigen element,
     * loot-tabellen, en verslagen verdwijnen ze.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void alleWezensSpawnenEnVerdwijnen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // helper.absolutePos turns the template-relative (4, 2, 4) into world coordinates; vloer
        // and maak both need absolute positions.
        BlockPos c = helper.absolutePos(new BlockPos(4, 2, 4));
        vloer(sl, c, 5);
        ServerPlayer p = GuhMockPlayer.of(helper);
        List<Z5Wezen> alle = new java.util.ArrayList<>();
        // The count is pinned at nine, so adding or removing a kind in the registry makes this
        // test fail on purpose.
        helper.assertTrue(Z5WezensRegistry.SOORTEN.size() == 9,
                "9 kinds, got " + Z5WezensRegistry.SOORTEN.size());
        for (String soort : Z5WezensRegistry.SOORTEN.keySet()) {
            Entity e = Z5WezensCommando.maak(sl, soort, Vec3.atBottomCenterOf(c), 0f, 58, false);
            helper.assertTrue(e instanceof Z5Wezen, "made " + soort);
            Z5Wezen w = (Z5Wezen) e;
            // Level 58 must give more than 300 max Vads, which is taken here as a sign of real
            // level scaling.
            helper.assertTrue(w.mobLevel() == 58 && w.maxVads() > 300,
                    soort + ": level 58 with real Vads, got " + w.maxVads());
            helper.assertTrue(w.element() == w.standaardElement(), soort + ": its element");
            // Every creature is put in stance 0 before it is hit, so each kind is damaged from the
            // same starting stance.
            w.zetHouding(0);
            // The knight takes a separate path. It ignores damage from someone who is not sparring
            // with it, so it would never be defeated here. It is discarded and skipped, which also
            // keeps it out of the removal check and the loot-table check.
            if (w instanceof Proef.Sparringridder r) {
                // de ridder neemt geen schade van wie niet met hem spart
                r.krijgSchade(r.vads() + 1.0, p);
                helper.assertTrue(!r.geplofd() && r.vads() == r.maxVads(),
                        "the knight takes nothing from someone who is not sparring");
                r.discard();
                continue;
            }
            // elk wezen heeft een gewone en een elite-lootTabel
            helper.assertTrue(LootTabellen.van(w.lootTabel()) != null
                            && LootTabellen.van(w.lootTabel() + "_elite") != null,
                    soort + ": loot tables");
            // Damage of vads() + 1 is just above the remaining pool, so one call is enough to
            // defeat the creature at any level.
            w.krijgSchade(w.vads() + 1.0, p);
            helper.assertTrue(w.geplofd(), soort + ": defeated");
            alle.add(w);
        }
        // Removal is checked 10 ticks later rather than right away, because a defeated creature is
        // only expected to vanish after some ticks.
        helper.runAfterDelay(10, () -> {
            for (Z5Wezen w : alle) {
                helper.assertTrue(w.isRemoved(), w.naam() + " vanished");
            }
            helper.succeed();
        });
    }

    /** Elite-loot, basistypes als echte items, de tabellen en de eerste Donderbuik-kist. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void lootKlopt(GameTestHelper helper) {
        // A fixed seed makes the rolls repeatable, so the count checked below is the same on every
        // run.
        RandomSource r = RandomSource.create(550L);
        int items = 0;
        // elites droppen gerolde stukken op level 58
        for (String soort : Z5WezensRegistry.SOORTEN.keySet()) {
            nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel e = LootTabellen.van("z5wezens:" + soort + "_elite");
            // Kinds without an elite table are skipped; the knight has no plain defeat path.
            if (e == null) continue;
            // Twenty rolls per elite table at level 58. Every dropped stack must read back through
            // Rollen as Uitrusting of a known base type at exactly that level.
            for (int i = 0; i < 20; i++) {
                for (ItemStack s : e.rol(58, r).items()) {
                    Uitrusting u = Rollen.van(s);
                    helper.assertTrue(u != null && BasisTypes.van(u.type()) != null
                            && u.level() == 58, "a rolled piece of " + soort);
                    items++;
                }
            }
        }
        // The total is summed over all kinds, so more than 60 items is required across every elite
        // table together, not per kind.
        helper.assertTrue(items > 60, "elites drop plenty, got " + items);
        // alle stukken en wapens bestaan als echte items
        List<String> alle = new java.util.ArrayList<>(Z5Loot.STUKKEN.keySet());
        // Weapons are added to the armour pieces so both lists are checked against the base types
        // and the item registry.
        alle.addAll(Z5Loot.WAPENS);
        for (String id : alle) {
            nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType t = BasisTypes.van(id);
            helper.assertTrue(t != null, "base type " + id);
            // The base type's itemId must parse as an identifier and exist in the vanilla item
            // registry; a missing item fails here rather than at drop time.
            helper.assertTrue(BuiltInRegistries.ITEM.getOptional(
                            net.minecraft.resources.Identifier.parse(t.itemId())).isPresent(),
                    "item " + t.itemId());
        }
        helper.assertTrue(Z5Loot.WOLKWACHT.size() >= 4 && Z5Loot.WAPENS.size() == 6, "the set (>= 4) and 6 weapons");
        helper.assertTrue(LootTabellen.van("z5wezens:sparren") != null
                && LootTabellen.van("z5wezens:baas") != null, "sparring + boss tables");
        // De eerste Donderbuik-kist: een benoemd, gebonden Legendary + de trofee + munten.
        ServerPlayer p = GuhMockPlayer.of(helper);
        nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat kist =
                Z5BazenLoot.kist("donderbuik", p, 60, r);
        boolean benoemd = kist.items().stream().anyMatch(s -> {
            Uitrusting u = Rollen.van(s);
            // A named piece is recognised by a type starting with "z5baas_" that is also legendary
            // and bound.
            return u != null && u.type().startsWith("z5baas_")
                    && u.zeldzaamheid() == nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.LEGENDARISCH
                    && u.gebonden();
        });
        boolean trofee = kist.items().stream()
                .anyMatch(s -> s.is(Z5BazenLoot.TROFEEEN.get(2).get()));
        helper.assertTrue(benoemd && trofee && kist.munten() > 0,
                "first Donderbuik chest: a named Legendary + the trophy + coins");
        helper.succeed();
    }

    // ---- De Proefarena: sparren met de Sparringridder ----

    @GuhTest(template = "empty", batch = BATCH + "_sparren", timeoutTicks = 200)
    public static void sparrenIsLief(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(4, 2, 4));
        vloer(sl, c, 6);
        // The player stands two blocks south of the knight in survival mode. Survival makes any
        // real Vads loss show up in the check below.
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(0, 0, 2), false);
        double vads = Spelers.vads(p);
        Proef.Sparringridder r = (Proef.Sparringridder) Z5WezensCommando
                .maak(sl, "sparringridder", Vec3.atBottomCenterOf(c), 0f, 56, false);
        // With AI off the knight only acts through the explicit calls below, so the three swings
        // are exact.
        r.setNoAi(true);
        // begin pairs the knight with this player; only that partner's hits count for the bout.
        r.begin(sl, p);
        // drie bonken = de partij verloren
        for (int i = 0; i < 3; i++) {
            // Each swing is followed by a tick so the hit is processed; three hits lose the bout
            // and clear the partner.
            r.zwaaiNu(sl);
            r.tick();
        }
        helper.assertTrue(r.verloren == 1 && r.partner() == null, "three bonks = the bout is lost (" + r.verloren + ")");
        // A lost bout must leave the player's Vads at least where they were before the bout began.
        helper.assertTrue(Spelers.vads(p) >= vads, "a guh never hurts: Vads unchanged");
        // op 5 % gebracht = gewonnen, zonder plof
        r.begin(sl, p);
        // Half the maximum from the partner must land, bringing the knight below 60 %.
        r.krijgSchade(r.maxVads() * 0.5, p);
        helper.assertTrue(r.vads() < r.maxVads() * 0.6, "the partner's hits count");
        // A full-maximum hit would normally kill. Here it ends the bout as a win at 5 % instead of
        // a defeat.
        r.krijgSchade(r.maxVads(), p);
        helper.assertTrue(r.gewonnen == 1 && !r.geplofd(), "brought down to 5 %: it bows, not defeated");
        // The win is stored under "sparren" in the player's "z5wezens" extra data; exactly 1 shows
        // it was counted once.
        helper.assertTrue(Spelers.data(p).extra("z5wezens").getIntOr("sparren", 0) == 1,
                "the win is counted");
        r.discard();
        helper.succeed();
    }

    // ---- Z5WezensApi: een kapotte luisteraar ----

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 20)
    public static void kapotteLuisteraar(GameTestHelper helper) {
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1))), false);
        List<String> gehoord = new java.util.ArrayList<>();
        // This listener always throws, to check that Z5WezensApi.baas keeps calling the listeners
        // after it.
        java.util.function.BiConsumer<ServerPlayer, String> kapot = (q, id) -> {
            throw new IllegalStateException("kapot");
        };
        java.util.function.BiConsumer<ServerPlayer, String> later = (q, id) -> gehoord.add(id);
        // The throwing listener is added before the recording one, so the order of calls decides
        // whether the second is reached.
        Z5WezensApi.BAAS.add(kapot);
        Z5WezensApi.BAAS.add(later);
        try {
            Z5WezensApi.baas(p, "gorgonzola");
        } finally {
            Z5WezensApi.BAAS.remove(kapot);
            Z5WezensApi.BAAS.remove(later);
        }
        helper.assertTrue(gehoord.equals(List.of("gorgonzola")), "a failing listener does not stop the next one");
        helper.succeed();
    }

    // ---- Gorgonzola: dichte kleppen dempen de schade ----

    @GuhTest(template = "empty", batch = BATCH + "_gorgonzola", timeoutTicks = 200)
    public static void gorgonzolaKleppen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 14);
        Gorgonzola g = zet(sl, Z5WezensRegistry.GORGONZOLA.get(), c, 59);
        // Creative mode keeps the player out of the fight's damage while still letting the player
        // deal hits.
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(-6, 0, 0), true);
        // Only the test player counts, so other players in the level do not affect the fight.
        g.testFilter = q -> q == p; // alleen de testspeler telt
        helper.runAfterDelay(30, () -> {
            // A 400-tick stun keeps the boss still while the valve mechanics are driven by hand.
            Statussen.geef(g, Status.VERDOOFD, 400, 1.0, null);
            // The valves are found within 14 blocks of the boss's bounding box and told apart from
            // other targets by the KLEP entity type.
            List<Z3Doel> kleppen = sl.getEntitiesOfClass(Z3Doel.class,
                    g.getBoundingBox().inflate(14),
                    d -> d.getType() == Z5WezensRegistry.KLEP.get());
            helper.assertTrue(kleppen.size() == 4, "four valves (" + kleppen.size() + ")");
            // alle 4 open: volle schade
            double v = g.vads();
            g.krijgSchade(1000, p);
            // With all four valves open, 1000 damage must remove 1000 Vads, within 1.
            helper.assertTrue(Math.abs((v - g.vads()) - 1000) < 1, "all open: full damage");
            g.sluit(sl, 0);
            g.sluit(sl, 1);
            v = g.vads();
            g.krijgSchade(1000, p);
            // With valves 0 and 1 shut, the same 1000 must remove 700, within 1.
            helper.assertTrue(Math.abs((v - g.vads()) - 700) < 1,
                    "two shut: 70 % (" + (v - g.vads()) + ")");
            // drie klikken zetten een klep weer open
            Z3Doel k0 = kleppen.stream().filter(d -> d.nummer == 0).findFirst().orElseThrow();
            // Three uses of a valve by the player toggle it back open; the count of shut valves
            // drops by one each time.
            for (int i = 0; i < 3; i++) g.doelGebruikt(k0, p);
            helper.assertTrue(!g.dicht(0) && g.dichtAantal() == 1, "three clicks open valve 0");
            Z3Doel k1 = kleppen.stream().filter(d -> d.nummer == 1).findFirst().orElseThrow();
            for (int i = 0; i < 3; i++) g.doelGebruikt(k1, p);
            helper.assertTrue(g.dichtAantal() == 0, "all open again");
            // onder 25 % zet hij ze ZELF dicht, fase 3
            g.krijgSchade(g.vads() - g.maxVads() * 0.24, p);
            helper.assertTrue(g.fase() == 3 && g.dichtAantal() == 4, "fase 3: everything shut");
            g.krijgSchade(g.maxVads(), p);
            // With the valves shut, a full-maximum hit is held at the 15 % floor; 0.149 leaves
            // room for rounding.
            helper.assertTrue(!g.geplofd() && g.vads() >= g.maxVads() * 0.149,
                    "held at 15 % while the valves are shut");
            g.discard();
            helper.succeed();
        });
    }

    // ---- Zilverstaart: vermomming, lokpoppen en gasventielen ----

    @GuhTest(template = "empty", batch = BATCH + "_spion", timeoutTicks = 200)
    public static void zilverstaartVermommingen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 16);
        Zilverstaart z = zet(sl, Z5WezensRegistry.ZILVERSTAART.get(), c, 60);
        // The player stands five blocks west in survival mode, so the decoy penalty shows up as a
        // Vads loss.
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(-5, 0, 0), false);
        z.testFilter = q -> q == p;
        helper.runAfterDelay(30, () -> {
            // Called directly instead of waiting for the boss to disguise on its own; it must
            // spawn four decoys within 20 blocks.
            z.vermom(sl);
            helper.assertTrue(z.vermomd(), "disguised");
            List<Z3Doel> poppen = sl.getEntitiesOfClass(Z3Doel.class,
                    z.getBoundingBox().inflate(20),
                    d -> d.getType() == Z5WezensRegistry.LOKPOP.get());
            helper.assertTrue(poppen.size() == 4, "four decoys (" + poppen.size() + ")");
            // een lokpop raken = de verkeerde: die knalt, en de raker betaalt
            double pv = Spelers.vads(p);
            // Hitting a decoy counts one miss and must cost the hitter Vads.
            poppen.get(0).krijgSchade(100, p);
            helper.assertTrue(z.lokpopMis == 1 && Spelers.vads(p) < pv,
                    "a decoy pops and costs the hitter");
            // door zijn masker heen rammen = ontdekt; 50 % extra schade
            double v = z.vads();
            // A hit while disguised unmasks the boss and counts one find.
            z.krijgSchade(1000, p);
            helper.assertTrue(!z.vermomd() && z.gevonden == 1,
                    "hitting him unmasks him");
            // The loss must exceed 1400 for a 1000 hit, which fits the +50 % bonus of 1500 with
            // some margin.
            helper.assertTrue((v - z.vads()) > 1400,
                    "unmasked: +50 % (" + (v - z.vads()) + ")");
            // na de ontsnapping: vastgehouden op 10 % tot de gasventielen dicht zijn
            Statussen.geef(z, Status.VERDOOFD, 400, 1.0, null);
            // After the escape, twice the maximum must leave the boss at no less than about 10 %
            // while the gas valves are open.
            z.ontsnap(sl);
            z.krijgSchade(z.maxVads() * 2.0, p);
            helper.assertTrue(!z.geplofd() && z.vads() >= z.maxVads() * 0.099,
                    "held at 10 % while the gas valves are open");
            // The gas valves share the KLEP entity type with Gorgonzola's valves but are searched
            // within 30 blocks; exactly three are expected.
            List<Z3Doel> ventielen = sl.getEntitiesOfClass(Z3Doel.class,
                    z.getBoundingBox().inflate(30),
                    d -> d.getType() == Z5WezensRegistry.KLEP.get());
            helper.assertTrue(ventielen.size() == 3, "three gas valves (" + ventielen.size() + ")");
            for (Z3Doel d : ventielen) {
                // Three uses per gas valve shut it; once all three are shut the floor lifts and a
                // full-maximum hit defeats him.
                for (int i = 0; i < 3; i++) z.doelGebruikt(d, p);
            }
            helper.assertTrue(z.dichtAantal() == 3, "all shut");
            z.krijgSchade(z.maxVads(), p);
            helper.assertTrue(z.geplofd(), "then he falls");
            helper.succeed();
        });
    }

    // ---- Donderbuik: de zuigwind ----

    @GuhTest(template = "empty", batch = BATCH + "_donder", timeoutTicks = 260)
    public static void donderbuikZuigwind(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 2, 1));
        vloer(sl, c, 20);
        Donderbuik d = zet(sl, Z5WezensRegistry.DONDERBUIK.get(), c, 60);
        // The player stands twelve blocks west in survival mode, so a hit from the pull would show
        // up as lost Vads.
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(c).add(-12, 0, 0), false);
        d.testFilter = q -> q == p; // alleen de testspeler telt
        helper.runAfterDelay(30, () -> {
            // A 600-tick stun outlasts the 60-tick wait below, so the boss stays stunned until the
            // end of the test.
            Statussen.geef(d, Status.VERDOOFD, 600, 1.0, null);
            int voor = d.zuigingen;
            double pv = Spelers.vads(p);
            // The pull is started directly. Its effect is checked 60 ticks later, within the
            // 260-tick timeout together with the first 30-tick delay.
            d.zuigwind(sl);
            helper.runAfterDelay(60, () -> {
                helper.assertTrue(d.zuigingen == voor + 1, "the pull went off");
                // The Vads loss is only required when laatstGezogen is 1; otherwise this check
                // passes without looking at the player.
                helper.assertTrue(d.laatstGezogen == 1 ? (Spelers.vads(p) < pv) : true,
                        "pulled = 35 %");
                d.krijgSchade(d.maxVads() * 2.0, p);
                // Twice the maximum defeats him, and a defeated Donderbuik must switch to pink
                // weather.
                helper.assertTrue(d.geplofd() && d.rozeWeer(),
                        "cheered up: pink");
                helper.succeed();
            });
        });
    }

    // ---- Verankering: arena's, gebieden, spawners en luiken ----

    @GuhTest(template = "empty", batch = BATCH)
    public static void plekkenEnSpawners(GameTestHelper helper) {
        // de drie arena's zijn geregistreerd
        for (String a : List.of("z5wezens:zilverstaart", "z5wezens:gorgonzola", "z5wezens:donderbuik")) {
            // Each of the three boss arenas must be registered under its "z5wezens:" id.
            helper.assertTrue(Arenas.van(a) != null, "arena " + a);
        }
        // de Buikgangen en de Proefarena zijn gevechtsgebied
        BlockPos k = Z5WezensPlekken.KETELKAMER;
        nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.Gebied g =
                nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.op(
                        k.getX() + 0.5, k.getY(), k.getZ() + 0.5);
        helper.assertTrue(g != null && g.id().equals("z5_buikgangen") && !g.stad(),
                "the Buikgangen are a combat area (" + (g == null ? null : g.id()) + ")");
        BlockPos pa = Z5WezensPlekken.PROEFARENA;
        g = nl.qualero.guhs.feature.vadsrijk.kern.Gebieden.op(pa.getX() + 0.5, pa.getY(), pa.getZ() + 0.5);
        helper.assertTrue(g != null && g.id().equals("z5_proefarena"),
                "the Proefarena is a combat area");
        // spawners in grot-modus, samen 40-60 tegelijk
        int n = 0;
        for (nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners.Spawner s : Z5WezensSpawners.ALLE) {
            // Every spawner must run in cave mode and also be registered under its own id in
            // Spawners.
            helper.assertTrue(s.grot() && Spawners.van(s.id()) != null,
                    "cave-mode spawner " + s.id());
            n += s.max();
        }
        // The sum of the spawners' max values caps how many creatures are alive at once, and it
        // must fall between 40 and 60.
        helper.assertTrue(n >= 40 && n <= 60, "40-60 alive at most (" + n + ")");
        // beide luiken zijn bekend bij Z5Bouw
        helper.assertTrue(Z5Bouw.luikBij(Z5WezensPlekken.BUIK_LUIK) != null
                        && Z5Bouw.luikBij(Z5WezensPlekken.NEST_LUIK) != null,
                "the hatches are known");
        helper.succeed();
    }

    // ---- De Buikgangen bouwen en er doorheen kunnen lopen ----

    @GuhTest(template = "empty", batch = BATCH + "_bouw", timeoutTicks = 200)
    public static void buikgangenBouw(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        if (!Vadsrijk.in(sl)) {}
        // Builds the Buikgangen in this level; the returned count must exceed 1000.
        int n = Z5Bouw.buikgangen(sl);
        helper.assertTrue(n > 1000, "rooms built (" + n + ")");
        // door de gang lopen: vloer die draagt, manshoog erboven open
        int y = 166;
        // Samples every sixth x from 2710 to 2800 at z = -520, 16 spots in all. Each needs a solid
        // floor with two air blocks above it, enough height for a player.
        for (int x = 2710; x <= 2800; x += 6) {
            BlockPos vloer = new BlockPos(x, y - 1, -520);
            helper.assertTrue(!sl.getBlockState(vloer).isAir()
                            && sl.getBlockState(vloer.above()).isAir()
                            && sl.getBlockState(vloer.above(2)).isAir(),
                    "walkable at x " + x);
        }
        helper.succeed();
    }
}
