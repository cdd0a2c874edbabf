package nl.qualero.guhs.feature.maagwand;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Hooks van de maagwand — het eten.
 *
 * <ul>
 *   <li><b>Sneller eten</b>: laag ≥2 eet in 75% van de normale tijd.</li>
 *   <li><b>BOERP</b>: voedsel boven je laag wordt vlak voor het einde
 *       afgebroken, met een korte cooldown op het item.</li>
 *   <li><b>Voedingswaarde</b>: laag ≥3 laat meer verzadiging hangen.</li>
 *   <li><b>Geen honger</b>: laag ≥4 — het hongereffect wordt niet toegepast.</li>
 *   <li><b>Bodem (laag 5)</b>: een aura, en na het eten een boer die vijandige
 *       mobs wegduwt.</li>
 * </ul>
 */
final class MaagwandEten {

    static final int STOP_BIJ = 2;               // vanaf deze laag eet je sneller
    static final int ADEMPAUZE = 30;             // item-cooldown na een BOERP, in ticks
    static final int BOER_PAUZE = 200;           // ticks tussen twee duwboeren
    static final double BOER_BEREIK = 5.0;       // bereik van de duwboer in blokken
    // Extra verzadiging als deel van die van het voedsel (laag ≥3).
    static final float EXTRA_VERZADIGING = 0.25f;
    private static final int AURA_ELKE = 40;     // ticks tussen twee aura-wolkjes

    // Sleutel in de persistent data voor het moment van de laatste duwboer.
    private static final String BOER_TICK = "guhs_maagwand_boer";

    // Goudgele stofdeeltjes voor de aura.
    private static final DustParticleOptions AURA = new DustParticleOptions(0xf6c446, 1.0f);

    private MaagwandEten() {}

    // Niet-serverspelers (client) gebruiken de gesyncte klantLaag.
    static int laagVan(Player p) {
        // The server reads saved data. The client only knows the value last sent by stuur.
        return p instanceof ServerPlayer sp ? Maagwand.laag(sp) : Maagwand.klantLaag;
    }

