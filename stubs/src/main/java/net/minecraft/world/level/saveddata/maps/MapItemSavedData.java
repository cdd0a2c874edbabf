// Stand-in for Minecraft's MapItemSavedData: only the members that the mod calls.
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData extends net.minecraft.world.level.saveddata.SavedData {
    public final int centerX;
    public final int centerZ;
    public final byte scale;
    public final boolean trackingPosition;
    public final boolean unlimitedTracking;
    public final boolean locked;
    public final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
    /** The 128 x 128 pixels, each a packed map colour. */
    public byte[] colors = new byte[16384];

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking,
            boolean locked, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.locked = locked;
        this.dimension = dimension;
    }

    /** A new map around this point, snapped to the map grid of its scale. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition,
            boolean unlimitedTracking, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        int size = 128 * (1 << scale);
        int cx = net.minecraft.util.Mth.floor((x + 64.0) / size) * size + size / 2 - 64;
        int cz = net.minecraft.util.Mth.floor((z + 64.0) / size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, false, dimension);
    }

    /** A locked copy: the game no longer paints it. */
    public MapItemSavedData locked() {
        MapItemSavedData m = new MapItemSavedData(centerX, centerZ, scale, trackingPosition, unlimitedTracking, true, dimension);
        m.colors = colors.clone();
        m.setDirty();
        return m;
    }
}
