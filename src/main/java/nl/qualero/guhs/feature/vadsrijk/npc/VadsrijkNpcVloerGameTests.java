package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepRol;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler;
import nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.LoggerFactory;

/**
 * NPC's en de vloer:
 * <ul>
 *   <li>elke NPC-plek in zone 1-3 moet op de kaarttegels een staanbare cel hebben, niet in een
 *       afgesloten luchtzak en niet ver van de opgegeven hoogte.</li>
 *   <li>een guh die vast in een blok zit wordt omhoog bevrijd. {@link NpcVloer#vast} herkent dat.</li>
 * </ul>
 */
public class VadsrijkNpcVloerGameTests {

    private static final String batch = "vadsrijk_npc_vloer";
    /** Pakket waaronder de zone-klassen liggen. */
    private static final String PAKKET = "nl.qualero.guhs.feature.vadsrijk.";

    @GuhTest(template = "empty", batch = batch, timeoutTicks = 2400)
    public static void elkeNpcPlekStaatOpDeKaart(GameTestHelper helper) {
        // laad de zone-klassen, zodat hun NPC's bekend zijn
        for (String c : List.of(PAKKET + "zone2.npc.Z2Npcs", PAKKET + "zone3.npc.Z3Npcs")) {
            // Initialising the class runs its static setup, which registers the zone 2 and 3 NPCs.
            // If loading fails the error is swallowed, and the per-zone minimum counts below catch
            // the missing zone.
            try {
                Class.forName(c, true, VadsrijkNpcVloerGameTests.class.getClassLoader());
            } catch (Throwable ignored) {
                // klasse niet te laden: dan valt er niets te registreren
            }
        }
        var w = new TegelVloer(helper.getLevel());
        List<String> fout = new ArrayList<>();
        // Slot 0 stays unused; slots 1-3 count the checked spots per zone.
        int[] perZone = new int[4];

        for (var d : Npcs.alle()) {
            BlockPos p = d.plek();
            // Zones are tried in order 1, 2, 3 and the first match wins.
            int zone = VadsrijkZones.inZone1(p.getX(), p.getZ()) ? 1
                    : VadsrijkZones.inZone2(p.getX(), p.getZ()) ? 2
                    : VadsrijkZones.inZone3(p.getX(), p.getZ()) ? 3 : 0;
            if (zone == 0) continue; // buiten zone 1-3
            // A spot without a map tile is reported as an error and is not counted for its zone.
            if (!w.heeftTegel(p)) {
                fout.add("z" + zone + " " + d.id() + " " + p.toShortString() + ": no map tile here");
                continue;
            }
            perZone[zone]++;
            BlockPos s = NpcVloer.staanPlek(w, p);
            // The checks run in order and only the first failure is reported. Example: a spot at y
            // 70 with its floor at y 83 gives "floor 13 blocks away", since more than 12 is too
            // far.
            String waarom = !NpcVloer.staan(w, s)
                    ? "no standable cell (feet " + w.naam(s) + ", head " + w.naam(s.above())
                    + ", below " + w.naam(s.below()) + ")"
                    : w.afgesloten(s, 20_000)
                    ? "stands in a sealed air pocket inside the terrain (under the ground)"
                    : Math.abs(s.getY() - p.getY()) > 12 ? "floor " + (s.getY() - p.getY()) + " blocks away"
                    : null;
            if (waarom != null) {
                fout.add("z" + zone + " " + d.id() + " spot " + p.toShortString()
                        + " -> " + s.toShortString() + ": " + waarom);
            }
        }
        LoggerFactory.getLogger("guhs/npcvloer").info(
                "npc spots checked on the tiles: zone1 {}, zone2 {}, zone3 {}; problems {}",
                perZone[1], perZone[2], perZone[3], fout.size());
        // Each problem is logged on its own line, so the full list can be read even though the
        // assertion message joins them.
        for (String f : fout) LoggerFactory.getLogger("guhs/npcvloer").warn("NPC-VLOER {}", f);

        // de holte in de helling moet als afgesloten luchtzak herkend worden
        BlockPos tim = new BlockPos(932, 140, -1177);
        // Passes when there is no tile at this position, so the check only applies where the map
        // holds that hollow.
        helper.assertTrue(!w.heeftTegel(tim) || w.afgesloten(tim, 20_000),
                "the slope's hollow inside at " + tim.toShortString() + " is a sealed pocket");

        // er moeten genoeg plekken gemeten zijn, anders bewijst de test niets
        helper.assertTrue(perZone[1] > 20 && perZone[2] > 40 && perZone[3] > 30,
                "the NPCs of zones 1-3 were checked: "
                        + perZone[1] + "/" + perZone[2] + "/" + perZone[3]);
        helper.assertTrue(fout.isEmpty(), fout.size()
                + " NPC spots end in the floor / under the ground: " + String.join(" | ", fout));
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = batch)
    public static void vastInDeMuurGaatOmhoog(GameTestHelper helper) {
        var sl = helper.getLevel();
        BlockPos voet = helper.absolutePos(new BlockPos(2, 2, 2));
        // een stenen kolom van vier blokken, van onder de voeten tot boven het hoofd
        for (int dy = -1; dy <= 2; dy++) {
            sl.setBlockAndUpdate(voet.above(dy), Blocks.STONE.defaultBlockState());
        }
        RijkGuh g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
        helper.assertTrue(g != null, "guh created");
        g.snapTo(voet.getX() + 0.5, voet.getY(), voet.getZ() + 0.5, 0, 0);
        sl.addFreshEntity(g);
        helper.assertTrue(NpcVloer.vast(g), "a guh with its feet in the rock is stuck");
        helper.assertTrue(NpcVloer.bevrijd(g), "it is moved");
        // bevrijd zet de guh boven op de kolom, op een vrije vloer
        helper.assertTrue(g.getY() >= voet.getY() + 3
                        && !NpcVloer.vast(g)
                        && NpcVloer.staan(NpcVloer.van(sl), g.blockPosition()),
                "out of the rock onto a free floor: y " + g.getY()
                        + " (pillar top " + (voet.getY() + 2) + ")");
        // A guh that is not stuck returns false and is not moved.
        helper.assertTrue(!NpcVloer.bevrijd(g), "a free guh stays where it is");

        // staanPlek zoekt in dezelfde kolom omhoog naar de eerste vrije vloer
        var w = new NpcVloer.Wereld() {
            @Override public boolean botst(BlockPos z) { return !sl.getBlockState(z).getCollisionShape(sl, z).isEmpty(); }
            @Override public boolean licht(BlockPos z) { return false; }
        };
        BlockPos s = NpcVloer.staanPlek(w, voet);
        helper.assertTrue(s.getX() == voet.getX() && s.getZ() == voet.getZ()
                        && s.getY() >= voet.getY() + 3 && NpcVloer.staan(w, s),
                "blocked spot -> first free floor above: " + s.toShortString());
        // ook Npcs.staanPlek komt niet in een blok uit
        BlockPos s2 = Npcs.staanPlek(sl, voet);
        helper.assertTrue(!NpcVloer.geblokt(NpcVloer.van(sl), s2),
                "Npcs.staanPlek is free: " + s2.toShortString());

        // vlak boven de bodem van de wereld telt als onder de grond
        g.snapTo(g.getX(), sl.getMinY() + 1, g.getZ());
        helper.assertTrue(NpcVloer.onderDeKaart(g),
                "on the bedrock under the map = under the ground");
        g.discard();
        helper.succeed();
    }

