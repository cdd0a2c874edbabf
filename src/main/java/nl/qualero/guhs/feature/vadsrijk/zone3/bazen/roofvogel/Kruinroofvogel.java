package nl.qualero.guhs.feature.vadsrijk.zone3.bazen.roofvogel;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.SceneLaden;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Vast;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

/**
 * <b>Kruinroofvogel</b> — baas van zone 3.
 *
 * <ul>
 *   <li><b>WIND</b> — vleugelslag rond hem die spelers wegduwt.</li>
 *   <li><b>DUIK</b> — een lijn als waarschuwing, dan een duikvlucht; wie op het pad staat wordt
 *       één keer geraakt.</li>
 *   <li><b>GRIJP</b> — vanaf fase 2: na een cirkel grijpt hij een speler en draagt hem; genoeg
 *       schade (4 % van het maximum) schiet hem los.</li>
 *   <li><b>FASE 3</b> — hij vliegt naar een van zijn twee zitten en de jacht begint.</li>
 * </ul>
 */
public class Kruinroofvogel extends Z3Baas {

    /** Vliegt nu: stuurt de "vlieg"-animatie en zet zwaartekracht uit. Gesynct voor de client. */
    private static final EntityDataAccessor<Boolean> VLIEGT =
            SynchedEntityData.defineId(Kruinroofvogel.class, EntityDataSerializers.BOOLEAN);

    // ---- zit en jacht ------------------------------------------------------------------------

    /** De zit waar hij in fase 3 heen vliegt; null zolang de jacht niet loopt. */
    @Nullable
    private BlockPos zit;
    /** Gametime waarop de jacht begon; -1 = nog geen jacht. */
    private long jachtStart = -1L;
    /** De vlucht naar de zit loopt nog. */
    private boolean vluchtBezig;
    /** Wie de versnelling bij de zit al kreeg. */
    private final Set<UUID> snel = new HashSet<>();

    /** Wie er tijdens een duik al een klap heeft — één duik, één klap. */
    private final Set<UUID> duikGeraakt = new HashSet<>();

    /** De acties van de baas. */
    public enum Actie { GEEN, DUIK, WIND, GRIJP, DRAAGT, VLUCHT }
    private Actie actie = Actie.GEEN;
    private int actieT;
    private int duikCd = 50;
    private int windCd = 140;
    private int grijpCd = 120;
    private Vec3 van = Vec3.ZERO;
    private Vec3 naar = Vec3.ZERO;
    @Nullable private UUID gegrepen;
    private double draagSchade;

    /** Tellers voor grepen, bevrijdingen en wachtbeurten. */
    public int grepen, bevrijd, gewacht;

    /** Staat aan zolang de jacht loopt; gelezen door {@link #magRijden(Vec3)}. */
    public static volatile boolean jachtActief;
    /** Hoelang (ticks) hij na het begin van de jacht op jagers wacht. */
    public static final int JACHT_GEDULD = 6000;

    public Kruinroofvogel(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(VLIEGT, false);
    }

    public boolean vliegt() { return entityData.get(VLIEGT); }
    /**
     * The flag and gravity are always changed together. Every flying action clears both when it
     * ends.
     */
    private void zetVliegt(boolean v) { entityData.set(VLIEGT, v); setNoGravity(v); }
    public Actie actie() { return actie; }

    /** Loopt de jacht (fase 3). */
    public boolean jacht() { return zit != null; }

    /** Waar hij zit zodra hij gaat vliegen. */
    @Nullable
    public BlockPos zit() { return zit; }

    @Override public String baasId() { return "kruinroofvogel"; }

    @Override
    protected String[] actieAnimaties() { return new String[]{"duik", "wind", "grijp"}; }

    /**
     * Level 10 gives 8400.
     */
    @Override protected double hp(int level) { return 6000 + level * 240; }

    @Override protected double klap(int level) { return 18 + 2.1 * level; }

