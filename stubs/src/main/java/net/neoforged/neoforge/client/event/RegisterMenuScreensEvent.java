// Stand-in for NeoForge's RegisterMenuScreensEvent: only the members that the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent {
}
