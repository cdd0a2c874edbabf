/*
 * Game tests for the mining-help feature: its combined tool, the smithing upgrades and their
 * recipes, the cloud lift, the unrolling ladder, the lamp that follows a guh, and how terrarium
 * space is measured and kept. Each annotated static method gets a GameTestHelper and builds
 * blocks, items and entities at positions relative to its test structure. It then calls the
 * feature code directly and checks the results with assertions. Tests that must wait for ticks
 * nest runAfterDelay callbacks, or use onEachTick with succeedWhen, and end by calling succeed.
 * The small helpers ench, met and klik build enchantment holders and enchanted stacks and simulate
 * a right-click on a block's top face.
 */
package nl.qualero.guhs.feature.mijnhulp;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.event.KeepOnDeathHandler;
import nl.qualero.guhs.feature.onderwol.OnderWolFeature;
import nl.qualero.guhs.feature.safari.kriebel.KriebelBlokken;
import nl.qualero.guhs.feature.safari.verblijf.ThuisDier;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfsbordBlockEntity;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

public class MijnhulpGameTests {

    private static final String EMPTY = "empty";
    private static final String VLOER = "px_test_16";

    /** Haalt de enchantment uit het register. */
    private static Holder<Enchantment> ench(GameTestHelper helper, ResourceKey<Enchantment> key) {
        // Both lookups throw if the registry or key is missing, so a bad key fails the test at
        // once instead of yielding null.
        return helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
    }

    /**
     * Builds a fresh stack from the supplier and adds one enchantment at the given level. Callers
     * can add more afterwards, as the paxel gets fortune on top of efficiency.
     */
    private static ItemStack met(Supplier<? extends Item> item, Holder<Enchantment> e, int lvl) {
        ItemStack s = new ItemStack(item.get());
        s.enchant(e, lvl);
        return s;
    }

    @GuhTest(template = EMPTY)
    public static void vadsknakkerReceptVoegtEnchantmentsSamen(GameTestHelper helper) {
        Holder<Enchantment> eff = ench(helper, Enchantments.EFFICIENCY);
        Holder<Enchantment> fortuin = ench(helper, Enchantments.FORTUNE);
        Holder<Enchantment> zijde = ench(helper, Enchantments.SILK_TOUCH);

        ItemStack paxel = met(ModItems.VADS_PAXEL, eff, 3);
        ItemStack schaar = met(ModItems.VADS_SHEARS, eff, 3);
        ItemStack schoffel = met(ModItems.VADS_HOE, zijde, 1);
        paxel.enchant(fortuin, 2);

        // A 3-wide, 1-high grid holding hoe, paxel and shears from left to right; the recipe
        // lookup sees exactly this layout and these enchanted stacks.
        CraftingInput in = CraftingInput.of(3, 1, List.of(schoffel, paxel, schaar));
        Optional<RecipeHolder<CraftingRecipe>> recept = helper.getLevel().recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, in, helper.getLevel());
        // The presence check comes first, so a missing recipe fails with this message and
        // recept.get() below is never reached.
        helper.assertTrue(recept.isPresent(), "paxel + shears + hoe make something");

