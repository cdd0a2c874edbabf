// Stand-in for Minecraft's BlockEntityRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.blockentity.state;

import java.util.HashMap;
import java.util.Map;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.core.BlockPos;


/** What a block entity renderer needs for one frame; GeckoLib's data rides along. */
public class BlockEntityRenderState implements GeoRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public int lightCoords = 0xF000F0;
    /** How far the block is being broken, if it is. */
    @javax.annotation.Nullable
    public net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay breakProgress;
    private final Map<DataTicket<?>, Object> geckolibData = new HashMap<>();

    @Override
    public Map<DataTicket<?>, Object> getDataMap() {
        return geckolibData;
    }
}