    /** Laag ≥2: eten duurt driekwart van de normale tijd. */
    static void opStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof Player p)) return;
        if (!event.getItem().has(DataComponents.FOOD)) return;
        if (laagVan(p) < STOP_BIJ) return;
        // Example: 32 ticks becomes 24. The floor of 1 stops a 1-tick use from becoming 0.
        event.setDuration(Math.max(1, event.getDuration() * 3 / 4));
    }

    /** Vlak voor het einde van het eten: mag het niet, dan stopt het met een BOERP. */
    static void opTick(LivingEntityUseItemEvent.Tick event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The duration is the remaining ticks. Checking only when at most 2 remain lets the player
        // chew almost to the end before the BOERP.
        if (event.getDuration() > 2) return;        // nog niet bijna klaar: ga door
        if (Maagwand.magEten(p, event.getItem())) return;
        // Stopped before Finish fires, so the food is not consumed and no hunger is restored.
        p.stopUsingItem();
        boer(p, event.getItem());
    }

    static void opKlaar(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ItemStack gegeten = event.getItem();
        // Counted before the food check. laag is read after this, so a bite that raises the layer
        // already gets the new bonus.
        Maagwand.telTrainvoer(p, gegeten.getItem());

        FoodProperties voedsel = gegeten.get(DataComponents.FOOD);
        if (voedsel == null) return;
        int laag = Maagwand.laag(p);
        if (laag >= 3) {
            FoodData data = p.getFoodData();
            // Extra verzadiging, niet boven het voedselniveau.
            data.setSaturation(Math.min(data.getSaturationLevel() + voedsel.saturation() * EXTRA_VERZADIGING, data.getFoodLevel()));
        }
        if (laag >= 5) duwBoer(p);
    }

    /** Laag ≥4: het hongereffect wordt niet toegepast. */
    static void opEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!event.getEffectInstance().getEffect().equals(MobEffects.HUNGER)) return;
        if (Maagwand.laag(p) < 4) return;
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    /**
     * Laag 5: de aura rond de speler. Uit in de spectatormodus.
     */
    static void opSpelerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs once every 40 ticks, counted on the player's own tick count.
        if (p.tickCount % AURA_ELKE != 0 || Maagwand.laag(p) < 5 || p.isSpectator()) return;
        p.level().sendParticles(AURA, p.getX(), p.getY() + 1.0, p.getZ(), 4, 0.5, 0.6, 0.5, 0.0);
    }

    /** Bij inloggen de eigen maagwand naar de client sturen. */
    static void opLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Maagwand.stuur(p);
    }

    /** BOERP: geluid, korte cooldown op het item en uitleg wat je eerst moet eten. */
    static void boer(ServerPlayer p, ItemStack stack) {
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_BURP,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        p.getCooldowns().addCooldown(stack, ADEMPAUZE);
        p.sendOverlayMessage(Component.translatable("gui.guhs.maagwand.boerp"));
        // Points at the next step from the current layer, even when the food needs a layer further
        // up. Example: count 40 of 100 reports 60 still to eat.
        Maagwand.Stap stap = Maagwand.stapNaar(Maagwand.laag(p) + 1);
        Component namen = stap == null ? null : Maagwand.trainvoerNamen(stap);
        if (namen != null)
            p.sendSystemMessage(Component.translatable("gui.guhs.maagwand.eerst",
                            stap.doel() - Maagwand.teller(p), namen, Component.translatable(
                            "gui.guhs.maagwand.laag." + Maagwand.nodigeLaag(stack.getItem())))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        else
            p.sendSystemMessage(Component.translatable("gui.guhs.maagwand.eerst_leeg")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * `true` als de speler dit mag eten; anders BOERP en `false`.
     */
    static boolean blokMag(ServerPlayer p, ItemStack stack) {
        if (Maagwand.magEten(p, stack)) return true;
        boer(p, stack);
        return false;
    }

    /**
     * Stap omhoog: geluid, hartjes en een melding met de nieuwe bonus.
     */
    static void gestegen(ServerPlayer p, int laag) {
        ServerLevel level = p.level();
        level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.8f, 0.7f);
        level.sendParticles(ParticleTypes.HEART,
                p.getX(), p.getY() + 1.2, p.getZ(), 10, 0.5, 0.5, 0.5, 0.05);
        p.sendSystemMessage(Component.translatable("gui.guhs.maagwand.gestegen",
                        Component.translatable("gui.guhs.maagwand.laag." + laag),
                        Component.translatable("gui.guhs.maagwand.bonus." + laag))
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Laag 5: een boer die vijandige mobs in de buurt wegduwt, hooguit eens per
     * {@link #BOER_PAUZE} ticks.
     */
    static void duwBoer(ServerPlayer p) {
        long nu = p.level().getGameTime();
        // The default of -BOER_PAUZE makes the first burp always fire. For example, at game time 0
        // the difference is 200, which is not below 200.
        if (nu - p.getPersistentData().getLongOr(BOER_TICK, -BOER_PAUZE) < BOER_PAUZE) return;
        p.getPersistentData().putLong(BOER_TICK, nu);
        ServerLevel level = p.level();
        level.playSound(null, p.blockPosition(), SoundEvents.PLAYER_BURP,
                SoundSource.PLAYERS, 1.2f, 0.5f);
        level.sendParticles(ParticleTypes.CLOUD,
                p.getX(), p.getY() + 1.2, p.getZ(), 12, 0.6, 0.4, 0.6, 0.08);
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                p.getBoundingBox().inflate(BOER_BEREIK), m -> m instanceof Enemy)) {
            // The vector runs from mob to player, the form knockback takes to push the mob away
            // from the player.
            Vec3 weg = p.position().subtract(mob.position());
            mob.knockback(1.2, weg.x, weg.z);
        }
    }
}
