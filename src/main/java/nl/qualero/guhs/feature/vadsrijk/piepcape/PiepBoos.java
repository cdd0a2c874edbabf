package nl.qualero.guhs.feature.vadsrijk.piepcape;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.blub.BlubSnoes;
import nl.qualero.guhs.feature.piep.PoepschillyEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.verhaal.VerhaalGuhs;
import nl.qualero.guhs.network.GuhActionPayload;
import nl.qualero.guhs.world.TikWacht;

/**
 * Boze piepdieren: wie de piepcape draagt, maakt piepdieren in de buurt die hem zien boos.
 *
 * <p>Een boos dier geeft kopstoten (ontamde dieren) of staart de speler aan (tamme dieren),
 * en de dichtstbijzijnde nieuwe guh slaat pauw-alarm, waarop een paar andere guhs antwoorden.
 *
 * <p>Server-autoritair: detectie en doelen draaien op de server; de markering gaat via
 * {@link PiepcapePayloads} naar de clients.
 */
public final class PiepBoos {

    /** Boosheid-controle en nieuwe waarnemingen eens per seconde. */
    public static final int SCAN = 20;
    /** Horizontale zichtradius van de scan, in blokken. */
    public static final double ZIEN = 14.0;
    /** Boosheidsduur na een waarneming, in ticks. */
    public static final int VERGEET = 60;
    /** Ticks tussen twee kop-stoten van hetzelfde dier. */
    public static final int KOPSTOOT_RUST = 30;
    /** Ticks voordat dezelfde speler opnieuw een alarm krijgt. */
    public static final int ALARM_RUST = 600;
    /** Tot dit leven doet een kopstoot geen schade meer. */
    public static final float MIN_LEVEN = 4.0f;

    /** Boosheid van een dier op een speler, geldig tot tick {@code tot}. */
    public record Boos(UUID speler, int spelerId, long tot, boolean tam) {}

    private static final Map<Mob, Boos> BOOS = new WeakHashMap<>();
    private static final Map<Mob, Long> STOOT = new WeakHashMap<>();
    private static final Map<UUID, Long> ALARM = new HashMap<>();
    private static final Map<UUID, Long> GEZEGD = new HashMap<>();

    private record Antwoord(Mob guh, long op) {}

    private static final List<Antwoord> ANTWOORDEN = new ArrayList<>();

    /** Client-kant controle of een dier boos is op een speler. */
    public static volatile BiPredicate<Entity, Player> KLIENT = (e, p) -> false;

    private PiepBoos() {}

