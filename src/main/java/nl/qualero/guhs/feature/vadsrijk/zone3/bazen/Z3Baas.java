/*
 * Abstract base for zone-3 boss entities, layered on the zone-2 boss. Each server tick, tick()
 * first runs the superclass, then advances a list of counter-driven tasks. The telegraphed
 * mechanics (rol, inslag, stapel) and later() all run as such tasks. actieTick counts fight time,
 * switches on enrage once and then hands control to the subclass's vecht(). Incoming damage passes
 * through immunity, a per-source factor and a health floor before reaching the superclass. Vahoeg
 * mode raises the level and scales health and damage, with the active VahoegModus seal bending
 * warning times, add counts, enrage time and starting shield.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Balans;
import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Baas;

/** Basis voor zone-3 bazen: taken (timers), enrage, immuniteit en schadevloer, Vahoeg-modus,
 *  mechaniek-helpers en GeckoLib-animaties.
 *  Subklasse implementeert hp/klap/vecht en plant mechanieken via {@link #taak}. */
public abstract class Z3Baas extends Z2Baas {
    public static final int GROEN = 0x6AD06A;

    /** Aantal keer dat mechaniek-schade is uitgedeeld. */
    public int mechanieken;

    // ================================================================ identiteit
    protected Z3Baas(EntityType<? extends Monster> type, Level level) { super(type, level); }

    /**
     * Translation key built from baasId(); spreek() and the outside-arena boss bar both use it as
     * the boss's display title.
     */
    @Override public String titelKey() { return "vadsrijk.z3bazen." + baasId(); }

    /** Kerker-naam (alleen eindbazen), anders null. */
    @Nullable public String kerker() { return null; }
    /** Eindbaas van een kerker. */
    public boolean eindbaas() { return false; }
    /** Mika-bazen verdwijnen in rook in plaats van pluis. */
    protected boolean isMika() { return false; }

    // ================================================================ Vahoeg-modus
    /** Basis-HP en -schade per level; Vahoeg schaalt ze op. */
    protected abstract double hp(int level);
    protected abstract double klap(int level);
    /**
     * Vahoeg multiplies base health by 1.5 on top of the level scaling, e.g. hp(level) of 1000
     * becomes 1500.
     */
    @Override protected final double basisVads(int level) { return hp(level) * (vahoeg ? 1.5 : 1.0); }
    /**
     * Vahoeg multiplies base damage by 1.25, e.g. klap(level) of 40 becomes 50; raak() builds on
     * this value.
     */
    @Override protected final double basisSchade(int level) { return klap(level) * (vahoeg ? 1.25 : 1.0); }

    // ================================================================ basis-integratie
    private boolean vahoeg;
    /**
     * Level from before Vahoeg was switched on, so zetVahoeg(false) can restore it; 0 means
     * nothing was saved. It is not written to save data.
     */
    private int normaalLv;

    /**
     * Access is started with Z3Toegang before the superclass intro runs. The boss tip follows, and
     * in Vahoeg mode an extra message names the active seal.
     */
    @Override public void intro(ServerPlayer p, boolean eersteKeer) {
        Z3Toegang.start(p, this);
        super.intro(p, eersteKeer);
        Tips.toon(p, "vadsrijk.z3bazen.tip." + baasId());
        if (vahoeg) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z3bazen.vahoeg.intro",
                    Component.translatable(VahoegModus.zegel().key())).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
    public boolean vahoeg() { return vahoeg; }

    /** Zet Vahoeg aan of uit. Bij uitzetten herstelt de baas het level van voor Vahoeg. */
    public void zetVahoeg(boolean vahoeg2) {
        // Without this guard, switching Vahoeg on twice would store the Vahoeg level 52 as the
        // normal level.
        if (vahoeg2 == vahoeg) return;
        if (vahoeg2) normaalLv = mobLevel();
        vahoeg = vahoeg2;
        // Switching on forces level 52. Switching off restores the saved level, or keeps the
        // current level when none was saved (for example after loading, since normaalLv is not
        // persisted).
        stelIn(vahoeg2 ? 52 : (normaalLv > 0 ? normaalLv : mobLevel()), element(), false, Set.of());
        // zegel TAAI: baas start met een knuffelschild
        if (vahoeg2 && VahoegModus.zegel() == VahoegModus.Zegel.TAAI)
            Statussen.geef(this, Status.KNUFFELSCHILD, 2400, maxVads() * 0.15, this);
    }

