// Stand-in for Minecraft's ColorTargetState: only the members that the mod calls.
package com.mojang.blaze3d.pipeline;

public class ColorTargetState {
}
