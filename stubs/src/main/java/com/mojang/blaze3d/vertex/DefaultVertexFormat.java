// Stand-in for Blaze3D's DefaultVertexFormat: only the members that the mod calls.
package com.mojang.blaze3d.vertex;

/** The game's vertex formats. */
public final class DefaultVertexFormat {
    /**
     * Each format here is only a name, unlike Blaze3D's, which lists vertex elements.
     */
    public static final VertexFormat POSITION = new VertexFormat("position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat BLOCK = new VertexFormat("block");

    private DefaultVertexFormat() {}
}
