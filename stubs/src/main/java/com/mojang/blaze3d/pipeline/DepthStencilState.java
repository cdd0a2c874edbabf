// Stand-in for Minecraft's DepthStencilState: only the members that the mod calls.
package com.mojang.blaze3d.pipeline;

public class DepthStencilState {
}
