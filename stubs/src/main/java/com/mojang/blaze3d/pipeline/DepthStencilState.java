// Stand-in for Minecraft's DepthStencilState: only the members that the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

/** How a pipeline tests and writes depth. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
