// Stand-in for NeoForge's RenderLevelStageEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
}
