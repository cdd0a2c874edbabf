// Stand-in for Minecraft's ServerPlayer: only the members that the mod calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public ServerPlayer(net.minecraft.world.entity.EntityType<? extends ServerPlayer> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    /** Changes the game mode, as the game-mode event lets it; whether it changed. */
    public boolean setGameMode(net.minecraft.world.level.GameType mode) {
        var event = new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangeGameModeEvent(this,
                gameMode.getGameModeForPlayer(), mode);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        return gameMode.changeGameModeForPlayer(event.getNewGameMode());
    }

    /** A server player is moved by its client, not by its motion on the server: the motion is only sent to the client, so here it stays put. */
    @Override public void travel(net.minecraft.world.phys.Vec3 input) { }

    /** Each tick the open menu sends its client what changed, as the game's server player does. */
    @Override public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    /** Moves the player as the transition says; into another dimension only when NeoForge's travel event lets it (else null). */
    @Override
    public ServerPlayer teleport(net.minecraft.world.level.portal.TeleportTransition t) {
        return super.teleport(t) == null ? null : this;
    }

    /** Moves the player; after a move into another dimension NeoForge's changed-dimension event follows. */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.Relative> relatives,
            float yRot, float xRot, boolean resetCamera) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from = level().dimension();
        boolean moved = super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
        if (moved && from != level.dimension()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
        }
        return moved;
    }

    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.SPECTATOR; }

    /** The messages sent to this player, oldest first: what its chat would show. */
    private final java.util.List<net.minecraft.network.chat.Component> receivedMessages =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        receivedMessages.add(message);
    }

    public java.util.List<net.minecraft.network.chat.Component> getReceivedMessages() {
        return receivedMessages;
    }

    /** This player as the source of a command: its replies come to this player; the stand-in's player owns the server. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        net.minecraft.commands.CommandSource toPlayer = new net.minecraft.commands.CommandSource() {
            @Override public void sendSystemMessage(net.minecraft.network.chat.Component message) { ServerPlayer.this.sendSystemMessage(message); }
            // Always true here; the game's player takes success feedback only while the
            // sendCommandFeedback game rule is on.
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return true; }
        };
        return new net.minecraft.commands.CommandSourceStack(toPlayer, position(), level(), permissionLevel,
                getName().getString(), getDisplayName(), level().getServer(), this);
    }

    /** The messages shown above this player's hotbar, oldest first. */
    private final java.util.List<net.minecraft.network.chat.Component> overlayMessages =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    /** A message above the hotbar (the action bar). */
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) {
        overlayMessages.add(message);
    }

    public java.util.List<net.minecraft.network.chat.Component> getOverlayMessages() {
        return overlayMessages;
    }

    /** A sound for this player alone; there is no sound here. */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** This player's connection. */
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);
    /** The command permission level; the stand-in's player owns the server. */
    private int permissionLevel = net.minecraft.commands.Commands.LEVEL_OWNERS;
    public net.minecraft.server.permissions.PermissionSet permissions() {
        return net.minecraft.server.permissions.PermissionSet.ofLevel(permissionLevel);
    }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    private boolean disconnected;
    /** Whether this player has left the game. */
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();

    public net.minecraft.server.PlayerAdvancements getAdvancements() { return advancements; }

    /** A message in chat, or above the hotbar when {@code overlay}. */
    public void sendSystemMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message);
        else sendSystemMessage(message);
    }

    /** Works out the name in the tab list again. */
    public void refreshTabListName() { }

    private net.minecraft.world.entity.player.Input lastClientInput = net.minecraft.world.entity.player.Input.EMPTY;

    /** The movement keys the client last sent; the console player holds none. */
    public net.minecraft.world.entity.player.Input getLastClientInput() { return lastClientInput; }

    public void setLastClientInput(net.minecraft.world.entity.player.Input input) { this.lastClientInput = input; }

    /**
     * Returns the list's size and records nothing; the game counts only recipes newly unlocked,
     * skipping unknown or already known ones.
     */
    public int awardRecipesByKey(java.util.List<net.minecraft.resources.ResourceKey<net.minecraft.world.item.crafting.Recipe<?>>> recipes) { return recipes.size(); }
    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();
    public net.minecraft.stats.ServerStatsCounter getStats() { return stats; }
    @Override
    public void awardStat(net.minecraft.stats.Stat<?> stat, int by) { stats.increment(this, stat, by); }

    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;

    public ChunkTrackingView getChunkTrackingView() { return chunkTrackingView; }

    public void setChunkTrackingView(ChunkTrackingView view) { this.chunkTrackingView = view; }

    /** The view distance the client asked for; the console client asks for the game's default. */
    public int requestedViewDistance() { return 10; }

    /** Where the player's spawn point was set (by a bed, an anchor, a command): the place with its dimension and look. */
    public record RespawnConfig(net.minecraft.world.level.storage.LevelData.RespawnData respawnData, boolean forced) {
        public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() { return respawnData.dimension(); }

        public net.minecraft.core.BlockPos pos() { return respawnData.pos(); }
    }

    private RespawnConfig respawnConfig;

    /** The spawn point that was set, or null. */
    public RespawnConfig getRespawnConfig() { return respawnConfig; }

    /** Sets (or with null clears) the spawn point; NeoForge's PlayerSetSpawnEvent may refuse it, keeping the old one. */
    public void setRespawnPosition(RespawnConfig config, boolean showMessage) {
        if (config != null) {
            net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent event =
                    new net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent(this, config.dimension(), config.pos());
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) return;
        }
        respawnConfig = config;
    }

    /** Takes over what a respawned (or end-returned) player keeps from the old one: the attachments kept on death, or everything. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        // The game also carries over experience, score and the ender chest, and keeps the
        // inventory when the keepInventory rule is on or the old player was a spectator; none of
        // that happens here.
        copyAttachmentsFrom(that, !keepEverything);
        that.getPersistentData().getCompound("PlayerPersisted").ifPresent(t -> getPersistentData().put("PlayerPersisted", t.copy()));
        respawnConfig = that.respawnConfig;
        if (keepEverything) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, that.getInventory().getItem(i).copy());
        }
    }

    /** Lies down in the bed at pos: it must be a bed, and the player within reach of it; the bed sets the spawn point. */
    public com.mojang.datafixers.util.Either<net.minecraft.world.entity.player.Player.BedSleepingProblem, net.minecraft.util.Unit> startSleepInBed(
            net.minecraft.core.BlockPos pos) {
        // Unlike the game, the time of day, nearby monsters, an obstructed bed and dimensions
        // where beds explode are never checked, and the bed sets the spawn point without the
        // PlayerSetSpawnEvent that setRespawnPosition posts.
        if (!(level().getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.BedBlock))
            return com.mojang.datafixers.util.Either.left(net.minecraft.world.entity.player.Player.BedSleepingProblem.OTHER_PROBLEM);
        if (net.minecraft.world.phys.Vec3.atBottomCenterOf(pos).distanceTo(position()) > 3.0)
            return com.mojang.datafixers.util.Either.left(net.minecraft.world.entity.player.Player.BedSleepingProblem.TOO_FAR_AWAY);
        respawnConfig = new RespawnConfig(new net.minecraft.world.level.storage.LevelData.RespawnData(
                net.minecraft.core.GlobalPos.of(level().dimension(), pos.immutable()), getYRot(), 0.0F), false);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setPose(net.minecraft.world.entity.Pose.SLEEPING);
        return com.mojang.datafixers.util.Either.right(net.minecraft.util.Unit.INSTANCE);
    }

    /** Where the player respawns: the stand-in has no beds or anchors, so the overworld's spawn at 0, 64, 0. */
    public net.minecraft.world.level.portal.TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge,
            net.minecraft.world.level.portal.TeleportTransition.PostTeleportTransition after) {
        ServerLevel to = level().getServer() == null ? level() : level().getServer().overworld();
        return new net.minecraft.world.level.portal.TeleportTransition(to, new net.minecraft.world.phys.Vec3(0.5, 64.0, 0.5),
                net.minecraft.world.phys.Vec3.ZERO, 0.0F, 0.0F, after);
    }
}
