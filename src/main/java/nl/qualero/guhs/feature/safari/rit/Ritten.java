package nl.qualero.guhs.feature.safari.rit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.momenten.Momenten;
import nl.qualero.guhs.quest.Scorebord;

/**
 * Houdt de ritten van de safari in stand: elke 20 ticks zet dit de voertuigen neer die volgens
 * {@link RitSchema} ontbreken.
 */
public final class Ritten {

    /** Welke {@link UUID} bij welke plaats in het schema hoort. */
    private static final Map<String, UUID> RITTEN = new HashMap<>();

    /** De afstanden van de haltes langs de route, in volgorde. */
    @Nullable
    private static List<Double> halteAfstanden;

    /** Hoeveel feiten er per zone zijn. */
    public static final int FEITEN = 4;

    /**
     * De afstanden van de haltes, één keer berekend uit {@link RitData}.
     */
    public static List<Double> halteAfstanden() {
        // The list is built from RitData on the first call and kept until vergeet() clears it.
        // Reading the field into a local makes the check and the return use the same list.
        var h = halteAfstanden;
        if (h == null) {
            final List<Double> l = new ArrayList<>();
            for (final var halte : RitData.get().haltes) l.add(halte.afstand());
            halteAfstanden = h = List.copyOf(l);
        }
        return h;
    }

    /**
     * Laat de opgeslagen haltes en ritgegevens vervallen.
     */
    public static void vergeet() {
        // Both are cleared together, so the next halteAfstanden() call rebuilds from fresh
        // RitData.
        halteAfstanden = null;
        RitData.vergeet();
    }

    @SubscribeEvent
    public static void onTick(final ServerTickEvent.Post event) {
        final var server         = event.getServer();
        // This runs only on ticks 7, 27, 47 and so on, once per 20 server ticks.
        if (server.getTickCount() % 20 != 7) return; // eens per seconde

        final var level = Safari.level(server);
        // Niemand op de safari: de ritten worden vergeten.
        if (level == null || level.players().isEmpty()) {
            // Only the name-to-UUID links are dropped, not the entities. When players return, zorg
            // finds no link and places new vehicles.
            RITTEN.clear();
            return;
        }
        onderhoud(level);
    }

