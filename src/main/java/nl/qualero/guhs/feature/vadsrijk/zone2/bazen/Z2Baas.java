package nl.qualero.guhs.feature.vadsrijk.zone2.bazen;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;

/**
 * Basis voor alle Zone 2-bazen. Voegt aan {@link VadsrijkBaas} toe: een {@link Arenas arena}
 * (waar beschikbaar) met een losse straal rond het midden als fallback ({@link #zDoetMee}), een
 * uniforme {@link #zMechaniek max-Vads-percentage-schade}, een {@link #zSpring sprong-model} en
 * gedeelde fysieke aanvallen ({@link #zRond}/{@link #duw}).
 */
public abstract class Z2Baas extends VadsrijkBaas implements GeoEntity {

    // vaste mechaniek-kleuren (RGB)

    public static final int ROOD = 0xFF2A2A, ROZE = 0xFF5FC8, PAARS = 0xA040FF,
            GEEL = 0xFFD62A, IJSBLAUW = 0x9AD8FF;
    /** Horizontale afstand waarboven een speler als "ver weg" telt. */
    public static final double VER = 9.0;
    /**
     * Expressed in ticks, but the counters in beheer advance by 5 per call.
     */
    public static final int VER_TICKS = 50, LEEG_TICKS = 600;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Kisten van de huidige ronde. */
    public final List<BlockPos> kisten = new ArrayList<>();

    private @Nullable Vec3 thuis;
    private @Nullable UUID doelId;
    private int doelWissel, buitenT, leegT;
    private long teVerBericht;
    private final Map<UUID, Integer> verT = new HashMap<>();

    /** Aftellers tot de volgende aanval en de volgende bijt. */
    protected int rustT = 30, bijtT = 20;

    // ── sprong ──────────────────────────────────────────────────────────────────────
    private int sprongT = -1, sprongDuur;
    private Vec3 sprongVan = Vec3.ZERO, sprongNaar = Vec3.ZERO;
    private double sprongHoogte;

    /** Aantal begonnen aanvallen. */
    public int aanvallenGedaan;
    public String laatsteAanval = "";

    protected Z2Baas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    // ── identiteit + gedrag (per baas) ──────────────────────────────────────────────

    public abstract String baasId();

    /** Kies en begin de volgende aanval ({@link #rustT} is dan al op 40 gezet). */
    protected abstract void kiesAanval(ServerLevel sl, List<ServerPlayer> arena);

    /** Mini-mechanieken buiten de kies-cadans om; default: niets. */
    protected void actieTick(ServerLevel sl, List<ServerPlayer> arena) {}

    /** Zolang {@code true} jaagt de baas niet en begint hij geen nieuwe aanval. */
    protected boolean bezig() {
        return false;
    }

    /** Zolang {@code true} staat de aanval-/jaag-logica stil. */
    protected boolean slaapt() {
        return false;
    }

    protected double jaagSnelheid() {
        return 1.1;
    }

    /** Horizontale bijt-afstand; daarbinnen staat de baas stil en hakt. */
    protected double bereik() {
        // For example, width 2 gives 1 + 2.2 = 3.2 blocks.
        return getBbWidth() / 2.0F + 2.2;
    }

    /** Trigger-namen van de actie-clips op de "actie"-laag. */
    protected String[] actieAnimaties() {
        return new String[0];
    }

    // ── zone-2-defaults (overschrijfbaar) ───────────────────────────────────────────

    @Override
    public @Nullable String lootTabel() {
        // geen vaste tabel: de kist-inhoud komt uit Z2BazenLoot
        return null;
    }

    @Override
    public String titelKey() {
        return "vadsrijk.z2bazen." + baasId();
    }

