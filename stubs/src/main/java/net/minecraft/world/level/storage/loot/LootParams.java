// Stand-in for Minecraft's LootParams: only the members that the mod calls. There are no loot tables here.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    private final net.minecraft.server.level.ServerLevel level;
    private final java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> params;

    private LootParams(net.minecraft.server.level.ServerLevel level, java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> params) {
        this.level = level;
        this.params = params;
    }

    public net.minecraft.server.level.ServerLevel getLevel() { return level; }

    public static class Builder {
        private final net.minecraft.server.level.ServerLevel level;

        public Builder(net.minecraft.server.level.ServerLevel level) {
            this.level = level;
        }

        public net.minecraft.server.level.ServerLevel getLevel() { return level; }
    
        private final java.util.Map<net.minecraft.util.context.ContextKey<?>, Object> params = new java.util.LinkedHashMap<>();
        public <T> Builder withParameter(net.minecraft.util.context.ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }
        public <T> Builder withOptionalParameter(net.minecraft.util.context.ContextKey<T> key, T value) {
            if (value != null) params.put(key, value);
            return this;
        }
        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(net.minecraft.util.context.ContextKey<T> key) {
            return (T) params.get(key);
        }
        public <T> T getParameter(net.minecraft.util.context.ContextKey<T> key) {
            T value = getOptionalParameter(key);
            if (value == null) throw new java.util.NoSuchElementException(key.toString());
            return value;
        }

        /** The parameters, checked against the set: every required key given, no key outside it. */
        public LootParams create(net.minecraft.util.context.ContextKeySet set) {
            // Each loop throws at the first bad key and names only that key; Minecraft collects
            // every missing or disallowed key and names them all, checking disallowed keys first.
            for (net.minecraft.util.context.ContextKey<?> key : set.required())
                if (!params.containsKey(key)) throw new IllegalArgumentException("Missing required parameters: " + key);
            for (net.minecraft.util.context.ContextKey<?> key : params.keySet())
                if (!set.allowed().contains(key)) throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + key);
            return new LootParams(level, java.util.Map.copyOf(params));
        }
}
}
