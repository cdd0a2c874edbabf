// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Adds a player who joined (the host calls this); the server remembers the player's name. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        server.services().nameToIdCache().add(new NameAndId(player.getUUID(), player.getGameProfile().name()));
    }

    /**
     * A new storage is made on each call, whereas Minecraft's list keeps one.
     */
    public net.minecraft.world.level.storage.PlayerDataStorage getPlayerIo() {
        return new net.minecraft.world.level.storage.PlayerDataStorage(
                server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("playerdata").toFile());
    }

    public java.util.Optional<net.minecraft.nbt.CompoundTag> loadPlayerData(NameAndId player) {
        return getPlayerIo().load(player);
    }

    /** Takes the player off the server; NeoForge's logout event goes first. */
    public void remove(ServerPlayer player) {
        // Here the player is neither saved nor taken out of the level, unlike Minecraft.
        if (!players.contains(player)) return;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getName().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getName().getString()).toArray(String[]::new);
    }

    public int getPlayerCount() {
        return players.size();
    }

    /**
     * Always 20 here; Minecraft returns the configured maximum.
     */
    public int getMaxPlayers() {
        return 20;
    }

    public int getViewDistance() {
        // Always 10, not the configured view distance.
        return 10;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }
}