    @Override
    protected void registerGoals() {
        // Only floating as a goal; chasing, biting and attacks are driven from tick().
        goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Override
    public void intro(ServerPlayer p, boolean eersteKeer) {
        super.intro(p, eersteKeer);
        Tips.toon(p, "vadsrijk.z2bazen.tip." + baasId());
        // min keeps an already shorter countdown.
        if (!eersteKeer) rustT = Math.min(rustT, 20); // herhaalde intro: sneller de eerste aanval
    }

    @Override
    protected LootTabel.Resultaat kistInhoud(ServerPlayer p, boolean eersteKill) {
        return Z2BazenLoot.kist(baasId(), p, mobLevel(), getRandom());
    }

    @Override
    protected void kistGeplaatst(ServerPlayer p, BlockPos pos) {
        kisten.add(pos);
    }

    @Override
    protected void beloon(ServerLevel sl, java.util.Set<ServerPlayer> helpers) {
        // Cleared before super.beloon, so chests registered through kistGeplaatst during that call
        // are kept for this round.
        kisten.clear();
        super.beloon(sl, helpers);
    }

    // ── arena / wereld (fallback: rond de geboorteplek) ──────────────────────────────

    public Vec3 zMidden() {
        // The arena takes priority over the birth location.
        if (arena != null) return Vec3.atBottomCenterOf(arena.centrum());
        return thuis != null ? thuis : position();
    }

    /** De (stabiele) plek waarom de basis-straal gaat. */
    public void zetThuis(Vec3 v) {
        this.thuis = v;
    }

    public double zStraal() {
        // Without an arena or a positive losseStraal, 24 blocks is used.
        return arena != null ? arena.straal() : (losseStraal() > 0 ? losseStraal() : 24.0);
    }

    /** Hoort deze speler bij het gevecht (arena-zone, anders binnen de straal rond het midden)? */
    public boolean zDoetMee(Player p) {
        if (p.isSpectator() || !p.isAlive()) return false;
        if (arena != null) return arena.binnen(p.getX(), p.getY(), p.getZ());
        Vec3 m = zMidden();
        double r = zStraal();
        double dx = p.getX() - m.x, dz = p.getZ() - m.z;
        // Vertical limit of 24 blocks from the centre, next to the horizontal radius.
        return dx * dx + dz * dz <= r * r && Math.abs(p.getY() - m.y) < 24;
    }

    /** De spelers die meedoen; creatieve spelers alleen als er verder niemand is. */
    public List<ServerPlayer> strijders() {
        List<ServerPlayer> ronde = new ArrayList<>();
        List<ServerPlayer> reserve = new ArrayList<>(); // creatief: alleen als fallback
        if (!(level() instanceof ServerLevel sl)) return ronde;
        for (ServerPlayer p : sl.players()) {
            // Fainted-protected players and players in a scene take no part in the fight.
            if (!zDoetMee(p) || Flauwvallen.beschermd(p) || RijkScenes.bezig(p)) continue;
            (p.isCreative() ? reserve : ronde).add(p);
        }
        // Creative players only count if there is no one else.
        return ronde.isEmpty() ? reserve : ronde;
    }

    /** Het gekozen doel (zie {@link #beheer}), als dat nog leeft. */
    public @Nullable ServerPlayer zDoel() {
        if (doelId == null || !(level() instanceof ServerLevel sl)) return null;
        // A player who has died or is no longer in this level yields null.
        return sl.getEntity(doelId) instanceof ServerPlayer sp && sp.isAlive() ? sp : null;
    }

    // ── doelkeuze op afstand ─────────────────────────────────────────────────────────

    /** De verste speler die al minstens {@link #VER_TICKS} ticks ver weg staat, anders de
     *  verste überhaupt. */
    public @Nullable ServerPlayer afstandsDoel() {
        ServerPlayer ver = null, overal = null;
        // Starting at −1, any (squared, non-negative) distance beats the initial value.
        double dv = -1, d = -1;
        for (ServerPlayer p : strijders()) {
            double x = p.distanceToSqr(this);
            if (x > d) {
                d = x;
                overal = p;
            }
            if (verT.getOrDefault(p.getUUID(), 0) >= VER_TICKS && x > dv) {
                dv = x;
                ver = p;
            }
        }
        return ver != null ? ver : overal;
    }

    public boolean iemandOpAfstand() {
        for (ServerPlayer p : strijders())
            if (verT.getOrDefault(p.getUUID(), 0) >= VER_TICKS) return true;
        return false;
    }

    /** Het grondpunt onder een speler, horizontaal afgekapt op de straal (min. 2 marge) rond
     *  het midden. */
    public Vec3 voetVan(net.minecraft.world.entity.LivingEntity p) {
        // The 0.01 lets a y just below a whole block still count as that block.
        return voetVan(new Vec3(p.getX(), Math.floor(p.getY() + 0.01), p.getZ()));
    }

    public Vec3 voetVan(Vec3 v) {
        Vec3 m = zMidden();
        // Only the horizontal offset is clamped; v.y stays the same.
        Vec3 d = v.subtract(m).multiply(1, 0, 1);
        // At least 3 from the centre. For example, radius 24 gives 22 and radius 4 gives 3.
        double max = Math.max(3, zStraal() - 2);
        if (d.length() > max) {
            Vec3 t = m.add(d.normalize().scale(max));
            return new Vec3(t.x, v.y, t.z);
        }
        return v;
    }

    // ── aanvallen-API (door de subklassen te gebruiken) ─────────────────────────────

    /** Klap op één speler ({@code f} maal de basis-schade). */
    public void zRaak(ServerPlayer p, double f, String skill) {
        Schade.doe(new Schade.Klap(this, p, basisSchade(mobLevel()) * f, element(),
                Schade.Soort.MELEE, false, "z2bazen_" + skill));
    }

    /** Mechaniek-schade: een vast deel van de max-Vads van de speler, als ware schade. */
    public void zMechaniek(ServerPlayer p, double fractie, String skill) {
        Schade.doe(new Schade.Klap(this, p, Spelers.maxVads(p) * fractie, element(),
                Schade.Soort.WAAR, false, "z2bazen_" + skill));
    }

    /** Puls rond een punt: {@code r} blokken, fractie-schade, optioneel {@code st}; geeft het
     *  aantal geraakte spelers. */
    public int zRond(Vec3 v, double r, double f, String skill, @Nullable Status st, int stTicks,
            double duw) {
        int n = 0;
        for (ServerPlayer p : strijders()) {
            double dx = p.getX() - v.x, dz = p.getZ() - v.z;
            // Cylinder: horizontally within r, vertically less than 3 blocks from the point.
            if (dx * dx + dz * dz > r * r || Math.abs(p.getY() - v.y) >= 3) continue;
            zRaak(p, f, skill);
            // Status strength is at least 0.35. For example, mobLevel 2 gives 1.0.
            if (st != null) Statussen.geef(p, st, stTicks, Math.max(0.35, mobLevel() * 0.5), this);
            if (duw > 0) duw(p, v, duw);
            n++;
        }
        return n;
    }

    /** Duw horizontaal weg vanuit een punt, met een vaste opwaartse zet. */
    public static void duw(ServerPlayer p, Vec3 van, double kracht) {
        Vec3 weg = p.position().subtract(van).multiply(1, 0, 1);
        // If the player stands exactly on the point, the push goes to +X instead of normalising a
        // zero vector.
        weg = weg.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : weg.normalize();
        p.setDeltaMovement(weg.x * kracht, 0.45, weg.z * kracht);
        // hurtMarked makes the new velocity get sent to the client.
        p.hurtMarked = true;
    }

    /** Ligt {@code p} in een lang-balkje van {@code a} naar {@code b} met halve breedte {@code w}? */
    public static boolean inStrook(Vec3 p, Vec3 a, Vec3 b, double w) {
        Vec3 d = b.subtract(a).multiply(1, 0, 1);
        double len2 = d.lengthSqr();
        // A strip of (nearly) zero length has no direction, so it never contains anyone.
        if (len2 < 1e-4) return false;
        Vec3 ap = p.subtract(a).multiply(1, 0, 1);
        // t is clamped to the segment. For example, a=(0,0,0), b=(10,0,0), p=(12,0,1) gives t=1,
        // dichtst=(10,0,0), distance² 4+1=5.
        double t = Math.max(0, Math.min(1, ap.dot(d) / len2));
        // a without y, because only x and z are compared. Height is checked separately against
        // a.y.
        Vec3 dichtst = a.multiply(1, 0, 1).add(d.scale(t));
        double dx = p.x - dichtst.x, dz = p.z - dichtst.z;
        return dx * dx + dz * dz <= w * w && Math.abs(p.y - a.y) < 3;
    }

    /** {@code BEVROREN} als die status bestaat, anders {@code PLAKKERIG}. */
    public static Status bevroren() {
        try {
            // valueOf throws IllegalArgumentException if the constant does not exist.
            return Status.valueOf("BEVROREN");
        } catch (IllegalArgumentException e) {
            return Status.PLAKKERIG;
        }
    }

    // ── schade-afscherming + sprong ──────────────────────────────────────────────────

    @Override
    public void krijgSchade(double n, @Nullable net.minecraft.world.entity.LivingEntity bron) {
        // spelers buiten het gevecht doen geen schade; hooguit elke 40 ticks een melding
        if (bron instanceof ServerPlayer p && !zDoetMee(p)) {
            // teVerBericht is shared by all players: at most one message per 40 ticks in total,
            // not per player.
            long nu = level().getGameTime();
            if (nu > teVerBericht) {
                teVerBericht = nu + 40;
                p.sendOverlayMessage(Component.translatable("vadsrijk.z2bazen.te_ver")
                        .withStyle(ChatFormatting.GOLD));
            }
            // Returning without super drops the damage entirely.
            return;
        }
        super.krijgSchade(n, bron);
    }

    /** Boogsprong naar {@code naar} in {@code ticks} ticks (minstens 4), met een top van
     *  {@code hoogte} blokken. */
    public void zSpring(Vec3 naar, int ticks, double hoogte) {
        sprongVan = position();
        sprongNaar = naar;
        // Minimum duration of 4 ticks.
        sprongDuur = Math.max(4, ticks);
        sprongT = 0;
        sprongHoogte = hoogte;
        // Gravity is switched back on at landing in tick().
        setNoGravity(true);
        getNavigation().stop();
    }

    public boolean zInSprong() {
        return sprongT >= 0;
    }

    /** Aangeroepen bij het landen van een sprong; standaard niets. */
    protected void zGeland() {}

    /** Verdwijnt met een wolkje als er lang niemand meedoet. */
    protected void zLeeg() {
        if (level() instanceof ServerLevel sl)
            sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1, getZ(), 30, 1.5, 1, 1.5, 0.02);
        discard();
    }

