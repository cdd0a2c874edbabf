/*
 * Defines the dungeon's final boss. It sleeps until a player clicks it, then picks at most one
 * ready attack per kiesAanval call, by a fixed priority. On each new phase it splits apart into a
 * chair round: it floats over the arena centre, sweeps two rotating arms across the floor, and
 * after ZIT_TIJD ticks rings a bell that checks whether enough fighters stand on the chosen
 * chairs. A pass reassembles it stunned and more vulnerable, while a miss hits every fighter and
 * starts another round until PROBEER misses. The synced UITEEN and WACHT flags feed the animation
 * controllers, and the cooldowns, round timer and counters are plain fields changed by the
 * server-side methods.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8KerkerPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8KerkerRegistry;

/**
 * Eindbaas van de kerker — '<em>De Lege Harnas</em>'. Vecht met mes, handschoenen, laarzen, vanaf fase 2 een rollende
 * helm en vanaf fase 3 de knabbel. Bij elke nieuwe fase valt hij uiteen in een stoelenronde: wie niet op tijd op een
 * stoel staat, wordt gestraft.
 */
public class LegeHarnas extends Z8KerkerBaas {
    /**
     * Synced flag for the split-apart state. It drives the "uiteen" loop animation, makes immuun()
     * and bezig() true, and makes kiesAanval skip attacks. Delayed hits check it so they are
     * dropped once a round starts.
     */
    private static final EntityDataAccessor<Boolean> UITEEN = SynchedEntityData.defineId(LegeHarnas.class, EntityDataSerializers.BOOLEAN);
    /**
     * Of de harnas nog slaapt. Een speler die hem aanklikt maakt hem wakker.
     */
    private static final EntityDataAccessor<Boolean> WACHT = SynchedEntityData.defineId(LegeHarnas.class, EntityDataSerializers.BOOLEAN);

    /** Hoe lang de stoelenronde duurt voor de bel gaat (ticks). */
    public static final int ZIT_TIJD = 150;
    /** Hoe vaak ze kunnen missen voor hij vanzelf weer heel wordt. */
    public static final int PROBEER = 3;
    /** Hoe ver van je stoel je mag staan om mee te tellen. */
    public static final double STOEL_R = 1.7;

    /** Gekozen {@link Z8KerkerPlekken#STOELEN}-indices van de huidige ronde. */
    private final List<Integer> stoelen = new ArrayList<>();
    /**
     * zitT counts zitTick calls since the current round began and is reset by uitElkaar. pogingen
     * counts failed bells; only opFase resets it, so rounds restarted after a miss keep adding to
     * it.
     */
    private int zitT, pogingen;
    /**
     * Vulnerability timer in ticks. klik sets it to 160 on a successful round, and tick lowers it
     * by one per server tick. While it is positive, schadeFactor returns 1.5, so the window lasts
     * 8 seconds at 20 ticks per second.
     */
    private int heel;

    /**
     * Per-attack cooldowns, lowered by one in every vecht call and reset only when that attack is
     * chosen. The starting values mean the knife is the first attack ready, after 60 calls.
     */
    private int mesCd = 60, handCd = 100, laarsCd = 140, helmCd = 120, knabbelCd = 140;

    /**
     * Angle in radians of the first sweep arm. uitElkaar randomises it, and zitTick advances it by
     * 0.035 per call; the second arm runs half a turn behind.
     */
    private double hoek;
    /**
     * UUIDs of players already hit by a sweep in the current round, so each player is hit at most
     * once per round. uitElkaar clears it.
     */
    private final Set<UUID> geveegd = new HashSet<>();

    /**
     * Public tallies, each raised once per started attack. samen counts successful rounds.
     */
    public int messen, handen, laarzen, helmen, knabbels, samen, /** ronden waarin niet iedereen zat */ mis;


