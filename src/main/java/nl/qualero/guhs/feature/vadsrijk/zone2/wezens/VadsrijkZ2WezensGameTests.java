/*
 * Game tests for the zone-2 creatures, run as one batch on an empty template. Each registered kind
 * is spawned at level 27, checked for Vads, element and loot table, then beaten at zero stance.
 * The test then requires that shards appeared and that every creature is removed 10 ticks later.
 * Other tests roll every elite table with a fixed seed and check each base piece's item. They also
 * give and clear the frozen status on a mock player. The last checks that each spawner is
 * registered and that every area's total of living maxima lies in a fixed range.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens;

import com.mojang.logging.LogUtils;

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

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Loot;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Z2Wezen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class VadsrijkZ2WezensGameTests {

    /**
     * Every test here shares this batch name, so the framework groups them together.
     */
    private static final String BATCH = "vadsrijk_z2wezens";

    /**
     * Lays a 9 by 9 snow floor at relative height 1, so creatures spawned one block higher stand
     * on solid ground.
     */
    private static void vloer(GameTestHelper helper) {
        for (int x = 0; x < 9; x++)
            for (int z = 0; z < 9; z++)
                helper.setBlock(new BlockPos(x, 1, z), Blocks.SNOW_BLOCK.defaultBlockState());
    }

    /**
     * The longer timeout leaves room for the 10-tick delayed check after every kind has spawned
     * and been defeated.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 200)
    public static void alleWezensSpawnenEnVerdwijnen(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper);
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Bottom centre of the block just above the middle of the floor.
        Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4)));

        List<Z2Wezen> alle = new ArrayList<>();
        // Shard count before any kill, compared afterwards to prove that beating a creature added
        // shards.
        int scherven = Verslagen.aantalScherven();
        for (String soort : Z2WezensRegistry.SOORTEN.keySet()) {
            Entity e = Z2WezensCommando.maak(sl, soort, pos, 0, 27, false, EnumSet.noneOf(Affix.class));
            helper.assertTrue(e instanceof Z2Wezen, "made " + soort);
            Z2Wezen w = (Z2Wezen) e;
            helper.assertTrue(w.mobLevel() == 27 && w.maxVads() > 100,
                soort + ": level 27 with real Vads, got " + w.maxVads());
            // Requires ontvadst and versteend to return the same value for each kind.
            helper.assertTrue(w.ontvadst() == w.versteend(),
                soort + ": versteend = Roze-weak");
            helper.assertTrue(w.element() == w.standaardElement(),
                soort + ": its element");
            helper.assertTrue(LootTabellen.van(w.lootTabel()) != null,
                soort + ": loot table");

            // Houding op 0 en meer schade dan er Vads over zijn: het wezen moet verslagen zijn.
            w.zetHouding(0);
            // One more damage than the remaining Vads, so the hit cannot be survived even with
            // stance at 0.
            w.krijgSchade(w.vads() + 1, p);
            helper.assertTrue(w.geplofd(), soort + ": defeated");
            alle.add(w);
        }
        // Shards last about 80 ticks in Verslagen, so those from this loop are still counted here;
        // only a growth is required, not shards from every kind.
        helper.assertTrue(Verslagen.aantalScherven() > scherven, "crystal creatures left shards");
        // Removal is checked 10 ticks after the kills, which gives the creatures time to leave the
        // world.
        helper.runAfterDelay(10, () -> {
            for (Z2Wezen w : alle)
                helper.assertTrue(w.isRemoved(), w.naam() + " vanished (no happy hop-away)");
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void lootKlopt(GameTestHelper helper) {
        // A fixed seed makes the loot rolls, and so the item count checked below, the same on
        // every run.
        RandomSource r = RandomSource.create(220);
        int items = 0, sieraden = 0;
        for (String soort : Z2WezensRegistry.SOORTEN.keySet()) {
            LootTabel t = LootTabellen.van("z2wezens:" + soort);
            LootTabel e = LootTabellen.van("z2wezens:" + soort + "_elite");
            helper.assertTrue(t != null && e != null, "tables of " + soort);
            // Each elite table is rolled 25 times at level 30; every roll must give coins, and
            // every item must read back as equipment with a known base type and level 30.
            for (int i = 0; i < 25; i++) {
                LootTabel.Resultaat res = e.rol(30, r);
                helper.assertTrue(res.munten() > 0, "coins");
                for (ItemStack s : res.items()) {
                    Uitrusting u = Rollen.van(s);
                    helper.assertTrue(u != null && BasisTypes.van(u.type()) != null && u.level() == 30,
                        "a rolled piece of " + soort);
                    items++;
                }
            }
        }
        // Elk basisstuk van de zone moet een geregistreerd item hebben.
        for (String id : Z2Loot.STUKKEN.keySet()) {
            BasisType t = BasisTypes.van(id);
            helper.assertTrue(t != null, "base type " + id);
            helper.assertTrue(BuiltInRegistries.ITEM
                .getOptional(Identifier.parse(t.itemId())).isPresent(), "item " + t.itemId());
            if (t.slot().sieraad()) sieraden++;
        }
        // Exactly three of the zone's base pieces must sit in jewellery slots, not at least three.
        helper.assertTrue(sieraden == 3, "3 jewellery pieces");
        // Counts items over all kinds and all 25 rolls together, so one kind dropping little can
        // be made up by the others.
        helper.assertTrue(items > 60, "elites drop plenty, got " + items);
        helper.assertTrue(Z2Loot.kristalItem("bestaat_niet").isEmpty(),
            "unknown crystal = empty");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void bevrorenZwareKlap(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Spelers.maxVads(p);
        // 100 ticks with no source; the mock player wears no crystal set, so the duration is not
        // halved and the status must be present at once.
        Bevroren.geef(p, 100, null);
        helper.assertTrue(Bevroren.heeft(p), "frozen");
        Bevroren.wis(p);
        helper.assertTrue(!Bevroren.heeft(p), "thawed");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void spawnersDichtheid(GameTestHelper helper) {
        // The log shows the summed plan and the spawner count, so a failing range check can be
        // read against it.
        LogUtils.getLogger()
            .info("[z2wezens] spawner plan (sum of maxima per area): {} ({} spawners)",
                Z2WezensSpawners.MAX_PER_GEBIED, Z2WezensSpawners.ALLE.size());
        for (Z2WezensPlekken.Gebied g : Z2WezensPlekken.GEBIEDEN) {
            // An area missing from the map counts as 0 and so fails the 55 to 105 range.
            int max = Z2WezensSpawners.MAX_PER_GEBIED.getOrDefault(g.id(), 0);
            helper.assertTrue(max >= 55 && max <= 105, g.id() + ": max alive " + max);
        }
        for (Spawners.Spawner s : Z2WezensSpawners.ALLE) {
            helper.assertTrue(Spawners.van(s.id()) != null, "registered " + s.id());
            if (s.id().startsWith("z2wezens:burcht")) continue; // burcht-spawners vallen buiten de plek-controles
            // Each spawner's centre and radius must stay clear of safe spots, and its centre must
            // fall inside a known area.
            helper.assertTrue(!Z2WezensPlekken.veilig(s.centrum().getX(), s.centrum().getZ(), s.straal()),
                "not near a safe spot: " + s.id());
            helper.assertTrue(Z2WezensPlekken.gebied(s.centrum().getX(), s.centrum().getZ()) != null,
                "inside an area: " + s.id());
        }
        helper.succeed();
    }
}
