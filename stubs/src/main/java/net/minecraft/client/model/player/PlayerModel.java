// Stand-in for Minecraft's PlayerModel: only the members that the mod calls.
package net.minecraft.client.model.player;

public class PlayerModel {
}
