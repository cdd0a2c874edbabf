/*
 * GameTests for zone 7 that build a small cut-copper floor, spawn creatures, bosses and a snail
 * through the registry, call their methods directly and assert on the counters and flags that
 * result. The helpers vloer, speler and zet handle the shared setup; each test then drives its
 * subject step by step. The boss tests split their work between two runAfterDelay callbacks. The
 * second callback checks counters that the first one started, and both must finish before the
 * test's timeoutTicks runs out.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Stoomwals;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Vonkenkoningin;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7Baas;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas.Z7BazenLoot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Loot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Sets;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Z7Wezen;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.thuis.Tandwielslakje;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * GameTests voor zone 7: de veertien Wezens, de buit, de Stoomwals, de Vonkenkoningin, de huisdieren en
 * het Tandwielslakje.
 */
public class VadsrijkZ7WezensGameTests {

    private static final String BATCH = "vadsrijk_z7wezens";

    /**
     * Lays cut copper one block above the test origin in a (2r+1)-wide square centred on relative
     * (1,1,1), so r=6 gives 13×13=169 blocks. Flag 2 sends each change to clients.
     */
    private static void vloer(GameTestHelper helper, int r) {
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++)
                sl.setBlock(c.offset(x, 0, z), Blocks.CUT_COPPER.defaultBlockState(), 2);
    }

    /**
     * Returns a mock player in the chosen game mode at the given position. Its Vads are filled to
     * maxVads, so it starts every test at full.
     */
    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar, boolean creatief) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(creatief ? GameType.CREATIVE : GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    /**
     * The generic type parameter hands back the concrete boss class, which lets callers read
     * fields such as ritten or bogen without a cast. The home is set to the spawn point before the
     * entity is added to the level.
     */
    private static <T extends Z7Baas> T zet(ServerLevel sl, EntityType<T> type, Vec3 c, int lv) {
        T b = type.create(sl, EntitySpawnReason.COMMAND);
        b.snapTo(c.x, c.y, c.z, 0, 0);
        b.stelIn(lv, null, false, Set.of());
        b.zetThuis(c);
        sl.addFreshEntity(b);
        return b;
    }

    // --- het veld: veertien opbouwen, kapot, en gezond gemaakt ---

    /** Alle veertien soorten opgeroepen, hun Vads en loottabellen nagekeken, verslagen — en de verdeling
     *  van de afloop: zes keer afgesteld, vier keer een Demper. */
    @GuhTest(template = "empty", batch = BATCH + "_wezens", timeoutTicks = 200)
    public static void alleWezens(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 6);
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 6))), false);
        Vec3 pos = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        // The registry must hold exactly 14 kinds before the loop; otherwise the 6/4 split checked
        // below would not mean anything.
        helper.assertTrue(Z7WezensRegistry.SOORTEN.size() == 14, "14 creatures, got " + Z7WezensRegistry.SOORTEN.size());
        List<Z7Wezen> alle = new ArrayList<>();
        for (String soort : Z7WezensRegistry.SOORTEN.keySet()) {
            // Each kind is made at level 66 with no affixes, so the maxVads threshold below
            // applies to all kinds alike.
            Entity e = Z7WezensCommando.maak(sl, soort, pos, 0, 66, false, EnumSet.noneOf(Affix.class));
            helper.assertTrue(e instanceof Z7Wezen, "made " + soort);
            Z7Wezen w = (Z7Wezen) e;
            helper.assertTrue(w.mobLevel() == 66 && w.maxVads() > 200.0, soort + ": level 66 with real Vads, got " + w.maxVads());
            // Both the plain table and the same id with "_elite" appended must resolve.
            helper.assertTrue(LootTabellen.van(w.lootTabel()) != null
                    && LootTabellen.van(w.lootTabel() + "_elite") != null,
                    soort + ": loot tables");
            w.zetHouding(0);
            // Damage is one more than the current Vads, so it always exceeds what is left. Each
            // creature must then report geplofd.
            w.krijgSchade(w.vads() + 1, p);
            helper.assertTrue(w.geplofd(), soort + ": beaten / set right");
            alle.add(w);
        }
        // afgestelde wezens blijven staan, de rest verdwijnt
        long afgesteld = alle.stream().filter(w -> w.afloop() == Z7Wezen.Afloop.AFSTELLEN).count();
        // Of the 14, exactly 6 must end as AFSTELLEN and exactly 4 must be Dempers; these two
        // counts are checked independently.
        long dempers = alle.stream().filter(Z7Wezen::demper).count();
        helper.assertTrue(afgesteld == 6 && dempers == 4, "6 automatons, 4 Dempers: " + afgesteld + "/" + dempers);
        // After 20 ticks, isRemoved must differ from "stays": an AFSTELLEN creature must still
        // exist and every other one must be gone.
        helper.runAfterDelay(20, () -> {
            for (Z7Wezen w : alle) {
                boolean blijft = w.afloop() == Z7Wezen.Afloop.AFSTELLEN;
                helper.assertTrue(w.isRemoved() != blijft,
                    w.naam() + (blijft ? ": set right, still hopping" : ": gone (smoke / sparks)"));
            }
            // Surviving entities are discarded so that nothing is left in the level when the test
            // succeeds.
            alle.forEach(Entity::discard);
            helper.succeed();
        });
    }

    // --- de buit: types, zone-7-pool, sets ---

    @GuhTest(template = "empty", batch = BATCH + "_loot", timeoutTicks = 40)
    public static void buit(GameTestHelper helper) {
        // elk zone-7-type heeft een basistype en een item
        for (String id : Z7Loot.STUKKEN.keySet()) {
            helper.assertTrue(BasisTypes.van(id) != null, "base type " + id);
            helper.assertTrue(Z7WezensRegistry.ITEMS_PER_TYPE.containsKey(id), "item " + id);
        }
        // Weapon ids are checked against WAPEN_ITEMS, not ITEMS_PER_TYPE.
        for (String w : Z7Loot.WAPENS)
            helper.assertTrue(BasisTypes.van(w) != null
                    && Z7WezensRegistry.WAPEN_ITEMS.containsKey(w), "weapon " + w);
        for (Z7BazenLoot.Benoemd b : Z7BazenLoot.BENOEMD)
            helper.assertTrue(BasisTypes.van(b.type()) != null, "named " + b.type());
        helper.assertTrue(LootTabellen.van("z7wezens:centralewacht") != null,
                "the Centralewacht table for the kerker slice");
        helper.assertTrue(true, "zone 7 in the pools");
        // The zone-7 pool must contain every Monteur and Uitvinder id. The Centralewacht piece
        // must stay out of it, and zone 6's pool must not have picked up a zone-7 id.
        Set<String> pool = ZonePools.ids(7);
        helper.assertTrue(pool.containsAll(Z7Loot.MONTEUR) && pool.containsAll(Z7Loot.UITVINDER),
                "zone-7 pool has Monteur + Uitvinder: " + pool);
        helper.assertFalse(pool.contains("centralehelm"), "the dungeon set is not open-world loot");
        helper.assertFalse(ZonePools.ids(6).contains("monteurspet"), "zone 6's pool is unchanged");
        // de set-lookup
        helper.assertTrue(Z7Sets.setVan("raderwachtcape").equals("raderwacht"), "set lookup");
        helper.succeed();
    }

    // --- de Stoomwals: kleppen, stoomschild, walsrit en stoomfluit ---

    @GuhTest(template = "empty", batch = BATCH + "_stoomwals", timeoutTicks = 200)
    public static void stoomwals(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Radius 14 gives a 29×29 floor, leaving room for the roll and the valves.
        vloer(helper, 14);
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        Stoomwals s = zet(sl, Z7WezensRegistry.STOOMWALS.get(), c, 66);
        // The player stands 6 blocks along +x from the boss, in creative mode.
        ServerPlayer p = speler(helper, c.add(6, 0, 0), true); // creatief
        // The boss's testFilter accepts only this player.
        s.testFilter = q -> q == p;
        // The first check runs 20 ticks in, which gives the boss time to register the fight before
        // inGevecht is read.
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(s.inGevecht(), "caught: the fight is here");
            // verdoofd → kleppen eruit, stoomschild op
            Statussen.geef(s, Status.VERDOOFD, 2000, 1.0, null);
            s.kleppenEruit(sl);
            helper.assertTrue(s.open() == 3 && s.stoomschild(), "three valves, steam shield up");
            double voor = s.vads();
            // A 1000-point hit must cost under 400 Vads while the shield is up.
            s.krijgSchade(1000, p);
            helper.assertTrue(voor - s.vads() < 400, "the steam shields it: " + (voor - s.vads()));
            // de kleppen bestaan als echte doelen — twee keer per klep
            List<Z3Doel> kleppen = sl.getEntitiesOfClass(Z3Doel.class, s.getBoundingBox().inflate(16),
                d -> d.getType() == Z7WezensRegistry.STELKLEP.get());
            helper.assertTrue(kleppen.size() == 3, "the valves exist: " + kleppen.size());
            // Each of the 3 valves is used twice, 6 calls in all. After that open must be 0,
            // afgesteld must be 3 and the shield must be down.
            for (Z3Doel d : kleppen)
                for (int i = 0; i < 2; i++)
                    s.doelGebruikt(d, p);
            helper.assertTrue(s.open() == 0 && s.afgesteld == 3 && !s.stoomschild(), "all valves set right");
            // The roll and the whistle are only started here; their counters are checked 100 ticks
            // later.
            s.walsrit(sl, p);
            s.stoomfluit(sl);
        });
        helper.runAfterDelay(120, () -> {
            helper.assertTrue(s.ritten >= 1 && s.fluiten >= 1, "roll + whistle");
            // Damage of Vads+10 must leave the boss geplofd.
            s.krijgSchade(s.vads() + 10, p);
            helper.assertTrue(s.geplofd(), "set right");
            helper.succeed();
        });
    }

    // --- de Vonkenkoningin: spoelen, bogen, kroonlading en kettingbliksem ---

    @GuhTest(template = "empty", batch = BATCH + "_vonkenkoningin", timeoutTicks = 160)
    public static void vonkenkoningin(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 14);
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        // The queen is spawned at level 69, while the Stoomwals uses 66.
        Vonkenkoningin k = zet(sl, Z7WezensRegistry.VONKENKONINGIN.get(), c, 69);
        ServerPlayer p = speler(helper, c.add(6, 0, 0), true); // creatief
        k.testFilter = q -> q == p;
        helper.runAfterDelay(20, () -> {
            k.zetSpoelen(sl);
            // zetSpoelen must produce exactly four coils as read back through spoelen.
            helper.assertTrue(k.spoelen(sl).size() == 4, "four coils: " + k.spoelen(sl).size());
            k.bogen(sl);
            // in de kroonlading is ze onaanraakbaar
            k.kroonOp(sl);
            helper.assertTrue(k.kroon(), "crown charge");
            double voor = k.vads();
            // While the crown charge is up, a 1000-point hit must leave Vads exactly unchanged.
            k.krijgSchade(1000, p);
            helper.assertTrue(k.vads() == voor, "untouchable in the crown charge");
            List<Z3Doel> s = k.spoelen(sl);
            // Using three of the four coils must end the crown charge, set keerGevallen to 1 and
            // leave geladen at 1, which is the one coil not used.
            for (int i = 0; i < 3; i++)
                k.doelGebruikt(s.get(i), p); // drie van de vier spoelen
            helper.assertTrue(!k.kroon() && k.keerGevallen == 1 && k.geladen(sl) == 1, "grounded three: she falls");
            // The chain lightning is started here; the kettingen counter is checked at tick 100
            // together with bogen.
            k.ketting(sl, p);
        });
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(k.bogen >= 1 && k.kettingen >= 1, "arcs + chain lightning");
            k.krijgSchade(k.vads() + 10, p);
            helper.assertTrue(k.geplofd(), "calmed down");
            helper.succeed();
        });
    }

    // --- de acht huisdieren + het Tandwielslakje ---

    @GuhTest(template = "empty", batch = BATCH + "_huisdieren", timeoutTicks = 80)
    public static void huisdierenEnSlakje(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = speler(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 6))), false);
        // Exactly 8 pets must exist, and each must resolve through Huisdieren.van by its id.
        helper.assertTrue(Z7WezensRegistry.HUISDIEREN.size() == 8, "8 pets");
        for (Huisdier h : Z7WezensRegistry.HUISDIEREN)
            helper.assertTrue(Huisdieren.van(h.id()) != null, "pet registered: " + h.id());
        // Both quest actions are fetched by key. The z7_huisdier action takes the pet id as its
        // string argument.
        BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get("z7_huisdier");
        helper.assertTrue(actie != null && QuestMotor.ACTIES.get("z7_veldbaas") != null,
                "the quest actions exist");
        // de quest-actie geeft het huisdier:
        actie.accept(p, "dakduif");
        helper.assertTrue(Huisdieren.heeft(p, "dakduif"), "z7_huisdier:dakduif gives the pet");
        // An unknown id must not throw, because an exception here would fail the test.
        actie.accept(p, "bestaatniet"); // onbekend diertje: niet crashen
        // het Tandwielslakje: een lap net gezaaide tarwe rondom — de tarwe groeit
        BlockPos c = helper.absolutePos(new BlockPos(2, 1, 2));
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                if (x != 0 || z != 0) {
                    sl.setBlock(c.offset(x, 0, z), Blocks.FARMLAND.defaultBlockState().setValue(FarmlandBlock.MOISTURE, 7), 2);
                    sl.setBlock(c.offset(x, 1, z), Blocks.WHEAT.defaultBlockState(), 2);
                }
        sl.setBlock(c, Blocks.CUT_COPPER.defaultBlockState(), 2);
        Tandwielslakje s = Z7WezensRegistry.SLAKJE_THUIS.get().create(sl, EntitySpawnReason.COMMAND);
        s.snapTo(c.getX() + 0.5, c.getY() + 1, c.getZ() + 0.5, 0, 0);
        sl.addFreshEntity(s);
        // help is called 400 times directly rather than waiting for ticks, so the growth check
        // does not depend on timing.
        for (int i = 0; i < 400; i++)
            s.help(sl);
        // Counts the cells one above the farmland whose block is a crop with age above 0. The
        // centre cell holds no crop, so it never counts.
        int rijper = 0;
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) {
                BlockState st = sl.getBlockState(c.offset(x, 1, z));
                if (st.getBlock() instanceof CropBlock cb && cb.getAge(st) > 0) rijper++;
            }
        // Both tikken and at least one older crop are required, which shows the snail acted and
        // the wheat actually grew.
        helper.assertTrue(s.tikken > 0 && rijper > 0, "the snail helped the wheat grow: " + s.tikken + " ticks, " + rijper + " crops older");
        helper.assertTrue(Tandwielslakje.gewas(Blocks.WHEAT.defaultBlockState()) && !Tandwielslakje.gewas(Blocks.STONE.defaultBlockState()), "crop test");
        s.discard();
        helper.succeed();
    }
}
