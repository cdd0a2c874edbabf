package nl.qualero.guhs.feature.ringvlucht;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.feature.ring.Ring;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Rustpunten;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;
import nl.qualero.guhs.feature.wereld.Kopieen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.world.ModDimensions;

/**
 * Gametests van de vluchten met de Rookguh: de haltes, wie waarheen mag, veilig landen,
 * en hoe een vlucht eindigt.
 */
public final class RingVluchtGameTests {

    private static final String VELD = "ringvlucht_test_veld";
    private static final String BATCH = "ringvlucht";

    /** Een speler, met de ring en het verhaal op nul, op een plek van het veld. */
    private static ServerPlayer speler(GameTestHelper helper, BlockPos lokaal) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        Ring.wis(p);
        Vec3 daar = Vec3.atBottomCenterOf(helper.absolutePos(lokaal));
        p.snapTo(daar.x, daar.y, daar.z);
        // Without ground contact the player would count as just fallen, which would affect the
        // landing and fall checks.
        p.setOnGround(true); // staat "netjes op de grond", niet net gevallen
        return p;
    }

    /** Laat 'm hoofdstukken 1 t/m n klaar hebben. */
    private static void klaarTot(ServerPlayer p, int n) {
        // Line 1 is begun first, then lines 1 to n are set to their last step. For example, n = 3
        // marks three lines complete.
        Ring.lijn(1).begin(p);
        for (int i = 1; i <= n; i++) {
            Verhaallijn l = Ring.lijn(i);
            l.zet(p, l.stappen());
        }
    }

    /** Ruimt testspelers op en zet de testwereld en de testdoelen terug. */
    private static void weg(GameTestHelper helper, ServerPlayer... ps) {
        for (ServerPlayer p : ps) {
            Ring.wis(p);
            Vlucht.vergeet(p.getUUID());
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        }
        // These static hooks replace the real destinations. Clearing them keeps later tests from
        // flying to this test's targets.
        Vlucht.testLevel = null;
        Vlucht.TEST_DOEL.clear();
    }

    private static List<String> ids(List<Haltes.Halte> haltes) {
        return haltes.stream().map(Haltes.Halte::id).toList();
    }

    // ---- De test-plek ------------------------------------------------

    private static BlockPos veld(GameTestHelper helper, int x, int y, int z) {
        // Field coordinates count from the floor. Field y 1 is world-relative y 2, the first air
        // block above the floor.
        return helper.absolutePos(new BlockPos(x, y + 1, z)); // +1: y1 is de vloer
    }

    private static BoundingBox huis(GameTestHelper helper) {
        // The house spans field (26,1,26) to (37,5,37). The south door at z 37 and the west door
        // at x 26 lie on its edges.
        return BoundingBox.fromCorners(veld(helper, 26, 1, 26), veld(helper, 37, 5, 37));
    }

    private static Vlucht.Doelplek zuid(GameTestHelper helper) {
        // The arguments are level, entrances, house box and landing distance 25. The entrance (0,
        // 1) faces +z, away from the house.
        return new Vlucht.Doelplek(helper.getLevel(),
                List.of(new Landing.Ingang(veld(helper, 31, 1, 37), 0, 1)), huis(helper), 25);
    }

    private static Vlucht.Doelplek west(GameTestHelper helper) {
        // The west entrance faces -x, so the landing is expected at a smaller x than the door.
        return new Vlucht.Doelplek(helper.getLevel(),
                List.of(new Landing.Ingang(veld(helper, 26, 1, 31), -1, 0)), huis(helper), 25);
    }

    /** Weigert de wereld de schade? */
    private static boolean geweigerd(ServerPlayer p, DamageSource bron) {
        // The result is true when the event refuses the damage. The amount of 4 only has to be
        // above zero.
        return CommonHooks.onEntityIncomingDamage(
                p, new DamageContainer(bron, 4.0F));
    }

    // ---- De kaart ----------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void ringvluchtHaltes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The map has exactly eight stops. The failure message lists the ids found.
        helper.assertTrue(Haltes.ALLE.size() == 8, "eight stops: " + ids(Haltes.ALLE));

        Set<String> gezien = new HashSet<>();
        for (Haltes.Halte h : Haltes.ALLE) {
            // Eén halte per id
            helper.assertTrue(gezien.add(h.id()), "one stop per id: " + h.id());
            // De verhaallijn van de halte hoort bij z'n lijn
            helper.assertTrue(Verhaallijnen.van(h.lijn()) == h.verhaallijn(),
                    "the line of " + h.id() + " is " + h.lijn());
            // De structuur van de halte bestaat
            helper.assertTrue(Kopieen.structuur(level, h.structuur()) != null,
                    "the structure of " + h.id() + " exists: " + h.structuur());
            // Elke halte behalve de Gouw heeft een ingang, en elke ingang wijst één richting uit
            helper.assertTrue(h.id().equals("gouw") || !h.ingangen().isEmpty(),
                    "an entrance at " + h.id());
            for (Haltes.Ingang i : h.ingangen()) {
                // An exit is exactly one unit step along one axis: (0, 1) faces +z (south), and
                // (-1, 0) faces -x (west). Diagonals and (0, 0) fail.
                helper.assertTrue(Math.abs(i.dx()) + Math.abs(i.dz()) == 1,
                        "the way out of " + h.id() + " is a direction");
            }
            // Alleen de Gouw ligt in de Guhmension, de rest in de Barbecuether
            helper.assertTrue(h.dimensie()
                            == (h.id().equals("gouw") ? ModDimensions.GUHMENSION : BarbecuetherFeature.BARBECUETHER),
                    "the dimension of " + h.id());
        }

        // De twee filmpjes van de vlucht bestaan
        helper.assertTrue(Cutscene.van("ringvlucht_vlucht") != null
                        && Cutscene.van("ringvlucht_vlucht_sam") != null,
                "the two flight scenes");
        // Guhvendel heeft een eigen Rookguh, de aanleg niet
        helper.assertTrue(Haltes.van("guhvendel").rookguh() != null
                        && Haltes.van("aanleg").rookguh() == null,
                "who has a Rookguh of their own");

        helper.succeed();
    }

    // ---- Wie wat voor hem licht --------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void ringvluchtBestemmingenPerVoortgang(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(1, 2, 1));
        try {
            // Voor de reis begint: nergens heen.
            helper.assertTrue(Vlucht.bestemmingen(p, null).isEmpty(), "before the story: nowhere");

            // Begonnen: alleen de Gouw.
            Ring.lijn(1).begin(p);
            helper.assertTrue(ids(Vlucht.bestemmingen(p, null)).equals(List.of("gouw")),
                    "begun: only the Gouw, " + ids(Vlucht.bestemmingen(p, null)));

            // Hoofdstuk 1 klaar, bij de Rookguh van de Gouw: alleen Guhvendel.
            klaarTot(p, 1);
            helper.assertTrue(
                    ids(Vlucht.bestemmingen(p, Haltes.van("gouw"))).equals(List.of("guhvendel")),
                    "chapter 1 done, at the Gouw's Rookguh: Guhvendel (in the Barbecuether), "
                            + ids(Vlucht.bestemmingen(p, Haltes.van("gouw"))));

            // Hoofdstuk 3 klaar: eerst de boomstad, dan terug naar elke eerdere plek.
            klaarTot(p, 3);
            // Progress ordering is checked here: the next chapter's stop comes first, then earlier
            // places in story order.
            List<String> drie = ids(Vlucht.bestemmingen(p, Haltes.van("knabbelmoria")));
            helper.assertTrue(drie.equals(List.of("boomstad", "gouw", "guhvendel", "knabbelmoria")),
                    "chapter 3 done: the tree city first, then back to every place before"
                            + " (the mine's entrance is far from its exit): " + drie);
            // Nog niet bereikte plekken ontbreken.
            for (String nee : List.of("aanleg", "sausuman", "roosterpoort", "frituurberg")) {
                helper.assertTrue(!drie.contains(nee), "not yet reached: " + nee);
            }

            // Hoofdstuk 4 klaar: eerst de poort, ook de toren, niet de aanleg.
            klaarTot(p, 4);
            List<String> vier = ids(Vlucht.bestemmingen(p, Haltes.van("boomstad")));
            helper.assertTrue(vier.get(0).equals("roosterpoort")
                            && vier.contains("sausuman") && vier.contains("boomstad")
                            && !vier.contains("aanleg") && !vier.contains("frituurberg"),
                    "chapter 4 done, at the landing: the gate first, the tower too,"
                            + " not the landing itself: " + vier);

            // Verhaal klaar: elke plek in verhaalvolgorde, behalve waar je staat.
            klaarTot(p, 6);
            List<String> alles = ids(Vlucht.bestemmingen(p, Haltes.van("frituurberg")));
            // With the story done there is no next chapter. Seven stops means all eight except the
            // one the player stands at.
            helper.assertTrue(Vlucht.volgende(p) == null && alles.size() == 7
                            && !alles.contains("frituurberg") && alles.get(0).equals("gouw"),
                    "the story done: every place in story order, but not where you stand: " + alles);

            // Guhvendels Rookguh is er alleen voor wie hoofdstuk 2 klaar heeft.
            ServerPlayer nieuw = speler(helper, new BlockPos(2, 2, 2));
            // This player has only chapter 1 done and serves as the contrast to p, who has
            // finished the story.
            klaarTot(nieuw, 1);                              // alleen hoofdstuk 1 klaar
            Haltes.Halte guhvendel = Haltes.van("guhvendel");
            VluchtRookguhEntity r = VluchtRookguhEntity.maak(helper.getLevel(),
                    Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 2))), guhvendel, 0);
            helper.assertTrue(r != null && !Haltes.klaar(nieuw, guhvendel) && Haltes.klaar(p, guhvendel),
                    "Guhvendel's Rookguh: for whoever finished chapter 2");
            // Spawning happens after the null check, so a failed make stops at the assertion and
            // not here.
            helper.getLevel().addFreshEntity(r);
            helper.assertTrue(!Zicht.magZien(nieuw, r) && Zicht.magZien(p, r),
                    "the one who did not finish chapter 2 does not even see it");
            // Een Rookguh die er niet voor jou is, vliegt niet met je; een onbekende plek ook niet.
            helper.assertTrue(!Vlucht.kies(nieuw, r, "gouw"),
                    "a Rookguh that is not there for you does not fly");
            // An unknown id is refused and no flight starts.
            helper.assertTrue(!Vlucht.kies(p, r, "nergens") && !Vlucht.onderweg(p),
                    "no such place");
            r.discard();

            weg(helper, p, nieuw);
        } catch (RuntimeException e) {
            // This cleans up before rethrowing, so a failed assertion does not leave a ring state
            // or a player in the level for the next test.
            weg(helper, p);
            throw e;
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void ringvluchtNooitNaarOnbereikt(GameTestHelper helper) {
        ServerPlayer p = speler(helper, new BlockPos(1, 2, 1));
        try {
            // Chapters 1 and 2 are complete, so chapter 3's stop is the only new place reachable.
            klaarTot(p, 2);                                  // net begonnen aan hoofdstuk 3
            // De testwereld heeft geen echte doelplekken: één dichtbij voor elke halte.
            Vlucht.testLevel = helper.getLevel();
            for (Haltes.Halte h : Haltes.ALLE) {
                // Every stop gets the same nearby target, with no house box and distance 0.
                // Starting a flight then depends only on progress and never on finding a real
                // spot.
                Vlucht.TEST_DOEL.put(h.id(), new Vlucht.Doelplek(helper.getLevel(),
                        List.of(new Landing.Ingang(helper.absolutePos(new BlockPos(3, 2, 3)), 0, 1)), null, 0));
            }
            VluchtRookguhEntity r = VluchtRookguhEntity.maak(helper.getLevel(),
                    Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 2))),
                    Haltes.van("guhvendel"), 0);
            helper.getLevel().addFreshEntity(r);

            // Hoofdstuk 2 klaar: nooit naar een plek die nog niet bereikt is.
            for (String nee : List.of("boomstad", "aanleg", "sausuman", "roosterpoort", "frituurberg")) {
                helper.assertTrue(!Haltes.bereikt(p, Haltes.van(nee)) && !Vlucht.kies(p, r, nee)
                        && !Vlucht.onderweg(p), "chapter 2 done: never to " + nee);
            }
            // Niet naar waar deze Rookguh zelf staat.
            helper.assertTrue(!Vlucht.kies(p, r, "guhvendel"), "not to where this Rookguh stands");

            // A valid choice starts both the flight and its cutscene in the same call.
            helper.assertTrue(Vlucht.kies(p, r, "knabbelmoria") && Vlucht.onderweg(p)
                            && Cutscenes.bezig(p),
                    "to the next chapter: the flight starts");
            // The flight above is still underway, so a second choice is refused.
            helper.assertTrue(!Vlucht.kies(p, r, "gouw"), "one flight at a time");
            r.discard();

            // Zonder hoofdstuk 1 klaar: niet door het portaal naar de Barbecuether.
            ServerPlayer nieuw = speler(helper, new BlockPos(2, 2, 2));
            Ring.lijn(1).begin(nieuw);
            // The Guhmension-to-Barbecuether crossing stays closed until chapter 1 is done.
            // Crossing back, or moving within the Barbecuether, stays open.
            helper.assertTrue(Vlucht.grensDicht(nieuw, ModDimensions.GUHMENSION, BarbecuetherFeature.BARBECUETHER),
                    "chapter 1 not done: not over the portal");
            // Terug en binnen de Barbecuether: vrij
            helper.assertTrue(!Vlucht.grensDicht(nieuw, BarbecuetherFeature.BARBECUETHER, ModDimensions.GUHMENSION)
                    && !Vlucht.grensDicht(nieuw, BarbecuetherFeature.BARBECUETHER, BarbecuetherFeature.BARBECUETHER),
                    "back and within: free");

            weg(helper, p, nieuw);
        } catch (RuntimeException e) {
            weg(helper, p);
            throw e;
        }
        helper.succeed();
    }

    // ---- Waar wie landt ----------------------------------------------

    @GuhTest(template = VELD, batch = BATCH)
    public static void ringvluchtLandingVeilig(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vlucht.Doelplek z = zuid(helper);
        BlockPos deur = z.ingangen().get(0).plek();

        // Bij de zuidelijke deur: een plek om te staan, ervoor en buiten het huis.
        BlockPos plek = Landing.zoek(level, z.ingangen(), z.afstand(), z.doos(), c -> true);
        helper.assertTrue(plek != null && Landing.staan(level, plek) && Landing.landbaar(level, plek),
                "south: a place to stand " + plek);
        helper.assertTrue(level.getBlockState(plek.below()).blocksMotion()
                && level.getFluidState(plek.below()).isEmpty(), "solid ground under it, no water");
        helper.assertTrue(!z.doos().isInside(plek) && plek.getZ() > deur.getZ(),
                "in front of the door, outside the house: " + plek);
        // Zo'n 25 blokken uit de deur, en niet op magma.
        int ver = plek.getZ() - deur.getZ();
        // The target distance is 25, so 15 to 30 blocks out along +z is accepted, with at most 12
        // blocks of sideways drift.
        helper.assertTrue(ver >= 15 && ver <= 30 && Math.abs(plek.getX() - deur.getX()) <= 12,
                "about 25 blocks out, next to the pool: " + ver);
        helper.assertTrue(!level.getBlockState(plek.below()).is(Blocks.MAGMA_BLOCK), "not on magma");

        // Bij de westelijke deur: nooit in de dichte zak, en ervoor, dus naar het westen.
        Vlucht.Doelplek w = west(helper);
        BlockPos west = Landing.zoek(level, w.ingangen(), w.afstand(), w.doos(), c -> true);
        // This closed pocket west of the house is field x 2 to 8, z 25 to 37. A landing inside it
        // would be unreachable.
        BoundingBox zak = BoundingBox.fromCorners(veld(helper, 2, 1, 25), veld(helper, 8, 1, 37));
        helper.assertTrue(west != null && !zak.isInside(west) && Landing.staan(level, west)
                        && west.getX() < w.ingangen().get(0).plek().getX(),
                "west: never inside the closed pocket, " + west);

        // Met een afgesloten gebied is er nog steeds een plek, en die ligt er niet in.
        BoundingBox dicht = BoundingBox.fromCorners(veld(helper, 0, 1, 40), veld(helper, 63, 4, 54));
        BlockPos anders = Landing.zoek(level, z.ingangen(), z.afstand(), z.doos(), c -> !dicht.isInside(c));
        helper.assertTrue(anders != null && !dicht.isInside(anders) && Landing.staan(level, anders),
                "not behind the closed sluier: " + anders);

        // Afstand nul: de ingang zelf
        BlockPos zelf = Landing.zoek(level, List.of(new Landing.Ingang(deur, 0, 1)), 0, null, c -> true);
        // With distance 0 and no box, the search returns the entrance itself.
        helper.assertTrue(deur.equals(zelf), "distance 0: the entrance itself, " + zelf);

        // In de lucht: nergens
        BlockPos lucht = veld(helper, 20, 40, 20);
        // At field height 40 there is nothing to stand on within 25 blocks, so the search yields
        // null.
        helper.assertTrue(Landing.zoek(level, List.of(new Landing.Ingang(lucht, 0, 1)), 25, null, c -> true) == null,
                "in thin air: nowhere");

        helper.succeed();
    }

    // ---- De vlucht zelf ----------------------------------------------

    @GuhTest(template = VELD, batch = "ringvlucht_vlucht", timeoutTicks = 400)
    public static void ringvluchtVliegtEnLandt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, new BlockPos(10, 2, 10));
        klaarTot(p, 2);

        // Een doel met landingsplaats, en een Rookguh om mee te vliegen
        Vlucht.testLevel = level;
        Vlucht.TEST_DOEL.put("knabbelmoria", zuid(helper));
        VluchtRookguhEntity r = VluchtRookguhEntity.maak(level, Vec3.atBottomCenterOf(
                veld(helper, 12, 2, 10)), Haltes.van("guhvendel"), 0);
        level.addFreshEntity(r);

        // De verwachte landingsplek bij de zuidelijke deur
        BlockPos verwacht = Landing.zoek(level, zuid(helper).ingangen(), 25, huis(helper), c -> true);

        // Een flinke valafstand vooraf; na de landing moet die weg zijn.
        p.fallDistance = 12.0;
        helper.assertTrue(Vlucht.kies(p, r, "knabbelmoria"), "the flight starts");

        // The flight only moves forward when this event fires for p, so the test posts the player
        // tick by hand every game-test tick.
        helper.onEachTick(() -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p)));

        // This check is retried each tick until every assertion passes or the 400-tick timeout
        // runs out. The cleanup below runs only on success.
        helper.succeedWhen(() -> {
            helper.assertTrue(!Vlucht.onderweg(p) && !Cutscenes.bezig(p), "the scene is over");
            helper.assertTrue(p.blockPosition().equals(verwacht),
                    "the player stands on the landing spot " + verwacht + ": " + p.blockPosition());
            // Na de landing: geen valafstand meer.
            helper.assertTrue(p.fallDistance == 0 && Vlucht.netGeland(p),
                    "no fall, just landed");
            // Net neergezet: geen schade, behalve /kill.
            helper.assertTrue(geweigerd(p, level.damageSources().fall())
                            && geweigerd(p, level.damageSources().lava())
                            && !geweigerd(p, level.damageSources().genericKill()),
                    "nothing hurts a player who was just put down (only /kill)");
            // De landing is het nieuwe rustpunt
            Rustpunten.Punt rust = Ring.rustpunt(p);
            // Positions are doubles, so the rest point is compared with a small tolerance instead
            // of equality.
            helper.assertTrue(rust != null && rust.plek().distanceTo(Vec3
                            .atBottomCenterOf(verwacht)) < 0.01,
                    "on the trip: the landing is the rest point");

            // De vluchtscène met Sam-guh is gezien.
            helper.assertTrue(Cutscenes.gezien(p, "ringvlucht_vlucht_sam"),
                    "the flight scene was seen, with Sam-guh (he walks along from chapter 2 on)");

            r.discard();
            weg(helper, p);
        });
    }

    /** "Naar de Gouw" betekent: naar de eigen Guhdalf van de speler. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void ringvluchtNaarDeEigenGouw(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper, new BlockPos(5, 2, 5));
        try {
            klaarTot(p, 1);
            Vlucht.testLevel = level;                          // de test-wereld, in plaats van een echte
            BlockPos guhdalf = veld(helper, 50, 1, 10);        // elders op dit veld
            CompoundTag saved = GuhQuests.saved(p);
            // The home position is stored as a packed long, and its dimension separately as a
            // resource id.
            saved.putLong("guhs_ringh1_thuis", guhdalf.asLong());          // z'n eigen Guhdalf
            saved.putString("guhs_ringh1_thuis_dim", level.dimension().identifier().toString());

            Vlucht.Doelplek d = Vlucht.doelplek(p, Haltes.van("gouw"));
            helper.assertTrue(d != null && d.ingangen().size() == 1
                            && d.ingangen().get(0).plek().equals(guhdalf),
                    "the Gouw is the player's own Guhdalf");
            BlockPos plek = Landing.zoek(level, d.ingangen(), d.afstand(), d.doos(), c -> true);
            helper.assertTrue(plek != null && Landing.staan(level, plek)
                            && plek.getZ() > guhdalf.getZ() + 3
                            && plek.distManhattan(guhdalf) <= 14,
                    "a few steps in front of Guhdalf (a camp without its table counts as unturned: south): " + plek);

            // Thuis in een andere dimensie: niet deze Guhdalf.
            saved.putString("guhs_ringh1_thuis_dim", "guhs:ergens_anders");
            Vlucht.Doelplek elders = Vlucht.doelplek(p, Haltes.van("gouw"));
            helper.assertTrue(elders == null || !elders.ingangen().get(0).plek().equals(guhdalf),
                    "a Gouw elsewhere is not this one");

            weg(helper, p);
        } catch (RuntimeException e) {
            weg(helper, p);
            throw e;
        }
        helper.succeed();
    }
}
