package nl.qualero.guhs.feature.vadsrijk.zone7.rijdieren;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * <h2>De rijdieren van zone 7 — in de echte wereld.</h2>
 *
 * <p>De vier zit-mobs worden opgevraagd, neergezet en bereden: de straatwet van de Vadsfiets (hij kent
 * {@code dirt_path} en een stenen slab), de echte stap-hoogte (3 voor de Stoomstapper, 2 voor de rest) en de
 * opwindtijd van de Stoompony (niet opgewonden zolang niemand erop zit).</p>
 */
public class Z7RijdierenGameTests {

    private static final String BATCH = "z7_rijdieren";

    /** Bestaat dit pad tussen de {@code .geo.json}/{@code .animation.json}/textuur-bestanden op de classpath? */
    private static boolean bestaat(String pad) {
        // The leading slash resolves from the classpath root; getResource gives null when the file
        // is absent.
        return Z7RijdierenGameTests.class.getResource("/assets/guhs/" + pad) != null;
    }

    private static RijdierEntity zet(GameTestHelper helper, RijdierSoort s, BlockPos rel, float yaw) {
        ServerLevel sl = helper.getLevel();
        // The cast assumes that every zone-7 soort maps to an entity type that builds a
        // RijdierEntity.
        RijdierEntity r = EcoSpul.type(s).create(sl, EntitySpawnReason.COMMAND);
        // Centres the mob on the block: x and z get +0.5, y stays the block's floor.
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(rel)); // midden van de onderkant van dat blok
        // Position and rotation are set before the entity is added, so it enters the level already
        // at that spot and facing.
        r.snapTo(c.x, c.y, c.z, yaw, 0f);
        sl.addFreshEntity(r);
        return r;
    }

    /** Wat ligt er vlak onder de voeten (voor het geval er iets misgaat, de testers weten dan waar). */
    private static String waar(RijdierEntity r) {
        // Only used in failure messages, to show the height and the blocks under and at the mob.
        return "y=" + r.getY()
                + " onder=" + r.level().getBlockState(r.getBlockPosBelowThatAffectsMyMovement())
                + " hier=" + r.level().getBlockState(r.blockPosition());
    }

    // --- 1. De bedrading klopt -------------------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void registratie(GameTestHelper helper) {
        Z7Rijdieren.registreer();
        helper.assertTrue(Z7Rijdieren.SOORTEN.size() == 4, "four mounts");

        for (RijdierSoort s : Z7Rijdieren.SOORTEN) {
            String id = s.id();
            // Round trip: the soort looked up from its own entity type must be the same instance.
            helper.assertTrue(EcoSpul.soort(EcoSpul.type(s)) == s, "entity type " + id);
            helper.assertTrue(BuiltInRegistries.ITEM.getOptional(Guhs.id("vr_item_zadel_" + id)).isPresent(),
                    "saddle item " + id);
            // Het model en de animaties van het dier.
            helper.assertTrue(bestaat("geckolib/models/entity/vr_eco_" + id + ".geo.json")
                            && bestaat("geckolib/animations/entity/vr_eco_" + id + ".animation.json"),
                    "model + animations " + id);
            // De lichaams-textuur en de glowmask.
            helper.assertTrue(bestaat("textures/entity/vr_eco_" + id + ".png")
                            && bestaat("textures/entity/vr_eco_" + id + "_glowmask.png"),
                    "textures " + id);
            // Bron, vachten en patronen: elke vacht behalve naturel en elk patroon heeft een eigen textuur.
            helper.assertTrue(Aankleden.SOORT_BRON.containsKey(s), "a source " + id);
            List<Uiterlijk.Variant> vachten = Uiterlijk.van(s, Uiterlijk.As.VACHT);
            helper.assertTrue(vachten.size() == 4 && vachten.get(0).id().equals("naturel"),
                    "four coats, naturel first: " + id);
            for (Uiterlijk.Variant v : vachten) {
                // naturel draws on the plain body texture, so only the other coats need a file of
                // their own.
                if (!v.id().equals("naturel")) {
                    helper.assertTrue(bestaat("textures/entity/vr_eco_" + id + "_" + v.id() + ".png"),
                            "coat texture " + v.sleutel());
                }
            }
            for (Uiterlijk.Variant v : Uiterlijk.van(s, Uiterlijk.As.PATROON)) {
                helper.assertTrue(bestaat("textures/entity/vr_rijpatroon_" + id + "_" + v.id() + ".png"),
                        "pattern texture " + id + " " + v.id());
            }
            helper.assertTrue(Z7Rijdieren.soort(id) == s, "lookup " + id);
        }
        // Lookup by id must reject ids from outside zone 7 as well as unknown ones, returning
        // null.
        helper.assertTrue(Z7Rijdieren.soort("bultguh") == null && Z7Rijdieren.soort("onzin") == null,
                "only zone-7 ids");
        // De raid-bron die de Tandwielspin kan droppen.
        helper.assertTrue(RijdierBuit.BRONNEN.containsKey("z7raid_tandwielspin")
                && RijdierBuit.DOELEN.get("z7raid_tandwielspin").soort() == RijdierSoort.TANDWIELSPIN,
                "the raid drop source");
        helper.succeed();
    }

    // --- 2. De drie wettetjes: tempo, sprong, stap -----------------------------------------------

    /** Geen exacte getallen, wel de rangorde tussen de rijdieren ({@link RijdierSoort}).
     *  De Vadsfiets is een uitzondering: hij rijdt alleen op straat snel; van de weg af is hij trager dan
     *  de meeste rijdieren, maar nog sneller dan Slakkie. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void balans(GameTestHelper helper) {
        double wolf = RijdierSoort.GUHWOLF.snelheid(1);
        double hupper = RijdierSoort.springHoogte(RijdierSoort.DUINHUPPER.sprong(1));

        for (RijdierSoort s : Z7Rijdieren.SOORTEN) {
            // The false argument means off-road speed, so road bonuses never count towards this
            // ranking.
            helper.assertTrue(s.snelheidOp(1, false) < wolf,
                    s.id() + ": not faster than the Guhwolf on plain ground");
            helper.assertTrue(RijdierSoort.springHoogte(s.sprong(1)) < hupper,
                    s.id() + ": jumps lower than the Duinhupper");
            helper.assertTrue(s.stap() >= 0.5, s.id() + ": steps up the half-step routes");
            // A price of 0 is what marks the mount as not for sale.
            helper.assertTrue(s.prijs == 0,
                    s.id() + ": not for sale (quest / drop)");
        }

        helper.assertTrue(RijdierSoort.STOOMSTAPPER.stap() >= 3.0 && RijdierSoort.STOOMSTAPPER.stevig(),
                "the Stoomstapper: 3 blocks, sturdy");
        helper.assertTrue(RijdierSoort.STOOMSTAPPER.snelheid(1) < RijdierSoort.STOOMPONY.snelheid(1),
                "...but slow");

        // --- De wegrijder ---
        // Op straat veel sneller dan de Guhwolf, van de weg af traag, en hij springt nauwelijks.
        double weg = RijdierSoort.VADSFIETS.snelheidOp(1, true);
        double gras = RijdierSoort.VADSFIETS.snelheidOp(1, false);
        // On a road the Vadsfiets must beat 1.4 times the Guhwolf's level-1 speed.
        helper.assertTrue(weg > wolf * 1.4,
                "the Vadsfiets on a road: much faster than the Guhwolf (" + weg + ")");
        for (RijdierSoort s : RijdierSoort.values()) {
            // Water and slow mounts are left out, as are the Vadsfiets itself and Slakkie, which
            // has its own check below.
            if (s == RijdierSoort.VADSFIETS || s == RijdierSoort.SLAKKIE
                    || s.water() || s.traag()) continue;
            helper.assertTrue(gras < s.snelheidOp(1, false),
                    "off the road the Vadsfiets is slower than " + s.id() + " (" + gras + ")");
        }
        helper.assertTrue(gras > RijdierSoort.SLAKKIE.snelheid(1),
                "...but still faster than Slakkie");
        helper.assertTrue(RijdierSoort.springHoogte(RijdierSoort.VADSFIETS.sprong(1)) < 2.0,
                "the Vadsfiets hardly jumps");

        // --- De opwind: een curve die stijgt, binnen de grenzen ---
        double vorige = 0;
        // Samples t = 0, 5, ..., 70 (15 points). vorige starts at 0, so the first sample is only
        // checked against the 0.90..1.22 bounds.
        for (int t = 0; t <= 70; t += 5) {
            double f = RijdierSoort.opwind(t);
            helper.assertTrue(f >= vorige && f >= 0.90 && f <= 1.22,
                    "the wind-up only climbs, within bounds");
            vorige = f;
        }
        double pony = RijdierSoort.STOOMPONY.snelheid(1);
        // Worked example with wolf = 1.0: at the lowest wind-up factor 0.90 the pony must stay
        // below 0.8, so snelheid < 0.889. At the highest, 1.22, it must stay below 1.05, so
        // snelheid < 0.861. The second bound is the stricter one.
        helper.assertTrue(pony * 0.9 < wolf * 0.8 && pony * 1.22 < wolf * 1.05,
                "the Stoompony starts slow and ends about Guhwolf speed");

        // De straatwet: welke blokken tellen als weg?
        helper.assertTrue(RijdierSoort.isWeg(Blocks.DIRT_PATH.defaultBlockState())
                && RijdierSoort.isWeg(Blocks.STONE_BRICK_SLAB.defaultBlockState())
                && RijdierSoort.isWeg(Blocks.BRICKS.defaultBlockState())
                && RijdierSoort.isWeg(Blocks.OAK_STAIRS.defaultBlockState()),
                "roads: path, slab, bricks, stairs");
        helper.assertTrue(!RijdierSoort.isWeg(Blocks.GRASS_BLOCK.defaultBlockState())
                && !RijdierSoort.isWeg(Blocks.SAND.defaultBlockState())
                && !RijdierSoort.isWeg(Blocks.AIR.defaultBlockState()),
                "no road: grass, sand, air");
        helper.succeed();
    }

    // --- 3. De quest-acties via de QuestMotor én de raid-roll ------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void questActie(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Ownership and the active mount are cleared before and after (in finally), so owned
        // mounts never carry over into other tests in the batch.
        Rijdieren.reset(p);
        try {
            // De actie komt uit de actie-registry van de QuestMotor.
            BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get("z7_rijdier");
            helper.assertTrue(actie != null, "the action is registered");

            actie.accept(p, "vadsfiets");
            helper.assertTrue(Rijdieren.heeft(p, RijdierSoort.VADSFIETS), "z7_rijdier:vadsfiets gives it");
            helper.assertTrue(Rijdieren.actief(p) == RijdierSoort.VADSFIETS, "the first mount becomes the active one");

            actie.accept(p, "stoomstapper");
            // Mixed case on purpose, so the action's case-insensitive matching is exercised.
            actie.accept(p, "Stoompony");                                  // de waarde telt case-onverschillig
            helper.assertTrue(Rijdieren.heeft(p, RijdierSoort.STOOMSTAPPER)
                            && Rijdieren.heeft(p, RijdierSoort.STOOMPONY),
                    "the other two quests (any case)");

            // Een rijdier van buiten zone 7, of een lege waarde, geeft hier niets.
            actie.accept(p, "bultguh");
            // An empty value must grant nothing and must not throw.
            actie.accept(p, "");
            helper.assertTrue(!Rijdieren.heeft(p, RijdierSoort.BULTGUH), "only zone-7 mounts through this action");

            // Na hoogstens 16 worpen moet de Tandwielspin binnen zijn; wie hem heeft, krijgt geen worp meer.
            boolean gekregen = false;
            // i runs 0 to 15 inclusive, so at most 16 rolls. The loop stops early once the
            // Tandwielspin is owned, so the pass only holds if the roll's pity guarantees a drop
            // by the 16th try.
            for (int i = 0; i <= 15 && !gekregen; i++) {
                actie.accept(p, "rol_tandwielspin");
                gekregen = Rijdieren.heeft(p, RijdierSoort.TANDWIELSPIN);
            }
            helper.assertTrue(gekregen, "the raid roll gives the Tandwielspin at the latest after 16 tries");
            // Once owned, a further rolRaid must return false and the pity counter for this source
            // must be back at 0.
            helper.assertTrue(!Z7Rijdieren.rolRaid(p) && RijdierBuit.pech(p, "z7raid_tandwielspin") == 0,
                    "owned: no more rolls, no pity");
        } finally {
            Rijdieren.reset(p);
        }
        helper.succeed();
    }

    // --- 4. De echte beweging --------------------------------------------------------------------

    /**
     * <p>Zet de rijdieren neer op een erf van steen en gras en meet weg, stap-hoogte, opwind en klimmen.
     * Gaat er iets fout, dan meldt de test op welk blok.</p>
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 60)
    public static void beweging(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // 6×6 erf: voor x < 3 stenen bakstenen (straat), de rest gras.
        for (int x = 0; x < 6; x++) {
            for (int z = 0; z < 6; z++) {
                // Flag 2 sends the change to clients without neighbour updates, so the floor is
                // placed without triggering block reactions.
                sl.setBlock(helper.absolutePos(new BlockPos(x, 0, z)),
                        (x < 3 ? Blocks.STONE_BRICKS : Blocks.GRASS_BLOCK).defaultBlockState(), 2);
            }
        }
        // x < 3 is stone bricks, so x = 1 is road and x = 4 is grass. The pony at x = 0 stands on
        // road, the Stoomstapper on grass.
        RijdierEntity fietsWeg = zet(helper, RijdierSoort.VADSFIETS, new BlockPos(1, 1, 1), 0f);   // op steen
        RijdierEntity fietsGras = zet(helper, RijdierSoort.VADSFIETS, new BlockPos(4, 1, 1), 0f); // op gras
        RijdierEntity stapper = zet(helper, RijdierSoort.STOOMSTAPPER, new BlockPos(4, 1, 4), 0f);
        RijdierEntity pony = zet(helper, RijdierSoort.STOOMPONY, new BlockPos(0, 1, 4), 0f);

        // Een stenen muur (twee blokken hoog) vóór de spin.
        sl.setBlock(helper.absolutePos(new BlockPos(2, 1, 2)), Blocks.STONE.defaultBlockState(), 2);
        sl.setBlock(helper.absolutePos(new BlockPos(2, 2, 2)), Blocks.STONE.defaultBlockState(), 2);
        // Yaw 0 faces +z, so the wall at z = 2 stands directly in front of the spider at z = 1.
        RijdierEntity spin = zet(helper, RijdierSoort.TANDWIELSPIN, new BlockPos(2, 1, 1), 0f);

        var p = GuhMockPlayer.of(helper);

        // Laat de wereld een paar ticks tikken, en pas dán de metingen doen.
        helper.runAfterDelay(3, () -> {
            try {
                // 1 — De Vadsfiets kent de straat vanuit het gras.
                helper.assertTrue(fietsWeg.opWeg() && !fietsGras.opWeg(),
                        "the Vadsfiets knows the street from the grass: weg " + fietsWeg.opWeg() + " " + waar(fietsWeg)
                                + ", gras " + fietsGras.opWeg() + " " + waar(fietsGras));

                // 2 — De stap-hoogte.
                helper.assertTrue(Math.abs(stapper.maxUpStep() - 3.0) < 1e-6,
                        "the Stoomstapper steps 3: " + stapper.maxUpStep());
                // The Vadsfiets is only held to the half-step minimum here; exactly 2.0 is
                // asserted for the pony alone.
                helper.assertTrue(Math.abs(pony.maxUpStep() - 2.0) < 1e-6 && fietsWeg.maxUpStep() >= 0.5,
                        "the others step 2.0");

                // 3 — Zonder berijder is de pony niet opgewonden.
                helper.assertTrue(pony.opwindTicks() == 0,
                        "a pony nobody rides is not wound up");

                // 4 — De Tandwielspin klimt — maar alleen terwijl er iemand bovenop zit.
                helper.assertTrue(!spin.magKlimmen(), "no rider: no climbing");
                // startRiding returns false when the mount is refused, which fails the test here.
                helper.assertTrue(p.startRiding(spin), "riding the spider");
                helper.assertTrue(spin.magKlimmen(),
                        "a stone wall in front: it may climb");

                // 5 — Nooit omhoog langs een barrière, en zonder muur valt er niets te klimmen.
                sl.setBlock(helper.absolutePos(new BlockPos(2, 1, 2)), Blocks.BARRIER.defaultBlockState(), 2);
                helper.assertTrue(!spin.magKlimmen(), "never up a barrier");
                sl.setBlock(helper.absolutePos(new BlockPos(2, 1, 2)), Blocks.AIR.defaultBlockState(), 2);
                // With both wall blocks gone there is no block in front at all.
                sl.setBlock(helper.absolutePos(new BlockPos(2, 2, 2)), Blocks.AIR.defaultBlockState(), 2);
                helper.assertTrue(!spin.magKlimmen(), "nothing in front: nothing to climb");
            } finally {
                // The rider dismounts first, then every placed mount is discarded, so no entities
                // outlive the test even when an assertion fails.
                p.stopRiding();
                for (RijdierEntity r : new RijdierEntity[]{fietsWeg, fietsGras, stapper, pony, spin}) {
                    r.discard();
                }
            }
            helper.succeed();
        });
    }
}
