/*
 * A base for zone-6 bosses on top of Z3Baas. It builds translation keys, tips, music and loot from
 * baasId(), and fixes the zone, XP formula and enrage time. verslagen registers the boss once, on
 * the call that first makes geplofd() true, for each online contributor, then calls the
 * naVerslagen hook. opPlof plays one of three effect sets, chosen by isMika() and construct().
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas;

import com.geckolib.animatable.manager.AnimatableManager;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Muziek;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensApi;

/**
 * Basis-baas Zone 6: bouwt voort op {@link Z3Baas} en voegt Z6-specifieke titels, tips, muziek,
 * de kist en de plof-effecten toe.
 */
public abstract class Z6Baas extends Z3Baas {

    protected Z6Baas(EntityType<? extends Monster> t, Level l) {
        super(t, l);
    }

    @Override
    public String titelKey() {
        // For example, baasId "wormelien" gives "vadsrijk.z6wezens.baas.wormelien".
        return "vadsrijk.z6wezens.baas." + baasId();
    }

    @Override
    public int baasZone() {
        return 6;
    }

    @Override
    public void intro(ServerPlayer p, boolean eersteKeer) {
        super.intro(p, eersteKeer);
        // The zone-6 tip for this boss is shown after the base intro.
        Tips.toon(p, "vadsrijk.z6wezens.tip.baas_" + baasId());
    }

    @Override
    public int xp() {
        // The level is clamped to 1–99 before the lookup; the reward is 35% of it, rounded and
        // never below 1.
        int l = Math.max(1, Math.min(99, mobLevel()));
        return (int) Math.max(1, Math.round(Levels.beloningXp(l) * 0.35));
    }

    @Override
    protected int enrageTicks() {
        // 540 × 20 = 10800 ticks, which is nine minutes at 20 ticks per second.
        return 540 * 20;
    }

    @Override
    @Nullable
    public Identifier muziek() {
        return Z6Muziek.id(baasId());
    }

    @Override
    protected LootTabel.Resultaat kistInhoud(ServerPlayer p,
            boolean eersteKill) {
        // The chest contents come from baasId, the boss level and the boss's own random source.
        return Z6BazenLoot.kist(baasId(), p, mobLevel(), getRandom());
    }

    /** Baas-regel met sleutel "vadsrijk.z6wezens.<sleutel>". */
    public void praat(String key, Object... args) {
        // Prefixes the key so subclasses pass only the part after "vadsrijk.z6wezens.".
        spreek("vadsrijk.z6wezens." + key, args);
    }

    /** Bij de eerste plof: registreer de baas voor elke speler die bijdroeg. */
    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // geplofd() is read before super, so registration runs only on the call that first turns
        // it true; later calls, or calls that do not cause a plof, do nothing.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (was || !geplofd() || !(level() instanceof ServerLevel sl)) return;
        // Only players present in this level are registered; contributors elsewhere are skipped.
        for (ServerPlayer p : sl.players()) {
            if (bijdragen().spelers().contains(p.getUUID())) {
                Z6WezensApi.baas(p, baasId());
                naVerslagen(p);
            }
        }
    }

    /**
     * Per bijdragende speler na het verslaan; subklassen kunnen hier iets toevoegen, standaard niets.
     */
    protected void naVerslagen(ServerPlayer p) {
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        super.registerControllers(c);
        BaasAnims.controllers(c);
    }

    /** Plof-effecten: rook voor Mika, glinster-implosie voor constructs, anders feest. */
    @Override
    protected void opPlof() {
        // Client-side calls do nothing.
        if (!(level() instanceof ServerLevel sl)) return;
        // Mika gets only smoke and returns early.
        if (isMika()) {
            rook(sl, position(), getBbWidth());
            return;
        }
        // Constructs: glinster en zoutkorst, geen fanfare.
        if (construct()) {
            Z6Vfx.glinster(sl, position().add(0, getBbHeight() / 2, 0),
                    Math.max(2.0f, getBbWidth()));
            Z6Vfx.zoutKorst(sl, position().add(0, getBbHeight() / 2, 0),
                    Math.max(2.0f, getBbWidth()));
            sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 2.0f, 0.6f);
            return;
        }
        // The default case: a party burst at mid-height plus a salt-crust burst at 70% of the
        // height.
        Z6Vfx.feest(sl, position().add(0, getBbHeight() / 2, 0),
                Math.max(1.5, getBbWidth()));
        Z6Vfx.zoutKorst(sl, position().add(0, getBbHeight() * 0.7, 0),
                getBbWidth());
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 2.0f, 1.2f);
        sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1.0f, 1.4f);
    }

    /** Constructs krijgen een eigen plof-effect. */
    protected boolean construct() {
        // Returns false, so bosses get the default effect unless a subclass overrides this.
        return false;
    }
}
