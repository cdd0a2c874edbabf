// Stand-in for Minecraft's AtmosphericFogEnvironment: only the members that the mod calls.
package net.minecraft.client.renderer.fog.environment;

public class AtmosphericFogEnvironment {
}