    /**
     * The XP level is capped at 50.
     */
    @Override public int xp() { return Z3Xp.baas(Math.min(50, mobLevel())); }

    @Override public Element standaardElement() { return Element.NATUUR; }

    /**
     * Phases begin at 70 % and 35 % of the maximum.
     */
    @Override protected double[] fases() { return new double[]{0.70, 0.35}; }

    @Override protected double jaagSnelheid() { return 1.2; }

    @Override protected boolean bezig() { return actie != Actie.GEEN; }

    @Override protected boolean immuun() { return actie == Actie.VLUCHT; }

    @Override protected String immuunKey() { return "vadsrijk.z3bazen.kr.vlucht_immuun"; }

    // ---- de arena reist mee: tijdens de vlucht is hij zelf het midden, daarna de zit ----------

    @Override
    public Vec3 zMidden() {
        // During the flight the centre is his own position, so the arena moves with him every
        // tick.
        return actie == Actie.VLUCHT ? position()
                : (zit != null ? Vec3.atBottomCenterOf(zit) : super.zMidden());
    }

    @Override
    public double zStraal() {
        return zit != null ? 20 : super.zStraal();
    }

    @Override
    public boolean zDoetMee(Player p) {
        // tijdens de jacht doet mee wie bij de zit staat, of tijdens de vlucht nog in de arena
        if (p.isSpectator() || !p.isAlive()) return false;
        if (zit != null) {
            Vec3 m = Vec3.atBottomCenterOf(zit);
            double dx = p.getX() - m.x, dz = p.getZ() - m.z;
            // This is a cylinder of radius 20, the same as zStraal, with 24 blocks of height
            // either way.
            if (dx * dx + dz * dz <= Math.pow(20, 2) && Math.abs(p.getY() - m.y) < 24) return true;
            // During the flight, players still inside the old arena also count.
            return actie == Actie.VLUCHT && arena() != null
                    && arena().binnen(p.getX(), p.getY(), p.getZ());
        }
        return super.zDoetMee(p);
    }

    @Override
    public boolean inGevecht(Player p) {
        return zDoetMee(p);
    }

