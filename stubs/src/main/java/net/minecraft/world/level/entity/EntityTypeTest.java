// Stand-in for Minecraft's EntityTypeTest: only the members that the mod calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return clazz.isInstance(value) ? clazz.cast(value) : null; }
            @Override public Class<? extends B> getBaseClass() { return clazz; }
        };
    }

    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B value) { return value != null && value.getClass() == clazz ? clazz.cast(value) : null; }
            @Override public Class<? extends B> getBaseClass() { return clazz; }
        };
    }

    T tryCast(B value);

    Class<? extends B> getBaseClass();
}
