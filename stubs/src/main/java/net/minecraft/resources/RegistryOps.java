// Stand-in for Minecraft's RegistryOps: a DynamicOps that also carries the registries, so that codecs
// can look up registry entries while they decode.
package net.minecraft.resources;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public HolderLookup.Provider lookupProvider() {
        return lookupProvider;
    }

    /** A field that reads nothing and gives the registry of the ops that decode. */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
        return RecordCodecBuilder.of(o -> null, new MapCodec<HolderGetter<E>>() {
            @Override
            public <T> DataResult<HolderGetter<E>> decode(DynamicOps<T> ops, Map<String, T> input) {
                // For a registry that the provider lacks, this stub calls lookupOrThrow rather
                // than returning an error DataResult naming the unknown registry as the game does,
                // and its success carries no element lifecycle, unlike the game's.
                if (ops instanceof RegistryOps<T> r) return DataResult.success(r.lookupProvider.<E>lookupOrThrow(key));
                return DataResult.error(() -> "Not a registry ops");
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(HolderGetter<E> input, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(out);
            }
        });
    }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createNumeric(Number n) { return delegate.createNumeric(n); }
    @Override public T createInt(int i) { return delegate.createInt(i); }
    @Override public T createLong(long l) { return delegate.createLong(l); }
    @Override public T createFloat(float f) { return delegate.createFloat(f); }
    @Override public T createDouble(double d) { return delegate.createDouble(d); }
    @Override public T createByte(byte b) { return delegate.createByte(b); }
    @Override public T createShort(short s) { return delegate.createShort(s); }
    @Override public T createBoolean(boolean b) { return delegate.createBoolean(b); }
    @Override public T createString(String s) { return delegate.createString(s); }
    @Override public T createList(Stream<T> elements) { return delegate.createList(elements); }
    @Override public T createMap(Map<String, T> entries) { return delegate.createMap(entries); }
    @Override public T createByteList(java.nio.ByteBuffer b) { return delegate.createByteList(b); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    @Override public DataResult<Map<String, T>> getMapValues(T input) { return delegate.getMapValues(input); }
    @Override public DataResult<java.nio.ByteBuffer> getByteBuffer(T input) { return delegate.getByteBuffer(input); }
}
