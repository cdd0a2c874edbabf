// Stand-in for Minecraft's ContextMap: only the members that the mod calls.
package net.minecraft.util.context;

/** Values by key. */
public class ContextMap {
    private final java.util.Map<ContextKey<?>, Object> params;

    private ContextMap(java.util.Map<ContextKey<?>, Object> params) { this.params = java.util.Map.copyOf(params); }

    public boolean has(ContextKey<?> key) { return params.containsKey(key); }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) { return (T) params.get(key); }

    public static class Builder {
        private final java.util.Map<ContextKey<?>, Object> params = new java.util.LinkedHashMap<>();

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        /**
         * Unlike Minecraft's, this takes no ContextKeySet, so missing required or disallowed keys
         * never throw.
         */
        public ContextMap create() { return new ContextMap(params); }
    }
}
