// Stand-in for Minecraft's DefaultVertexFormat: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
