/*
 * Registers the fried snack items under the guhs namespace, links the chains that fry without a
 * recipe, and hooks up recipe progress and the snack command. Ordinary snacks share one helper
 * that gives each a food value and a gray translated lore line. The Vetste Hap is built separately
 * as an epic, single-stack item with its own class. register needs the mod event bus; creative
 * then feeds every item to a creative tab.
 */
package nl.qualero.guhs.feature.frituur;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.techsaus.Frituur;
import nl.qualero.guhs.registry.ModItems;

/**
 * Gefrituurde snacks: de items, de ketens die zonder recept gefrituurd worden
 * en de snackrecepten.
 */
public final class FrituurFeature {

    /**
     * The holders below are only handles until ITEMS is attached to the mod bus in register, so
     * nothing should call get() on them during class initialisation.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    // De opwarm-ladder: elke keer frituren maakt hem een graad krakeriger.
    public static final DeferredItem<Item> DUBBEL = snack(
            "dubbel_gefrituurde_kaasknabbels", 7, 0.8f);
    /**
     * Each rung of the ladder adds one nutrition and 0.1 saturation: dubbel is 7 with 0.8,
     * driedubbel is 8 with 0.9.
     */
    public static final DeferredItem<Item> DRIEDUBBEL = snack(
            "driedubbel_gefrituurde_kaasknabbels", 8, 0.9f);

    /** Kaasbrok + pan = kaaskroket. */
    public static final DeferredItem<Item> KAASKROKET = snack("kaaskroket", 7, 0.8f);

    /** Frikandel uit een karbonade. */
    public static final DeferredItem<Item> FRIKANDEL = snack("frikandel_guhspeciaal", 8, 0.8f);

    /** Bitterballen van rundvlees. */
    public static final DeferredItem<Item> BITTERGUHLLEN = snack("bitterguhllen", 6, 0.8f);

    /** Kaassoufflé uit brood. */
    public static final DeferredItem<Item> KAASSOUFFLGUH = snack("kaassoufflguh", 6, 0.8f);

    /** Patat met kaassaus: een aardappel in de pan. */
    public static final DeferredItem<Item> PATATJE_KAASSAUS = snack("patatje_kaassaus", 6, 0.7f);
    /** Patat vads: uit een gebakken aardappel. */
    public static final DeferredItem<Item> PATATJE_VADS = snack("patatje_vads", 7, 0.7f);
    /** Patat oorlog: uit een giftige aardappel. */
    public static final DeferredItem<Item> PATATJE_OORLOG = snack("patatje_oorlog", 7, 0.7f);
    /** Patatje guhspeciaal: nog eens gefrituurde patat met kaassaus. */
    public static final DeferredItem<Item> PATATJE_GUHSPECIAAL = snack("patatje_guhspeciaal", 8, 0.7f);

    /** De Vetste Hap: één per stapel, vult helemaal. */
    public static final DeferredItem<Item> VETSTE_HAP = ITEMS.registerItem(
            "vetste_hap",
            VetsteHapItem::new,
            () -> new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .food(new FoodProperties.Builder()
                            .nutrition(20)
                            .saturationModifier(1.0f)
                            .alwaysEdible()
                            .build(), Consumables.defaultFood()
                            .consumeSeconds(3.2f)
                            .build()));

    /**
     * Example: snack("kaaskroket", 7, 0.8f) registers guhs:kaaskroket as food with nutrition 7 and
     * saturation modifier 0.8. Its tooltip reads the key item.guhs.kaaskroket.lore.
     */
    private static DeferredItem<Item> snack(String naam, int voeding, float verzadiging) {
        // Each call makes an anonymous subclass that captures naam, which the tooltip needs to
        // build its key.
        return ITEMS.registerItem(naam,
                p -> new Item(p) {
                    @Override
                    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                            TooltipDisplay display, Consumer<Component> tip, TooltipFlag flag) {
                        // If there is no item.guhs.<naam>.lore translation, the tooltip shows the
                        // raw key.
                        tip.accept(Component.translatable("item.guhs." + naam + ".lore")
                                .withStyle(ChatFormatting.GRAY));
                    }
                },
                () -> new Item.Properties()
                        .food(new FoodProperties.Builder()
                                .nutrition(voeding)
                                .saturationModifier(verzadiging)
                                .build()));
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        // Wat zonder recept gefrituurd mag worden.
        Frituur.zet(ModItems.GEFRITUURDE_KAASKNABBELS, DUBBEL);
        Frituur.zet(DUBBEL, DRIEDUBBEL);
        // Vanilla items are wrapped in a lambda to match the supplier-style holders passed on the
        // other lines.
        Frituur.zet(() -> Items.POTATO, PATATJE_KAASSAUS);
        SnackRecepten.register();
        // RegisterCommandsEvent fires on the game bus, so this listener goes on NeoForge.EVENT_BUS
        // and not on the mod bus.
        NeoForge.EVENT_BUS.addListener(FrituurCommando::register);
    }

    /** Alle frituur-items voor de creative-tab. */
    public static void creative(Consumer<ItemStack> output) {
        // The list order is the tab order: the ladder, then the fries, then the learnable snacks,
        // with the Vetste Hap last.
        for (DeferredItem<Item> snack : List.of(DUBBEL, DRIEDUBBEL, PATATJE_KAASSAUS,
                PATATJE_VADS, PATATJE_OORLOG, PATATJE_GUHSPECIAAL, KAASKROKET, FRIKANDEL,
                BITTERGUHLLEN, KAASSOUFFLGUH, VETSTE_HAP)) {
            output.accept(new ItemStack(snack.get()));
        }
    }

    private FrituurFeature() {}
}
