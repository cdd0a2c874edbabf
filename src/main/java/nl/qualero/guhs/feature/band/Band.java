/*
 * Static helpers for a player's band of guhs: a stable id per entity kept in persistent data,
 * ownership checks, a day count, a snapshot of a guh's looks, joy timing, and the write that
 * mirrors a live guh into BandData. bijwerken is the bridge from the world to the saved band. It
 * resolves the owner and the stable id, then refreshes the record's kind, name and looks, and its
 * place when that is still unknown. Joy is stored only in the entity's persistent data as an end
 * game time, so it survives saves but is not part of BandData.
 */
package nl.qualero.guhs.feature.band;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.taal.Tekst;

/**
 * De band tussen een speler en zijn guhs: wie erbij hoort, hun vaste id, hun uiterlijk, hun
 * hartjes en of ze blij zijn.
 */
public final class Band {

    /** Het vaste id van een lid van de band, dat meegaat als het een item wordt en weer terug. */
    static final String ID = "guhs_band_id";

    /** Tot welke speltijd een guh blij is. */
    static final String BLIJ_TOT = "guhs_blij_tot";

    private Band() {}

    /** Het vaste id van dit wezen: eenmaal gezet blijft het, ook als het wezen een nieuwe UUID krijgt. */
    public static UUID id(Entity e) {
        // Persistent data is saved with the entity, so the stored id outlives UUID changes.
        CompoundTag d = e.getPersistentData();
        UUID id = d.read(ID, UUIDUtil.CODEC).orElse(null);
        // On the first call the current UUID is copied in; later calls return that value even if
        // getUUID has changed since.
        if (id == null) {
            id = e.getUUID();
            d.store(ID, UUIDUtil.CODEC, id);
        }
        return id;
    }

    /** De eigenaar van dit wezen, of null als het van niemand is. */
    @Nullable
    public static UUID eigenaar(@Nullable Entity e) {
        // Only an OwnableEntity has an owner; any other entity, or null, gives null, and callers
        // read that as not in a band.
        return e instanceof OwnableEntity o ? o.getOwnerUUID() : null;
    }

    /** Hoort deze guh bij de band van een speler? Alleen een tamme guh met een eigenaar. */
    public static boolean isBandGuh(GuhEntity g) {
        return g.isTame() && g.getOwnerUUID() != null;
    }

    /** Het nummer van de dag in de wereld (de bovenwereld telt). */
    public static long dag(MinecraftServer s) {
        // Day time divided by 24000 ticks per day: for example, 50000 gives day 2. The overworld
        // is used so every dimension shares one count.
        return s.overworld().getDayTime() / 24000L;
    }

    /** Het uiterlijk van een guh: kleur, aard, kleren per plek, haar, maat, baby en zijn naam. */
    public static CompoundTag looks(GuhEntity guh) {
        CompoundTag looks = uiterlijk(guh);
        // The name is added on top of uiterlijk; callers that must not carry the name use
        // uiterlijk instead.
        if (guh.hasCustomName()) Tekst.put(looks, "Naam", guh.getCustomName());
        return looks;
    }

    /** Het uiterlijk van een guh zonder zijn naam: kleur, aard, kleren per plek, haar, maat, baby. */
    public static CompoundTag uiterlijk(GuhEntity guh) {
        CompoundTag looks = new CompoundTag();
        looks.putString("Variant", guh.getVariant().id());
        if (guh.getPersonality() != null) looks.putString("Personality", guh.getPersonality().id());
        CompoundTag kleren = new CompoundTag();
        // Only filled slots are written; an empty slot has no key under Clothes.
        for (GuhClothes.Slot slot : GuhClothes.Slot.values()) {
            GuhClothes c = guh.getClothes(slot);
            if (c != null) kleren.putString(slot.name(), c.id());
        }
        looks.put("Clothes", kleren);
        looks.putInt("Haar", guh.getHaarkleur());
        looks.putFloat("Scale", guh.getGuhScale());
        looks.putBoolean("Baby", guh.isBaby());
        return looks;
    }

