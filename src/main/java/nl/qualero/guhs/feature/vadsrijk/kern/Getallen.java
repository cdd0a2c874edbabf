package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.feature.vadsrijk.kern.beleving.Getalstijl;
import nl.qualero.guhs.storage.Nbt;

/**
 * Wereld-tekst via {@link Display.TextDisplay}: zwevende getallen en woorden, en blijvende holograms.
 */
public final class Getallen {

    /** Merker op alle displays die hier gemaakt worden. */
    public static final String TAG = "guhs_vr_getal";

    /**
     * Only tekst() fills this list. Holograms never enter it, so tick() never removes them.
     */
    private static final List<Display.TextDisplay> ACTIEF = new ArrayList<>();
    /** Levensduur in ticks van een zwevende tekst. */
    private static final int LEVEN = 18;

    private Getallen() {
    }

    /** Toont een schade-/helingsgetal; de stijl woont in {@link Getalstijl}. */
    public static void toon(ServerLevel sl, Entity doel, double n, boolean krit, Element el, double factor) {
        Getalstijl.toon(sl, doel, n, krit, el, factor);
    }

    /** Een zwevende tekst die via {@link #tick} opstijgt en na {@link #LEVEN} ticks verdwijnt. */
    @Nullable
    public static Display.TextDisplay tekst(ServerLevel sl, double x, double y, double z, Component t, float schaal) {
        // Background 0 is fully transparent, unlike the hologram background.
        Display.TextDisplay d = maak(sl, t, schaal, 0);
        if (d == null) return null;
        // The display is positioned before it is added, so it appears at the target point.
        d.snapTo(x, y, z, 0, 0);
        d.addTag(TAG);
        sl.addFreshEntity(d);
        ACTIEF.add(d);
        return d;
    }

    /**
     * Een blijvend hologram met extra merken, met halfdoorzichtige achtergrond. Wordt niet door {@link #tick}
     * opgeruimd. Null als het display niet gemaakt of niet toegevoegd kon worden.
     */
    @Nullable
    public static Display.TextDisplay hologram(ServerLevel sl, double x, double y, double z, Component t,
                                               String... merken) {
        // 0x60000000 is ARGB: black with alpha 0x60, so roughly 38% opaque.
        Display.TextDisplay d = maak(sl, t, 1.0F, 0x60000000);
        if (d == null) return null;
        d.snapTo(x, y, z, 0, 0);
        d.addTag(TAG);
        for (String m : merken) d.addTag(m);
        // If the level refuses the entity, it is discarded so no loose instance is left behind.
        if (!sl.addFreshEntity(d)) {
            d.discard();
            return null;
        }
        return d;
    }

    /** Of een entiteit nog in dit level hangt en via zijn id vindbaar is. */
    public static boolean inLevel(ServerLevel sl, @Nullable Entity e) {
        // The id lookup must return this exact instance, which rejects a stale reference sharing a
        // UUID or an entity in another level.
        return e != null && !e.isRemoved() && e.level() == sl && sl.getEntity(e.getUUID()) == e;
    }

    /**
     * Vind (of bouw) het hologram met {@code merk} rond {@code x,y,z} en houd het actueel: dubbelen worden
     * opgeruimd, het behouden exemplaar wordt zo nodig verplaatst en krijgt de meegegeven tekst.
     */
    @Nullable
    public static Display.TextDisplay houdHologram(ServerLevel sl, @Nullable Display.TextDisplay huidig,
                                                   String merk, double x, double y, double z, Component t) {
        Display.TextDisplay d = inLevel(sl, huidig) ? huidig : null;
        // The search box extends 2 blocks in every direction from the point, a 4x4x4 cube.
        for (Display.TextDisplay o : sl.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(x, y, z, x, y, z).inflate(2.0),
                e -> !e.isRemoved() && e.entityTags().contains(merk))) {
            // The first match is kept, so at most one display with this tag stays near the point.
            if (d == null) d = o;
            else if (o != d) o.discard(); // dubbel
        }
        // A new hologram carries merk, so the next call finds it through the search.
        if (d == null) return hologram(sl, x, y, z, t, merk);
        // 1.0E-4 is a squared distance, so the display only moves when it is more than 0.01 block
        // off.
        if (d.distanceToSqr(x, y, z) > 1.0E-4) d.teleportTo(x, y, z);
        zetTekst(d, t);
        return d;
    }

    /** Zet uitsluitend de tekst op een bestaand display (de rest — transformatie, billboard — blijft staan). */
    public static void zetTekst(Display.TextDisplay d, Component t) {
        // Alleen terugschrijven als de tekst in NBT-vorm veranderd is.
        CompoundTag tag = Nbt.saveWithoutId(d);
        // getOrThrow throws when the component cannot be encoded.
        Tag nieuw = ComponentSerialization.CODEC.encodeStart(d.registryAccess()
                .createSerializationContext(NbtOps.INSTANCE), t).getOrThrow();
        if (nieuw.equals(tag.get("text"))) return;
        tag.put("text", nieuw);
        // The whole saved tag is loaded back, so every other field returns with its saved value.
        Nbt.load(d, tag);
    }

    @Nullable
    private static Display.TextDisplay maak(ServerLevel sl, Component t, float schaal, int achtergrond) {
        // create can return null; callers then get null too.
        Display.TextDisplay d = EntityType.TEXT_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
        if (d == null) return null;
        CompoundTag tag = new CompoundTag();
        tag.put("text", ComponentSerialization.CODEC.encodeStart(sl.registryAccess()
                .createSerializationContext(NbtOps.INSTANCE), t).getOrThrow());
        tag.putString("billboard", "center"); // altijd naar de speler gedraaid — leesbaar van elke hoek
        tag.putInt("background", achtergrond); // ARGB — 0 = doorzichtig
        tag.putBoolean("shadow", true);
        // The client interpolates teleports over 2 ticks, which smooths the per-tick rise from
        // tick().
        tag.putInt("teleport_duration", 2);
        CompoundTag tr = new CompoundTag(); // geen verschuiving of rotatie, alleen schaal
        tr.put("translation", floats(0, 0, 0));
        // The quaternion (0, 0, 0, 1) is the identity rotation.
        tr.put("left_rotation", floats(0, 0, 0, 1));
        tr.put("scale", floats(schaal, schaal, schaal));
        tr.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", tr);
        Nbt.load(d, tag);
        return d;
    }

    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.valueOf(f));
        return l;
    }

    /** Laat zwevende teksten opstijgen en ruimt ze na {@link #LEVEN} ticks op. */
    public static void tick() {
        Iterator<Display.TextDisplay> it = ACTIEF.iterator();
        while (it.hasNext()) {
            Display.TextDisplay d = it.next();
            // An entity removed elsewhere is only dropped from the list here.
            if (d.isRemoved()) { it.remove(); continue; }
            // The test is strict: a text lives through tick 18 and rises about 18 × 0.06 = 1.08
            // blocks.
            if (d.tickCount > LEVEN) { d.discard(); it.remove(); continue; }
            d.teleportTo(d.getX(), d.getY() + 0.06, d.getZ()); // langzaam omhoog
        }
    }
}