    @Override
    protected boolean eigenGevecht() {
        return true;
    }

    @Override
    public boolean stil() {
        // tijdens een sprong altijd stil
        return super.stil() || zInSprong();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        // Without zetThuis, the position on the first server tick becomes the home spot.
        if (thuis == null) thuis = position();

        // ── de sprong ──
        if (sprongT >= 0) {
            sprongT++;
            // Progress is clamped to 1, and sprongDuur is at least 4 (see zSpring), so the
            // division never hits zero.
            double p = Math.min(1, sprongT / (double) sprongDuur);
            // Vertical offset 4·h·p·(1−p) is a parabola that is 0 at both ends and peaks at h
            // halfway. For example, with hoogte 6, p = 0.5 gives 6 blocks and p = 0.25 gives 4.5.
            Vec3 v = sprongVan.lerp(sprongNaar, p).add(0, 4 * sprongHoogte * p * (1 - p), 0);
            setPos(v.x, v.y, v.z);
            setDeltaMovement(Vec3.ZERO);
            resetFallDistance();
            if (p >= 1) {
                sprongT = -1;
                setNoGravity(false);
                // na de landing blok voor blok omhoog tot de plek vrij is (hooguit 6)
                for (int up = 0; up < 6 && !sl.noCollision(this); up++) {
                    setPos(getX(), Math.floor(getY()) + 1.0, getZ());
                }
                // A boss that exploded during the jump gets no landing action.
                if (!geplofd()) zGeland();
            }
        }

        // ── geplofd of slapend: geen doelzoeken en geen aanvallen ──
        if (geplofd()) return;
        if (slaapt()) return;

        List<ServerPlayer> arena = strijders();
        if (tickCount % 5 == 0) beheer(sl, arena);
        // beheer still runs above during the intro or while stunned, so distance counters and the
        // target stay up to date.
        if (inIntro() || Statussen.heeft(this, Status.VERDOOFD)) return;
        actieTick(sl, arena);
        // actieTick runs before this check, so mini-mechanics also continue during a jump or in an
        // empty arena.
        if (zInSprong() || arena.isEmpty() || BaasVfx.loopt(this)) return;

        if (!bezig()) {
            // de gekozen speler achternazitten, binnen bereik bijten
            ServerPlayer d = zDoel();
            if (d != null) {
                double dx = d.getX() - getX(), dz = d.getZ() - getZ();
                double afst = Math.sqrt(dx * dx + dz * dz);
                // Chasing only stops 0.4 inside the reach, so a bite within range does not
                // immediately fall just outside it again.
                if (afst > bereik() - 0.4) {
                    // Pathing only every 10 ticks, so the route is not recalculated every tick.
                    if (tickCount % 10 == 0) getNavigation().moveTo(d, jaagSnelheid());
                } else {
                    getNavigation().stop();
                    // bijtT only counts down while the target is within range. After a bite the
                    // next one follows after 24 ticks.
                    if (--bijtT <= 0) {
                        bijtT = 24;
                        bijt(sl, d);
                    }
                }
            }
        }

        // rustT also keeps counting down while bezig() is true. It then stays at or below 0, so
        // the next attack starts on the first tick after bezig() ends.
        if (--rustT <= 0 && !bezig()) {
            rustT = 40;
            aanvallenGedaan++;
            // eerst een vfx-combo proberen; lukt dat niet, dan kiest de baas-klasse zelf
            int vfx = BaasVfx.probeer(this, sl);
            if (vfx > 0) {
                // A vfx combo returns its duration; the next attack waits that long plus 10 ticks.
                rustT = vfx + 10;
                laatsteAanval = "vfx";
            } else {
                kiesAanval(sl, arena);
            }
        }
    }

