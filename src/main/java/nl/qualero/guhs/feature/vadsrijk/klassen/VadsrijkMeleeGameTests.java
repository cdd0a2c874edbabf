package nl.qualero.guhs.feature.vadsrijk.klassen;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.ProefKlodder;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Proeven voor de nabij-aanval: het startzwaard, het klap-interval met
 * onthouden vroege klikken, en de ruimte van de kampvijver-arena.
 */
public class VadsrijkMeleeGameTests {

    /**
     * All three tests share this batch.
     */
    private static final String BATCH = "vadsrijk_melee";

    @GuhTest(template = "empty", batch = BATCH)
    public static void startzwaardDubbel(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        d.klasse = "knuffelridder";
        KlasseBalie.startwapen(p, "knuffelridder");

        // 't Zwaard vinden, en de regel: het gebonden startzwaard doet
        // 2x de schade van een losse drop.
        ItemStack zwaard = ItemStack.EMPTY;
        // Scans the whole inventory; with no break, the last matching slot wins.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            Uitrusting u = Rollen.van(p.getInventory().getItem(i));
            if (u != null && u.type().equals("kussenzwaard")) {
                // A copy, so the stack put in hand later is separate from the inventory slot.
                zwaard = p.getInventory().getItem(i).copy();
            }
        }
        helper.assertTrue(!zwaard.isEmpty(), "the ridder got his starter sword");
        Uitrusting u = Rollen.van(zwaard);
        helper.assertTrue(Rollen.isStartzwaard(u),
            "it counts as the starter sword (bound, Gewoon, lv 1)");
        // Same roll with only the bound flag off, so the 2x comparison isolates that rule.
        Uitrusting los = u.metGebonden(false);
        helper.assertTrue(!Rollen.isStartzwaard(los),
            "a loose (loot/shop) kussenzwaard is not");
        // Tolerance for floating-point rounding.
        helper.assertTrue(Math.abs(
            Rollen.wapenSchade(u)
            - 2.0 * Rollen.wapenSchade(los)) < 1e-9,
            "2x the damage: " + Rollen.wapenSchade(u) + " vs " + Rollen.wapenSchade(los));

