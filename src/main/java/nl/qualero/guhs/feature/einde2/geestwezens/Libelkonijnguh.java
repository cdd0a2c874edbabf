package nl.qualero.guhs.feature.einde2.geestwezens;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Het Libelkonijnguh: een volger die bij één speler hoort. Per speler bestaat er hooguit één; de UUID staat in de
 * quest-gegevens van de speler. Periodiek wordt gecontroleerd of hij nog in de buurt is; zo niet, dan wordt hij opnieuw
 * naast de speler gemaakt (tenzij hij moet blijven, de speler toeschouwer of dood is, of in Vadsrijk zit).
 */
public final class Libelkonijnguh {

    /**
     * Keys in the player's quest data: whether they have the pet, its UUID string, and whether it
     * stays put.
     */
    public static final String HEEFT = "guhs_einde2_geestmodellen_libel";
    public static final String ID = "guhs_einde2_geestmodellen_libel_id";
    public static final String BLIJF = "guhs_einde2_geestmodellen_libel_blijf";

    public static final int CONTROLE = 40; // ~2s tussen controles
    public static final double BIJ = 48;   // verder weg dan dit wordt hij opnieuw naast de speler gemaakt

    private Libelkonijnguh() {
    }

    public static boolean heeft(ServerPlayer p) {
        return GuhQuests.saved(p).getBooleanOr(HEEFT, false);
    }

    /**
     * Geeft de speler zijn Libelkonijnguh. Bestaat er al een in dezelfde wereld, dan wordt die naast de speler gezet;
     * anders wordt een oude verwijderd en een nieuwe gemaakt.
     */
    @Nullable
    public static Entity geef(ServerPlayer p) {
        CompoundTag data = GuhQuests.saved(p);
        data.putBoolean(HEEFT, true);
        // Giving the pet again always clears the stay flag.
        data.remove(BLIJF);

        LibelkonijnguhEntity oud = vind(p);
        // A pet in the same level is only moved. One in another level is removed and replaced by a
        // new one.
        if (oud != null && oud.level() == p.level()) {
            Vec3 bij = naast(p);
            oud.snapTo(bij.x, bij.y, bij.z, p.getYRot(), 0F);
            return oud;
        }
        if (oud != null) oud.discard();
        return maak(p);
    }

    /**
     * Zoekt de levende Libelkonijnguh van de speler in alle werelden, of null.
     */
    @Nullable
    public static LibelkonijnguhEntity vind(ServerPlayer p) {
        // A missing or unparseable ID counts as no pet.
        String id = GuhQuests.saved(p).getStringOr(ID, "");
        if (id.isEmpty()) return null;
        UUID uuid;
        try {
            uuid = UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // getEntity only finds loaded entities, so a pet in an unloaded area counts as missing.
        for (ServerLevel level : p.level().getServer().getAllLevels()) {
            if (level.getEntity(uuid) instanceof LibelkonijnguhEntity pet && pet.isAlive()) return pet;
        }
        return null;
    }

    /**
     * Of de entity de Libelkonijnguh van deze speler is.
     */
    public static boolean isVan(ServerPlayer p, Entity e) {
        // False once the player no longer has the pet, even if the stored ID matches.
        return heeft(p) && e.getUUID().toString().equals(GuhQuests.saved(p).getStringOr(ID, ""));
    }

    /**
     * Wisselt of de Libelkonijnguh op zijn plek blijft.
     *
     * @return true als hij nu blijft
     */
    public static boolean wisselBlijf(ServerPlayer p) {
        CompoundTag data = GuhQuests.saved(p);
        boolean blijf = !data.getBooleanOr(BLIJF, false);
        if (blijf) data.putBoolean(BLIJF, true);
        else data.remove(BLIJF);
        return blijf;
    }

    public static boolean blijft(ServerPlayer p) {
        return GuhQuests.saved(p).getBooleanOr(BLIJF, false);
    }

    /** Verwijdert de Libelkonijnguh en alle bijbehorende gegevens van de speler. */
    public static void wis(ServerPlayer p) {
        LibelkonijnguhEntity pet = vind(p);
        if (pet != null) pet.discard();
        CompoundTag data = GuhQuests.saved(p);
        data.remove(HEEFT);
        data.remove(ID);
        data.remove(BLIJF);
    }

    /** Maakt de Libelkonijnguh opnieuw naast de speler als hij ontbreekt, in een andere wereld is of te ver weg is. */

    public static void controleer(ServerPlayer p) {
        if (!heeft(p) || blijft(p) || p.isSpectator() || !p.isAlive() || Vadsrijk.in(p)) return;
        LibelkonijnguhEntity pet = vind(p);
        // Kept only when it is in the player's level and within 48 blocks. Otherwise the old one
        // is removed and a new one is made.
        if (pet != null && pet.level() == p.level() && pet.distanceTo(p) <= BIJ) return;
        if (pet != null) pet.discard();
        maak(p);
    }

    /** Controleert elke [#CONTROLE] ticks. */
    static void opSpelerTick(PlayerTickEvent.Post event) {
        // Runs once every 40 ticks, on ticks where tickCount leaves remainder 7.
        if (event.getEntity() instanceof ServerPlayer p && p.tickCount % CONTROLE == 7) controleer(p);
    }

    /** Een plek schuin voor en naast de speler, iets onder ooghoogte. */
    private static Vec3 naast(ServerPlayer p) {
        // The look direction is turned 1.2 rad (about 69°) around Y. Its horizontal part is scaled
        // by 1.4 and its vertical part dropped, placing the spot 1.4 blocks out and 0.2 below eye
        // height.
        return p.getEyePosition().add(p.getLookAngle().yRot(1.2F).multiply(1.4, 0, 1.4)).add(0, -0.2, 0);
    }

    @Nullable
    private static LibelkonijnguhEntity maak(ServerPlayer p) {
        ServerLevel level = p.level();
        LibelkonijnguhEntity pet = E2GeestWezensFeature.LIBELKONIJNGUH.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        // If creation fails, nothing is stored and the old ID stays in the data.
        if (pet == null) return null;
        Vec3 bij = naast(p);
        pet.snapTo(bij.x, bij.y, bij.z, p.getYRot(), 0F);
        pet.zetEigenaar(p.getUUID());
        level.addFreshEntity(pet);
        level.sendParticles(ParticleTypes.END_ROD, bij.x, bij.y, bij.z, 6, 0.2, 0.2, 0.2, 0.02);
        // Stored only after the entity is added, replacing any earlier ID.
        GuhQuests.saved(p).putString(ID, pet.getUUID().toString());
        return pet;
    }
}
