// Stand-in for Minecraft's ResolvableProfile: only the members that the mod calls.
package net.minecraft.world.item.component;

import java.util.Optional;
import java.util.UUID;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;

/** A player profile on an item or block: by name, with the id once known. */
public final class ResolvableProfile {
    /** Saved as the name; an id is not kept. */
    public static final Codec<ResolvableProfile> CODEC = Codec.STRING.xmap(ResolvableProfile::createUnresolved,
            p -> p.name().orElse(""));

    private final Optional<String> name;
    private final Optional<UUID> id;

    private ResolvableProfile(Optional<String> name, Optional<UUID> id) {
        this.name = name;
        this.id = id;
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(Optional.ofNullable(profile.name()), Optional.ofNullable(profile.id()));
    }

    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(Optional.ofNullable(name).filter(n -> !n.isEmpty()), Optional.empty());
    }

    public static ResolvableProfile createUnresolved(UUID id) {
        return new ResolvableProfile(Optional.empty(), Optional.of(id));
    }

    public Optional<String> name() { return name; }
    public Optional<UUID> id() { return id; }

    @Override public boolean equals(Object o) {
        return o instanceof ResolvableProfile r && r.name.equals(name) && r.id.equals(id);
    }
    @Override public int hashCode() { return java.util.Objects.hash(name, id); }
    @Override public String toString() { return "ResolvableProfile[" + name.orElse("?") + "]"; }
}
