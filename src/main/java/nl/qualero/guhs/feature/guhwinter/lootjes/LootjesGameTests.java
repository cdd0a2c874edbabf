/*
 * Exercises the gift-exchange core in one game test: the draw, the build stash that swaps a player
 * into creative and back, the block rules for what a gift may hold, and gift contents through
 * rotation, saving, loading and the item data. The steps share one mock player, whose state set up
 * before building is the baseline every later check on restoring compares against. The test stops
 * at the first failed assertion and passes only when it reaches succeed at the end.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;

/**
 * Toetst de kern van de lootjes: de trekking, de bouwkist, de bouwregels en de inhoud van een
 * cadeau (draaien, opslaan en laden).
 */
public class LootjesGameTests {

    private static final String EMPTY = "empty";

    @GuhTest(template = EMPTY)
    public static void lootjesKern(GameTestHelper helper) {
        // 1. Trekking: voor twee tot acht spelers is elke trekking een derangement; onder twee
        //    komt er niets uit.
        Random r = new Random(1109L);
        for (int n = 2; n <= 8; n++) {
            for (int k = 0; k < 400; k++) {
                int[] p = Trekking.trek(n, r);
                helper.assertTrue(p.length == n && Trekking.geldig(p), "derangement of " + n + ": "
                        + Arrays.toString(p));
            }
        }
        helper.assertTrue(Trekking.trek(1, r).length == 0 && Trekking.trek(0, r).length == 0,
                "no draw below two");
        // The check is tested on its own: {1,0,2} fails because index 2 maps to itself, and
        // {1,1,0} fails because 1 occurs twice and so is no permutation.
        helper.assertTrue(!Trekking.geldig(new int[] { 1, 0, 2 }) && !Trekking.geldig(new int[] { 1, 1, 0 }),
                "the check itself");

        // 2. De bouwkist: wat meekomt, verdwijnt niet en keert terug waar het hoort.
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        // Each value set here is different from its default, so a later equality check proves the
        // stash restored it rather than the player simply starting that way.
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        p.getInventory().setItem(20, new ItemStack(Items.COBBLESTONE, 64));
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TORCH, 3));
        p.getInventory().setSelectedSlot(4);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, 20 * 60, 1));
        p.setHealth(13.0F);
        p.getFoodData().setFoodLevel(11);
        p.setExperienceLevels(7);

        // Plot indices are zero-based, so index 2 is the third plot named in the message.
        Bouwkist.begin(p, 2);
        helper.assertTrue(Bouwkist.bouwt(p) && Bouwkist.veld(p) == 2, "building on plot 3");
        helper.assertTrue(p.gameMode.getGameModeForPlayer() == GameType.CREATIVE, "creative while building");
        helper.assertTrue(p.getInventory().isEmpty() && p.getActiveEffects().isEmpty(),
                "creative starts empty");

        // Wat in creative in de inventaris komt, blijft achter bij het terugkeren.
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND_BLOCK, 64));
        p.getInventory().setItem(30, new ItemStack(Items.BEACON));
        p.setHealth(20.0F);
        helper.assertTrue(Bouwkist.herstel(p), "back out");
        // Restoring must also remove the stash tag from persistent data, or the player would still
        // count as building.
        helper.assertTrue(!Bouwkist.bouwt(p) && !p.getPersistentData().contains("guhs_guhwinter_bouwkist"),
                "the stash is gone");
        helper.assertTrue(p.gameMode.getGameModeForPlayer() == GameType.SURVIVAL, "survival again");

        helper.assertTrue(p.getInventory().getItem(0).is(Items.DIAMOND) && p.getInventory().getItem(0).getCount() == 5,
                "slot 0 back");
        helper.assertTrue(p.getInventory().getItem(20).is(Items.COBBLESTONE) && p.getInventory().getItem(20).getCount() == 64,
                "slot 20 back");
        helper.assertTrue(p.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET), "helmet back");
        helper.assertTrue(p.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.TORCH) && p.getItemBySlot(EquipmentSlot.OFFHAND).getCount() == 3,
                "offhand back");
        helper.assertTrue(p.getInventory().getSelectedSlot() == 4, "selected slot back");

        // Niets van wat in creative lag, is meegekomen.
        int stuks = 0;
        // Every container slot is counted, not just the hotbar, so a leftover beacon from creative
        // would push the count above the expected four.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            stuks += p.getInventory().getItem(i).isEmpty() ? 0 : 1;
        }
        helper.assertTrue(stuks == 4, "nothing from creative came along (" + stuks + " stacks)");
        helper.assertTrue(p.hasEffect(MobEffects.SPEED) && p.getEffect(MobEffects.SPEED).getAmplifier() == 1,
                "effect back");
        helper.assertTrue(Math.abs(p.getHealth() - 13.0F) < 0.01F, "health back: " + p.getHealth());
        helper.assertTrue(p.getFoodData().getFoodLevel() == 11, "hunger back");
        helper.assertTrue(p.experienceLevel == 7, "xp back");
        // With the stash gone, a second restore finds nothing and reports false.
        helper.assertTrue(!Bouwkist.herstel(p), "nothing to restore twice");

        // Een momentopname gaat heen en terug zonder verlies.
        CompoundTag k = Bouwkist.pak(p);
        Bouwkist.leeg(p);
        Bouwkist.zetTerug(p, k);
        helper.assertTrue(p.getInventory().getItem(0).getCount() == 5
                && p.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET), "snapshot round trip");

        // 3. BouwRegels: wat mag..
        List<Block> mag = List.of(Blocks.DIAMOND_BLOCK, Blocks.OAK_SIGN, Blocks.OAK_WALL_SIGN, Blocks.OAK_HANGING_SIGN,
                Blocks.LANTERN, Blocks.RED_BANNER, Blocks.PLAYER_HEAD, Blocks.POPPY, Blocks.CANDLE,
                Blocks.WHITE_CARPET, Blocks.OAK_STAIRS, Blocks.OAK_SLAB, Blocks.COBBLESTONE_WALL,
                Blocks.OAK_DOOR, Blocks.RED_BED, Blocks.BELL, Blocks.GLASS, Blocks.OAK_LEAVES,
                Blocks.OAK_FENCE, Blocks.FLOWER_POT, Blocks.CRAFTING_TABLE, Blocks.SNOW_BLOCK, Blocks.GLOWSTONE);
        // ..en wat niet: opslag, machines, redstone, vloeistoffen en de eigen blokken van de mod.
        List<Block> nee = List.of(Blocks.CHEST, Blocks.TRAPPED_CHEST, Blocks.BARREL, Blocks.HOPPER,
                Blocks.DROPPER, Blocks.DISPENSER, Blocks.OBSERVER, Blocks.PISTON, Blocks.STICKY_PISTON,
                Blocks.REDSTONE_WIRE, Blocks.REPEATER, Blocks.COMPARATOR, Blocks.LEVER, Blocks.STONE_BUTTON,
                Blocks.OAK_PRESSURE_PLATE, Blocks.TNT, Blocks.FURNACE, Blocks.SMOKER, Blocks.BLAST_FURNACE,
                Blocks.BREWING_STAND, Blocks.SPAWNER, Blocks.TRIAL_SPAWNER, Blocks.COMMAND_BLOCK,
                Blocks.STRUCTURE_BLOCK, Blocks.JIGSAW, Blocks.BARRIER, Blocks.LIGHT, Blocks.SHULKER_BOX,
                Blocks.ENDER_CHEST, Blocks.REDSTONE_TORCH, Blocks.REDSTONE_BLOCK, Blocks.DAYLIGHT_DETECTOR,
                Blocks.CRAFTER, Blocks.WATER, Blocks.LAVA, Blocks.LECTERN, Blocks.JUKEBOX, Blocks.BEACON,
                Blocks.CAMPFIRE, Blocks.DECORATED_POT, Blocks.BEEHIVE, Blocks.TARGET, Blocks.TRIPWIRE_HOOK,
                Blocks.POWERED_RAIL, ModBlocks.GUH_SPAWNER.get(), LootjesFeature.SURPRISE.get(),
                LootjesFeature.SURPRISE_DEEL.get());
        // Only each block's default state is checked, so property-dependent rules are not covered
        // here.
        for (Block b : mag) {
            helper.assertTrue(BouwRegels.magBlok(b.defaultBlockState()), "allowed: " + b);
        }
        for (Block b : nee) {
            helper.assertTrue(!BouwRegels.magBlok(b.defaultBlockState()), "forbidden: " + b);
        }

        // Wat erin mag, gaat er schoon in: het water gaat eruit en een machine wordt lucht.
        BlockState nat = Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
        // Waterlogging is cleared but the stair itself stays, while a forbidden block such as the
        // hopper is replaced entirely by air.
        helper.assertTrue(!BouwRegels.schoon(nat).getValue(BlockStateProperties.WATERLOGGED),
                "the water goes out of a gift");
        helper.assertTrue(BouwRegels.schoon(Blocks.HOPPER.defaultBlockState()).isAir(), "a machine becomes air");

        // 4. Het cadeau: draaien, opslaan en laden laten de inhoud gelijk.
        Inhoud in = new Inhoud();
        // Positions go through Inhoud.index; the stair facing north at the origin is the reference
        // for the turn check below.
        in.zet(Inhoud.index(0, 0, 0), Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH), null);
        in.zet(Inhoud.index(6, 3, 2), Blocks.LANTERN.defaultBlockState(), null);
        // Een blok met data erin (het bord) moet z'n data meenemen bij het draaien.
        CompoundTag bord = new CompoundTag();
        bord.putString("id", "minecraft:sign");
        in.zet(Inhoud.index(1, 1, 5), Blocks.OAK_SIGN.defaultBlockState(), bord);

        // eerste is 0 because the stair sits at index(0,0,0), the lowest filled index.
        helper.assertTrue(in.aantal() == 3 && in.eerste() == 0, "three blocks");
        Inhoud rond = in.gedraaid(Rotation.CLOCKWISE_90).gedraaid(Rotation.CLOCKWISE_90)
                .gedraaid(Rotation.CLOCKWISE_90).gedraaid(Rotation.CLOCKWISE_90);
        // Four quarter turns must give back identical contents, block entity data included.
        helper.assertTrue(rond.zelfde(in), "four quarter turns = the same gift");
        Inhoud kwart = in.gedraaid(Rotation.CLOCKWISE_90);
        // The checked positions fit a turn where new x = 6 − z and new z = x: the stair moves from
        // (0,0,0) to (6,0,0), and the sign from (1,1,5) to (1,1,1).
        helper.assertTrue(kwart.get(6, 0, 0).getValue(StairBlock.FACING) == Direction.EAST,
                "a turned stair faces along");
        helper.assertTrue(kwart.be(Inhoud.index(1, 1, 1)) != null, "the sign's data moves with its block");

        // The static aantal reads the block count straight from the saved tag, and must agree with
        // the loaded contents.
        helper.assertTrue(Inhoud.laad(in.opslaan()).zelfde(in) && Inhoud.aantal(in.opslaan()) == 3,
                "save/load");

        // The item data built from the contents and two names must report the same count and read
        // back to equal contents.
        SurpriseData d = SurpriseData.van(in, "Annie", "Bert");
        helper.assertTrue(!d.leeg() && d.aantal() == 3 && d.lees().zelfde(in), "the item component");
        // Empty contents give an empty gift, whatever names are passed.
        helper.assertTrue(SurpriseData.van(new Inhoud(), "Annie", "Bert").leeg(), "an empty plot gives an empty gift");

        helper.succeed();
    }
}
