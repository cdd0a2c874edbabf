// Stand-in for Minecraft's SynchedEntityData: only the members that the mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final SyncedDataHolder holder;
    private final Map<Integer, Object> values;

    private SynchedEntityData(SyncedDataHolder holder, Map<Integer, Object> values) {
        this.holder = holder;
        this.values = values;
    }

    /** Gives each class its next free slot, counting on from the slots of its superclasses. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // No upper bound is checked here, while Minecraft throws once an id would pass 254.
        synchronized (NEXT_ID) {
            int id;
            if (NEXT_ID.containsKey(owner)) {
                id = NEXT_ID.get(owner) + 1;
            } else {
                id = 0;
                for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (NEXT_ID.containsKey(c)) {
                        id = NEXT_ID.get(c) + 1;
                        break;
                    }
                }
            }
            NEXT_ID.put(owner, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalStateException("Data not defined: " + accessor.id());
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        Object oud = get(accessor);
        if (force || !java.util.Objects.equals(oud, value)) {
            values.put(accessor.id(), value);
            holder.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        // Always false in this stub, since set never marks a value dirty. Minecraft reports true
        // after a change until the value is packed.
        return false;
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(holder, values);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    /** Puts the given values in place, as the client does with what the server sends. */
    public void assignValues(List<DataValue<?>> list) {
        List<DataValue<?>> gezet = new ArrayList<>();
        for (DataValue<?> v : list) {
            // Only the id is checked here. Minecraft also throws when a value's serializer differs
            // from the field's own.
            if (values.containsKey(v.id())) {
                values.put(v.id(), v.value());
                gezet.add(v);
            }
        }
        holder.onSyncedDataUpdated(gezet);
    }
}
