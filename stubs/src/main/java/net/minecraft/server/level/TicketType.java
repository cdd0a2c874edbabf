// Stand-in for Minecraft's TicketType: only the members that the mod calls.
package net.minecraft.server.level;

public class TicketType {
}
