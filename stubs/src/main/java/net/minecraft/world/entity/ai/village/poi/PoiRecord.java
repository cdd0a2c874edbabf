// Stand-in for Minecraft's PoiRecord: only the members that the mod calls.
package net.minecraft.world.entity.ai.village.poi;

/** One point of interest: where it is and of which kind. */
public class PoiRecord {
    private final net.minecraft.core.BlockPos pos;
    private final net.minecraft.core.Holder<PoiType> poiType;

    public PoiRecord(net.minecraft.core.BlockPos pos, net.minecraft.core.Holder<PoiType> poiType) {
        this.pos = pos.immutable();
        this.poiType = poiType;
    }

    public net.minecraft.core.BlockPos getPos() { return pos; }
    public net.minecraft.core.Holder<PoiType> getPoiType() { return poiType; }
}