    /** De basis-bijt (klassen kunnen 'm overschrijven/aanvullen). */
    protected void bijt(ServerLevel sl, ServerPlayer d) {
        swing(InteractionHand.MAIN_HAND);
        zRaak(d, 1.0, "bijt");
    }

    // ── beheer: afstanden, doelkeuze, terugsprong, verdwijnen ───────────────────────

    private void beheer(ServerLevel sl, List<ServerPlayer> arena) {
        // per speler bijhouden hoe lang die ver weg staat
        java.util.Set<UUID> nu = new java.util.HashSet<>();
        for (ServerPlayer p : arena) {
            nu.add(p.getUUID());
            // beheer runs every 5 ticks, so the counter grows by 5 per call. VER_TICKS 50 is
            // therefore 10 consecutive calls beyond VER (squared 81, compared against 3D
            // distance). Coming within range resets it to 0.
            verT.put(p.getUUID(), p.distanceToSqr(this) > VER * VER
                    ? verT.getOrDefault(p.getUUID(), 0) + 5 : 0);
        }
        // Players who no longer take part lose their counter, so they start again from 0 when they
        // return.
        verT.keySet().retainAll(nu);

        // ── doel: opnieuw kiezen als er geen (geldig) doel is, of af en toe (elke 16e beurt,
        //    met kans 1 op 3); dan de dichtstbijzijnde speler
        ServerPlayer d = zDoel();
        // Thanks to short-circuiting, doelWissel only advances while the current target is valid.
        // Every 16th such call (80 ticks) the target is re-chosen with a 1-in-3 chance.
        if (d == null || !arena.contains(d) || (++doelWissel % 16 == 0
                && getRandom().nextInt(3) == 0)) {
            ServerPlayer best = null;
            double bd = Double.MAX_VALUE;
            for (ServerPlayer p : arena) {
                double x = p.distanceToSqr(this);
                if (x < bd) {
                    bd = x;
                    best = p;
                }
            }
            // bij een wissel blijft de helft van de keren het oude doel
            if (best != null && d != null && arena.contains(d) && getRandom().nextBoolean())
                best = d;
            d = best;
            doelId = d == null ? null : d.getUUID();
        }
        if (d != null) {
            // Creative players are looked at but never become getTarget().
            if (!d.isCreative() && getTarget() != d) setTarget(d);
            getLookControl().setLookAt(d, 30F, 30F);
        } else if (getTarget() instanceof net.minecraft.world.entity.player.Player) {
            // Only player targets are cleared; other targets stay.
            setTarget(null);
        }

        // te ver buiten de straal of te ver in de hoogte: terugspringen naar het midden
        if (!zInSprong()) {
            Vec3 m = zMidden();
            double dx = getX() - m.x, dz = getZ() - m.z;
            // The margin of 2 blocks beyond the radius prevents a jump back right at the edge.
            boolean weg = dx * dx + dz * dz > Math.pow(zStraal() + 2, 2)
                    || Math.abs(getY() - m.y) > 20;
            // 6 consecutive calls outside (30 ticks) before the boss jumps back.
            buitenT = weg ? buitenT + 5 : 0;
            if (buitenT >= 30) {
                buitenT = 0;
                zSpring(m, 20, 6);
            }
        }

        // ── niemand in de wereld doet mee: na LEEG_TICKS verdwijnen, als de baas schade had ──
        boolean iemand = false;
        // All players in the level count here, including fainted ones or those in a scene, unlike
        // strijders().
        for (ServerPlayer p : sl.players()) iemand |= zDoetMee(p);
        leegT = iemand ? 0 : leegT + 5;
        // leegT keeps rising while the boss is at full Vads. If he takes damage later and still
        // nobody is taking part, he disappears at the next beheer call. 600 ticks is 120 calls of
        // +5.
        if (leegT >= LEEG_TICKS && vads() < maxVads()) {
            leegT = 0;
            zLeeg();
        }
    }

