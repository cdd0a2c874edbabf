// Stand-in for NeoForge's RegisterClientTooltipComponentFactoriesEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterClientTooltipComponentFactoriesEvent {
}