        // The result's enchantments are read from this assembled stack, so the merging must happen
        // in assemble and not only in the recipe's displayed result.
        ItemStack uit = recept.get().value().assemble(in);
        helper.assertTrue(uit.is(MijnhulpFeature.VADSKNAKKER.get()), "the Vadsknakker");
        // Worked case: the paxel and the shears both carry efficiency III, and equal levels merge
        // to one higher, IV; the hoe adds no efficiency.
        helper.assertTrue(EnchantmentHelper.getItemEnchantmentLevel(eff, uit) == 4, "efficiency III + III = IV");
        helper.assertTrue(EnchantmentHelper.getItemEnchantmentLevel(fortuin, uit) == 2, "fortune II along");
        // Silk touch en fortune botsen, dus silk touch valt weg.
        helper.assertTrue(EnchantmentHelper.getItemEnchantmentLevel(zijde, uit) == 0,
                "silk touch clashes with fortune: left out");
        helper.assertTrue(uit.has(DataComponents.UNBREAKABLE) && uit.is(KeepOnDeathHandler.KEEP_ON_DEATH),
                "unbreakable vads gear, kept on death");
        // Only checks that the loaded language table has an entry for the item's key, not what the
        // entry says.
        helper.assertTrue(Language.getInstance().has("item.guhs.vahoege_vadsknakker"), "it has a name");
        helper.succeed();
    }

    @GuhTest(template = EMPTY)
    public static void vadsknakkerSlimPerBlok(GameTestHelper helper) {
        // The same stack is used for every check and use below, so the final damage check covers
        // all of them together.
        ItemStack k = new ItemStack(MijnhulpFeature.VADSKNAKKER.get());

        // Al deze blokken oogst hij, en sneller dan met de hand.
        for (BlockState s : List.of(
                Blocks.STONE.defaultBlockState(),
                Blocks.DIAMOND_ORE.defaultBlockState(),
                Blocks.OAK_LOG.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(),
                Blocks.HAY_BLOCK.defaultBlockState(),
                Blocks.COBWEB.defaultBlockState())) {
            // A block passes only if the tool both counts as correct for drops and breaks it
            // faster than the bare-hand speed of 1.
            helper.assertTrue(k.isCorrectToolForDrops(s) && k.getDestroySpeed(s) > 1F, "mines " + s);
        }
        // Obsidiaan net als een diamanten houweel.
        helper.assertTrue(!k.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState())
                == !new ItemStack(Items.DIAMOND_PICKAXE).isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState()),
                "the tier of diamond");
        // Bladeren en wol zoals een schaar.
        helper.assertTrue(k.getDestroySpeed(Blocks.OAK_LEAVES.defaultBlockState()) == 15F
                && k.getDestroySpeed(Blocks.PINK_WOOL.defaultBlockState()) >= 5F, "leaves and wool like shears");

        // The mock player holds the stack in the main hand, matching the hand passed to each
        // UseOnContext and to the sheep interaction.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setItemInHand(InteractionHand.MAIN_HAND, k);

        // Gras wordt akker, met shift een pad, en een stam wordt gestript.
        BlockPos gras = new BlockPos(1, 1, 1);
        BlockPos pad = new BlockPos(3, 1, 1);
        BlockPos stam = new BlockPos(5, 1, 1);
        helper.setBlock(gras, Blocks.GRASS_BLOCK);
        helper.setBlock(pad, Blocks.GRASS_BLOCK);
        helper.setBlock(stam, Blocks.OAK_LOG);

        klik(helper, p, k, gras);
        helper.assertBlockPresent(Blocks.FARMLAND, gras);
        // Shift is turned on only for the second grass block and off again, so the first click
        // tills and the log click is a plain use.
        p.setShiftKeyDown(true);
        klik(helper, p, k, pad);
        helper.assertBlockPresent(Blocks.DIRT_PATH, pad);
        p.setShiftKeyDown(false);
        klik(helper, p, k, stam);
        helper.assertBlockPresent(Blocks.STRIPPED_OAK_LOG, stam);

        // Een schapje scheren doet ie als een schaar.
        Sheep schaap = helper.spawn(EntityType.SHEEP, new BlockPos(2, 1, 3));
        // The stack's own interaction is called directly; both the returned result consuming the
        // action and the sheep's sheared flag must hold.
        helper.assertTrue(k.interactLivingEntity(p, schaap, InteractionHand.MAIN_HAND).consumesAction()
                && schaap.isSheared(), "the sheep is sheared");

        // Hij slijt niet.
        helper.assertTrue(k.getDamageValue() == 0, "nothing wears it out");
        helper.succeed();
    }

    /**
     * Turns a relative position into an absolute one and builds a hit on the block's UP face, at
     * the centre of that top face (block centre plus 0.5). The hit is marked as not inside the
     * block, like an ordinary click from above.
     */
    private static void klik(GameTestHelper helper, ServerPlayer p, ItemStack k, BlockPos rel) {
        BlockPos abs = helper.absolutePos(rel);
        k.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(abs).add(0, 0.5, 0), Direction.UP, abs, false)));
    }

    @GuhTest(template = EMPTY)
    public static void superVadsOpDeSmidstafel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The variable holds sharpness; it is used only to check that enchantments carry through
        // the upgrade.
        Holder<Enchantment> unb = ench(helper, Enchantments.SHARPNESS);

        // De opwaardering van elk ding naar zijn Super Vadsversie.
        for (Map.Entry<Supplier<? extends Item>, Supplier<? extends Item>> e : MijnhulpFeature.OPWAARDERING.entrySet()) {
            ItemStack basis = new ItemStack(e.getKey().get());
            // Items that cannot take sharpness stay unenchanted, and the short-circuit on !scherp
            // at the enchantment check lets them pass it.
            boolean scherp = basis.supportsEnchantment(unb);
            if (scherp) {
                basis.enchant(unb, 3);
            }
            // The smithing input order is template, base, addition.
            SmithingRecipeInput in = new SmithingRecipeInput(
                    new ItemStack(MijnhulpFeature.SJABLOON.get()), basis,
                    new ItemStack(MijnhulpFeature.VAHOEGIETSTAAF.get()));
            Optional<RecipeHolder<SmithingRecipe>> r = level.recipeAccess()
                    .getRecipeFor(RecipeType.SMITHING, in, level);
            helper.assertTrue(r.isPresent(), "a smithing recipe for " + basis.getItem());
            ItemStack uit = r.get().value().assemble(in);
            helper.assertTrue(uit.is(e.getValue().get()), basis.getItem() + " becomes " + e.getValue().get());
            helper.assertTrue(!scherp || EnchantmentHelper.getItemEnchantmentLevel(unb, uit) == 3,
                    "its enchantments stay: " + uit.getItem());
            helper.assertTrue(uit.has(DataComponents.UNBREAKABLE) && uit.has(DataComponents.DAMAGE_RESISTANT)
                    && uit.is(KeepOnDeathHandler.KEEP_ON_DEATH),
                    "unbreakable, fire-proof, kept on death: " + uit.getItem());
        }

        // Het houweel is zo snel als netherite, en de vads is taai.
        helper.assertTrue(new ItemStack(MijnhulpFeature.SUPER_PICKAXE.get())
                .getDestroySpeed(Blocks.STONE.defaultBlockState()) == 9F, "netherite speed");
        // Toughness must be exactly 3, while knockback resistance only has to be above zero.
        helper.assertTrue(MijnhulpFeature.SUPER_VADS.toughness() == 3F
                && MijnhulpFeature.SUPER_VADS.knockbackResistance() > 0F, "toughness 3, knockback resistance");

        // Het sjabloon kopieert tot twee, en vahoegiet met staven wordt een Vahoegietstaaf.
        ItemStack v = new ItemStack(OnderWolFeature.VAHOEGIET.get());
        ItemStack t = new ItemStack(MijnhulpFeature.SJABLOON.get());
        ItemStack g = new ItemStack(ModBlocks.GUH_KRISTALSTEEN.get());
        // Layout by rows: vahoegiet, template, vahoegiet; vahoegiet, crystal stone, vahoegiet;
        // then three vahoegiet. The template sits top centre and the crystal stone in the middle.
        CraftingInput kopie = CraftingInput.of(3, 3, List.of(v, t, v, v, g, v, v, v, v));
        Optional<RecipeHolder<CraftingRecipe>> rk = level.recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, kopie, level);
        // assemble is called twice on the same input, once for the count of 2 and once for the
        // item type; rk.isPresent() short-circuits both calls when no recipe matches.
        helper.assertTrue(rk.isPresent() && rk.get().value().assemble(kopie).getCount() == 2
                && rk.get().value().assemble(kopie).is(MijnhulpFeature.SJABLOON.get()), "the template copied: two");

        ItemStack staaf = new ItemStack(ModItems.VAHOEGE_VADS_INGOT.get());
        // Rows: three vahoegiet; one vahoegiet and two ingots; two ingots and an empty
        // bottom-right slot. That makes four of each.
        CraftingInput st = CraftingInput.of(3, 3, List.of(v, v, v, v, staaf, staaf, staaf, staaf, ItemStack.EMPTY));
        Optional<RecipeHolder<CraftingRecipe>> rs = level.recipeAccess()
                .getRecipeFor(RecipeType.CRAFTING, st, level);
        helper.assertTrue(rs.isPresent() && rs.get().value().assemble(st).is(MijnhulpFeature.VAHOEGIETSTAAF.get()),
                "4 vahoegiet + 4 ingots = a Vahoegietstaaf");
        helper.succeed();
    }

    /**
     * The 60-tick timeout leaves room for the two 12-tick waits below.
     */
    @GuhTest(template = VLOER, timeoutTicks = 60)
    public static void wolkenliftjeOmhoogEnOmlaag(GameTestHelper helper) {
        // Twee liftjes boven elkaar, met steen ertussen.
        BlockPos onder = new BlockPos(3, 1, 3);
        // The lifts sit at y 1 and y 9 with stone at y 5 between them. The player starts at y 2,
        // standing on top of the lower lift.
        BlockPos boven = new BlockPos(3, 9, 3);
        helper.setBlock(onder, MijnhulpFeature.WOLKENLIFTJE.get());
        helper.setBlock(boven, MijnhulpFeature.WOLKENLIFTJE.get());
        helper.setBlock(new BlockPos(3, 5, 3), Blocks.STONE);

        ServerPlayer p = GuhMockPlayer.of(helper);
        Vec3 op = helper.absoluteVec(new Vec3(3.5, 2, 3.5));
        p.teleportTo(op.x, op.y, op.z);

        // Omhoog: naar het bovenste liftje, en daar bovenop.
        helper.assertTrue(Wolkenliftje.rijd(p, true), "up");
        // After going up the player must stand on top of the upper lift, at 9 + 1 = 10, compared
        // in absolute coordinates with a small tolerance.
        helper.assertTrue(Math.abs(p.getY() - helper.absoluteVec(new Vec3(0, 10, 0)).y) < 0.01,
                "on the upper one");
        // Boven het bovenste ligt geen liftje: niet omhoog, en bovendien nog te vroeg.
        helper.assertTrue(!Wolkenliftje.rijd(p, true), "nothing above it, and too soon anyway");

        // The 12-tick delay must be longer than the lift's wait time, so the ride down is allowed.
        helper.runAfterDelay(12, () -> { // de wachttijd is voorbij
            helper.assertTrue(Wolkenliftje.rijd(p, false), "down");
            helper.assertTrue(Math.abs(p.getY() - op.y) < 0.01, "back on the lower one");

            // Steen boven het bovenste liftje: geen plek, dus niet omhoog.
            helper.setBlock(new BlockPos(3, 10, 3), Blocks.STONE);
            helper.runAfterDelay(12, () -> {
                helper.assertTrue(!Wolkenliftje.rijd(p, true), "no room above the upper one: stays");
                helper.succeed();
            });
        });
    }

    @GuhTest(template = VLOER, timeoutTicks = 100)
    public static void pluisladderRoltUit(GameTestHelper helper) {
        // Een muur, en bovenaan een pluisladder ertegen.
        BlockPos muur = new BlockPos(5, 1, 5);
        // A stone column from y 1 to 8 at z 5; the ladder is placed at z 4 against its top block,
        // facing north.
        for (int y = 1; y <= 8; y++) {
            helper.setBlock(muur.atY(y), Blocks.STONE);
        }
        BlockPos top = new BlockPos(5, 8, 4);
        helper.setBlock(top, MijnhulpFeature.PLUISLADDER.get().defaultBlockState()
                .setValue(PluisladderBlock.FACING, Direction.NORTH));

        // Na 40 tikken is hij uitgerold tot de vloer.
        helper.runAfterDelay(40, () -> {
            for (int y = 2; y <= 8; y++) {
                helper.assertBlockPresent(MijnhulpFeature.PLUISLADDER.get(), top.atY(y));
            }
            // De vloer eronder blijft.
            helper.assertBlockPresent(Blocks.WHITE_CONCRETE, top.atY(1));
            // Het stukje zelf is uiteraard ook beklimbaar.
            helper.assertTrue(helper.getBlockState(top.atY(2)).is(BlockTags.CLIMBABLE), "climbable");
            // Only the top piece carries TOP; y 3 is checked as one of the lower pieces.
            helper.assertTrue(!helper.getBlockState(top.atY(3)).getValue(PluisladderBlock.TOP),
                    "the lower pieces aren't the top");

            // Breek je een stuk, dan verdwijnt de hele ladder en valt er één item.
            ServerPlayer p = GuhMockPlayer.of(helper);
            // The player is put in survival mode before the break, for which one dropped item is
            // expected below.
            p.setGameMode(GameType.SURVIVAL);
            BlockPos abs = helper.absolutePos(top.atY(3));
            // Breaking is simulated by calling playerWillDestroy first and then removing the
            // block, the order an ordinary break uses. Only the piece at y 3 is removed directly;
            // the other pieces must go through the block's own handling.
            helper.getBlockState(top.atY(3)).getBlock().playerWillDestroy(helper.getLevel(), abs,
                    helper.getBlockState(top.atY(3)), p);
            helper.getLevel().removeBlock(abs, false);

            for (int y = 2; y <= 8; y++) {
                helper.assertBlockNotPresent(MijnhulpFeature.PLUISLADDER.get(), top.atY(y));
            }
            // Exactly one ladder item must lie within 2 blocks of the broken piece, not one per
            // piece.
            helper.assertItemEntityCountIs(MijnhulpFeature.PLUISLADDER_ITEM.get().asItem(), top.atY(3), 2.0, 1);
            helper.succeed();
        });
    }

    @GuhTest(template = VLOER, timeoutTicks = 120)
    public static void mijnlampjeLoptMee(GameTestHelper helper) {
        // Een holletje met plafond, zodat de lampjes hun plek hebben.
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 8; z++) {
                for (int y = 2; y <= 5; y++) {
                    if (y == 5 || x == 0 || x == 8 || z == 0 || z == 8) {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }

        ServerPlayer p = GuhMockPlayer.of(helper);
        GuhEntity g = helper.spawn(ModEntities.GUH.get(), new BlockPos(3, 2, 3));
        // The guh is tamed by the mock player and its AI is off, so it moves only when the test
        // teleports it.
        g.tame(p);
        g.setNoAi(true); // blijft staan
        g.wear(GuhClothes.MIJNLAMPJE);

        // Ten ticks are allowed for the lamp to appear. Mijnlampje.lamp gives the light's
        // position, or null, which fails the check.
        helper.runAfterDelay(10, () -> {
            BlockPos l = Mijnlampje.lamp(g);
            helper.assertTrue(l != null && helper.getLevel().getBlockState(l).is(MijnhulpFeature.MIJNLAMP_LICHT.get()),
                    "a light at the guh");

            // Gaat ie ergens anders heen, dan volgt het lampje, en verdwijnt de guh,
            // dan gaat het uit.
            g.teleportTo(g.getX() + 3, g.getY(), g.getZ());
            helper.runAfterDelay(10, () -> {
                BlockPos l2 = Mijnlampje.lamp(g);
                helper.assertTrue(l2 != null && !l2.equals(l)
                        && !helper.getLevel().getBlockState(l).is(MijnhulpFeature.MIJNLAMP_LICHT.get()),
                        "the light moved along, the old one is gone");
                // The guh is removed outright, and its light must then go out within the next 30
                // ticks.
                g.discard();

                helper.runAfterDelay(30, () -> {
                    helper.assertTrue(!helper.getLevel().getBlockState(l2).is(MijnhulpFeature.MIJNLAMP_LICHT.get()),
                            "the guh is gone: so is its light");

                    // Een lichtje zonder lampguh verdwijnt vanzelf.
                    BlockPos los = helper.absolutePos(new BlockPos(2, 2, 6));
                    helper.getLevel().setBlockAndUpdate(los, MijnhulpFeature.MIJNLAMP_LICHT.get().defaultBlockState());
                    helper.runAfterDelay(25, () -> {
                        helper.assertTrue(helper.getLevel().getBlockState(los).isAir(),
                                "a light without a lamp guh vanishes");
                        helper.succeed();
                    });
                });
            });
        });
    }

    @GuhTest(template = VLOER, timeoutTicks = 20)
    public static void terrariumRuimteVrijeVorm(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The pieces form a bent chain of touching blocks: glass, soil, then two glass turning in
        // z, and one more glass a layer up. Counting the terrarium, that is 6 blocks.
        BlockPos t = new BlockPos(2, 1, 2);
        helper.setBlock(t, VerblijfFeature.TERRARIUM.get());
        // Glas en bodem in een bochtje, deels een laag hoger.
        helper.setBlock(new BlockPos(3, 1, 2), KriebelBlokken.TERRARIUMGLAS.get());
        helper.setBlock(new BlockPos(4, 1, 2), MijnhulpFeature.TERRARIUMBODEM.get());
        helper.setBlock(new BlockPos(4, 1, 3), KriebelBlokken.TERRARIUMGLAS.get());
        helper.setBlock(new BlockPos(4, 1, 4), KriebelBlokken.TERRARIUMGLAS.get());
        helper.setBlock(new BlockPos(4, 2, 4), KriebelBlokken.TERRARIUMGLAS.get());
        // Een los stukje verderop hoort er niet bij.
        helper.setBlock(new BlockPos(7, 1, 7), KriebelBlokken.TERRARIUMGLAS.get());

        List<BlockPos> r = TerrariumRuimte.ruimte(level, helper.absolutePos(t));
        // The terrarium's own position must come first in the returned list.
        helper.assertTrue(r.size() == 6 && r.get(0).equals(helper.absolutePos(t)),
                "the terrarium and its five pieces (" + r.size() + ")");
        helper.assertTrue(!r.contains(helper.absolutePos(new BlockPos(7, 1, 7))), "a loose piece isn't part of it");

        // Met een tweede terrarium ertegen wordt de ruimte niet gedeeld.
        BlockPos t2 = new BlockPos(4, 1, 5);
        helper.setBlock(t2, VerblijfFeature.TERRARIUM.get());
        int a = TerrariumRuimte.ruimte(level, helper.absolutePos(t)).size();
        int b = TerrariumRuimte.ruimte(level, helper.absolutePos(t2)).size();
        helper.assertTrue(a + b == 7 && Math.min(a, b) == 1, "not shared: " + a + " and " + b);
        helper.succeed();
    }

    @GuhTest(template = EMPTY, timeoutTicks = 20)
    public static void terrariumRuimteHeeftEenGrens(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos t = helper.absolutePos(new BlockPos(1, 1, 1));
        // Een terrarium naast een groot blok glas: de ruimte stopt bij de grens.
        level.setBlockAndUpdate(t, VerblijfFeature.TERRARIUM.get().defaultBlockState());
        BlockState glas = KriebelBlokken.TERRARIUMGLAS.get().defaultBlockState();
        // 20 × 15 × 15 = 4500 glass blocks plus the terrarium is more than 4096, so the cap must
        // cut the search off. Flag 2 sends the changes to clients without neighbour updates.
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 15; y++) {
                for (int z = 0; z < 15; z++) {
                    BlockPos q = t.offset(x + 1, y, z);
                    level.setBlock(q, glas, 2);
                }
            }
        }
        int n = TerrariumRuimte.ruimte(level, t).size();
        // Het glas weer opruimen.
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 15; y++) {
                for (int z = 0; z < 15; z++) {
                    level.setBlock(t.offset(x + 1, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        helper.assertTrue(n == 4096, "capped at 4096 (" + n + ")");
        helper.succeed();
    }

    @GuhTest(template = VLOER, timeoutTicks = 1400)
    public static void terrariumDiertjesLopenRond(GameTestHelper helper) {
        BlockPos t = new BlockPos(2, 1, 2);
        helper.setBlock(t, VerblijfFeature.TERRARIUM.get());
        // A straight row of six glass blocks runs from x 3 to 8 beside the terrarium, giving the
        // animals room along x.
        for (int x = 3; x <= 8; x++) {
            helper.setBlock(new BlockPos(x, 1, 2), KriebelBlokken.TERRARIUMGLAS.get());
        }

        VerblijfsbordBlockEntity be = (VerblijfsbordBlockEntity) helper.getLevel()
                .getBlockEntity(helper.absolutePos(t));
        // Places an ant in the terrarium through its block entity, passing null as the second
        // argument.
        be.plaats(helper.getLevel(), null, "mier");

        // De mier mag wel ronddwalen, nooit buiten de terrariumruimte.
        boolean[] buiten = new boolean[] {false};
        helper.onEachTick(() -> {
            // The space is measured again on every tick, and each animal's block position must lie
            // in it on every tick.
            List<BlockPos> ruimte = TerrariumRuimte.ruimte(helper.getLevel(), helper.absolutePos(t));
            for (ThuisDier d : be.dieren(helper.getLevel())) {
                // The small upward offset keeps a feet position a hair below a block boundary from
                // mapping to the block underneath.
                BlockPos c = BlockPos.containing(d.getX(), d.getY() + 0.01, d.getZ());
                if (!ruimte.contains(c)) {
                    buiten[0] = true;
                }
            }
        });
        // Uiteindelijk loopt een mier het glas in, meer dan twee blokken voorbij het terrarium.
        helper.succeedWhen(() -> {
            helper.assertTrue(!buiten[0], "never out of its space");
            Optional<ThuisDier> ver = be.dieren(helper.getLevel()).stream()
                    .filter(d -> d.getX() > helper.absolutePos(t).getX() + 2).findAny();
            helper.assertTrue(ver.isPresent(), "an ant walked out into the glass");
        });
    }

}
