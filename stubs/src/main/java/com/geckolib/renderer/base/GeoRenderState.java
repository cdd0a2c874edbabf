// Stand-in for GeckoLib's GeoRenderState: only the members that the mod calls.
package com.geckolib.renderer.base;

import java.util.Map;

import javax.annotation.Nullable;

import com.geckolib.constant.dataticket.DataTicket;


/** A render state that carries GeckoLib data by ticket. */
public interface GeoRenderState {
    Map<DataTicket<?>, Object> getDataMap();

    default <D> void addGeckolibData(DataTicket<D> ticket, @Nullable D data) {
        getDataMap().put(ticket, data);
    }

    default boolean hasGeckolibData(DataTicket<?> ticket) {
        return getDataMap().containsKey(ticket);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    default <D> D getGeckolibData(DataTicket<D> ticket) {
        return (D) getDataMap().get(ticket);
    }

    default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        D data = getGeckolibData(ticket);
        return data == null ? defaultValue : data;
    }
}
