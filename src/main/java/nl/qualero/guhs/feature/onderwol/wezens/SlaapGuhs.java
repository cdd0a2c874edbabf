package nl.qualero.guhs.feature.onderwol.wezens;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.BandFeature;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;

/**
 * Slapende wilde guhs in de slaapgrot (tag {@link #SLAAPT}). Ze snurken af en toe en worden
 * wakker als ze tam worden, bereden of aangelijnd worden, schade krijgen, of als je ze met
 * lege hand of met kaasknabbels aanklikt.
 */
public final class SlaapGuhs {

    /** Het biome waar grotguhs vaak slapend verschijnen. */
    public static final ResourceKey<Biome> SLAAPGROT = ResourceKey.create(Registries.BIOME, Guhs.id("slaapgrot"));

    /** Markering in de persistente data van een slapende guh. */
    public static final String SLAAPT = "guhs_onderwol_slaapt";

    /** Kans dat een grotguh in de slaapgrot meteen in slaap valt. */
    public static final float SLAAP_KANS = 0.8F;
    /** Elke 5 seconden een kans op een snurkje. */
    public static final int SNURK_TIJD = 100;
    /**
     * A 1 in 4 chance at each snore moment, so on average one snore every 20 seconds.
     */
    public static final int SNURK_KANS = 4;
    /** Zacht volume voor het snurkje. */
    public static final float SNURK_VOLUME = 0.3F;

    private static final SoundEvent SNURKJE = SoundEvent.createVariableRangeEvent(
            Guhs.id("onderwol.snurkje"));

    private SlaapGuhs() {}

    static void register() {
        GuhHooks.tick(SlaapGuhs::tick);
        GuhHooks.klik(SlaapGuhs::klik);
        NeoForge.EVENT_BUS.addListener(SlaapGuhs::onDamage);
    }

    public static boolean slaapt(GuhEntity guh) {
        // A tame guh never counts as asleep, even if the flag was left behind.
        return !guh.isTame() && guh.getPersistentData().getBooleanOr(SLAAPT, false);
    }

    public static void inslapen(GuhEntity guh) {
        if (guh.isTame()) return;
        guh.getPersistentData().putBoolean(SLAAPT, true);
        guh.getNavigation().stop();
        // The emote starts only if allowed. tick() keeps retrying while the flag is set.
        if (GuhEmotes.canStart(guh)) guh.emotes.start(Emote.SLAPEN, true, GuhEmotes.Source.SELF);
    }

    public static void wakker(GuhEntity guh) {
        guh.getPersistentData().remove(SLAAPT);
        if (guh.emotes.current() == Emote.SLAPEN) guh.emotes.stop();
    }

    /** Wakker gemaakt door een speler: gapen, naar de speler kijken, blij geluid en hartjes. */
    public static void wakkerGeaaid(GuhEntity guh, Player player) {
        wakker(guh);
        if (guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF)) {
            guh.emotes.setLookTarget(player.getUUID());
        }
        guh.getLookControl().setLookAt(player, 30.0F, 30.0F);
        guh.playSound(ModSounds.GUH_HAPPY.get(), 0.8F, guh.getVoicePitch());
        if (guh.level() instanceof ServerLevel level) {
            double y = guh.getY() + guh.getBbHeight() * 1.1;
            level.sendParticles(BandFeature.HARTJE.get(), guh.getX(), y, guh.getZ(),
                    4, guh.getBbWidth() * 0.3, 0.15, guh.getBbWidth() * 0.3, 0.02);
            // With count 0, the X offset is passed to the note particle as its color value,
            // ranging 0 to 1 in 24 steps.
            level.sendParticles(ParticleTypes.NOTE, guh.getX(), y + 0.3, guh.getZ(),
                    0, level.getRandom().nextInt(25) / 24.0, 0, 0, 1.0);
        }
    }

    static void tick(GuhEntity guh) {
        if (!guh.getPersistentData().getBooleanOr(SLAAPT, false)) return;
        // tam, berijden, bereden, aangelijnd of zonder AI: wakker
        if (guh.isTame() || guh.isPassenger() || guh.isVehicle() || guh.isLeashed() || guh.isNoAi()) {
            // Clearing the flag here also ends the sleep emote.
            wakker(guh);
            return;
        }
        // If the sleep emote was interrupted, it is restarted, and that tick makes no snore.
        if (guh.emotes.current() != Emote.SLAPEN) {
            if (GuhEmotes.canStart(guh)) guh.emotes.start(Emote.SLAPEN, true, GuhEmotes.Source.SELF);
            return;
        }
        // Adding the entity id spreads snore moments, so guhs spawned together do not snore in
        // step.
        if ((guh.tickCount + guh.getId()) % SNURK_TIJD == 0 && guh.getRandom().nextInt(SNURK_KANS) == 0) {
            guh.level().playSound(null, guh.getX(), guh.getY(), guh.getZ(), SNURKJE,
                    SoundSource.NEUTRAL, SNURK_VOLUME, guh.getVoicePitch() * (0.9F + guh.getRandom().nextFloat() * 0.15F));
        }
    }

    /** Klikken met lege hand of kaasknabbels maakt een slapende guh wakker. */
    static InteractionResult klik(GuhEntity guh, Player player, InteractionHand hand) {
        // Interaction fires once per hand. Only the main hand is handled, so one click wakes the
        // guh once.
        if (hand != InteractionHand.MAIN_HAND || guh.isTame() || player.isSpectator()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        // The client decides from the emote state, not from the SLAAPT flag.
        if (guh.level().isClientSide()) {
            // op de client alleen voorspellen of de klik slaagt
            return stack.isEmpty() && guh.emotes.current() == Emote.SLAPEN
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // The server requires the flag, so a guh merely showing the sleep emote is not woken here.
        if (!slaapt(guh)) return InteractionResult.PASS;
        if (stack.isEmpty()) {
            wakkerGeaaid(guh, player);
            return InteractionResult.SUCCESS;
        }
        // kaasknabbels wekken de guh ook, maar de klik gaat door (PASS) zodat de rest hem afhandelt
        if (stack.is(ModItems.KAAS_KNABBELS.get()) || stack.is(ModItems.GEFRITUURDE_KAASKNABBELS.get())) {
            wakkerGeaaid(guh, player);
        }
        return InteractionResult.PASS;
    }

    /** Schade maakt een slapende guh wakker. */
    static void onDamage(LivingDamageEvent.Post event) {
        // Only the server clears the flag.
        if (event.getEntity() instanceof GuhEntity guh && !guh.level().isClientSide() && slaapt(guh)) {
            wakker(guh);
        }
    }
}
