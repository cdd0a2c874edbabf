// Stand-in for Minecraft's MinecraftServer: its levels, players, commands and registries, and the
// tick that the host drives (firing the server and level tick events).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final RegistryAccess.Frozen registryAccess = new RegistryAccess.Frozen();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess);
    private final net.minecraft.server.packs.resources.ResourceManager resourceManager = new net.minecraft.server.packs.resources.ResourceManager();
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureManager =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    private final net.minecraft.world.clock.ServerClockManager clockManager = new net.minecraft.world.clock.ServerClockManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private final Services services = new Services(new net.minecraft.server.players.UserNameToIdResolver() {
        private final Map<java.util.UUID, net.minecraft.server.players.NameAndId> byId = new java.util.concurrent.ConcurrentHashMap<>();

        @Override
        public void add(net.minecraft.server.players.NameAndId entry) {
            byId.put(entry.id(), entry);
        }

        @Override
        public java.util.Optional<net.minecraft.server.players.NameAndId> get(String name) {
            return byId.values().stream().filter(e -> e.name().equalsIgnoreCase(name)).findFirst();
        }

        @Override
        public java.util.Optional<net.minecraft.server.players.NameAndId> get(java.util.UUID id) {
            return java.util.Optional.ofNullable(byId.get(id));
        }
    });
    private final net.minecraft.world.level.storage.WorldData worldData = new net.minecraft.world.level.storage.WorldData() {
    };
    private final com.mojang.datafixers.DataFixer fixerUpper = new com.mojang.datafixers.DataFixer() {
    };
    private int tickCount;
    private boolean running = true;

    /** Adds a level (the host calls this when it starts the server). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public String[] getPlayerNames() {
        return playerList.getPlayerNamesArray();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return worldData;
    }

    public com.mojang.datafixers.DataFixer getFixerUpper() {
        return fixerUpper;
    }

    public Services services() {
        return services;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return resourceManager;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public net.minecraft.world.clock.ServerClockManager clockManager() {
        return clockManager;
    }

    /** The server's own saved data (not one level's); the clock manager is kept in it. */
    private net.minecraft.world.level.storage.DimensionDataStorage dataStorage;

    public synchronized net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage();
            dataStorage.set(net.minecraft.world.clock.ServerClockManager.TYPE, clockManager);
        }
        return dataStorage;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean wait) {
        // The wait flag is ignored. Minecraft's halt(true) also joins the server thread.
        running = false;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues work for the server thread; the host runs it between commands and at each tick. */
    public void execute(Runnable task) {
        // Work is always queued here, even on the server thread. Minecraft runs it at once when it
        // is called on its own thread outside another task.
        tasks.add(task);
    }

    /** Queues a tick task; it runs with the other queued work. */
    public void schedule(TickTask task) {
        // The task's tick is ignored. Minecraft may hold a TickTask back until some ticks after
        // the one it carries.
        execute(task);
    }

    /** Runs the queued work, including work that it queues. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** One server tick: the tick events around each level's tick. */
    public void tickServer(BooleanSupplier hasTime) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        tickCount++;
        // Queued work runs inside the tick here, both before and after the levels. Minecraft runs
        // that work between ticks while it waits for the next one.
        runAllTasks();
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, level));
            level.tick(hasTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
        runAllTasks();
    }

    public Path getServerDirectory() {
        return FMLPaths.GAMEDIR.get();
    }

    public Path getWorldPath(LevelResource resource) {
        return getServerDirectory().resolve("world").resolve(resource.getId()).normalize();
    }

    /** The console's source: full permission, at the overworld's origin; output goes to standard output. */
    public CommandSourceStack createCommandSourceStack() {
        CommandSource console = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                // Minecraft's console logs this message through its logger rather than printing it
                // to standard output.
                System.out.println("[Server] " + message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        // The source is placed at the origin in this stub. Minecraft places the console's source
        // at the overworld's spawn point.
        return new CommandSourceStack(console, Vec3.ZERO, overworld(), Commands.LEVEL_OWNERS, "Server",
                Component.literal("Server"), this, null);
    }
}
