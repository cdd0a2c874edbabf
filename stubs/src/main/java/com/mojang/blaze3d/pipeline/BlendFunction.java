// Stand-in for Minecraft's BlendFunction: only the members that the mod calls.
package com.mojang.blaze3d.pipeline;

public class BlendFunction {
}
