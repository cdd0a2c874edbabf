package nl.qualero.guhs.feature.guhwinter.verhaal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.guhwinter.hoentjes.GuhwinterHoentjes;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcs;
import nl.qualero.guhs.feature.guhwinter.npc.WinterGuh;
import nl.qualero.guhs.feature.guhwinter.plein.GuhwinterAnkers;

/**
 * De winter-wandeling bij {@link WinterVerhaal#KERST} stap 3. De route is een reeks ankers {@code wandel_0..n};
 * de groep loopt die af, onderweg verschijnen een waterhoen en een alpinehoen.
 *
 * <p>Zolang minstens een wandelaar bij joost is gaat het script vooruit; is er te lang niemand, dan stopt de
 * wandeling. Er loopt maar één wandeling tegelijk.
 */
public final class Wandeling {

    /** De zes loopmaatjes; Anthony is de fotograaf en hoort er niet bij. */
    static final List<String> ZES = List.of("joost", "suus", "liek", "lin", "evi", "niels");

    /** De hele groep in looprij-volgorde, Anthony als laatste. */
    static final List<String> GROEP = List.of("joost", "suus", "evi", "niels", "liek", "lin", "anthony");

    private static final String W = "guhwinter.verhaal.wandel.";
    /** Teruggegeven door een actie die de groep laat lopen: wachten tot joost aankomt. */
    private static final int LOPEN = -1;
    /** Maximaal aantal ticks wachten tot joost aangekomen is. */
    private static final int MAX_LOPEN = 170;

    /** Lopende wandeling; er is er maar één tegelijk. */
    @Nullable
    private static Wandeling lopend;

    private final ServerLevel level;
    private final Set<UUID> spelers = new LinkedHashSet<>();
    private final List<Vec3> route;
    private final List<Actie> script = new ArrayList<>();

    private int step;
    private int wacht;
    private int lopen;
    private int alleenTicks;
    @Nullable
    private Entity hoen;
    private int nogEenSprong;

