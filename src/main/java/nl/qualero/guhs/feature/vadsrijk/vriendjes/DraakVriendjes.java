/*
 * Spawns and animates small companion creatures around dragon entities on the server. Once a
 * second, zoek opens a Groep for each dragon that qualifies under roze and has a player in range.
 * Each call of tick advances every Groep, which adds one creature every 3 to 8 ticks up to MAX and
 * moves each Vriendje through its roles GROND, ZIT, FLADDER, NAAR and WEG. A group switches to
 * departure once its dragon stops qualifying or loses its viewers, and it is dropped from GROEPEN
 * when its last creature is gone. register must run first so that the entity types, the tick hook
 * and the commands exist.
 */
package nl.qualero.guhs.feature.vadsrijk.vriendjes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Vahoegnir;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3WereldPlekken;
import nl.qualero.guhs.world.TikWacht;

/**
 * De diertjes in en rond de draak: ze verschijnen één voor één zodra er een speler in de buurt is,
 * lopen rond op de grond, zitten op de rug van de draak of fladderen eromheen, en vertrekken
 * weer als de draak weg is of niemand meer kijkt.
 */
public final class DraakVriendjes {

    /**
     * Only static state and helpers live here, so the class is never instantiated.
     */
    private DraakVriendjes() {}

    /** Maximale horizontale afstand van een grondplek tot de draak. */
    public static final double STRAAL = 25.0;
    /** Afstand waarbinnen een speler moet zijn om de vriendjes te laten komen. */
    public static final double KIJKER = 48.0;
    /** Maximaal aantal vriendjes per draak. */
    public static final int MAX = 32;

    /**
     * Deferred register for the two entity types below; its entries only become real once register
     * hands it to the mod bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");

    /**
     * A small 0.4-block creature; noSave keeps it out of saved chunks, so creatures are never
     * restored from disk and groups spawn them afresh.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VriendjeEntity>> VRIENDJE =
            ENTITIES.register("vr_draakvriendje", () -> EntityType.Builder.of(VriendjeEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).noSave().fireImmune()
                    .clientTrackingRange(6).updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_draakvriendje"))));

    /**
     * The 4 by 3.6 pink dragon, also noSave and fire immune, tracked by clients from twice as far
     * as the creatures.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RozeDraak>> ROZE_DRAAK =
            ENTITIES.register("vr_roze_draak", () -> EntityType.Builder.of(RozeDraak::new, MobCategory.MISC)
                    .sized(4.0f, 3.6f).noSave().fireImmune()
                    .clientTrackingRange(12).updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_roze_draak"))));

    /** Extra draken die via {@link #volg} zijn aangemeld (zwak vastgehouden). */
    private static final Set<Entity> EXTRA = Collections.newSetFromMap(new WeakHashMap<>());
    /** Lopende groepen: draak → groep. */
    private static final Map<Entity, Groep> GROEPEN = new IdentityHashMap<>();

