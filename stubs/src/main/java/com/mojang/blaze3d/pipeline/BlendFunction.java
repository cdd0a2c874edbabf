// Stand-in for Minecraft's BlendFunction: only the members that the mod calls.
package com.mojang.blaze3d.pipeline;

/** How new colour blends with what is drawn; named, as the console host draws nothing. */
public record BlendFunction(String name) {
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction ADDITIVE = new BlendFunction("additive");
}
