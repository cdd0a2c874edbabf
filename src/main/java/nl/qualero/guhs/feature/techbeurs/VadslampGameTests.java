package nl.qualero.guhs.feature.techbeurs;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.feature.vadskracht.Snoet;
import nl.qualero.guhs.feature.vadskracht.TestbronBlock;
import nl.qualero.guhs.feature.vadskracht.VadsKracht;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;

/**
 * Tests voor de Vadslamp in de kamer {@code techbeurs/vadslamp_kamer}: branden met kracht, de
 * lichten eromheen, uitgaan zonder kracht of na breken, ruimte geven aan blokken, recept en naam,
 * en de vadsschakelaar ervoor.
 */
public class VadslampGameTests {

    private static final String KAMER = "techbeurs/vadslamp_kamer";
    private static final String BATCH = "vadslamp";

    // Bron, draad en lamp op een rij in de kamer.
    private static final BlockPos LAMP = new BlockPos(7, 2, 7);
    private static final BlockPos DRAAD = new BlockPos(7, 2, 6);
    private static final BlockPos BRON = new BlockPos(7, 2, 5);

    /** Zet bron, draad en lamp neer en geeft de lamp terug. */
    private static VadslampBlockEntity opstelling(GameTestHelper helper) {
        // The test source gives KRACHT 1, and the lamp's net is later expected to ask 1 VK.
        helper.setBlock(BRON, VadskrachtFeature.TESTBRON.get().defaultBlockState()
                .setValue(TestbronBlock.KRACHT, 1));
        helper.setBlock(DRAAD, ModBlocks.GUH_WIRE.get());
        helper.setBlock(LAMP, TechbeursFeature.VADSLAMP.get());
        return (VadslampBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(LAMP));
    }

    /** Telt alle {@link VadslampLicht}-blokken in een blok rond de lamp. */
    private static int lichtenRond(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        int n = 0;
        BlockPos lamp = helper.absolutePos(LAMP);
        // The box spans 8 blocks sideways, 2 down and 7 up. That holds every reach in RICHTINGEN:
        // 6 sideways, 5 up and 2 down.
        for (BlockPos p : BlockPos.betweenClosed(
                lamp.offset(-8, -2, -8), lamp.offset(8, 7, 8))) {
            if (level.getBlockState(p).is(TechbeursFeature.VADSLAMP_LICHT.get())) n++;
        }
        return n;
    }

    /** Controleert dat de lamp kracht heeft, op 15 brandt en minstens 8 lichten heeft. */
    private static void brandt(GameTestHelper helper, VadslampBlockEntity lamp) {
        BlockState s = helper.getBlockState(LAMP);
        helper.assertTrue(lamp.heeftKracht() && lamp.snoet() == Snoet.WERKT,
                "the lamp has vadskracht and is awake");
        helper.assertTrue(s.getLightEmission() == 15,
                "the lamp burns at 15, not "
                        + s.getLightEmission());
        // At least 8 of the 17 directions must find a spot in this room.
        helper.assertTrue(lamp.lichten().size() >= 8,
                "at least 8 light blocks around it, got " + lamp.lichten());
    }

    /** Met kracht brandt de lamp en staan er lichten rond, binnen de kamer. */
    @GuhTest(
            template = KAMER,
            batch = BATCH,
            timeoutTicks = 200)
    public static void vadslampBrandtMetKracht(GameTestHelper helper) {
        VadslampBlockEntity lamp = opstelling(helper);

        // This is checked straight after placing, before the lamp has ticked.
        helper.assertTrue(helper.getBlockState(LAMP).getLightEmission() == 0,
                "a new lamp is dark");

        // De lichten komen pas na een paar tikken; wacht tot alles klopt.
        helper.succeedWhen(() -> {
            brandt(helper, lamp);
            ServerLevel level = helper.getLevel();
            BlockPos abs = helper.absolutePos(LAMP);
            helper.assertTrue(VadsKracht.net(level, abs).vraag() == 1,
                    "it asks 1 VK");
            // Elk licht staat minstens twee blokken van de lamp, niet door de muur, en schijnt.
            for (BlockPos p : lamp.lichten()) {
                helper.assertTrue(level.getBlockState(p).is(TechbeursFeature.VADSLAMP_LICHT.get()),
                        "a light block at " + p);
                // This matches the minimum Manhattan distance of 2 that plek enforces.
                helper.assertTrue(p.distManhattan(abs) >= 2,
                        "not right next to the lamp: " + p);
                // The lamp is at x 7, so the wall at x 10 is 3 blocks out. A light must stay below
                // that offset.
                helper.assertTrue(p.getX() - abs.getX() < 3,
                        "not through the wall at x 10: " + p);
                // Each light's own block must read at least 14 block light.
                helper.assertTrue(level.getBrightness(LightLayer.BLOCK, p) >= 14,
                        "it shines at " + p);
            }
            BlockPos ver = abs.offset(-VadslampBlockEntity.BEREIK, 0, 0);
            // The room is open toward -x, so that axis direction reaches its full BEREIK of 6.
            helper.assertTrue(lamp.lichten().contains(ver),
                    "a light 6 blocks out where the room is open: " + lamp.lichten());
            // (-6,0,-3) lies 9 blocks from the lamp by Manhattan distance. The lamp at 15 alone
            // gives 15 - 9 = 6 there, while the light at (-6,0,0) at 14 gives 14 - 3 = 11. So a
            // reading of at least 10 shows that the light reaches it.
            helper.assertTrue(level.getBrightness(LightLayer.BLOCK, abs.offset(-VadslampBlockEntity.BEREIK, 0, -3)) >= 10,
                    "9 blocks out it is still bright (the lamp alone gives 6 there)");
            // Equal counts mean there is no stray light block beyond the lamp's own list.
            helper.assertTrue(lichtenRond(helper) == lamp.lichten().size(),
                    "no other light blocks around");
        });
    }

