// Stand-in for Minecraft's UserNameToIdResolver: the names of the players the server has seen.
package net.minecraft.server.players;

import java.util.Optional;
import java.util.UUID;

public interface UserNameToIdResolver {
    void add(NameAndId entry);

    Optional<NameAndId> get(String name);

    Optional<NameAndId> get(UUID id);
}