    /**
     * Must be called with the mod bus during setup; it wires the entity register, the tick handler
     * and two game-bus listeners.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // The posted handler drives both the creature groups and RozeDraakBeheer, in that order,
        // see opTick.
        TikWacht.post("DraakVriendjes.opTick", DraakVriendjes::opTick);
        // Bij het stoppen van de server alle groepen en extra draken vergeten.
        NeoForge.EVENT_BUS.addListener(
                (ServerStoppingEvent e) -> {
                    // The static maps would otherwise keep entities of the stopped server, so they
                    // are emptied together with RozeDraakBeheer's state.
                    GROEPEN.clear();
                    EXTRA.clear();
                    RozeDraakBeheer.wis();
                });
        NeoForge.EVENT_BUS.addListener(DraakVriendjes::commando);
    }

    /** vriendjes draak nest|bezoek|timer — test-commando's onder de vadsrijk-wortel. */
    private static void commando(RegisterCommandsEvent event) {
        // Gamemaster-only literal; VadsrijkCommando.wortel attaches it under the shared root
        // before it is registered with the dispatcher.
        var m = Commands.literal("vriendjes")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        m.then(Commands.literal("draak")
                .then(Commands.literal("nest").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel rijk = Vadsrijk.level(c.getSource().getServer());
                    BlockPos b = RozeDraakBeheer.nestPlek();
                    // A missing level or nest position ends the command with result 0 before the
                    // player is changed in any way.
                    if (rijk == null || b == null) {
                        c.getSource().sendFailure(Component.literal("Geen nest-POI gevonden"));
                        return 0;
                    }
                    // Deze speler ziet de roze draak nu ook zonder zone3_klaar.
                    RozeDraakBeheer.DEV_ZIEN.add(p.getUUID());
                    // Naar de nest_rand-plek, of anders 14 blokken naast het nest.
                    BlockPos rand = Z3WereldPlekken.plek("nest_rand");
                    // With no nest_rand position, the player lands 14 blocks towards +Z from the
                    // nest.
                    BlockPos naar = rand != null ? rand : b.offset(0, 0, 14);
                    // Teleports to the block centre (+0.5 on X and Z), one block above the target,
                    // and keeps the player's current yaw and pitch.
                    p.teleportTo(rijk, naar.getX() + 0.5, naar.getY() + 1, naar.getZ() + 0.5,
                            Set.of(), p.getYRot(), p.getXRot(), true);
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Roze Vahoegnir rust in het nest (jij ziet hem nu ook zonder zone3_klaar)"), false);
                    return 1;
                }))
                .then(Commands.literal("bezoek").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    RozeDraakBeheer.DEV_ZIEN.add(p.getUUID());
                    // A null dragon means no landing place was found; the player has already been
                    // added to DEV_ZIEN at that point.
                    RozeDraak d = RozeDraakBeheer.bezoek(p);
                    if (d == null) {
                        c.getSource().sendFailure(Component.literal(
                                "Geen veilige landingsplek hier (ga naar een plein of kampvuur in zone 1/2)"));
                        return 0;
                    }
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Vahoegnir komt op bezoek: landt bij " + BlockPos.containing(d.plek).toShortString())
                            .withStyle(ChatFormatting.LIGHT_PURPLE), false);
                    return 1;
                }))
                .then(Commands.literal("timer").executes(c -> {
                    // Only asks RozeDraakBeheer for an early visit; the reply does not confirm
                    // that one will happen.
                    RozeDraakBeheer.bezoekNu(c.getSource().getPlayerOrException());
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Volgende bezoek: zo meteen (als het mag)"), false);
                    return 1;
                })));
        event.getDispatcher().register(VadsrijkCommando.wortel(m));
    }

    /** Laat ook deze draak vriendjes krijgen. */
    public static void volg(Entity draak) {
        // Adding a dragon does not start a group by itself; zoek picks it up within a second once
        // a viewer is in range.
        EXTRA.add(draak);
    }

    /** Of deze draak (nu) vriendjes mag hebben. */
    public static boolean roze(Entity e) {
        // Removed entities never qualify. A RozeDraak needs opGrond, a Vahoegnir needs at least 5
        // splinters, and any other entity needs membership in EXTRA. Groep.tick checks this every
        // tick, so a dragon that stops qualifying sends its creatures away.
        if (e.isRemoved()) return false;
        if (e instanceof RozeDraak r) return r.opGrond();
        if (e instanceof Vahoegnir v) return v.splinters() >= 5;
        return EXTRA.contains(e);
    }

    /** Hoeveel vriendjes er rond deze draak zijn. */
    public static int aantal(Entity draak) {
        Groep g = GROEPEN.get(draak);
        // Counts creatures that are still in the group, including those already leaving.
        return g == null ? 0 : g.vriendjes.size();
    }

    /** De vriendje-entities rond deze draak. */
    public static List<VriendjeEntity> rond(Entity draak) {
        Groep g = GROEPEN.get(draak);
        List<VriendjeEntity> l = new ArrayList<>();
        // Returns a new list, so callers can change it without affecting the group.
        if (g != null) for (Vriendje v : g.vriendjes) l.add(v.entity);
        return l;
    }

    // ---- tick ----

    private static void opTick(ServerTickEvent.Post e) {
        // Creature groups tick before the pink-dragon manager on each call.
        tick(e.getServer());
        RozeDraakBeheer.tick(e.getServer());
    }

    static void tick(MinecraftServer server) {
        // Eén keer per seconde zoeken naar draken die een groep moeten krijgen.
        if (server.getTickCount() % 20 == 0) zoek(server);
        if (GROEPEN.isEmpty()) return;
        // Removing through the iterator lets finished groups leave the map during the loop without
        // a ConcurrentModificationException.
        var it = GROEPEN.values().iterator();
        while (it.hasNext()) {
            if (it.next().tick()) it.remove();
        }
    }

    /** Start groepen voor roze Vahoegnirs bij spelers en voor aangemelde draken met kijkers. */
    private static void zoek(MinecraftServer server) {
        // Vahoegnirs are only searched in the Vadsrijk level, inside each player's box grown by
        // KIJKER on every axis; begin then applies the exact distance test.
        ServerLevel rijk = Vadsrijk.level(server);
        if (rijk != null) {
            for (ServerPlayer p : rijk.players()) {
                for (Vahoegnir v : rijk.getEntitiesOfClass(Vahoegnir.class, p.getBoundingBox().inflate(KIJKER),
                        DraakVriendjes::roze)) begin(v);
            }
        }
        // Iterates over a copy because removed dragons are taken out of EXTRA inside the loop.
        for (Entity d : new ArrayList<>(EXTRA)) {
            if (d.isRemoved()) {
                EXTRA.remove(d);
            } else if (d.level() instanceof ServerLevel && kijkers(d)) {
                begin(d);
            }
        }
    }

    private static void begin(Entity draak) {
        // An existing group is never replaced, so each dragon has at most one group at a time.
        if (!GROEPEN.containsKey(draak) && kijkers(draak)) {
            GROEPEN.put(draak, new Groep(draak));
        }
    }

    static boolean kijkers(Entity draak) {
        for (Player p : draak.level().players()) {
            // Squared distances are compared: 48² is 2304, so a player 40 blocks away (1600)
            // counts and one 50 blocks away (2500) does not.
            if (!p.isRemoved() && p.distanceToSqr(draak) < KIJKER * KIJKER
                    // Een RozeDraak telt alleen spelers naar wie hij wordt uitgezonden.
                    && (!(draak instanceof RozeDraak r) || p instanceof ServerPlayer sp && r.broadcastToPlayer(sp))) {
                return true;
            }
        }
        return false;
    }

    // ---- soorten ----

    enum Soort {
        /**
         * VINK and MEES are the birds (see vogel) and are the only kinds that can perch on a seat;
         * VLINDER flies but never perches, and the other three kinds stay on the ground.
         */
        VINK("pluisvinkje", "pluisvinkje", new String[]{"textures/entity/pluisvinkje.png"},
                "animation.pluisvinkje.idle", "animation.pluisvinkje.hop",
                "animation.pluisvinkje.fly", new String[]{"animation.pluisvinkje.peck", "animation.pluisvinkje.blij"},
                true, 1.0f),
        MEES("kaasmeesje", "kaasmeesje", new String[]{"textures/entity/kaasmeesje.png"},
                "animation.kaasmeesje.idle", "animation.kaasmeesje.hop",
                "animation.kaasmeesje.fly", new String[]{"animation.kaasmeesje.peck"},
                true, 1.0f),
        /**
         * Ground kinds have vliegt false and no fly animation; naar and naarZit fall back to the
         * walk animation when vlieg is null.
         */
        EEKHOORN("pluiseekhoorntje", "pluiseekhoorntje", new String[]{"textures/entity/pluiseekhoorntje.png"},
                "idle", "walk", null, new String[]{"zit", "eet", "blij", "graaf"}, false, 1.0f),
        KONIJN("guh_konijntje", "guh_konijntje", new String[]{
                "textures/entity/guh_konijntje_roze.png", "textures/entity/guh_konijntje_wit.png",
                "textures/entity/guh_konijntje.png", "textures/entity/guh_konijntje_choco.png"},
                "idle", "walk", null, new String[]{"zit", "eet", "blij", "binky"}, false, 1.0f),
        MUIS("pieppiepmuisje", "pieppiepmuisje", new String[]{"textures/vadsrijk/vriendjes/muisje_roze.png"},
                "idle", "walk", null, new String[]{"zit", "eet", "blij", "piep"}, false, 1.0f),
        /**
         * For the butterfly, stil is "zit" and vliegt is true, but vogel() is false, so it hovers
         * and lands without ever taking a seat.
         */
        VLINDER("knabbelvlindertje", "knabbelvlindertje",
                new String[]{"textures/entity/knabbelvlindertje_roze.png",
                        "textures/entity/knabbelvlindertje_lila.png",
                        "textures/entity/knabbelvlindertje_mint.png",
                        "textures/entity/knabbelvlindertje_kaasgeel.png"},
                "zit", "fly", "fly", new String[]{"zit"}, true, 1.0f);

        final String model;
        final String anims;
        final String[] texturen;// per vriendje wordt er één willekeurig gekozen
        final String stil;      // stilstaan op de grond of op de rug
        final String loop;      // lopen
        final String vlieg;     // vliegen, of null voor soorten zonder vlieg-animatie
        final String[] bezig;   // bezig-animaties op de grond en op de rug
        /**
         * Selects the spawn path in komt, and lets GROND take off instead of walking.
         */
        final boolean vliegt;
        final float schaal;

        Soort(String model, String anims, String[] texturen, String stil, String loop, @Nullable String vlieg,
              String[] bezig, boolean vliegt, float schaal) {
            this.model = model; this.anims = anims; this.texturen = texturen;
            this.stil = stil; this.loop = loop; this.vlieg = vlieg; this.bezig = bezig;
            this.vliegt = vliegt; this.schaal = schaal;
        }

        /**
         * Birds are the kinds that may take seats on the dragon, both when spawning and later from
         * GROND or FLADDER.
         */
        boolean vogel() { return this == VINK || this == MEES; }
    }

    /** Vaste volgorde waarin de soorten verschijnen. */
    private static final Soort[] VOLGORDE = {
            Soort.VINK, Soort.EEKHOORN, Soort.VLINDER, Soort.MEES, Soort.VINK, Soort.EEKHOORN, Soort.VLINDER,
            Soort.KONIJN, Soort.VINK, Soort.MUIS, Soort.MEES, Soort.VLINDER, Soort.EEKHOORN, Soort.VINK,
            Soort.VLINDER, Soort.KONIJN, Soort.MEES, Soort.EEKHOORN, Soort.MUIS, Soort.VINK, Soort.VLINDER,
            Soort.MEES, Soort.EEKHOORN, Soort.VINK, Soort.KONIJN, Soort.VLINDER, Soort.MUIS, Soort.MEES,
            Soort.EEKHOORN, Soort.VINK, Soort.VLINDER, Soort.VINK
    };

    /** Zitplekken op de draak: {opzij, omhoog, naar voren}, gedraaid met de draak. */
    private static final double[][] ZITPLEK = {
            {0.0, 3.55, 0.2}, {0.55, 3.45, -0.7}, {-0.55, 3.45, 0.9}, {0.0, 3.75, 1.2},
            {0.0, 2.95, -2.2}, {0.0, 2.65, -3.4}, {0.0, 2.45, -4.6}, {0.0, 2.15, -5.7}
    };

    // ---- de groep ----

    enum Rol { GROND, ZIT, FLADDER, NAAR, WEG }

    /**
     * All state for one dragon, owned by GROEPEN until tick returns true.
     */
    static final class Groep {
        final Entity draak;
        final List<Vriendje> vriendjes = new ArrayList<>();
        /**
         * Parallel to ZITPLEK: bezet[i] is true while a creature is on its way to seat i or
         * sitting on it.
         */
        final boolean[] bezet = new boolean[ZITPLEK.length];
        int ticks;
        int volgende;
        /**
         * Once set, this is never cleared; the group then only winds down and is removed when it
         * is empty.
         */
        boolean weg;
        Vec3 vorige;
        /**
         * Blocks the dragon moved during the last tick; the limits 0.2 and 0.25 used below mean 4
         * and 5 blocks per second.
         */
        double snelheid;

        Groep(Entity draak) {
            this.draak = draak;
            // Starting from the current position keeps the first speed reading at 0 instead of a
            // jump from the origin.
            this.vorige = draak.position();
        }

        ServerLevel serverLevel() {
            // The cast assumes the dragon is in a ServerLevel, which zoek ensures before a group
            // is created.
            return (ServerLevel) draak.level();
        }

        RandomSource random() {
            return draak.level().getRandom();
        }

        /** De wereldpositie van zitplek [i], met de draak meegedraaid. */
        Vec3 zitplek(int i) {
            // Worked example at yaw 0: voor is (0,0,1) and zij is (1,0,0), so seat {0.55, 3.45,
            // -0.7} lies at offset (+0.55, +3.45, -0.7).
            double[] z = ZITPLEK[i];
            float yaw = draak instanceof LivingEntity l ? l.yBodyRot : draak.getYRot();
            double rad = Math.toRadians(yaw);
            // At yaw 90, voor becomes (-1,0,0) and zij becomes (0,0,1), so the same seat moves to
            // offset (+0.7, +3.45, +0.55).
            Vec3 voor = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
            Vec3 zij = new Vec3(Math.cos(rad), 0, Math.sin(rad));
            // Body yaw is used for living dragons, so the seats follow the body rather than the
            // head.
            return draak.position().add(voor.scale(z[2])).add(zij.scale(z[0])).add(0, z[1], 0);
        }

        /** Een droge, vrije grondplek rond [bij] (of rond de draak als [bij] null is), of null. */
        @Nullable
        Vec3 grondplek(@Nullable Vec3 bij, double straal) {
            ServerLevel sl = serverLevel();
            Vec3 m = bij != null ? bij : draak.position();
            // Up to 10 random points are tried; each failed attempt moves on to the next one, and
            // null comes back only after all 10 fail.
            for (int poging = 0; poging < 10; poging++) {
                double a = random().nextDouble() * Math.PI * 2;
                // Rond [bij] dichtbij; rond de draak minstens 3 blokken van het midden.
                double d = bij != null ? 0.8 + random().nextDouble() * straal
                        : 3.0 + random().nextDouble() * (straal - 3.0);
                // Near [bij] the distance is 0.8 to 0.8+straal; around the dragon it is 3 to
                // straal, so with straal 25 that is 3 to 25 blocks.
                double x = m.x + Math.cos(a) * d;
                double z = m.z + Math.sin(a) * d;
                // Points more than 25 blocks from the dragon are rejected even when searching
                // around [bij], so short walks stay inside the area.
                if (Math.hypot(x - draak.getX(), z - draak.getZ()) > 25) continue;
                // Rejects points inside the dragon's box, grown by 0.5 sideways and 2 vertically,
                // tested at the dragon's height plus 0.5.
                if (draak.getBoundingBox().inflate(0.5, 2.0, 0.5).contains(x, draak.getY() + 0.5, z)) continue;
                // Van boven naar beneden naar het eerste vaste blok zoeken.
                int top = Mth.floor(m.y) + 6;
                // The scan covers 21 levels, from 6 above to 14 below the centre's block height.
                int bodem = Mth.floor(m.y) - 14;
                for (int y = top; y >= bodem; y--) {
                    BlockPos b = BlockPos.containing(x, y, z);
                    BlockState s = sl.getBlockState(b);
                    // Blocks without collision, such as air or grass, are passed over while
                    // scanning down.
                    if (s.getCollisionShape(sl, b).isEmpty()) continue;
                    BlockPos boven = b.above();
                    // The first solid block decides the attempt: fluid in it, a solid block in
                    // either of the two cells above, or fluid just above ends this attempt through
                    // break.
                    if (!s.getFluidState().isEmpty()
                            || !sl.getBlockState(boven).getCollisionShape(sl, boven).isEmpty()
                            || !sl.getBlockState(boven.above()).getCollisionShape(sl, boven.above()).isEmpty()
                            || !sl.getFluidState(boven).isEmpty()) break;   // alleen droge blokken met twee vrije blokken erboven
                    // Standing height is the top of the collision shape, so a bottom slab at y=64
                    // gives 64.5 and a full block gives 65.0.
                    double topY = s.getCollisionShape(sl, b).max(Direction.Axis.Y);
                    return new Vec3(x, y + topY, z);
                }
            }
            return null;
        }

        int vrijeZitplek() {
            List<Integer> vrij = new ArrayList<>();
            for (int i = 0; i < bezet.length; i++) if (!bezet[i]) vrij.add(i);
            // Picks uniformly among the free seats, or returns -1 when all 8 are taken.
            return vrij.isEmpty() ? -1 : vrij.get(random().nextInt(vrij.size()));
        }

        Vec3 luchtplek() {
            double a = random().nextDouble() * Math.PI * 2;
            double d = 3.0 + random().nextDouble() * 9.0;
            // A point 3 to 12 blocks out horizontally and 2.5 to 7.5 blocks above the dragon's
            // feet.
            return draak.position().add(Math.cos(a) * d, 2.5 + random().nextDouble() * 5.0, Math.sin(a) * d);
        }

        /** @return true als de groep klaar is en uit de map mag. */
        boolean tick() {
            // Returns true only after departure has begun and every creature has left.
            ticks++;
            boolean levend = roze(draak) && draak.level() instanceof ServerLevel;
            // Because && binds tighter than ||, a dragon that no longer qualifies triggers
            // departure at once, while viewers are only checked every 20 ticks.
            if (!weg && (!levend || ticks % 20 == 0 && !kijkers(draak))) {
                weg = true;
                for (Vriendje v : vriendjes) v.vertrek(this);
            }

            // Speed is not updated once the dragon no longer qualifies, so the last value stays in
            // use while the creatures leave.
            if (levend) {
                snelheid = draak.position().distanceTo(vorige);
                vorige = draak.position();
            }

            // Verschijnen: om de paar ticks één nieuw vriendje.
            if (!weg && vriendjes.size() < MAX && ticks >= volgende) {
                // VOLGORDE has 32 entries, matching MAX; because creatures can leave, the size can
                // go down again, and kinds then repeat from earlier in the order.
                komt(VOLGORDE[vriendjes.size() % VOLGORDE.length]);
                // Next spawn 3 to 8 ticks later; volgende starts at 0, so the first creature comes
                // on the group's first tick.
                volgende = ticks + 3 + random().nextInt(6);
            }

            // New creatures are ticked in the same pass as the others; a false result drops them
            // from the list.
            vriendjes.removeIf(v -> !v.tick(this));
            return weg && vriendjes.isEmpty();
        }

        void komt(Soort s) {
            ServerLevel sl = serverLevel();
            // Texture chosen once per creature; KONIJN and VLINDER have four to pick from.
            String tex = s.texturen[random().nextInt(s.texturen.length)];
            Vriendje v;
            if (s.vliegt) {
                // Vliegers komen van ver en hoog aanvliegen.
                double a = random().nextDouble() * Math.PI * 2;
                // Flyers start 31 blocks out, beyond the 25-block ground radius, and 8 to 14
                // blocks above the dragon.
                Vec3 van = draak.position().add(Math.cos(a) * 31.0, 8.0 + random().nextDouble() * 6.0, Math.sin(a) * 31.0);
                VriendjeEntity f = VriendjeEntity.maak(sl, draak, van, 0, s.model, tex, s.anims, s.vlieg, s.schaal);
                // A failed spawn leaves the list unchanged, so the same kind is tried again when
                // tick reaches volgende, 3 to 8 ticks later.
                if (f == null) return;
                v = new Vriendje(s, f);
                // Birds take a free seat one time in three; otherwise they land on the ground half
                // the time and hover if no spot is found, while butterflies always hover.
                int zit = s.vogel() && random().nextInt(3) == 0 ? vrijeZitplek() : -1;
                if (zit >= 0) v.naarZit(this, zit);
                else if (s.vogel() && random().nextBoolean()) {
                    Vec3 g = grondplek(null, STRAAL);
                    if (g != null) v.naar(this, g, Rol.GROND, 0.35, 0.5);
                    else v.fladder(this);
                } else v.fladder(this);
            } else {
                // Muis en eekhoorn verschijnen soms meteen op de rug, de rest op de grond.
                int zit = (s == Soort.MUIS || s == Soort.EEKHOORN) && random().nextInt(4) == 0 ? vrijeZitplek() : -1;
                // A quarter of mice and squirrels appear directly on a free seat; the other ground
                // creatures need a ground spot.
                Vec3 g = zit >= 0 ? zitplek(zit) : grondplek(null, STRAAL);
                // Without a ground spot this spawn is skipped and retried later, exactly as when
                // maak fails.
                if (g == null) return;
                VriendjeEntity f = VriendjeEntity.maak(sl, draak, g, random().nextFloat() * 360, s.model, tex, s.anims, s.stil, s.schaal);
                if (f == null) return;
                v = new Vriendje(s, f);
                if (zit >= 0) {
                    v.rol = Rol.ZIT;
                    v.zit = zit;
                    bezet[zit] = true;
                } else v.rol = Rol.GROND;
                // The first idle choice comes after 20 to 79 ticks.
                v.timer = 20 + random().nextInt(60);
                // Petals and a heart mark where a ground creature appears; flyers, which arrive
                // from far away, get none.
                sl.sendParticles(ParticleTypes.CHERRY_LEAVES, g.x, g.y + 0.3, g.z, 4, 0.2, 0.1, 0.2, 0.01);
                sl.sendParticles(ParticleTypes.HEART, g.x, g.y + 0.6, g.z, 1, 0.1, 0.1, 0.1, 0);
            }
            vriendjes.add(v);
        }
    }

    /**
     * One creature: its kind, its entity and its current role, plus the data that the role's
     * movement in tick needs.
     */
    static final class Vriendje {
        final Soort soort;
        final VriendjeEntity entity;
        Rol rol = Rol.GROND;
        int timer;
        int zit = -1;       // index in ZITPLEK, of -1

        // Beweging van [van] naar [naar] in [duur] ticks, met een boog; daarna wordt de rol [daarna].
        Vec3 van;
        Vec3 naar;
        int duur;
        int step;
        /**
         * Peak height of the arc in blocks before scaling by distance; 0 means a straight line.
         */
        double boog;
        Rol daarna = Rol.GROND;
        /**
         * Centre, angle and radius of the hover circle; NAAR uses them to follow the moving circle
         * while approaching.
         */
        Vec3 fladderMidden;
        double hoek;
        double fladderStraal;

        Vriendje(Soort s, VriendjeEntity f) {
            this.soort = s;
            this.entity = f;
        }

        /** In een boog naar [doel] bewegen; na aankomst wordt de rol [daarna]. */
        void naar(Groep g, Vec3 doel, Rol daarna, double perTick, double boog) {
            this.van = entity.position();
            this.naar = doel;
            // Ticks needed at perTick blocks per tick, with a minimum of 4; 6 blocks at 0.3 give
            // 20 ticks, and 0.5 blocks give 2, which is raised to 4.
            this.duur = Math.max(4, (int) Math.ceil(van.distanceTo(doel) / perTick));
            this.step = 0;
            this.boog = boog;
            this.daarna = daarna;
            this.rol = Rol.NAAR;
            // Flyers use their fly animation unless the trip is a flat hop to the ground; a finch
            // walking with boog 0.2 hops, while a tit landing with boog 0.5 flies.
            entity.anim(soort.vliegt && (daarna != Rol.GROND || boog > 0.45 || soort == Soort.VLINDER) && soort.vlieg != null ? soort.vlieg : soort.loop);
        }

        /** Naar zitplek [i] op de draak gaan. */
        void naarZit(Groep g, int i) {
            this.zit = i;
            g.bezet[i] = true;
            naar(g, g.zitplek(i), Rol.ZIT, 0.3, 0.8);
            // The seat is reserved before the trip starts, so no other creature can pick it while
            // this one is still on its way.
            entity.anim(soort.vlieg != null ? soort.vlieg : soort.loop);
        }

        /** Naar een willekeurige cirkel boven de draak vliegen en daar rondfladderen. */
        void fladder(Groep g) {
            Vec3 p = g.luchtplek();
            this.fladderMidden = p;
            // Circle radius 1 to 4 blocks, starting at a random angle.
            this.fladderStraal = 1.0 + g.random().nextDouble() * 3.0;
            this.hoek = g.random().nextDouble() * Math.PI * 2;
            Vec3 start = p.add(Math.cos(hoek) * fladderStraal, 0, Math.sin(hoek) * fladderStraal);
            // The approach ends on the circle itself, at the starting angle, and butterflies
            // travel at 0.12 instead of 0.3 blocks per tick.
            naar(g, start, Rol.FLADDER, soort == Soort.VLINDER ? 0.12 : 0.3, 0.3);
            // Hovering lasts 100 to 299 ticks before the next decision.
            this.timer = 100 + g.random().nextInt(200);
        }

        /** Geeft de zitplek van dit vriendje weer vrij. */
        void laatZitplekLos(Groep g) {
            // Safe to call twice; the second call finds zit at -1 and does nothing.
            if (zit >= 0) {
                g.bezet[zit] = false;
                zit = -1;
            }
        }

        /** Weg van de draak: vliegers vliegen omhoog weg, de rest huppelt een stukje en verdwijnt. */
        void vertrek(Groep g) {
            laatZitplekLos(g);
            Vec3 p = entity.position();
            // Horizontaal van de draak af.
            Vec3 uit = p.subtract(g.draak.position()).multiply(1, 0, 1);
            // A creature exactly above the dragon's centre has no horizontal direction, so it
            // leaves towards +X instead.
            uit = uit.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : uit.normalize();
            if (soort.vliegt) {
                // Flyers go 30 blocks out and 14 up with no arc, about 33 blocks at 0.4 per tick,
                // which takes 83 ticks; NAAR then removes them on arrival.
                naar(g, p.add(uit.scale(30)).add(0, 14, 0), Rol.WEG, 0.4, 0.0);
                entity.anim(soort.vlieg);
                timer = duur;
            } else {
                rol = Rol.WEG;
                entity.anim(soort.loop);
                van = p;
                // Walkers move only 1.5 blocks in 10 to 39 ticks, hopping on the way, and then
                // vanish in a puff.
                naar = p.add(uit.scale(1.5));
                duur = 10 + g.random().nextInt(30);
                step = 0;
                boog = 0.25;
                timer = duur;
            }
        }

        /** @return false als het vriendje uit de groep mag. */
        boolean tick(Groep g) {
            // An entity removed from outside still frees its seat before the creature leaves the
            // group.
            if (entity.isRemoved()) {
                laatZitplekLos(g);
                return false;
            }
            ServerLevel sl = g.serverLevel();
            switch (rol) {
                case GROND -> {
                    if (--timer <= 0) {
                        // Values 0 to 9; the ranges below give the chances, for example 0 to 5 to
                        // walk for a ground kind.
                        int keus = sl.getRandom().nextInt(10);
                        // Vliegers gaan soms de lucht of de rug op, maar alleen als de draak stilstaat.
                        if (soort.vliegt && g.snelheid < 0.2 && keus < (soort == Soort.VLINDER ? 4 : 2)) {
                            // Flying from the ground happens 40% of the time for butterflies and
                            // 20% for birds while the dragon is slow; birds then try a seat half
                            // the time and otherwise hover.
                            int zp = soort.vogel() && sl.getRandom().nextBoolean() ? g.vrijeZitplek() : -1;
                            if (zp >= 0) naarZit(g, zp);
                            else fladder(g);
                        } else if (keus < 6) {
                            // Een klein stukje naar een grondplek in de buurt lopen.
                            Vec3 p = g.grondplek(entity.position(), soort == Soort.KONIJN || soort == Soort.EEKHOORN ? 3.5 : 2.0);
                            // Walks are refused when the spot is 1.6 blocks or more higher or
                            // lower, so creatures do not visibly jump up or down ledges.
                            if (p != null && Math.abs(p.y - entity.getY()) < 1.6) {
                                naar(g, p, Rol.GROND, soort.vogel() ? 0.09 : 0.12, soort == Soort.KONIJN ? 0.35 : 0.2);
                            } else timer = 20; // geen passend plekje — even wachten
                        } else {
                            // Remaining choices play a random busy animation for 40 to 119 ticks;
                            // birds also chirp one time in four, at a high pitch of 1.6 to 1.9.
                            entity.anim(soort.bezig[sl.getRandom().nextInt(soort.bezig.length)]);
                            timer = 40 + sl.getRandom().nextInt(80);
                            if (soort.vogel() && sl.getRandom().nextInt(4) == 0)
                                sl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                                        SoundEvents.PARROT_AMBIENT, SoundSource.NEUTRAL, 0.35f,
                                        1.6f + sl.getRandom().nextFloat() * 0.3f);
                        }
                    }
                }
                case ZIT -> {
                    // A creature without a seat index cannot sit, so it falls back to the ground
                    // role.
                    if (zit < 0) { rol = Rol.GROND; break; }
                    Vec3 p = g.zitplek(zit);
                    // Its position is reset to the seat every tick, so it rides along as the
                    // dragon moves and turns.
                    entity.setPos(p.x, p.y, p.z);
                    // Above 0.25 blocks per tick (5 blocks per second) every creature leaves its
                    // seat: flyers hover, others jump to ground within 8 blocks, or leave entirely
                    // if none is found.
                    if (g.snelheid > 0.25) {
                        // De draak beweegt te snel: van de rug af.
                        laatZitplekLos(g);
                        if (soort.vliegt)
                            fladder(g);
                        else {
                            Vec3 gp = g.grondplek(null, 8.0);
                            if (gp == null) vertrek(g);
                            else naar(g, gp, Rol.GROND, 0.25, 1.2);
                        }
                    } else if (--timer <= 0) {
                        int keus = sl.getRandom().nextInt(10);
                        // Otherwise a creature leaves its seat on its own 20% of the time; walkers
                        // that find no ground spot keep the seat and decide again after 60 ticks.
                        if (keus < 2) {
                            // Soms vanzelf van de rug af.
                            laatZitplekLos(g);
                            if (soort.vliegt) {
                                fladder(g);
                            } else {
                                Vec3 gp = g.grondplek(null, 6.0);
                                if (gp != null) naar(g, gp, Rol.GROND, 0.18, 1.0);
                                else timer = 60;
                            }
                        } else {
                            // Staying on the seat plays the idle or a busy animation with equal
                            // chance, for 40 to 139 ticks.
                            entity.anim(sl.getRandom().nextBoolean() ? soort.stil
                                    : soort.bezig[sl.getRandom().nextInt(soort.bezig.length)]);
                            timer = 40 + sl.getRandom().nextInt(100);
                        }
                    }
                }
                case FLADDER -> {
                    if (fladderMidden == null) { fladder(g); break; }
                    // Angle step per tick; a full circle takes about 157 ticks for a butterfly (2π
                    // / 0.04) and about 70 ticks for a bird.
                    double v = soort == Soort.VLINDER ? 0.04 : 0.09;
                    hoek += v;
                    // Vertical wobble on the circle: up to 0.35 blocks for butterflies and 0.2 for
                    // birds.
                    double wob = soort == Soort.VLINDER
                            ? Math.sin((g.ticks * 0.3) + hoek) * 0.35
                            : Math.sin((g.ticks * 0.15) + hoek) * 0.2;
                    entity.zet(fladderMidden.add(Math.cos(hoek) * fladderStraal, wob,
                            Math.sin(hoek) * fladderStraal));

                    if (--timer <= 0) {
                        int keus = sl.getRandom().nextInt(10);
                        // Birds try a seat when keus is below 4 and the dragon is slow; with no
                        // free seat, that same keus still falls into the landing branch.
                        int zp = soort.vogel() && keus < 4 && g.snelheid < 0.2 ? g.vrijeZitplek() : -1;
                        if (zp >= 0) {
                            naarZit(g, zp);
                        } else if (keus < 7) {
                            // Landen op een grondplek rond de draak.
                            Vec3 gp = g.grondplek(null, soort == Soort.VLINDER ? 12.0 : 25.0);
                            // Landing uses the fly animation for the trip itself, overriding what
                            // naar picked; if no spot is found, the creature hovers on a new
                            // circle.
                            if (gp != null) {
                                naar(g, gp, Rol.GROND, soort == Soort.VLINDER ? 0.1 : 0.3, 0.4);
                                entity.anim(soort.vlieg);
                            } else fladder(g);
                        } else fladder(g);
                    }
                }
                case NAAR -> {
                    // van stays fixed, but a seat or hover target is recomputed every tick, so the
                    // creature arrives where the dragon is now, not where it was.
                    step++;
                    // Het doel van een zitplek of fladdercirkel beweegt mee met de draak.
                    Vec3 doel = daarna == Rol.ZIT && zit >= 0 ? g.zitplek(zit)
                            : daarna == Rol.FLADDER && fladderMidden != null
                                    ? fladderMidden.add(Math.cos(hoek) * fladderStraal, 0.0, Math.sin(hoek) * fladderStraal) : naar;
                    double x = Math.min(1.0, (double) step / duur);
                    // The arc is sin(x·π)·boog·max(1, 0.15·distance); halfway, with boog 0.8 over
                    // 10 blocks, that is 0.8·1.5 = 1.2 blocks above the straight line.
                    Vec3 v = van.lerp(doel, x).add(0, Math.sin(x * Math.PI) * boog * Math.max(1.0, van.distanceTo(doel) * 0.15), 0);
                    entity.zet(v);
                    if (x >= 1.0) {
                        rol = daarna;
                        // Every arrival starts a new wait of 30 to 109 ticks, whatever role
                        // follows.
                        timer = 30 + sl.getRandom().nextInt(80);
                        if (rol == Rol.ZIT || rol == Rol.GROND) {
                            entity.anim(soort.stil);
                            // A creature on a seat faces sideways, at 90 degrees to the left or
                            // right of the dragon's yaw.
                            if (rol == Rol.ZIT) entity.setYRot(g.draak.getYRot() + (sl.getRandom().nextBoolean() ? 90 : -90));
                        } else if (rol == Rol.FLADDER) entity.anim(soort.vlieg);
                        else if (rol == Rol.WEG) { entity.discard(); return false; }
                    }
                }
                case WEG -> {
                    step++;
                    double x = Math.min(1.0, (double) step / duur);
                    // |sin(3πx)| produces three hops of up to boog (0.25) blocks along the short
                    // walk.
                    entity.zet(van.lerp(naar, x).add(0, Math.abs(Math.sin(x * Math.PI * 3)) * boog, 0));
                    if (x >= 1.0) {
                        sl.sendParticles(ParticleTypes.POOF, entity.getX(), entity.getY() + 0.2, entity.getZ(), 4, 0.1, 0.1, 0.1, 0.01);
                        entity.discard();
                        return false;
                    }
                }
            }
            return true;
        }
    }

    // ---- voor de vadsrijk-commando's ----

    static void allesWeg() {
        // Removes every creature and forgets all groups; EXTRA is kept, so registered dragons with
        // viewers get a fresh group on the next search.
        for (Groep g : GROEPEN.values()) for (Vriendje v : g.vriendjes) v.entity.discard();
        GROEPEN.clear();
    }

    static AABB gebied(Entity draak) {
        // Box around the dragon reaching 27 blocks sideways and 16 up and down, a little more than
        // STRAAL, the ground radius.
        return draak.getBoundingBox().inflate(STRAAL + 2, 16, STRAAL + 2);
    }
}