    /** Bij het afstappen van een rit. */
    @SubscribeEvent
    public static void onMount(final EntityMountEvent event) {
        if (!event.isDismounting() || event.getLevel().isClientSide()) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer p)) return;

        final var rit = event.getEntityBeingMounted();
        // Uit een gondel die niet bij een station staat, stap je niet uit.
        if (rit instanceof GondelEntity g && g.station() < 0 && !g.isRemoved() && p.isAlive() && !p.isRemoved()) {
            event.setCanceled(true);
            p.sendOverlayMessage(Component.translatable(
                    "gui.guhs.safari.kabel.blijf_zitten").withStyle(ChatFormatting.AQUA));
            return;
        }
        // En uit een varende boot ook niet.
        if (rit instanceof BootEntity b && !b.staatStil() && !b.isRemoved() && p.isAlive() && !p.isRemoved()) {
            event.setCanceled(true);
            p.sendOverlayMessage(Component.translatable(
                    "gui.guhs.safari.boot.blijf_zitten").withStyle(ChatFormatting.AQUA));
            return;
        }
        if (rit instanceof SchemaRit s) s.zetGuhsAf(p);
        // Stapt de speler van de kano, dan stappen zijn eigen guhs ook af.
        else if (rit instanceof KanoEntity k) {
            // The passenger list is copied first because stopRiding changes it during the loop.
            // Only guhs owned by this player get off.
            for (final var e : List.copyOf(k.getPassengers())) {
                if (e instanceof GuhEntity guh && p.getUUID().equals(guh.getOwnerUUID()))
                    guh.stopRiding();
            }
        }
    }

    /** Wie in een rit of kano zit, krijgt geen schade. */
    @SubscribeEvent
    public static void onDamage(final LivingIncomingDamageEvent event) {
        final var rit = event.getEntity().getVehicle();
        // This applies to every living rider, guhs included, not only players.
        if (rit instanceof SchemaRit || rit instanceof KanoEntity)
            event.setCanceled(true);
    }

    /**
     * Zet voor elke plaats in het schema een voertuig neer waar het ontbreekt.
     */
    private static void onderhoud(final ServerLevel level) {
        final var d     = RitData.get();
        final var t     = level.getGameTime();
        final var nacht = Momenten.nachtsafari(level);

        if (d.route != null && !d.haltes.isEmpty()) {
            // Vehicle names run truck0 to truck(n-1). If n shrinks, the trucks with higher numbers
            // are no longer looked up.
            final int n = RitSchema.trucks(d.route.lengte(), d.haltes.size());
            for (int k = 0; k < n; k++) {
                final var s = RitSchema.truck(t, k, n, d.route.lengte(), halteAfstanden());
                final var truck = zorg(level, "truck" + k, d.route.op(s.afstand()), SafariRitten.TRUCK.get(), k, n);
                if (truck != null) {
                    truck.zetNacht(nacht);
                }
            }
        }
        // Zes gondels langs de kabel.
        if (d.kabel != null) {
            final var stations = GondelEntity.stationAfstanden(d);
            for (int k = 0; k < 6; k++) {
                final var s = RitSchema.gondel(t, k, d.kabel.lengte(), stations);
                zorg(level, "gondel" + k, d.kabel.op(s.afstand()), SafariRitten.GONDEL.get(), k, 6);
            }
        }
        for (int i = 0; i < d.boten.size(); i++) {
            final var r = d.boten.get(i);
            final var pad = r.pad();
            if (r.haltes().isEmpty()) {
                // Een route zonder haltes: één boot.
                zorg(level, "boot" + i, pad.op(RitSchema.boot(t, pad.lengte()).afstand()), SafariRitten.BOOT.get(), i, 1);
                continue;
            }
            final int n = RitSchema.boten(pad.lengte(), r.haltes().size());
            for (int k = 0; k < n; k++) {
                final var s = RitSchema.bootLijn(t, k, n, pad.lengte(), r.halteAfstanden());
                // The schedule index is i * 100 + k, so route 2, boat 3 gets 203. It stays unique
                // while a route has fewer than 100 boats.
                zorg(level, "boot" + i + "_" + k, pad.op(s.afstand()), SafariRitten.BOOT.get(), i * 100 + k, n);
            }
        }
        // De kano die klaar ligt om gehuurd te worden.
        if (d.kanoStart != null) {
            // The heading is set again on every run, which turns the waiting kano back each
            // second.
            final var lig = zorg(level, "kano", d.kanoStart, SafariRitten.KANO.get(), 0, 1);
            if (lig != null && d.kano != null)
                lig.setYRot(d.kano.richting(0, 0));
        }
        // Twee struisvogels wachten bij de start van de race.
        if (d.raceWacht != null) {
            // The two birds stand 2.5 blocks apart along x, at raceWacht and raceWacht + 2.5.
            for (int k = 0; k < 2; k++)
                zorg(level, "struisvogel" + k, d.raceWacht.add(k * 2.5, 0, 0), SafariRitten.STRUISVOGEL.get(), k, 2);
            // Het scorebord bij de race, zolang er een speler in de buurt is.
            if (d.raceBord != null && level.getGameTime() % 100 < 20 && level.hasNearbyAlivePlayer(d.raceBord.x, d.raceBord.y, d.raceBord.z, 48))
                Scorebord.show(level, d.raceBord, "safari_race", Scorebord.tekst(level.getServer(),
                        Component.translatable("gui.guhs.safari.race.bord"), List.of("safari_struisvogelrace"), List.of(),
                        bron -> Component.literal(RaceStruisvogelEntity.tijd(bron))));
        }
    }

    /**
     * Geeft het voertuig voor deze naam, of zet een nieuw neer als het ontbreekt en de plek tikt.
     * Een voertuig buiten tikkend gebied zonder passagiers wordt opgeruimd.
     */
    private static <T extends Entity> @Nullable T zorg(final ServerLevel level, final String naam, final Vec3 plek, final EntityType<T> type, final int k, final int n) {
        // Each name must always be used with the same type, because the stored entity is cast to T
        // unchecked. An existing vehicle is never moved to plek; plek only decides where a new one
        // appears.
        var e      = RITTEN.get(naam);
        var entity = e == null ? null : level.getEntity(e);
        var b      = BlockPos.containing(plek);
        boolean tikt = level.isPositionEntityTicking(b);
        if (entity == null || entity.isRemoved()) {
            if (!tikt) return null;
            final var nieuw = type.create(level, EntitySpawnReason.EVENT);
            if (nieuw == null) return null;
            nieuw.snapTo(plek.x, plek.y, plek.z, 0, 0);
            // The schedule slot is set before the entity enters the level.
            if (nieuw instanceof SchemaRit rit) rit.zetSchema(k, n);
            level.addFreshEntity(nieuw);
            RITTEN.put(naam, nieuw.getUUID());
            return nieuw;
        }
        // This checks the vehicle's own position, not plek. A vehicle with riders is kept even
        // outside ticking chunks.
        if (!level.isPositionEntityTicking(entity.blockPosition()) && entity.getPassengers().isEmpty()) {
            entity.discard();
            RITTEN.remove(naam);
            return null;
        }
        return (T) entity;
    }

    /**
     * Vertelt de spelers in of bij de truck iets over de zone van deze halte, en stelt de
     * passagiers een quizvraag.
     */
    static void aanDeHalte(TruckEntity truck, RitData.Halte halte) {
        if (truck.level() instanceof ServerLevel l) {
            // Elke ronde en elke truck een ander feit.
            final int feit = Math.floorMod(truck.rondes + truck.k(), Ritten.FEITEN);
            final var tekst = Component.translatable(
                    "gui.guhs.safari.rit.gids",
                    Component.translatable("gui.guhs.safari.zone." + halte.zone()),
                    Component.translatable("gui.guhs.safari.feit." + halte.zone() + "." + feit)).withStyle(ChatFormatting.GREEN);

            // Passagiers en spelers binnen 12 blokken horen de gids.
            for (final var p : l.players())
                if (p.getVehicle() == truck || p.distanceToSqr(truck) < 12.000000 * 12.000000)
                    p.sendSystemMessage(tekst);
            // The quiz goes only to riders, after every nearby player has heard the guide.
            for (final var p : l.players())
                if (p.getVehicle() == truck)
                    SafariQuiz.vraag(p, halte.zone(), l.getGameTime(), truck.getRandom());
        }
    }

    /**
     * Zet een nieuwe kano neer op de plaats van de liggende kano en laat de speler instappen;
     * een vrije kano of een rit.
     */
    static void huurKano(ServerPlayer p, KanoEntity lig, boolean vrij) {
        // The kano must be in a ServerLevel, or this cast fails.
        var l  = (ServerLevel) lig.level();
        var be = SafariRitten.KANO.get().create(l, EntitySpawnReason.EVENT);
        if (be == null) return;
        be.snapTo(lig.getX(), lig.getY(), lig.getZ(), lig.getYRot(), 0.0F);
        if (vrij)
            be.zetSoort(2);
        else
            be.begin(l.getGameTime());
        l.addFreshEntity(be);
        // If the player cannot mount, the new kano is removed again. The lying kano stays in
        // either case.
        if (p.startRiding(be)) {
            // Eén volgende guh mag mee.
            for (final var g : SchemaRit.volgers(p, 10))
                if (g.startRiding(be, true, true)) break;
            p.sendOverlayMessage(Component.translatable(vrij ? "gui.guhs.safari.kano.vrij" : "gui.guhs.safari.kano.rit"));
        } else
            be.discard();
    }

    private Ritten() {}
}
