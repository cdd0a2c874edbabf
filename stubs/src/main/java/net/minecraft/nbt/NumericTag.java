// Stand-in for Minecraft's NumericTag: only the members that the mod calls.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    @Override default Optional<Number> asNumber() { return Optional.of(box()); }

    default int intValue() { return box().intValue(); }
    default long longValue() { return box().longValue(); }
    default double doubleValue() { return box().doubleValue(); }
    default float floatValue() { return box().floatValue(); }
    default byte byteValue() { return box().byteValue(); }
}
