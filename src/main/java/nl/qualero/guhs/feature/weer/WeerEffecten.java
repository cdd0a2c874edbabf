package nl.qualero.guhs.feature.weer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.EmotesFeature;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.knuffelbad.KnuffelbadFeature;
import nl.qualero.guhs.feature.slaapzorg.Slapen;
import nl.qualero.guhs.feature.sterrenveld.SterrenveldFeature;
import nl.qualero.guhs.feature.sterrenveld.VallendeSter;
import nl.qualero.guhs.registry.ModItems;

/**
 * De sfeereffecten van elk guh-weertje terwijl een speler in zijn zone staat. Draait eens per
 * seconde en werkt alleen op guhs en blubs in de buurt van spelers binnen een zone.
 */
public final class WeerEffecten {
    private WeerEffecten() {}

    /** Horizontale straal rond de speler waarbinnen guhs en blubs meedoen. */
    public static final int BEREIK = 24;
    /** Minimale tijd tussen twee vallende kaasknabbels in dezelfde zone. */
    public static final int KNABBEL_TICKS = 600;
    /** Zoveel kaasknabbels mogen onopgeraapt tegelijk rond de speler liggen, niet meer. */
    public static final int KNABBEL_MAX = 3;
    /** Zoveel vallende sterren mogen er tegelijk in een droomzone zijn. */
    public static final int DROOM_STERREN = 3;

    /** Wanneer er voor het laatst een knabbel viel per zone (game-tijd); alleen in het geheugen. */
    private static final Map<Long, Long> LAATSTE_KNABBEL = new HashMap<>();

    static void tick(ServerLevel level) {
        // 20 ticks is one game second, so every random chance below is rolled once per second.
        if (level.getGameTime() % 20 != 0) {
            return;
        }
        List<WeerZones.Zone> zones = WeerZones.zones(level);
        if (zones.isEmpty()) {
            return;
        }
        RandomSource r = level.getRandom();
        // Zones form the outer loop, so a player inside overlapping zones gets the effects of each
        // one. Mobs near two players in the same zone are rolled twice per second.
        for (WeerZones.Zone zone : zones) {
            for (ServerPlayer p : level.players()) {
                if (p.isSpectator() || !zone.binnen(p.getX(), p.getZ())) {
                    continue;
                }
                rondSpeler(level, zone, p, r);
            }
        }
    }

