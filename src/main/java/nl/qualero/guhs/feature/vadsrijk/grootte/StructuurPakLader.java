package nl.qualero.guhs.feature.vadsrijk.grootte;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import nl.qualero.guhs.Guhs;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * De losse {@code guhs}-structuren uit één {@code .gpak}, in hetzelfde formaat als de
 * vadsrijk-kaart ({@link KaartPakLader}). Een los {@code structure/<pad>.nbt}-bestand heeft
 * voorrang op de pak.
 */
public final class StructuurPakLader {

    public static final Identifier PAK = Guhs.id("structuren.gpak");
    private static final Logger LOG = LoggerFactory.getLogger("guhs/kaartpak");

    /**
     * Keyed on the ResourceManager rather than the server, so a resource reload with a new manager
     * rereads the pack.
     */
    private static WeakReference<ResourceManager> van = new WeakReference<>(null);
    @Nullable
    private static KaartPak.Pak pak;

    private StructuurPakLader() {
    }

    /** Leest de pak opnieuw zodra er een andere ResourceManager is. */
    @Nullable
    private static synchronized KaartPak.Pak pak(ResourceManager rm) {
        if (van.get() != rm) {
            van = new WeakReference<>(rm);
            // There is no separate "no pack" flag here. A missing or unreadable pack simply leaves
            // pak null, and this is not retried until the manager changes.
            pak = null;
            var res = rm.getResource(PAK);
            if (res.isPresent()) {
                try (InputStream in = res.get().open()) {
                    pak = KaartPak.leesPak(in);
                    LOG.info("structure pack: {} structures ({} unique)", pak.namen.size(), pak.blobs.size());
                } catch (IOException e) {
                    LOG.error("structure pack {} unreadable", PAK, e);
                }
            }
        }
        return pak;
    }

    /**
     * De structuur voor {@code id} uit de pak.
     *
     * @return {@code null} als het geen {@code guhs}-id is, een los bestand voorrang heeft, de pak
     *     de naam niet kent of er geen server is; {@code Optional.empty()} als het record in de pak
     *     onleesbaar is.
     */
    @Nullable
    public static Optional<StructureTemplate> laad(ResourceManager rm, Identifier id) {
        // Only guhs ids are served from the pack; null sends every other namespace to the normal
        // loader.
        if (!id.getNamespace().equals("guhs")) {
            return null;
        }
        // een los .nbt-bestand heeft voorrang op de pak
        if (rm.getResource(id.withPath("structure/" + id.getPath() + ".nbt")).isPresent()) {
            return null;
        }
        KaartPak.Pak p = pak(rm);
        Integer blob = p == null ? null : p.namen.get(id.getPath());
        if (blob == null) {
            return null;
        }
        // Registries and the datafixer come from the server; without one the caller falls back by
        // getting null.
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) {
            return null;
        }
        try {
            // Records are not cached here; every call decodes again.
            return Optional.of(KaartPakLader.template(s, KaartPak.decodeer(p, blob)));
        } catch (Exception e) {
            LOG.error("structure {} unreadable in the pack", id, e);
            return Optional.empty();
        }
    }

    /** Alle structuur-ids uit de pak. */
    public static Stream<Identifier> lijst(ResourceManager rm) {
        KaartPak.Pak p = pak(rm);
        return p == null ? Stream.empty()
                : p.namen.keySet().stream().map(Guhs::id);
    }

    /**
     * De structuur op {@code pad} uit de pak, tot een {@link StructureTemplate} geladen en op de
     * actuele {@code DataVersion} gebracht.
     *
     * @return {@link Optional#empty()} als de pak dit pad niet heeft.
     * @throws IOException als het record niet te lezen is.
     */
    public static Optional<StructureTemplate>
            uitPak(MinecraftServer s, String pad) throws IOException {
        KaartPak.Pak p = pak(s.getResourceManager());
        Integer blob = p == null ? null : p.namen.get(pad);
        // Unlike laad(), this skips the loose-file precedence, and decode errors propagate as
        // IOException.
        return blob == null ? Optional.empty()
                : Optional.of(KaartPakLader.template(s, KaartPak.decodeer(p, blob)));
    }

    /** Alle paden in de pak. */
    public static Set<String> namen(MinecraftServer s) {
        KaartPak.Pak p = pak(s.getResourceManager());
        return p == null ? Set.of() : Set.copyOf(p.namen.keySet());
    }
}
