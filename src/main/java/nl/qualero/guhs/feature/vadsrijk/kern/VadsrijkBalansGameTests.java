package nl.qualero.guhs.feature.vadsrijk.kern;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import nl.qualero.guhs.feature.vadsrijk.economie.Drinken;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoItems;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Bonussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensSpawners;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Z2Winkel;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensSpawners;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Balanstests: de verdediging tegen het level van de mob, de drankjes met hun
 * vaste bijdrage en gedeelde cooldown, en de afstand van spawners tot de paden.
 */
public class VadsrijkBalansGameTests {

    private static final String BATCH = "vadsrijk_balans";

    /**
     * The expected values fit def / (def + 15 × level + 25), capped at 0.60. At level 10 that is
     * 50 / (50 + 175) = 2/9; at level 5 it is 50/150; at level 1 it is 50/90.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void verdedigingPerLevel(GameTestHelper helper) {
        // Geen verdediging, niets af.
        helper.assertTrue(Schade.verdedigingFactor(0, 10) == 0,
                "no def, nothing off");
        // 50 verdediging tegen een level 10-mob: 22 %.
        helper.assertTrue(Math.abs(Schade.verdedigingFactor(50, 10) - 0.2222222222222222) < 1e-9,
                "50 def vs level 10: 22 %");
        // Tegen lagere levels haalt dezelfde verdediging meer af.
        helper.assertTrue(Math.abs(Schade.verdedigingFactor(50, 5) - 0.3333333333333333) < 1e-9,
                "50 def vs level 5: 33 %");
        // The cap is compared with ==, so the capped branch must return exactly 0.60 rather than a
        // computed value that lands near it.
        helper.assertTrue(Math.abs(Schade.verdedigingFactor(50, 1) - 0.5555555555555556) < 1e-9
                && Schade.verdedigingFactor(100, 1) == 0.60,
                "50 def vs level 1: 56 %, 100 def: capped at 60 %");
        // Nooit meer dan dat plafond — ook niet bij een belachelijke hoop def.
        helper.assertTrue(Schade.verdedigingFactor(10_000, 30) == 0.60,
                "never more than 60 %");
        // Dezelfde def tegen hoge-levelmobs beschermt MINDER dan bij laag level.
        helper.assertTrue(Schade.verdedigingFactor(40, 20)
                        < Schade.verdedigingFactor(40, 10),
                "the same def does less against higher levels");
        // Eerst de verdediging, daarna de elementweerstand.
        double na = Schade.verdediging(100,
                Stats.van(Stat.VERDEDIGING, 75, Stat.ELEMENTWEERSTAND, 20),
                Element.VUUR, 10);
        // 100 × (1 − 0.30) × (1 − 0.20) = 56. Here 75 def at level 10 gives 75/250 = 0.30 under
        // the same fit.
        helper.assertTrue(Math.abs(na - 56.0) < 1e-9,
                "def first, then 20 % element resist: " + na);
        // Maar niet voorbij het plafond.
        helper.assertTrue(Math.abs(Schade.verdediging(100,
                        Stats.van(Stat.ELEMENTWEERSTAND, 200), Element.VUUR, 10) - 25) < 1e-9,
                "resist capped at 75 %");
        // De Verdediging van pantser is 25 % lager.
        BasisType kn = BasisTypes.van("knuffelharnas");
        // The base is 7 × 0.75 = 5.25. The per-level tolerance of 0.011 lets a value rounded to
        // two decimals pass.
        helper.assertTrue(kn != null
                        && Math.abs(kn.basis().get(Stat.VERDEDIGING) - 7.0 * 0.75) < 0.01
                        && Math.abs(kn.perLevel().get(Stat.VERDEDIGING) - 1.31) < 0.011,
                "armour def x0.75: " + (kn == null ? null : kn.basis()));
        // Wapens blijven verdediging-loos.
        helper.assertTrue(BasisTypes.van("kussenzwaard") == null
                        || BasisTypes.van("kussenzwaard").basis().get(Stat.VERDEDIGING) == 0,
                "weapons untouched");
        // En de Verdediging-bonus rolt 1-2 op level 1.
        double[] bereik = Bonussen.bereik(Stat.VERDEDIGING, 1);
        // Both range ends are compared with ==, so they must come out as whole numbers.
        helper.assertTrue(bereik[0] == 1 && bereik[1] == 2,
                "the Verdediging bonus rolls 1-2 at level 1");
        // Mobs slaan standaard x2.028 harder (1.69 x 1.2).
        helper.assertTrue(Math.abs(Balans.mobSchade() - 2.028) < 1e-9,
                "1102-balans: mob damage x2.028 (1.69 x 1.2) by default: " + Balans.mobSchade());
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void drankjesVastEnGedeeld(GameTestHelper helper) {
        // Survival matters because finishUsingItem only shrinks the stack for players without
        // infinite materials.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Spelers.zetLevel(p, 20);
        // Het max ruim boven de proeven — anders meet je de grens i.p.v. de bijdrage.
        double max = Spelers.maxVads(p);
        // The checks below still clamp with min(max, …), so the +700 drink may end at the cap
        // instead of at 710.
        helper.assertTrue(max > 300, "room to heal: " + max);

        // De Vadsdrankjes geven een vaste hoeveelheid, geen percentage van het max.
        int[][] proef = {
                {0, 120}, // klein
                {1, 300}, // klassiek
        };
        EcoItems.Drankje[] dr = {
                EcoSpul.KLEIN_VADSDRANKJE.get(),
                EcoSpul.VADSDRANKJE.get()};
        for (int[] t : proef) {
            // Resetting to 10 before each drink makes the gain measurable. A fraction of the max
            // would not equal the flat amount here.
            Spelers.data(p).vads = 10;
            dr[t[0]].werk(p);
            helper.assertTrue(Math.abs(Spelers.vads(p) - Math.min(max, 10 + t[1])) < 1e-6,
                    dr[t[0]] + ": +" + t[1] + " flat, got " + (Spelers.vads(p) - 10));
        }
        // De grote drankjes geven ook een vaste hoeveelheid.
        Spelers.data(p).vads = 10;
        Z2Winkel.GROTE_VADSDRANK.get().werk(p);
        // 10 + 700 = 710, clamped to the max.
        helper.assertTrue(Math.abs(Spelers.vads(p) - Math.min(max, 710)) < 1e-6,
                "Groot: +700 (up to the max)");
        Spelers.data(p).vads = 10;
        Z2Winkel.WARME_CHOCOMELK.get().werk(p);
        helper.assertTrue(Math.abs(Spelers.vads(p) - Math.min(max, 260)) < 1e-6,
                "Chocomelk: +250");

        // Energiedrankjes vullen de energie aan.
        Spelers.data(p).energie = 0;
        EcoSpul.ENERGIEDRANKJE.get().werk(p);
        helper.assertTrue(Math.abs(Spelers.energie(p)
                        - Math.min(Spelers.maxEnergie(p), 50)) < 1e-6,
                "Energiedrankje: +50");
        Spelers.data(p).energie = 0;
        Z2Winkel.GROTE_ENERGIEDRANK.get().werk(p);
        helper.assertTrue(Math.abs(Spelers.energie(p)
                        - Math.min(Spelers.maxEnergie(p), 120)) < 1e-6,
                "Groot Energiedrankje: +120");

        // Drinken duurt 2 seconden, met de drink-animatie.
        for (Item i : new Item[]{
                EcoSpul.KLEIN_VADSDRANKJE.get(), EcoSpul.VADSDRANKJE.get(),
                EcoSpul.ENERGIEDRANKJE.get(), Z2Winkel.GROTE_VADSDRANK.get(),
                Z2Winkel.GROTE_ENERGIEDRANK.get(), Z2Winkel.WARME_CHOCOMELK.get(),
                EcoSpul.VAHOEGDRANKJE.get()}) {
            ItemStack st = new ItemStack(i);
            var c = st.get(DataComponents.CONSUMABLE);
            // 40 ticks is 2 s at 20 ticks per second. VAHOEGDRANKJE is in this list but not in the
            // shared-cooldown list below.
            helper.assertTrue(c != null && c.consumeTicks() == 40
                            && i.getUseAnimation(st) == ItemUseAnimation.DRINK,
                    i + ": a 2 s drink");
        }

        // Het afronden van het drinken kost één drankje van de stack.
        ItemStack klein = new ItemStack(EcoSpul.KLEIN_VADSDRANKJE.get(), 3);
        // This drink also starts the shared cooldown that the next loop checks. The cooldown
        // checks depend on this call coming first.
        ItemStack rest = klein.finishUsingItem(helper.getLevel(), p);
        helper.assertTrue(rest.getCount() == 2, "one drunk: " + rest.getCount());

        // Eén drankje tegelijk: elk drankje zet de cooldown van de andere mee.
        for (Item i : new Item[]{
                EcoSpul.VADSDRANKJE.get(), EcoSpul.ENERGIEDRANKJE.get(),
                Z2Winkel.GROTE_VADSDRANK.get(), Z2Winkel.WARME_CHOCOMELK.get()}) {
            helper.assertTrue(p.getCooldowns().isOnCooldown(new ItemStack(i)),
                    i + " shares the potion cooldown");
        }
        // Het buff-drankje heeft een eigen cooldown.
        helper.assertTrue(!p.getCooldowns().isOnCooldown(
                        new ItemStack(EcoSpul.VAHOEGDRANKJE.get())),
                "buff potions keep their own");
        // Eén cooldown voor de drankjes (één groep), en 10 seconden lang.
        var uc = new ItemStack(EcoSpul.VADSDRANKJE.get()).get(DataComponents.USE_COOLDOWN);
        // 200 ticks is 10 s. orElseThrow throws instead of failing the assertion when no group is
        // set.
        helper.assertTrue(uc != null && uc.ticks() == 200
                        && uc.cooldownGroup().orElseThrow().equals(Drinken.GROEP),
                "10 s, one group");

        // Prijzen: zone 1 verkoopt alleen het kleine drankje; de kandijkraam
        // verkoopt het Groot Vadsdrankje niet.
        Winkels.Winkel w = Winkels.winkel("drankjes");
        // The && chain stops at w == null; a missing "klein_vadsdrankje" ware would throw here.
        helper.assertTrue(w != null
                        && w.waar("klein_vadsdrankje").prijs() == 8
                        && w.waar("vadsdrankje") == null,
                "zone-1 prices (1.10.4: only the small one)");
        Winkels.Winkel k = Winkels.winkel("z2_kandijkraam");
        helper.assertTrue(k != null
                        && k.waar("grote_vadsdrank") == null
                        && k.waar("klein_vadsdrankje").prijs() == 8,
                "1.10.4: Groot Vadsdrankje is Koken's");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void geenSpawnsOpPaden(GameTestHelper helper) {
        // Paths are held in the static PADEN map that all tests share.
        helper.assertTrue(Spawners.PADEN.size() >= 20,
                "zone 1 + zone 2 paths registered: " + Spawners.PADEN.size());
        // Een punt op het weidepad heeft een negatieve padafstand.
        helper.assertTrue(Spawners.padAfstand(90, -40) < 0,
                "on the weide path");
        // Zone 1: tel de open-lucht spawners die te dicht bij een pad staan.
        int teDichtZ1 = 0;
        int opp = 0;
        StringBuilder voorbeelden = new StringBuilder();
        for (Spawners.Spawner s : Spawners.alle()) {
            // Cave spawners are skipped, which matches the check that a cave under a path is fine.
            if (s.grot()) continue;
            // Zone 1 spawners are recognised only by the "wezens:" id prefix.
            boolean z1 = s.id().startsWith("wezens:");
            if (!z1) continue;
            opp++;
            // Too close means within the spawner's radius plus 5 blocks of a path edge.
            if (Spawners.padAfstand(s.centrum().getX(), s.centrum().getZ())
                    < s.straal() + 5) {
                teDichtZ1++;
                // Appending stops once the list passes 300 characters, which keeps the failure
                // message short.
                if (voorbeelden.length() < 300) voorbeelden.append(s.id()).append(' ');
            }
        }
        // Ook zone 2; de burchten en de kloofbodem tellen niet mee.
        int teDichtZ2 = 0;
        // Zone 2 spawners are excluded by substring, so any id containing "burcht" or "kloofbodem"
        // is skipped.
        for (Spawners.Spawner s : Z2WezensSpawners.ALLE) {
            if (s.id().contains("burcht")
                    || s.id().contains("kloofbodem")) {
                continue;
            }
            if (Spawners.padAfstand(s.centrum().getX(), s.centrum().getZ())
                    < s.straal() + 5) {
                teDichtZ2++;
            }
        }
        // De uitkomst van het verschuiven in de log.
        LogUtils.getLogger().info(
                "[balans] paths: zone 1 {} open-air spawners, {} moved, {} could not move (left: {}); zone 2 {} moved, {} could not move (left: {}); plan {} / {}",
                opp, WezensSpawners.verschoven, WezensSpawners.nietVerschoven, teDichtZ1,
                Z2WezensSpawners.verschoven, Z2WezensSpawners.nietVerschoven, teDichtZ2,
                WezensSpawners.PLAN, Z2WezensSpawners.MAX_PER_GEBIED);
        // Alleen de spawners die niet verschoven konden worden staan nog te dicht bij een pad.
        helper.assertTrue(teDichtZ1 == WezensSpawners.nietVerschoven,
                "zone 1: only the unmovable ones still reach a path: " + voorbeelden);
        // Hoogstens 5 % van de spawners mag nog te dicht bij een pad staan.
        helper.assertTrue(teDichtZ1 <= opp / 20,
                "zone 1: almost every spawner clear of the paths ("
                        + teDichtZ1 + " of " + opp + "): " + voorbeelden);
        // Zone 2: hetzelfde.
        helper.assertTrue(teDichtZ2 == Z2WezensSpawners.nietVerschoven
                        && teDichtZ2 <= Z2WezensSpawners.ALLE.size() / 20,
                "zone 2 clear: " + teDichtZ2);
        // Het verschuiven mag de dichtheid per gebied niet verlagen.
        for (Z2WezensPlekken.Gebied g : Z2WezensPlekken.GEBIEDEN) {
            // An area missing from the map reads as 0 and fails the lower bound of 55.
            int maxLevend = Z2WezensSpawners.MAX_PER_GEBIED.getOrDefault(g.id(), 0);
            helper.assertTrue(maxLevend >= 55 && maxLevend <= 105,
                    g.id() + ": still as dense, max alive " + maxLevend);
        }
        helper.assertTrue(WezensSpawners.PLAN.getOrDefault("klodderweide", 0) >= 160
                        && WezensSpawners.PLAN.getOrDefault("sporenwoud", 0) >= 170,
                "zone 1 still as dense: " + WezensSpawners.PLAN);

        // Een stenen vloer met een testpad erop.
        ServerLevel sl = helper.getLevel();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE.defaultBlockState());
            }
        }
        // Paths are registered in world coordinates, so the relative test position is converted
        // first.
        BlockPos o = helper.absolutePos(new BlockPos(2, 2, 2));
        // The path is two points one block apart with width 2.0. The edge is 2 blocks from the
        // centre line: east(5) is 5 − 2 = 3 blocks out and east(8) is 6.
        Spawners.registreerPad("test:balans",
                new int[][]{{o.getX(), o.getZ()}, {o.getX(), o.getZ() + 1}}, 2.0);
        try {
            // Op 3 blokken van de padrand nog bij het pad, op 6 niet meer;
            // een grot onder het pad telt niet mee.
            helper.assertTrue(Spawners.bijPad(sl, o), "on the path: no");
            helper.assertTrue(Spawners.bijPad(sl, o.east(5)), "3 from the edge: no");
            helper.assertTrue(!Spawners.bijPad(sl, o.east(8)), "6 from the edge: fine");
            // Height also counts: 10 blocks straight below the path is not near it.
            helper.assertTrue(!Spawners.bijPad(sl, o.below(10)), "a cave under the path: fine");
        } finally {
            // A failed assertion throws, so the finally keeps the test path out of the shared
            // PADEN map.
            Spawners.PADEN.remove("test:balans");
        }
        helper.succeed();
    }
}