    /**
     * Een nep-speler spawnt niet in de helling, en een volger landt er ook niet in.
     */
    @GuhTest(template = "empty", batch = batch)
    public static void nepSpelerNietInDeHelling(GameTestHelper helper) {
        var sl = helper.getLevel();
        BlockPos voet = helper.absolutePos(new BlockPos(3, 2, 3));
        // Dirt at dy -1..1 fills the spawn cell and the block above it. Spawning at voet puts the
        // fake player inside the dirt unless the spawn moves it out.
        for (int dy = -1; dy <= 1; dy++) {
            sl.setBlockAndUpdate(voet.above(dy), Blocks.DIRT.defaultBlockState());
        }
        NepSpeler n = NepSpelers.spawn(sl, Vec3.atBottomCenterOf(voet), NepRol.HELER, 10, "xX_Vloertest_Xx", null);
        try {
            helper.assertTrue(!NpcVloer.vast(n) && !NpcVloer.geblokt(NpcVloer.van(sl), n.blockPosition()),
                    "not spawned inside the slope: " + n.position());
            // een volger die naar de speler boven de helling gaat, komt niet in de helling terecht
            Vec3 speler = Vec3.atBottomCenterOf(voet.above(2));
            // The target is voet+2, directly on top of the dirt. The result may be the target
            // itself or any other unblocked spot.
            Vec3 v = NpcVloer.vrijBij(sl, speler, Vec3.atBottomCenterOf(voet));
            helper.assertTrue(v.equals(speler) || !NpcVloer.geblokt(NpcVloer.van(sl), BlockPos.containing(v)),
                    "a follower never lands in the slope: " + v);
        } finally {
            NepSpelers.weg(n);
            n.discard();
        }
        helper.succeed();
    }
}
