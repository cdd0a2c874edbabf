/*
 * A zone 9 NPC built on RijkGuh whose kind string is fixed at construction. Its size comes from
 * Z9Figuren.maat by entity type, and each player sees it only when every Z9Figuren.ZICHT predicate
 * accepts them. Server-side main-hand interaction triggers a one-shot "praat" animation on the
 * "action" controller. On the client, tick spawns the particle listed for its kind in DEELTJES,
 * while the "main" controller chooses between the looping idle, walk and blij animations.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.figuren;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.Set;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntityAttachments;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

/**
 * Een bewegende figuur van Zone 9: een NPC op {@link RijkGuh} die praat bij contact.
 */
public class Z9Figuur extends RijkGuh {

    /**
     * Animations built with thenLoop repeat for as long as the controller keeps returning them.
     * EVEN_BLIJ and PRAAT use thenPlay, so they run once when triggered.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation BLIJ = RawAnimation.begin().thenLoop("blij");
    private static final RawAnimation EVEN_BLIJ = RawAnimation.begin().thenPlay("blij");
    private static final RawAnimation PRAAT = RawAnimation.begin().thenPlay("praat");

    /** Ideetjes die geen pootjesgedrag hebben, altijd idle. */
    private static final Set<String> STAAT = Set.of("doornguhsje", "wolfbed", "kikkerblub",
            "koor", "truffel", "vlasje", "huurder");

    /** Wat zo'n figuur-soort DOET: om de zoveel ticks een deeltje, op een hoogte, in een bereik. */
    private record Deeltje(String id, int om, float hoogte, float breed) {}

    /**
     * Map.ofEntries gives an immutable map and fails at class initialisation if a key is repeated.
     * Kinds without an entry spawn no particles.
     */
    private static final java.util.Map<String, Deeltje> DEELTJES = java.util.Map.ofEntries(
            java.util.Map.entry("geeuw", new Deeltje("guh_zzz", 34, 0.95F, 0.3F)),
            java.util.Map.entry("tukje", new Deeltje("guh_zzz", 34, 0.80F, 0.3F)),
            java.util.Map.entry("doornguhsje", new Deeltje("guh_zzz", 40, 0.70F, 0.3F)),
            java.util.Map.entry("koor", new Deeltje("zangnootje", 24, 0.90F, 1.4F)),
            java.util.Map.entry("guheizer", new Deeltje("glinstering", 14, 0.50F, 1.8F)),
            java.util.Map.entry("sleep", new Deeltje("glinstering", 30, 0.30F, 1.2F)),
            java.util.Map.entry("hein", new Deeltje("gezellig_hartje", 50, 0.60F, 0.6F)),
            java.util.Map.entry("wolf", new Deeltje("theestoom", 26, 0.45F, 0.3F)),
            java.util.Map.entry("stamppot", new Deeltje("theestoom", 26, 0.50F, 0.5F)),
            java.util.Map.entry("wolfbed", new Deeltje("theestoom", 30, 0.50F, 0.4F)));

    /**
     * The kind string drives the DEELTJES and STAAT lookups, while the dimensions are looked up
     * from getType() instead.
     */
    private final String soort;

    public Z9Figuur(EntityType<? extends TamableAnimal> type, Level level, String soort) {
        super(type, level);
        this.soort = soort;
    }

    /** Elke deeltje-soort die de figuren gebruiken, gesorteerd. */
    static java.util.Set<String> deeltjes() {
        // The TreeSet removes duplicates and sorts the ids. The ten entries collapse to five ids,
        // in this order: gezellig_hartje, glinstering, guh_zzz, theestoom, zangnootje.
        java.util.Set<String> s = new java.util.TreeSet<>();
        DEELTJES.values().forEach(d -> s.add(d.id()));
        return s;
    }

    public String soort() {
        return soort;
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        Z9Figuren.Maat m = Z9Figuren.maat(getType());
        // The pose argument is ignored, so every pose has the same size. Eye height is 80% of
        // hoog, and the name tag sits at the larger of hoog and top. For example, hoog 2.0 and top
        // 2.5 put the eyes at 1.6 and the tag at 2.5.
        return EntityDimensions.scalable(m.breed(), m.hoog()).withEyeHeight(m.hoog() * 0.8F)
                .withAttachments(EntityAttachments.builder().attach(EntityAttachment.NAME_TAG,
                        0F, Math.max(m.hoog(), m.top()), 0F));

    }

    @Override
    public boolean broadcastToPlayer(ServerPlayer player) {
        if (!super.broadcastToPlayer(player)) return false;
        for (BiPredicate<ServerPlayer, String> z : Z9Figuren.ZICHT) {
            // Any single predicate that returns false hides the figure from that player. An empty
            // ZICHT list leaves the decision to super alone.
            if (!z.test(player, npcId())) return false;
        }
        return true;
    }

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return null; // deze figuurtjes babbelen niet vanzelf
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Interaction fires once per hand and on both sides, so this filter triggers the animation
        // once, from the server. It still falls through to RijkGuh's own handling.
        if (hand == InteractionHand.MAIN_HAND && !level().isClientSide()) {
            triggerAnim("action", "praat");
        }
        return super.mobInteract(player, hand);
    }

    /**
     * Aan de client-kant: deeltjes, soort voor soort, om de zoveel ticks, en alleen als er een
     * speler binnen 20 blokken is.
     */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) return;
        Deeltje d = DEELTJES.get(soort);
        // The early return above limits particles to the client. Adding getId()*7 staggers figures
        // of the same kind. For example, with om 34 and id 3, particles fire when tickCount is 13,
        // 47, 81 and so on. The nearest-player check skips the work when nobody is within 20
        // blocks.
        if (d != null && (tickCount + getId() * 7) % d.om() == 0 && level().getNearestPlayer(this, 20) != null) {
            // A type that does not resolve to a ParticleOptions, such as one needing extra data,
            // spawns nothing.
            if (BuiltInRegistries.PARTICLE_TYPE.getValue(Guhs.id(d.id())) instanceof ParticleOptions p) {
                // The y offset is top*scale times the kind's hoogte plus up to 0.1 of random
                // jitter. For example, top 2.0, scale 1 and hoogte 0.95 give 1.9 to 2.1. x and z
                // spread by up to ±breed/2, with a slight upward drift.
                double h = Z9Figuren.maat(getType()).top() * getScale();
                level().addParticle(p,
                        getX() + (random.nextDouble() - 0.5) * d.breed(),
                        getY() + h * (d.hoogte() + random.nextDouble() * 0.1),
                        getZ() + (random.nextDouble() - 0.5) * d.breed(),
                        0, 0.02, 0);
            }
        }
    }

    /** Een paar ideetjes hebben geen pootjesgedrag: altijd idle. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController("main", 4, state -> {
            // An active emote wins over everything, including the STAAT kinds, and loops blij with
            // a 4 tick blend.
            if (emotes.animation() != null) return state.setAndContinue(BLIJ);
            return state.setAndContinue(state.isMoving() && !STAAT.contains(soort) ? WALK : IDLE);
        }));
        // Returning STOP keeps this controller silent until a trigger arrives. "praat" is the name
        // mobInteract triggers, and "happy" plays the one-shot blij.
        controllers.add(new AnimationController<>("action", 3, state -> PlayState.STOP)
                .triggerableAnim("happy", EVEN_BLIJ)
                .triggerableAnim("praat", PRAAT));
    }
}
