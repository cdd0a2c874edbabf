// Stand-in for NeoForge's GatherEffectScreenTooltipsEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.Event;

/** Fired on the game bus when the inventory screen gathers the tooltip lines of an effect. */
public class GatherEffectScreenTooltipsEvent extends Event {
    private final MobEffectInstance effectInstance;
    private final List<Component> tooltip;

    public GatherEffectScreenTooltipsEvent(MobEffectInstance effectInstance, List<Component> tooltip) {
        this.effectInstance = effectInstance;
        this.tooltip = tooltip;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** The lines shown, changeable by the listeners. */
    public List<Component> getTooltip() {
        return tooltip;
    }
}
