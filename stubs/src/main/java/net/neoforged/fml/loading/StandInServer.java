// Stand-in for the loader and the dedicated server: the host that starts the mod outside the game.
// It finds the mods as the loader does (META-INF/neoforge.mods.toml on the class path, the @Mod class
// found by scanning the mod's classes), builds each mod's bus (the real net.neoforged:bus), constructs
// the mod, fires registration, starts a level with one player and the server events, and then runs
// typed lines: "/command" as that player, "tick N", "test NAME|all", the player's hand and clicks ("hold ITEM", "use",
// "click N", and on a client "button N" and "attack [hold N]"), "stop". Started with --client (or through
// startClient()), it loads the mod as the client does: the dist=CLIENT @Mod classes too, and the client's
// registration events (StandInClient) before the server starts, as in a game with its own (integrated) server.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationElement;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.AttributedElement;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.FieldModel;
import java.lang.classfile.MethodModel;
import java.lang.classfile.constantpool.ClassEntry;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.objectweb.asm.Type;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.language.ModFileScanData;

public final class StandInServer {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String PLAYER_NAME = "Dev";

    /**
     * Mod-bus events that other parts of the stand-in define, fired after registration when their class
     * exists and has a public constructor without arguments.
     */
    private static final List<String> LATER_MOD_EVENTS = List.of(
            "net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent",
            "net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent",
            "net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent",
            "net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent");

    /**
     * Runs game tests by name ("all" for every one) and gives one line per test; set by the game test
     * framework when it is loaded.
     */
    public static BiFunction<StandInServer, String, List<String>> testRunner;

    private static StandInServer instance;

    /** The side the mods are loaded for: the dedicated server, or the client. */
    private final Dist dist;
    private StandInClient client;

    private final List<ModContainer> mods = new ArrayList<>();
    private final Map<ResourceKey<CreativeModeTab>, List<net.minecraft.world.item.ItemStack>> creativeTabs = new LinkedHashMap<>();
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private final List<String> playerOutput = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(Dist dist) {
        this.dist = dist;
    }

    // ----- the start -----

    /** Loads the mods and starts the server once per JVM; later calls give the same server. */
    public static synchronized StandInServer start() {
        return start(Dist.DEDICATED_SERVER);
    }

    /**
     * Loads the mods as a client (with their dist=CLIENT classes and the client's registration events) and
     * starts its server, once per JVM; later calls give the same one.
     */
    public static synchronized StandInServer startClient() {
        return start(Dist.CLIENT);
    }

