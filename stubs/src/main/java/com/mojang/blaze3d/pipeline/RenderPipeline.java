// Stand-in for Minecraft's RenderPipeline: only the members that the mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