    static void register() {
        TikWacht.post("PiepBoos.tick", PiepBoos::tick);
        NeoForge.EVENT_BUS.addListener(PiepBoos::doelen);
        // HIGHEST priority lets the cancel happen before other listeners handle the click.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PiepBoos::klik);
        // Logging out resets that player's alarm and message cooldowns.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            ALARM.remove(e.getEntity().getUUID());
            GEZEGD.remove(e.getEntity().getUUID());
        });
        // Server-controle voor guh-acties: boze of cape-geblokkeerde dieren weigeren.
        GuhActionPayload.BOOS = (guh, p) -> p instanceof ServerPlayer sp && blokkeer(guh, sp);
    }

    /** Of dit een piepdier-soort is: exact GuhEntity, een blubguh of een poepschilly. */
    public static boolean isPiepdierSoort(Entity e) {
        // Alleen exact GuhEntity, geen subklassen.
        return e instanceof GuhEntity g ? g.getClass() == GuhEntity.class
                : e instanceof BlubGuhEntity || e instanceof PoepschillyEntity;
    }

    public static boolean isPiepdier(Entity e) {
        if (!isPiepdierSoort(e) || !(e instanceof Mob m) || m.isNoAi() || !m.isAlive()) {
            return false;
        }
        // Verborgen guhs en verhaal-kopieën tellen niet mee.
        if (e instanceof GuhEntity g) {
            return g.getHiddenBy() == null && !VerhaalGuhs.isKopieOveral(g);
        }
        return true;
    }

    /** Getemd of met een eigenaar. */
    public static boolean isTam(Entity e) {
        // An owned entity with an owner reference counts as tame even if it is not a
        // TamableAnimal.
        return (e instanceof TamableAnimal t && t.isTame())
                || (e instanceof OwnableEntity o && o.getOwnerReference() != null);
    }

    /** Blubguhs zien alleen spelers voor wie ze zichtbaar zijn. */
    static boolean ziet(Mob m, ServerPlayer p) {
        return !(m instanceof BlubGuhEntity b) || BlubSnoes.zichtbaar(b, p);
    }

    static long nu(MinecraftServer s) {
        return s.getTickCount();
    }

    /** De boosheid van een dier, alleen zolang ze nog loopt. */
    @Nullable
    public static Boos boos(Mob m) {
        Boos b = BOOS.get(m);
        MinecraftServer s = m.level().getServer();
        // On the client there is no server, so the result is always null.
        return b != null && s != null && b.tot() >= nu(s) ? b : null;
    }

    public static boolean boosOp(Entity e, Player p) {
        // The client has no BOOS data and relies on KLIENT, which answers false until replaced.
        if (e.level().isClientSide()) {
            return KLIENT.test(e, p);
        }
        Boos b = e instanceof Mob m ? boos(m) : null;
        return b != null && b.speler().equals(p.getUUID());
    }

    public static int aantalBoos() {
        // This also counts expired entries the next scan has not yet removed.
        return BOOS.size();
    }

    /** Koel alle dieren af en wis boosheid, alarmen en antwoorden. */
    public static void kalmeerAlles() {
        // Each angry animal gets a clear marker before the map is emptied.
        for (Mob m : new ArrayList<>(BOOS.keySet())) {
            stuur(m, null, 0);
        }
        BOOS.clear();
        ALARM.clear();
        ANTWOORDEN.clear();
    }

    /** Maak (of verleng) een boosheid. @return of de boosheid nieuw is. */
    static boolean maakBoos(Mob m, ServerPlayer p, long nu) {
        Boos oud = BOOS.get(m);
        // Only a missing entry, an expired one or a different player counts as new. Renewing anger
        // on the same player returns false, so an animal that stays in sight raises no fresh alarm
        // each scan. For example, with tot 100 at nu 80 it is not new, and tot becomes 140.
        boolean nieuw = oud == null || oud.tot() < nu || !oud.speler().equals(p.getUUID());
        // The tame flag is frozen at the moment of anger. doelVan also requires the current isTam
        // to match it, so an animal tamed or untamed while angry runs neither goal until a later
        // scan or click renews the anger.
        Boos b = new Boos(p.getUUID(), p.getId(), nu + VERGEET, isTam(m));
        BOOS.put(m, b);
        stuur(m, b, VERGEET);
        return nieuw;
    }

    private static void stuur(Mob m, @Nullable Boos b, int ticks) {
        // Player id -1 and 0 ticks tell clients to clear the marker.
        PiepcapePayloads.stuurRond(m, new PiepcapePayloads.Boos(m.getId(),
                b == null ? -1 : b.spelerId(), b == null ? 0 : ticks));
    }

    static void tick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        long nu = nu(s);
        // Answers run every tick because their times are not multiples of SCAN. The scan itself
        // only runs on ticks divisible by 20.
        if (!ANTWOORDEN.isEmpty()) {
            antwoorden(nu);
        }
        if (nu % SCAN != 0) {
            return;
        }
        scan(s, nu);
    }

    /** Eén scan-beurt. */
    public static void scan(MinecraftServer s, long nu) {
        // Spelers met de cape maken dieren in de buurt boos.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (p.isAlive() && Piepcape.draagt(p)) {
                merk(p, nu);
            }
        }
        Iterator<Map.Entry<Mob, Boos>> it = BOOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Mob, Boos> en = it.next();
            Mob m = en.getKey();
            // Expiry uses tot < nu, matching boos(), which still counts tot == nu. With VERGEET 60
            // and SCAN 20, a wearer who stays in view is re-marked twice before the anger runs
            // out.
            if (m.isRemoved() || !m.isAlive() || en.getValue().tot() < nu) {
                it.remove();
                // Verlopen, dood of verwijderd: markering weghalen.
                stuur(m, null, 0);
                continue;
            }
            // Particles show on about half of the scans.
            if (m.level() instanceof ServerLevel sl && m.getRandom().nextInt(2) == 0) {
                sl.sendParticles(ParticleTypes.ANGRY_VILLAGER, m.getX(),
                        m.getY() + m.getBbHeight() + 0.25, m.getZ(), 1, 0.2, 0.1, 0.2, 0.0);
            }
        }
    }

    /** Maak alle piepdieren binnen zicht van een cape-drager boos; mogelijk klinkt het alarm. */
    static void merk(ServerPlayer p, long nu) {
        ServerLevel sl = p.level();
        // The box is 14 blocks sideways and 6 up and down around the player's box.
        List<Mob> rond = sl.getEntitiesOfClass(Mob.class,
                p.getBoundingBox().inflate(ZIEN, 6, ZIEN),
                m -> isPiepdier(m) && ziet(m, p));
        if (rond.isEmpty()) {
            return;
        }
        List<GuhEntity> nieuweGuhs = new ArrayList<>();
        for (Mob m : rond) {
            Boos oud = boos(m);
            // Zonder zichtlijn geen nieuwe boosheid, behalve voor tamme of al boze dieren.
            if (oud == null && !isTam(m) && !m.hasLineOfSight(p)) {
                continue;
            }
            if (maakBoos(m, p, nu) && m instanceof GuhEntity g) {
                nieuweGuhs.add(g);
            }
        }
        // The alarm cooldown is per player, with no entry meaning tick 0. The cooldown is stored
        // before the sounds play.
        if (!nieuweGuhs.isEmpty() && nu >= ALARM.getOrDefault(p.getUUID(), 0L)) {
            ALARM.put(p.getUUID(), nu + ALARM_RUST);
            alarm(p, nieuweGuhs, rond, nu);
        }
    }

    /** Alarm van de dichtstbijzijnde nieuwe guh, met tot twee antwoorden van andere guhs. */
    static void alarm(ServerPlayer p, List<GuhEntity> nieuw, List<Mob> rond, long nu) {
        // nieuw is never empty here because merk checks it first, so orElseThrow does not throw.
        GuhEntity eerste = nieuw.stream()
                .min(Comparator.comparingDouble(g -> g.distanceToSqr(p))).orElseThrow();
        speel(eerste, Piepcape.PAUW_ALARM.get(), 1.6f, 1.0f);
        int n = 0;
        for (Mob m : rond) {
            // Any guh in sight may answer, whether its anger is new or not, but at most two do.
            // Non-guh mobs in rond are skipped.
            if (m != eerste && m instanceof GuhEntity g && n < 2) {
                // The first answer sounds 14 to 19 ticks after the alarm and the second 30 to 35,
                // since nextInt(6) gives 0 to 5.
                ANTWOORDEN.add(new Antwoord(g, nu + 14 + n * 16L + g.getRandom().nextInt(6)));
                n++;
            }
        }
    }

    private static void antwoorden(long nu) {
        Iterator<Antwoord> it = ANTWOORDEN.iterator();
        while (it.hasNext()) {
            Antwoord a = it.next();
            // Entries are not sorted by time, so every entry is checked.
            if (a.op() > nu) {
                continue;
            }
            it.remove();
            // The answer is dropped even when the guh is gone by now.
            if (a.guh().isAlive() && !a.guh().isRemoved()) {
                speel(a.guh(), Piepcape.PAUW_ANTWOORD.get(), 1.3f,
                        0.95f + a.guh().getRandom().nextFloat() * 0.15f);
            }
        }
    }

    static void speel(Mob m, SoundEvent geluid, float volume, float pitch) {
        m.level().playSound(null, m.getX(), m.getY(), m.getZ(), geluid,
                SoundSource.NEUTRAL, volume, pitch);
    }

    // --- Doelen: kopstoot voor ontamde, staren voor tamme dieren ----

    static void doelen(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide() || !(e.getEntity() instanceof Mob m) || !isPiepdierSoort(m)) {
            return;
        }
        // Geen tweede stel doelen als het dier opnieuw de wereld in komt.
        for (WrappedGoal w : m.goalSelector.getAvailableGoals()) {
            if (w.getGoal() instanceof Kopstoot) {
                return;
            }
        }
        m.goalSelector.addGoal(0, new Kopstoot(m));
        m.goalSelector.addGoal(0, new Kijk(m));
    }

    /** De speler op wie dit dier boos is, als tam-zijn klopt en hij binnen 24 blokken is. */
    @Nullable
    static ServerPlayer doelVan(Mob m, boolean tam) {
        // Fast path: with no anger at all, goal checks stay cheap.
        if (BOOS.isEmpty()) {
            return null;
        }
        Boos b = boos(m);
        if (b == null || b.tam() != tam || !(m.level() instanceof ServerLevel sl)
                || !isPiepdier(m) || isTam(m) != tam) {
            return null;
        }
        Entity e = sl.getEntity(b.spelerId());
        // 24 * 24 = 576 is the squared range. The id is looked up in the animal's own level, so a
        // player in another dimension is not found.
        return e instanceof ServerPlayer p && p.isAlive() && !p.isSpectator()
                && p.distanceToSqr(m) < 24 * 24 ? p : null;
    }

    /** Loopt op de speler af en geeft hem een kopstoot. */
    public static final class Kopstoot extends Goal {
        private final Mob m;
        @Nullable private ServerPlayer doel;
        private int pad;

        Kopstoot(Mob m) {
            this.m = m;
            // Claiming MOVE and LOOK pauses other goals that need them while the headbutt runs.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override public boolean canUse() {
            // Niet als het dier rijdt, bereden wordt of aan de lijn zit.
            if (m.isPassenger() || m.isVehicle() || m.isLeashed()) {
                return false;
            }
            // The assignment caches the target for tick().
            return (doel = doelVan(m, false)) != null;
        }

        @Override public boolean canContinueToUse() {
            // The target is re-checked every tick, so the goal stops as soon as the anger expires
            // or the player leaves range.
            return canUse();
        }

        @Override public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override public void start() {
            pad = 0;
        }

        @Override public void stop() {
            doel = null;
            m.getNavigation().stop();
        }

        @Override public void tick() {
            ServerPlayer p = doel;
            if (p == null) {
                return;
            }
            m.getLookControl().setLookAt(p, 30.0f, 30.0f);
            // Reach is edge to edge plus 0.8. Two mobs 0.6 wide give 0.3 + 0.3 + 0.8 = 1.4 blocks,
            // compared below as a squared distance.
            double reik = m.getBbWidth() * 0.5 + p.getBbWidth() * 0.5 + 0.8;
            double d = m.distanceToSqr(p);
            // start() sets pad to 0, so the first tick paths immediately.
            if (--pad <= 0) {
                // Elke 8 ticks een nieuw pad naar de speler.
                pad = 8;
                // Beyond 6 blocks (squared distance 36) the animal runs faster.
                m.getNavigation().moveTo(p, d > 36 ? 1.35 : 1.2);
            }
            // The vertical gap must also be under 1.6 blocks.
            if (d <= reik * reik && Math.abs(m.getY() - p.getY()) < 1.6) {
                kopstoot(m, p);
            }
        }

        @Nullable public ServerPlayer doel() { return doel; }
    }

    /** Geeft de speler een kopstoot, met rust ertussen. @return of er gestoten is. */
    static boolean kopstoot(Mob m, ServerPlayer p) {
        long nu = nu(p.level().getServer());
        // tick() calls this every tick while in reach, so the per-animal cooldown alone sets the
        // pace of 30 ticks.
        if (nu < STOOT.getOrDefault(m, 0L)) {
            return false;
        }
        STOOT.put(m, nu + KOPSTOOT_RUST);
        m.swing(InteractionHand.MAIN_HAND);
        if (m instanceof GuhEntity g) {
            g.triggerAnim("action", "happy");
        }
        // The vector points from player to animal. knockback pushes against it, away from the
        // animal.
        p.knockback(0.55, m.getX() - p.getX(), m.getZ() - p.getZ());
        p.hurtMarked = true; // knockback naar de client sturen
        // Geen schade in het Vadsrijk, in creative of bij weinig leven.
        if (!Vadsrijk.in(p) && !p.isCreative() && p.getHealth() > MIN_LEVEN) {
            p.hurtServer(p.level(), m.damageSources().generic(), 1.0f);
        }
        speel(m, Piepcape.BOZE_PIEP.get(), 1.0f, 0.9f + m.getRandom().nextFloat() * 0.25f);
        p.level().sendParticles(ParticleTypes.ANGRY_VILLAGER, m.getX(),
                m.getY() + m.getBbHeight() + 0.2, m.getZ(), 2, 0.25, 0.1, 0.25, 0.0);
        return true;
    }

    /** Tamme boze dieren staren de speler aan. */
    public static final class Kijk extends Goal {
        private final Mob m;
        @Nullable private ServerPlayer doel;

        Kijk(Mob m) {
            this.m = m;
            // Only LOOK is claimed, so a tame animal can still follow or move while staring.
            setFlags(EnumSet.of(Flag.LOOK));
        }

        @Override public boolean canUse() {
            return (doel = doelVan(m, true)) != null;
        }

        @Override public boolean canContinueToUse() {
            return canUse();
        }

        @Override public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override public void stop() {
            doel = null;
        }

        @Override public void tick() {
            if (doel != null) {
                m.getLookControl().setLookAt(doel.getX(), doel.getEyeY(), doel.getZ(), 40.0f, 40.0f);
            }
        }
    }

    /** Of interactie met dit piepdier geblokkeerd wordt: het is boos of de speler draagt de cape. */
    public static boolean blokkeer(Entity e, ServerPlayer p) {
        return isPiepdier(e) && (boosOp(e, p) || Piepcape.draagt(p));
    }

    /** Blokkeert klikken op een piepdier en laat het dan boos reageren. */
    static void klik(PlayerInteractEvent.EntityInteract e) {
        Entity t = e.getTarget();
        Player p = e.getEntity();
        if (!isPiepdierSoort(t)) {
            return;
        }
        // The client decides with KLIENT, so both sides cancel the same click. On the client no
        // anger is started.
        boolean blok = p.level().isClientSide()
                ? KLIENT.test(t, p)
                : p instanceof ServerPlayer sp && blokkeer(t, sp);
        if (!blok) {
            return;
        }
        e.setCanceled(true);
        // A SUCCESS result marks the click as consumed, so the hand swings and nothing else
        // handles it.
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (p instanceof ServerPlayer sp && t instanceof Mob m) {
            zegBoos(m, sp);
        }
    }

    /** Maak het dier boos en laat het de speler weten; hooguit eens per 10 ticks per speler. */
    public static boolean zegBoos(Mob m, ServerPlayer p) {
        long nu = nu(p.level().getServer());
        // The 10-tick limit is per player and shared across all animals, so clicks on several
        // animals in a row only anger the first.
        if (nu < GEZEGD.getOrDefault(p.getUUID(), 0L)) {
            return false;
        }
        GEZEGD.put(p.getUUID(), nu + 10);
        maakBoos(m, p, nu);
        p.sendOverlayMessage(Component.translatable("vadsrijk.piepcape.boos", m.getDisplayName())
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        speel(m, Piepcape.BOZE_PIEP.get(), 1.0f, 0.85f + m.getRandom().nextFloat() * 0.2f);
        p.level().sendParticles(ParticleTypes.ANGRY_VILLAGER, m.getX(),
                m.getY() + m.getBbHeight() + 0.2, m.getZ(), 3, 0.3, 0.15, 0.3, 0.0);
        m.getLookControl().setLookAt(p, 40.0f, 40.0f);
        return true;
    }

    /** Een klik gemeld door de client; alleen binnen 10 blokken. */
    static void klikVanKlient(ServerPlayer p, int entityId) {
        Entity t = p.level().getEntity(entityId);
        // The entity id comes from the client. It is only acted on within 10 blocks (squared
        // distance 100) and when the server also blocks the interaction.
        if (t instanceof Mob m && p.distanceToSqr(m) < 10 * 10 && blokkeer(m, p)) {
            zegBoos(m, p);
        }
    }

    /** Kopie van alle boze dieren. */
    static Set<Mob> boze() {
        return new HashSet<>(BOOS.keySet());
    }
}
