/*
 * Game tests for chapter 1 in batch "einde2_h1_lucht". The first checks that only a player with a
 * guheinde win may open a kaasbol, and that opening it starts the line at step 1, lifts the
 * temple's veil and gives Appa-guh. The second finishes the chapter from step 9 during the escape
 * and checks the one-time rewards, the Oog van Vadsig recipe, the scene registry and the powers.
 * The third spawns a hovering luchtbal near a pole and a ridden scooter, records their positions
 * every tick, and passes once both end up where expected. Each test removes the players and
 * entities it created.
 */
package nl.qualero.guhs.feature.einde2.h1lucht;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.zij.Krachten;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * De game-tests van hoofdstuk 1, "guhvatar_lucht".
 */
public class E2H1LuchtGameTests {

    private static final String BATCH = "einde2_h1_lucht";
    private static final String EMPTY = "empty";
    private static final String VLOER = "einde2_cast_schurk_test_vloer";

    /** Een nepspeler in survival. */
    private static ServerPlayer speler(GameTestHelper helper) {
        // A mock player is created and switched to survival.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /**
     * De kaasbol: wie hem mag openen, en wat openen met de lijn, de tempel
     * en Appa-guh doet.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2H1LuchtKaasbol(GameTestHelper helper) {
        // Two players are compared: only held gets a guheinde win, so each check can show a
        // difference between them.
        ServerPlayer held = speler(helper);
        ServerPlayer nieuw = speler(helper);
        String tempel = "zuidelijke_luchttempel";
        try {
            // Clears any chapter progress from earlier runs so both players start at step 0.
            E2VerhaalDev.wis(held, "guhvatar_lucht");
            E2VerhaalDev.wis(nieuw, "guhvatar_lucht");
            // A win count of 1 is what lets held, and not nieuw, pass Kaasbol.mag below.
            GuhQuests.saved(held).putInt("guhs_guheinde_wins", 1);
            // Checks that the story lookup returns this exact line object and that it has ten
            // steps.
            helper.assertTrue(E2Verhaal.lijn("guhvatar_lucht") == E2H1Lucht.LIJN
                                      && E2H1Lucht.LIJN.stappen() == 10, "the line guhvatar_lucht is registered with its ten steps");
            helper.assertTrue(Kaasbol.mag(held) && !Kaasbol.mag(nieuw), "only who beat Opper-Mika may open a kaasbol");
            helper.assertTrue(!E2Verhaal.open(held, tempel) && !E2Verhaal.open(
                                      nieuw,
                                      tempel
                              ), "the temple is veiled for both");
            // Opening the kaasbol moves held to step 1, gives Appa-guh and uses up the right to
            // another kaasbol.
            Kaasbol.geopend(held);
            helper.assertTrue(E2H1Lucht.LIJN.stap(held) == 1 && E2H1Lucht.LIJN.stap(
                    nieuw) == 0, "the one who opened it is at step 1, the other one still at 0");
            helper.assertTrue(E2Verhaal.open(held, tempel) && !E2Verhaal.open(
                    nieuw,
                    tempel
            ), "the veil opens for the one who opened it only");
            helper.assertTrue(Appa.heeft(held) && !Appa.heeft(
                    nieuw), "Appa-guh is theirs");
            helper.assertTrue(!Kaasbol.mag(held), "no second kaasbol");
            helper.assertTrue(
                    E2H1Lucht.LIJN.doel(held) != null && E2H1Lucht.LIJN.doel(held)
                                                                        .structuur()
                                                                        .equals(tempel), "the compass points at the temple");
            // Jumps held to step 7, where the current stage needs one required entry.
            E2VerhaalDev.zetTot(held, "guhvatar_lucht", 7);
            helper.assertTrue(E2H1Lucht.LIJN
                                      .stand(held)
                                      .nodig()
                                      .size() == 1, "step 7 asks for three apples");
            helper.succeed();
        } finally {
            // The finally block also runs when an assertion throws, so a failed run still removes
            // the loaded Appa, the kaasbol state and both players.
            AppaGuhEntity appa = Appa.geladen(held);
            if (appa != null) {
                appa.discard();
            }
            Kaasbol.vergeet(held.getUUID());
            held.discard();
            nieuw.discard();
        }

    }

    /**
     * Het einde van het hoofdstuk: afronden tijdens de vlucht, de beloningen,
     * het recept van het Oog van Vadsig, de scènes en de krachten.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2H1LuchtEinde(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Step 9 plus the "vlucht" flag selects the variant key "9_vlucht", and air is not
            // learnt yet at that point.
            E2VerhaalDev.zetTot(p, "guhvatar_lucht", 9);
            E2H1Lucht.LIJN.vlag(p, "vlucht", true);
            helper.assertTrue(E2H1Lucht.LIJN
                                      .sleutel(p)
                                      .equals("9_vlucht") && !E2Verhaal.elementGeleerd(
                    p,
                    Einde2Ids.Element.LUCHT
            ), "on the run: the variant text, air not learnt yet");
            // Finishing the chapter sets done and "geleerd", learns air, clears "vlucht" and opens
            // the next structure.
            Tempel.afronden(p);
            helper.assertTrue(E2H1Lucht.LIJN.klaar(p) && E2Verhaal.klaar(
                                      p,
                                      "guhvatar_lucht"
                              ) && E2Verhaal.vlag(
                    p,
                    "guhvatar_lucht",
                    "geleerd"
            ) && E2Verhaal.elementGeleerd(
                    p,
                    Einde2Ids.Element.LUCHT
            ) && !E2H1Lucht.LIJN.vlag(
                    p,
                    "vlucht"
            ), "the chapter is done, air is learnt, the escape is over");
            helper.assertTrue(E2Verhaal.open(
                    p,
                    "noordelijke_waterstam"
            ), "the Noordelijke Waterstam opens");
            // Counts the rewards: exactly one robe and two luchtscooters.
            int pak = GuhQuests.count(
                    p,
                    ModItems.clothingItem(GuhClothes.GUHVATAR_LUCHTNOMADE)
            );
            int scooters = GuhQuests.count(p, E2H1LuchtFeature.LUCHTSCOOTER_ITEM.get());
            helper.assertTrue(pak == 1 && scooters == 2, "the rewards: the robe and two luchtscooters (" +
                                                         pak +
                                                         ", " +
                                                         scooters +
                                                         ")");
            // Finishing a second time must leave the scooter count at 2.
            Tempel.afronden(p); // dubbele finishes geven geen dubbele beloningen
            helper.assertTrue(GuhQuests.count(p, E2H1LuchtFeature.LUCHTSCOOTER_ITEM.get()) == 2, "the rewards come once");
            // Looks up the recipe guhs:oog_van_vadsig. orElse(null) lets the assert below report a
            // missing recipe.
            RecipeHolder<?> oog = helper
                    .getLevel()
                    .getServer()
                    .getRecipeManager()
                    .byKey(ResourceKey.create(Registries.RECIPE, Guhs.id(
                            "oog_van_vadsig"
                    )))
                    .orElse(null);
            helper.assertTrue(oog != null && oog.value() instanceof CraftingRecipe, "the recipe is there");
            // The cast only runs if the assertion above passed, because assertTrue throws on
            // failure.
            CraftingRecipe r = (CraftingRecipe) oog.value();
            // A 2x2 grid with all four ingredients. The grid below leaves the grillspiespoeder
            // slot empty.
            List<ItemStack> vier = List.of(
                    item("guh_kristal"),
                    item("kaas_knabbels"),
                    item("mika_traan"),
                    item("grillspiespoeder")
            );
            List<ItemStack> drie = List.of(
                    item("guh_kristal"),
                    item("kaas_knabbels"),
                    item("mika_traan"),
                    ItemStack.EMPTY
            );
            helper.assertTrue(r.matches(
                                      CraftingInput.of(
                                              2,
                                              2,
                                              vier
                                      ),
                                      helper.getLevel()
                              ), "with grillspiespoeder: an Oog van Vadsig");
            helper.assertTrue(!r.matches(
                    CraftingInput.of(
                            2,
                            2,
                            drie
                    ),
                    helper.getLevel()
            ), "without it: nothing");
            // The result must be the Oog van Vadsig item registered by the guheinde feature.
            helper.assertTrue(r
                                      .assemble(CraftingInput.of(
                                              2,
                                              2,
                                              vier
                                      ))
                                      .is(GuheindeFeature.OOG_VAN_VADSIG.get()), "the same Eye as before");
            // Elke scène van de lijn bestaat en wijst terug naar de lijn.
            for (Cutscene s : H1Scenes.ALLE) {
                // Looking up a scene by its id must return the same instance.
                helper.assertTrue(
                        Cutscene.van(s.id()) == s && s
                                .lijn()
                                .equals("guhvatar_lucht"), "scene " +
                                                           s.id());
            }
            // The mock player stands outside the temple, so kan must be false at its position.
            helper.assertTrue(Krachten.van(
                              "einde2_h1_lucht_luchtbal"
                      ) != null && Krachten.van(
                              "einde2_h1_lucht_luchtsprong"
                      ) != null && !H1Krachten.kan(
                    p,
                    p.blockPosition()
            ), "the powers exist, and only work in the temple");
            helper.succeed();
        } finally {
            p.discard();
        }
    }

    /**
     * Een zwevende luchtbal boven een paal, en een scooter met rijder die na
     * het aftellen naar het zuiden rijdt.
     */
    @GuhTest(
            template = VLOER,
            batch = BATCH,
            timeoutTicks = 400
    )
    public static void einde2H1LuchtBalEnScooter(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The pole stands at relative (11, 1, 7).
        BlockPos paal = new BlockPos(
                11,
                1,
                7
        );
        helper.setBlock(
                paal,
                Blocks.STRIPPED_SPRUCE_LOG
        );
        // top is the pole block's lower corner in absolute coordinates, so top.y + 1 is its top
        // face and the hover height lies 1.25 above that.
        Vec3 top = Vec3
                .atLowerCornerOf(helper.absolutePos(paal));
        double hoogte = top.y + 1.0 + 1.25;
        // Een luchtbal zonder rijder, naast de paal.
        LuchtbalEntity bal = E2H1LuchtFeature.LUCHTBAL.get().create(
                level,
                EntitySpawnReason.TRIGGERED
        );
        // The ball starts on the pole's z line (7.5) but 5 blocks west of the pole's centre
        // (11.5).
        Vec3 b0 = helper.absoluteVec(new Vec3(
                6.5,
                0,
                7.5
        ));
        // It spawns 1.5 above its hover height, so it has to sink to reach it.
        bal.snapTo(
                b0.x,
                hoogte + 1.5,
                b0.z,
                0,
                0
        );
        // Hovers at hoogte with the pole's corner as its anchor.
        bal.zweef(
                hoogte,
                List.of(top)
        );
        // The push points east, toward the pole, and upward.
        bal.setDeltaMovement(
                0.15,
                0.2,
                0
        );
        level.addFreshEntity(bal);
        // Een stenen muur.
        for (int x = 0; x <= 5; x++) {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(
                        new BlockPos(
                                x,
                                y,
                                12
                        ),
                        Blocks.STONE
                );
            }
        }
        // The scooter is a second luchtbal switched to scooter mode.
        ServerPlayer p = speler(helper);
        LuchtbalEntity sc = E2H1LuchtFeature.LUCHTBAL.get().create(
                level,
                EntitySpawnReason.TRIGGERED
        );
        Vec3 s0 = helper.absoluteVec(new Vec3(
                2.5,
                1,
                1.5
        ));
        sc.scooter(20);
        sc.snapTo(
                s0.x,
                s0.y,
                s0.z,
                0,
                0
        );
        level.addFreshEntity(sc);
        // Puts the rider 0.8 above the scooter with yaw 0, which faces south (+z).
        p.snapTo(
                s0.x,
                s0.y + 0.8,
                s0.z,
                0,
                0
        );
        // Force-mounts the rider and checks that the vehicle really is the scooter.
        helper.assertTrue(
                p.startRiding(
                        sc,
                        true,
                        true
                ) && p.getVehicle() == sc,
                "the rider stands on the scooter"
        );
        // Over de hele run: hoe ver de scooter naar het zuiden kwam, en of de
        // bal ooit onder de top van de paal zakte.
        double[] verst = {0};
        // One-element arrays act as mutable holders that the tick lambda can update.
        boolean[] laag = {false};
        // Each tick records the largest southward distance from the start, and whether the ball
        // ever dropped below the pole's top face.
        helper.onEachTick(() -> {
            verst[0] = Math.max(
                    verst[0],
                    sc.getZ() - s0.z
            );
            laag[0] |= bal.getY() < top.y + 1;
        });
        // At tick 12 the scooter must still be within 0.3 of its start and not loose.
        helper.runAfterDelay(
                12,
                () -> {
                    helper.assertTrue(
                            Math.abs(sc.getZ() - s0.z) < 0.3 && !sc.los(),
                            "held still during the countdown"
                    );
                }
        );
        // succeedWhen retries these checks every tick until they all pass or the 400-tick timeout
        // ends the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(
                    verst[0] > 6 && p.getVehicle() == sc,
                    "then it rode on south, the way the rider looks: " +
                    verst[0]
            );
            // Horizontal distance from the ball to the centre of the pole's column.
            double naast = Math.hypot(
                    bal.getX() - (top.x + 0.5),
                    bal.getZ() - (top.z + 0.5)
            );
            helper.assertTrue(
                    !laag[0] && Math.abs(bal.getY() - hoogte) < 0.35 && naast < 0.7,
                    "the ball floats at its height above the pole: " +
                    bal.position() +
                    " (" +
                    naast +
                    ")"
            );
            // This cleanup only runs when the test succeeds.
            p.stopRiding();
            sc.discard();
            bal.discard();
            p.discard();
        });
    }

    /** Een stack van het guhs-item met dit id. */
    private static ItemStack item(String id) {
        // Resolves the id in the guhs namespace through the item registry.
        return new ItemStack(
                BuiltInRegistries.ITEM.getValue(
                        Guhs.id(id)
                )
        );
    }
}