    private static StandInServer start(Dist dist) {
        if (instance == null) {
            // Set before any mod class loads, so mod code that reads FMLEnvironment.dist while it
            // is being constructed already sees the chosen side.
            FMLEnvironment.dist = dist;
            StandInServer s = new StandInServer(dist);
            s.loadMods();
            s.startServer();
            instance = s;
        } else if (instance.dist != dist) {
            throw new IllegalStateException("The mods are already loaded for " + instance.dist);
        }
        return instance;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = List.of(args).contains("--client") ? startClient() : start();
        PrintStream out = System.out;
        out.println("Loaded mods: " + String.join(", ", s.mods.stream().map(ModContainer::getModId).toList()));
        if (s.client != null) out.println(s.client.summary());
        out.println("Player " + PLAYER_NAME + " is in " + s.level.dimension().identifier()
                + ". Type /command, tick N, test NAME|all, hold ITEM, use, click N, button N, attack [hold N], or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        out.print("> ");
        out.flush();
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.equals("stop")) break;
            if (!line.isEmpty()) {
                for (String reply : s.runLine(line)) out.println(reply);
            }
            out.print("> ");
            out.flush();
        }
        s.stop();
        out.println("Server stopped.");
    }

    private void loadMods() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> found = loader.getResources("META-INF/neoforge.mods.toml");
            Set<String> seen = new LinkedHashSet<>();
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                if (seen.add(url.toString())) loadModFile(loader, url);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (mods.isEmpty()) throw new IllegalStateException("No mod found: no META-INF/neoforge.mods.toml on the class path");
    }

    /** One mod file: its mods.toml, the scan of its classes, and each mod's construction. */
    private void loadModFile(ClassLoader loader, URL tomlUrl) throws IOException {
        String toml;
        try (InputStream s = tomlUrl.openStream()) {
            toml = new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
        ModFileScanData scan = new ModFileScanData();
        scanClasses(tomlUrl, scan);
        IModFileInfo fileInfo = () -> () -> scan;
        for (Map<String, String> mod : readMods(toml)) {
            String modId = mod.get("modId");
            IEventBus modBus = BusBuilder.builder().build();
            IModInfo info = new IModInfo() {
                @Override
                public String getModId() {
                    return modId;
                }

                @Override
                public String getDisplayName() {
                    return mod.getOrDefault("displayName", modId);
                }

                @Override
                public Object getVersion() {
                    return mod.getOrDefault("version", "0");
                }
            };
            ModContainer container = new ModContainer(info, fileInfo, modBus);
            ModList.get().add(container);
            mods.add(container);
            for (ModFileScanData.AnnotationData a : scan.getAnnotations()) {
                if (a.targetType() == ElementType.TYPE && a.annotationType().getDescriptor().equals(MOD_ANNOTATION)
                        && modId.equals(a.annotationData().get("value")) && forDist(a.annotationData().get("dist"), dist)) {
                    construct(loader, a.clazz().getClassName(), container, dist);
                }
            }
        }
    }

    /** Whether an @Mod class is meant for this side (no dist given means both sides). */
    private static boolean forDist(Object dist, Dist side) {
        if (!(dist instanceof List<?> list)) return true;
        // value() turns enum constants into {descriptor, name}, so e[1] is the constant's name:
        // dist = Dist.CLIENT gives "CLIENT", which matches only when side is Dist.CLIENT.
        for (Object d : list) if (d instanceof String[] e && e[1].equals(side.name())) return true;
        return false;
    }

    /** The [[mods]] tables of a mods.toml: the key = "value" lines of each. */
    private static List<Map<String, String>> readMods(String toml) {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> current = null;
        // Only single-line key = value pairs are read, unlike the loader's full TOML parser. A
        // [[mods]] header opens a new table, and any other header, such as [[dependencies.x]],
        // ends it. A quoted value keeps everything between its first and last quote with no
        // unescaping, so displayName = "A \"B\"" yields A \"B\" with the backslashes still in it.
        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                current = line.equals("[[mods]]") ? new HashMap<>() : null;
                if (current != null) out.add(current);
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq < 0 || line.startsWith("#")) continue;
            String value = line.substring(eq + 1).strip();
            if (value.startsWith("\"") && value.lastIndexOf('"') > 0) value = value.substring(1, value.lastIndexOf('"'));
            current.put(line.substring(0, eq).strip(), value);
        }
        return out;
    }

    /** Scans the classes beside the mods.toml (a folder or a jar) for their annotations. */
    private static void scanClasses(URL tomlUrl, ModFileScanData scan) throws IOException {
        URI uri;
        try {
            uri = tomlUrl.toURI();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        if (uri.getScheme().equals("jar")) {
            // If another caller has already opened this jar's file system, the existing one is
            // reused; that one is not closed here.
            try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                scanTree(fs.getPath("/"), scan);
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                scanTree(FileSystems.getFileSystem(uri).getPath("/"), scan);
            }
        } else {
            // For a class-path folder the URL ends in META-INF/neoforge.mods.toml, so two parents
            // up is the class-path root, and every .class file under it is scanned.
            scanTree(Path.of(uri).getParent().getParent(), scan);
        }
    }

    private static void scanTree(Path root, ModFileScanData scan) throws IOException {
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(root)) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path p : classes) scanClass(ClassFile.of().parse(Files.readAllBytes(p)), scan);
    }

    /** Collects a class and the annotations on it and on its methods and fields. */
    private static void scanClass(ClassModel model, ModFileScanData scan) {
        Type type = Type.getObjectType(model.thisClass().asInternalName());
        Set<Type> interfaces = new LinkedHashSet<>();
        for (ClassEntry i : model.interfaces()) interfaces.add(Type.getObjectType(i.asInternalName()));
        Type parent = model.superclass().map(c -> Type.getObjectType(c.asInternalName())).orElse(null);
        scan.getClasses().add(new ModFileScanData.ClassData(type, parent, interfaces));
        collect(model, ElementType.TYPE, type, type.getClassName(), scan);
        for (MethodModel m : model.methods()) {
            collect(m, ElementType.METHOD, type, m.methodName().stringValue() + m.methodType().stringValue(), scan);
        }
        for (FieldModel f : model.fields()) collect(f, ElementType.FIELD, type, f.fieldName().stringValue(), scan);
    }

    private static void collect(AttributedElement element, ElementType target, Type type, String member, ModFileScanData scan) {
        List<Annotation> all = new ArrayList<>();
        element.findAttribute(Attributes.runtimeVisibleAnnotations()).ifPresent(a -> all.addAll(a.annotations()));
        element.findAttribute(Attributes.runtimeInvisibleAnnotations()).ifPresent(a -> all.addAll(a.annotations()));
        for (Annotation a : all) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (AnnotationElement e : a.elements()) values.put(e.name().stringValue(), value(e.value()));
            scan.getAnnotations().add(new ModFileScanData.AnnotationData(Type.getType(a.className().stringValue()), target, type,
                    member, values));
        }
    }

    /** An annotation value: plain values, enums as {descriptor, name}, classes as types, arrays as lists. */
    private static Object value(AnnotationValue v) {
        return switch (v) {
            case AnnotationValue.OfString s -> s.stringValue();
            case AnnotationValue.OfEnum e -> new String[] {e.className().stringValue(), e.constantName().stringValue()};
            case AnnotationValue.OfClass c -> Type.getType(c.className().stringValue());
            case AnnotationValue.OfArray a -> a.values().stream().map(StandInServer::value).toList();
            case AnnotationValue.OfConstant c -> c.resolvedValue();
            case AnnotationValue.OfAnnotation n -> n.annotation().className().stringValue();
        };
    }

    /** Constructs a mod class, handing its constructor the mod bus, the container and the side. */
    private static void construct(ClassLoader loader, String className, ModContainer container, Dist dist) {
        try {
            Class<?> c = Class.forName(className, true, loader);
            for (Constructor<?> ctor : c.getConstructors()) {
                Object[] args = new Object[ctor.getParameterCount()];
                boolean fits = true;
                for (int i = 0; i < args.length; i++) {
                    Class<?> p = ctor.getParameterTypes()[i];
                    // Parameter types must match exactly. The first public constructor whose
                    // parameters are all among these three is used, in the order getConstructors
                    // returns them.
                    if (p == IEventBus.class) args[i] = container.getEventBus();
                    else if (p == ModContainer.class) args[i] = container;
                    else if (p == Dist.class) args[i] = dist;
                    else fits = false;
                }
                if (fits) {
                    ctor.newInstance(args);
                    return;
                }
            }
            throw new IllegalStateException("No constructor of " + className + " takes only IEventBus, ModContainer and Dist");
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod class " + className, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod class " + className, e);
        }
    }

    /** Posts an event to every mod's bus. */
    private void postToMods(Event event) {
        for (ModContainer m : mods) m.getEventBus().post(event);
    }

    /** The registries in the order that registration fires: what others need comes first. */
    private static List<Registry<?>> registrationOrder() {
        List<Registry<?>> order = new ArrayList<>();
        for (ResourceKey<?> k : List.of(Registries.SOUND_EVENT, Registries.FLUID, Registries.MOB_EFFECT, Registries.BLOCK,
                NeoForgeRegistries.Keys.ATTACHMENT_TYPES, Registries.DATA_COMPONENT_TYPE, Registries.ENTITY_TYPE,
                NeoForgeRegistries.Keys.FLUID_TYPES, Registries.ITEM)) {
            order.add(BuiltInRegistries.REGISTRIES.get(k));
        }
        for (Registry<?> r : BuiltInRegistries.REGISTRIES.values()) if (!order.contains(r)) order.add(r);
        return order;
    }

    private void fireRegistration() {
        NeoForgeRegistries.ATTACHMENT_TYPES.key(); // NeoForge's registries join BuiltInRegistries when their class loads
        for (ModContainer m : mods) m.getEventBus().start();
        for (Registry<?> r : registrationOrder()) postToMods(new RegisterEvent(r.key(), r));
        postToMods(new FMLCommonSetupEvent());
        for (String name : LATER_MOD_EVENTS) {
            try {
                postToMods((Event) Class.forName(name).getConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                // That part of the stand-in does not define the event in this form: nothing to fire.
            }
        }
        if (dist.isClient()) {
            client = new StandInClient(this::postToMods);
            client.fireRegistration();
        }
        postToMods(new RegisterPayloadHandlersEvent());
        for (var entry : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            BuildCreativeModeTabContentsEvent e = new BuildCreativeModeTabContentsEvent(entry.getValue(), entry.getKey());
            postToMods(e);
            List<net.minecraft.world.item.ItemStack> shown = new ArrayList<>(entry.getValue().getDisplayItems());
            shown.addAll(e.getEntries());
            creativeTabs.put(entry.getKey(), List.copyOf(shown));
        }
    }

    private void startServer() {
        fireRegistration();
        server = new MinecraftServer();
        for (Registry<?> r : BuiltInRegistries.REGISTRIES.values()) {
            if (r instanceof net.minecraft.core.MappedRegistry<?> m) loadTags(m);
        }
        server.getAdvancements().load(server.getResourceManager());
        ServerLifecycleHooks.handleServerAboutToStart(server);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        // The game's own generator types; the overworld is a plain flat floor (the game's default layers) in place of terrain noise.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, "minecraft:flat", net.minecraft.world.level.levelgen.FlatLevelSource.CODEC);
        level = new ServerLevel(server, Level.OVERWORLD, 0L, new net.minecraft.world.level.dimension.DimensionType(),
                new net.minecraft.world.level.levelgen.FlatLevelSource(net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings.getDefault()));
        server.addLevel(level);
        // The mods' own dimensions: one level for each data/<namespace>/dimension/<name>.json.
        for (var file : server.getResourceManager().jsonFiles("dimension").entrySet()) {
            server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, file.getKey()), 0L, dimensionType(file.getValue()),
                    generator(file.getKey(), file.getValue())));
        }
        RegisterCommandsEvent commands = new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                dist.isClient() ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED, new CommandBuildContext(server.registryAccess()));
        NeoForge.EVENT_BUS.post(commands);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        @SuppressWarnings({"unchecked", "rawtypes"})
        EntityType<ServerPlayer> type = (EntityType) EntityType.PLAYER;
        player = new ServerPlayer(type, level);
        player.setGameProfile(new GameProfile(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME));
        // the player starts at the level's spawn, on the ground
        net.minecraft.core.BlockPos spawn = level.getRespawnData().pos();
        player.setPos(spawn.getX(), spawn.getY(), spawn.getZ());
        level.addFreshEntity(player);
        if (client != null) client.connect(server, player);
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.runAllTasks();
    }

    /** The generator that the file of a dimension describes in its {@code generator}, its biomes those of the registries; one that cannot be read makes no terrain. */
    private net.minecraft.world.level.chunk.ChunkGenerator generator(net.minecraft.resources.Identifier id, com.google.gson.JsonElement dimension) {
        var read = net.minecraft.world.level.chunk.ChunkGenerator.CODEC.parse(
                net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE, server.registryAccess()),
                dimension.getAsJsonObject().get("generator"));
        read.error().ifPresent(e -> System.err.println("Dimension " + id + ": " + e.message()));
        return read.result().orElseGet(net.minecraft.world.level.chunk.ChunkGenerator::new);
    }

    /** The dimension type that the file of a dimension names in its {@code type}: a data pack's own, else a plain one. */
    private net.minecraft.world.level.dimension.DimensionType dimensionType(com.google.gson.JsonElement dimension) {
        var type = net.minecraft.resources.Identifier.parse(dimension.getAsJsonObject().get("type").getAsString());
        var own = server.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE).getValue(type);
        return own != null ? own : new net.minecraft.world.level.dimension.DimensionType();
    }

    /**
     * The data packs' tags of one registry, as the game loads them: each {@code data/<namespace>/tags/<registry>/<path>.json}
     * gives the tag {@code <namespace>:<path>} the ids in its {@code values}, and the members of each {@code #tag} named there.
     */
    private <T> void loadTags(net.minecraft.core.MappedRegistry<T> registry) {
        String folder = "tags/" + registry.key().identifier().getPath();
        Map<net.minecraft.resources.Identifier, List<String>> files = new HashMap<>();
        for (var file : server.getResourceManager().jsonFiles(folder).entrySet()) {
            List<String> values = new ArrayList<>();
            // Every entry is read as a plain string. The game also accepts entries written as
            // objects with an id and a required flag, and honours the file's replace field, which
            // this reader ignores.
            for (var v : file.getValue().getAsJsonObject().getAsJsonArray("values")) values.add(v.getAsString());
            files.put(file.getKey(), values);
        }
        for (net.minecraft.resources.Identifier tag : files.keySet()) {
            registry.bindTag(TagKey.create(registry.key(), tag), tagMembers(registry, tag, files, new java.util.HashSet<>())
                    .toArray(net.minecraft.resources.Identifier[]::new));
        }
    }

    /** The ids that a tag holds: those of its file, the members of the tags it names, or (with no file) the members it has already. */
    private static <T> Set<net.minecraft.resources.Identifier> tagMembers(net.minecraft.core.MappedRegistry<T> registry,
            net.minecraft.resources.Identifier tag, Map<net.minecraft.resources.Identifier, List<String>> files, Set<net.minecraft.resources.Identifier> seen) {
        Set<net.minecraft.resources.Identifier> ids = new LinkedHashSet<>();
        // The seen set is shared by one whole resolution, which stops cycles: if A names #B and B
        // names #A, the second visit to A returns nothing.
        if (!seen.add(tag)) return ids;
        // The game reports a missing required tag reference as an error. Here, a tag with no file
        // instead yields the members the registry already binds to it, which may be none.
        if (!files.containsKey(tag)) {
            TagKey<T> key = TagKey.create(registry.key(), tag);
            registry.listElements().filter(h -> h.is(key)).forEach(h -> ids.add(h.key().identifier()));
            return ids;
        }
        for (String v : files.get(tag)) {
            if (v.startsWith("#")) ids.addAll(tagMembers(registry, net.minecraft.resources.Identifier.parse(v.substring(1)), files, seen));
            else ids.add(net.minecraft.resources.Identifier.parse(v));
        }
        return ids;
    }

    // ----- driving the server (the console, and JUnit tests) -----

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return level;
    }

    public ServerPlayer player() {
        return player;
    }

    public List<ModContainer> mods() {
        return List.copyOf(mods);
    }

    /** The side the mods were loaded for. */
    public Dist dist() {
        return dist;
    }

    /** What the client's registration events received; null when loaded as a dedicated server. */
    public StandInClient client() {
        return client;
    }

    /** The stacks each creative tab showed when it was built. */
    public Map<ResourceKey<CreativeModeTab>, List<net.minecraft.world.item.ItemStack>> creativeTabs() {
        return creativeTabs;
    }

    /** The source of the player's commands: the player, with the permission of the server's owner. */
    public CommandSourceStack playerSource() {
        return player.createCommandSourceStack();
    }

    /**
     * Runs a command as the player (on the client when it is one of the client's own commands); gives the text
     * of the messages the player received meanwhile.
     */
    public List<String> command(String command) {
        return collect(() -> {
            if (client != null && client.isClientCommand(command)) client.clientCommands().performPrefixedCommand(playerSource(), command);
            else server.getCommands().performPrefixedCommand(playerSource(), command);
            server.runAllTasks();
        });
    }

    /** Ticks the server n times (and on a client the client after each); gives the text of the messages the player received meanwhile. */
    public List<String> tick(int n) {
        return collect(() -> {
            for (int i = 0; i < n; i++) {
                server.tickServer(() -> true);
                if (client != null) client.tick();
            }
        });
    }

    /**
     * On a client, the player presses the attack key and holds it down for {@code hold} ticks (0: a click, let go
     * before the next tick), then lets go; the client takes the click on the first of these ticks (at least one).
     * Gives the messages of those ticks.
     */
    public List<String> attack(int hold) {
        if (client == null) throw new IllegalStateException("No client: the attack key is the client's");
        net.minecraft.client.KeyMapping key = net.minecraft.client.Minecraft.getInstance().options.keyAttack;
        key.setDown(true);
        if (hold < 1) key.setDown(false);
        List<String> out = tick(Math.max(1, hold));
        key.setDown(false);
        return out;
    }

    /**
     * Runs the work; gives the player's new chat messages, then its new action bar messages (marked), then, on a
     * client, the screen when it opened, closed or changed meanwhile.
     */
    private List<String> collect(Runnable work) {
        int chat = player.getReceivedMessages().size();
        int bar = player.getOverlayMessages().size();
        List<String> screen = client != null ? client.describeScreen() : null;
        work.run();
        List<String> out = new ArrayList<>();
        List<Component> messages = player.getReceivedMessages();
        for (int i = chat; i < messages.size(); i++) out.add(messages.get(i).getString());
        List<Component> overlay = player.getOverlayMessages();
        for (int i = bar; i < overlay.size(); i++) out.add("[action bar] " + overlay.get(i).getString());
        List<String> shown = client != null ? client.describeScreen() : null;
        if (shown != null && !shown.equals(screen)) out.addAll(shown);
        return out;
    }

    /** The player takes the first stack of the item in its inventory into its main hand: its hotbar slot, else swapped into the hand. */
    private List<String> hold(String item) {
        var inventory = player.getInventory();
        for (int i = 0; i < net.minecraft.world.entity.player.Inventory.INVENTORY_SIZE; i++) {
            var stack = inventory.getItem(i);
            if (stack.isEmpty() || !BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(item)) continue;
            if (net.minecraft.world.entity.player.Inventory.isHotbarSlot(i)) inventory.setSelectedSlot(i);
            else {
                inventory.setItem(i, inventory.getSelectedItem());
                inventory.setItem(inventory.getSelectedSlot(), stack);
            }
            return List.of(PLAYER_NAME + " holds " + stack.getCount() + " " + item + ".");
        }
        return List.of(PLAYER_NAME + " has no " + item + ".");
    }

    /** The player right-clicks with the item in its main hand, in the air, as the game's use of an item. */
    private List<String> use() {
        var stack = player.getMainHandItem();
        String held = stack.isEmpty() ? "an empty hand" : stack.toString();
        var result = new net.minecraft.world.InteractionResult[1];
        List<String> out = new ArrayList<>(collect(() -> {
            result[0] = player.gameMode.useItem(player, player.level(), stack, net.minecraft.world.InteractionHand.MAIN_HAND);
            server.runAllTasks();
        }));
        out.add(0, PLAYER_NAME + " uses " + held + ": " + result(result[0]) + (player.isUsingItem() ? " (using it for "
                + player.getUseItemRemainingTicks() + " ticks)" : ""));
        return out;
    }

    /** The player right-clicks the n-th nearest entity within reach (three blocks) with its main hand. */
    private List<String> click(int n) {
        List<net.minecraft.world.entity.Entity> near = new ArrayList<>(player.level().getEntities(player, player.getBoundingBox().inflate(3.0)));
        near.sort(java.util.Comparator.comparingDouble(player::distanceToSqr));
        if (n < 1 || n > near.size()) return List.of("No entity " + n + " within reach (" + near.size() + " near).");
        var target = near.get(n - 1);
        String held = player.getMainHandItem().isEmpty() ? "an empty hand" : player.getMainHandItem().toString();
        var result = new net.minecraft.world.InteractionResult[1];
        List<String> out = new ArrayList<>(collect(() -> {
            result[0] = player.interactOn(target, net.minecraft.world.InteractionHand.MAIN_HAND, target.position());
            server.runAllTasks();
        }));
        out.add(0, PLAYER_NAME + " clicks " + BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()) + " #" + target.getId()
                + " with " + held + ": " + result(result[0])
                + (target instanceof net.minecraft.world.entity.AgeableMob m && m.isBaby() ? " (a baby)" : "")
                + (target instanceof net.minecraft.world.entity.animal.Animal a && a.isInLove() ? " (in love)" : ""));
        return out;
    }

    private static String result(net.minecraft.world.InteractionResult r) {
        return r instanceof net.minecraft.world.InteractionResult.Success s ? s.kind() : r.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
    }

    /** Runs the game tests by name, or all of them; one line per test. */
    public List<String> test(String name) {
        if (testRunner == null) {
            try {
                Class.forName("net.minecraft.gametest.framework.StandInGameTests"); // sets testRunner as it loads
            } catch (ClassNotFoundException e) {
                // no game test framework on the class path
            }
        }
        if (testRunner == null) return List.of("No game tests are registered.");
        return testRunner.apply(this, name);
    }

    /** One typed line: a command, or a host line. */
    public List<String> runLine(String line) {
        if (line.startsWith("/")) return command(line);
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "tick" -> {
                int n;
                try {
                    n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                } catch (NumberFormatException e) {
                    return List.of("Usage: tick N");
                }
                List<String> out = new ArrayList<>(tick(n));
                out.add("Ticked " + n + " time(s); tick " + server.getTickCount() + ".");
                return out;
            }
            case "test" -> {
                return test(words.length > 1 ? words[1] : "all");
            }
            case "hold" -> {
                return words.length > 1 ? hold(words[1].contains(":") ? words[1] : "minecraft:" + words[1]) : List.of("Usage: hold ITEM");
            }
            case "use" -> {
                return use();
            }
            case "attack" -> {
                if (client == null) return List.of("No client: start with --client to press the attack key.");
                int hold;
                try {
                    hold = words.length == 1 ? 0 : words.length == 3 && words[1].equals("hold") ? Integer.parseInt(words[2]) : -1;
                } catch (NumberFormatException e) {
                    hold = -1;
                }
                if (hold < 0) return List.of("Usage: attack, or attack hold N");
                List<String> out = new ArrayList<>(attack(hold));
                out.add(0, PLAYER_NAME + (hold == 0 ? " clicks the attack key." : " holds the attack key down for " + hold + " tick(s)."));
                out.add("Ticked " + Math.max(1, hold) + " time(s); tick " + server.getTickCount() + ".");
                return out;
            }
            case "click", "button" -> {
                int n;
                try {
                    n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                } catch (NumberFormatException e) {
                    return List.of("Usage: " + words[0] + " N");
                }
                if (words[0].equals("click")) return click(n);
                if (client == null) return List.of("No client: start with --client to press screen buttons.");
                boolean[] pressed = new boolean[1];
                List<String> out = new ArrayList<>(collect(() -> {
                    pressed[0] = client.pressButton(n);
                    server.runAllTasks();
                }));
                out.add(0, pressed[0] ? PLAYER_NAME + " presses button " + n + "." : "No button " + n + " on the screen.");
                return out;
            }
            default -> {
                return List.of("Unknown line. Type /command, tick N, test NAME|all, hold ITEM, use, click N, button N, attack [hold N], or stop.");
            }
        }
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.handleServerStopped(server);
    }
}
