package nl.qualero.guhs.feature.einde2.bouwzij2;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Ontdekt;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.einde2.LeegteBouwStructure;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.Plekken.Plek;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Toetst zij twee van het einde: de vijf bouwwerken, de plekken erin, de
 * ringen van de race en het ringblok.
 *
 * <p>De vijf plekken:
 *   <ul>
 *   <li>kyoshi_dorp — dojo met dansvloer, krijgsters, bewoners en otters;</li>
 *   <li>bibliotheek_wan_shi_guh — zalen die omlaag lopen naar de uilenzaal,
 *       met de Knipoog-Mew-camera en het planetarium;</li>
 *   <li>leeuwschildpad_eiland — de kop, het bos en de top van het schild;</li>
 *   <li>leegtehaven — steigers, markt, veer, werf en de kroeg met de
 *       hoek van de kapitein;</li>
 *   <li>guhvleugel_ringenrace — een baan van staande ringen tussen start en
 *       finish.</li>
 *   </ul>
 */
public class E2BouwZij2GameTests {

    private static final String EMPTY = "empty";
    /**
     * The shared batch keeps the tests of side two together.
     */
    private static final String BATCH = "einde2_bouw_zij2";

    // Eén toets per plek, elk met een ruime tijdslimiet voor het plaatsen van de bouw.
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BouwZij2KyoshiDorp(GameTestHelper helper) {
        // succeed is reached only if the check returns without a failed assertion. 2400 ticks is
        // 120 seconds at 20 ticks per second.
        Einde2Test.controleerLeegteBouw(helper, "kyoshi_dorp");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BouwZij2Bibliotheek(GameTestHelper helper) {
        Einde2Test.controleerLeegteBouw(helper, "bibliotheek_wan_shi_guh");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BouwZij2Leeuwschildpad(GameTestHelper helper) {
        Einde2Test.controleerLeegteBouw(helper, "leeuwschildpad_eiland");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BouwZij2Leegtehaven(GameTestHelper helper) {
        Einde2Test.controleerLeegteBouw(helper, "leegtehaven");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BouwZij2Ringenrace(GameTestHelper helper) {
        Einde2Test.controleerLeegteBouw(helper, "guhvleugel_ringenrace");
        helper.succeed();
    }

    /** De plek moet er zijn en van die soort. */
    private static void wil(GameTestHelper helper, String structuur, String soort, String... ids) {
        for (String id : ids) {
            Plek plek = Plekken.plek(structuur, id);
            helper.assertTrue(plek != null && plek.soort().equals(soort),
                    structuur + "/" + id + " is a " + soort + ": " + plek);
        }
    }

    /**
     * The spot must be of soort "npc". kind.equals is called on the argument, so a spot without a
     * kind fails instead of throwing.
     */
    private static void wilKind(GameTestHelper helper, String structuur, String id, String kind) {
        Plek plek = Plekken.plek(structuur, id);
        helper.assertTrue(plek != null && plek.soort().equals("npc") && kind.equals(plek.kind()),
                structuur + "/" + id + " is the spot of " + kind + ": " + plek);
    }

    /**
     * Both corners are inclusive, and pos must be the low corner and tot the high one on every
     * axis. Example: pos x 0 and tot x 8 hold x 0 through 8, nine blocks.
     */
    private static boolean binnen(Plek zone, BlockPos p) {
        return p.getX() >= zone.pos().getX() && p.getX() <= zone.tot().getX()
                && p.getY() >= zone.pos().getY() && p.getY() <= zone.tot().getY()
                && p.getZ() >= zone.pos().getZ() && p.getZ() <= zone.tot().getZ();
    }

    /**
     * Controleert de plekken van alle vijf structuren: dat ze er zijn, van de
     * juiste soort, en onderling goed liggen.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwZij2Plekken(GameTestHelper helper) {
        // Elke plek heeft een aankomst van minstens 9 x 9, een spot voor de
        // speler en een uitzicht.
        for (String id : Zij2Plekken.PLEKKEN) {
            // This runs before the landing is read below, so a missing landing fails here instead
            // of throwing a NullPointerException.
            wil(helper, id, "zone", "aankomst");
            wil(helper, id, "prop", "aankomst_speler", "uitzicht");
            Plek aankomst = Plekken.plek(id, "aankomst");
            // The corners are inclusive, so a difference of 8 means 9 blocks.
            helper.assertTrue(aankomst.tot().getX() - aankomst.pos().getX() >= 8
                            && aankomst.tot().getZ() - aankomst.pos().getZ() >= 8,
                    id + ": a landing of 9 x 9");
            // En elke plek staat in het kompas als zij-structuur.
            helper.assertTrue(Einde2Ontdekt.inKompas(id) && Einde2Ids.ZIJ_STRUCTUREN.contains(id),
                    id + " is a side place of the compass");
        }

        // ── Het Kyoshi-dorp ──
        String dorp = "kyoshi_dorp";
        wil(helper, dorp, "prop", "kyoshi_beeld", "dans_speler", "schminktafel");
        wil(helper, dorp, "zone", "dojo", "dansvloer");
        wilKind(helper, dorp, "krijgster_leider", "KYOSHI_KRIJGSTERGUH");
        wilKind(helper, dorp, "fan_guh", "FANGUH");
        wilKind(helper, dorp, "dorpsoudste", "KYOSHI_DORPSOUDSTE");

        // Safe to dereference because the zone check above already failed if it was missing.
        Plek vloer = Plekken.plek(dorp, "dansvloer");
        helper.assertTrue(vloer.tot().getX() - vloer.pos().getX() >= 8
                        && vloer.tot().getZ() - vloer.pos().getZ() >= 8,
                "the dance floor is at least 9 x 9");
        // De dansvloer ligt in de dojo, en de speler staat erop.
        helper.assertTrue(binnen(Plekken.plek(dorp, "dojo"), vloer.pos())
                        && binnen(vloer, Plekken.plek(dorp, "dans_speler").pos().above()),
                "the dance floor lies in the dojo and the player stands on it");
        // groep stops at the first missing number, so only warriors numbered without a gap from _1
        // count.
        helper.assertTrue(Zij2Plekken.groep(dorp, "krijgster").size() >= 3
                        && Zij2Plekken.groep(dorp, "bewoner").size() >= 4,
                "three warriors, four villagers");
        // Minstens twee otter-pinguinguhs als wezens.
        List<Plek> otters = Zij2Plekken.groep(dorp, "otter");
        // allMatch is true on an empty list, so the size check is what requires the otters to
        // exist.
        helper.assertTrue(otters.size() >= 2
                        && otters.stream().allMatch(p -> p.soort().equals("wezen")
                        && "guhs:otter_pinguinguh".equals(p.entity())),
                "two otter-pinguinguhs: " + otters);

        // ── De bibliotheek ──
        String bieb = "bibliotheek_wan_shi_guh";
        wil(helper, bieb, "prop", "ingang_top", "kennis_balie", "planetarium_wiel", "knipoog_mew_plank");
        wil(helper, bieb, "zone", "uilenzaal", "planetarium");
        wil(helper, bieb, "pad", "knipoog_mew_zweef", "knipoog_mew_camera");
        wilKind(helper, bieb, "wan_shi_guh", "WAN_SHI_GUH");
        wilKind(helper, bieb, "professor", "PROFESSOR_ZEI_GUH");
        helper.assertTrue(Zij2Plekken.groep(bieb, "vosguh").size() >= 3
                        && Zij2Plekken.groep(bieb, "zaal").size() >= 5
                        && Zij2Plekken.guhboekKasten().size() >= 6,
                "three fox-guhs, five halls, six cabinets");

        // Alle vosguh-plekken zijn van het soort VOSGUH.
        helper.assertTrue(Zij2Plekken.groep(bieb, "vosguh").stream()
                        .allMatch(p -> "VOSGUH".equals(p.kind())),
                "the kind of the fox-guhs");

        // All three spots were asserted above, so none is null here.
        Plek uil = Plekken.plek(bieb, "wan_shi_guh");
        Plek plank = Plekken.plek(bieb, "knipoog_mew_plank");
        Plek zaal = Plekken.plek(bieb, "uilenzaal");

        // De plank ligt achter de uil; de camera kijkt van 6 tot 14 blokken
        // voor hem naar hem.
        Plek camera = Plekken.plek(bieb, "knipoog_mew_camera");
        // Lower Z counts as behind the owl and higher Z as in front of him. The shelf may sit at
        // most 3 blocks aside on X.
        helper.assertTrue(plank.pos().getZ() < uil.pos().getZ()
                        && Math.abs(plank.pos().getX() - uil.pos().getX()) <= 3,
                "the shelf of the wink is behind the owl");
        // The camera path needs a first point here. The next assertion requires exactly two
        // points, with the first in front of the owl. Example: 6 blocks off on Z and 8 on X gives
        // a distance of 10.
        double afstand = Math.sqrt(camera.punten().get(0).distSqr(uil.pos()));
        helper.assertTrue(camera.punten().size() == 2
                        && camera.punten().get(0).getZ() > uil.pos().getZ()
                        && afstand >= 6 && afstand <= 14,
                "the camera of the wink looks at the owl from 6 to 14 blocks in front of him: "
                        + camera.punten());

        // Uil, plank en camera liggen allemaal in de uilenzaal.
        for (BlockPos p : List.of(uil.pos(), plank.pos(), camera.punten().get(0))) {
            // Only the first camera point has to lie in the hall.
            helper.assertTrue(binnen(zaal, p), "the wink plays in the uilenzaal: " + p);
        }
        // De zalen lopen omlaag, en de uilenzaal ligt het laagst.
        List<Plek> zalen = Zij2Plekken.groep(bieb, "zaal");
        // Y must drop strictly from zaal_1 onward. The message adds one because groep numbers from
        // 1.
        for (int i = 1; i < zalen.size(); i++) {
            helper.assertTrue(zalen.get(i).pos().getY() < zalen.get(i - 1).pos().getY(),
                    "the halls go down: zaal_" + (i + 1));
        }
        // This needs at least one hall, and the count check above already demands five.
        helper.assertTrue(zaal.pos().getY() < zalen.get(zalen.size() - 1).pos().getY(),
                "the uilenzaal is the bottom");
        helper.assertTrue(binnen(Plekken.plek(bieb, "planetarium"), Plekken.plek(bieb, "planetarium_wiel").pos()),
                "the wheel stands in the planetarium");

        // ── Het eiland: de zegen op de top van het schild ──
        String pad = "leeuwschildpad_eiland";
        wil(helper, pad, "prop", "kop", "zegen_plek", "schild_top");
        wil(helper, pad, "zone", "bos");
        wilKind(helper, pad, "leeuwschildpad", "LEEUWSCHILDPAD_GUH");
        // This is the straight-line distance, so 8 is a radius around the head.
        helper.assertTrue(Math.sqrt(Plekken.plek(pad, "leeuwschildpad").pos().distSqr(
                Plekken.plek(pad, "kop").pos())) <= 8, "the talk spot is in front of the head");
        // This is strictly more than 10 higher. Example: with the palm at y 70, the shell top must
        // be at y 81 or above.
        helper.assertTrue(Plekken.plek(pad, "schild_top").pos().getY()
                        > Plekken.plek(pad, "zegen_plek").pos().getY() + 10,
                "the top of the shell is high above the palm");

        // ── De haven ──
        String haven = "leegtehaven";
        wil(helper, haven, "zone", "steiger_1", "steiger_2", "vetschip_1", "vetschip_2",
                "markt", "veerpier", "veer_dek", "werf", "kroeg", "kapitein_hoek");
        wil(helper, haven, "prop", "prikbord", "helling", "walvis_bewijs");
        // Map.of has no fixed iteration order, so the first NPC reported as failing can differ
        // from run to run.
        for (Map.Entry<String, String> e : Map.of(
                "veerman", "VEERGUH", "scheepsbouwer", "SCHEEPSBOUWERGUH",
                "kroegbaas", "KROEGBAASGUH", "kapitein", "KAPITEINGUH",
                "mika_kok", "MIKA_KOK").entrySet()) {
            wilKind(helper, haven, e.getKey(), e.getValue());
        }

        // Minstens vier Ender-Mika-handelaars, allemaal op de markt.
        List<Plek> handel = Zij2Plekken.handelaars();
        // Every trader, not only the first four, must stand inside the market zone.
        Plek markt = Plekken.plek(haven, "markt");
        helper.assertTrue(handel.size() >= 4 && handel.stream().allMatch(p ->
                        p.soort().equals("wezen") && "guhs:ender_mika".equals(p.entity())
                        && binnen(markt, p.pos())),
                "four Ender-Mika traders on the market: " + handel);

        // Het veerdek, de hoek van de kapitein in de kroeg, en de helling op de werf.
        Plek dek = Plekken.plek(haven, "veer_dek");
        Plek hoek = Plekken.plek(haven, "kapitein_hoek");
        Plek kroeg = Plekken.plek(haven, "kroeg");
        // The shorter side spans at least 7 blocks and the longer at least 9, so the deck can run
        // along either axis. Example: 0..6 by 0..8 passes, and so does 0..8 by 0..6.
        helper.assertTrue(Math.min(dek.tot().getX() - dek.pos().getX(),
                        dek.tot().getZ() - dek.pos().getZ()) >= 6
                        && Math.max(dek.tot().getX() - dek.pos().getX(),
                        dek.tot().getZ() - dek.pos().getZ()) >= 8,
                "the ferry deck is at least 7 x 9");
        // Both corners of the corner zone inside the pub means the whole box is inside.
        helper.assertTrue(binnen(kroeg, hoek.pos()) && binnen(kroeg, hoek.tot())
                        && binnen(hoek, Plekken.plek(haven, "kapitein").pos())
                        && binnen(hoek, Plekken.plek(haven, "walvis_bewijs").pos()),
                "the corner of the captain is in the pub, he and the proof are in it");
        // The block above the slip must be in the yard, so the slip sits at or just below the
        // yard's floor.
        helper.assertTrue(binnen(Plekken.plek(haven, "werf"),
                        Plekken.plek(haven, "helling").pos().above()),
                "the slip lies on the shipyard");

        // ── De ringenrace: een baan door de lucht ──
        String race = "guhvleugel_ringenrace";
        wil(helper, race, "zone", "start", "finish");
        wil(helper, race, "prop", "startlijn", "finishlijn", "scorebord");
        wilKind(helper, race, "racemeester", "RINGENRACEGUH");

        List<Plek> ringen = Zij2Plekken.ringen();
        // Without rings the distance chain below would measure the finish from the start line.
        helper.assertTrue(ringen.size() >= 16, "a course of at least sixteen rings: " + ringen.size());
        // Elke ring staat rechtop, is breed genoeg, en ligt 12 tot 40 blokken
        // van de vorige (de eerste van de startlijn).
        BlockPos vorige = Plekken.plek(race, "startlijn").pos();
        for (Plek ring : ringen) {
            // The radius must be at least 4, and the axis X or Z. The scan in the ring test relies
            // on both.
            helper.assertTrue(ring.soort().equals("ring") && ring.straal() >= 4
                            && ring.as() != null && ring.as() != Direction.Axis.Y,
                    ring.id() + ": a standing ring, wide enough for an Enderguh");
            // Distances chain from ring to ring in groep order. The first ring is measured from
            // the start line.
            double d = Math.sqrt(ring.pos().distSqr(vorige));
            helper.assertTrue(d >= 12 && d <= 40, ring.id() + " is " + (int) d + " blocks from the one before it");
            vorige = ring.pos();
        }
        helper.assertTrue(Math.sqrt(Plekken.plek(race, "finishlijn").pos().distSqr(vorige)) <= 40,
                "the last ring is in reach of the finish");

        helper.succeed();
    }

    /**
     * Leest de tegels van de race en controleert dat elke ring uit ringblokken
     * bestaat en dat zijn opening vrij is van kruimelblokken.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2BouwZij2Ringen(GameTestHelper helper) {
        String race = "guhvleugel_ringenrace";
        // If the build is missing the assertion below fails before bouw is used.
        LeegteBouwStructure bouw = Plekken.leegteBouw(helper.getLevel().registryAccess(), race);
        helper.assertTrue(bouw != null, "the race is a guhs:leegte_bouw");

        // Verzamel per tegel de posities van ringblokken en van kruimelblokken,
        // verschoven naar de hoek van de tegel in het raster van 32.
        Set<BlockPos> ringblokken = new HashSet<>();
        Set<BlockPos> anders = new HashSet<>();
        // The default settings apply no rotation or mirror. Template positions stay tile-local
        // plus the offset given.
        StructurePlaceSettings settings = new StructurePlaceSettings();
        int tegels = 0;
        for (int i = 0; i < bouw.tilesX(); i++) {
            for (int j = 0; j < bouw.tilesZ(); j++) {
                // Tiles without a template are skipped and not counted.
                StructureTemplate t = helper.getLevel().getStructureManager().get(bouw.tile(i, j)).orElse(null);
                if (t == null) continue;
                tegels++;
                // De tegel past in het raster en heeft de hoogte van de bouw.
                helper.assertTrue(t.getSize().getX() <= 32 && t.getSize().getZ() <= 32
                                && t.getSize().getY() == bouw.size().getY(),
                        "tile " + i + "," + j + ": " + t.getSize());
                // Tile (i, j) sits at x = i*32 and z = j*32. Example: tile 2,1 starts at 64, 0,
                // 32. Ring spots are looked up in these sets as they are, so both use the same
                // build-local frame.
                BlockPos hoek = new BlockPos(i * 32, 0, j * 32);
                t.filterBlocks(hoek, settings, E2BouwZij2Feature.RINGENRACE_RING.get())
                        .forEach(info -> ringblokken.add(info.pos()));
                // These four blocks count as blocking a ring opening.
                for (String naam : List.of(
                        "kruimelwolk", "dichte_kruimelwolk", "kruimelrots", "kruimelrots_stenen")) {
                    t.filterBlocks(hoek, settings, BuiltInRegistries.BLOCK.getValue(Guhs.id(naam)))
                            .forEach(info -> anders.add(info.pos()));
                }
            }
        }
        // Requiring some crumble blocks keeps the empty-opening check below from passing on empty
        // tiles.
        helper.assertTrue(tegels >= 10 && !anders.isEmpty(), "the tiles of the race are saved: " + tegels);

        // Loop per ring over het vlak loodrecht op zijn as: u is horizontaal,
        // v verticaal.
        for (Plek ring : Zij2Plekken.ringen()) {
            int hoepel = 0;
            int dicht = 0;
            // The scan covers a square of straal plus 2 on each side. Example: radius 4 gives u
            // and v from -6 to 6, so 169 positions.
            for (int u = -ring.straal() - 2; u <= ring.straal() + 2; u++) {
                for (int v = -ring.straal() - 2; v <= ring.straal() + 2; v++) {
                    // A ring with axis X lies in the Z-Y plane, and otherwise in the X-Y plane.
                    // Axis Y was already rejected.
                    BlockPos p = ring.as() == Direction.Axis.X
                            ? ring.pos().offset(0, v, u) : ring.pos().offset(u, v, 0);
                    if (ringblokken.contains(p)) {
                        hoepel++;
                        // Ringblokken liggen buiten de vrije opening.
                        helper.assertTrue(Math.hypot(u, v) > ring.straal(),
                                ring.id() + ": a ring block inside the free opening at " + p);
                    } else if (Math.hypot(u, v) <= ring.straal() && anders.contains(p)) {
                        dicht++;
                    }
                }
            }
            // Only ring blocks within the scanned square count toward the 30.
            helper.assertTrue(hoepel >= 30 && dicht == 0,
                    ring.id() + ": " + hoepel + " ring blocks, " + dicht + " blocks in its opening");
        }
        helper.succeed();
    }

    /**
     * Het ringblok, de bouw van elke plek en de structure sets.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwZij2Blok(GameTestHelper helper) {
        Block ring = E2BouwZij2Feature.RINGENRACE_RING.get();
        helper.assertTrue(BuiltInRegistries.ITEM.containsKey(Guhs.id("ringenrace_ring"))
                        && !new ItemStack(ring).isEmpty(),
                "the ring block has its item");
        helper.assertTrue(ring.defaultBlockState().getLightEmission() == 12 && ring != Blocks.AIR,
                "the ring block glows");

        // Elke bouw is een leegte_bouw zonder rand, met tegels en een eigen
        // gegarandeerde set.
        RegistryAccess access = helper.getLevel().registryAccess();
        // lookupOrThrow throws if the structure set registry is absent.
        Registry<StructureSet> sets = access.lookupOrThrow(Registries.STRUCTURE_SET);
        for (String id : Zij2Plekken.PLEKKEN) {
            LeegteBouwStructure bouw = Plekken.leegteBouw(access, id);
            helper.assertTrue(bouw != null && bouw.rand() == 0,
                    id + " is a guhs:leegte_bouw without a rim");
            // Groter dan 64 x 64: de echte bouw, niet het vervangende platform.
            helper.assertTrue(bouw.size().getX() > 64 && bouw.size().getZ() > 64,
                    id + " is the real build, not the stand-in platform: " + bouw.size());
            // equals compares all three axes, height included.
            helper.assertTrue(Plekken.blad(id).grootte().equals(bouw.size()),
                    id + ": the sidecar has the size of the build");
            int tegels = 0;
            for (int i = 0; i < bouw.tilesX(); i++) {
                for (int j = 0; j < bouw.tilesZ(); j++) {
                    // Only tiles whose template is present are counted.
                    tegels += helper.getLevel().getStructureManager().get(bouw.tile(i, j)).isPresent() ? 1 : 0;
                }
            }
            helper.assertTrue(tegels >= 6, id + ": " + tegels + " tiles");

            // Example: leegtehaven needs the set guhs:leegtehaven_gegarandeerd.
            helper.assertTrue(sets.containsKey(Guhs.id(id + "_gegarandeerd")),
                    id + " has its guaranteed set");
        }
        // Het dorp en de bibliotheek hebben ook een zeldzame set.
        helper.assertTrue(sets.containsKey(Guhs.id("kyoshi_dorp"))
                        && sets.containsKey(Guhs.id("bibliotheek_wan_shi_guh")),
                "the rare copies");
        // De haven, het eiland en de race bestaan maar één keer.
        helper.assertTrue(!sets.containsKey(Guhs.id("leegtehaven"))
                        && !sets.containsKey(Guhs.id("leeuwschildpad_eiland"))
                        && !sets.containsKey(Guhs.id("guhvleugel_ringenrace")),
                "the harbour, the turtle and the race exist once");

        helper.succeed();
    }
}
