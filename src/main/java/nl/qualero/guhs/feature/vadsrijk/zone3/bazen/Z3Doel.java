package nl.qualero.guhs.feature.vadsrijk.zone3.bazen;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Een scoredoel op een vaste plek.
 * <p>
 * Het doel heeft geen AI en blijft op z'n plek. Een baas handelt de treffers af;
 * zonder baas doet een {@link Doelhouder} dat.
 */
public class Z3Doel extends VadsrijkMob implements GeoEntity {

    /** Wie de treffers en het gebruik van dit doel afhandelt. */
    public interface Doelhouder {
        boolean magRaken(Player speler);
        default void geraakt(Z3Doel doel, double schade, @Nullable LivingEntity aanvaller) {}
        void kapot(Z3Doel doel, @Nullable LivingEntity aanvaller);
        /** Een speler rechts-klikt het doel. Default: niets. */
        default void gebruikt(Z3Doel doel, ServerPlayer speler) {}
        /** Bestaat de houder nog? Zo niet, dan ruimt het doel zich op. */
        boolean bestaat();
    }

    /** De stand van het doel, gesynchroniseerd naar de client. */
    private static final EntityDataAccessor<Integer> STAND = SynchedEntityData.defineId(Z3Doel.class,
            EntityDataSerializers.INT);
    /** Of het doel geraakt kan worden. */
    private static final EntityDataAccessor<Boolean> RAAKBAAR = SynchedEntityData.defineId(Z3Doel.class,
            EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** De baas als UUID; wordt bij elke aanroep opnieuw opgezocht. */
    @Nullable private UUID baas;
    @Nullable public Doelhouder houder;
    /** Nummer van het doel bij z'n baas of houder. */
    public int nummer;
    /** De vads waarmee het doel begint. */
    private double hp = 1000;
    /** De vaste plek; het doel wordt hier elke tick teruggezet. */
    @Nullable private Vec3 plek;

    public Z3Doel(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(STAND, 0);
        b.define(RAAKBAAR, true);
    }

    /** Aan een baas: die stuurt. */
    public Z3Doel koppel(Z3Baas baas, int nummer, double vads, Vec3 waar) {
        this.baas = baas.getUUID();
        // Bound to a baas, the doel takes its level capped at 50. houder is left null, so
        // eigenaar() falls through to the baas.
        return koppel(null, nummer, Math.min(50, baas.mobLevel()), vads, waar);
    }

    /** Een doel zonder baas, bestuurd door een {@link Doelhouder}. */
    public Z3Doel koppel(@Nullable Doelhouder houder, int nummer, int level, double vads, Vec3 waar) {
        this.houder = houder;
        this.nummer = nummer;
        this.hp = vads;
        stelIn(level, Element.GEEN, false, Set.of());
        zetOntvadst(false);
        this.plek = waar;
        this.snapTo(waar.x, waar.y, waar.z, this.getYRot(), 0);
        return this;
    }

    /**
     * Returns hp whatever the level, so the starting vads come from koppel, not the level.
     */
    @Override protected double basisVads(int level) { return hp; }
    @Override protected double basisSchade(int level) { return 0; }
    @Override public int xp() { return 0; }
    @Nullable @Override public String lootTabel() { return null; }

    @Override protected void registerGoals() {
        // Geen AI: het doel blijft op z'n plek.
    }

    public int stand() { return entityData.get(STAND); }

    public void zetStand(int stand) { entityData.set(STAND, stand); }

    public boolean raakbaar() { return entityData.get(RAAKBAAR); }

    public void zetRaakbaar(boolean raakbaar) { entityData.set(RAAKBAAR, raakbaar); }

    /** Draait lichaam en kop mee naar de gegeven yaw. */
    public void kijk(float yaw) {
        this.setYRot(yaw);
        this.setYBodyRot(yaw);
        this.setYHeadRot(yaw);
        this.yBodyRotO = yaw;
    }

    /** Verplaatst de vaste plek van het doel. */
    public void zetPlek(Vec3 plek) {
        this.plek = plek;
    }

    @Nullable
    public Z3Baas baas() {
        // Looked up fresh each call. Null on the client, when the entity is not found or is not a
        // Z3Baas, or when it is geplofd.
        return baas != null && level() instanceof ServerLevel sl && sl.getEntity(baas) instanceof Z3Baas b && !b.geplofd()
                ? b : null;
    }

    /** De gekoppelde houder, of anders een houder die alles naar de baas doorgeeft. */
    private Doelhouder eigenaar() {
        if (houder != null) return houder;
        Z3Baas b = baas();
        // A new adapter on each call. bestaat() is always true because a missing baas already
        // gives null here.
        return b == null ? null : new Doelhouder() {
            public boolean magRaken(Player s) { return b.zDoetMee(s); }
            public void geraakt(Z3Doel d, double n, @Nullable LivingEntity a) { b.doelGeraakt(d, n, a); }
            public void kapot(Z3Doel d, @Nullable LivingEntity a) { b.doelKapot(d, a); }
            public void gebruikt(Z3Doel d, ServerPlayer s) { b.doelGebruikt(d, s); }
            public boolean bestaat() { return true; }
        };
    }

    /** Schade gaat rechtstreeks van de vads af en wordt aan de houder gemeld. */
    @Override
    public void krijgSchade(double geraakt, @Nullable LivingEntity aanvaller) {
        Doelhouder b = eigenaar();
        if (b == null) return;
        // Alleen raakbaar, niet geplofd, en spelers alleen als ze mogen raken.
        if (!raakbaar() || geplofd() || (aanvaller instanceof Player pp && !b.magRaken(pp))) return;
        double voor = vads();
        // Damage is capped at the vads left, so the owner hears what was really taken: a hit of
        // 300 on 120 vads reports 120.
        double echt = Math.min(geraakt, voor);
        heal(-echt);
        // The hurt effect is set by hand here, since this damage does not go through vanilla hurt.
        this.hurtTime = 10;
        if (level() instanceof ServerLevel sl) sl.broadcastEntityEvent(this, (byte) 2);
        b.geraakt(this, echt, aanvaller);
        // A small margin absorbs floating-point leftovers. RAAKBAAR goes off before kapot, so
        // later hits return early and kapot fires once.
        if (this.vads() <= 0.001) {
            entityData.set(RAAKBAAR, false);
            b.kapot(this, aanvaller);
        }
    }

    /** Doet niets; de houder handelt het kapotgaan af. */
    @Override
    public void verslagen(@Nullable LivingEntity laatste) {}

    /** Zet de vads direct, nooit onder nul. */
    public void zetVads(double vads) {
        // Heals by the difference: from 400, zetVads(250) heals by -150. A negative target counts
        // as 0.
        heal(Math.max(0, vads) - vads());
    }

    /** Een rechtsklik met de hoofdhand gaat naar de houder. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        Doelhouder b = eigenaar();
        // Main hand only, so one right-click does not reach the owner twice.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp
                && b != null && b.magRaken(sp)) {
            b.gebruikt(this, sp);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void tick() {
        super.tick();
        this.setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide()) return;
        // Terug naar de vaste plek als het doel verschoven is.
        if (plek != null && position().distanceToSqr(plek) > 0.0004) {
            setPos(plek.x, plek.y, plek.z);
        }
        // Zonder (bestaande) houder ruimt het doel zich op.
        Doelhouder b = eigenaar();
        // For the first 20 ticks a doel with no owner yet is kept. After that, a missing baas or a
        // houder that no longer exists discards it.
        if (this.tickCount > 20 && (b == null || !b.bestaat())) discard();
    }

    /** Een doel laat zich niet verduwen. */
    @Override
    public boolean isPushable() {
        return false;
    }

    /** De naam, met een vads-balk van tien streepjes zolang het doel raakbaar is. */
    @Override
    public Component plaatje() {
        String soort = BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath();
        MutableComponent naam = Component.translatable("entity.guhs." + soort)
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        if (!raakbaar()) return naam;
        int balk = 10;
        // ceil shows at least one bar while any vads remain: 1 of 1000 gives 1, 1000 of 1000 gives
        // 10. max(1, …) avoids dividing by zero.
        int vol = (int) Math.ceil(balk * vads() / Math.max(1, maxVads()));
        naam.append(Component.literal(" " + "▌".repeat(vol)).withStyle(ChatFormatting.RED));
        naam.append(Component.literal("▌".repeat(balk - vol)).withStyle(ChatFormatting.DARK_GRAY));
        return naam;
    }

    /** Doelen worden niet opgeslagen. */
    @Override
    public boolean shouldBeSaved() {
        // A doel is never written to disk. Whoever owns it must spawn it again after a reload.
        return false;
    }

    /* ---- GeckoLib ---- */

    /** Idle loopt altijd; acties worden alleen getriggerd en houden hun eindstand. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation idle = RawAnimation.begin().thenLoop("idle");
        controllers.add(new AnimationController<>("idle", 3, s -> s.setAndContinue(idle)));
        // This controller plays nothing by itself, only the triggered actions. Those hold their
        // last frame.
        AnimationController<Z3Doel> actie = new AnimationController<>("actie", 2, s -> PlayState.STOP);
        for (String a : new String[]{"open", "klop", "schiet", "pomp", "grijp"}) {
            actie.triggerableAnim(a, RawAnimation.begin().thenPlayAndHold(a));
        }
        controllers.add(actie);
    }

    /** Speelt een getriggerde actie-animatie af. */
    public void speel(String anim) {
        // anim must be one of the five names registered in registerControllers.
        triggerAnim("actie", anim);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean causeFallDamage(double fall, float mult, DamageSource bron) {
        return false;
    }
}