    private Wandeling(ServerLevel level, List<Vec3> route) {
        this.level = level;
        this.route = route;
        int n = route.size();
        // Hoentjes-punten naar verhouding van de route-lengte: waterhoen een paar stappen in, alpine daarna.
        int waterhoen = Math.max(1, Math.min(3, n - 2));
        // With the minimum route of 4 points, waterhoen is 2 and alpine is 3, the last point. For
        // 10 points they are 3 and 7. Alpine always stays at or below n - 1, because waterhoen is
        // at most n - 2.
        int alpine = Math.max(waterhoen + 1, Math.min(7, n - 2));
        script.add(w -> w.groepNaar(0));
        script.add(w -> w.zeg("evi", "start.0", 50));
        script.add(w -> w.zeg("suus", "start.1", 60));
        script.add(w -> w.zeg("joost", "start.2", 50));
        for (int k = 1; k <= waterhoen; k++) {
            // The lambda needs its own copy, because k itself is not effectively final.
            int punt = k;
            script.add(w -> w.groepNaar(punt));
            if (k == 2) {
                script.add(w -> w.zeg("niels", "vijver", 60));
                script.add(w -> w.zeg("lin", "koud", 40));
            }
        }
        script.add(w -> w.hoentje("waterhoen", waterhoen, true));
        script.add(w -> w.noway("noway_water", "waterhoen", Emote.SCHRIKKEN, 1));
        script.add(w -> w.foto("foto.0"));
        script.add(w -> w.zeg("evi", "water.0", 55));
        script.add(w -> w.zeg("liek", "water.1", 45));
        script.add(w -> w.zeg("niels", "water.2", 60));
        for (int k = waterhoen + 1; k <= alpine; k++) {
            int punt = k;
            script.add(w -> w.groepNaar(punt));
            // The hint lines only come up when there are at least two points between the two
            // hoentjes. For 5 points (waterhoen 3, alpine 4) they are skipped.
            if (k == waterhoen + 2) {
                script.add(w -> w.zeg("suus", "hint.0", 65));
                script.add(w -> w.zeg("joost", "hint.1", 50));
                script.add(w -> w.zeg("suus", "hint.2", 50));
            }
        }
        script.add(w -> w.hoentje("alpinehoen", alpine, false));
        script.add(w -> w.noway("noway_alpine", "alpinehoen", Emote.VAHOEG, 2));
        script.add(w -> w.foto("foto.1"));
        script.add(w -> w.zeg("niels", "alpine.0", 65));
        script.add(w -> w.zeg("lin", "alpine.1", 45));
        script.add(w -> w.zeg("evi", "alpine.2", 45));
        script.add(w -> w.zeg("joost", "alpine.3", 50));
        for (int k = alpine + 1; k < n; k++) {
            int punt = k;
            script.add(w -> w.groepNaar(punt));
        }
        script.add(w -> w.zeg("evi", "einde.0", 55));
        script.add(w -> w.zeg("suus", "einde.1", 60));
        script.add(w -> { w.klaar(); return 0; });
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Read once, so that tick works on a fixed walk even if lopend is cleared in the
            // meantime.
            Wandeling w = lopend;
            if (w != null) w.tick();
        });
        // Bij het stoppen van de server vervalt de wandeling.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> lopend = null);
    }

    static boolean isZes(String naam) {
        return ZES.contains(naam);
    }

    static boolean doetMee(ServerPlayer p) {
        Wandeling w = lopend;
        return w != null && w.spelers.contains(p.getUUID());
    }

    static boolean bezig() {
        return lopend != null;
    }

    /**
     * Doet mee met de lopende wandeling, of start er een als er geen loopt.
     */
    static void klik(ServerPlayer p) {
        Wandeling w = lopend;
        if (w != null) {
            // Joining twice gives no second message, because the set keeps each UUID only once.
            if (w.spelers.add(p.getUUID())) {
                p.sendSystemMessage(Component.translatable(W + "mee").withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            return;
        }
        start(p);
    }

    /** Start een wandeling met {@code p} en de spelers in de buurt die op stap 3 zijn. */
    static boolean start(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel sl) || lopend != null) return false;
        List<Vec3> route = new ArrayList<>();
        for (GuhwinterAnkers.Anker a : GuhwinterAnkers.reeks("wandel_")) route.add(a.vec());
        if (route.size() < 4 || GuhwinterNpcs.get(sl, "joost") == null) {
            p.sendSystemMessage(Component.translatable(W + "niemand").withStyle(ChatFormatting.GRAY));
            return false;
        }
        Wandeling w = new Wandeling(sl, route);
        w.spelers.add(p.getUUID());
        // Spelers dicht bij het begin die op stap 3 zijn en het hoofdstuk open hebben, doen mee.
        for (ServerPlayer ander : sl.players()) {
            // 400 is a squared distance, so within 20 blocks of point 0.
            if (ander != p && ander.distanceToSqr(route.get(0)) < 400
                    && WinterVerhaal.KERST.stap(ander) == 3
                    && WinterVerhaal.open(ander, WinterVerhaal.Hoofdstuk.KERST)) {
                w.spelers.add(ander.getUUID());
            }
        }
        // The walk only becomes active once the group and the players are complete.
        lopend = w;
        p.sendSystemMessage(Component.translatable(W + "begin").withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Stopt de lopende wandeling en laat de groep los. */
    static boolean stop() {
        Wandeling w = lopend;
        if (w == null) return false;
        // Release the NPCs before clearing lopend, otherwise they stay bound to a walk that no
        // longer exists.
        w.laatLos();
        lopend = null;
        return true;
    }

    private void tick() {
        Entity joost = GuhwinterNpcs.get(level, "joost");
        // Zonder wandelaar bij joost staat de wandeling stil; na 200 ticks stopt ze.
        if (joost == null || !iemandBij(joost)) {
            // The count restarts at 0 as soon as someone is near again. The walk only stops after
            // 201 ticks in a row without a walker.
            if (++alleenTicks > 200) {
                for (ServerPlayer p : spelers()) {
                    p.sendSystemMessage(Component.translatable(W + "gestopt").withStyle(ChatFormatting.GRAY));
                }
                laatLos();
                lopend = null;
            }
            return;
        }
        alleenTicks = 0;

        // Tweede sprong na een noway met meer dan één sprong.
        if (nogEenSprong > 0 && --nogEenSprong == 0) {
            for (String naam : ZES) spring(naam);
        }

        // The walk phase ends when joost stops walking, or after MAX_LOPEN ticks. The wait of 6
        // falls through and already counts down in this same tick.
        if (lopen > 0) {
            lopen--;
            boolean aangekomen = !GuhwinterNpcs.isWalking(level, "joost");
            if (aangekomen || lopen <= 0) {
                lopen = 0;
                wacht = 6; // even samen staan kijken wat er gebeurt
            } else {
                return;
            }
        }
        if (wacht > 0) {
            wacht--;
            return;
        }
        if (step >= script.size()) {
            lopend = null;
            return;
        }
        // A step is read and advanced before it runs. An action that ends the walk (klaar)
        // therefore leaves a consistent step behind.
        int t = script.get(step++).perform(this);
        // Waiting times must be 0 or more, because -1 is reserved for LOPEN.
        if (t == LOPEN) {
            lopen = MAX_LOPEN;
        } else {
            wacht = t;
        }
    }

    private boolean iemandBij(Entity joost) {
        // 1600 is a squared distance, so the limit is 40 blocks. Players in another level do not
        // count.
        for (ServerPlayer p : spelers()) if (p.level() == level && p.distanceToSqr(joost) < 1600) return true;
        return false;
    }

    private List<ServerPlayer> spelers() {
        List<ServerPlayer> uit = new ArrayList<>();
        // Offline players are skipped, but their UUID stays in the set. They count again as soon
        // as they return.
        for (UUID id : spelers) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) uit.add(p);
        }
        return uit;
    }

    // --- actie-bouwstenen --------------------------------------------------------------------------------

    /** Loopt de groep naar punt {@code k} van de route, in rijen achter joost aan. */
    private int groepNaar(int k) {
        Vec3 doel = route.get(k);
        // Looprichting: vanaf het vorige punt, bij punt 0 richting het volgende punt.
        Vec3 van = k > 0 ? route.get(k - 1) : route.get(Math.min(1, route.size() - 1));
        // At point 0 the direction runs from point 0 toward point 1, so the group lines up behind
        // the start facing the route.
        Vec3 d = k > 0 ? doel.subtract(van) : van.subtract(doel);
        double len = Math.sqrt(d.x * d.x + d.z * d.z);
        // Points that lie on top of each other give no direction. In that case +z is used.
        d = len < 0.001 ? new Vec3(0, 0, 1) : new Vec3(d.x / len, 0, d.z / len);
        Vec3 dwars = new Vec3(-d.z, 0, d.x);
        for (int j = 0; j < GROEP.size(); j++) {
            // Joost stands on the point itself. The others follow in pairs, 0.9 left and right,
            // 1.6 blocks apart. Anthony (j = 6) ends up in row 3, 4.8 blocks behind.
            int rij = (j + 1) / 2;
            double kant = j == 0 ? 0 : (j % 2 == 1 ? 0.9 : -0.9);
            Vec3 plek = doel.subtract(d.scale(rij * 1.6)).add(dwars.scale(kant));
            GuhwinterNpcs.walkTo(level, GROEP.get(j), plek, 0.9);
        }
        return LOPEN;
    }

    private int zeg(String wie, String key, int ticks) {
        GuhwinterNpcs.say(level, wie, Component.translatable(W + key));
        return ticks;
    }

    /**
     * Laat het hoentje dwars over het pad lopen tussen punt {@code k} en het volgende punt, en laat de groep
     * ernaar kijken.
     */
    private int hoentje(String soort, int k, boolean uitVijver) {
        Vec3 a = route.get(k);
        // The clamp is needed when k is the last point (for example alpine 3 on a 4-point route).
        // Then a equals b, and the cross direction becomes zero.
        Vec3 b = route.get(Math.min(k + 1, route.size() - 1));
        Vec3 midden = a.add(b).scale(0.5);
        Vec3 d = b.subtract(a);
        double len = Math.max(0.001, Math.sqrt(d.x * d.x + d.z * d.z));
        Vec3 dwars = new Vec3(-d.z / len, 0, d.x / len);
        // De dwars-richting naar de vijver toe draaien.
        Vec3 vijver = VerhaalStappen.anker("vijver_midden");
        if (vijver != null && dwars.dot(vijver.subtract(midden)) < 0) dwars = dwars.scale(-1);
        // From the pond: start 4.5 on the pond side and end 5.0 on the other side. Otherwise start
        // 6.0 away from the pond and end 2.5 on the pond side.
        Vec3 van = uitVijver ? midden.add(dwars.scale(4.5)) : midden.subtract(dwars.scale(6.0));
        Vec3 naar = uitVijver ? midden.subtract(dwars.scale(5.0)) : midden.add(dwars.scale(2.5));
        hoen = GuhwinterHoentjes.spawnScene(level, soort, van, naar);
        for (String naam : GROEP) GuhwinterNpcs.lookAt(level, naam, midden.add(0, 0.3, 0), 120);
        return 30;
    }

    /** Reactie van de zes op het hoentje; wandelaars in de buurt krijgen het hoentje op hun naam. */
    private int noway(String key, String soort, Emote emote, int sprongen) {
        if (hoen != null && hoen.isAlive()) {
            for (String naam : GROEP) GuhwinterNpcs.lookAt(level, naam, hoen, 80);
        }
        for (String naam : ZES) {
            GuhwinterNpcs.say(level, naam, Component.translatable(W + key));
            GuhwinterNpcs.emote(level, naam, emote);
            spring(naam);
        }
        if (sprongen > 1) nogEenSprong = 12;
        for (ServerPlayer p : spelers()) {
            // 4096 is a squared distance: 64 blocks, measured from point 0 of the route and not
            // from the hoentje.
            if (p.distanceToSqr(route.get(0)) < 4096) GuhwinterHoentjes.noway(p, soort);
        }
        return 50;
    }

    private void spring(String naam) {
        // Only jumping from the ground keeps a jump from stacking in mid-air. hurtMarked makes the
        // new speed get sent to the clients.
        if (GuhwinterNpcs.get(level, naam) instanceof WinterGuh g && g.onGround()) {
            g.setDeltaMovement(g.getDeltaMovement().add(0, 0.45, 0));
            g.hurtMarked = true;
        }
    }

    private int foto(String key) {
        Entity anthony = GuhwinterNpcs.get(level, "anthony");
        if (anthony != null) {
            level.sendParticles(ParticleTypes.END_ROD, anthony.getX(), anthony.getEyeY(), anthony.getZ(),
                    10, 0.25, 0.2, 0.25, 0.05);
            level.playSound(null, anthony.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
                    SoundSource.NEUTRAL, 1.0F, 1.7F);
            level.playSound(null, anthony.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
                    SoundSource.NEUTRAL, 1.0F, 1.9F);
        }
        GuhwinterNpcs.say(level, "anthony", Component.translatable(W + key));
        return 60;
    }

    /**
     * Het einde: wandelaars bij het eindpunt gaan in {@link WinterVerhaal#KERST} verder vanaf stap 3.
     */
    private void klaar() {
        Vec3 eind = route.get(route.size() - 1);
        for (ServerPlayer p : spelers()) {
            // Only players within 40 blocks of the end point go further, and they only get the
            // message if verder succeeds.
            if (p.level() != level || p.distanceToSqr(eind) >= 1600) continue;
            if (WinterVerhaal.KERST.verder(p, 3)) {
                p.sendSystemMessage(Component.translatable(W + "klaar").withStyle(ChatFormatting.YELLOW));
                VerhaalStappen.rustig(p);
            }
        }
        laatLos();
        // After klaar the tick no longer runs, so the step check at the end of the script is only
        // a fallback.
        lopend = null;
    }

    private void laatLos() {
        for (String naam : GROEP) GuhwinterNpcs.release(level, naam);
        // The hoentje is only removed if it still exists.
        if (hoen != null && hoen.isAlive()) hoen.discard();
    }

    /** Eén script-actie: doet iets en geeft terug hoe lang er gewacht wordt (of {@link #LOPEN}). */
    @FunctionalInterface
    private interface Actie {
        int perform(Wandeling w);
    }
}
