// Stand-in for Minecraft's ResourceManager: only the members that the mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * The files of the loaded packs: here the mod's own resources on the class path, under
 * {@code data/} (the server's packs) or {@code assets/} (the client's).
 */
public class ResourceManager {
    private final String root;

    /** The server's data packs. */
    public ResourceManager() {
        this("data");
    }

    public ResourceManager(String root) {
        this.root = root;
    }

    private static ClassLoader loader() {
        ClassLoader l = Thread.currentThread().getContextClassLoader();
        return l != null ? l : ResourceManager.class.getClassLoader();
    }

    public Optional<Resource> getResource(Identifier id) {
        String pad = root + "/" + id.getNamespace() + "/" + id.getPath();
        URL url = loader().getResource(pad);
        if (url == null) return Optional.empty();
        // The pack id is always mod_resources here, not the id of a real pack.
        return Optional.of(new Resource("mod_resources", url::openStream));
    }

    /**
     * The ids of the JSON files under {@code <root>/<namespace>/<folder>/}, without the folder and the
     * extension: the ids of the data-pack entries that they define.
     */
    public java.util.List<Identifier> jsonIds(String folder) {
        // jsonIds and jsonFiles have no match in Minecraft's ResourceManager; only this stub has
        // them.
        java.util.List<Identifier> uit = new java.util.ArrayList<>();
        for (Identifier file : listResources(folder, id -> id.getPath().endsWith(".json")).keySet()) uit.add(entryId(folder, file));
        return uit;
    }

    /** The JSON files under {@code <root>/<namespace>/<folder>/}, read, by the id of the entry that each defines (as {@link #jsonIds}). */
    public Map<Identifier, com.google.gson.JsonElement> jsonFiles(String folder) {
        Map<Identifier, com.google.gson.JsonElement> uit = new java.util.LinkedHashMap<>();
        for (Map.Entry<Identifier, Resource> file : listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            try (java.io.Reader reader = file.getValue().openAsReader()) {
                uit.put(entryId(folder, file.getKey()), com.google.gson.JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException("Cannot read " + file.getKey(), e);
            }
        }
        return uit;
    }

    /** The id of the entry that a file under the folder defines: its path without the folder and the extension. */
    private static Identifier entryId(String folder, Identifier file) {
        String pad = file.getPath();
        return Identifier.fromNamespaceAndPath(file.getNamespace(), pad.substring(folder.length() + 1, pad.length() - ".json".length()));
    }

    /** Every file under {@code <root>/<namespace>/<path>/} whose id passes the filter, by id. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> uit = new TreeMap<>(java.util.Comparator.comparing(Identifier::toString));
        try {
            Enumeration<URL> roots = loader().getResources(root);
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                Path basis;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    basis = fs.getPath(root);
                } else {
                    basis = Path.of(uri);
                }
                try (Stream<Path> namespaces = Files.list(basis)) {
                    for (Path ns : (Iterable<Path>) namespaces::iterator) {
                        Path dir = ns.resolve(path);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path f : (Iterable<Path>) files::iterator) {
                                if (!Files.isRegularFile(f)) continue;
                                String rel = ns.relativize(f).toString().replace('\\', '/');
                                Identifier id = Identifier.tryParse(ns.getFileName().toString().replace("/", "") + ":" + rel);
                                if (id != null && filter.test(id)) uit.put(id, new Resource("mod_resources", () -> Files.newInputStream(f)));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            // A pack that cannot be read lists nothing.
        }
        return uit;
    }
}
