// Stand-in for Minecraft's ClientPacketListener: only the members that the mod calls.
package net.minecraft.client.multiplayer;

/** The client's connection to the server. */
public class ClientPacketListener {
    /**
     * Does nothing; the game's listener sends the command to the server.
     */
    public void sendCommand(String command) { }
}