    @Override
    public void schaal(int spelers) {
        // tijdens de jacht schaalt hij op minstens het aantal strijders
        super.schaal(zit != null ? Math.max(spelers, strijders().size()) : spelers);
    }

    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_SWOOP, SoundSource.HOSTILE, 3f, 0.5f);
        if (fase == 2) {
            kaart("vadsrijk.z3bazen.kr.fase2", 0xA040FF);
            // A short cooldown makes the first grab come soon after phase 2 starts. Later grabs
            // wait 260.
            grijpCd = 40;
        } else if (fase == 3) {
            vlucht(sl);
        }
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        ServerPlayer d = zDoel();
        // 1. grijp — vanaf fase 2
        if (fase() >= 2 && grijpCd <= 0) {
            // If nobody is at range, the victim is picked from l at random, so l must not be empty
            // here.
            ServerPlayer v = iemandOpAfstand() ? afstandsDoel()
                    : l.get(getRandom().nextInt(l.size()));
            if (v != null) {
                naar = voetVan(v);
                gegrepen = v.getUUID();
                Telegraaf.cirkel(sl, naar, 2.2, tg(28), 0xA040FF);
                start(Actie.GRIJP, tg(28));
                grijpCd = 260;
                speel("grijp");
                zeg("vadsrijk.z3bazen.kr.grijp", ChatFormatting.LIGHT_PURPLE, v.getDisplayName());
                laatsteAanval = "grijp";
                return;
            }
        }
        // 2. wind
        if (windCd <= 0 && getRandom().nextInt(3) == 0) {
            Telegraaf.cirkel(sl, position(), 13.0, tg(30), 0xA040FF);
            BaasVfx.windup(this, tg(30));
            BaasVfx.cast(this, "vleugelslag", tg(30));
            start(Actie.WIND, tg(30));
            windCd = 220;
            speel("wind");
            zeg("vadsrijk.z3bazen.kr.wind", ChatFormatting.AQUA);
            laatsteAanval = "wind";
            return;
        }
        // 3. duik (door het doel heen, tot minstens 10 blokken ver)
        if (duikCd <= 0) {
            // If someone is at range, the ranged target is always used. Otherwise it is a coin
            // flip between zDoel and the ranged target.
            ServerPlayer v = !iemandOpAfstand() && !getRandom().nextBoolean() ? d : afstandsDoel();
            if (v != null) {
                van = position();
                // The direction is horizontal only. A target straight below gives a near-zero
                // vector, so +z is used instead of normalizing it.
                Vec3 r = voetVan(v).subtract(van).multiply(1, 0, 1);
                r = r.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : r.normalize();
                // The dive overshoots the target by 5 blocks and is at least 10 long. A target 3
                // blocks away gives 10, one 12 blocks away gives 17.
                naar = voetVan(van.add(r.scale(Math.max(10, voetVan(v).distanceTo(van) + 5))));
                Telegraaf.lijn(sl, van, naar, 3.5, tg(30), 0xFF2A2A);
                BaasVfx.windup(this, tg(30));
                BaasVfx.cast(this, "duikvlucht", tg(30));
                start(Actie.DUIK, tg(30) + 14);
                duikGeraakt.clear();
                // Phase 3 dives come more often.
                duikCd = fase() >= 3 ? 90 : 120;
                zetVliegt(true);
                speel("duik");
                laatsteAanval = "duik";
                return;
            }
        }
        // If no attack fits, the boss retries after 10 ticks.
        rustT = 10;
    }

    private void start(Actie a, int t) {
        actie = a;
        actieT = t;
        getNavigation().stop();
        // Rest always lasts 20 ticks longer than the action.
        rustT = t + 20;
    }

    // ---- uitvoering --------------------------------------------------------------------------

    @Override
    protected boolean vechtZonderStrijders() {
        // tijdens de jacht vecht hij ook zonder strijders door
        return zit != null && jachtStart >= 0;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns tick down even during an action and may go negative. Any value of 0 or less
        // means ready.
        duikCd--;
        windCd--;
        grijpCd--;
        // tijdens de jacht: spoor tonen, en wie in de eerste 640 ticks bij de zit komt wordt
        // eenmalig versneld
        if (zit != null && jachtStart >= 0) {
            vluchtSpoor(sl, l.isEmpty());
            if (sl.getGameTime() - jachtStart < 640L) {
                for (ServerPlayer p : l) {
                    // This is a 3D distance, unlike the cylinder in zDoetMee. snel.add makes the
                    // boost a one-time gift per hunt, and the set is cleared in vlucht.
                    if (p.distanceToSqr(Vec3.atBottomCenterOf(zit)) < Math.pow(20, 2) && snel.add(p.getUUID())) {
                        Statussen.geef(p, Status.VAHOEG, 200, 0.25, p);
                        p.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.kr.snel")
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                    }
                }
            }
        }
        if (actie == Actie.GEEN) return;
        actieT--;
        switch (actie) {
            case DUIK -> {
                int duur = 14;
                if (actieT < duur) {
                    // Movement happens only in the last 14 ticks, after the telegraph window. f
                    // runs from 1/14 to 1, and the sine adds a hop of at most 1.5 blocks at the
                    // halfway point.
                    double f = 1 - actieT / (double) duur;
                    Vec3 v = van.lerp(naar, f).add(0, 1.5 * Math.sin(Math.PI * f), 0);
                    setPos(v.x, v.y, v.z);
                    setDeltaMovement(Vec3.ZERO);
                    sl.sendParticles(new DustParticleOptions(0x8A8A96, 2f),
                            getX(), getY() + 1, getZ(), 6, 1, 0.5, 1, 0.01);
                    // duikGeraakt.add returns false for anyone already hit, which limits each dive
                    // to one hit per player. Players held by Z3Vast are skipped.
                    for (ServerPlayer p : l) if (p.distanceToSqr(this) < 2.6 * 2.6 && !Z3Vast.vast(p)
                            && duikGeraakt.add(p.getUUID())) { mech(p, 0.35, "duik"); duw(p, position(), 1.0); }
                }
                if (actieT <= 0) { actie = Actie.GEEN; zetVliegt(false); }
            }
            case WIND -> {
                if (actieT <= 0) {
                    actie = Actie.GEEN;
                    sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1, getZ(), 80, 6, 0.5, 6, 0.3);
                    sl.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 3f, 0.7f);
                    // 169 = 13², the same radius as the wind telegraph circle.
                    for (ServerPlayer p : l) if (p.distanceToSqr(this) < 169) { mech(p, 0.15, "wind"); duw(p, position(), 2.2); }
                }
            }
            case GRIJP -> {
                if (actieT <= 0) {
                    ServerPlayer p = gegrepen != null && sl.getEntity(gegrepen) instanceof ServerPlayer sp ? sp : null;
                    // This is a horizontal check only: 5.76 = 2.4², a little wider than the 2.2
                    // telegraph circle. The player must also still be a fighter.
                    if (p != null && strijders().contains(p) && p.position().distanceToSqr(naar.x, p.getY(), naar.z) < 5.76) {
                        pak(sl, p);
                    } else {
                        actie = Actie.GEEN;
                        zeg("vadsrijk.z3bazen.kr.mis", ChatFormatting.GREEN);
                    }
                }
            }
            case DRAAGT -> {
                ServerPlayer p = gegrepen != null && sl.getEntity(gegrepen) instanceof ServerPlayer sp ? sp : null;
                // Carrying ends only when the held player is gone or no longer held. actieT has no
                // end of its own here and keeps counting down.
                if (p == null || !Z3Vast.vast(p)) { land(sl); return; }
                // actieT starts at 120, so f rises from 0.025 to 1 over the first 40 ticks and
                // then stays at 1. The player is carried up to 10 blocks above the centre on a
                // 5-block circle. At 0.05 rad per tick, one lap takes about 126 ticks.
                double f = Math.min(1.0, (120 - actieT) / 40.0);
                Vec3 m = zMidden();
                double a = tickCount * 0.05;
                Vec3 v = new Vec3(m.x + Math.cos(a) * 5, m.y + 1 + f * 9, m.z + Math.sin(a) * 5);
                setPos(v.x, v.y, v.z);
                setDeltaMovement(Vec3.ZERO);
                if (actieT % 10 == 0)
                    sl.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 2f, 1.1f);
            }
            case VLUCHT -> {
                int duur = 200;
                // f climbs from 0.005 on the first flight tick to 1 at actieT = 0. The max(0)
                // keeps f at most 1 if actieT ever drops below zero.
                double f = 1 - Math.max(0, actieT / (double) duur);
                // zit is never null here, because VLUCHT is only started by vlucht(), which sets
                // zit first.
                Vec3 m = Vec3.atBottomCenterOf(zit);
                Vec3 v = omDeBoom(van, m, f);
                setPos(v.x, v.y, v.z);
                setDeltaMovement(Vec3.ZERO);
                if (actieT % 4 == 0) sl.sendParticles(new DustParticleOptions(0xFF5FC8, 2.4f),
                        getX(), getY() + 1, getZ(), 6, 0.8, 0.5, 0.8, 0);
                if (actieT % 12 == 0) sl.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 3f, 0.9f);
                if (actieT <= 0) {
                    // The boss snaps exactly onto the zit. Clearing vluchtBezig stops the
                    // flight-path tickets.
                    setPos(m.x, m.y, m.z);
                    actie = Actie.GEEN;
                    zetVliegt(false);
                    vluchtBezig = false;
                    kaart("vadsrijk.z3bazen.kr.geland", 0xFF5FC8);
                    rustT = 30;
                }
            }
            default -> actie = Actie.GEEN;
        }
    }

    private void pak(ServerLevel sl, ServerPlayer p) {
        grepen++;
        draagSchade = 0;
        start(Actie.DRAAGT, 120);
        zetVliegt(true);
        Z3Vast.pak(this, p, "klauw", () -> position().add(0, -2.6, 0), 8, 120, 0.04,
                () -> { mech(p, 0.35, "val");
                        p.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.kr.losgelaten")
                                .withStyle(ChatFormatting.RED)); });
        sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_BITE, SoundSource.HOSTILE, 2f, 0.6f);
    }

    private void land(ServerLevel sl) {
        actie = Actie.GEEN;
        zetVliegt(false);
        gegrepen = null;
        Vec3 m = voetVan(position());
        zSpring(new Vec3(m.x, zMidden().y, m.z), 16, 2.0);
        rustT = 40;
    }

    /** Een vastgehouden speler kwam los: tellen, en landen als hij aan het dragen was. */
    @Override
    public void losgekomen(ServerPlayer p, String soort) {
        bevrijd++;
        // The boss only lands if he was carrying.
        if (actie == Actie.DRAAGT && level() instanceof ServerLevel sl) land(sl);
    }

    /** Genoeg schade tijdens het dragen (4 % van het maximum) schiet de gegrepen speler los. */
    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        double voor = vads();
        super.krijgSchade(n, bron);
        // No release is attempted after the boss has died.
        if (actie == Actie.DRAAGT && !geplofd()) {
            // This counts the vads actually lost, not n, so reduced or blocked damage does not
            // count. If maxVads is 6000, 240 damage frees the player.
            draagSchade += voor - vads();
            if (draagSchade >= maxVads() * 0.04 && gegrepen != null
                    && level() instanceof ServerLevel sl
                    && sl.getEntity(gegrepen) instanceof ServerPlayer p) {
                Z3Vast.los(p);
                bevrijd++;
                zeg("vadsrijk.z3bazen.kr.losgeschoten", ChatFormatting.GREEN);
                // The boss stuns himself for 40 ticks after losing the player.
                Statussen.geef(this, Status.VERDOOFD, 40, 1.0, null);
                land(sl);
            }
        }
    }

    // ---- chunks geladen houden tijdens de jacht ----------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Tickets are renewed every 20 ticks for as long as the hunt runs.
        if (zit != null && jachtStart >= 0 && tickCount % 20 == 0 && level() instanceof ServerLevel sl)
            houdGeladen(sl);
    }

    /** Houdt de chunks rond hem, rond de zit en tijdens de vlucht langs de vluchtbaan geladen. */
    public void houdGeladen(ServerLevel sl) {
        ServerChunkCache cs = sl.getChunkSource();
        TicketType t = SceneLaden.BAAS_JACHT.get();
        cs.addTicketWithRadius(t, ChunkPos.containing(blockPosition()), 2);
        // zit must be non-null here; both callers guarantee it. The zit gets its own ticket only
        // within 512 blocks of the boss.
        if (zit.distSqr(blockPosition()) <= 512.0 * 512.0)
            cs.addTicketWithRadius(t, ChunkPos.containing(zit), 2); // zit zelf met 2 chunks radius
        // de vluchtbaan in stappen van 32 blokken, alleen als die niet langer is dan 512
        if (vluchtBezig && van != null) {
            Vec3 b = Vec3.atBottomCenterOf(zit);
            double len = van.distanceTo(b);
            // Samples every 32 blocks with a 1-chunk radius overlap, so the whole path stays
            // loaded. A 512-block path takes 16 tickets. len = 0 skips the loop.
            for (double s = 0; len <= 512 && s < len; s += 32)
                cs.addTicketWithRadius(t, ChunkPos.containing(BlockPos.containing(van.lerp(b, s / len))), 1);
        }
    }

    // ---- fase 3 ------------------------------------------------------------------------------

    /** Fase 3: hij laat los wie hij vasthoudt, vliegt naar een van de twee zitten en de jacht begint. */
    public void vlucht(ServerLevel sl) {
        // Whoever is held is released before the flight.
        if (gegrepen != null && sl.getEntity(gegrepen) instanceof ServerPlayer p)
            Z3Vast.los(p);
        // willekeurig een van de twee zitten
        zit = getRandom().nextBoolean() ? Z3BazenPlekken.ROOF_ZIT_1 : Z3BazenPlekken.ROOF_ZIT_2;
        van = position();
        jachtStart = sl.getGameTime();
        jachtActief = true;
        vluchtBezig = true;
        // This must come after zit, van and vluchtBezig are set, because houdGeladen reads all
        // three.
        houdGeladen(sl);
        snel.clear();
        start(Actie.VLUCHT, 200);
        zetVliegt(true);
        kaart("vadsrijk.z3bazen.kr.fase3", 0xFF5FC8);
        zeg("vadsrijk.z3bazen.kr.achtervolg", ChatFormatting.LIGHT_PURPLE);
        // The HashSet removes duplicates, so a player who is both a fighter and a contributor is
        // told once.
        Set<ServerPlayer> wie = new HashSet<>(strijders());
        wie.addAll(jagers(sl));
        for (ServerPlayer p : wie) meldZit(p);
        sl.playSound(null, blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.HOSTILE, 3f, 0.5f);
    }

    /** Stuurt de coördinaten van de zit. */
    private void meldZit(ServerPlayer p) {
        if (zit != null) p.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.kr.waar",
                zit.getX(), zit.getY(), zit.getZ()).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Wie er meejaagt: levende bijdragers, geen toeschouwers, die door de testfilter komen. */
    private List<ServerPlayer> jagers(ServerLevel sl) {
        List<ServerPlayer> l = new ArrayList<>();
        for (UUID u : bijdragen().spelers())
            if (sl.getEntity(u) instanceof ServerPlayer p && p.isAlive()
                    && !p.isSpectator() && testFilter.test(p)) l.add(p);
        return l;
    }

    /** Binnen het jachtgeduld: meldt de zit aan alle jagers en wacht zolang er jagers zijn. */
    public boolean wachtOpJagers(ServerLevel sl) {
        // Patience is 6000 ticks from the start of the hunt, after which the boss no longer waits.
        if (zit == null || jachtStart < 0 || sl.getGameTime() - jachtStart >= JACHT_GEDULD) return false;
        List<ServerPlayer> l = jagers(sl);
        for (ServerPlayer p : l) meldZit(p);
        return !l.isEmpty();
    }

    /** Roze boog van het centrum naar de zit, elke 10 ticks; na 600 ticks alleen nog als
     *  niemand bij de zit is. */
    private void vluchtSpoor(ServerLevel sl, boolean niemandBijZit) {
        long t = sl.getGameTime() - jachtStart;
        // Read as (t > 600 and someone at the zit) or off-beat or no zit. After 600 ticks the
        // trail shows only while nobody is at the zit.
        if (t > 600L && !niemandBijZit || t % 10 != 0 || zit == null) return;
        Vec3 a = Vec3.atBottomCenterOf(Z3BazenPlekken.ROOF_CENTRUM).add(0, 2, 0);
        Vec3 b = Vec3.atBottomCenterOf(zit).add(0, 2, 0);
        double len = a.distanceTo(b);
        DustParticleOptions roze = new DustParticleOptions(0xFF5FC8, 2.6f);
        // Particles are placed every 2.5 blocks on an arc up to 6 blocks high. A zero length draws
        // nothing and never divides by zero.
        for (double s = 0; s < len; s += 2.5) {
            Vec3 v = a.lerp(b, s / len).add(0, 6 * Math.sin(Math.PI * s / len), 0);
            sl.sendParticles(roze, v.x, v.y, v.z, 1, 0.1, 0.1, 0.1, 0);
        }
    }

    /** Ligt v tijdens een lopende jacht binnen het gebied rond het roofcentrum. */
    public static boolean magRijden(Vec3 v) {
        // This flag is static, so it is shared by every instance. Any boss clearing it ends the
        // ride permission for all of them.
        if (!jachtActief) return false;
        BlockPos c = Z3BazenPlekken.ROOF_CENTRUM;
        double dx = v.x - c.getX(), dz = v.z - c.getZ();
        // The horizontal radius is 26 and the vertical range is 30, measured from the block
        // corner, not its centre.
        return dx * dx + dz * dz <= Math.pow(26, 2) && Math.abs(v.y - c.getY()) < 30;
    }

    /** Leeg gevecht: tijdens de jacht wachten zolang er jagers zijn. */
    @Override
    protected void zLeeg() {
        // Waiting leaves jachtActief set. It is cleared only once waiting ends.
        if (level() instanceof ServerLevel sl && wachtOpJagers(sl)) { gewacht++; return; }
        jachtActief = false;
        super.zLeeg();
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Comparing before and after makes the cleanup run only on the first defeat.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd()) {
            jachtActief = false;
            zetVliegt(false);
            if (level() instanceof ServerLevel sl) {
                Z3Vast.losAlles(getUUID(), sl.getServer());
                zeg("vadsrijk.z3bazen.kr.verslagen", ChatFormatting.GOLD);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only a boss whose hunt runs clears the shared flag.
        if (jacht()) jachtActief = false;
        super.remove(reason);
    }

    // ---- animaties ---------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation idle = RawAnimation.begin().thenLoop("idle");
        RawAnimation walk = RawAnimation.begin().thenLoop("walk");
        RawAnimation vlieg = RawAnimation.begin().thenLoop("vlieg");
        // Flying takes priority over walking.
        controllers.add(new AnimationController<Kruinroofvogel>("beweeg", 4, state ->
                state.setAndContinue(state.animatable().vliegt() ? vlieg
                        : state.isMoving() ? walk : idle)));
        AnimationController<Kruinroofvogel> a =
                new AnimationController<>("actie", 2, state -> PlayState.STOP);
        for (String n : actieAnimaties())
            a.triggerableAnim(n, RawAnimation.begin().thenPlay(n));
        controllers.add(a);
    }

    /** Kwadratische Bézier van a naar b; het controlepunt ligt buiten om de stam (1,3 × de
     *  straal, minstens 150) en 30 blokken boven het hoogste eindpunt. */
    static Vec3 omDeBoom(Vec3 a, Vec3 b, double f) {
        double sx = Z3BazenPlekken.STAM.getX(), sz = Z3BazenPlekken.STAM.getZ();
        double aa = Math.atan2(a.z - sz, a.x - sx), ab = Math.atan2(b.z - sz, b.x - sx);
        // atan2 of the sine and cosine folds the angle difference into -π..π, so mid bisects the
        // shorter arc around the stem. For example, endpoints at 170° and -170° give d = 20° and
        // mid = 180°, not 0°.
        double d = Math.atan2(Math.sin(ab - aa), Math.cos(ab - aa));
        double mid = aa + d / 2;
        // r is the farther endpoint's distance from the stem plus 20, never below 150. Endpoints
        // at 100 and 140 blocks give r = 160, so the control point lands 208 blocks out.
        double r = Math.max(150, Math.max(Math.hypot(a.x - sx, a.z - sz), Math.hypot(b.x - sx, b.z - sz)) + 20);
        Vec3 c = new Vec3(sx + Math.cos(mid) * r * 1.3, Math.max(a.y, b.y) + 30, sz + Math.sin(mid) * r * 1.3);
        double g = 1 - f;
        // This is the Bernstein form. f = 0 returns a and f = 1 returns b. The curve bends toward
        // c but never passes through it.
        return a.scale(g * g).add(c.scale(2 * g * f)).add(b.scale(f * f));
    }
}
