/*
 * Game tests for the border between home and the Rijk. The first test checks that ThuisWaren.mag
 * accepts everything Mollie sells, every Post recipe, market clothing and market deco, and rejects
 * a set of ordinary items. It also checks that the Post refuses what is not a home good and
 * accepts the Vadsrijk banner. The second test checks that work-block commands resolve to refused
 * roots, and that a counting /stonecutter runs at home, is blocked after naarRijk and runs again
 * after naarThuis.
 */
package nl.qualero.guhs.feature.vadsrijk.scheiding;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Recepten;
import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.economie.DecoBlock;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.Post;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;

/** Gametests voor wat thuis mag en voor de werkbankcommando's aan de Rijkskant. */
public class VadsrijkYIntGameTests {
    /**
     * Both tests share this batch, use the empty template, and get their player from
     * VadsrijkScheidingGameTests.speler.
     */
    private static final String BATCH = "vadsrijk_y_int";

    /** Alleen deco en kleding gaan naar thuis: Mollie, de Post-recepten en de markt houden zich
     *  daaraan, en de Post weigert de rest. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void molliePostAlleenDeco(GameTestHelper helper) {
        // Every ware Mollie offers must pass ThuisWaren.mag, so a new ware that is not home deco
        // or clothing fails here.
        for (ItemStack s : nl.qualero.guhs.feature.vadsrijk.huizen.Menus.mollieWaren())
            helper.assertTrue(ThuisWaren.mag(s), "Mollie only sells Vadsrijk deco / Guhs furniture: " + s);
        // The number of wares is pinned at seven, so adding or removing a ware also means updating
        // this number.
        helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.huizen.Menus.mollieWaren().size() == 7,
                "Mollie has 7 wares left, not " + nl.qualero.guhs.feature.vadsrijk.huizen.Menus.mollieWaren().size());

        // Gewone bouw- en huisspullen mogen niet thuis, en Mollie verkoopt ze ook niet meer.
        for (ItemStack s : List.of(new ItemStack(Items.CHERRY_PLANKS), new ItemStack(Items.BOOKSHELF),
                new ItemStack(Items.LANTERN), new ItemStack(Items.PINK_BED),
                new ItemStack(Items.PINK_STAINED_GLASS_PANE), new ItemStack(Items.PINK_CARPET),
                new ItemStack(Items.FLOWER_POT), new ItemStack(ModBlocks.GUH_TAART.get()),
                new ItemStack(Items.DIAMOND))) {
            // Each ordinary item has to be refused by mag.
            helper.assertTrue(!ThuisWaren.mag(s), "not Vadsrijk deco/clothing, never bought home: " + s);
            // The item must also be missing from Mollie's wares; the match is by item, so a
            // different count or different data does not hide it.
            helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.huizen.Menus.mollieWaren().stream()
                            .noneMatch(m -> m.is(s.getItem())), "Mollie no longer sells " + s);
        }

        // Post recipes are stored as suppliers, so get() builds a fresh stack for each check.
        for (Map.Entry<String, Supplier<ItemStack>> e : Recepten.POST.entrySet())
            helper.assertTrue(ThuisWaren.mag(e.getValue().get()),
                    "Post good '" + e.getKey() + "' is deco or clothing");
        for (nl.qualero.guhs.entity.GuhClothes c : nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica.KLEDING)
            helper.assertTrue(ThuisWaren.mag(nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica.kledingItem(c)),
                    "market clothing " + c.id());
        for (DeferredBlock<DecoBlock> d : EcoSpul.DECO)
            helper.assertTrue(ThuisWaren.mag(new ItemStack(d.get())), "market deco " + d.getId());
        helper.assertTrue(ThuisWaren.mag(
                nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica.kledingItem(
                        nl.qualero.guhs.entity.GuhClothes.HEART_GLASSES)),
                "the Knuffelmeter's heart glasses");

        // Wat niet thuis mag, neemt de Post ook niet aan; het blijft bij de speler.
        ServerPlayer p = VadsrijkScheidingGameTests.speler(helper);
        // The Post count is taken as a baseline first, so the assertions hold whatever the player
        // already had waiting.
        int voor = Post.aantal(p);
        Post.stuur(p, new ItemStack(Items.CHERRY_PLANKS, 32));
        // The planks are refused: the Post count stays at the baseline.
        helper.assertTrue(Post.aantal(p) == voor, "cherry planks never go into the Post");
        // All 32 planks must still be in the inventory afterwards.
        helper.assertTrue(p.getInventory().countItem(Items.CHERRY_PLANKS) == 32,
                "...they stay with the player on the Vadsrijk side");
        // The banner is a home good, so exactly one entry is added: the count goes from voor to
        // voor + 1.
        Post.stuur(p, new ItemStack(EcoSpul.VADSRIJK_VAANDEL.get()));
        helper.assertTrue(Post.aantal(p) == voor + 1, "the Vadsrijk banner does go by Post");
        helper.succeed();
    }

    /** Werkbankcommando's zijn binnen het Rijk geweigerd, thuis niet. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void werkbankCommandosBinnen(GameTestHelper helper) {
        for (String c : new String[]{"anvil", "crafting", "smithing", "stonecutter"}) {
            // wortel reduces a command path to its root. Both the bare form and the form under the
            // ftbessentials prefix must reduce to a refused root.
            helper.assertTrue(Grens.GEWEIGERD.contains(Grens.wortel(List.of(c))), "/" + c + " is refused inside");
            helper.assertTrue(Grens.GEWEIGERD.contains(Grens.wortel(List.of("ftbessentials", c))),
                    "/ftbessentials " + c + " too");
        }
        helper.assertTrue(Grens.GEWEIGERD.containsAll(Grens.WERKBANKEN), "every work block is in GEWEIGERD");
        // The two-word form "open anvil" has to reduce to a refused root too.
        helper.assertTrue(Grens.GEWEIGERD.contains(Grens.wortel(List.of("open", "anvil"))),
                "/open anvil (FTB Essentials 26.1.2.4) is refused inside");

        // Een eigen /stonecutter registreren die telt hoe vaak hij echt draait.
        MinecraftServer server = helper.getLevel().getServer();
        // A one-element array lets the command lambda increment a counter that it captures as
        // effectively final.
        int[] gedraaid = {0};
        server.getCommands().getDispatcher()
                .register(LiteralArgumentBuilder.<CommandSourceStack>literal("stonecutter")
                        .executes(ctx -> {
                            // The command body only counts, so gedraaid shows how often the
                            // dispatcher actually reached execution.
                            gedraaid[0]++;
                            return 1;
                        }));
        ServerPlayer p = VadsrijkScheidingGameTests.speler(helper);
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), "stonecutter");
        // At home the command runs once, so the count goes from 0 to 1.
        helper.assertTrue(gedraaid[0] == 1, "at home /stonecutter works");
        VadsrijkScheidingGameTests.naarRijk(p);
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), "stonecutter");
        // After naarRijk the count stays at 1, which shows the command was stopped before it
        // executed.
        helper.assertTrue(gedraaid[0] == 1, "inside the Vadsrijk /stonecutter is refused");

        VadsrijkScheidingGameTests.naarThuis(p);
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), "stonecutter");
        // Back home it runs again and the count goes from 1 to 2. The order home, Rijk, home shows
        // that the refusal follows the side and is not permanent.
        helper.assertTrue(gedraaid[0] == 2, "back home it works again");
        helper.succeed();
    }
}
