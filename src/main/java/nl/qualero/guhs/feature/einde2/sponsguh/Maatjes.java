package nl.qualero.guhs.feature.einde2.sponsguh;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Beheert de eigen wezens van een speler per soort: onthouden, geven, roepen,
 * thuis laten, vergeten, en terugroepen als het wezen niet meer bij de speler is.
 */
public final class Maatjes {
    /// Prefix van de bewaarsleutel (zie {@link nl.qualero.guhs.quest.GuhQuests#saved}).
    private static final String KEY = "guhs_einde2_sponsguh_wezens_";
    /// Aantal gemiste controles per speler en soort (na twee wordt het wezen geroepen).
    private static final Map<String, Integer> GEMIST = new ConcurrentHashMap<>();
    /// Om de hoeveel ticks er gekeken wordt.
    static final int CHECK_ELKE = 100;

    private Maatjes() {
    }

    /// Heeft deze speler een wezen van deze soort?
    static boolean heeft(ServerPlayer p, String soort) {
        // Any non-empty value counts, even one that is not a UUID. Then id gives null and roep
        // makes a new creature.
        return !GuhQuests.saved(p).getStringOr(KEY + soort, "").isEmpty();
    }

    /// De UUID van het wezen, of null als die ontbreekt of ongeldig is.
    @Nullable
    static UUID id(ServerPlayer p, String soort) {
        String s = GuhQuests.saved(p).getStringOr(KEY + soort, "");
        try {
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /// Is dit het bewaarde wezen van deze speler?
    static boolean isDeEchte(ServerPlayer p, String soort, UUID entity) {
        // With no valid id, equals(null) is false, so nothing matches.
        return entity.equals(id(p, soort));
    }

    /// Blijft het wezen thuis?
    static boolean thuis(ServerPlayer p, String soort) {
        return GuhQuests.saved(p).getBooleanOr(KEY + soort + "_thuis", false);
    }

    /// Het wezen, als het levend in een geladen wereld staat.
    @Nullable
    static EigenWezen geladen(ServerPlayer p, String soort) {
        UUID id = id(p, soort);
        if (id == null) {
            return null;
        }
        // Searches every dimension, but only loaded entities. An unloaded creature counts as
        // absent.
        for (ServerLevel level : p.level().getServer().getAllLevels()) {
            if (level.getEntity(id) instanceof EigenWezen e && e.isAlive()) {
                return e;
            }
        }
        return null;
    }

    /// Een plek bij de speler; anders de plek van de speler zelf.
    static BlockPos plekBij(ServerPlayer p) {
        BlockPos vast = vastePlekBij(p);
        return vast != null ? vast : p.blockPosition();
    }

    /**
     * Een vrije plek naast of achter de speler met vloer eronder, anders de plek
     * van de speler als daar vloer is, anders null.
     */
    @Nullable
    static BlockPos vastePlekBij(ServerPlayer p) {
        BlockPos hier = p.blockPosition();
        // Tries right, left, then behind. A spot needs two free blocks of height and a floor.
        for (BlockPos bij : new BlockPos[]{
                hier.relative(p.getDirection().getClockWise()),
                hier.relative(p.getDirection().getCounterClockWise()),
                hier.relative(p.getDirection().getOpposite())}) {
            if (p.level().getBlockState(bij).getCollisionShape(p.level(), bij).isEmpty()
                    && p.level().getBlockState(bij.above()).getCollisionShape(p.level(), bij.above()).isEmpty()
                    && vloer(p, bij)) {
                return bij;
            }
        }
        return vloer(p, hier) ? hier : null;
    }

    private static boolean vloer(ServerPlayer p, BlockPos pos) {
        return !p.level().getBlockState(pos.below()).getCollisionShape(p.level(), pos.below()).isEmpty();
    }

    /// Geeft dit wezen; had de speler er al een, dan wordt die geroepen.
    @Nullable
    static <T extends EigenWezen> T geef(ServerPlayer p, String soort, Supplier<EntityType<T>> type) {
        // Calling a creature the player already has sends no "received" message.
        if (heeft(p, soort)) {
            return roep(p, soort, type);
        }
        T nieuw = maak(p, soort, type);
        if (nieuw != null) {
            p.sendSystemMessage(Component.translatable("gui.guhs.einde2_sponsguh_wezens." + soort
                    + ".gekregen").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return nieuw;
    }

    /// Haalt het wezen naar de speler; staat het elders of ontbreekt het, dan komt er een nieuw.
    @Nullable
    static <T extends EigenWezen> T roep(ServerPlayer p, String soort, Supplier<EntityType<T>> type) {
        if (!heeft(p, soort)) {
            return null;
        }
        // Calling by hand clears the miss count.
        GEMIST.remove(p.getUUID() + soort);
        EigenWezen e = geladen(p, soort);
        // If the creature is in another dimension, of another type or not loaded, it is replaced.
        // The new UUID overwrites the record, so an old unloaded copy no longer counts as the
        // player's own.
        if (e == null || e.level() != p.level() || e.getType() != type.get()) {
            if (e != null) {
                e.discard();
            }
            return maak(p, soort, type);
        }
        BlockPos bij = plekBij(p);
        e.snapTo(bij.getX() + 0.5, bij.getY(), bij.getZ() + 0.5, p.getYRot(), 0.0F);
        e.getNavigation().stop();
        e.zetThuis(false);
        // Staying home is cleared on the creature and in the saved record alike.
        GuhQuests.saved(p).putBoolean(KEY + soort + "_thuis", false);
        return (T) e;
    }

    @Nullable
    private static <T extends EigenWezen> T maak(ServerPlayer p, String soort,
            Supplier<EntityType<T>> type) {
        ServerLevel level = p.level();
        T e = type.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        // If creation fails, nothing is recorded.
        if (e == null) {
            return null;
        }
        BlockPos bij = plekBij(p);
        e.snapTo(bij.getX() + 0.5, bij.getY(), bij.getZ() + 0.5, p.getYRot(), 0.0F);
        e.zetEigenaar(p.getUUID());
        CompoundTag saved = GuhQuests.saved(p);
        saved.putString(KEY + soort, e.getUUID().toString());
        saved.putBoolean(KEY + soort + "_thuis", false);
        level.addFreshEntity(e);
        return e;
    }

    /// Laat het wezen thuis blijven of weer meekomen.
    static void zetThuis(ServerPlayer p, String soort, boolean thuis) {
        if (!heeft(p, soort)) {
            return;
        }
        // The flag is stored even when the creature is not loaded. The message only goes out when
        // it is.
        GuhQuests.saved(p).putBoolean(KEY + soort + "_thuis", thuis);
        EigenWezen e = geladen(p, soort);
        if (e != null) {
            e.zetThuis(thuis);
            p.sendOverlayMessage(Component.translatable(
                    "gui.guhs.einde2_sponsguh_wezens." + soort + (thuis ? ".blijf" : ".kom"), e.getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /// Ruimt het wezen op en vergeet het.
    static void vergeet(ServerPlayer p, String soort) {
        Entity e = geladen(p, soort);
        if (e != null) {
            e.discard();
        }
        GuhQuests.saved(p).remove(KEY + soort);
        GuhQuests.saved(p).remove(KEY + soort + "_thuis");
        GEMIST.remove(p.getUUID() + soort);
    }

    /// Kijkt af en toe of Sponsguh en Gerrit nog bij de speler zijn.
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Adding the entity id spreads players over different ticks. With id 7, the check runs
        // when tickCount % 100 is 93.
        if ((p.tickCount + p.getId()) % CHECK_ELKE != 0 || p.isSpectator() || !p.isAlive()) {
            return;
        }
        kijk(p, "sponsguh", E2SponsguhFeature.SPONSGUH::get);
        kijk(p, "gerrit", E2SponsguhFeature.GERRIT::get);
    }

    private static <T extends EigenWezen> void kijk(ServerPlayer p, String soort,
            Supplier<EntityType<T>> type) {
        if (!heeft(p, soort) || thuis(p, soort) || Vadsrijk.in(p)) {
            return;
        }
        String key = p.getUUID() + soort;
        EigenWezen e = geladen(p, soort);
        // && binds first: the creature is loaded in this dimension, or entities around the player
        // are not loaded yet.
        if (e != null && e.level() == p.level()
                || !p.level().areEntitiesLoaded(ChunkPos.pack(p.blockPosition()))) {
            // In dezelfde wereld, of de entities hier zijn nog niet geladen
            GEMIST.remove(key);
            return;
        }
        // With no free spot nothing is counted. The next check tries again.
        if (vastePlekBij(p) == null) {
            return;
        }
        // Two misses in a row, about 200 ticks, call the creature. Any hit or call resets the
        // count.
        if (GEMIST.merge(key, 1, Integer::sum) >= 2) {
            roep(p, soort, type);
        }
    }

    /// Vergeet de gemiste controles van een speler die uitlogt.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Same key form as in kijk: player UUID followed by the kind.
        GEMIST.remove(event.getEntity().getUUID() + "sponsguh");
        GEMIST.remove(event.getEntity().getUUID() + "gerrit");
    }
}
