package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.SkillContext;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/**
 * Vaardigheden-uitvoering: cooldown, energie, ult-lading, doelen. Hooks:
 * {@link #COOLDOWN_MOD} en {@link #ENERGIE_MOD} laten andere onderdelen de kosten
 * aanpassen zonder deze basis te wijzigen.
 */
public final class Vaardigheden {
    /** Cooldown-multipliers. Multipliers vermenigvuldigen, een null wordt genegeerd. */
    public static final List<BiFunction<ServerPlayer, Vaardigheid, Float>> COOLDOWN_MOD =
            new CopyOnWriteArrayList<>();

    /** Energie-multipliers. Multipliers vermenigvuldigen, een null wordt genegeerd. */
    public static final List<BiFunction<ServerPlayer, Vaardigheid, Float>> ENERGIE_MOD =
            new CopyOnWriteArrayList<>();

    /** Wordt aangeroepen na elk geslaagd gebruik van een vaardigheid. */
    public static final List<BiConsumer<ServerPlayer, Vaardigheid>> NA_GEBRUIK =
            new CopyOnWriteArrayList<>();

    /** Hoe lang een ult-schade-buff stand houdt. */
    public static final int ULT_SCHADE_TICKS = 900; // 45s

    /** Hoe lang een ult-steun-buff stand houdt. */
    public static final int ULT_STEUN_TICKS = 400; // 20s

    /**
     * Key in the extra data that holds a wall-clock end time in milliseconds for each ult id.
     */
    private static final String ULT_KLAAR = "ult_klaar";

    private Vaardigheden() {}

    /**
     * Resterende cooldown in ticks (0 = klaar).
     *
     * <p>Ults bewaren naast de eindtijd in game time ook een wandklok-eindtijd, zodat hun
     * cooldown een herstart overleeft. Is die verlopen, of verder vooruit dan de cooldown plus
     * een seconde, dan is de ult meteen klaar.
     */
    public static long rest(ServerPlayer p, Vaardigheid v) {
        SpelerData d = Spelers.data(p);
        Long klaar = d.klaarOp.get(v.id());
        if (klaar == null && v.ult()) {
            CompoundTag t = d.extra.get(ULT_KLAAR);
            // A missing tag gives 0 ms left, so the ult counts as ready.
            long ms = t == null ? 0 : t.getLongOr(v.id(), 0) - System.currentTimeMillis();
            // The upper bound is the cooldown at 50 ms per tick plus one second. A 1200-tick ult
            // allows at most 61000 ms; anything beyond that counts as ready.
            if (ms <= 0 || ms > (long) cooldown(p, v) * 50L + 1000L) {
                return 0; // weg, of niet te vertrouwen: meteen klaar
            }
            // At 50 ms per tick, 30000 ms left becomes 600 ticks. The result is cached in klaarOp,
            // so later calls use game time.
            klaar = p.level().getGameTime() + ms / 50L; // wandkloktijd omrekenen
            d.klaarOp.put(v.id(), klaar);              // naar game time
        }
        // Never negative. A past end time gives 0.
        return klaar == null ? 0 : Math.max(0, klaar - p.level().getGameTime());
    }

    /** Reset per-speler cooldown state. */
    public static void wisCooldowns(ServerPlayer p) {
        SpelerData d = Spelers.data(p);
        d.klaarOp.clear();
        d.extra.remove(ULT_KLAAR);
    }

    public static int cooldown(ServerPlayer p, Vaardigheid v) {
        // Ults krijgen geen cooldownreductie; voor de rest is die begrensd op 35%.
        double cdr = v.ult() ? 0 : Math.min(35, Spelers.stats(p).get(Stat.COOLDOWNREDUCTIE));
        double t = v.cooldownTicks() * (1.0 - cdr / 100.0);
        for (BiFunction<ServerPlayer, Vaardigheid, Float> f : COOLDOWN_MOD) {
            Float m = f.apply(p, v);
            if (m != null) {
                // Negative multipliers count as 0, so the cooldown can drop to 0 but never below
                // it.
                t *= Math.max(0, m);
            }
        }
        // Rounded to the nearest whole tick.
        return (int) Math.round(t);
    }

    public static double energie(ServerPlayer p, Vaardigheid v) {
        double e = v.energie();
        for (BiFunction<ServerPlayer, Vaardigheid, Float> f : ENERGIE_MOD) {
            Float m = f.apply(p, v);
            if (m != null) {
                // Negative multipliers count as 0, so the cost never goes below zero.
                e *= Math.max(0, m);
            }
        }
        return e;
    }