    public LegeHarnas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(UITEEN, false);
        b.define(WACHT, true);
    }

    /**
     * Reads the synced flag, so it gives the same answer on client and server and can be used by
     * the animation callback.
     */
    public boolean uiteen() {
        return entityData.get(UITEEN);
    }

    /** Of hij nog slaapt (en nog niet geplofd is). */
    public boolean wacht() {
        // Combines the synced sleep flag with geplofd(), so a defeated boss never shows the
        // sleeping animation even if WACHT is still true.
        return entityData.get(WACHT) && !geplofd();
    }

    @Override
    public String baasId() {
        return "harnas";
    }

    @Override
    protected String arenaNaam() {
        return "z8kerker:harnas";
    }

    @Override
    protected String melding() {
        return "kerker_klaar";
    }

    @Override
    protected String standInThema() {
        return "grote_demper";
    }

    @Override
    public boolean eindbaas() {
        return true;
    }

    @Override
    protected double xpDeel() {
        return 0.35;
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[] {"aanval", "mes", "hand", "laars", "helm", "samen", "roep"};
    }

    @Override
    protected double hp(int level) {
        // Worked example: level 10 gives 12000 + 3800 = 15800.
        return 12000 + 380 * level;
    }

    @Override
    protected double klap(int level) {
        // Worked example: level 10 gives 24 + 26.5 = 50.5.
        return 24 + 2.65 * level;
    }

    @Override
    public Element standaardElement() {
        return Element.GEEN;
    }

    @Override
    protected double[] fases() {
        return new double[] {0.66, 0.33};
    }
    @Override
    protected double jaagSnelheid() {
        return 0.75;
    }

    @Override
    protected boolean beginSlapend() {
        return true;
    }

    @Override
    protected String slaapKey() {
        return key("harnas.tik");
    }
    @Override
    protected boolean bezig() {
        return uiteen();
    }
    @Override
    protected boolean immuun() {
        // While split apart it is immune no matter what the base class decides; otherwise the
        // inherited rule applies.
        return uiteen() || super.immuun();
    }

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // Na een geslaagd SAMEN neemt hij een tijdje anderhalf keer zoveel schade.
        return heel > 0 ? 1.5 : 1.0;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Zolang hij slaapt maakt een speler die hem aanklikt hem wakker.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer p && !wakker() && !geplofd()) {
            maakWakker(p);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void opWakker(@Nullable ServerPlayer p) {
        // Clearing WACHT is what makes wacht() false and switches the movement animation away from
        // the sleeping loop.
        entityData.set(WACHT, false);
        speel("samen");
        praat("harnas.eerst");
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE, 2f, 0.6f);
            lichtjes(sl, 40);
        }
    }

    /** Lila glimdeeltjes rond zijn lijf. */
    private void lichtjes(net.minecraft.server.level.ServerLevel sl, int n) {
        sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xB890F0, 1.6f),
                getX(), getY() + getBbHeight() / 2, getZ(), n, 1.2, 1.6, 1.2, 0.02);
    }

    // ---- Fases ----

    @Override
    protected void opFase(int fase) {
        // Phase 3 gets a red card colour and every other phase purple. pogingen is reset before
        // the round starts, so each phase gets the full PROBEER attempts.
        kaart(key("harnas.fase" + fase), fase == 3 ? 0xFF2A2A : 0xA040FF);
        praat("harnas.zin" + fase);
        pogingen = 0;
        // Elke nieuwe fase begint met een stoelenronde.
        if (level() instanceof ServerLevel sl) uitElkaar(sl);
    }

    // ---- SAMEN — de stoelen-ronde ----

    public Vec3 stoel(int i) {
        // The entry holds an x and z offset from zMidden(). The y is left unchanged, so chairs sit
        // at the centre's height.
        int[] d = Z8KerkerPlekken.STOELEN.get(i);
        return zMidden().add(d[0], 0, d[1]);
    }

    /**
     * Hoeveel stoelen er komen voor zoveel spelers: minstens één, hooguit zoveel als er plekken zijn.
     */
    public static int stoelenVoor(int spelers) {
        // Worked example: if STOELEN held six places, 0 players give 1 chair, 4 give 4, and 9 give
        // 6.
        return Math.max(1, Math.min(Z8KerkerPlekken.STOELEN.size(), spelers));
    }

    /** Start een stoelenronde: hij valt uiteen, zweeft boven het midden en er verschijnen verse stoelen. */
    public void uitElkaar(ServerLevel sl) {
        // De oude kussens opruimen.
        ruim(Z8KerkerRegistry.KUSSEN.get());
        stoelen.clear();
        geveegd.clear();
        zitT = 0;
        // ontwaak() is called before the state changes below, so a round started by a phase change
        // does not run while the boss is still asleep.
        ontwaak();
        hoek = getRandom().nextDouble() * Math.PI * 2;
        entityData.set(UITEEN, true);
        getNavigation().stop();
        // Without disabling gravity the body would fall away from the position that zitTick
        // re-sets every call.
        setNoGravity(true); // hij valt niet, hij zweeft
        Vec3 m = zMidden();
        setPos(m.x, m.y + 2.4, m.z);

        // Willekeurige stoelen, zoveel als er strijders zijn.
        List<Integer> alle = new ArrayList<>();
        for (int i = 0; i < Z8KerkerPlekken.STOELEN.size(); i++) alle.add(i);
        // Shuffling the full index list and taking the first n gives n distinct chairs; a Random
        // seeded from the entity's own random keeps the draw tied to it.
        Collections.shuffle(alle, new Random(getRandom().nextLong()));
        int n = stoelenVoor(strijders().size());
        for (int i = 0; i < n; i++) {
            int s = alle.get(i);
            stoelen.add(s);
            // Cushions are placed 0.55 above each chair's point, and ruim at the start of this
            // method removes the previous round's cushions first.
            zetDoel(sl, Z8KerkerRegistry.KUSSEN.get(), s, 0, stoel(s).add(0, 0.55, 0));
            nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx.zuil(sl, stoel(s), 5, 0xFF5FC8, 150);
            nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx.veilig(sl, stoel(s), STOEL_R, 150);
        }
        kaart(key("harnas.zit"), 0xA040FF);
        zegAlle(key("harnas.zit.uitleg"), ChatFormatting.LIGHT_PURPLE, n);
        sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.4f, 0.6f);
        lichtjes(sl, 60);
    }

    public List<Integer> stoelenNu() {
        // Returns an unmodifiable copy, so callers cannot change the round's chair list.
        return List.copyOf(stoelen);
    }

    /**
     * Of de strijders de stoelen bezet hebben: elke stoel telt voor hooguit één speler, en er moeten er zoveel
     * bezet zijn als nodig (of als er zijn).
     */
    public boolean iedereenZit() {
        List<ServerPlayer> l = strijders();
        int nodig = stoelenVoor(l.size());
        java.util.Set<Integer> bezet = new java.util.HashSet<>();
        int zitters = 0;
        for (ServerPlayer p : l) {
            for (int s : stoelen) {
                // Each player takes the first chair in list order that is still free, within
                // STOEL_R horizontally and less than 3 blocks vertically. A chair once claimed is
                // skipped for later players, so two players on one chair count once.
                if (bezet.contains(s) || vlak(p, stoel(s)) > STOEL_R || Math.abs(p.getY() - stoel(s).y) >= 3) continue;
                bezet.add(s);
                zitters++;
                break;
            }
        }
        // Fails with no fighters at all. Example: 3 fighters and 3 chairs need 3 distinct occupied
        // chairs, and 2 are not enough.
        return !l.isEmpty() && zitters >= Math.min(nodig, stoelen.size());
    }

    private void zitTick(ServerLevel sl) {
        zitT++;
        // Boven het midden houden en langzaam draaien.
        Vec3 m = zMidden();
        setPos(m.x, m.y + 2.4, m.z);
        // Zeroing the motion together with setPos each call keeps knockback or drift from moving
        // the floating body.
        setDeltaMovement(Vec3.ZERO);
        hoek += 0.035;

        // Twee draaiende vegen over de vloer; wie op de grond staat wordt geraakt.
        for (int a = 0; a < 2; a++) {
            // Adding π puts the second arm directly opposite the first, so the two arms together
            // cover a full circle in half a turn.
            double h = hoek + a * Math.PI;

            double r0 = 4.0;
            // Each arm spans from 4 to 15 blocks out, so the area right under the boss is never
            // swept. Particles are placed every 1.2 blocks: 4, 5.2, … 14.8, which is ten points
            // per arm.
            double r1 = r0 + 11.0;
            // Deeltjes om de andere tick.
            if (zitT % 2 == 0) {
                for (double r = r0; r <= r1; r += 1.2) {
                    sl.sendParticles(new DustParticleOptions(0xFF4A4A, 1.5f),
                            m.x + Math.cos(h) * r, m.y + 0.35, m.z + Math.sin(h) * r, 1, 0.1, 0.05, 0.1, 0);
                }
            }
            if (zitT <= 30) continue;                // de eerste 1.5s raakt de veeg niet

            Vec3 eind = m.add(Math.cos(h) * r1, 0, Math.sin(h) * r1);
            Vec3 begin = m.add(Math.cos(h) * r0, 0, Math.sin(h) * r0);
            for (ServerPlayer p : strijders()) {
                // Only grounded players are hit, so jumping over an arm avoids it.
                if (!p.onGround() || geveegd.contains(p.getUUID())) continue;
                if (!inStrook(p.position(), begin, eind, 0.6)) continue;
                geveegd.add(p.getUUID());
                mech(p, 0.12, "harnas_veeg");
            }
        }

        // Aftellen: een tik en de resterende seconden in de chat.
        int rest = ZIT_TIJD - zitT;
        // Since ZIT_TIJD is 150, the ticks fall at zitT 50, 90, 110 and 130. Integer division
        // turns rest/20 into 5, 3, 2 and 1 seconds.
        if (rest == 100 || rest == 60 || rest == 40 || rest == 20) {
            sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.HOSTILE, 2f, 1f);
            zegAlle(key("harnas.zit.tel"), ChatFormatting.LIGHT_PURPLE, rest / 20);
        }
        // The bell fires on the call where zitT reaches 150. It then either ends the round or
        // restarts it through uitElkaar, which resets zitT.
        if (zitT >= ZIT_TIJD) bel(sl);
    }

    /** De bel: zit iedereen, dan komt hij samen en is hij even verdoofd; anders straf en een nieuwe ronde. */
    public void bel(ServerLevel sl) {
        sl.playSound(null, blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 3f, 0.9f);
        if (iedereenZit()) {
            klik(sl, true);
            return;
        }
        mis++;
        // A failed bell hits every fighter, whether or not they were seated.
        for (ServerPlayer p : strijders()) mech(p, 0.24, "harnas_niet_samen");
        zegAlle(key("harnas.zit.mis"), ChatFormatting.RED);
        // Pre-increment: the third consecutive miss in a phase (PROBEER = 3) ends the rounds by
        // reassembling without the stun.
        if (++pogingen >= PROBEER) klik(sl, false);
        else uitElkaar(sl);
    }

    private void klik(ServerLevel sl, boolean goed) {
        entityData.set(UITEEN, false);
        setNoGravity(false);
        ruim(Z8KerkerRegistry.KUSSEN.get());
        stoelen.clear();
        // Terug op de grond, een stuk voor het midden.
        Vec3 m = zMidden().add(0, 0, -7);
        setPos(m.x, m.y, m.z);
        speel("samen");
        for (int i = 0; i < 3; i++) {
            final float toon = 0.8f + 0.2f * i;
            // Three clanks at delays 4, 10 and 16 with pitches 0.8, 1.0 and 1.2. The pitch is
            // copied into a final local because the lambda needs it.
            later(4 + 6 * i, () -> sl.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.HOSTILE, 2f, toon));
        }
        rustT = 30; // ademruimte na het samenkomen
        if (goed) {
            samen++;
            heel = 160; // kwetsbaar venster
            // The stun lasts 120 ticks, shorter than the 160-tick damage window set just above.
            Statussen.geef(this, Status.VERDOOFD, 120, 1, null);
            kaart(key("harnas.samen"), 0xFFD24A);
            lichtjes(sl, 80);
        } else {
            zegAlle(key("harnas.vanzelf"), ChatFormatting.GRAY);
        }
    }

    // ---- De standaardset ----

    /** Mes: een brede kegelslag voor zich uit. */
    public void mes(ServerLevel sl, @Nullable ServerPlayer op) {
        ServerPlayer d = op != null ? op : zDoel();
        if (d == null) return;
        messen++;
        kijkNaar(d.position());
        // The origin and direction are captured now and reused when the delayed hit fires, so the
        // cone stays where the swing started even if the boss moves or turns.
        Vec3 c = position();
        Vec3 dir = voor();
        Z7Vfx.kegel(sl, c, dir, 9, 100, tg(28), 0xFF2A2A);
        speel("mes");
        nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx.cast(this, "harnas_mes", tg(28));
        later(tg(28), () -> {
            sl.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 2f, 0.6f);
            for (ServerPlayer p : strijders()) {
                Vec3 v = p.position().subtract(c).multiply(1, 0, 1);
                // Horizontal distance only: 81 is 9 squared, matching the cone length drawn above.
                if (v.lengthSqr() > 81) continue;
                // Players closer than about 1.41 blocks (length squared 2) are hit from any angle.
                // Beyond that they must lie within 50° of the facing, a dot product above about
                // 0.643.
                if (v.lengthSqr() >= 2 && v.normalize().dot(dir) <= Math.cos(Math.toRadians(50))) continue;
                if (Math.abs(p.getY() - c.y) >= 3) continue;
                mech(p, 0.24, "harnas_mes");
                duw(p, c, 0.9);
            }
        });
    }

    /** Handschoenen: een inslag onder een willekeurige speler, kort daarna onder een tweede (die dezelfde kan zijn). */
    public void handschoenen(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty()) return;
        handen++;
        speel("hand");
        ServerPlayer a = l.get(getRandom().nextInt(l.size()));
        // The second target is drawn now, not when the delayed hit lands. It may equal the first,
        // and the hit is skipped if that player has died or left the fight.
        ServerPlayer b = l.get(getRandom().nextInt(l.size()));
        inslag(voetVan(a), 3.0, 30, 0.24, "harnas_hand", null, ParticleTypes.CRIT);
        later(16, () -> {
            if (b.isAlive() && zDoetMee(b) && !uiteen()) {
                inslag(voetVan(b), 3.0, 30, 0.24, "harnas_hand", null, ParticleTypes.CRIT);
            }
        });
    }

    /**
     * Laarzen: zes stampen na elkaar, zigzaggend richting het doel op afstand.
     */
    public void laarzen(ServerLevel sl, @Nullable ServerPlayer op) {
        ServerPlayer d = op != null ? op : afstandsDoel();
        if (d == null) return;
        laarzen++;
        speel("laars");
        Vec3 van = position();
        // Direction is flattened to the horizontal plane. If the target is within about 0.32
        // blocks (length squared 0.1), normalising would be unreliable, so the facing is used
        // instead.
        Vec3 weg = d.position().subtract(van).multiply(1, 0, 1);
        Vec3 dir = weg.lengthSqr() < 0.1 ? voor() : weg.normalize();
        // zij is dir turned 90° in the horizontal plane, used for the left-right zigzag.
        Vec3 zij = new Vec3(-dir.z, 0, dir.x);
        for (int i = 0; i < 6; i++) {
            // Stomp i lands at 2.5 + 2.4·i blocks along dir: 2.5, 4.9, 7.3, 9.7, 12.1 and 14.5.
            // Even stomps are 0.9 to one side and odd ones 0.9 to the other, at delays 0, 7, … 35
            // ticks.
            Vec3 v = voetVan(van.add(dir.scale(2.5 + 2.4 * i)).add(zij.scale(i % 2 == 0 ? 0.9 : -0.9)));
            final int wacht = i * 7;
            later(wacht, () -> {
                if (!uiteen()) inslag(v, 2.0, 24, 0.15, "harnas_laars", null, ParticleTypes.POOF);
            });
        }
    }

    /**
     * Helm: rolt een helm vooruit en even later weer terug.
     */
    public void helm(ServerLevel sl, @Nullable ServerPlayer op) {
        ServerPlayer d = op != null ? op : zDoel();
        if (d == null) return;
        helmen++;
        kijkNaar(d.position());
        speel("helm");
        Vec3 van = position();
        // Rolls 16 blocks along the facing after turning to the target. The return roll starts 20
        // ticks after the outward one's tg(28) delay, with a shorter 14 in that same argument, and
        // it is skipped if a chair round has started meanwhile.
        Vec3 naar = voetVan(van.add(voor().scale(16)));
        rol(van, naar, 2.6, 28, 16, 0.22, "harnas_helm", ParticleTypes.CRIT, null);
        later(tg(28) + 20, () -> {
            if (!uiteen()) rol(naar, van, 2.6, 14, 16, 0.22, "harnas_helm", ParticleTypes.CRIT, null);
        });
    }

    /**
     * Knabbel (vanaf fase 3): een stapel op de voeten van het doel; lukt die, dan verschijnen er hartjes.
     */
    public void knabbel(ServerLevel sl, @Nullable ServerPlayer op) {
        ServerPlayer d = op != null ? op : zDoel();
        if (d == null) return;
        knabbels++;
        speel("roep");
        praat("harnas.knabbel");
        stapel(voetVan(d), 3.5, 60, 0.42, 0.3, 2, "harnas_knabbel", ok -> {
            if (ok) sl.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight(), getZ(), 6, 0.8, 0.4, 0.8, 0);
        });
    }


    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty() || uiteen()) return;
        // In phase 3 the helmet, boots, gloves and knife cooldowns are reset 40 ticks shorter, for
        // example 220 becomes 180 for the helmet.
        int sneller = fase() >= 3 ? 40 : 0;
        // Checks run from the rarest attack down and stop at the first ready one. A ready attack
        // passed over keeps its cooldown at zero or below, so it fires on a later call. If none is
        // ready, rustT is set to 10 before the next choice.
        if (fase() >= 3 && knabbelCd <= 0) { knabbel(sl, null); knabbelCd = 340; rustT = tg(60) + 10; laatsteAanval = "knabbel"; }
        else if (fase() >= 2 && helmCd <= 0) { helm(sl, null); helmCd = 220 - sneller; rustT = tg(28) + 40; laatsteAanval = "helm"; }
        else if (laarsCd <= 0) { laarzen(sl, null); laarsCd = 200 - sneller; rustT = 70; laatsteAanval = "laarzen"; }
        else if (handCd <= 0) { handschoenen(sl, l); handCd = 150 - sneller; rustT = 46; laatsteAanval = "handschoenen"; }
        else if (mesCd <= 0) { mes(sl, null); mesCd = 130 - sneller; rustT = tg(28) + 16; laatsteAanval = "mes"; }
        else rustT = 10;
    }

    @Override
    protected void bijt(ServerLevel sl, ServerPlayer d) {
        speel("aanval");
        zRaak(d, 0.9, "harnas_tik");
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        mesCd--;
        handCd--;
        laarsCd--;
        helmCd--;
        knabbelCd--;
        // Cooldowns keep running during a chair round even though kiesAanval picks nothing then,
        // so several attacks can be ready as soon as it reassembles.
        if (uiteen()) zitTick(sl);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        if (heel > 0) heel--;
        // On the third tick a sleeping boss with an arena is moved 8 blocks towards negative z
        // from the centre and turned to face it.
        if (tickCount == 3 && arena() != null && !wakker()) {
            Vec3 m = zMidden().add(0, 0, -8);
            setPos(m.x, m.y, m.z);
            kijkNaar(zMidden());
        }
        if (!wakker() && !geplofd()) {
            // Slapend: staat stil, met af en toe wat licht.
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
            if (tickCount % 30 == 0) lichtjes(sl, 4);
            if (tickCount % 45 == 0) {
                // Een trage hartslag van vier slagen, iets verderop in de zaal.
                BlockPos t = BlockPos.containing(zMidden().add(2, 1, -2));
                // Four beats 4 ticks apart, pitch rising 0.9, 1.0, 1.1 and 1.2, sounding at a
                // fixed spot 2 blocks along x and −2 along z from the centre, one block up.
                for (int i = 0; i < 4; i++) {
                    float toon = 0.9f + 0.1f * i;
                    later(i * 4, () -> sl.playSound(null, t, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), SoundSource.AMBIENT, 0.35f, toon));
                }
            }
        }
        // Uiteen zonder strijders: stil blijven hangen.
        if (uiteen() && wakker() && strijders().isEmpty() && !geplofd()) {
            setDeltaMovement(Vec3.ZERO);
        }
    }

    // ---- Blij ----

    @Override
    protected void opPlof() {
        // Clears the split state and restores gravity, so a boss defeated mid-round does not stay
        // floating or keep its immunity flag.
        entityData.set(UITEEN, false);
        setNoGravity(false);
        speel("samen");
        super.opPlof();
        praat("harnas.blij.1");
        if (level() instanceof ServerLevel sl) {
            for (int i = 0; i < 3; i++) {
                final float toon = 0.9f + 0.25f * i;
                nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry.later(sl.getServer(), 6 + 8 * i,
                        () -> sl.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 2f, toon));
            }
            // The second line is skipped if the entity has been removed by the time the 70-tick
            // delay runs out.
            nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry.later(sl.getServer(), 70, () -> { if (!isRemoved()) praat("harnas.blij.2"); });
        }
    }

    @Override protected int plofDuur() { return 200; }

    @Override
    protected void opgevrolijkt(ServerPlayer p) {
        // Marks this dungeon as finished in the player's data before the title and the message are
        // sent.
        nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).gezien.add("z8kerker:klaar");
        nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes.titel(p, Component.translatable(key("titel.klaar")).withStyle(ChatFormatting.GOLD),
                Component.translatable(key("titel.klaar.onder")), 80, 0xFFD24A);
        p.sendSystemMessage(Component.translatable(key("lift.terug")).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation idle = RawAnimation.begin().thenLoop("idle");
        RawAnimation walk = RawAnimation.begin().thenLoop("walk");
        RawAnimation wacht = RawAnimation.begin().thenLoop("wacht");
        RawAnimation uit = RawAnimation.begin().thenLoop("uiteen");
        RawAnimation blij = RawAnimation.begin().thenLoop("blij");
        controllers.add(new AnimationController<>("beweeg", 10, state -> state.setAndContinue(
                geplofd() ? blij : uiteen() ? uit : wacht() ? wacht : state.isMoving() ? walk : idle)));
        // The action controller's own state callback always stops, so it plays only the one-shot
        // animations registered as triggers below, one for each name in actieAnimaties().
        AnimationController<LegeHarnas> actie = new AnimationController<>("actie", 3, state -> PlayState.STOP);
        for (String a : actieAnimaties()) actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        controllers.add(actie);
        BaasAnims.controllers(controllers);
    }
}
