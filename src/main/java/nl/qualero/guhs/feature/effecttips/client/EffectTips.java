package nl.qualero.guhs.feature.effecttips.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Adds gray explanation lines to effect tooltips, using the translation key formed from the
 * effect's description id plus UITLEG.
 */
public final class EffectTips {

    // Achtervoegsel dat achter de beschrijvings-id van een effect komt om de
    // uitleg-sleutel te vormen.
    public static final String UITLEG = ".uitleg";
    // Vangnet-sleutel voor eigen effecten die (nog) geen eigen uitleg hebben.
    public static final String ONBEKEND = "effect.guhs.uitleg.onbekend";
    // Maximale breedte van de uitleg in de tooltip.
    private static final int BREEDTE = 200;

    private EffectTips() {
    }

    public static void init(IEventBus modBus) {
        // Het tooltip-event komt op de speel-bus, dus we luisteren daar en
        // niet op de mod-bus.
        NeoForge.EVENT_BUS.addListener(EffectTips::tooltip);
    }

    static void tooltip(GatherEffectScreenTooltipsEvent event) {
        // Het effect als Holder, zodat we ook de id kunnen opvragen.
        Holder<MobEffect> effect = event.getEffectInstance().getEffect();
        // Een effect is van ons als z'n id in de namespace 'guhs' valt.
        boolean vanOns = effect.unwrapKey()
                .map(k -> k.identifier().getNamespace().equals("guhs"))
                .orElse(false);
        // Welke uitleg-sleutel hoort bij dit effect?
        String sleutel = effect.value().getDescriptionId() + UITLEG;
        // Geen uitleg in de taal: eigen effecten krijgen de vangnet-tekst,
        // effecten van anderen worden overgeslagen.
        if (!I18n.exists(sleutel)) {
            // Other mods' effects without an explanation return here, leaving their tooltip as
            // other listeners left it.
            if (!vanOns) {
                return;
            }
            sleutel = ONBEKEND;
        }
        // Staat de effectnaam er nog niet, voeg die dan eerst toe zodat de
        // uitleg eronder komt.
        List<Component> regels = event.getTooltip();
        // An empty list means no name was added yet; a filled list is assumed to start with it.
        if (regels.isEmpty()) {
            regels.add(effect.value().getDisplayName().copy().withStyle(ChatFormatting.WHITE));
        }
        // Breek de uitleg af op BREEDTE en voeg elke regel grijs toe.
        Style grijs = Style.EMPTY.withColor(ChatFormatting.GRAY);
        // Each wrapped piece becomes its own plain-text line, so formatting inside the translation
        // gives way to gray.
        Minecraft.getInstance().font.getSplitter()
                .splitLines(Component.translatable(sleutel), BREEDTE, grijs)
                .forEach(regel -> regels.add(Component.literal(regel.getString()).withStyle(grijs)));
    }
}
