// Stand-in for Minecraft's UVPair: only the members that the mod calls.
package net.minecraft.client.model.geom.builders;

public class UVPair {
}
