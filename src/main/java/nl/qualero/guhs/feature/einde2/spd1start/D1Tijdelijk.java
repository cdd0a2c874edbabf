/*
 * Builds short-lived display and click entities for a single player. The factories item, blok and
 * tekst turn their arguments into an NBT compound based on basis, and knop writes its own, then
 * load it into a freshly created entity at the given spot. They return null if the entity type
 * cannot be created, so callers check before passing the entity to zet. zet marks the entity with
 * TAG, limits who sees it, and adds it to the level. opJoin drops marked entities when they come
 * back from a saved chunk, so they never outlive a reload. weg discards them.
 */
package nl.qualero.guhs.feature.einde2.spd1start;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.storage.Nbt;

/**
 * Tijdelijke entiteiten: displays en knopjes. Ze krijgen {@link #TAG}, zijn alleen zichtbaar voor
 * één speler en worden bij het laden van schijf niet teruggezet.
 */
final class D1Tijdelijk {

    /**
     * Stored in the entity's own tag set, so it is saved with the entity, and is() can still find
     * it after a load.
     */
    static final String TAG = "guhs_einde2_sp_d1_start_tijdelijk";

    private D1Tijdelijk() {}

    static boolean is(Entity e) {
        return e.entityTags().contains(TAG);
    }

    static void opJoin(EntityJoinLevelEvent event) {
        // Only entities restored from disk are cancelled; a freshly added marked entity still
        // joins normally.
        if (event.loadedFromDisk() && is(event.getEntity())) event.setCanceled(true);
    }

    static <T extends Entity> T zet(ServerLevel level, T e, ServerPlayer voor) {
        // The tag must be set before addFreshEntity so the entity already carries it when it is
        // saved later.
        e.addTag(TAG);
        Zicht.alleenVoor(e, voor.getUUID());
        level.addFreshEntity(e);
        return e;
    }

    static void weg(@Nullable Entity e) {
        // Null and already removed entities are skipped, so weg may be called more than once on
        // the same reference.
        if (e != null && !e.isRemoved()) e.discard();
    }

    /** Een item-display; {@code plat} kantelt het item 90° zodat het plat ligt. */
    static @Nullable Display.ItemDisplay item(ServerLevel level, Vec3 plek, String itemId,
                                              float schaal, boolean plat, String billboard) {
        Display.ItemDisplay d = EntityType.ITEM_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
        if (d == null) return null;

        // Quaternions are x, y, z, w: 0.70710677 in x and w is a 90° turn about the x axis, and
        // {0, 0, 0, 1} leaves the item unrotated.
        CompoundTag tag = basis(schaal, plat ? new float[]{0.70710677f, 0f, 0f, 0.70710677f} : new float[]{0, 0, 0, 1}, 0, 0, 0, billboard);

        CompoundTag item = new CompoundTag();
        item.putString("id", itemId);
        item.putInt("count", 1);
        tag.put("item", item);
        tag.putString("item_display", "fixed");

        Nbt.load(d, tag);
        // Yaw and pitch stay 0; how the display faces comes only from the transformation and
        // billboard values.
        d.snapTo(plek.x, plek.y, plek.z, 0.0f, 0.0f);
        return d;
    }

    /** Een block-display, horizontaal gecentreerd op de plek. */
    static @Nullable Display.BlockDisplay blok(ServerLevel level, Vec3 plek, String blockId,
                                               @Nullable CompoundTag props, float schaal) {
        Display.BlockDisplay d = EntityType.BLOCK_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
        if (d == null) return null;

        // The block model spans 0 to 1 and is scaled to 0 to schaal, so shifting x and z by half
        // centres it: with schaal 2 it covers -1 to 1 around plek.
        CompoundTag tag = basis(schaal, new float[]{0, 0, 0, 1}, -schaal / 2, 0, -schaal / 2, "fixed");

        CompoundTag state = new CompoundTag();
        state.putString("Name", blockId);
        // Properties are written only when props is given.
        if (props != null) state.put("Properties", props);
        tag.put("block_state", state);

        Nbt.load(d, tag);
        d.snapTo(plek.x, plek.y, plek.z, 0.0f, 0.0f);
        return d;
    }

    /** Een text-display met achtergrondkleur en regelbreedte. */
    static @Nullable Display.TextDisplay tekst(ServerLevel level, Vec3 plek, Component tekst,
                                               float schaal, int achtergrond, int breedte) {
        Display.TextDisplay d = EntityType.TEXT_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
        if (d == null) return null;

        CompoundTag tag = basis(schaal, new float[]{0, 0, 0, 1}, 0, 0, 0, "center");

        // The component is encoded with the level's registries; getOrThrow throws if encoding
        // fails instead of leaving the text out.
        tag.put("text", ComponentSerialization.CODEC.encodeStart(
                level.registryAccess().createSerializationContext(NbtOps.INSTANCE), tekst).getOrThrow());
        tag.putInt("background", achtergrond);
        tag.putInt("line_width", breedte);

        Nbt.load(d, tag);
        d.snapTo(plek.x, plek.y, plek.z, 0.0f, 0.0f);
        return d;
    }

    /** Een interaction-hitbox die op kliks reageert. */
    static @Nullable Interaction knop(ServerLevel level, Vec3 plek, float breed, float hoog) {
        Interaction i = EntityType.INTERACTION.create(level, EntitySpawnReason.TRIGGERED);
        if (i == null) return null;

        CompoundTag tag = new CompoundTag();
        tag.putFloat("width", breed);
        tag.putFloat("height", hoog);
        tag.putBoolean("response", true);

        Nbt.load(i, tag);
        i.snapTo(plek.x, plek.y, plek.z, 0.0f, 0.0f);
        return i;
    }

    /**
     * Shared display NBT: translation, left rotation draai, uniform scale and identity right
     * rotation, plus a 3-tick teleport interpolation and a view range of 1.5.
     */
    private static CompoundTag basis(float schaal, float[] draai,
                                     float tx, float ty, float tz, String billboard) {
        CompoundTag tag = new CompoundTag();
        CompoundTag t = new CompoundTag();
        t.put("translation", floats(tx, ty, tz));
        t.put("left_rotation", floats(draai));
        t.put("scale", floats(schaal, schaal, schaal));
        t.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", t);
        tag.putString("billboard", billboard);
        tag.putInt("teleport_duration", 3);
        tag.putFloat("view_range", 1.5f);
        return tag;
    }

    /**
     * Wraps each value as a FloatTag, in the order given.
     */
    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }
}
