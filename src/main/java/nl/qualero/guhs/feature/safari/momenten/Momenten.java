/*
 * Runs the safari's timed events on the server. Every tick goes to the parade. On each tick whose
 * count leaves remainder 13 when divided by 20, the code queues announcements, spawns or reuses a
 * temporary ranger for each running feeding or talk moment, and removes that ranger, paying talk
 * listeners, once the moment is over. Rangers and listeners are held in static maps keyed
 * "kind:zone:start", and a sweep every 200 ticks discards tagged rangers missing from that map.
 * Once per Klok.dag value it clears the previous birthday cakes and places new ones, keeping their
 * positions in Opslag. The query methods and schema read the same MomentSchema timetable.
 */
package nl.qualero.guhs.feature.safari.momenten;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.guhpixel.Klok;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.SafariDier;
import nl.qualero.guhs.feature.safari.kern.SafariMunten;
import nl.qualero.guhs.feature.safari.kern.SafariSpeler;
import nl.qualero.guhs.feature.safari.rit.RitData;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.world.GuhTime;
import nl.qualero.guhs.world.TikWacht;

/**
 * All state lives in static fields that every handler shares, so the class is never instantiated.
 */
public final class Momenten {

    /** Tag op de tijdelijke ranger-NPC's, zodat ze herkend en opgeruimd kunnen worden. */
    public static final String RANGER_TAG = "guhs_safari_ranger";

    /** Elke zoveel ticks een feit — {@code gui.guhs.safari.feit.<zone>.<0..3>}. */
    private static final int PRAATJE_ELKE = 200;
    /** Munten voor wie luisterde, tot {@link #PRAATJE_DAGMAX} per dag. */
    private static final int PRAATJE_MUNTEN = 5;
    /**
     * Passed as the daily limit to SafariMunten.verdienDagelijks together with PRAATJE_MUNTEN.
     */
    private static final int PRAATJE_DAGMAX = 10;

    /** "soort:zone:van" → de ranger van dat moment. */
    private static final Map<String, UUID> RANGERS = new HashMap<>();
    /** De luisteraars per lopend praatje. */
    private static final Map<String, Set<UUID>> LUISTERAARS = new HashMap<>();
    /**
     * Announcements are offered here with a key and a due game time, and each pass takes at most
     * one line from it with volgende.
     */
    private static final Meldingen MELDINGEN = new Meldingen();
    /** "UUID:dag" — wie het die dag al gemeld kreeg. Alleen in het geheugen, dus na een herstart opnieuw. */
    private static final Set<String> JARIG_GEMELD = new HashSet<>();

    private Momenten() {
    }

    // --- Wat is er nu ---------------------------------------------------------------------------

    public static long dag(Level level) {
        return GuhTime.day(level);
    }

    public static int tijd(Level level) {
        // Narrowed to int, because the schedule compares it with MomentSchema start ticks that are
        // ints.
        return (int) GuhTime.timeOfDay(level);
    }

    public static boolean voedertijd(Level level, String zone) {
        if (!Safari.echt(level)) {
            return false;
        }
        // Feeding lasts 900 ticks from the zone's start: with a start of 6000, this is true for
        // times 6000 to 6899 and false from 6900.
        int v = MomentSchema.voederStart(zone);
        int t = tijd(level);
        return t >= v && t < v + 900;
    }

    public static boolean nachtsafari(Level level) {
        return Safari.echt(level) && MomentSchema.nachtsafari(dag(level), tijd(level));
    }

    /**
     * Noorderlicht: alleen 's nachts, op een noorderlichtnacht, en alleen in de zone "ijskust".
     */
    public static boolean noorderlicht(Level level, BlockPos pos) {
        // All three conditions must hold before the zone is looked up: real safari, night time,
        // and a northern-lights night.
        if (!Safari.echt(level) || !MomentSchema.nacht(tijd(level))
                || !MomentSchema.noorderlichtNacht(dag(level))) {
            return false;
        }
        // A negative zone index means the position is outside every zone.
        int zone = ParkData.get().zone(pos.getX(), pos.getZ());
        return zone >= 0 && "ijskust".equals(ParkData.get().zoneNaam(zone));
    }

    /** De soort die vandaag jarig is, gekozen uit de soorten die meetellen. */
    public static String jarigeSoort() {
        // Only species that SafariSpeler.telt accepts take part. The result can be empty, which
        // callers check with isEmpty, and it is recomputed on every call.
        List<String> soorten = new ArrayList<>();
        for (String s : ParkData.get().soorten.keySet()) {
            if (SafariSpeler.telt(s)) {
                soorten.add(s);
            }
        }
        return MomentSchema.jarig(Klok.dag(), soorten);
    }