    /** Schrijft een bandguh (opnieuw) in de band van zijn eigenaar: naam, uiterlijk en plek. */
    public static void bijwerken(GuhEntity g) {
        // Untamed or ownerless guhs and client-side copies are skipped, so only the server writes
        // band data.
        if (!isBandGuh(g) || !(g.level() instanceof ServerLevel level)) return;
        MinecraftServer s = level.getServer();
        BandData data = BandData.get(s);
        // rec also removes this id from any other owner's band, so updating after a change of
        // owner moves the record.
        BandData.Rec r = data.rec(g.getOwnerUUID(), id(g));
        r.guh = true;
        r.soort = BuiltInRegistries.ENTITY_TYPE.getKey(g.getType()).getPath();
        // An empty component, not null, stands for no name.
        r.naam = g.hasCustomName() ? g.getCustomName() : net.minecraft.network.chat.Component.empty();
        r.looks = looks(g);
        r.dood = false;
        // The join day is set only once; later updates keep the first day.
        if (r.sindsDag < 0) r.sindsDag = dag(s);
        // A known place is left alone. Only ONBEKEND or IN_DE_WOLKJES is replaced by the guh's
        // live position, so a record marked IN_DE_WOLKJES goes back to WERELD on the next update.
        if (r.plek.soort() == PlekSoort.ONBEKEND || r.plek.soort() == PlekSoort.IN_DE_WOLKJES)
            r.plek = new Plek(PlekSoort.WERELD, level.dimension(), g.blockPosition(),
                    net.minecraft.network.chat.Component.empty(), level.getGameTime());
        data.setDirty();
    }

    /** De hartjes van guh {@code id} bij deze eigenaar. */
    public static int hartjes(MinecraftServer s, UUID eigenaar, UUID id) {
        // An unknown owner or id counts as zero hearts.
        BandData.Rec r = BandData.get(s).vind(eigenaar, id);
        return r == null ? 0 : r.hartjes;
    }

    /** Maakt de guh blij voor minstens {@code ticks} tikken. */
    public static void maakBlij(GuhEntity guh, int ticks) {
        CompoundTag d = guh.getPersistentData();
        // Ticks are added to the level's game time: at time 1000 with 1200 ticks, the guh is happy
        // until 2200.
        long tot = guh.level().getGameTime() + ticks;
        // A shorter joy never cuts a longer one short.
        if (tot > d.getLongOr(BLIJ_TOT, 0L)) d.putLong(BLIJ_TOT, tot);
    }

    /** Is de guh nu blij? */
    public static boolean isBlij(GuhEntity guh) {
        // The guh is happy strictly before the stored end time; a guh that never had the key reads
        // 0 and is not happy.
        return guh.level().getGameTime() < guh.getPersistentData().getLongOr(BLIJ_TOT, 0L);
    }

    /** Hoe snel deze guh zijn klusjes doet: de Mammoet-guh twee keer zo snel. */
    public static float klusSnelheid(GuhEntity guh) {
        return guh.getVariant() == GuhVariant.MAMMOETGUH ? 2f : 1f;
    }

    /** Het geladen wezen met dit band-id, in welke dimensie ook; null als het niet geladen is. */
    @Nullable
    public static Entity zoekGeladen(MinecraftServer s, UUID id) {
        // Walks every loaded entity in every level, so the cost grows with the number of loaded
        // entities.
        for (ServerLevel level : s.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                // Null or already removed entries are skipped.
                if (e == null || e.isRemoved()) continue;
                // Entities without a stored band id are matched on their UUID, the same value
                // Band.id would store for them.
                UUID bandId = e.getPersistentData().read(ID, UUIDUtil.CODEC).orElse(e.getUUID());
                if (id.equals(bandId)) return e;
            }
        }
        return null;
    }
}
