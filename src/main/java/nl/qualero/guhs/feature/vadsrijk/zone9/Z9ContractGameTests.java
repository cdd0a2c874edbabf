/*
 * Game tests that check the contract of the ninth zone: gate and lookup tables, the closed and
 * open states of its border, its world places and areas, the synced per-player state, its paper
 * blocks, and the rules for its ids, quests and language strings. Each test collects failure
 * labels through eis instead of stopping at the first failure, then af asserts the list is empty,
 * so one run reports every broken check. The gate overrides set by poort are static and shared by
 * the whole batch, so every test that calls poort undoes them through herstel in a finally block
 * before af runs.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootTable;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPlekken;
import nl.qualero.guhs.feature.vadsrijk.ambacht.PiepHaken;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Zone7Haken;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.Continent;
import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.npc.Reiskaart;
import nl.qualero.guhs.feature.vadsrijk.party.Wachtrijen;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.NiemandslandBoek;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.Terugkeer;
import nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.Z9Reizen;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9Blokken;
import nl.qualero.guhs.feature.vadsrijk.zone9.wereld.Z9WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortConfig;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Het contract van de negende zone.
 */
public class Z9ContractGameTests {
    /**
     * Batch name shared by all five tests, so they run together.
     */
    private static final String BATCH = "z9_contract";

    public static final Set<String> WACHT = Set.of();

    /**
     * Sets the static test overrides: zone `open` becomes the highest open zone, the book override
     * becomes 0 and strict mode turns on. Voltooiing.ververs() runs after all three, so it works
     * from the new values. Each call replaces the previous override, which is how dichtEnOpen
     * steps from 7 to 8 to 9.
     */
    private static void poort(int open) {
        ZonePoortConfig.TEST = open;
        ZonePoortConfig.TEST_BOEK = 0;
        ZonePoort.TEST_STRENG = true;
        Voltooiing.ververs();
    }

    /**
     * Reverses poort by clearing the overrides and refreshing again, then wipes the player's quest
     * log, the "zonepoort" entry in its extra data and the gate cache for its UUID. Without this,
     * a later test in the batch would start with zone 9 open or with stale per-player gate data.
     */
    private static void herstel(ServerPlayer p) {
        ZonePoortConfig.TEST = null;
        ZonePoortConfig.TEST_BOEK = null;
        ZonePoort.TEST_STRENG = false;
        Voltooiing.ververs();
        Questlog.wisAlles(p);
        Spelers.data(p).extra.remove("zonepoort");
        ZonePoort.vergeetCache(p.getUUID());
    }

    /**
     * Mock player in survival mode with an empty quest log, so no flag or quest from an earlier
     * test is carried over.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Questlog.wisAlles(p);
        return p;
    }

    /**
     * Writes a compound with s = 2 under the quest id in the player's "q" data. It copies the
     * existing "q" compound, or an empty one, adds the entry and stores it back, so quests already
     * recorded there are kept.
     */
    private static void klaar(ServerPlayer p, String quest) {
        CompoundTag k = new CompoundTag();
        k.putInt("s", 2);
        CompoundTag q = Questlog.data(p).getCompoundOrEmpty("q").copy();
        q.put(quest, k);
        Questlog.data(p).put("q", q);
    }

    /**
     * Adds the label only when the check fails. A test then passes exactly when nothing was added.
     */
    private static void eis(List<String> fout, String wat, boolean ok) {
        if (!ok) {
            fout.add(wat);
        }
    }