    /** Probeer een vaardigheid te gebruiken. true als 'ie afging. */
    public static boolean gebruik(ServerPlayer p, int slot) {
        if (!Vadsrijk.in(p) || p.isSpectator() || RijkScenes.bezig(p)) {
            return false;
        }
        // Verdoofd: geen vaardigheden.
        if (Statussen.heeft(p, Status.VERDOOFD)) {
            return false;
        }
        if (!Spelers.voorAanval(p)) {
            return false;
        }
        // Zonder actieve wapenklasse geen vaardigheden.
        if (Spelers.actieveWapenKlasse(p) == null) {
            nee(p, "vadsrijk.kern.skill.geen_wapen");
            return false;
        }
        Klasse k = Spelers.klasse(p);
        List<Vaardigheid> vs = k.vaardigheden();
        // An empty or out-of-range slot fails without a message.
        if (slot < 0 || slot >= vs.size()) {
            return false;
        }
        Vaardigheid v = vs.get(slot);
        SpelerData d = Spelers.data(p);
        long nu = p.level().getGameTime();

        // Cooldown is checked before the cost, so a player on cooldown gets the cooldown message
        // even when energy or ult charge is also short.
        if (rest(p, v) > 0) {
            nee(p, "vadsrijk.kern.skill.cooldown");
            return false;
        }
        if (v.ult()) {
            if (d.ultLading < 100) {
                nee(p, "vadsrijk.kern.skill.ult_niet_vol");
                return false;
            }
        } else if (Spelers.energie(p) < energie(p, v)) {
            nee(p, "vadsrijk.kern.skill.geen_energie");
            return false;
        }

        SkillContext ctx = new SkillContext(
                p, Spelers.stats(p), d.level(k.id()), doel(p, 24), Spelers.wapenElement(p), Spelers.wapenSchade(p));
        // A skill that does not go off costs nothing and starts no cooldown.
        if (!v.gebruik(ctx)) {
            return false;
        }

        if (v.ult()) {
            d.ultLading = 0;
        } else {
            // The modifiers are applied again here, so the cost deducted is the value at the
            // moment of use.
            d.energie = Spelers.energie(p) - energie(p, v);
        }
        int cd = cooldown(p, v);
        // The cooldown is fixed at the moment of use. Later stat changes do not shorten a cooldown
        // that is already running.
        d.klaarOp.put(v.id(), nu + cd);
        // Ults rekenen ook op wandkloktijd, zodat de cooldown een herstart overleeft (zie rest()).
        if (v.ult()) {
            d.extra(ULT_KLAAR).putLong(v.id(), System.currentTimeMillis() + cd * 50L);
        }
        NA_GEBRUIK.forEach(f -> f.accept(p, v));

        // Meld het blok in de kijkrichting aan de haken.
        blokInZicht(p);

        // Eenmalige tip over vaardigheden.
        Tips.toon(p, "vadsrijk.kern.tip.skill");
        Spelers.sync(p);
        return true;
    }

    /**
     * Geeft het blok in de kijkrichting (max 24 blokken) door aan {@link Haken#BLOK_GERAAKT}.
     */
    private static void blokInZicht(ServerPlayer p) {
        // No hooks means no ray trace.
        if (Haken.BLOK_GERAAKT.isEmpty()) {
            return;
        }
        Vec3 oog = p.getEyePosition();
        BlockHitResult r = p.level().clip(new ClipContext(
                oog,
                oog.add(p.getViewVector(1).scale(24)),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                p));
        if (r.getType() == HitResult.Type.BLOCK) {
            Haken.BLOK_GERAAKT.forEach(h -> h.accept(p, r.getBlockPos()));
        }
    }

    private static void nee(ServerPlayer p, String key) {
        p.sendOverlayMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(),
                SoundSource.PLAYERS, 0.4f, 0.6f);
    }

    /**
     * Eerste niet-geplofte Vadsrijk-mob in de kijkrichting, binnen de gegeven afstand.
     */
    @Nullable
    public static LivingEntity doel(ServerPlayer p, double afstand) {
        Vec3 oog = p.getEyePosition();
        Vec3 kijk = p.getViewVector(1);
        Vec3 eind = oog.add(kijk.scale(afstand));
        // The search box covers the whole sight line, widened by 1.5 blocks. Each candidate's box
        // is widened by 0.6 when it is tested against the line.
        AABB box = p.getBoundingBox().expandTowards(kijk.scale(afstand)).inflate(1.5);
        EntityHitResult r = ProjectileUtil.getEntityHitResult(
                p.level(), p, oog, eind, box, e -> e instanceof VadsrijkMob m && !m.geplofd(), 0.6f);
        // Returns null when no matching mob lies on the line.
        return r != null && r.getEntity() instanceof LivingEntity l ? l : null;
    }
}