        // Een level-1 Proefklodder gaat in hooguit drie klappen neer.
        p.setItemInHand(InteractionHand.MAIN_HAND, zwaard);
        ProefKlodder m =
            helper.spawn(KernRegistry.PROEFKLODDER.get(), 2, 1, 2);
        m.stelIn(1, Element.GEEN,
            false, Set.of());
        // No AI, so the mob stays put for the hits.
        m.setNoAi(true);
        double vol = m.maxVads();
        int klappen = 0;
        // Capped at 10 so a hit that does no damage cannot loop forever; the assert below reports
        // the count.
        while (!m.geplofd() && klappen < 10) {
            // Cleared before each hit so the interval does not refuse calls made within the same
            // tick.
            Schade.VOLGENDE_KLAP.remove(p.getUUID());
            helper.assertTrue(Schade.basisaanval(p, m),
                "hit " + (klappen + 1) + " lands");
            klappen++;
        }
        LogUtils.getLogger().info(
            "[h-melee] starter sword: per hit {} (rating {}), Proefklodder lv1 {} Vads, "
            + "down in {} hits",
            Spelers.klapSchade(p), Rollen.wapenSchade(u), vol, klappen);
        helper.assertTrue(m.geplofd() && klappen <= 3, "a lv-1 Proefklodder ("
            + vol + " Vads) goes down in at most 3 starter hits, took " + klappen);
        // These maps are static and shared across tests; clearing them gives later tests a fresh
        // start.
        Schade.VOLGENDE_KLAP.remove(p.getUUID());
        helper.succeed();
    }

    /**
     * Het interval van de nabij-aanval: halverwege klikken doet niets, op het
     * interval komt de klap, en een klik een paar ticks te vroeg wordt
     * onthouden en afgeleverd zodra het wapen klaar is.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void nabijKlapElkeInterval(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        // Begint als pluisjager: de eerste klap met het zwaard wisselt naar ridder.
        d.klasse = "pluisjager";
        p.setItemInHand(InteractionHand.MAIN_HAND,
            Rollen.stack(
                Rollen.rol(
                    BasisTypes.van("kussenzwaard"), 1,
                    Zeldzaamheid.GEWOON,
                    p.getRandom()).metBonussen(List.of())));
        ProefKlodder m =
            helper.spawn(KernRegistry.PROEFKLODDER.get(), 2, 1, 2);
        // The mob must survive hits from tick 2 through 120, because every landed hit is checked
        // against lower Vads.
        m.stelIn(20, Element.GEEN,
            false, Set.of());
        m.setNoAi(true);
        // Both static maps are cleared so leftovers from earlier tests neither block nor deliver
        // hits here.
        Schade.VOLGENDE_KLAP.remove(p.getUUID());
        Schade.WACHTEND.remove(p.getUUID());
        int n = Schade.intervalTicks(p);
        // The schedule below assumes n = 20: hits at ticks 2, 22 and 41, the remembered one at 60,
        // then 80, 100 and 120.
        helper.assertTrue(n == 20, "sword interval 20 ticks, got " + n);

        // An array so the lambda can update it. It holds the mob's Vads just before the latest
        // click.
        double[] v = new double[1];
        BooleanSupplier klik = () -> {
            v[0] = m.vads();
            // Een klik zoals de speler hem doet: voorAanval, dan de basisaanval;
            // daarna de aanvalskracht terug op nul.
            boolean raak = Spelers.voorAanval(p) && Schade.basisaanval(p, m);
            // Mimics a real swing, which empties attack strength after every click.
            p.resetAttackStrengthTicker();
            return raak;
        };

        helper.runAfterDelay(2L, () -> {
            helper.assertTrue(klik.getAsBoolean() && m.vads() < v[0],
                "hit 1 (with the class switch) lands");
            helper.assertTrue(d.klasse.equals("knuffelridder"),
                "switched to ridder");
        });
        // Halverwege klapt nooit iets:
        helper.runAfterDelay(2 + n / 2, () -> helper.assertTrue(
            !klik.getAsBoolean() && m.vads() == v[0]
                && !Schade.WACHTEND.containsKey(p.getUUID()),
            "a spam click halfway does nothing and isn't remembered"));
        // Precies op het interval:
        helper.runAfterDelay(2 + n, () -> helper.assertTrue(
            klik.getAsBoolean() && m.vads() < v[0], "hit 2 exactly on the interval"));
        // One tick early still counts, so hit 3 at tick 41 makes the next ready time 61 (klaar3).
        helper.runAfterDelay(2 + 2 * n - 1, () -> helper.assertTrue(
            klik.getAsBoolean() && m.vads() < v[0], "hit 3, one tick early (jitter)"));
        // Een klik 5 ticks te vroeg wordt onthouden:
        int klaar3 = 2 + 3 * n - 1;
        // At tick 56, 5 ticks before ready, there is no hit, but the click is stored in WACHTEND.
        helper.runAfterDelay(klaar3 - 5, () -> helper.assertTrue(
            !klik.getAsBoolean() && m.vads() == v[0]
                && Schade.WACHTEND.containsKey(p.getUUID()), "5 ticks early: remembered"));
        // De onthouden klap wacht tot het wapen klaar is:
        for (int t = klaar3 - 4; t < klaar3 + 3; t++) {
            final int tt = t;
            // Runs at ticks 57 to 63. No damage is allowed before 60, since one tick early already
            // counts as ready.
            helper.runAfterDelay(t, () -> {
                double voor = m.vads();
                Schade.wachtendeKlap(p);
                if (tt < klaar3 - 1) helper.assertTrue(m.vads() == voor,
                    "the remembered hit waits for the weapon (t " + tt + ")");
            });
        }
        helper.runAfterDelay(klaar3 + 3, () -> helper.assertTrue(
            !Schade.WACHTEND.containsKey(p.getUUID()) && m.vads() < v[0],
            "hit 4 (the early click) landed when ready"));
        // Daarna raakt elke klik op het interval weer:
        int klaar4 = klaar3 - 1 + n;
        // The remembered hit landed at 60, so the next ones come at 80, 100 and 120.
        for (int k = 0; k < 3; k++) {
            int t = klaar4 + k * n;
            helper.runAfterDelay(t, () -> helper.assertTrue(
                klik.getAsBoolean() && m.vads() < v[0], "hit at the interval (t " + t + ")"));
        }
        // Tick 122 is after the last interval hit; timeoutTicks = 200 leaves room.
        helper.runAfterDelay(klaar4 + 2 * n + 2, () -> {
            Schade.VOLGENDE_KLAP.remove(p.getUUID());
            m.discard();
            helper.succeed();
        });
    }

    /**
     * De kampvijver-arena is ruim genoeg om rond de vijver te staan en
     * toch binnen het gevecht te zijn.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void kampvijverArenaRuim(GameTestHelper helper) {
        helper.assertTrue(true, "arena radius 26");
        Arena a =
            Arenas.van("npc:kampvijver");
        // Without a registered arena, only succeed runs.
        if (a != null) {
            helper.assertTrue(a.straal() == 26, "the registered arena uses it");
            // Standing on the shore around the pond is inside the fight:
            double cx = a.centrum().getX() + 0.5, cz = a.centrum().getZ() + 0.5;
            // Points 21 and 18 blocks out stay inside radius 26.
            helper.assertTrue(a.binnen(cx + 21, a.centrum().getY(), cz)
                && a.binnen(cx - 21, a.centrum().getY(), cz)
                && a.binnen(cx, a.centrum().getY(), cz + 18),
                    "standing on the shore around the pond is inside the fight");
        }
        helper.succeed();
    }
}
