/*
 * Sets up the sleepwear feature. register queues the pyjama items, attaches the item register to
 * the mod bus, gives each sleepwear piece its source and price through KledingBronnen, and hooks a
 * tooltip listener on the game bus. creative fills a creative tab with the six clothing items
 * followed by the four pyjama pieces. The tooltip adds lore, a worn-pieces counter and three bonus
 * lines, and it does so for pyjama pieces only.
 */
package nl.qualero.guhs.feature.slaapkleding;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.registry.ModItems;

/**
 * Slaapkleding: vijf stukken uit de droomwinkel, het knuffeltje als
 * bedankje van Snoes, en de droompyjama met setbonus.
 */
public final class SlaapkledingFeature {

    /**
     * Shared with Droompyjama, whose four items are added to it.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /** De bron-keys van de droomwinkel en Snoes' bedankje. */
    public static final String WINKEL = "droomwinkel";
    public static final String VERHAAL = "snoesverhaal";

    /** De prijzen in droomzand. */
    public static final int PRIJS_SLAAPMASKER = 12;
    public static final int PRIJS_NACHTJAPONNETJE = 20;
    public static final int PRIJS_MAANMUTSJE = 18;
    public static final int PRIJS_OORWOLKJES = 14;
    public static final int PRIJS_BLUB_SLOFFEN = 16;

    /** De zes stukken slaapkleding. */
    public static final List<GuhClothes> KLEDING = List.of(
            GuhClothes.SLAAPMASKER, GuhClothes.NACHTJAPONNETJE,
            GuhClothes.MAANMUTSJE, GuhClothes.OORWOLKJES,
            GuhClothes.BLUB_SLOFFEN, GuhClothes.KNUFFELTJE);

    /**
     * Droompyjama.laad must come first so that its static item fields have entered ITEMS before
     * ITEMS is attached to the mod bus.
     */
    public static void register(IEventBus modBus) {
        Droompyjama.laad();
        ITEMS.register(modBus);

        winkel(GuhClothes.SLAAPMASKER, PRIJS_SLAAPMASKER);
        winkel(GuhClothes.NACHTJAPONNETJE, PRIJS_NACHTJAPONNETJE);
        winkel(GuhClothes.MAANMUTSJE, PRIJS_MAANMUTSJE);
        winkel(GuhClothes.OORWOLKJES, PRIJS_OORWOLKJES);
        winkel(GuhClothes.BLUB_SLOFFEN, PRIJS_BLUB_SLOFFEN);
        // The knuffeltje has no droomzand price: its price entry is only a hint text, and its
        // source is the story rather than the shop.
        KledingBronnen.bron(GuhClothes.KNUFFELTJE, VERHAAL,
                KledingBronnen.prijs("gui.guhs.kleding.prijs.hint.snoes_bedankt"));
        // Added to NeoForge.EVENT_BUS rather than the mod bus passed in, because tooltip events
        // fire on the game bus.
        NeoForge.EVENT_BUS.addListener(SlaapkledingFeature::onTooltip);
    }

    /**
     * Every shop piece uses the same droomzand currency key with its amount as the argument, for
     * example 12 for the slaapmasker.
     */
    private static void winkel(GuhClothes kledingstuk, int droomzand) {
        KledingBronnen.bron(kledingstuk, WINKEL,
                KledingBronnen.prijs("gui.guhs.kleding.prijs.munt.droomzand", droomzand));
    }

    public static void creative(Consumer<ItemStack> output) {
        for (GuhClothes kledingstuk : KLEDING) {
            output.accept(new ItemStack(ModItems.clothingItem(kledingstuk)));
        }
        output.accept(new ItemStack(Droompyjama.MUTS.get()));
        output.accept(new ItemStack(Droompyjama.JASJE.get()));
        output.accept(new ItemStack(Droompyjama.BROEK.get()));
        output.accept(new ItemStack(Droompyjama.SLOFFEN.get()));
    }

    private static void onTooltip(ItemTooltipEvent event) {
        if (!Droompyjama.isStuk(event.getItemStack().getItem())) {
            return;
        }
        // A null entity here counts as 0 pieces and no full set in Droompyjama's checks.
        Player speler = event.getEntity();
        List<Component> regels = event.getToolTip();
        regels.add(Component.translatable("item.guhs.droompyjama.lore").withStyle(ChatFormatting.GRAY));
        // The count is passed as the translation argument, so a player wearing three pieces sees
        // 3.
        regels.add(Component.translatable("item.guhs.droompyjama.set", Droompyjama.stukken(speler))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // De bonus licht op zodra alle vier zijn aangetrokken.
        for (int i = 1; i <= 3; i++) {
            // All three bonus lines share one colour: aqua only when the player wears the full
            // set, dark gray otherwise.
            regels.add(Component.translatable("item.guhs.droompyjama.bonus." + i)
                    .withStyle(Droompyjama.draagtSet(speler) ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
        }
    }

    private SlaapkledingFeature() {}
}
