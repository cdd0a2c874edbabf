// Stand-in for Minecraft's ContainerLevelAccess: only the members that the mod calls.
package net.minecraft.world.inventory;

/** Where a menu's block stands, for the menu to look at. */
public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
        @Override
        public <T> java.util.Optional<T> evaluate(java.util.function.BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> f) {
            return java.util.Optional.empty();
        }
    };

    static ContainerLevelAccess create(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> java.util.Optional<T> evaluate(java.util.function.BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> f) {
                return java.util.Optional.ofNullable(f.apply(level, pos));
            }
        };
    }

    <T> java.util.Optional<T> evaluate(java.util.function.BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> f);

    default <T> T evaluate(java.util.function.BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> f, T fallback) {
        return evaluate(f).orElse(fallback);
    }

    default void execute(java.util.function.BiConsumer<net.minecraft.world.level.Level, net.minecraft.core.BlockPos> c) {
        evaluate((level, pos) -> { c.accept(level, pos); return Boolean.TRUE; });
    }
}
