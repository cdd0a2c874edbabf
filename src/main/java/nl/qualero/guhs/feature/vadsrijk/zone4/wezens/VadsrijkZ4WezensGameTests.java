/*
 * GameTests for the zone-4 creatures, all in one batch. They check that every registered kind can
 * be built at level 52 and has loot tables. Each kind must end up beaten when its Vads are
 * exceeded, and after 20 ticks only the Mika kinds must be gone. Further tests roll elite loot and
 * verify base types and crystals, check spawner limits and safe spots, and test the Mopperkrab's
 * front guard and the Zeurslak's shell. The tests that spawn creatures share the sand floor from
 * vloer() and spawn at its centre.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.wezens;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot.Z4Loot;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.mob.Kust;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.mob.Z4Wezen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkZ4WezensGameTests {
    private static final String BATCH = "vadsrijk_z4wezens";

    /**
     * Lays a 9×9 sand floor at height y over x and z 0..8, so spawns at (4, y+1, 4) stand in its
     * middle.
     */
    private static void vloer(GameTestHelper helper, int y) {
        for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) {
            helper.setBlock(new BlockPos(x, y, z), Blocks.SAND.defaultBlockState());
        }
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void alleWezensOpgevrolijkt(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 1);
        ServerPlayer p = GuhMockPlayer.of(helper);
        // The bottom centre of the block above the floor, converted to absolute coordinates, so
        // creatures stand on the sand.
        Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4)));
        // The count is pinned, so adding or removing a kind means updating this number.
        helper.assertTrue(Z4WezensRegistry.SOORTEN.size() == 10,
            "10 kinds, got " + Z4WezensRegistry.SOORTEN.size());
        List<Z4Wezen> alle = new ArrayList<>();
        for (String soort : Z4WezensRegistry.SOORTEN.keySet()) {
            Entity e = Z4WezensCommando.maak(sl, soort, pos, 0, 52, false,
                EnumSet.noneOf(Affix.class));
            helper.assertTrue(e instanceof Z4Wezen, "made " + soort);
            Z4Wezen w = (Z4Wezen) e;
            // A level-52 creature must report that level and a maximum Vads above 300, which
            // checks that level scaling was applied.
            helper.assertTrue(w.mobLevel() == 52 && w.maxVads() > 300,
                soort + ": level 52 with real Vads, got " + w.maxVads());
            // Every kind is exactly one of the two: it either loses its Vads or is a Mika.
            helper.assertTrue(w.ontvadst() != w.mika(), soort + ": ontvadst unless a Mika");
            // Both the plain table and its "_elite" variant must be registered for each kind.
            helper.assertTrue(LootTabellen.van(w.lootTabel()) != null
                && LootTabellen.van(w.lootTabel() + "_elite") != null, soort + ": loot tables");
            // Opgevrolijkt = geplofd, ook voor de Mika's.
            w.zetHouding(0);
            // One more than the remaining Vads guarantees the hit crosses zero.
            w.krijgSchade(w.vads() + 1, p);
            helper.assertTrue(w.geplofd(), soort + ": cheered up / beaten");
            alle.add(w);
        }
        // Na een seconde: de Mika's zijn verdwenen, de rest is er nog.
        helper.runAfterDelay(20, () -> {
            // Runs after 20 ticks, giving the Mika kinds time to remove themselves.
            for (Z4Wezen w : alle) {
                if (w.mika()) helper.assertTrue(w.isRemoved(),
                    w.naam() + ": the Mika fled in smoke");
                else helper.assertTrue(!w.isRemoved(),
                    w.naam() + ": cheered up, still hopping around happily");
            }
            // All creatures are discarded so that nothing is left in the level when the test ends.
            alle.forEach(Entity::discard);
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void lootKlopt(GameTestHelper helper) {
        // A fixed seed makes the 200 elite rolls the same on every run, so the item count below is
        // reproducible.
        RandomSource r = RandomSource.create(440);
        int items = 0;
        for (String soort : Z4WezensRegistry.SOORTEN.keySet()) {
            LootTabel e = LootTabellen.van("z4wezens:" + soort + "_elite");
            for (int i = 0; i < 20; i++) {
                // Rolls at level 54; each item must decode back to equipment of that same level
                // with a known base type.
                LootTabel.Resultaat res = e.rol(54, r);
                helper.assertTrue(res.munten() > 0, "coins");
                for (ItemStack s : res.items()) {
                    Uitrusting u = Rollen.van(s);
                    helper.assertTrue(u != null && BasisTypes.van(u.type()) != null
                        && u.level() == 54, "a rolled piece of " + soort);
                    items++;
                }
            }
        }
        // With 10 kinds × 20 rolls that is 200 rolls, so more than 60 items means over 0.3 items
        // per roll on average.
        helper.assertTrue(items > 60, "elites drop plenty, got " + items);
        // Every base type exists and points at a real item.
        List<String> typen = new ArrayList<>(Z4Loot.STUKKEN.keySet());
        // Armour pieces and weapons are checked together; each id must resolve to a base type
        // whose item id exists in the item registry.
        typen.addAll(Z4Loot.WAPENS);
        for (String id : typen) {
            BasisType t = BasisTypes.van(id);
            helper.assertTrue(t != null, "base type " + id);
            helper.assertTrue(BuiltInRegistries.ITEM
                .getOptional(Identifier.parse(t.itemId())).isPresent(),
                "item " + t.itemId());
        }
        // Every crystal kind the loot uses must exist in zone 2's crystal list and produce a
        // non-empty stack.
        for (String k : Z4Loot.KRISTALLEN) {
            helper.assertTrue(Kristallen.SOORTEN.containsKey(k)
                && !Kristallen.stack(k, 1, 1).isEmpty(), "crystal " + k);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void spawnersLicht(GameTestHelper helper) {
        helper.assertTrue(!Z4WezensSpawners.ALLE.isEmpty(), "spawners exist");
        // The sum over all spawners must stay at or below 50.
        helper.assertTrue(Z4WezensSpawners.maxTotaal() <= 50,
            "at most ~50 alive in the whole zone, got " + Z4WezensSpawners.maxTotaal());
        for (Spawners.Spawner s : Z4WezensSpawners.ALLE) {
            // Reference equality checks that the kern lookup returns this exact spawner, so it was
            // registered there.
            helper.assertTrue(Spawners.van(s.id()) == s, "kern knows " + s.id());
            helper.assertTrue(!Z4WezensPlekken.veilig(s.centrum().getX(),
                s.centrum().getY(), s.centrum().getZ()), s.id() + " is not in a safe spot");
            // Each spawner must hold at most 3 creatures and stay within levels 50 to 56.
            helper.assertTrue(s.max() <= 3 && s.minLevel() >= 50 && s.maxLevel() <= 56,
                s.id() + ": small and lv 50-56");
        }
        // These two fixed points must count as safe, so spawners are kept away from them.
        helper.assertTrue(Z4WezensPlekken.veilig(1850, 66, -470)
            && Z4WezensPlekken.veilig(1935, 66, -345),
            "Lampionhaven and the Knuffeltij-strand are safe");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void krabEnSlak(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 1);
        Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4)));
        ServerPlayer p = GuhMockPlayer.of(helper);

        // Mopperkrab with its claws up: a hit from the front does less than one from behind.
        Kust.Mopperkrab k = (Kust.Mopperkrab) Z4WezensCommando.maak(sl, "mopperkrab", pos, 0, 52,
            false, EnumSet.noneOf(Affix.class));
        // Without AI the crab cannot turn between the two hits, and its facing decides which hit
        // counts as frontal.
        k.setNoAi(true);
        k.zetHouding(1);
        // The test treats 3 blocks toward +Z as the crab's front and 3 toward −Z as its back.
        Vec3 voor = k.position().add(0, 0, 3);
        Vec3 achter = k.position().add(0, 0, -3);
        p.snapTo(voor.x, voor.y, voor.z);
        double v = k.vads();
        Schade.doe(new Schade.Klap(p, k, 100, Element.GEEN, Schade.Soort.MELEE, false, "test"));
        // Damage is measured as the drop in Vads, because the same 100-point hit is used from both
        // sides.
        double vanVoren = v - k.vads();
        p.snapTo(achter.x, achter.y, achter.z);
        v = k.vads();
        Schade.doe(new Schade.Klap(p, k, 100, Element.GEEN, Schade.Soort.MELEE, false, "test"));
        double vanAchter = v - k.vads();
        // The frontal hit must still do something but less than 60% of the rear hit.
        helper.assertTrue(vanVoren > 0 && vanVoren < vanAchter * 0.6,
            "claws up: half from the front (" + vanVoren + " vs " + vanAchter + ")");
        k.discard();

        // Zeurslak onder de helft Vads: de schelp in, en daar geen schade.
        Kust.Zeurslak s = (Kust.Zeurslak) Z4WezensCommando.maak(sl, "zeurslak", pos, 0, 52,
            false, EnumSet.noneOf(Affix.class));
        s.setNoAi(true);
        // 55% of maximum Vads takes it below half, which is meant to make it withdraw into its
        // shell.
        s.krijgSchade(s.maxVads() * 0.55, p);
        helper.assertTrue(s.inSchelp(), "below half: into its shell");
        v = s.vads();
        s.krijgSchade(500, p);
        // Exact equality: the whole 500-point hit must be absorbed while it is in the shell.
        helper.assertTrue(s.vads() == v, "in its shell: no damage");
        s.discard();
        helper.succeed();
    }
}