    private static void rondSpeler(final ServerLevel level, final WeerZones.Zone zone, final ServerPlayer p, final RandomSource r) {
        Weertje w = zone.weertje();
        // The box reaches 24 blocks sideways and 8 up and down around the player. Each query also
        // filters on zone.binnen, so mobs just outside the zone edge never join in.
        AABB box = p.getBoundingBox().inflate(BEREIK, 8, BEREIK);
        switch (w) {
            case PLUISJES -> {
                // Pluisjes: guhs op de grond maken af en toe een vrolijk sprongetje.
                for (GuhEntity guh : level.getEntitiesOfClass(GuhEntity.class, box, g -> zone.binnen(g.getX(), g.getZ()))) {
                    // Each grounded, standing guh has a 1 in 6 chance per second.
                    if (r.nextInt(6) != 0 || !guh.onGround() || guh.isInSittingPose()) {
                        continue;
                    }
                    guh.setDeltaMovement(guh.getDeltaMovement().add(0, 0.42D, 0));
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, guh.getX(), guh.getY() + guh.getBbHeight() + 0.3D, guh.getZ(), 3, 0.2D, 0.2D, 0.2D, 0.0D);
                }
            }
            case HARTJES -> {
                // Hartjes boven tamme guhs en blubs in de zone.
                for (TamableAnimal dier : level.getEntitiesOfClass(TamableAnimal.class, box,
                        d -> (d instanceof GuhEntity || d instanceof BlubGuhEntity) && d.isTame()
                                && zone.binnen(d.getX(), d.getZ()))) {
                    if (r.nextInt(3) == 0) {
                        level.sendParticles(ParticleTypes.HEART, dier.getX(), dier.getY() + dier.getBbHeight() + 0.2D, dier.getZ(), 1, 0.2D, 0.1D, 0.2D, 0.0D);
                    }
                }
            }
            case KNUSMIST -> {
                // Knusmist: slaap-Z-tjes boven de guhs.
                for (GuhEntity guh : level.getEntitiesOfClass(GuhEntity.class, box, g -> zone.binnen(g.getX(), g.getZ()))) {
                    if (r.nextInt(6) != 0) {
                        continue;
                    }
                    level.sendParticles(EmotesFeature.GUH_ZZZ.get(), guh.getX(), guh.getY() + guh.getBbHeight() + 0.2D, guh.getZ(), 1, 0.1D, 0.05D, 0.1D, 0.0D);
                }
            }
            case KNABBEL -> knabbel(level, zone, p, r);
            case BELLEN -> {
                // Zeepbellen: Knuffelbad-bubbels om de blubs, met een paar vrolijke deeltjes erboven.
                for (BlubGuhEntity blub : level.getEntitiesOfClass(BlubGuhEntity.class, box, b -> zone.binnen(b.getX(), b.getZ()))) {
                    if (r.nextInt(3) != 0) {
                        continue;
                    }
                    level.sendParticles(KnuffelbadFeature.ZEEPBELLETJE.get(), blub.getX(), blub.getY() + blub.getBbHeight() * 0.6D, blub.getZ(), 5, 0.25D, 0.2D, 0.25D, 0.02D);
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, blub.getX(), blub.getY() + blub.getBbHeight() + 0.2D, blub.getZ(), 2, 0.2D, 0.1D, 0.2D, 0.0D);
                }
            }
            case REGENBOOG -> {
                // Regenboog: guhs en blubs springen op in een plens met Splash-deeltjes.
                for (TamableAnimal dier : level.getEntitiesOfClass(TamableAnimal.class, box,
                        d -> (d instanceof GuhEntity || d instanceof BlubGuhEntity) && zone.binnen(d.getX(), d.getZ()))) {
                    if (r.nextInt(5) != 0 || !dier.onGround() || dier.isInSittingPose()) {
                        continue;
                    }
                    // Alleen waar de regen ze kan raken; onder een overkapping doen ze niet mee.
                    if (!WeerZones.regentOp(level, dier.blockPosition().above())) {
                        continue;
                    }
                    dier.setDeltaMovement(dier.getDeltaMovement().add(0, 0.36D, 0));
                    level.sendParticles(ParticleTypes.SPLASH, dier.getX(), dier.getY() + 0.05D, dier.getZ(), 12, 0.3D, 0.05D, 0.3D, 0.1D);
                }
            }
            case ONWEER -> {
                // Onweer: af en toe een zichtbare bliksem zonder schade, ergens rond de speler.
                if (r.nextInt(25) == 0) {
                    flits(level, zone, p, r);
                }
            }
            case DROOM -> droom(level, zone, p, box, r);
            default -> { }
        }
    }

    /**
     * Droomweer: de speler zweeft licht (SLOW_FALLING + JUMP_BOOST), er vallen af en toe sterren
     * rond de speler en guhs gapen en vallen soms in slaap.
     */
    private static void droom(final ServerLevel level, final WeerZones.Zone zone, final ServerPlayer p,
                              final AABB box, final RandomSource r) {
        // Kort bijgevuld, zodat de effecten vanzelf verdwijnen zodra je de zone verlaat.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 50, 0, true, false, true));
        // 50 ticks outlasts the 20-tick refresh, so the effects never lapse inside the zone. They
        // run out about 2.5 seconds after leaving it.
        p.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 50, 0, true, false, true));

        // Af en toe een vallende ster rond de speler, zolang er niet al te veel in de zone zijn.
        if (r.nextInt(4) == 0) {
            // Stars are counted over the whole zone (radius straal, 64 up and down from the
            // centre), not just near the player.
            AABB zoneBox = new AABB(zone.midden()).inflate(zone.straal(), 64, zone.straal());
            if (level.getEntities(SterrenveldFeature.VALLENDE_STER.get(), zoneBox, e -> true).size() < DROOM_STERREN) {
                // The spot is within 14 blocks of the player on each axis. If it falls outside the
                // zone the star is skipped this second, with no retry.
                double x = p.getX() + (r.nextDouble() * 2 - 1) * 14;
                double z = p.getZ() + (r.nextDouble() * 2 - 1) * 14;
                if (zone.binnen(x, z)) {
                    int grond = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
                    // The star starts 18 to 25 blocks above the higher of the ground and the
                    // player, so it also appears above a player on a tower.
                    VallendeSter.nieuw(level, new Vec3(x, Math.max(grond, p.getY()) + 18 + r.nextInt(8), z));
                }
            }
        }

        // Wakkere guhs die niet meerijden gapen soms, en vallen een enkele keer daarna in slaap.
        for (GuhEntity guh : level.getEntitiesOfClass(GuhEntity.class, box, g -> zone.binnen(g.getX(), g.getZ()))) {
            if (Slapen.slaapt(guh) || guh.isPassenger()) {
                continue;
            }
            // Values 0 and 1 give a yawn, and 2 gives a yawn plus sleep after 50 ticks. So each
            // guh yawns with a 1 in 20 chance per second and falls asleep with a 1 in 60 chance.
            int k = r.nextInt(60);
            if (k < 2) {
                guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
            } else if (k == 2) {
                guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
                Slapen.slaapStraksIn(guh, 50);
            }
        }
    }

    /**
     * Eén kaasknabbel die uit de lucht valt op een willekeurige plek rond de speler, hooguit eens per
     * KNABBEL_TICKS per zone en alleen zolang er minder dan KNABBEL_MAX onopgeraapt in de buurt liggen.
     */
    private static void knabbel(final ServerLevel level, final WeerZones.Zone zone, final ServerPlayer p, final RandomSource r) {
        // The key is per zone centre and per dimension, so zones in different dimensions keep
        // separate timers.
        long sleutel = (level.dimension().hashCode() * 31L) + zone.midden().asLong();
        long nu = level.getGameTime();
        // MIN_VALUE / 2 as the default lets the first knabbel fall at once without overflow. With
        // nu = 1000 the difference is about 4.6e18, while Long.MIN_VALUE itself would wrap to a
        // negative number.
        if (nu - LAATSTE_KNABBEL.getOrDefault(sleutel, Long.MIN_VALUE / 2) < KNABBEL_TICKS) {
            return;
        }
        // Every kaas-knabbel item in the box counts, whether it fell here or was dropped by a
        // player.
        int liggend = level.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(BEREIK, 16, BEREIK),
                e -> e.getItem().is(ModItems.KAAS_KNABBELS.get())).size();
        if (liggend >= KNABBEL_MAX) {
            return;
        }
        double x = p.getX() + (r.nextDouble() * 2 - 1) * 10;
        double z = p.getZ() + (r.nextDouble() * 2 - 1) * 10;
        // The time is only stored after a real spawn, so a spot outside the zone is simply tried
        // again next second.
        if (!zone.binnen(x, z)) {
            return;
        }
        int grond = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        // The item starts 14 blocks above the ground with no speed, so it drops straight down.
        ItemEntity knabbel = new ItemEntity(level, x, grond + 14, z, new ItemStack(ModItems.KAAS_KNABBELS.get()));
        knabbel.setDeltaMovement(Vec3.ZERO);
        knabbel.setDefaultPickUpDelay();
        level.addFreshEntity(knabbel);
        level.sendParticles(ParticleTypes.CLOUD, x, grond + 14.5D, z, 6, 0.3D, 0.2D, 0.3D, 0.01D);
        LAATSTE_KNABBEL.put(sleutel, nu);
    }

    /**
     * Eén bliksem, puur voor de show: alleen zichtbaar en zonder schade, op de grond op een
     * willekeurige plek binnen de zone rond de speler.
     */
    private static void flits(final ServerLevel level, final WeerZones.Zone zone, final ServerPlayer p, final RandomSource r) {
        double x = p.getX() + (r.nextDouble() * 2 - 1) * 40;
        double z = p.getZ() + (r.nextDouble() * 2 - 1) * 40;
        if (!zone.binnen(x, z)) {
            return;
        }
        BlockPos grond = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.containing(x, 0, z));
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        // create may return null, and in that case no flash happens.
        if (bolt != null) {
            bolt.snapTo(Vec3.atBottomCenterOf(grond));
            // With visual-only set, the bolt is drawn but causes no damage or fire.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
    }
}
