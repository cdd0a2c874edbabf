package nl.qualero.guhs.feature.vadsrijk.bazen.mika;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Het lok van Mika: een kopie van de echte {@link MikaSpion} met diens naam en vads. Het lok slaat
 * niet, poft bij de eerste slag weg (en geeft de slaande speler GESPOREN), en verdwijnt ook als de
 * echte weg is, niet meer in toestand 2 staat of als {@link #LEVEN} ticks voorbij zijn.
 */
public class LokMika extends VadsrijkMob implements GeoEntity {

    /** Na zoveel ticks verdwijnt het lok vanzelf (16 s). */
    public static final int LEVEN = 320;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.guh.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.guh.walk");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable private UUID echte;

    public LokMika(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Koppelt het lok aan de echte en neemt meteen diens naam en vads over. */
    public void koppel(MikaSpion m) {
        echte = m.getUUID();
        spiegel(m);
    }

    @Nullable
    private MikaSpion echte() {
        // Null when not on the server, when no Mika is linked, when the UUID no longer resolves to
        // a MikaSpion, or when the real one has popped; tick() treats every one of these as a
        // reason to poof.
        return echte != null && level() instanceof ServerLevel sl
                && sl.getEntity(echte) instanceof MikaSpion m && !m.geplofd() ? m : null;
    }

    /** Neemt naam en vads van de echte over. */
    private void spiegel(MikaSpion m) {
        setCustomName(m.getCustomName());
        setCustomNameVisible(m.isCustomNameVisible());
        // Only resyncs on a gap above 0.5 in max or current vads, so the check every ten ticks
        // does nothing while both sides still match. The max is set before healing by the
        // difference, so the current value is compared against the new maximum.
        if (Math.abs(maxVads() - m.maxVads()) > 0.5 || Math.abs(vads() - m.vads()) > 0.5) {
            zetMaxVads(m.maxVads(), false);
            heal(m.vads() - vads());
        }
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16f));
    }

    // --- basiswaardes ---
    @Override protected double basisVads(int level) { return 2400 + 150 * level; }
    @Override protected double basisSchade(int level) { return 0; }
    @Override public int xp() { return 0; }
    @Override @Nullable public String lootTabel() { return null; }
    @Override public Element standaardElement() { return Element.GEEN; }

    /** Elke slag op het lok laat het wegpoffen; een speler krijgt de nep-melding en GESPOREN. */
    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // Client copies and a lure already removed by an earlier hit in the same tick do nothing,
        // so one lure never poofs twice.
        if (!(level() instanceof ServerLevel sl) || isRemoved()) return;
        if (bron instanceof ServerPlayer p) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.bazen.mika.lok_nep")
                    .withStyle(ChatFormatting.GRAY));
            // GESPOREN lasts 60 ticks with strength mobLevel × 0.4 and a floor of 1: level 10
            // gives 4, level 2 gives 0.8, which is raised to 1.
            Statussen.geef(p, Status.GESPOREN, 60, Math.max(1, mobLevel() * 0.4), this);
        }
        // Any hit poofs the lure, whatever its amount or source; only players get the message and
        // the status.
        poef(sl);
    }

    /** Poft het lok weg met een effect en ruimt het op. */
    public void poef(ServerLevel sl) {
        nl.qualero.guhs.feature.vadsrijk.bazen.BazenEffecten.poef(sl, position());
        discard();
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        MikaSpion m = echte();
        // Poft als de echte weg is, na LEVEN ticks, of als de echte niet meer in toestand 2 staat.
        if (m == null || tickCount > LEVEN || m.toestand() != 2) {
            poef(sl);
            return;
        }
        // om de tien ticks naam en vads op de echte spiegelen
        if (tickCount % 10 == 0) spiegel(m);
    }

    /** Het lok slaat niet. */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return false;
    }

    @Override protected void beloon(ServerLevel sl, java.util.Set<net.minecraft.server.level.ServerPlayer> helpers) {}

    @Override
    public boolean shouldBeSaved() {
        // Lures are not saved with the world, so after a reload none remain with an unresolvable
        // real Mika.
        return false;
    }

    /** Krijgt geen valschade. */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Chooses walk or idle each frame from movement, with a 3-tick blend between the two.
        controllers.add(new AnimationController<>("beweeg", 3,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