    /** Weg met de kracht: de lamp slaapt en alle lichten zijn weg. */
    @GuhTest(
            template = KAMER,
            batch = BATCH,
            timeoutTicks = 300)
    public static void vadslampLichtenWegZonderKracht(GameTestHelper helper) {
        VadslampBlockEntity lamp = opstelling(helper);

        // Eerst wachten tot de lichten er zijn, dan pas de kracht wegnemen.
        helper.runAfterDelay(60, () -> {
            brandt(helper, lamp);
            helper.setBlock(BRON, Blocks.AIR);

            // 60 ticks is twice UIT_NA, so doof has run by then.
            helper.runAfterDelay(60, () -> {
                helper.assertTrue(helper.getBlockState(LAMP).getLightEmission() == 0
                        && lamp.snoet() == Snoet.SLAAPT,
                        "the lamp sleeps");
                helper.assertTrue(lichtenRond(helper) == 0
                        && lamp.lichten().isEmpty(),
                        "every light block is gone, found " + lichtenRond(helper));
                helper.succeed();
            });
        });
    }

    /**
     * De lamp gebroken: haar lichten gaan meteen mee. Een los licht zonder lamp gaat na een
     * tijdje vanzelf weg.
     */
    @GuhTest(
            template = KAMER,
            batch = BATCH,
            timeoutTicks = 300)
    public static void vadslampLichtenWegNaBreken(GameTestHelper helper) {
        VadslampBlockEntity lamp = opstelling(helper);

        helper.runAfterDelay(60, () -> {
            brandt(helper, lamp);
            // This copy is taken before breaking and keeps the lights after doof clears the lamp's
            // list.
            List<BlockPos> waren = lamp.lichten();

            // Breaking runs preRemoveSideEffects and so doof, which lets the lights be checked on
            // this same tick.
            helper.getLevel().destroyBlock(helper.absolutePos(LAMP), true);
            helper.assertTrue(lichtenRond(helper) == 0,
                    "the lights go with the lamp at once, found " + lichtenRond(helper));

            // Een los licht zonder lamp.
            BlockPos los = helper.absolutePos(new BlockPos(3, 3, 3));
            helper.getLevel().setBlock(los,
                    TechbeursFeature.VADSLAMP_LICHT.get().defaultBlockState(), Block.UPDATE_ALL);
            // 70 ticks is past the first KIJK check at 60 after placing. With no registered lamp
            // near, the light turns to air.
            helper.runAfterDelay(70, () -> {
                helper.assertTrue(helper.getLevel().getBlockState(los).isAir(),
                        "a light without a lamp goes by itself");
                helper.assertTrue(!waren.isEmpty(), "(it had lights)");
                helper.succeed();
            });
        });
    }

