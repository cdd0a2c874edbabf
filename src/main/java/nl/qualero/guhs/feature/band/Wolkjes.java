package nl.qualero.guhs.feature.band;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhPersonality;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.taal.Tekst;

/**
 * De wolkjes: daar is een guh van de band die kwijt of kapot is ({@link PlekSoort#IN_DE_WOLKJES}).
 * Het Knuffelhart haalt hem er weer uit: dezelfde guh, met zijn uiterlijk en naam uit de band.
 */
public final class Wolkjes {

    private Wolkjes() {}

    /** Is lid {@code id} van de band van {@code eigenaar} in de wolkjes? */
    public static boolean isDood(MinecraftServer s, UUID eigenaar, UUID id) {
        BandData.Rec r = BandData.get(s).vind(eigenaar, id);
        return r != null && r.dood;
    }

    /**
     * Haalt guh {@code id} van de band van {@code p} uit de wolkjes terug, op {@code pos}: met zijn
     * id, uiterlijk en naam, weer tam bij {@code p}. Null als hij niet in de wolkjes is.
     */
    @Nullable
    public static GuhEntity terug(ServerLevel level, ServerPlayer p, UUID id, Vec3 pos) {
        BandData.Rec r = BandData.get(level.getServer()).vind(p.getUUID(), id);
        if (r == null || !r.dood || !r.guh) return null;
        Entity e = BuiltInRegistries.ENTITY_TYPE.getValue(Guhs.id(r.soort)).create(level, EntitySpawnReason.MOB_SUMMONED);
        if (!(e instanceof GuhEntity guh)) return null;
        guh.setUUID(id);
        guh.getPersistentData().store(Band.ID, UUIDUtil.CODEC, id);
        uiterlijk(guh, r.looks);
        if (!Tekst.empty(r.naam)) guh.setCustomName(r.naam);
        guh.snapTo(pos.x, pos.y, pos.z, p.getYRot() + 180, 0);
        guh.tame(p);
        level.addFreshEntity(guh);
        // Written back into the band: no longer in the wolkjes, in the world again.
        Band.bijwerken(guh);
        return guh;
    }

    /** Zet het uiterlijk uit de band ({@link Band#uiterlijk}) weer op de guh. */
    private static void uiterlijk(GuhEntity guh, CompoundTag looks) {
        guh.setVariant(GuhVariant.byId(looks.getStringOr("Variant", "")));
        GuhPersonality aard = GuhPersonality.byId(looks.getStringOr("Personality", ""));
        if (aard != null) guh.setPersonality(aard);
        CompoundTag kleren = looks.getCompoundOrEmpty("Clothes");
        for (GuhClothes.Slot slot : GuhClothes.Slot.values()) {
            GuhClothes c = GuhClothes.byId(kleren.getStringOr(slot.name(), ""));
            if (c != null) guh.wear(c);
        }
        guh.setHaarkleur(looks.getIntOr("Haar", guh.getHaarkleur()));
        guh.setGuhScale(looks.getFloatOr("Scale", guh.getGuhScale()));
        guh.setBaby(looks.getBooleanOr("Baby", false));
    }
}
