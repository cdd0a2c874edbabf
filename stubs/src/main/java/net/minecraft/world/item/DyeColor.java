// Stand-in for Minecraft's DyeColor: only the members that the mod calls.
package net.minecraft.world.item;

/**
 * Unlike the game's enum, each colour keeps no firework colour, so no getter for it exists here.
 */
public enum DyeColor implements net.minecraft.util.StringRepresentable {
    WHITE(0, "white", 0xF9FFFE, net.minecraft.world.level.material.MapColor.SNOW, 0xFFFFFF),
    ORANGE(1, "orange", 0xF9801D, net.minecraft.world.level.material.MapColor.COLOR_ORANGE, 0xFF681F),
    MAGENTA(2, "magenta", 0xC74EBD, net.minecraft.world.level.material.MapColor.COLOR_MAGENTA, 0xFF00FF),
    LIGHT_BLUE(3, "light_blue", 0x3AB3DA, net.minecraft.world.level.material.MapColor.COLOR_LIGHT_BLUE, 0x9AC0CD),
    YELLOW(4, "yellow", 0xFED83D, net.minecraft.world.level.material.MapColor.COLOR_YELLOW, 0xFFFF00),
    LIME(5, "lime", 0x80C71F, net.minecraft.world.level.material.MapColor.COLOR_LIGHT_GREEN, 0xBFFF00),
    PINK(6, "pink", 0xF38BAA, net.minecraft.world.level.material.MapColor.COLOR_PINK, 0xFF69B4),
    GRAY(7, "gray", 0x474F52, net.minecraft.world.level.material.MapColor.COLOR_GRAY, 0x808080),
    LIGHT_GRAY(8, "light_gray", 0x9D9D97, net.minecraft.world.level.material.MapColor.COLOR_LIGHT_GRAY, 0xD3D3D3),
    CYAN(9, "cyan", 0x169C9C, net.minecraft.world.level.material.MapColor.COLOR_CYAN, 0x00FFFF),
    PURPLE(10, "purple", 0x8932B8, net.minecraft.world.level.material.MapColor.COLOR_PURPLE, 0xA020F0),
    BLUE(11, "blue", 0x3C44AA, net.minecraft.world.level.material.MapColor.COLOR_BLUE, 0x0000FF),
    BROWN(12, "brown", 0x835432, net.minecraft.world.level.material.MapColor.COLOR_BROWN, 0x8B4513),
    GREEN(13, "green", 0x5E7C16, net.minecraft.world.level.material.MapColor.COLOR_GREEN, 0x00FF00),
    RED(14, "red", 0xB02E26, net.minecraft.world.level.material.MapColor.COLOR_RED, 0xFF0000),
    BLACK(15, "black", 0x1D1D21, net.minecraft.world.level.material.MapColor.COLOR_BLACK, 0x000000);

    private final int id;
    private final String name;
    private final int textureDiffuseColor;
    private final net.minecraft.world.level.material.MapColor mapColor;
    private final int textColor;

    DyeColor(int id, String name, int textureDiffuseColor, net.minecraft.world.level.material.MapColor mapColor, int textColor) {
        this.id = id;
        this.name = name;
        this.textureDiffuseColor = 0xFF000000 | textureDiffuseColor;
        this.mapColor = mapColor;
        this.textColor = textColor;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    /** The colour as ARGB, fully opaque. */
    public int getTextureDiffuseColor() { return textureDiffuseColor; }

    public net.minecraft.world.level.material.MapColor getMapColor() { return mapColor; }

    public int getTextColor() { return textColor; }

    @Override
    public String getSerializedName() { return name; }

    /** The colour with this id; an unknown id gives white. */
    public static DyeColor byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : WHITE;
    }

    /** The colour with this name, or the fallback. */
    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor c : values()) if (c.name.equals(name)) return c;
        return fallback;
    }

    @Override
    public String toString() { return name; }
}
