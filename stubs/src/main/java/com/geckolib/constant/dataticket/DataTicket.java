// Stand-in for GeckoLib's DataTicket: only the members that the mod calls.
package com.geckolib.constant.dataticket;

/** A key for data carried from an animatable to its render state; one per id. */
public class DataTicket<D> {
    private final String id;
    private final Class<? super D> objectType;

    protected DataTicket(String id, Class<? super D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public static <D> DataTicket<D> create(String id, Class<? super D> objectType) {
        // Same-id calls give unequal keys here, unlike GeckoLib's one ticket per id.
        return new DataTicket<>(id, objectType);
    }

    public String id() {
        return id;
    }

    public Class<? super D> objectType() {
        return objectType;
    }

    @Override
    public String toString() {
        return "DataTicket{" + id + "}";
    }
}
