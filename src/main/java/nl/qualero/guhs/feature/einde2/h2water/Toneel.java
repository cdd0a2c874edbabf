/*
 * Keeps the water line's scene in order around each player, driven by seconde once a second from
 * the player's tick. Fixed cast members are placed again near the player after they have been
 * missing for 60 game ticks. Older residents on the line get step-limited visibility. Per-player
 * entities (slee otter, gondola boat, storm Zuka) are tracked by UUID in EIGEN_VAN. Those entities
 * are made visible only to their player, made invulnerable and tagged EIGEN, so opJoin drops them
 * when they are loaded from disk. seconde discards them once the step moves on, and
 * weg(ServerPlayer) clears them in every level.
 */
package nl.qualero.guhs.feature.einde2.h2water;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature;
import nl.qualero.guhs.feature.einde2.verhaal.Richting;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.einde2.zwevers.OtterPinguinguhEntity;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.WildeDieren;

/**
 * Het toneel van de waterlijn: de vaste cast op zijn plekken, het markeren van
 * oude bewoners op de lijn, en de persoonlijke toestand per speler (otter,
 * boot, Zuka). Die toestand valt met de speler weg (zie {@link #weg(ServerPlayer)}).
 */
public final class Toneel {

    // ---- markers -----------------------------------------------------------------

    public static final String EIGEN = "guhs_einde2_h2_water_eigen";
    /**
     * Persistent-data key whose value is "roleId@originLong". seconde matches on it to decide
     * whether a cast member is already standing, so a changed format makes every member look
     * missing and get placed a second time.
     */
    public static final String CAST_ID = "guhs_einde2_h2_water_cast";

    /** Plekken op het blad voor de eigen NPC's. */
    public static final String PLEK_ZUKA = "noordelijke_waterstam/storm_zuka";
    /**
     * Written into the NPC's roleData under guhs_plek. The Zuka spot above is written the same way
     * by stormZuka.
     */
    public static final String PLEK_MAAN = "noordelijke_waterstam/yue_maan";

    // ---- de vaste cast ------------------------------------------------------------

    /**
     * Eén vaste bezetting: een rol op een plek van het blad, zichtbaar in de
     * stappen {@code van} t/m {@code tot}.
     */
    record Rol(String id, String plek, int van, int tot,
               BiFunction<ServerLevel, Vec3, Entity> maak) {}

