package nl.qualero.guhs.feature.safari.lobby;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.safari.ParkBouwer;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.registry.ModEntities;

/**
 * De Guhs kijken. Op iedere stoel zit een eigen Guh zonder AI, die vast op zijn stoel blijft
 * en met zijn hoofd rondkijkt in de richting van de stoel.
 *
 * Aanklikken vertelt wat hij in die richting ziet, of soms een hint waar een zeldzaam wezen
 * (territorium of verstopper) zit.
 */
public final class Kijkguhs {

    public static final String TAG = "guhs_safari_kijkguh";
    private static final int ELKE = 200;
    private static final int KIJK_ELKE = 70;
    /** Een beetje boven de voet zodat de Guh er duidelijk zit. */
    static final double ZIT_Y = 0.45;
    /** Zes lijnen over wát het hoofd ziet. */
    static final int LIJNEN = 6;
    /** Drie lijnen voor de hint naar een zeldzaam wezen. */
    static final int HINTS = 3;

    static void tick(MinecraftServer server) {
        ServerLevel level = Safari.level(server);
        if (level == null || level.players().isEmpty() || !ParkBouwer.klaar(server)) {
            return;
        }
        List<Beleving.Stoel> stoelen = Beleving.get().stoelen;
        // Chairs are tended every 200 ticks (offset 41) and heads turn every 70 ticks (offset 17),
        // both only while players are present and the park is built.
        if (server.getTickCount() % ELKE == 41) {
            for (Beleving.Stoel s : stoelen) {
                zorg(level, s);
            }
        }
        if (server.getTickCount() % KIJK_ELKE == 17) {
            for (Beleving.Stoel s : stoelen) {
                kijk(level, s);
            }
        }
    }

    /** De plek waar z'n voeten horen — op zijn stoel. */
    static Vec3 zitPlek(Beleving.Stoel s) {
        // The centre of the chair block, ZIT_Y above its floor.
        return new Vec3(s.pos().getX() + 0.5, s.pos().getY() + ZIT_Y, s.pos().getZ() + 0.5);
    }

    /** Alle kijkguhs rond deze stoel. */
    private static List<GuhEntity> hier(ServerLevel level, Beleving.Stoel s) {
        Vec3 p = zitPlek(s);
        // The search reaches 1.5 around the seat. A kijkguh pushed farther away is no longer
        // found, so zorg spawns a new one.
        return level.getEntitiesOfClass(GuhEntity.class, new AABB(p, p).inflate(1.5),
                g -> g.entityTags().contains(TAG));
    }

    /**
     * Precies één kijkguh op de stoel: er komt er een bij als hij ontbreekt, extra's verdwijnen,
     * en hij wordt teruggezet als iemand hem verplaatste. Z'n pak: hoed + vest + kijker.
     */
    static void zorg(ServerLevel level, Beleving.Stoel s) {
        // Skips a chair whose chunk or entities are not loaded. An empty result there would put a
        // second Guh on the chair.
        if (!level.hasChunk(s.pos().getX() >> 4, s.pos().getZ() >> 4)
                || !level.areEntitiesLoaded(ChunkPos.pack(s.pos()))) {
            return;
        }
        Vec3 p = zitPlek(s);
        List<GuhEntity> er = new ArrayList<>(hier(level, s));
        // de dichtstbijzijnde blijft — de rest gaat weg
        er.sort(Comparator.comparingDouble(g -> g.distanceToSqr(p)));
        for (int i = 1; i < er.size(); i++) {
            er.get(i).discard();
        }
        if (er.isEmpty()) {
            GuhEntity g = ModEntities.GUH.get().create(level, EntitySpawnReason.TRIGGERED);
            if (g == null) {
                return;
            }
            g.setVariant(GuhVariant.roll(level.getRandom()));
            // The clothes are worn by constant here, so these three names must exist in
            // GuhClothes.
            g.wear(GuhClothes.SAFARI_HOEDJE);
            g.wear(GuhClothes.SAFARI_VESTJE);
            g.wear(GuhClothes.SAFARI_VERREKIJKER);
            g.addTag(TAG);
            g.setPersistenceRequired();
            // vast op de stoel: geen AI, geen zwaartekracht, onkwetsbaar, zittend
            g.setNoAi(true);
            g.setNoGravity(true);
            g.setInvulnerable(true);
            g.setOrderedToSit(true);
            g.setInSittingPose(true);
            g.snapTo(p.x, p.y, p.z, s.yaw(), 0);
            g.setYHeadRot(s.yaw());
            g.setYBodyRot(s.yaw());
            level.addFreshEntity(g);
        } else {
            // hij is van dít stoeltje: snap 'm terug als iemand 'm verplaatste
            if (er.get(0).distanceToSqr(p) > 0.05) {
                er.get(0).snapTo(p.x, p.y, p.z, s.yaw(), 0);
            }
        }
    }

    /** Het hoofd kijkt een beetje rond in de richting van de stoel. */
    private static void kijk(ServerLevel level, Beleving.Stoel s) {
        for (GuhEntity g : hier(level, s)) {
            // hoofd tot 25° opzij en een beetje omhoog
            float yaw = s.yaw() + (g.getRandom().nextFloat() - 0.5f) * 50f;
            g.setYHeadRot(yaw);
            g.setXRot(-4f - g.getRandom().nextFloat() * 10f);
            // het lijf blijft in de richting van de stoel
            g.setYBodyRot(s.yaw());
            // The body yaw is also what inBeeld reads. Keeping it on the chair makes what he
            // "sees" follow the chair, not the wandering head.
            g.setYRot(s.yaw());
        }
    }

