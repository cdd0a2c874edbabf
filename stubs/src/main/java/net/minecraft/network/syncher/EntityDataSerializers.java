// Stand-in for Minecraft's EntityDataSerializers: only the members that the mod calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