    /**
     * Each plek is resolved through o.wereld, and van/tot become the visibility step range through
     * Zicht.alleenBij; both roles here cover steps 16 to 99. A maak that returns null is skipped
     * by seconde, which then waits another 60 ticks before trying again.
     */
    static final List<Rol> CAST = List.of(
        new Rol("tui_terug", "vis_maan", 16, 99, (level, plek) -> {
            // create may return null, in which case the lambda passes that null on and nothing is
            // set up.
            CastWezen vis = E2CastSchurkFeature.MAANVIS.get().create(level, EntitySpawnReason.STRUCTURE);
            if (vis != null) {
                vis.snapTo(plek.x, plek.y, plek.z, 0f, 0f);
                vis.zetStil(false);
                vis.zetHonk(4);
            }
            return vis;
        }),
        new Rol("yue_maan", "yue_maan", 16, 99, (level, plek) -> {
            var npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.STRUCTURE);
            if (npc != null) {
                npc.setKind(GuhNpcEntity.Kind.YUE_GUH_MAAN);
                npc.roleData.putString("guhs_plek", PLEK_MAAN);
                // Yaw, head and body rotation are all set to 180, so the NPC starts fully turned
                // that way rather than with only its entity yaw.
                npc.snapTo(plek.x, plek.y, plek.z, 180f, 0f);
                npc.setYHeadRot(180f);
                npc.setYBodyRot(180f);
            }
            return npc;
        })
    );

    /** Sinds welke gametijd een rol op zijn plek ontbreekt, per sleutel. */
    private static final Map<String, Long> MIST = new ConcurrentHashMap<>();

    // ---- persoonlijke toestand (per speler) ---------------------------------------

    static final class Eigen {
        /**
         * Each field holds one personal entity's UUID, or null when there is none. levend resolves
         * it afresh each time, so a UUID of a dead or unloaded entity simply yields null and the
         * entity is spawned again.
         */
        @Nullable UUID otter;
        @Nullable UUID boot;
        @Nullable UUID zuka;
    }

    /**
     * Keyed by player UUID. Entries are created lazily by eigen(p) and removed only by
     * weg(ServerPlayer).
     */
    private static final Map<UUID, Eigen> EIGEN_VAN = new ConcurrentHashMap<>();
    static final double SLEE_FINISH = 7.0;

    private Toneel() {}

    // ---- oude bewoners op de lijn ---------------------------------------------------

    /** Zet het zicht van een bewoner van de waterstam vast op de lijn, per plek. */
    static void markeer(Entity e, String plek) {
        // Placements of other tribes are left alone.
        if (!plek.startsWith("noordelijke_waterstam/")) {
            return;
        }
        // Drops the prefix and its slash, e.g. "noordelijke_waterstam/zhao" becomes "zhao".
        String id = plek.substring("noordelijke_waterstam".length() + 1);
        String lijn = E2H2WaterFeature.LIJN.id();
        // Each known id is limited to steps 0 up to 10, 15 or 16 on this line. Any other id gets
        // no Zicht call at all.
        switch (id) {
            case "vis_maan":
                Zicht.alleenBij(e, lijn, 0, 10);
                break;
            case "yue":
                Zicht.alleenBij(e, lijn, 0, 15);
                break;
            case "zhao", "sluip_wacht_1", "sluip_wacht_2", "sluip_wacht_3",
                    "sluip_wacht_4", "sluip_wacht_5":
                Zicht.alleenBij(e, lijn, 0, 16);
                break;
            default:
                break;
        }
    }

    /**
     * Markeert de bewoners binnen 64 blokken die nog geen zicht-tag hebben. De
     * bezettingstag heeft de vorm {@code einde2_noordelijke_waterstam_<plek>@<anker>}.
     */
    private static void markeerOudeBewoners(ServerLevel level, E2H2Water.Oord o,
                                            ServerPlayer p) {
        // Only entities within 64 blocks of the player are scanned.
        AABB rond = p.getBoundingBox().inflate(64);
        for (Entity e : level.getEntities((Entity) null, rond,
                ent -> ent.getPersistentData().contains("guhs_bezetting")
                        && !ent.entityTags().contains("guhs_ring_zicht"))) {
            // Example: "einde2_noordelijke_waterstam_yue@123" has its '@' right after "yue", so
            // markeer receives "noordelijke_waterstam/yue".
            String tag = e.getPersistentData().getStringOr("guhs_bezetting", "");
            String voor = "einde2_noordelijke_waterstam_";
            int at = tag.indexOf('@');
            // at > voor.length() demands both an '@' (indexOf gives -1 without one) and a
            // non-empty spot name before it.
            if (tag.startsWith(voor) && at > voor.length()) {
                markeer(e, "noordelijke_waterstam/" + tag.substring(voor.length(), at));
            }
        }
    }

    /** Elke seconde, op de tick van de speler: laden + opruimen. */
    static void seconde(ServerPlayer p, E2H2Water.Oord o, int stap) {
        ServerLevel level = o.level();

        // Eens per tien seconden de oude bewoners markeren.
        if (p.tickCount / 20 % 10 == 3) {
            markeerOudeBewoners(level, o, p);
        }

        long nu = level.getGameTime();
        for (Rol r : CAST) {
            BlockPos pos = o.wereld(r.plek());
            // Cast spots farther than 48 blocks from the player are not checked.
            if (pos == null || pos.distToCenterSqr(p.position()) > 48 * 48) {
                continue; // niet in de buurt: niet kijken
            }
            // A cast member counts as present anywhere within 8 blocks of its spot.
            AABB rond = new AABB(pos).inflate(8);
            if (!Bewoners.geladen(level, rond)) {
                continue; // chunk nog niet geladen
            }
            // The key includes the Oord origin, so each Oord keeps its own cast and its own
            // missing timer.
            String sleutel = r.id() + "@" + o.oorsprong().asLong();
            boolean er = !level.getEntities((Entity) null, rond,
                    ent -> sleutel.equals(ent.getPersistentData().getStringOr(CAST_ID, ""))).isEmpty();
            if (er) {
                MIST.remove(sleutel);
                continue;
            }
            // The first absence stores now and returns null. Later calls return that first time.
            // Example: missing since 1000 and checked at 1020, 1040 and 1060, it is placed at 1060
            // because 60 is not below 60.
            Long sinds = MIST.putIfAbsent(sleutel, nu);
            if (sinds == null || nu - sinds < 60) {
                continue; // pas na 60 ticks afwezigheid opnieuw plaatsen
            }
            // Cleared before placing, so a later absence starts a fresh 60-tick wait.
            MIST.remove(sleutel);
            Entity opsteld = r.maak().apply(level, Vec3.atBottomCenterOf(pos));
            if (opsteld == null) {
                continue;
            }
            // Stamping the key lets the next second find this entity and stop treating the role as
            // missing.
            opsteld.getPersistentData().putString(CAST_ID, sleutel);
            opsteld.setInvulnerable(true);
            if (opsteld instanceof Mob m) {
                // Marks the mob as persistence-required, so the placed cast member is not
                // despawned as an ordinary mob would be.
                m.setPersistenceRequired();
            }
            Zicht.alleenBij(opsteld, E2H2WaterFeature.LIJN.id(), r.van(), r.tot());
            level.addFreshEntity(opsteld);
        }

        // ---- persoonlijke toestand: buiten de eigen stap opruimen ---------------
        Eigen eigen = EIGEN_VAN.get(p.getUUID());
        if (eigen != null) {
            // Each personal entity belongs to one step: the otter to 5, the boat to 6 and Zuka to
            // 17. Outside that step it is discarded and forgotten.
            if (stap != 5 && eigen.otter != null) { weg(level, eigen.otter); eigen.otter = null; }
            if (stap != 6 && eigen.boot != null) { weg(level, eigen.boot); eigen.boot = null; }
            if (stap != 17 && eigen.zuka != null) { weg(level, eigen.zuka); eigen.zuka = null; }
        }
        // stormZuka runs every second of step 17. It spawns Zuka only when no living one exists.
        if (stap == 17) {
            stormZuka(p, o);
        }
    }

    private static Eigen eigen(ServerPlayer p) {
        // Creates an empty state on first use, so callers can fill in the fields directly.
        return EIGEN_VAN.computeIfAbsent(p.getUUID(), u -> new Eigen());
    }

    @Nullable
    private static Entity levend(ServerLevel level, @Nullable UUID id) {
        // Returns null for a null id, for an entity not found in this level, or for a dead one.
        Entity e = id == null ? null : level.getEntity(id);
        return e != null && e.isAlive() ? e : null;
    }

    private static void weg(ServerLevel level, @Nullable UUID id) {
        Entity e = levend(level, id);
        if (e != null) {
            // Passengers are ejected first, so a player riding the otter or boat is dismounted
            // rather than removed along with it.
            e.ejectPassengers();
            e.discard();
        }
    }

    /** Ruimt de eigen entiteiten van de speler in alle werelden op en vergeet hem. */
    static void weg(ServerPlayer p) {
        // Removing first makes a second call return at once.
        Eigen eigen = EIGEN_VAN.remove(p.getUUID());
        if (eigen == null) {
            return;
        }
        // The level of each entity is not stored, so every level is searched.
        for (ServerLevel level : p.level().getServer().getAllLevels()) {
            weg(level, eigen.otter);
            weg(level, eigen.boot);
            weg(level, eigen.zuka);
        }
    }

    /**
     * Gives a personal entity the EIGEN tag that opJoin and the ride handlers check, visibility
     * for this player only, and invulnerability.
     */
    private static void vanSpeler(Entity e, ServerPlayer p) {
        e.addTag(EIGEN);
        Zicht.alleenVoor(e, p.getUUID());
        e.setInvulnerable(true);
    }

    /** Eigen entiteiten komen na laden van schijf niet terug. */
    static void opJoin(EntityJoinLevelEvent event) {
        // Acts only server-side and only on entities loaded from disk, not on freshly added ones.
        // Saved copies of personal entities are dropped this way, their stored UUIDs then resolve
        // to nothing, and they get respawned by the step code.
        if (!event.getLevel().isClientSide() && event.loadedFromDisk()
                && event.getEntity().entityTags().contains(EIGEN)) {
            event.setCanceled(true);
        }
    }

    // ---- de slee (E5) ---------------------------------------------------------------

    static void slee(ServerPlayer p, E2H2Water.Oord o) {
        ServerLevel level = o.level();
        Vec3 start = o.midden("slee_start");
        Vec3 finish = o.midden("slee_finish");
        // Without both named spots on the blad the slee step does nothing.
        if (start == null || finish == null) {
            return;
        }
        Eigen eigen = eigen(p);
        Entity otter = levend(level, eigen.otter);

        // rijdt hij al? Dan alleen kijken of de finish bereikt is.
        if (p.getVehicle() instanceof OtterPinguinguhEntity rijdt && rijdt.isSlee()) {
            // Within 7 blocks of the finish while riding, the player is dismounted, the run is
            // completed and the otter is removed.
            if (finish.distanceToSqr(p.position()) < 7 * 7) {
                p.stopRiding();
                E2H2Water.sleeKlaar(p);
                weg(level, eigen.otter);
                eigen.otter = null;
            }
            return;
        }

        E2H2Water.wijs(p, o, "slee_start");
        // A new otter is spawned only when there is no living one and the player is within 28
        // blocks of the start.
        if (otter == null && start.distanceToSqr(p.position()) < 28 * 28) {
            OtterPinguinguhEntity nieuw =
                    E2ZweversFeature.OTTER_PINGUINGUH.get().create(level, EntitySpawnReason.TRIGGERED);
            if (nieuw == null) {
                return;
            }
            // Spawns at the start spot facing yaw 90.
            nieuw.snapTo(start.x, start.y, start.z, 90f, 0f);
            nieuw.laatRijden(true);
            nieuw.setHonk(BlockPos.containing(start), 2);
            nieuw.setCustomName(Component.translatable("entity.guhs.einde2_h2_water_slee_otter"));
            vanSpeler(nieuw, p);
            WildeDieren.markeer(nieuw);
            level.addFreshEntity(nieuw);
            eigen.otter = nieuw.getUUID();
        } else if (otter != null && otter.distanceToSqr(start) > 12 * 12 && !otter.isVehicle()) {
            otter.teleportTo(start.x, start.y, start.z); // afgedwaald: terug naar de start
        }
    }

    /** Uitgestapt voor de finish → na even wachten terug naar de start. */
    static void afgestapt(OtterPinguinguhEntity otter, ServerPlayer p) {
        // Only reacts to the player's own otter, during step 5 and outside a cutscene.
        if (!E2H2Water.aanZet(p, 5)
                || !otter.entityTags().contains(EIGEN) || Cutscenes.bezig(p)) {
            return;
        }
        E2H2Water.Oord o = E2H2Water.oordVan(p);
        Vec3 start = o == null ? null : o.midden("slee_start");
        Vec3 finish = o == null ? null : o.midden("slee_finish");
        if (start == null || finish == null) {
            return;
        }
        // Stepping off within 7 blocks of the finish still counts as completing the slee.
        if (finish.distanceToSqr(p.position()) < 7 * 7) {
            E2H2Water.sleeKlaar(p);
            return;
        }
        // After 40 ticks the player is checked again. The start captured here is reused.
        StapHint.later(p, 40, s -> {
            // nog steeds afgestapt en niet bij de start?
            if (!E2H2Water.aanZet(s, 5) || s.getVehicle() != null || Cutscenes.bezig(s)
                    || start.distanceToSqr(s.position()) < 6 * 6) {
                return;
            }
            Duwtje.terug(s, o.level().dimension(), start, 90f);
            E2H2Water.balk(s, "quest.guhs.einde2_h2_water.slee.opnieuw");
        });
    }

    /** Opgestapt → deuntje en melding. */
    static void opgestapt(OtterPinguinguhEntity otter, ServerPlayer p) {
        // Plays the jingle only for the player's own otter during step 5.
        if (!E2H2Water.aanZet(p, 5) || !otter.entityTags().contains(EIGEN)) {
            return;
        }
        E2Audio.stinger(p, "deuntje.slee");
        E2H2Water.balk(p, "quest.guhs.einde2_h2_water.slee.op");
    }

    // ---- de gondel (E6) -------------------------------------------------------------

    static void gondel(ServerPlayer p, E2H2Water.Oord o) {
        ServerLevel level = o.level();
        Eigen eigen = eigen(p);
        Entity boot = levend(level, eigen.boot);

        // Only applies while the player sits in their own tracked boat.
        if (boot != null && p.getVehicle() == boot) {
            // Haltes aantikken, open haltes markeren en naar de dichtstbijzijnde wijzen.
            Vec3 naaste = null;
            int naasteNr = 0;
            // Stops are numbered 1 to 3, and any missing stop is skipped.
            for (int i = 1; i <= 3; i++) {
                Vec3 h = o.midden("gondel_halte_" + i);
                // Uses horizontal distance only, so the boat's height on the water does not
                // matter. Within 6.5 blocks the stop is reported.
                if (h != null && Math.hypot(h.x - boot.getX(), h.z - boot.getZ()) < 6.5) {
                    E2H2Water.halte(p, i);
                }
                // An unvisited stop gets a six-particle column rising above it and competes for
                // nearest, measured from the player.
                if (h != null && !E2H2Water.lijn().vlag(p, "halte_" + i)) {
                    for (int dy = 1; dy <= 6; dy++) {
                        Schijn.deeltjes(p, ParticleTypes.END_ROD, h.add(0, dy, 0), 1, 0.05, 0);
                    }
                    if (naaste == null
                            || h.distanceToSqr(p.position()) < naaste.distanceToSqr(p.position())) {
                        naaste = h;
                        naasteNr = i;
                    }
                }
            }
            // The direction hint shows on seconds divisible by three and only in step 6.
            if (naaste != null && E2H2Water.aanZet(p, 6) && p.tickCount / 20 % 3 == 0) {
                p.sendOverlayMessage(Component.translatable("gui.guhs.einde2_h2_water.hint.halte_balk",
                        Component.translatable("gui.guhs.einde2_h2_water.halte." + naasteNr),
                        Richting.van(p.position(), naaste)).withStyle(ChatFormatting.AQUA));
            }
            // Returning here skips spawning, since the boat already exists.
            return;
        }

        // Boot in de buurt: laat hem oplichten; anders wijzen naar de start.
        if (boot != null && boot.distanceToSqr(p) < 48 * 48) {
            Schijn.deeltjes(p, ParticleTypes.GLOW, boot.position().add(0, 2, 0), 4, 0.25, 0.02);
        } else {
            E2H2Water.wijs(p, o, "gondel_start");
        }

        BlockPos start = o.wereld("gondel_start");
        // A boat is spawned only when none is alive and the player is within 24 blocks of the
        // start.
        if (boot == null && start != null && start.distToCenterSqr(p.position()) < 24 * 24) {
            Vec3 water = water(level, start);
            var nieuw = EntityType.OAK_BOAT.create(level, EntitySpawnReason.TRIGGERED);
            // If no open water is found near the quay, no boat is placed.
            if (water == null || nieuw == null) {
                return;
            }
            nieuw.snapTo(water.x, water.y, water.z, 180f, 0f);
            nieuw.setCustomName(Component.translatable("entity.guhs.einde2_h2_water_gondel"));
            vanSpeler(nieuw, p);
            level.addFreshEntity(nieuw);
            eigen.boot = nieuw.getUUID();
        }
    }

    /** Is dit de gondel van deze speler? */
    static boolean isGondel(ServerPlayer p, @Nullable Entity e) {
        Eigen eigen = EIGEN_VAN.get(p.getUUID());
        // A player without state, or a null entity, is never their gondola.
        return e != null && eigen != null && e.getUUID().equals(eigen.boot);
    }

    /** Het dichtstbijzijnde waterblok met lucht erboven rond de kade, of null. */
    @Nullable
    static Vec3 water(ServerLevel level, BlockPos kade) {
        // Scans a 9 by 9 area and three layers down from the quay, looking for water with air
        // above.
        Vec3 beste = null;
        double afstand = Double.MAX_VALUE;
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = -2; dy <= 0; dy++) {
                    BlockPos b = kade.offset(dx, dy, dz);
                    if (level.getFluidState(b).is(Fluids.WATER)
                            && level.getBlockState(b.above()).isAir()) {
                        // Only horizontal distance is compared. Water at (1,-1,0) with d=1 beats
                        // water at (2,0,0) with d=4. On ties, the first found wins, which is the
                        // lowest dx, then dz, then dy.
                        double d = dx * dx + dz * dz;
                        if (d < afstand) {
                            afstand = d;
                            // Centred in the block and 0.95 up, near the water surface.
                            beste = new Vec3(b.getX() + 0.5, b.getY() + 0.95, b.getZ() + 0.5);
                        }
                    }
                }
            }
        }
        return beste;
    }

    // ---- Zuka bij de sneeuwstorm (E10) -------------------------------------------

    private static void stormZuka(ServerPlayer p, E2H2Water.Oord o) {
        ServerLevel level = o.level();
        Eigen eigen = eigen(p);
        // Zuka appears only when no living one exists and the player is inside the snow plain
        // spot.
        if (levend(level, eigen.zuka) != null || !o.in(p.position(), "sneeuwvlakte", 10)) {
            return;
        }
        Vec3 start = o.midden("sneeuwstorm_start");
        if (start == null) {
            return;
        }
        var npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.TRIGGERED);
        if (npc == null) {
            return;
        }
        npc.setKind(GuhNpcEntity.Kind.ZUKA_BALLING);
        npc.roleData.putString("guhs_plek", PLEK_ZUKA);
        // Placed 2.5 and 1.5 blocks off the storm start, facing yaw 120.
        npc.snapTo(start.x + 2.5, start.y, start.z + 1.5, 120f, 0f);
        vanSpeler(npc, p);
        level.addFreshEntity(npc);
        eigen.zuka = npc.getUUID();
    }
}
