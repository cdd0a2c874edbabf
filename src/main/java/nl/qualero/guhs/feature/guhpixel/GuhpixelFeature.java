/*
 * Wires the Guhpixel feature into the mod. register attaches its own sound register to the mod
 * bus, along with those of the party games and the guhkade. payloads and creative pass straight
 * through to the party games, and LoreItem gives an item a grey tooltip line. The coin sound is
 * registered here and reused by the guhkade.
 */
package nl.qualero.guhs.feature.guhpixel;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhpixel.gezel.GezelSlice;

/**
 * Ingangspunt van Guhpixel: de gezelschapsspelen ({@link GezelSlice}), het muntjesgeluid en het
 * voorwerp met uitleg dat de spellen en andere features gebruiken.
 */
public final class GuhpixelFeature {

    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /**
     * The register name and the sound id are the same, guhpixel.muntje in the guhs namespace.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUNTJE = SOUNDS.register("guhpixel.muntje",
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("guhpixel.muntje")));

    private GuhpixelFeature() {}

    public static void register(IEventBus modBus) {
        // The register has to be attached to the mod bus during setup, before its registration
        // event fires; otherwise MUNTJE never gets a value.
        SOUNDS.register(modBus);
        GezelSlice.register(modBus);
        // The guhkade sounds are attached through this call as well, so the guhkade needs no
        // register call of its own.
        nl.qualero.guhs.feature.guhpixel.guhkade.GuhkadeSlice.register(modBus);
    }

    public static void payloads(PayloadRegistrar registrar) {
        GezelSlice.payloads(registrar);
    }

    public static void creative(Consumer<ItemStack> output) {
        GezelSlice.creative(output);
    }

    /** Een voorwerp met een grijze regel uitleg: de vertaling van de eigen beschrijving plus ".lore". */
    public static class LoreItem extends Item {

        public LoreItem(Properties properties) {
            super(properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    Consumer<Component> tooltip, TooltipFlag flag) {
            // The key is built from the item's own description id, so an item whose description
            // key is item.guhs.x looks up item.guhs.x.lore.
            tooltip.accept(Component.translatable(getDescriptionId() + ".lore").withStyle(ChatFormatting.GRAY));
        }
    }
}
