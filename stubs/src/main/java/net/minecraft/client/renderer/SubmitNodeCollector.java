// Stand-in for Minecraft's SubmitNodeCollector: only the members that the mod calls.
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
}