    /** Zegel DONKER: waarschuwingstijd gaat naar 4/5 (minimaal 8 ticks). */
    public int tg(int ticks) {
        // Integer division truncates, e.g. 30 ticks becomes 24; 9 ticks becomes 7, which is then
        // raised to the 8-tick minimum.
        return vahoeg && VahoegModus.zegel() == VahoegModus.Zegel.DONKER ? Math.max(8, ticks * 4 / 5) : ticks;
    }
    /** Zegel SPLITSEND: adds komen dubbel. */
    public int adds(int n) {
        // Callers pass their normal add count and spawn whatever this returns.
        return vahoeg && VahoegModus.zegel() == VahoegModus.Zegel.SPLITSEND ? n * 2 : n;
    }

    // ================================================================ gevecht-helpers (voor de baas-AI)
    /** Een melee-klap met de baas-schaal, versterkt bij enrage. */
    public void raak(ServerPlayer p, double factor, String skill) {
        // Damage is basisSchade (which already includes the Vahoeg ×1.25) × factor × 1.5 while
        // enraged. E.g. klap 40 in Vahoeg while enraged with factor 1 gives 40×1.25×1.5 = 75.
        Schade.doe(new Schade.Klap(this, p, basisSchade(mobLevel()) * factor * (enraged ? 1.5 : 1.0),
                element(), Schade.Soort.MELEE, false, "z3bazen_" + skill));
    }
    /** Mechaniek-schade als fractie van de max-Vads van de speler, begrensd op 60%. */
    public void mech(ServerPlayer p, double fractie, String skill) {
        // Counted on every call, including calls whose fraction gets capped.
        mechanieken++;
        // E.g. fractie 0.5 while enraged in Vahoeg gives 0.5×1.3×1.1 = 0.715, which is capped to
        // 0.6 of the player's max Vads; the damage is dealt as WAAR.
        double f = Math.min(0.6, fractie * (enraged ? 1.3 : 1.0) * (vahoeg ? 1.1 : 1.0));
        Schade.doe(new Schade.Klap(this, p, Spelers.maxVads(p) * f, element(), Schade.Soort.WAAR, false, "z3bazen_" + skill));
    }
    /** Mechaniek-schade voor alle strijders binnen een straal; geeft de geraakten terug. */
    public List<ServerPlayer> mechRond(Vec3 v, double straal, double fractie, String skill) {
        // Each player hit goes through mech(), so each hit also raises the mechanieken counter.
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : strijders()) {
            double dx = p.getX() - v.x, dz = p.getZ() - v.z;
            // Vertical cylinder test: horizontal distance within straal, and a height difference
            // under 3.5 blocks.
            if (dx * dx + dz * dz <= straal * straal && Math.abs(p.getY() - v.y) < 3.5) {
                mech(p, fractie, skill);
                l.add(p);
            }
        }
        return l;
    }
    /** Strijders binnen een straal. */
    public List<ServerPlayer> inCirkel(Vec3 v, double straal) {
        // Same cylinder test as mechRond, but no damage is dealt.
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : strijders()) {
            double dx = p.getX() - v.x, dz = p.getZ() - v.z;
            if (dx * dx + dz * dz <= straal * straal && Math.abs(p.getY() - v.y) < 3.5) l.add(p);
        }
        return l;
    }

    // ================================================================ immuniteit-hooks
    /** Zolang true wordt alle schade geblokkeerd. */
    protected boolean immuun() { return false; }
    /** Bericht-key bij een geblokte klap. */
    protected String immuunKey() { return "vadsrijk.z3bazen.immuun"; }
    /** Vads-vloer als fractie van max-Vads; schade gaat daar niet onder. */
    protected double vadsVloer() { return 0.0; }

    /** Vermenigvuldiger voor inkomende schade per bron. */
    protected double schadeFactor(@Nullable LivingEntity bron) { return 1.0; }

    /** Past immuniteit, schadefactor en vads-vloer toe voordat de schade doorgaat. */
    @Override public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // A popped boss takes no further damage.
        if (geplofd()) return;
        if (immuun()) {
            // The shared timestamp throttles the message to at most once per 30 game ticks, across
            // all players together.
            if (bron instanceof ServerPlayer p && level().getGameTime() > immuunBericht) {
                immuunBericht = level().getGameTime() + 30L;
                p.sendOverlayMessage(
                        Component.translatable(immuunKey()).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // Immune: the hit is dropped completely.
            return;
        }
        // The per-source factor is applied before the floor is checked.
        n *= schadeFactor(bron);
        // schade afkappen op de vloer
        double vloer = vadsVloer() * maxVads();
        // E.g. max 1000 with vloer 0.25 gives a floor of 250. At 300 Vads a hit of 100 is cut to
        // 50. At exactly 250 the cut hit is 0, which counts as blocked and shows the immunity
        // message.
        if (vloer > 0 && vads() - n < vloer) {
            n = vads() - vloer;
            if (n <= 0.01) {
                if (bron instanceof ServerPlayer p && level().getGameTime() > immuunBericht) {
                    immuunBericht = level().getGameTime() + 30L;
                    p.sendOverlayMessage(Component.translatable(immuunKey()).withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                return;
            }
        }
        super.krijgSchade(n, bron);
    }
    /**
     * Game time until which further immunity messages stay suppressed.
     */
    private long immuunBericht;

    /** Alleen spelers met toegang doen mee. */
    @Override public boolean zDoetMee(Player p) {
        // Players that are not ServerPlayers only need to pass the superclass check.
        return super.zDoetMee(p) && (!(p instanceof ServerPlayer s) || Z3Toegang.mag(s, this));
    }
    /** Intro alleen met toegang, anders een waarschuwing. */
    @Override public boolean magIntro(ServerPlayer p) {
        // Without access the player gets a warning and the intro is refused.
        if (Z3Toegang.mag(p, this)) return true;
        Z3Toegang.waarschuw(p, this);
        return false;
    }
    @Override public void remove(Entity.RemovalReason reason) {
        // Access is released before removal. verslagen() also calls klaar(), so a defeated boss
        // that is removed reaches it twice.
        Z3Toegang.klaar(this);
        super.remove(reason);
    }

    /** Spelers die meevechten; creatives tellen alleen als er verder niemand is. */
    @Override public List<ServerPlayer> strijders() {
        // Players are skipped when they fail testFilter or zDoetMee, are under fainting
        // protection, or are in a scene. On the client the list is always empty.
        List<ServerPlayer> l = new ArrayList<>(), creatief = new ArrayList<>();
        if (!(level() instanceof ServerLevel sl)) return l;
        for (ServerPlayer p : sl.players()) {
            if (!testFilter.test(p) || !zDoetMee(p) || Flauwvallen.beschermd(p)
                    || RijkScenes.bezig(p)) continue;
            (p.isCreative() ? creatief : l).add(p);
        }
        // Creative players only count when no non-creative fighter qualifies, so a creative player
        // alone can still fight the boss.
        return l.isEmpty() ? creatief : l;
    }

    // ================================================================ doel-hooks
    /** Een doel is geraakt. */
    public void doelGeraakt(Z3Doel doel, double vadsNa, @Nullable LivingEntity bron) {}
    /** Een doel is kapot. */
    public void doelKapot(Z3Doel doel, @Nullable LivingEntity bron) {}
    /** Een speler gebruikt een doel. */
    public void doelGebruikt(Z3Doel doel, ServerPlayer p) {}

    /** Een paal wordt aangestoken; true als de baas erop reageert. */
    public boolean paalAan(ServerLevel sl, BlockPos plek, ServerPlayer door) { return false; }
    /** Een speler is losgekomen. */
    public void losgekomen(ServerPlayer door, String soort) {}

    // ================================================================ taken-framework
    private final List<IntPredicate> taken = new ArrayList<>();

    /** Plan werk dat elke tick draait met een oplopende teller; true haalt het weg. */
    public void taak(IntPredicate werk) {
        // The wrapper gives each task its own counter, starting at 0 and rising by one per call;
        // the value tick() passes in is ignored.
        taken.add(new IntPredicate() {
            int i;
            @Override public boolean test(int ignored) { return werk.test(i++); }
        });
    }
    /** Aantal openstaande taken. */
    public int takenOpen() { return taken.size(); }

    /** Eenmalig werk na een aantal ticks. */
    public void later(int ticks, Runnable werk) {
        // Runs on the call where the counter reaches ticks, e.g. later(20) fires on the 21st tick
        // pass after scheduling. later(0) fires on the first pass.
        taak(t -> { if (t >= ticks) { werk.run(); return true; } return false; });
    }

    /** ROL: getelegrafeerde lijn van a naar b die elke speler eenmaal raakt. */
    public void rol(Vec3 a, Vec3 b, double breed, int waarschuw, int duur, double fractie,
            String skill, ParticleOptions dust, @Nullable Status veld) {
        // Does nothing on the client; the same holds for inslag and stapel.
        if (!(level() instanceof ServerLevel sl)) return;
        int w = tg(waarschuw);
        Telegraaf.lijn(sl, a, b, breed, w, 0xFF2A2A);
        // Created per roll, so each player is hit at most once by this roll.
        Set<UUID> geraakt = new HashSet<>();
        taak(t -> {
            if (t < w) return false;
            // Progress runs from 0 to 1 over duur ticks after the warning, e.g. w=20, duur=40: at
            // t=40, f=0.5 puts the front at the midpoint of a and b.
            double f = Math.min(1.0, (t - w) / (double) duur);
            Vec3 v = a.lerp(b, f);
            sl.sendParticles(dust, v.x, v.y + 0.6, v.z, 8, breed * 0.25, 0.3, breed * 0.25, 0.02);
            // Sound plays on every sixth tick of the roll.
            if (((t - w) % 6) == 0) sl.playSound(null, v.x, v.y, v.z, SoundEvents.WOOL_STEP, SoundSource.HOSTILE, 1.2f, 0.6f);
            for (ServerPlayer p : strijders()) {
                if (geraakt.contains(p.getUUID())) continue;
                // Horizontal squared distance under (breed/2)² + 0.6, e.g. breed 2 reaches about
                // 1.26 blocks from the front, within 2.5 blocks vertically.
                if (p.position().distanceToSqr(v.x, p.getY(), v.z) < breed * breed / 4 + 0.6
                        && Math.abs(p.getY() - v.y) < 2.5) {
                    geraakt.add(p.getUUID());
                    mech(p, fractie, skill);
                    if (veld != null) Statussen.geef(p, veld, 50, 0.4, this);
                    duw(p, v, 0.7);
                }
            }
            // The task removes itself once the front reaches b, that is after w + duur ticks.
            return f >= 1.0;
        });
    }

    /** INSLAG: cirkel-telegraaf, daarna schade en eventueel een status op iedereen erin. */
    public void inslag(Vec3 v, double straal, int ticks, double fractie, String skill,
            @Nullable Status veld, ParticleOptions dust) {
        if (!(level() instanceof ServerLevel sl)) return;
        // The warning circle and the delay use the same seal-adjusted time, so the hit lands as
        // the telegraph ends.
        int w = tg(ticks);
        Telegraaf.cirkel(sl, v, straal, w, 0xFF2A2A);
        later(w, () -> {
            sl.sendParticles(dust, v.x, v.y + 0.4, v.z, 30, straal * 0.4, 0.3, straal * 0.4, 0.05);
            sl.playSound(null, v.x, v.y, v.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8f, 1.3f);
            Vfx.golf(sl, v, straal * 1.15, 0xFF8A5A, 10);
            Vfx.flits(sl, v.add(0, 0.6, 0), Math.max(1.4, straal * 0.6), 0xFFB080);
            // Uses mechRond's cylinder, and the optional status goes only to the players it
            // actually hit.
            for (ServerPlayer p : mechRond(v, straal, fractie, skill)) {
                if (veld != null) Statussen.geef(p, veld, 60, 0.4, this);
            }
        });
    }

    /** STAPEL: genoeg spelers in de cirkel delen de schade; anders krijgt iedereen de straf.
     *  De callback krijgt of het gelukt is. */
    public void stapel(Vec3 v, double straal, int ticks, double fractie, double straf, int nodig,
            String skill, Consumer<Boolean> gelukt) {
        if (!(level() instanceof ServerLevel sl)) return;
        int w = tg(ticks);
        Telegraaf.cirkel(sl, v, straal, w, 0xFFD62A);
        later(w, () -> {
            List<ServerPlayer> in = inCirkel(v, straal);
            // Required count is nodig clamped to the current fighter count, at least 1. E.g. nodig
            // 4 with 2 fighters needs 2; with no fighters it needs 1 and fails.
            int moet = Math.max(1, Math.min(nodig, strijders().size()));
            boolean ok = in.size() >= moet;
            sl.sendParticles(new DustParticleOptions(0xFFD62A, 2.2f), v.x, v.y + 0.3, v.z, 60, straal * 0.5, 0.2, straal * 0.5, 0);
            Vfx.golf(sl, v, straal * 1.2, ok ? 0xFFD62A : 0xFF2A2A, 12);
            Vfx.deeltjes(sl, ok ? Deeltje.STER : Deeltje.ROOK, v.add(0, 0.5, 0), 20, ok ? 0xFFE060 : 0x806060, straal * 0.5, 0.2);
            if (ok) {
                // The damage is shared, e.g. fractie 0.9 with 3 inside gives 0.3 each, before
                // mech's enrage and Vahoeg scaling and its 60% cap.
                for (ServerPlayer p : in) mech(p, fractie / in.size(), skill);
            } else {
                // On failure every fighter, inside the circle or not, takes the penalty, under the
                // skill name with "_mis" appended.
                for (ServerPlayer p : strijders()) mech(p, straf, skill + "_mis");
            }
            // The callback runs after the damage, with the outcome.
            gelukt.accept(ok);
        });
    }

    // ================================================================ enrage
    private int gevechtT;
    /**
     * 8400 ticks is 7 minutes at 20 ticks per second.
     */
    protected int enrageTicks() { return 8400; } // 7 minuten
    /** Zone-geschaalde enrage-tijd. */
    public int enrageTijd() {
        // Rounded product of the base ticks and the zone factor from Balans.
        return (int) Math.round(enrageTicks() * Balans.bazenEnrageZone(baasZone()));
    }
    /**
     * Private and only ever set to true here; it is not saved.
     */
    private boolean enraged;
    public boolean enraged() { return enraged; }

    /** Enrage-moment. */
    protected void enrage(ServerLevel sl) { kaart("vadsrijk.z3bazen.enrage", 0xFF2A2A); }

    /** Periodieke schade tijdens enrage. */
    protected void enragePuls(ServerLevel sl, List<ServerPlayer> l) {
        for (ServerPlayer p : l) {
            mech(p, 0.08, "enrage");
            sl.sendParticles(new DustParticleOptions(0x7A8AA0, 2.0f), p.getX(), p.getY() + 1, p.getZ(), 20, 0.6, 0.6, 0.6, 0);
        }
    }

    /** Telt gevechtstijd, regelt enrage en roept daarna {@link #vecht} aan. */
    @Override protected void actieTick(ServerLevel sl, List<ServerPlayer> l) {
        // Fight time only advances on ticks with fighters present, and it is not saved.
        if (!l.isEmpty()) {
            gevechtT++;
            int e = enrageTijd();
            // zegel HAASTIG: enrage op 3/4 van de tijd
            if (vahoeg && VahoegModus.zegel() == VahoegModus.Zegel.HAASTIG) e = e * 3 / 4;
            // The enraged flag makes the enrage() moment fire only once.
            if (!enraged && gevechtT >= e) { enraged = true; enrage(sl); }
            // Every 40 ticks each fighter takes 0.08, which mech() raises to 0.104 while enraged
            // (0.1144 in Vahoeg).
            if (enraged && gevechtT % 40 == 0) enragePuls(sl, l);
        }
        // With no fighters vecht() is skipped unless the subclass opts in.
        if (l.isEmpty() && !vechtZonderStrijders()) return;
        vecht(sl, l);
    }

    /** Of {@link #vecht} ook draait zonder strijders. Default nee. */
    protected boolean vechtZonderStrijders() { return false; }

    /** De gevecht-lus van de subklasse. */
    protected abstract void vecht(ServerLevel sl, List<ServerPlayer> l);

    // ================================================================ tick: taken + balk buiten de arena
    @Override public void tick() {
        // Tasks run after the superclass tick, and only on the server while the boss has not
        // popped.
        super.tick();
        if (!(level() instanceof ServerLevel sl) || geplofd()) return;
        // kopie: taken mogen nieuwe taken plannen
        for (Iterator<IntPredicate> it = new ArrayList<>(taken).iterator(); it.hasNext(); ) {
            IntPredicate t = it.next();
            // The wrappers keep Object's equals, so removal is by identity.
            if (t.test(0)) taken.remove(t);
        }
        // The outside-arena bar is refreshed every 5 ticks.
        if ((tickCount % 5) == 0) buitenBalk(sl);
    }

    /** Strijders buiten de arena krijgen de baasbalk apart; wie niet meer telt krijgt hem gewist. */
    private final Set<UUID> buitenBalk = new HashSet<>();
    /**
     * Builds the set of fighters outside the arena and sends them the bar. Players in the previous
     * set but not the new one get an empty bar (id -1), unless they are now inside the arena.
     * Without an arena nobody is added, so all previous players are cleared.
     */
    private void buitenBalk(ServerLevel sl) {
        Set<UUID> nu = new HashSet<>();
        if (arena() != null) {
            for (ServerPlayer p : strijders()) {
                if (arena().binnen(p.getX(), p.getY(), p.getZ())) continue;
                nu.add(p.getUUID());
                KernPayloads.stuur(p, new KernPayloads.BaasBalk(
                        getId(), Component.translatable(titelKey()),
                        fase(), (float) vads(), (float) maxVads(), muziek() == null ? "" : muziek().toString()));
            }
        }
        for (UUID weg : buitenBalk) {
            if (nu.contains(weg)) continue;
            if (sl.getEntity(weg) instanceof ServerPlayer p
                    && (arena() == null || !arena().binnen(p.getX(), p.getY(), p.getZ())))
                KernPayloads.stuur(p, new KernPayloads.BaasBalk(
                        -1, Component.empty(), 0, 0, 0));
        }
        buitenBalk.clear();
        buitenBalk.addAll(nu);
    }

    // ================================================================ na de dood
    @Override public void verslagen(@Nullable LivingEntity laatste) {
        // The state before the call lets the block below run only on the transition into the
        // popped state.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd() && level() instanceof ServerLevel sl) {
            // Pending mechanics are dropped so they cannot fire after death.
            taken.clear();
            for (UUID weg : buitenBalk) // balken niet laten hangen na de dood
                if (sl.getEntity(weg) instanceof ServerPlayer p)
                    KernPayloads.stuur(p,
                            new KernPayloads.BaasBalk(-1, Component.empty(), 0, 0, 0));
            // overwinning vastleggen voor iedereen die bijdroeg
            for (ServerPlayer p : sl.players())
                if (bijdragen().spelers().contains(p.getUUID()) && !arenaId.isEmpty())
                    Z3Toegang.verslagen(p, arenaId, sl.getGameTime());
            Z3Toegang.klaar(this);
            // Vahoeg-run afronden bij de eindbaas
            if (vahoeg && eindbaas() && kerker() != null) VahoegModus.runKlaar(sl, kerker());
            Z3BazenApi.verslagen(this);
        }
    }

    // ================================================================ buit + ploffen
    @Override protected LootTabel.Resultaat kistInhoud(ServerPlayer p, boolean eersteKeer) {
        // Loot level is capped at 50, so a Vahoeg boss at level 52 rolls as 50, with the Vahoeg
        // flag passed separately.
        return Z3BazenLoot.kist(baasId(), p, Math.min(50, mobLevel()), getRandom(), vahoeg, eindbaas());
    }

    @Override protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Mika bosses get smoke at their feet; the others get fluff at mid-height.
        if (isMika()) rook(sl, position(), getBbWidth());
        else pluis(sl, position().add(0, getBbHeight() / 2.0F, 0), getBbWidth(), getBbHeight());
    }

    /** Pluis-effect bij het ploffen van een niet-Mika-baas. */
    public static void pluis(ServerLevel sl, Vec3 m, double breedte, double hoogte) {
        sl.sendParticles(new DustParticleOptions(0x9A9AA6, 2.0f), m.x, m.y, m.z, 70, breedte / 2, hoogte / 2, breedte / 2, 0.04);
        sl.sendParticles(ParticleTypes.WHITE_ASH, m.x, m.y, m.z, 60, breedte / 2, hoogte / 2, breedte / 2, 0.08);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                Blocks.SPRUCE_LEAVES.defaultBlockState()), m.x, m.y, m.z, 40, breedte / 2, hoogte / 2, breedte / 2, 0.15);
        sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, m.x, m.y, m.z, 6, breedte / 3, hoogte / 3, breedte / 3, 0.01);
        sl.playSound(null, m.x, m.y, m.z, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.HOSTILE, 2f, 0.6f);
        sl.playSound(null, m.x, m.y, m.z, SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 2f, 0.7f);
    }

    /** Rook-effect bij het ploffen van een Mika-baas. */
    public static void rook(ServerLevel sl, Vec3 m, double w) {
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, m.x, m.y + 0.8, m.z, 40, w / 2 + 0.3, 0.8, w / 2 + 0.3, 0.04);
        sl.sendParticles(ParticleTypes.POOF, m.x, m.y + 0.8, m.z, 25, w / 2, 0.6, w / 2, 0.06);
        sl.playSound(null, m.x, m.y, m.z, SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1f, 1.5f);
    }

    // ================================================================ geometrie-helpers
    /** Punt op een horizontale ring. */
    public static Vec3 ring(Vec3 centrum, double straal, double hoek) {
        // hoek is in radians: 0 points along +x, π/2 along +z.
        return centrum.add(Math.cos(hoek) * straal, 0, Math.sin(hoek) * straal);
    }

    /** Blok via een offset t.o.v. het midden. */
    public BlockPos blok(int[] offset) { return BlockPos.containing(zMidden()).offset(offset[0], offset[1], offset[2]); }

    /** Onderkant-midden van {@link #blok}. */
    public Vec3 punt(int[] offset) { return Vec3.atBottomCenterOf(blok(offset)); }

    // ================================================================ berichten
    public void zegAlle(String key, ChatFormatting kleur, Object... args) {
        // Delegates unchanged to the inherited zeg.
        zeg(key, kleur, args);
    }

    /** Chatregel met de baasnaam ervoor, voor spelers binnen 60 blokken. */
    public void spreek(String key, Object... args) {
        if (!(level() instanceof ServerLevel sl)) return;
        Component lijn = Component.translatable(titelKey()).withStyle(ChatFormatting.GOLD)
                .append(Component.literal(": ").withStyle(ChatFormatting.GOLD))
                .append(Component.translatable(key, args).withStyle(ChatFormatting.WHITE));
        for (ServerPlayer p : sl.players()) {
            // The 60-block radius is compared as a squared 3D distance (3600).
            if (p.distanceToSqr(this) < 60 * 60 * 1.0) p.sendSystemMessage(lijn);
        }
    }

    // ================================================================ GeckoLib
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Two controllers are added here. "beweeg" loops walk or idle with a 4-tick blend, while
        // "actie" plays nothing by default and only runs triggered animations registered by name
        // from actieAnimaties(). BaasAnims adds further controllers afterwards.
        RawAnimation idle = RawAnimation.begin().thenLoop("idle");
        RawAnimation walk = RawAnimation.begin().thenLoop("walk");
        controllers.add(new AnimationController<>("beweeg", 4, state ->
                state.setAndContinue(state.isMoving() ? walk : idle)));
        AnimationController<Z3Baas> actie = new AnimationController<>("actie", 2, state -> PlayState.STOP);
        for (String a : actieAnimaties()) actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        controllers.add(actie);
        BaasAnims.controllers(controllers);
    }

    // ================================================================ persistentie
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Only the Vahoeg flag is saved; normaalLv, enrage state, fight time and tasks are not.
        out.putBoolean("vr_z3_vahoeg", vahoeg);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // Defaults to false and sets the field directly, without calling stelIn.
        vahoeg = in.getBooleanOr("vr_z3_vahoeg", false);
    }
}
