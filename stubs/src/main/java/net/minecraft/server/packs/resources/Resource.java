// Stand-in for Minecraft's Resource: only the members that the mod calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
