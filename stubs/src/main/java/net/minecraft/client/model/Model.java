// Stand-in for Minecraft's Model: only the members that the mod calls.
package net.minecraft.client.model;

public class Model {
}
