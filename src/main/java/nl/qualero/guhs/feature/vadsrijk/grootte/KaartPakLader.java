package nl.qualero.guhs.feature.vadsrijk.grootte;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import nl.qualero.guhs.Guhs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * De vadsrijk-kaart als één pak in plaats van losse NBT-structuren. Ontbreekt de pak of is hij
 * onleesbaar, dan komen de tegels uit de losse {@code .nbt}-structuren.
 *
 * <p>Een tegel uit de pak wordt weer tot structuur-NBT opgebouwd en via de datafixers naar de
 * huidige versie gebracht, zodat {@link StructureTemplate#load} hem net zo laadt als een los
 * {@code .nbt}-bestand.
 */
public final class KaartPakLader {

    public static final Identifier PAK = Guhs.id("vadsrijk/kaart.gpak");
    private static final Logger LOG = LoggerFactory.getLogger("guhs/kaartpak");

    /** Gedecodeerde tegels per sleutel; een onleesbare tegel wordt als {@code Optional.empty()}
     * onthouden. Leeggemaakt zodra er een andere server is. */
    private static final Map<Long, Optional<StructureTemplate>> CACHE = new ConcurrentHashMap<>();
    /**
     * A weak reference keeps a stopped server collectable; the identity check in pak() resets
     * everything when a different server instance shows up.
     */
    private static WeakReference<MinecraftServer> van = new WeakReference<>(null);
    private static KaartPak.Pak pak;
    private static boolean geenPak;

    private KaartPakLader() {
    }

    /**
     * Synchronized so only one thread rereads the pack on a server switch. CACHE is concurrent
     * because tegel() reads and fills it outside this lock.
     */
    private static synchronized KaartPak.Pak pak(MinecraftServer s) {
        if (van.get() != s) {
            van = new WeakReference<>(s);
            CACHE.clear();
            pak = null;
            geenPak = false;
            // CACHE is cleared before the new pack is read, so templates decoded for the old
            // server are never served for the new one.
            var res = s.getResourceManager().getResource(PAK);
            if (res.isEmpty()) {
                geenPak = true;
                LOG.info("no {}: map tiles come from the .nbt structures", PAK);
            } else {
                long t0 = System.nanoTime();
                try (InputStream in = res.get().open()) {
                    pak = KaartPak.leesPak(in);
                    LOG.info("map pack: {} tiles, {} unique, {} states ({} ms)", pak.tegels.size(),
                            pak.blobs.size(), pak.staten.size(), (System.nanoTime() - t0) / 1_000_000);
                } catch (IOException e) {
                    // After a failed read, van already points at this server, so the pack is not
                    // retried until a different server appears.
                    LOG.error("map pack {} unreadable: falling back to the .nbt tiles", PAK, e);
                    pak = null;
                    geenPak = true;
                }
            }
        }
        return geenPak ? null : pak;
    }

    /**
     * Een tegel uit de pak.
     *
     * @return {@code null} als er geen pak is (dan geldt de {@code .nbt}), {@code Optional.empty()}
     *     als de pak de tegel niet heeft of hij onleesbaar is.
     */
    public static Optional<StructureTemplate> tegel(MinecraftServer s, int tx, int tz) {
        KaartPak.Pak p = pak(s);
        if (p == null) {
            // Null, unlike Optional.empty(), tells the caller to use the .nbt tiles.
            return null;
        }
        long sleutel = KaartPak.Pak.sleutel(tx, tz);
        Integer blob = p.tegels.get(sleutel);
        if (blob == null) {
            return Optional.empty();
        }
        // Failures are cached as Optional.empty() as well. An unreadable tile is therefore decoded
        // and logged once, until vergeet() removes it.
        return CACHE.computeIfAbsent(sleutel, k -> {
            try {
                return Optional.of(bouw(s, p, blob));
            } catch (Exception e) {
                LOG.error("map tile {},{} unreadable", tx, tz, e);
                return Optional.empty();
            }
        });
    }

    /** {@code true/false} als er een pak is, {@code null} als er geen is (dan geldt de {@code .nbt}). */
    public static Boolean heeft(MinecraftServer s, int tx, int tz) {
        KaartPak.Pak p = pak(s);
        return p == null ? null : p.tegels.containsKey(KaartPak.Pak.sleutel(tx, tz));
    }

    public static Set<Long> sleutels(MinecraftServer s) {
        KaartPak.Pak p = pak(s);
        // Set.copyOf gives an unmodifiable snapshot, not a live view of the pack's key set.
        return p == null ? Set.of() : Set.copyOf(p.tegels.keySet());
    }

    public static int uniek(MinecraftServer s) {
        KaartPak.Pak p = pak(s);
        return p == null ? 0 : p.blobs.size();
    }

    /** Haalt een tegel uit de cache, zodat hij de volgende keer opnieuw gedecodeerd wordt. */
    public static void vergeet(int tx, int tz) {
        CACHE.remove(KaartPak.Pak.sleutel(tx, tz));
    }

    /**
     * De tegel als structuur-compound. Een tegel met ruwe bytes wordt als gecomprimeerde NBT
     * gelezen, de rest wordt uit palet, rooster, block-entity-data en entiteiten opgebouwd.
     */
    public static CompoundTag alsNbt(KaartPak.Tegel t) throws IOException {
        if (t.raw != null) {
            // Raw tiles are gzip-compressed NBT and are read without a size limit.
            return NbtIo.readCompressed(new ByteArrayInputStream(t.raw), NbtAccounter.unlimitedHeap());
        }
        CompoundTag tag = new CompoundTag();
        // Without DataVersion, template() treats the tile as version 500.
        if (t.heeftVersie) {
            tag.putInt("DataVersion", t.versie);
        }
        tag.put("size", ints(t.sx, t.sy, t.sz));
        ListTag pal = new ListTag(t.palet.size());
        for (byte[] b : t.palet) {
            pal.add(compound(b));
        }
        tag.put("palette", pal);
        ListTag blokken = new ListTag();
        int[] r = t.rooster;
        // The grid runs x fastest, then z, then y: i = (y * sz + z) * sx + x. With sx=4 and sz=3,
        // laag=12, and i=29 gives y=2, rest=5, z=1, x=1.
        int laag = t.sx * t.sz;
        for (int i = 0; i < r.length; i++) {
            if (r[i] == 0) {
                continue; // 0 is een lege plek zonder blok
            }
            int y = i / laag;
            int rest = i - y * laag;
            int z = rest / t.sx;
            int x = rest - z * t.sx;
            CompoundTag b = new CompoundTag();
            b.put("pos", ints(x, y, z));
            // Grid values are palette index + 1, so the value 1 maps to palette entry 0.
            b.putInt("state", r[i] - 1);
            // Block-entity data is keyed by the same grid index, not by position.
            byte[] be = t.be.get(i);
            if (be != null) {
                b.put("nbt", compound(be));
            }
            blokken.add(b);
        }
        tag.put("blocks", blokken);
        if (t.entiteiten != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(t.entiteiten.length + 16);
            DataOutputStream out = new DataOutputStream(bo);
            // The stored entity bytes are a bare list payload. Adding a list type byte, the name
            // "entities" and a closing TAG_END makes them the body of a compound that compound()
            // can parse. The 16 extra bytes cover this header.
            out.writeByte(Tag.TAG_LIST);
            out.writeUTF("entities");
            out.write(t.entiteiten);
            out.writeByte(Tag.TAG_END);
            CompoundTag e = compound(bo.toByteArray());
            tag.put("entities", e.get("entities"));
        }
        return tag;
    }

    private static StructureTemplate bouw(MinecraftServer s, KaartPak.Pak p, int blob)
            throws IOException {
        return template(s, KaartPak.decodeer(p, blob));
    }

    /** Van een {@link KaartPak.Tegel} naar een {@link StructureTemplate}, geladen en naar de huidige DataVersion gebracht. */
    static StructureTemplate template(MinecraftServer s, KaartPak.Tegel t) throws IOException {
        CompoundTag tag = alsNbt(t);
        HolderGetter<Block> blokken =
                s.registryAccess().lookupOrThrow(Registries.BLOCK)
                        .filterFeatures(s.getWorldData().enabledFeatures());
        StructureTemplate st = new StructureTemplate();
        int versie = NbtUtils.getDataVersion(tag, 500);
        // The tag is datafixed before load, so tiles saved under an older DataVersion load against
        // today's block states.
        st.load(blokken, DataFixTypes.STRUCTURE.updateToCurrentVersion(
                s.getFixerUpper(), tag, versie));
        return st;
    }

    private static ListTag ints(int x, int y, int z) {
        ListTag list = new ListTag(3);
        list.add(IntTag.valueOf(x));
        list.add(IntTag.valueOf(y));
        list.add(IntTag.valueOf(z));
        return list;
    }

    private static CompoundTag compound(byte[] payload) throws IOException {
        // compound-typebyte en een lege naam (twee nulbytes) voor de velden van de payload
        byte[] bytes = new byte[payload.length + 3];
        bytes[0] = Tag.TAG_COMPOUND;
        System.arraycopy(payload, 0, bytes, 3, payload.length);
        return NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }
}