    /** Een blok op de plek van een licht: het licht schuift een blok naar binnen. */
    @GuhTest(
            template = KAMER,
            batch = BATCH,
            timeoutTicks = 300)
    public static void vadslampGeeftRuimteAanBlokken(GameTestHelper helper) {
        VadslampBlockEntity lamp = opstelling(helper);

        helper.runAfterDelay(60, () -> {
            BlockPos abs = helper.absolutePos(LAMP);
            BlockPos ver = abs.offset(-VadslampBlockEntity.BEREIK, 0, 0);
            helper.assertTrue(lamp.lichten().contains(ver),
                    "a light " + VadslampBlockEntity.BEREIK + " blocks out: " + lamp.lichten());
            // A light block must be replaceable so that a player can build where it stands.
            helper.assertTrue(helper.getLevel().getBlockState(ver).canBeReplaced(),
                    "a light block can be built over");

            // Bouw op de licht-plek; het licht moet een blok terug gaan staan.
            helper.getLevel().setBlock(ver, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
            // This waits for the next round: the walk along -x now stops at the planks, and the
            // farthest free spot is 5 out. The planks replaced the old light, so weg leaves them.
            helper.succeedWhen(() -> helper.assertTrue(
                    lamp.lichten().contains(abs.offset(-VadslampBlockEntity.BEREIK + 1, 0, 0))
                            && !lamp.lichten().contains(ver),
                    "the light moved in to " + (VadslampBlockEntity.BEREIK - 1)
                            + " blocks out: " + lamp.lichten()));
        });
    }

    /** Recept, vertaling en hover-uitlezing van de lamp. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void vadslampReceptEnNaam(GameTestHelper helper) {
        // Glowstone boven en onder, draad links en rechts, lantaarn in het midden
        ItemStack leeg = ItemStack.EMPTY;
        ItemStack g = new ItemStack(Items.GLOWSTONE_DUST);
        ItemStack d = new ItemStack(ModBlocks.GUH_WIRE.get().asItem());
        CraftingInput in = CraftingInput.of(3, 3, java.util.List.of(
                leeg, g, leeg,
                d, new ItemStack(Items.LANTERN), d,
                leeg, g, leeg));

        // assemble checks the output item, not only that some recipe matched the grid.
        Optional<RecipeHolder<CraftingRecipe>> recept = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, in, helper.getLevel());
        helper.assertTrue(recept.isPresent()
                        && recept.get().value().assemble(in)
                        .is(TechbeursFeature.VADSLAMP_ITEM.get()),
                "the recipe makes a Vadslamp");

        // Both the name key and the lore key must be in the loaded language.
        helper.assertTrue(Language.getInstance().has("block.guhs.vadslamp")
                        && Language.getInstance().has("block.guhs.vadslamp.lore"),
                "it has a name");

        // De lamp moet in de tag voor de krachtmeter staan.
        helper.assertTrue(helper.getLevel().registryAccess()
                        .lookupOrThrow(Registries.BLOCK).getOrThrow(VadsKracht.TOON).stream()
                        .anyMatch(h -> h.value() == TechbeursFeature.VADSLAMP.get()),
                "the hover readout works on it");
        helper.succeed();
    }

    /**
     * Een lamp achter een {@link VadsschakelaarBlock vadsschakelaar}: aan brandt hij, uit slaapt
     * hij terwijl de bronkant blijft draaien, en weer aan brandt hij opnieuw.
     */
    @GuhTest(
            template = KAMER,
            batch = BATCH,
            timeoutTicks = 300)
    public static void vadsschakelaarKnipt(GameTestHelper helper) {
        // Bron → draad → schakelaar → draad → lamp.
        BlockPos schakelaar = new BlockPos(5, 2, 2);
        BlockPos lampPos = new BlockPos(7, 2, 2);
        helper.setBlock(new BlockPos(3, 2, 2), VadskrachtFeature.TESTBRON.get().defaultBlockState()
                .setValue(TestbronBlock.KRACHT, 1));
        helper.setBlock(new BlockPos(4, 2, 2), ModBlocks.GUH_WIRE.get());
        helper.setBlock(schakelaar, TechbeursFeature.VADSSCHAKELAAR.get());
        helper.setBlock(new BlockPos(6, 2, 2), ModBlocks.GUH_WIRE.get());
        helper.setBlock(lampPos, TechbeursFeature.VADSLAMP.get());
        VadslampBlockEntity lamp = (VadslampBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(lampPos));

        // This gives the network 30 ticks to reach the lamp through the switch.
        helper.runAfterDelay(30, () -> {
            // Aan: de lamp mag achter de schakelaar branden.
            helper.assertTrue(lamp.heeftKracht(),
                    "on: the lamp behind the switch has vadskracht");

            // Schakelaar uit.
            VadsschakelaarBlock.zet(helper.getLevel(), helper.absolutePos(schakelaar), false);
            // After 30 ticks off, the lamp must report no power and sleep. The wire on the source
            // side keeps running, so switching off cuts only the lamp side.
            helper.runAfterDelay(30, () -> {
                helper.assertTrue(!lamp.heeftKracht() && lamp.snoet() == Snoet.SLAAPT,
                        "off: the lamp sleeps");
                // De draad vóór de schakelaar draait nog.
                helper.assertTrue(VadsKracht.net(helper.getLevel(),
                                helper.absolutePos(new BlockPos(4, 2, 2))).draait(),
                        "the source side still runs on its own");

                // En weer aan: de lamp krijgt z'n kracht terug.
                VadsschakelaarBlock.zet(helper.getLevel(), helper.absolutePos(schakelaar), true);
                // succeedWhen retries until the lamp works again or the timeout runs out.
                helper.succeedWhen(() -> helper.assertTrue(
                        lamp.heeftKracht() && lamp.snoet() == Snoet.WERKT, "on again: it burns"));
            });
        });
    }
}
