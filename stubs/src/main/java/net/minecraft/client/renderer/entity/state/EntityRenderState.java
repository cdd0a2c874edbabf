// Stand-in for Minecraft's EntityRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.network.chat.Component;


/** What a renderer needs of an entity for one frame; GeckoLib's data rides along. */
public class EntityRenderState implements GeoRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float partialTick;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public int outlineColor;
    public int lightCoords = 0xF000F0;
    @Nullable
    public Component nameTag;
    public final List<Object> shadowPieces = new ArrayList<>();
    private final Map<DataTicket<?>, Object> geckolibData = new HashMap<>();

    @Override
    public Map<DataTicket<?>, Object> getDataMap() {
        return geckolibData;
    }

    private final Map<net.minecraft.util.context.ContextKey<?>, Object> renderData = new HashMap<>();

    /** Data that a mod keeps in the state (NeoForge's render state extension). */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getRenderData(net.minecraft.util.context.ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    public <T> void setRenderData(net.minecraft.util.context.ContextKey<T> key, @Nullable T data) {
        if (data == null) renderData.remove(key);
        else renderData.put(key, data);
    }
}
