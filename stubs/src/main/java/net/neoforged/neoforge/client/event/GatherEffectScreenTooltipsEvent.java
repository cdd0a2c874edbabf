// Stand-in for NeoForge's GatherEffectScreenTooltipsEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class GatherEffectScreenTooltipsEvent {
}
