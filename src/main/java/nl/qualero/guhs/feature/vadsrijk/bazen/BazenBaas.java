package nl.qualero.guhs.feature.vadsrijk.bazen;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;

/** Gedeelde basis van de Bazenbaasjes. */
public abstract class BazenBaas extends VadsrijkBaas implements GeoEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** De geplaatste kisten van deze ronde; geleegd bij het belonen. */
    public final List<BlockPos> kisten = new ArrayList<>();

    protected BazenBaas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Id van de baas; bepaalt loottabel, titel, muziek en tip. */
    public abstract String baasId();

    /** Namen van de triggerbare actie-animaties; standaard geen. */
    protected String[] actieAnimaties() { return new String[0]; }

    /**
     * A baasId of "x" gives loot table "bazen:x" and title key "vadsrijk.bazen.x".
     */
    @Override @Nullable public String lootTabel() { return "bazen:" + baasId(); }
    @Override public String titelKey() { return "vadsrijk.bazen." + baasId(); }

    /** Intro + de themamuziek voor wie de zaal instapt + een tip. */
    @Override
    public void intro(ServerPlayer speler, boolean eersteKeer) {
        super.intro(speler, eersteKeer);
        BazenMuziek.start(speler, baasId());
        Tips.toon(speler, "vadsrijk.bazen.tip." + baasId());
    }

    @Override protected Vec3 kistMidden() {
        // Without an arena, the chest centre falls back to the boss's own position.
        return arena != null ? Vec3.atBottomCenterOf(arena.centrum()) : position();
    }

    @Override
    protected LootTabel.Resultaat kistInhoud(ServerPlayer p, boolean eersteKill) {
        return BazenLoot.kist(baasId(), p, mobLevel(), getRandom());
    }

    @Override protected void kistGeplaatst(ServerPlayer p, BlockPos pos) { kisten.add(pos); }

    /** Kistenlijst leeg, dan de beloning, daarna de muziek uit voor alle bijdragers. */
    @Override
    protected void beloon(ServerLevel sl, Set<ServerPlayer> helpers) {
        // Cleared before super.beloon, not after, so any positions kistGeplaatst adds during the
        // reward stay in the list until the next reward.
        kisten.clear();
        super.beloon(sl, helpers);
        // Music stops for every recorded contributor, not only the helpers passed in. Ids that do
        // not resolve to a player in this level are skipped.
        for (UUID id : bijdragen.spelers()) {
            if (sl.getEntity(id) instanceof ServerPlayer speler) BazenMuziek.stop(speler);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        var idle = RawAnimation.begin().thenLoop("idle");
        var walk = RawAnimation.begin().thenLoop("walk");
        // 4 and 2 are transition lengths in ticks, used to blend into the next animation.
        controllers.add(new AnimationController<>("beweeg", 4, state ->
                state.setAndContinue(state.isMoving() ? walk : idle)));
        // Eén triggerbare controller voor alle actie-animaties van de baas. Spelen met `speel`.
        var actie = new AnimationController<BazenBaas>("actie", 2, state -> PlayState.STOP);
        // actieAnimaties() is read only here, at registration. Only names listed at this point can
        // later be played through speel.
        for (String anim : actieAnimaties()) {
            actie.triggerableAnim(anim, RawAnimation.begin().thenPlay(anim));
        }
        controllers.add(actie);
        BaasAnims.controllers(controllers);
    }

    /** Speel een actie-animatie eenmalig af. Idle/walk lopen op hun eigen controller door, dus het
     *  eindigen van deze actie raakt de beweeg-animatie niet. */
    protected void speel(String naam) {
        triggerAnim("actie", naam);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * Always false, so this boss never takes fall damage.
     */
    @Override public boolean causeFallDamage(double fall, float mult, DamageSource src) { return false; }
}
