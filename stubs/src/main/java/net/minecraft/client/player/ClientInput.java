// Stand-in for Minecraft's ClientInput: only the members that the mod calls.
package net.minecraft.client.player;

/** The movement keys held by the local player. */
public class ClientInput {
    public net.minecraft.world.entity.player.Input keyPresses = net.minecraft.world.entity.player.Input.EMPTY;

    protected net.minecraft.world.phys.Vec2 moveVector = net.minecraft.world.phys.Vec2.ZERO;

    /** Reads the held keys for this tick; the plain input holds none. */
    public void tick() { }

    public net.minecraft.world.phys.Vec2 getMoveVector() { return moveVector; }
}