    /** De jarige soort levert dubbele munten op. */
    public static int muntFactor(MinecraftServer server, String soort) {
        // A null species or any species other than today's birthday species gives 1; the birthday
        // species gives 2.
        return soort != null && soort.equals(jarigeSoort()) ? 2 : 1;
    }

    // --- Parade ---------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onParadeInteract(PlayerInteractEvent.EntityInteract event) {
        // Both interact variants go to Parade. For EntityInteract, onInteract below also receives
        // the same event.
        Parade.opInteractie(event, event.getTarget());
    }

    @SubscribeEvent
    public static void onParadeInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // The entity-specific variant gets the same parade handling.
        Parade.opInteractie(event, event.getTarget());
    }

    // --- De tijd tikt -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // De parade krijgt elke tick, ook als er niemand in de safari is.
        Parade.tick(server);
        // The work below runs once every 20 ticks, at ticks 13, 33, 53 and so on.
        if (server.getTickCount() % 20 != 13) {
            return;
        }
        ServerLevel level = Safari.level(server);
        // Without a safari level there is nothing to schedule.
        if (level == null) {
            return;
        }
        // Runs before the player check, so the decorations are renewed even when nobody is in the
        // safari.
        verjaardag(level);
        if (level.players().isEmpty()) {
            return; // niemand om iets te melden of te zien
        }
        long dag = dag(level);
        int t = tijd(level);

        // The key uses the absolute tick of the moment's start plus kind and zone, so the same
        // moment on different days gets different keys. The due time is the current game time plus
        // the ticks left until the start: van 6000 at t 5400 is due 600 ticks from now.
        for (MomentSchema.Moment m : MomentSchema.aankondigen(dag, t)) {
            MELDINGEN.bied(
                    dag * 24000L + m.van() + ":" + m.soort() + ":" + m.zone(),
                    kortTekst(m),
                    level.getGameTime() + m.van() - t
            );
        }
        // At most one announcement per pass is sent, and it goes to every player in the safari
        // level.
        Component regel = MELDINGEN.volgende(level.getGameTime());
        if (regel != null) {
            for (ServerPlayer p : level.players()) {
                p.sendSystemMessage(regel);
            }
        }

        for (MomentSchema.Moment m : MomentSchema.dag(dag)) {
            // This key format must match the one built in voeren and praatje, or running rangers
            // are never found and ended.
            String sleutel = m.soort() + ":" + m.zone() + ":" + m.van();
            if (m.bezig(t)) {
                switch (m.soort()) {
                    case VOEDERTIJD -> voeren(level, m, t);
                    case PRAATJE -> praatje(level, m, t, dag);
                    // Night safari and parade need no ranger here.
                    default -> {
                    }
                }
            } else if (RANGERS.containsKey(sleutel)) {
                // The moment is no longer running but its ranger is still registered, so it is
                // ended.
                eindig(level, sleutel, m, dag);
            }
        }

        // This is a subset of the 20-tick passes: 13, 213, 413 and so on.
        if (server.getTickCount() % 200 == 13) {
            opruimen(level);
        }
    }

    // --- Aankondigen ------------------------------------------------------------------------------

    /** "gui.guhs.safari.voeder.dieren.<zone>" — de dieren die in deze zone gevoerd worden. */
    private static Component dieren(String zone) {
        return Component.translatable("gui.guhs.safari.voeder.dieren." + zone);
    }

    private static Component kortTekst(MomentSchema.Moment m) {
        // The start tick is reduced modulo 24000 to a time of day before it is formatted as a
        // clock time.
        String klok = MomentSchema.klok(m.van() % 24000);
        return switch (m.soort()) {
            case VOEDERTIJD -> Component.translatable("gui.guhs.safari.melding.voeder",
                    dieren(m.zone()), Component.translatable("gui.guhs.safari.zone." + m.zone()), klok);
            case PRAATJE -> Component.translatable("gui.guhs.safari.melding.praatje",
                    Component.translatable("gui.guhs.safari.zone." + m.zone()), klok);
            case NACHTSAFARI -> Component.translatable("gui.guhs.safari.melding.nacht", klok);
            case PARADE -> Component.translatable("gui.guhs.safari.melding.parade", klok);
        };
    }

    // --- Voedertijd ---------------------------------------------------------------------------------

    /** Waar de ranger voert: de plek met het laagste id van de goede soort in die zone. */
    @Nullable
    private static ParkData.Plek voederPlek(String zone) {
        // If the zone has no feeding species, no place can match, and the method returns null.
        String soort = MomentSchema.VOEDER_SOORT.get(zone);
        ParkData.Plek best = null;
        for (ParkData.Plek p : ParkData.get().plekken) {
            if (p.soort().equals(soort) && p.zone().equals(zone)
                    && (best == null || p.id() < best.id())) {
                best = p;
            }
        }
        return best;
    }

    private static void voeren(ServerLevel level, MomentSchema.Moment m, int t) {
        ParkData.Plek plek = voederPlek(m.zone());
        // Without a feeding place the moment is skipped silently.
        if (plek == null) {
            return;
        }
        String sleutel = m.soort() + ":" + m.zone() + ":" + m.van();
        BlockPos c = plek.centrum();
        // Nothing is spawned into an unloaded area; the next pass tries again.
        if (!level.isLoaded(c)) {
            return;
        }

        // On land the ranger stands two blocks along x from the centre; at a water place it stands
        // on the centre itself. In both cases it stands on the surface.
        GuhNpcEntity ranger = ranger(level, sleutel,
                grond(level, c.offset(plek.water() ? 0 : 2, 0, 0)), "gui.guhs.safari.ranger.voeder");
        if (ranger == null) {
            return;
        }

        String soort = MomentSchema.VOEDER_SOORT.get(m.zone());
        // The search box reaches 12 blocks past the place radius horizontally and 12 blocks up and
        // down, and only the fed species is kept.
        for (SafariDier d : level.getEntitiesOfClass(SafariDier.class,
                new AABB(c).inflate(plek.straal() + 12, 12, plek.straal() + 12),
                    d1 -> d1.soort().equals(soort))) {
            // Verre dieren lopen om de beurt naar de ranger; dichtbij af en toe een deeltje
            if (d.distanceToSqr(ranger) > 9 && level.getGameTime() % 40 < 20) {
                d.getNavigation().moveTo(ranger.getX(), ranger.getY(), ranger.getZ(), 1.1);
            } else if (d.distanceToSqr(ranger) <= 9 && level.getRandom().nextInt(3) == 0) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        d.getX(), d.getY() + d.getBbHeight() + 0.3, d.getZ(),
                        2, 0.3, 0.2, 0.3, 0D);
            }
        }
    }

    // --- Het school-praatje -------------------------------------------------------------------------

    /** Waar de ranger staat: drie blokken naast de route, bij de halte van die zone. */
    @Nullable
    private static BlockPos haltePlek(ServerLevel level, String zone) {
        RitData d = RitData.get();
        // Without a route there is no stop, so the talk is not held.
        if (d.route == null) {
            return null;
        }
        for (RitData.Halte h : d.haltes) {
            if (h.zone().equals(zone)) {
                Vec3 p = d.route.op(h.afstand());
                // The direction toward the point 2 further along the route is turned 90 degrees
                // about the vertical axis and scaled to 3, which puts the ranger 3 blocks to the
                // side of the stop.
                Vec3 opzij = d.route.op(h.afstand() + 2).subtract(p).normalize().yRot((float) (Math.PI / 2)).scale(3);
                return grond(level, BlockPos.containing(p.add(opzij)));
            }
        }
        return null;
    }

    private static void praatje(ServerLevel level, MomentSchema.Moment m, int t, long dag) {
        String sleutel = m.soort() + ":" + m.zone() + ":" + m.van();
        BlockPos plek = haltePlek(level, m.zone());
        // A missing stop or an unloaded spot skips this pass without spawning.
        if (plek == null || !level.isLoaded(plek)) {
            return;
        }
        GuhNpcEntity ranger = ranger(level, sleutel, plek, "gui.guhs.safari.ranger.praatje");
        if (ranger == null) {
            return;
        }

        // Wie in de eerste 300 ticks in de buurt is, telt als luisteraar
        int verstreken = t - m.van();
        // The set stays under the moment's key until eindig removes it.
        Set<UUID> luisteraars = LUISTERAARS.computeIfAbsent(sleutel, k -> new HashSet<>());
        for (ServerPlayer p : level.players()) {
            // 14 blokken
            if (p.distanceToSqr(ranger) < 14 * 14 && verstreken < 300) {
                luisteraars.add(p.getUUID());
            }
        }

        // Elke 10 sec een feit in de chat, vier in totaal
        int regel = verstreken / PRAATJE_ELKE;
        if (regel < 4 && verstreken % PRAATJE_ELKE < 20) {
            Component tekst = Component.translatable("gui.guhs.safari.ranger.zegt",
                    Component.translatable("gui.guhs.safari.feit." + m.zone() + "." + regel))
                    .withStyle(ChatFormatting.GREEN);
            for (ServerPlayer p : level.players()) {
                // Facts reach players within 16 blocks, a wider radius than the 14 used for
                // listening.
                if (p.distanceToSqr(ranger) < 16 * 16) {
                    p.sendSystemMessage(tekst);
                }
            }
        }
    }

    /** Het praatje is klaar: wie luisterde en er nog staat krijgt de munten. */
    private static void eindig(ServerLevel level, String sleutel, MomentSchema.Moment m, long dag) {
        // The entry is removed first. If the ranger's entity cannot be found, e stays null and no
        // rewards are paid.
        UUID id = RANGERS.remove(sleutel);
        Entity e = id == null ? null : level.getEntity(id);

        if (m.soort() == MomentSchema.Soort.PRAATJE) {
            Set<UUID> luisteraars = LUISTERAARS.remove(sleutel);
            if (luisteraars != null && e != null) {
                for (ServerPlayer p : level.players()) {
                    // A listener must still be within 16 blocks of the ranger when the talk ends
                    // to be paid.
                    if (!luisteraars.contains(p.getUUID()) || p.distanceToSqr(e) >= 16 * 16) {
                        continue;
                    }
                    // A result of 0 means nothing was credited, and that player gets the
                    // bedankt_vol message instead.
                    int n = SafariMunten.verdienDagelijks(p, "praatje", PRAATJE_MUNTEN,
                            PRAATJE_DAGMAX, "praatje");
                    p.sendSystemMessage(Component.translatable(
                            n > 0 ? "gui.guhs.safari.ranger.bedankt" : "gui.guhs.safari.ranger.bedankt_vol")
                            .withStyle(ChatFormatting.GREEN));
                }
            }
        }
        // The ranger vanishes in a puff whether or not the moment was a talk.
        if (e != null) {
            level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(), 8, 0.3, 0.3, 0.3, 0.02D);
            e.discard();
        }
    }

    // --- De ranger zelf ------------------------------------------------------------------------------

    @Nullable
    private static GuhNpcEntity ranger(ServerLevel level, String sleutel, BlockPos plek, String naam) {
        UUID id = RANGERS.get(sleutel);
        // An existing living ranger is reused. If its entity is not found, for example because it
        // is unloaded, a new one is spawned and replaces the map entry, and the old one is later
        // removed by opruimen.
        if (id != null && level.getEntity(id) instanceof GuhNpcEntity g && !g.isRemoved()) {
            return g;
        }
        GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.EVENT);
        // If the entity cannot be created, the callers skip this pass.
        if (npc == null) {
            return null;
        }
        npc.setKind(GuhNpcEntity.Kind.BOSWACHTERGUH);
        // Placed at the centre of the block with a random yaw.
        npc.snapTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, level.getRandom().nextFloat() * 360, 0);
        npc.setCustomName(Component.translatable(naam));
        npc.setCustomNameVisible(true);
        // onInteract and opruimen both recognise rangers by this tag.
        npc.addTag(RANGER_TAG);
        level.addFreshEntity(npc);
        level.sendParticles(ParticleTypes.POOF, npc.getX(), npc.getY() + 0.5, npc.getZ(), 8, 0.3, 0.3, 0.3, 0.02D);
        // Registered only after it has been added to the level, so later passes find it under the
        // same key.
        RANGERS.put(sleutel, npc.getUUID());
        return npc;
    }

    private static void opruimen(ServerLevel level) {
        // Copying the UUIDs and the entity list lets entities be discarded while the loop runs.
        Set<UUID> nu = new HashSet<>(RANGERS.values());
        for (Entity e : Lists.newArrayList(TikWacht.alle(level.getAllEntities()))) {
            if (e instanceof GuhNpcEntity && e.entityTags().contains(RANGER_TAG) && !nu.contains(e.getUUID())) {
                e.discard(); // achtergebleven ranger zonder lopend moment
            }
        }
    }

    private static BlockPos grond(ServerLevel level, BlockPos p) {
        // Gives the column position directly above the highest motion-blocking block, with leaves
        // ignored.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p);
    }

    // --- Praten met de ranger --------------------------------------------------------------------

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget().entityTags().contains(RANGER_TAG)) {
            // Cancelled for both hands so rangers take no other interaction. The greeting is sent
            // only on the server and only for the main hand, so it appears once.
            event.setCanceled(true);
            if (!event.getLevel().isClientSide() && event.getHand() == InteractionHand.MAIN_HAND) {
                event.getEntity().sendSystemMessage(
                        Component.translatable("gui.guhs.safari.ranger.hoi").withStyle(ChatFormatting.GREEN));
            }
        }
    }

    // --- Gefeliciteerd ----------------------------------------------------------------------------

    /**
     * Wie de safari binnenkomt hoort eenmaal per dag (volgens {@code Klok.dag}) welke soort jarig is.
     */
    @SubscribeEvent
    public static void onDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && event.getTo() == Safari.DIM) {
            String soort = jarigeSoort();
            // Set.add returns false for a pair that is already present, so each player hears it at
            // most once per Klok.dag value. An empty species sends nothing.
            if (!soort.isEmpty()
                    && JARIG_GEMELD.add(p.getUUID() + ":" + Klok.dag())) {
                p.sendSystemMessage(Component.translatable("gui.guhs.safari.moment.jarig",
                        Component.translatable("entity.guhs.safari." + soort))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
    }

    private static void verjaardag(ServerLevel level) {
        Opslag o = Opslag.get(level.getServer());
        long vandaag = Klok.dag();
        // Already decorated for this day.
        if (o.dag == vandaag) {
            return;
        }
        // If the mod's cake block is not registered, vanilla cake is used; without a garland
        // block, no posts or garlands are placed.
        Block taart = blok("guhs:guh_taart", Blocks.CAKE);
        Block slinger = blok("guhs:feestslingers", null);
        List<Long> nieuw = new ArrayList<>();
        for (long packed : o.blokken) {
            BlockPos b = BlockPos.of(packed);
            if (!level.isLoaded(b)) {
                // The positions of unloaded cells are carried into the new list so they can be
                // cleared on a later day.
                nieuw.add(packed); // niet geladen: bewaren voor een latere keer
                continue;
            }
            // Loaded cells are set to air only if they still hold cake, garland or fence, which
            // leaves player changes alone. Flag 2 sends the change to clients.
            if (level.isLoaded(b) && (level.getBlockState(b).is(taart)
                    || (slinger != null && level.getBlockState(b).is(slinger))
                    || level.getBlockState(b).is(Blocks.DARK_OAK_FENCE))) {
                level.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
            }
        }

        String soort = jarigeSoort();
        int n = 0;
        for (ParkData.Plek p : ParkData.get().plekken) {
            // At most 3 land places of the birthday species get a cake.
            if (!p.soort().equals(soort) || p.water() || n >= 3) {
                continue;
            }
            BlockPos c = p.centrum();
            if (!level.isLoaded(c)) {
                continue;
            }
            // The cake goes one block diagonally from the centre, on the surface. The cell must be
            // air, free of fluid, and rest on a block with a sturdy top face.
            BlockPos g = grond(level, c.offset(1, 0, 1));
            if (!level.getBlockState(g).isAir()
                    || !level.getBlockState(g.below()).isFaceSturdy(level, g.below(), Direction.UP)
                    || !level.getFluidState(g).isEmpty()) {
                continue;
            }
            level.setBlock(g, taart.defaultBlockState(), 2);
            nieuw.add(g.asLong());
            // Twee palen naast de taart met slingers ertussen, als het slingerblok bestaat
            if (slinger != null) {
                for (int dx : new int[]{-2, 2}) {
                    BlockPos paal = grond(level, g.offset(dx, 0, 0));
                    // A post is placed only if both of its cells are air and its height is within
                    // one block of the cake.
                    if (level.getBlockState(paal).isAir() && level.getBlockState(paal.above()).isAir()
                            && Math.abs(paal.getY() - g.getY()) <= 1) {
                        level.setBlock(paal, Blocks.DARK_OAK_FENCE.defaultBlockState(), 2);
                        level.setBlock(paal.above(), Blocks.DARK_OAK_FENCE.defaultBlockState(), 2);
                        nieuw.add(paal.asLong());
                        nieuw.add(paal.above().asLong());
                    }
                }
                // The garland row is one block above the cake and spans x offsets -1 to 1.
                for (int dx = -1; dx <= 1; dx++) {
                    BlockPos s = g.offset(dx, 1, 0);
                    if (level.getBlockState(s).isAir()) {
                        BlockState st = slinger.defaultBlockState();
                        level.setBlock(s, st, 2);
                        nieuw.add(s.asLong());
                    }
                }
            }
            n++;
        }
        // The day and the list are left unchanged, so the next pass repeats both the clearing and
        // the placing.
        if (n == 0) {
            return; // niets geplaatst: de volgende keer opnieuw proberen
        }
        o.dag = vandaag;
        o.blokken = nieuw;
        o.setDirty();
    }

    @Nullable
    private static Block blok(String id, @Nullable Block anders) {
        // An id that is not in the registry gives the fallback, which may be null.
        return BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).orElse(anders);
    }

    // --- Het programma zelf ---------------------------------------------------------------------------

    public static Component schema(Level level) {
        long dag = dag(level);
        int t = tijd(level);
        MutableComponent uit = Component.translatable("gui.guhs.safari.schema.titel",
                MomentSchema.klok(t)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (MomentSchema.Moment m : MomentSchema.dag(dag)) {
            // With t 7000, a moment from 6000 to 6900 is "geweest", one that is running is "nu",
            // and a later one is "straks".
            String status = m.bezig(t) ? "nu" : (t >= m.tot() ? "geweest" : "straks");
            Component wat = switch (m.soort()) {
                case VOEDERTIJD -> Component.translatable("gui.guhs.safari.schema.voeder",
                        dieren(m.zone()), Component.translatable("gui.guhs.safari.zone." + m.zone()));
                case PRAATJE -> Component.translatable("gui.guhs.safari.schema.praatje",
                        Component.translatable("gui.guhs.safari.zone." + m.zone()));
                case NACHTSAFARI -> Component.translatable("gui.guhs.safari.schema.nacht");
                case PARADE -> Component.translatable("gui.guhs.safari.schema.parade");
            };
            // Green for running, gray for past and white for upcoming; the same key also picks the
            // status text.
            ChatFormatting kleur = status.equals("nu") ? ChatFormatting.GREEN
                    : status.equals("geweest") ? ChatFormatting.GRAY : ChatFormatting.WHITE;
            // Each moment adds one line: its start time, what happens and its status.
            uit.append("\n").append(Component.literal(MomentSchema.klok(m.van()) + "  ").withStyle(kleur))
                    .append(wat.copy().withStyle(kleur))
                    .append(Component.translatable("gui.guhs.safari.schema." + status)
                            .withStyle(kleur, ChatFormatting.ITALIC));
        }
        String soort = jarigeSoort();
        // The birthday line is left out when no species is a birthday species.
        if (!soort.isEmpty()) {
            uit.append("\n").append(Component.translatable("gui.guhs.safari.schema.jarig",
                    Component.translatable("entity.guhs.safari." + soort)).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return uit;
    }

    /** Welke dag de taarten geplaatst zijn en waar, zodat ze de volgende dag weer weg kunnen. */
    static final class Opslag extends SavedData {
        /**
         * Saved under the name "safari_momenten" through the save and load methods below.
         */
        static final SavedDataType<Opslag> TYPE =
                GuhSavedData.tagType("safari_momenten", Opslag::new, Opslag::load, Opslag::save);

        /**
         * Long.MIN_VALUE never equals a real day, so the first pass always decorates.
         */
        long dag = Long.MIN_VALUE;
        List<Long> blokken = new ArrayList<>();

        static Opslag get(MinecraftServer server) {
            // Always kept in the overworld's data storage, even though the blocks are in the
            // safari level.
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }

        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putLong("Dag", dag);
            ListTag l = new ListTag();
            for (long packed : blokken) {
                l.add(LongTag.valueOf(packed));
            }
            t.put("Blokken", l);
            return t;
        }

        private static Opslag load(CompoundTag t) {
            Opslag o = new Opslag();
            // A missing Dag key gives Long.MIN_VALUE, so decorating runs again.
            o.dag = t.getLongOr("Dag", Long.MIN_VALUE);
            for (Tag b : t.getListOrEmpty("Blokken")) {
                // Entries that are not long tags are skipped.
                if (b instanceof LongTag lt) {
                    o.blokken.add(lt.longValue());
                }
            }
            return o;
        }
    }
}
