// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: only the members that the mod calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