    /** Een Guh met de kijkguh-tag. */
    static boolean isKijkguh(Entity e) {
        return e instanceof GuhEntity && e.entityTags().contains(TAG);
    }

    /** Aanklikken praat, in plaats van de gewone interactie. */
    static void opInteractie(PlayerInteractEvent.EntityInteract event) {
        if (!isKijkguh(event.getTarget())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer p && event.getHand() == InteractionHand.MAIN_HAND) {
            praat(p, event.getTarget());
        }
    }

    /**
     * Meestal wat er in zijn kijkrichting te zien is, maar soms de plek van een zeldzaam wezen
     * (territorium of verstopper). Wisselt per moment en per Guh.
     */
    static void praat(ServerPlayer p, Entity guh) {
        long nu = p.level().getGameTime();
        // A 5-tick cooldown per player. This map is separate from the one for visitors.
        if (LAATST.getOrDefault(p.getUUID(), -100L) > nu - 5) {
            return;
        }
        LAATST.put(p.getUUID(), nu);
        // r is 0..7 and changes every 60 ticks per Guh. r < 2 tries a hint, about 2 moments in 8.
        int r = Math.floorMod(guh.getUUID().hashCode() + (int) (p.level().getGameTime() / 60), 8);
        ParkData d = ParkData.get();
        if (r < 2) {
            // The seed changes every 1200 ticks, so for one Guh a hint points at the same rare
            // spot for that whole stretch.
            ParkData.Plek zeldzaam = zeldzaam(d, guh.getUUID().hashCode() + (int) (p.level().getGameTime() / 1200));
            if (zeldzaam != null) {
                p.sendSystemMessage(Component.translatable("gui.guhs.safari.kijkguh.hint." + (r % HINTS),
                                Component.translatable("entity.guhs.safari." + zeldzaam.soort()),
                                Component.translatable("biome.guhs.safari_" + zeldzaam.zone()))
                        .withStyle(ChatFormatting.YELLOW));
                return;
            }
        }
        // Used when no hint was tried or no rare spot exists.
        String soort = inBeeld(d, guh.position(), guh.getYRot());
        if (soort != null) {
            p.sendSystemMessage(Component.translatable("gui.guhs.safari.kijkguh.ziet." + (r % LIJNEN),
                            Component.translatable("entity.guhs.safari." + soort))
                    .withStyle(ChatFormatting.YELLOW));
        } else {
            p.sendSystemMessage(Component.translatable("gui.guhs.safari.kijkguh.niks")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    static void opInteractieSpecifiek(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isKijkguh(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (event.getEntity() instanceof ServerPlayer p && event.getHand() == InteractionHand.MAIN_HAND) {
                praat(p, event.getTarget());
            }
        }
    }

    /** Laatste praatmoment per speler, tegen dubbele klikken. */
    private static final Map<UUID, Long> LAATST = new ConcurrentHashMap<>();

    /** De soort van de dichtstbijzijnde plek binnen 56 blokken en 60° van {@code yaw}, of null. */
    static String inBeeld(ParkData d, Vec3 van, float yaw) {
        ParkData.Plek beste = null;
        double besteAfstand = Double.MAX_VALUE;
        for (ParkData.Plek p : d.plekken) {
            double dx = p.centrum().getX() + 0.5 - van.x;
            double dz = p.centrum().getZ() + 0.5 - van.z;
            // Distance is horizontal only, and height differences are ignored.
            double afstand = Math.sqrt(dx * dx + dz * dz);
            if (afstand > 56) {
                continue;
            }
            // The angle matches the entity yaw convention: 0 is +Z and 90 is -X. For example, dx =
            // -10, dz = 0 gives atan2(10, 0) = 90°. wrapDegrees makes 350 against 10 count as 20.
            float richting = (float) Math.toDegrees(Math.atan2(-dx, dz));
            if (Math.abs(Mth.wrapDegrees(richting - yaw)) > 60) {
                continue;
            }
            // The nearest spot inside the 60° cone wins. On a tie the earlier spot stays.
            if (afstand < besteAfstand) {
                besteAfstand = afstand;
                beste = p;
            }
        }
        return beste == null ? null : beste.soort();
    }

    /** Een plek met een zeldzame soort (territorium/verstopper), gekozen met {@code seed}; null als er geen is. */
    static ParkData.Plek zeldzaam(ParkData d, int seed) {
        List<ParkData.Plek> uit = new ArrayList<>();
        for (ParkData.Plek p : d.plekken) {
            ParkData.Soort s = d.soort(p.soort());
            // zeldzaam: territorium of verstopper
            if (s != null && (s.heeft("territorium") || s.heeft("verstopper"))) {
                uit.add(p);
            }
        }
        // floorMod keeps a negative seed in range. For example, with 5 rare spots a seed of -7
        // picks index 3.
        return uit.isEmpty() ? null : uit.get(Math.floorMod(seed, uit.size()));
    }

    private Kijkguhs() {
    }
}
