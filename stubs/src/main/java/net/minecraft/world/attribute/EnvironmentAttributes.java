// Stand-in for Minecraft's EnvironmentAttributes: only the members that the mod calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    /** The light of the sky, 0 to 15; full daylight when no timeline dims it. */
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = new EnvironmentAttribute<>(15.0F);
}
