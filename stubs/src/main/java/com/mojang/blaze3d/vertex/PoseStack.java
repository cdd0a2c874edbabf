// Stand-in for Minecraft's PoseStack: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