    private static void af(GameTestHelper helper, List<String> fout) {
        // On failure the message is the count followed by every label, for example "2: [music,
        // hub]".
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout);
        helper.succeed();
    }

    /** Ziet deze speler dit verborgen onderdeel? */
    private static boolean zichtbaar(ServerPlayer p, String id) {
        // An id with no registered predicate counts as visible. Otherwise the predicate decides
        // for this player.
        Predicate<ServerPlayer> f = Voltooiing.VERBORGEN.get(id);
        return f == null || f.test(p);
    }

    // ------------------------------------------------------------------
    // De tabellen
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void tabellen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        Language taal = Language.getInstance();
        List<String> fout = new ArrayList<>();
        try {
            // Zone 9 stays open for every check below. The finally block restores the gate even if
            // a check throws.
            poort(9);
            // De zone.
            eis(fout, "gate", ZonePoort.zoneTop(9) == 86
                    && ZonePoort.plekZone("opengeslagen_boek") == 9
                    && ZonePoort.zoneId("z9") == 9);
            // The return hub for zone 9 must be the same position as the town anchor.
            eis(fout, "hub", Z9WereldPlekken.BOEKENLEGGER.equals(Terugkeer.hubVan(9)));
            eis(fout, "continent", Continent.op(5994.0, 69.0, -984.0));
            // Puts the player at the same continent point checked just above. Asked with an empty
            // name, the raid queue must pick "z8" from there.
            p.snapTo(5994.5, 69.0, -983.5);
            eis(fout, "raid queue: the nearest raid, not silently z6", "z8".equals(Wachtrijen.welk(p, "")));
            // Asked for zone 9 with a null argument, the loot pool must still hold at least ten
            // entries.
            eis(fout, "pool falls back to a lower zone", ZonePools.voorZone(9, null).size() >= 10);
            // Het ambacht.
            eis(fout, "craft spots", Z9WereldPlekken.BOEKENLEGGER.equals(AmbachtPlekken.plek(9, "z9_boekenlegger"))
                    && AmbachtPlekken.plek(9, "z8_driesprong") == null);
            eis(fout, "craft page", taal.has("vadsrijk.ambacht.boek.cat.plekken.9"));
            eis(fout, "cores + teachers",
                    Zone7Haken.zone7Baas("vr_z9_baas_wolf") && Zone7Haken.werkplaats("z9_leermeester_naaien"));
            // Elke zone een eigen vak op het ambachtsscherm, een lager dan het zonenummer.
            Set<Integer> vakken = new HashSet<>();
            // Zone z must map to screen block z - 1, for example zone 9 to block 8. HashSet.add
            // returns false on a repeat, so two zones sharing a block also fail here.
            for (int z = 1; z <= 9; z++) {
                eis(fout, "craft screen block " + z, PiepHaken.vak(z, true) == z - 1
                        && vakken.add(PiepHaken.vak(z, true)));
            }
            // Id 99 must land on block 9 when the flag is true, and the add must succeed, so that
            // block cannot be one of 0 to 8 used above. With the flag false it is block 7.
            eis(fout, "craft screen: the Paradise never on a zone's block",
                    vakken.add(PiepHaken.vak(99, true)) && PiepHaken.vak(99, true) == 9
                            && PiepHaken.vak(99, false) == 7);
            // Muziek.
            eis(fout, "music", "z9_bigguhs".equals(id(GeluidPlan.streekOp(5787.0, 102.0, -1258.0)))
                    && "z9_boek".equals(id(GeluidPlan.streekOp(5600.0, 70.0, -1600.0))));
            // Either theme passes, so this check holds before and after a dedicated wolf theme
            // exists.
            eis(fout, "boss theme (the general one until the leven slice adds it)",
                    List.of("wolf", "algemeen").contains(
                            GeluidPlan.baasThema("vr_z9_baas_wolf")));
            // Zone 9 must not appear among the no-man's-land book pages.
            eis(fout, "no no-man's-land page 9", !NiemandslandBoek.paginas().contains(9));
            // De verhaallijn.
            eis(fout, "quest numbers", ZoneBoeken.zoneVan("z9_vl1_gered") == 9);
            // Het bord op het vasteland.
            for (int i = 1; i <= 4; i++) {
                // Sign keys 1 to 4 must exist, and their text must not contain any of the three
                // words in the pattern.
                eis(fout, "sign line " + i, taal.has("vadsrijk.vasteland.bord.s." + i)
                        && !taal.getOrDefault("vadsrijk.vasteland.bord.s." + i)
                                .matches(".*(Kleine zone|Boek|sprook).*"));
            }
        } finally {
            // Runs before af, so a failed assertion never leaves the gate overrides in place for
            // the next test.
            herstel(p);
        }
        af(helper, fout);
    }

    /**
     * Null-safe id, so the checks can compare a region id directly when no region is found.
     */
    private static String id(GeluidPlan.Streek s) {
        return s == null ? null : s.id();
    }

    // ------------------------------------------------------------------
    // Dicht en open
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void dichtEnOpen(GameTestHelper helper) {
        // The closed phase checks every point with zone 7, then zone 8 as the highest open zone,
        // because both lie below zone 9.
        ServerPlayer p = speler(helper);
        ServerLevel sl = helper.getLevel();
        List<String> fout = new ArrayList<>();
        // Punten op en langs de rand die open moeten zijn zodra de zone open is.
        int[][] rand = {
            {5640, -1250},
            {6240, -1250},
            {5940, -1480},
            {5940, -1020},
            {5994, -984},
            {5812, -868},
            {5952, -1492},
            {6330, -1000}
        };
        // Same order as the other tests: the whole sequence runs before herstel in finally, and af
        // runs only after that.
        try {
            // ---- Dicht ----------------------------------------------------
            for (int open : new int[]{7, 8}) {
                // Each pass reapplies the gate, replacing the previous override.
                poort(open);
                for (Z9WereldPlekken.Sprookje s : Z9WereldPlekken.SPROOKJES) {
                    // While the zone is closed, every tale must be blocked by a barrier and have a
                    // negative mist depth.
                    eis(fout, open + ": closed: " + s.sleutel(), !Barrieres.vrij(s.x(), s.y(), s.z())
                            && GrauweNevel.diepte(s.x(), s.z()) < 0.0);
                }
                // The continent point still belongs to zone 9, but the server must treat that zone
                // as closed, and not all zones may be open.
                eis(fout, open + ": closed by the server",
                        ZonePoort.zoneOp(5994.5, 69.0, -983.5) == 9
                        && ZonePoort.serverDicht(p, 9) && !ZonePoort.alleOpen());
                // Ook gevonden: geen plek op de reiskaart.
                Questlog.zetVlag(p, "z9_boekenlegger", true);
                // The flag that would normally reveal the town is already set, yet neither the map
                // places, the named places nor the captain's destinations may include zone 9.
                eis(fout, open + ": nothing on the travel map",
                        Reiskaart.bouw(p).plekken().stream().noneMatch(plek -> plek.id().equals("opengeslagen_boek"))
                        && Reiskaart.namen(p).stream().noneMatch(plek -> plek.zone() == 9)
                        && !QuestMotor.reisDoelen(p, "kapitein").contains("opengeslagen_boek"));
                // A non-null travel lock means the route to the book is shut.
                eis(fout, open + ": the travel line is shut",
                        QuestMotor.reisSlot(p, "opengeslagen_boek") != null);
                // The zone 9 book page must be hidden while the zone is closed.
                eis(fout, open + ": no book page", !zichtbaar(p, "zone9"));

                // Buiten de nevel: geen z9-naam en geen duw van de poort.
                for (int x = 5568; x <= 6335; x += 8) {
                    // Samples an 8-block grid over the box x 5568..6335, z -1664..-833, which is
                    // the same box the area scan in plekken uses.
                    for (int z = -1664; z <= -833; z += 8) {
                        // Only cells with a mist depth of zero or more are checked. Those cells
                        // must show no z9 area name, and the gate must not claim them for any zone
                        // (zoneOp returns 0).
                        if (GrauweNevel.diepte(x, z) >= 0.0) {
                            Gebieden.Gebied g = Gebieden.op(x, 70.0, z);
                            eis(fout, open + ": name shown at " + x + "," + z + ": " + g,
                                    g == null || !g.id().startsWith("z9_"));
                            eis(fout, open + ": gate pushes at " + x + "," + z,
                                    ZonePoort.zoneOp(x + 0.5, 70.0, z + 0.5) == 0);
                        }
                    }
                }
                // Music at this point must be absent or belong to a region whose id does not start
                // with z9.
                eis(fout, open + ": music", GeluidPlan.streekOp(5700.0, 70.0, -850.0) == null
                        || !id(GeluidPlan.streekOp(5700.0, 70.0, -850.0)).startsWith("z9"));
            }
            // Records which zone these two positions report as nearest while zone 9 is still
            // closed, after the zone 8 pass. The open phase compares against these values.
            int paal8 = NiemandslandBoek.dichtsteZone(5859.0, -1665.0);
            int vuur8 = NiemandslandBoek.dichtsteZone(5788.0, -1786.0);

            // ---- Open -----------------------------------------------------
            poort(9);
            // Once zone 9 is the open zone, every tale must be free of barriers and have a
            // positive mist depth.
            for (Z9WereldPlekken.Sprookje s : Z9WereldPlekken.SPROOKJES) {
                eis(fout, "open: " + s.sleutel(), Barrieres.vrij(s.x(), s.y(), s.z())
                        && GrauweNevel.diepte(s.x(), s.z()) > 0.0);
            }
            // The label includes the barrier kind at that point, so a failure shows what is still
            // blocking it.
            for (int[] r : rand) {
                eis(fout, "open: " + r[0] + "," + r[1] + " (" + Barrieres.soort(r[0], 70.0, r[1], false) + ")",
                        Barrieres.vrij(r[0], 70.0, r[1]));
            }
            // A 5-block grid over x 5568..5823, z -860..-800 must keep a mist depth of at least 20
            // even with the zone open.
            for (int x = 5568; x <= 5823; x += 5) {
                for (int z = -860; z <= -800; z += 5) {
                    eis(fout, "mist on the border at " + x + "," + z, GrauweNevel.diepte(x, z) >= 20.0);
                }
            }
            // Buren die nog dicht zijn, blijven dicht.
            eis(fout, "the ring and the land to the north stay closed", !Barrieres.vrij(4950.0, 224.0, -1774.0)
                    && !Barrieres.vrij(5788.0, 77.0, -1786.0));
            // Opening zone 9 must not change which zone these two positions report as nearest.
            eis(fout, "the Kleinweg's things stay on their page",
                    NiemandslandBoek.dichtsteZone(5859.0, -1665.0) == paal8
                    && NiemandslandBoek.dichtsteZone(5788.0, -1786.0) == vuur8);

            // ---- En door ---------------------------------------------------
            eis(fout, "all open", ZonePoort.alleOpen());
            // Gives the player the one outside prerequisite quest and a highest zone of 6, and
            // clears the town flag. This separates "the zone is visible" from "the player may
            // travel there".
            klaar(p, "z5_hq10_stormrand");
            ZonePoort.zetHoogste(p, 6);
            Questlog.zetVlag(p, "z9_boekenlegger", false);
            // With the continent open, the player's own door to zone 9 is not shut, even without
            // the town flag.
            eis(fout, "its door is the continent's", !ZonePoort.dicht(p, 9));
            // The page and the map place must show, but travel stays off and the lock returns this
            // exact language key.
            eis(fout, "shown, not travelled to",
                    zichtbaar(p, "zone9") && Reiskaart.bouw(p).plekken().stream()
                            .anyMatch(plek -> plek.id().equals("opengeslagen_boek"))
                    && !Z9Reizen.magZien(p) && "vadsrijk.npc.reis.slot.opengeslagen_boek".equals(Z9Reizen.slot(p)));
            // Setting the town flag must be the only thing needed to unlock travel, with no lock
            // left on the route.
            Questlog.zetVlag(p, "z9_boekenlegger", true);
            eis(fout, "travel: only that", Z9Reizen.magZien(p)
                    && QuestMotor.reisSlot(p, "opengeslagen_boek") == null);

            // Puts the player back at the continent point with no last open position remembered.
            // Per its label, controleer must return false here, meaning the player is pushed back.
            p.snapTo(5994.5, 69.0, -983.5);
            ZonePoort.zetLaatstOpen(p, null);
            eis(fout, "pushed back", !ZonePoort.controleer(sl, p, 2L));
        } finally {
            herstel(p);
        }
        af(helper, fout);
    }

    // ------------------------------------------------------------------
    // De plekken
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void plekken(GameTestHelper helper) {
        Language taal = Language.getInstance();
        List<String> fout = new ArrayList<>();
        // Every world anchor must have a z9_ key and a position whose zone lookup returns Z9.
        for (Map.Entry<String, BlockPos> e : Z9WereldPlekken.ALLE.entrySet()) {
            var b = e.getValue();
            eis(fout, e.getKey() + " in the box: " + b.toShortString(), e.getKey().startsWith("z9_")
                    && VadsrijkZones.zoneVan(b.getX(), b.getY(), b.getZ()) == VadsrijkZones.Zone.Z9);
        }
        // Gebieden.
        for (Z9WereldPlekken.Gebied g : Z9WereldPlekken.GEBIEDEN) {
            // Each area must be registered by id, have a name key and keep its core levels within
            // 79..86. Both core corners must also fall inside the Z9 box.
            eis(fout, g.id() + ": a named area in the box", Gebieden.van(g.id()) != null
                    && taal.has(g.naamKey()) && g.kern().minLevel() >= 79 && g.kern().maxLevel() <= 86
                    && VadsrijkZones.Zone.Z9.inVak(g.kern().minX(), g.kern().minZ())
                    && VadsrijkZones.Zone.Z9.inVak(g.kern().maxX(), g.kern().maxZ()));
            // Comparing two booleans means an area is a town exactly when its id is
            // z9_boekenlegger, no more and no fewer.
            eis(fout, g.id() + ": town", g.stad() == g.id().equals("z9_boekenlegger"));
        }
        // De sprookjes: dertien, elk in een eigen veilig gebied, zonder overlap.
        List<Z9WereldPlekken.Sprookje> t = Z9WereldPlekken.SPROOKJES;
        // The tale keys must match Z9Ids.SPROOKJES element for element, so the order is fixed too.
        eis(fout, "thirteen, in Z9Ids order", t.stream().map(Z9WereldPlekken.Sprookje::sleutel).toList()
                .equals(Z9Ids.SPROOKJES));
        for (int i = 0; i < t.size(); i++) {
            Z9WereldPlekken.Sprookje s = t.get(i);
            // Numbers start at 1 and follow list order, for example index 0 has number 1.
            eis(fout, s.sleutel() + ": number", s.nr() == i + 1);
            // The area found at a tale's centre must be that tale's own area and be marked safe.
            Z9WereldPlekken.Gebied g = Z9WereldPlekken.gebied(s.x(), s.z());
            eis(fout, s.sleutel() + ": its own area in the middle: " + (g == null ? "-" : g.id()),
                    g != null && g.id().equals(s.gebied()) && g.veilig());
            eis(fout, s.sleutel() + ": safe", Z9WereldPlekken.veilig(s.x(), s.z()));
            // Compares each pair once, since j < i. Only tales with a positive radius are checked:
            // their centres must be more than the two radii plus 8 apart, so radii 20 and 30 need
            // a distance above 58.
            for (int j = 0; j < i; j++) {
                Z9WereldPlekken.Sprookje o = t.get(j);
                if (s.straal() > 0 && o.straal() > 0) {
                    eis(fout, s.sleutel() + " and " + o.sleutel() + " overlap", Math.hypot(
                            s.x() - o.x(), s.z() - o.z()) > s.straal() + o.straal() + 8);
                }
            }
            // Both anchors use a two-digit number, for example tale 3 needs "z9_03_slotbord" and
            // "z9_03_decor".
            for (String a : List.of("slotbord", "decor")) {
                eis(fout, s.sleutel() + ": anchor " + a,
                        Z9WereldPlekken.plek(String.format("z9_%02d_%s", s.nr(), a)) != null);
            }
        }
        // Elk wild gebied heeft genoeg ruimte buiten de sprookjes om te jagen.
        for (String id : List.of(
                "z9_haag", "z9_links", "z9_rechts", "z9_linkerrand", "z9_rechterrand", "z9_vouw", "z9_inkt")) {
            // Counts 4-block grid points that lie in this area and are not within 8 blocks of any
            // tale. Every counted point must be neither safe nor a town, and at least 100 points
            // are needed.
            int n = 0;
            for (int x = 5568; x <= 6335; x += 4) {
                for (int z = -1664; z <= -833; z += 4) {
                    Z9WereldPlekken.Gebied g = Z9WereldPlekken.gebied(x, z);
                    if (g != null && g.id().equals(id) && Z9WereldPlekken.sprookje(x, z, 8.0) == null) {
                        eis(fout, id + " is wild", !g.veilig() && !g.stad());
                        n++;
                    }
                }
            }
            eis(fout, id + ": room to hunt: " + n, n >= 100);
        }
        // Every counter id must carry the z9_ prefix.
        for (String id : Z9Ids.TELLERS.keySet()) {
            eis(fout, "teller " + id, id.startsWith("z9_"));
        }
        af(helper, fout);
    }

    // ------------------------------------------------------------------
    // De sync
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void stand(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        List<String> fout = new ArrayList<>();
        try {
            // Starts again from an empty log, so the first check sees a fresh character.
            Questlog.wisAlles(p);
            // An empty log gives payload (0, 0), a count of zero and not all tales done.
            eis(fout, "empty", Z9Stand.van(p).equals(new Z9StandPayload(0, 0))
                    && Z9Stand.aantal(p) == 0 && !Z9Stand.alle(p));
            // Elk gemeld slot zet zijn bit; twee keer hetzelfde slot meldt maar een keer.
            int[] gehoord = {0};
            // The hook adds 1 << i for each slot reported for this player. Toren at index 0 gives
            // 1 and repel at index 12 gives 4096, so 4097 means each was reported once. A second
            // repel report would push the total to 8193.
            Z9Stand.SlotHaak haak = (wie, i) -> gehoord[0] += (wie == p ? 1 << i : 0);
            Z9Stand.BIJ_SLOT.add(haak);
            try {
                Z9Stand.zetSlot(p, "toren", true);
                Z9Stand.zetSlot(p, "repel", true);
                Z9Stand.zetSlot(p, "repel", true);
            } finally {
                // BIJ_SLOT is a shared static list, so the hook is removed even when a call
                // throws. This keeps it from counting slots in other tests.
                Z9Stand.BIJ_SLOT.remove(haak);
            }
            eis(fout, "told once per line: " + gehoord[0], gehoord[0] == 4097);
            // Slots can be read by index or by name, and setting one also sets the quest flag
            // z9_slot_toren for toren.
            eis(fout, "two lines", Z9Stand.slot(p, 0) && Z9Stand.slot(p, "repel")
                    && !Z9Stand.slot(p, 5) && Z9Stand.aantal(p) == 2
                    && Questlog.vlag(p, "z9_slot_toren"));
            // Sets strips 1 and 32. Strip 31 must stay unset, and the strip count must be 2.
            Z9Stand.zetStrook(p, 1, true);
            Z9Stand.zetStrook(p, 32, true);
            eis(fout, "strips 1 and 32", Z9Stand.strook(p, 1) && Z9Stand.strook(p, 32)
                    && !Z9Stand.strook(p, 31) && Z9Stand.strookjes(p) == 2);
            // Without force, stuur reports nothing to send because nothing changed since the state
            // was last sent. With force, it sends.
            eis(fout, "sent only when changed", !Z9Stand.stuur(p, false) && Z9Stand.stuur(p, true));
            // Both a finished quest and a flag are changed here, and an unforced stuur must then
            // report that there is something to send.
            klaar(p, "z9_bi3_vierde");
            Questlog.zetVlag(p, "z9_doorn_gevonden", true);
            eis(fout, "a changed flag is noticed", Z9Stand.stuur(p, false));

            // Setting the last slot for every tale must make alle true.
            for (String s : Z9Ids.SPROOKJES) {
                Z9Stand.zetSlot(p, s, true);
            }
            Z9Stand.zetEzelsoor(p, true);
            eis(fout, "all", Z9Stand.alle(p) && Z9Stand.ezelsoor(p));
            // Over de lijn, en weer terug.
            Z9StandPayload s = Z9Stand.van(p);
            // The codec must write exactly 8 bytes, that is two 4-byte ints, and decode back to an
            // equal payload.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            Z9StandPayload.STREAM_CODEC.encode(buf, s);
            eis(fout, "two ints over the line", buf.readableBytes() == 8
                    && Z9StandPayload.STREAM_CODEC.decode(buf).equals(s));
            // De stand hoort bij het personage.
            CompoundTag npc = Spelers.data(p).extra.get("npc").copy();
            Questlog.wisAlles(p);
            eis(fout, "another character: empty", Z9Stand.van(p).equals(new Z9StandPayload(0, 0)));
            Spelers.data(p).extra.put("npc", npc);
            eis(fout, "logged in again: the same picture", Z9Stand.van(p).equals(s));

            // The client mirror is filled from the payload. The doorn and fourth-house values come
            // from the flag and quest set earlier, and they are reset at the end so the client
            // state does not leak.
            Z9Stand.Client.zet(s);
            eis(fout, "client", Z9Stand.Client.slot(12) && Z9Stand.Client.alle()
                    && Z9Stand.Client.ezelsoor() && Z9Stand.Client.strook(32)
                    && !Z9Stand.Client.strook(2) && Z9Stand.Client.doornGevonden()
                    && Z9Stand.Client.vierdeHuis());
            Z9Stand.Client.zet(new Z9StandPayload(0, 0));
        } finally {
            herstel(p);
        }
        af(helper, fout);
    }

    // ------------------------------------------------------------------
    // De papierblokken
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void papierblokken(GameTestHelper helper) {
        Language taal = Language.getInstance();
        List<String> fout = new ArrayList<>();
        ServerLevel sl = helper.getLevel();
        // The Kleur enum must have exactly eight constants.
        int kleuren = Z9Blokken.Kleur.values().length;
        eis(fout, "eight colours", kleuren == 8);
        // Het aantal blokstaten per blok.
        Map<Block, Integer> staten = Map.of(
                Z9Blokken.PAPIERGRAS.get(), 8,
                Z9Blokken.PAPIERGRAS_PLAAT.get(), 48,
                Z9Blokken.INKTLETTER.get(), 2,
                Z9Blokken.INKTLETTER_PLAAT.get(), 12,
                Z9Blokken.PAPIER.get(), 3,
                Z9Blokken.PAPIER_PLAAT.get(), 6,
                Z9Blokken.SPRIETPLAAT.get(), 16,
                Z9Blokken.SPRIET.get(), 8,
                Z9Blokken.LINT.get(), 1,
                Z9Blokken.LINT_PLAAT.get(), 6);
        // The state-count table must cover exactly as many blocks as Z9Blokken.ALLE.
        eis(fout, "ten blocks", staten.size() == Z9Blokken.ALLE.size());
        for (var h : Z9Blokken.ALLE) {
            Block b = h.get();
            // The registry path must carry the vr_z9_ prefix. The same path is used for the
            // block.guhs. language key.
            String id = BuiltInRegistries.BLOCK.getKey(b).getPath();
            eis(fout, id + ": id", id.startsWith("vr_z9_"));
            // The number of possible block states must match the table entry for this block.
            eis(fout, id + ": states " + b.getStateDefinition().getPossibleStates().size(),
                    b.getStateDefinition().getPossibleStates().size() == staten.get(b));
            eis(fout, id + ": item + name", b.asItem() != Items.AIR && taal.has("block.guhs." + id));
            // orElseThrow fails the test if the block has no loot table key at all. A key that
            // resolves to the empty table fails the check.
            eis(fout, id + ": loot", sl.getServer().reloadableRegistries()
                    .getLootTable(b.getLootTable().orElseThrow()) != LootTable.EMPTY);
        }
        // Welke grond dragen bloemen?
        BlockPos grond = helper.absolutePos(new BlockPos(1, 1, 1));
        // Every ground check places the block at the fixed position grond and tests plants on the
        // position above it.
        BlockPos boven = grond.above();
        BlockState bloem = Blocks.POPPY.defaultBlockState();
        BlockState spriet = Z9Blokken.SPRIET.get().defaultBlockState();
        // On each full ground block a poppy and a blade must both be able to stand, and the block
        // must be in the DIRT tag.
        for (var h : List.of(Z9Blokken.PAPIERGRAS, Z9Blokken.INKTLETTER, Z9Blokken.PAPIER)) {
            sl.setBlockAndUpdate(grond, h.get().defaultBlockState());
            eis(fout, h.getId() + ": a flower stands", bloem.canSurvive(sl, boven)
                    && h.get().defaultBlockState().is(BlockTags.DIRT)
                    && spriet.canSurvive(sl, boven));
        }
        // Op een plaat groeit niets, en je loopt er op een halve blok hoogte.
        for (var h : List.of(Z9Blokken.PAPIERGRAS_PLAAT, Z9Blokken.INKTLETTER_PLAAT,
                Z9Blokken.PAPIER_PLAAT, Z9Blokken.SPRIETPLAAT)) {
            // On each slab nothing may grow, and the collision shape must top out at 0.5, as for a
            // bottom slab.
            sl.setBlockAndUpdate(grond, h.get().defaultBlockState());
            BlockState s = sl.getBlockState(grond);
            eis(fout, h.getId() + ": nothing grows on a slab",
                    !bloem.canSurvive(sl, boven) && !spriet.canSurvive(sl, boven));
            eis(fout, h.getId() + ": half a block to walk on", s.getCollisionShape(sl, grond)
                    .max(Direction.Axis.Y) == 0.5);
        }
        // Puts grass back underneath so the blade's collision shape is measured on ground it can
        // stand on. That shape must be empty.
        sl.setBlockAndUpdate(grond, Z9Blokken.PAPIERGRAS.get().defaultBlockState());
        eis(fout, "blades: no collision", spriet.getCollisionShape(sl, boven).isEmpty());
        // De kaartkleuren.
        eis(fout, "map colours", Z9Blokken.plaat(Z9Blokken.Kleur.ROZE).getMapColor(sl, grond) == MapColor.COLOR_PINK
                && Z9Blokken.PAPIERGRAS.get().defaultBlockState().getMapColor(sl, grond) == MapColor.QUARTZ
                && Z9Blokken.INKTLETTER.get().defaultBlockState().getMapColor(sl, grond) == MapColor.COLOR_BLUE
                && Z9Blokken.LINT_PLAAT.get().defaultBlockState().getMapColor(sl, grond) == MapColor.COLOR_RED);
        // The default slab state must be creme and a bottom slab.
        eis(fout, "default = creme",
                Z9Blokken.PAPIERGRAS_PLAAT.get().defaultBlockState().getValue(Z9Blokken.KLEUR) == Z9Blokken.Kleur.CREME
                        && Z9Blokken.PAPIERGRAS_PLAAT.get().defaultBlockState().getValue(SlabBlock.TYPE) == SlabType.BOTTOM);
        // De sprietplaat geeft zijn plaat, een dubbele plaat geeft er twee.
        List<ItemStack> d = Block.getDrops(
                Z9Blokken.SPRIETPLAAT.get().defaultBlockState(), sl, grond, null);
        // With a null entity, the blade slab drops one stack: the grass slab item, not itself.
        eis(fout, "the blade slab drops the slab: " + d, d.size() == 1
                && d.get(0).is(Z9Blokken.PAPIERGRAS_PLAAT.get().asItem()));
        d = Block.getDrops(Z9Blokken.plaat(Z9Blokken.Kleur.LILA).setValue(SlabBlock.TYPE, SlabType.DOUBLE),
                sl, grond, null);
        // A double slab drops a single stack with a count of 2.
        eis(fout, "a double slab drops two: " + d, d.size() == 1 && d.get(0).getCount() == 2);
        d = Block.getDrops(Z9Blokken.INKTLETTER.get().defaultBlockState(), sl, grond, null);
        eis(fout, "a letter drops itself: " + d, d.size() == 1
                && d.get(0).is(Z9Blokken.INKTLETTER.get().asItem()));
        // Een spriet laat alleen papier vallen.
        boolean alleenPapier = true;
        // Rolls the blade's drops 60 times because they can vary between rolls. The &= keeps
        // alleenPapier false once any stack is not paper.
        for (int i = 0; i < 60; i++) {
            for (ItemStack s : Block.getDrops(spriet, sl, grond, null)) {
                alleenPapier &= s.is(Items.PAPER);
            }
        }
        eis(fout, "a blade drops only paper", alleenPapier);
        // Clears the test block so the structure is left as it was.
        sl.setBlockAndUpdate(grond, Blocks.AIR.defaultBlockState());
        af(helper, fout);
    }

    // ------------------------------------------------------------------
    // De ids, en de regels
    // ------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void ids(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        // Checks the counts, and that quests and messages have no duplicates, using
        // distinct().count() against the size.
        eis(fout, "13 tales, 32 quests, 13 games", Z9Ids.SPROOKJES.size() == 13
                && Z9Ids.QUESTS.size() == 32 && Z9Ids.QUESTS.stream().distinct().count() == 32L
                && Z9Ids.SPELEN.size() == 13
                && Z9Ids.MELDINGEN.stream().distinct().count() == Z9Ids.MELDINGEN.size()
                && Z9Ids.WEZENS.size() == 7);
        // Every tale has exactly one last quest, and each of those is a known zone 9 quest.
        eis(fout, "a last quest per tale", Z9Ids.LAATSTE.keySet().equals(Set.copyOf(Z9Ids.SPROOKJES))
                && Z9Ids.QUESTS.containsAll(Z9Ids.LAATSTE.values()));
        // Every tale needs a scene named "slot_" plus its key.
        eis(fout, "a closing scene per tale", Z9Ids.SPROOKJES.stream()
                .allMatch(s -> Z9Ids.SCENES.contains("slot_" + s)));
        // Every game needs a message named after it followed by ":gespeeld".
        eis(fout, "games melded", Z9Ids.SPELEN.stream()
                .allMatch(s -> Z9Ids.SPELMELDINGEN.contains(s + ":gespeeld")));
        // Geen quest vraagt iets uit een andere zone, op z5_hq10_stormrand na.
        for (Quest q : Quests.alle().values()) {
            // Only quests the zone books place in zone 9 are checked.
            if (ZoneBoeken.zoneVan(q.id()) != 9) {
                continue;
            }
            eis(fout, q.id() + " is in Z9Ids", Z9Ids.QUESTS.contains(q.id()));
            eis(fout, q.id() + ": no main line", !q.hoofd());
            // Prerequisites must come from zone 9, with z5_hq10_stormrand as the only exception.
            eis(fout, q.id() + ": asks only its own zone: " + q.na(), q.na().stream()
                    .allMatch(x -> ZoneBoeken.zoneVan(x) == 9 || x.equals("z5_hq10_stormrand")));
            for (Quest.Doel d : q.doelen()) {
                // No zone 9 quest may have a LEVEL goal.
                eis(fout, q.id() + ": asks a level", d.type() != Quest.Doel.Type.LEVEL);
                if (d.type() == Quest.Doel.Type.MELD) {
                    // A message goal is "z9:" plus a message (3 characters stripped) or "z9spel:"
                    // plus a game message (7 characters stripped). For example,
                    // "z9spel:x:gespeeld" is looked up as "x:gespeeld".
                    String m = d.doel();
                    eis(fout, q.id() + ": meld " + m, (m.startsWith("z9:") && Z9Ids.MELDINGEN.contains(
                            m.substring(3))) || (m.startsWith("z9spel:")
                            && Z9Ids.SPELMELDINGEN.contains(m.substring(7))));
                }
            }
        }
        // En de taal: geen gedachtestreepje.
        Language.getInstance().getLanguageData().forEach((k, v) -> {
            // Any key containing z9 or opengeslagen_boek must have no em dash (U+2014) or en dash
            // (U+2013) in its text.
            if (k.contains("z9") || k.contains("opengeslagen_boek")) {
                eis(fout, k + ": a long dash", v.indexOf(0x2014) < 0 && v.indexOf(0x2013) < 0);
            }
        });
        af(helper, fout);
    }
}