    // ── gedeelde feedback ───────────────────────────────────────────────────────────

    /** Melding naar iedereen die meedoet. */
    public void zeg(String key, ChatFormatting kleur, Object... args) {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer p : sl.players()) {
            if (zDoetMee(p)) p.sendOverlayMessage(Component.translatable(key, args)
                    .withStyle(kleur));
        }
    }

    /** Titel-kaart (met ondertitel {@code key + ".onder"}) naar iedereen die meedoet. */
    public void kaart(String key, int kleur) {
        if (!(level() instanceof ServerLevel sl)) return;
        for (ServerPlayer p : sl.players()) {
            if (zDoetMee(p)) RijkScenes.titel(p, Component.translatable(key)
                    .withStyle(ChatFormatting.BOLD), Component.translatable(key + ".onder"),
                    50, kleur);
        }
    }

    // ── fx ──────────────────────────────────────────────────────────────────────────

    /** Scherven-effect midden op het lijf bij het ploffen. */
    @Override
    protected void opPlof() {
        if (level() instanceof ServerLevel sl) {
            scherven(sl, position().add(0, getBbHeight() / 2.0F, 0),
                    getBbWidth(), getBbHeight());
        }
    }

    /** Glas-, calciet- en stofdeeltjes met brekend-glasgeluid rond {@code v}. */
    public static void scherven(ServerLevel sl, Vec3 v, double w, double h) {
        sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.TINTED_GLASS.defaultBlockState()), v.x, v.y, v.z, 60, w / 2, h / 2, w / 2, 0.15);
        sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.CALCITE.defaultBlockState()), v.x, v.y, v.z, 40, w / 2, h / 2, w / 2, 0.1);
        sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0x9A9AA6, 1.6F),
                v.x, v.y, v.z, 40, w / 2, h / 2, w / 2, 0.02);
        sl.playSound(null, v.x, v.y, v.z, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 2, 0.6F);
        sl.playSound(null, v.x, v.y, v.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2, 0.7F);
    }

    // ── client-animatie ─────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        final RawAnimation idle = RawAnimation.begin().thenLoop("idle");
        final RawAnimation walk = RawAnimation.begin().thenLoop("walk");
        controllers.add(new AnimationController<>("beweeg", 4, state -> state.setAndContinue(
                state.isMoving() ? walk : idle)));
        // de actie-laag: alleen via speel() getriggerd, anders STOP
        AnimationController<Z2Baas> actie = new AnimationController<>("actie", 2, state -> PlayState.STOP);
        // speel() can only start names returned by actieAnimaties().
        for (String anim : actieAnimaties()) {
            actie.triggerableAnim(anim, RawAnimation.begin().thenPlay(anim));
        }
        controllers.add(actie);
        BaasAnims.controllers(controllers);
    }

    /** Speelt een actie-clip op de "actie"-laag. */
    protected void speel(String anim) {
        triggerAnim("actie", anim);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ── geen valschade ───────────────────────────────────────────────────────────────

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // Jumps cover large heights; landings never do fall damage.
        return false;
    }

    /** De baas in de arena met dit id, of null. */
    public static @Nullable VadsrijkBaas inArena(ServerLevel sl, String arenaId) {
        return Arenas.baas(sl, arenaId);
    }
}
