package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;

public class RijkGuh extends GuhEntity {
    /** De NpcDef-id. */
    String npcId = "";
    /** Waar de NPC volgens zijn def staat. */
    @Nullable
    BlockPos thuis;
    NpcDef.Gedrag gedrag = NpcDef.Gedrag.STAAN;

    /** De speler die hij volgt, of {@code null}. */
    @Nullable
    UUID volgt;
    /** Tijdelijke rustplek: tot {@code rustTot} slentert hij daarheen i.p.v. naar zijn thuis. */
    long rustTot;
    @Nullable BlockPos rustPlek;

    boolean kopie;
    private int zwaaiPauze;

    /**
     * Geeft dit waar, dan doet de NPC niets op eigen houtje: geen emotes en geen slenteren.
     */
    public static Predicate<RijkGuh> STIL = g -> false;

    /** De vastgehouden emote, voor de client: 0 = geen. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_EMOTE =
            SynchedEntityData.defineId(RijkGuh.class, net.minecraft.network.syncher.EntityDataSerializers.INT);

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_EMOTE, 0);
    }

    public int getEmoteData() { return entityData.get(DATA_EMOTE); }

    public void setEmoteData(int data) { entityData.set(DATA_EMOTE, data); }

    public RijkGuh(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway this keeps him from despawning; shouldBeSaved still
        // keeps him out of saved data.
        setPersistenceRequired();
    }

    public String npcId() { return npcId; }

    /** Palet, kleren, naam, maat en standpunt uit de def. */
    public void stelIn(NpcDef d) {
        npcId = d.id();
        thuis = d.plek();
        gedrag = d.gedrag();
        setVariant(d.variant());
        for (GuhClothes c : d.kleren()) {
            wear(c);
        }
        setCustomName(Component.translatable(d.naamKey()));
        setCustomNameVisible(true);
        // A maat of 1.0 leaves the scale attribute at its default.
        if (d.maat() != 1.0f && getAttribute(Attributes.SCALE) != null) {
            getAttribute(Attributes.SCALE).setBaseValue(d.maat());
        }
        // Bij ZITTEN zit de NPC meteen.
        boolean zit = d.gedrag() == NpcDef.Gedrag.ZITTEN;
        // Setting both the order and the pose makes him sit at once. Any other gedrag sets both to
        // false, so he stands up.
        setOrderedToSit(zit);
        setInSittingPose(zit);
    }

    /** Stuurt hem {@code ticks} lang naar een rustplek. */
    public void rust(BlockPos plek, int ticks) {
        this.rustPlek = plek.immutable();
        // Absolute game time; rust() turns false by itself once this tick is reached.
        this.rustTot = level().getGameTime() + ticks;
    }

    boolean rust() {
        return rustPlek != null && level().getGameTime() < rustTot;
    }

    /** Laat hem de speler volgen, of stoppen met volgen bij {@code null}. */
    public void volg(@Nullable ServerPlayer p) {
        // volg(null) does not sit him down again, not even for ZITTEN.
        volgt = p == null ? null : p.getUUID();
        if (p != null) {
            setOrderedToSit(false);
            setInSittingPose(false);
        }
    }

    @Nullable
    public UUID volgt() {
        return volgt;
    }

    /** Zet de gloei-vlag alleen voor deze ene speler aan of uit. */
    public void gloeiVoor(ServerPlayer p, boolean aan) {
        if (p.connection == null) {
            return;
        }
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        // 0x40 is the glowing bit of the shared entity flags. Only this client gets the packet and
        // the server value stays as it was, so any later sync of these flags brings back the real
        // value.
        b = (byte) (aan ? b | 0x40 : b & ~0x40);
        p.connection.send(new ClientboundSetEntityDataPacket(getId(),
                List.of(SynchedEntityData.DataValue.create(DATA_SHARED_FLAGS_ID, b))));
    }

    public boolean isKopie() {
        return kopie;
    }

    @Override
    public void onLaunchPressed(Player rider) { }

    @Override
    public void onOwnerTap(Player player) { }

    /** Alleen schade die onkwetsbaarheid negeert raakt hem. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Only damage tagged as bypassing invulnerability, such as the void, gets through.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** Laat geen uitrusting vallen. */
    @Override
    protected void dropEquipment(ServerLevel level) { }

    @Override
    public boolean isFood(ItemStack stack) { return false; }

    @Override
    public boolean canBeLeashed() { return false; }

    @Override
    public boolean isSaddleable() { return false; }

    /** Niet te duwen: hij beweegt alleen via zijn navigatie. */
    @Override
    public boolean isPushable() { return false; }

    @Override
    public void push(Entity entity) { }

    @Override
    protected void doPush(Entity entity) { }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    /** Wordt niet opgeslagen. */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean shouldShowName() { return true; }

    @Override
    protected void registerGoals() {
        // VolgGoal takes both MOVE and LOOK at the highest priority, so while he follows,
        // slenteren and looking at other players wait.
        goalSelector.addGoal(1, new VolgGoal());
        goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(3, new SlenterGoal());
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    /** Klik met de hoofdhand: stoppen, aankijken en het gesprek via QuestMotor openen. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand on the server opens the conversation, so one click cannot open it
        // twice. SUCCESS is still returned for both hands and both sides, so the click is always
        // used up.
        if (hand == InteractionHand.MAIN_HAND && !level().isClientSide()
                && player instanceof ServerPlayer sp) {
            getNavigation().stop();
            getLookControl().setLookAt(sp);
            QuestMotor.klik(sp, this);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        if (zwaaiPauze > 0) zwaaiPauze--;
        // Runs before the STIL check, so even a still NPC is pulled out of the ground.
        if (tickCount % 20 == 13) uitDeGrond(sl);
        if (STIL.test(this)) return;
        // Once a second, a 1 in 4 chance to wave at a player within 5 blocks, then a 1800-tick
        // pause.
        if (tickCount % 20 == 7 && zwaaiPauze == 0 && volgt == null) {
            Player p = sl.getNearestPlayer(this, 5.0);
            if (p != null && getRandom().nextInt(4) == 0) {
                emotes.start(Emote.ZWAAIEN, false, GuhEmotes.Source.SELF);
                zwaaiPauze = 1800;
            }
        }
        // Af en toe een willekeurige idle-emote, passend bij zitten of staan.
        if (tickCount % 600 == 300 && volgt == null && getRandom().nextInt(3) == 0) {
            Emote[] idle = gedrag == NpcDef.Gedrag.ZITTEN
                    ? new Emote[] {Emote.GAPEN, Emote.ZINGEN, Emote.SMAKKEN}
                    : new Emote[] {Emote.VAHOEG, Emote.ZINGEN, Emote.DANSEN, Emote.GAPEN, Emote.HARTJES};
            emotes.start(idle[getRandom().nextInt(idle.length)], false, GuhEmotes.Source.SELF);
        }
    }

    /** Zit hij onder de kaart, dan gaat hij naar zijn speler of zijn thuis; zonder thuis verdwijnt hij. */
    void uitDeGrond(ServerLevel sl) {
        if (NpcVloer.onderDeKaart(this)) {
            ServerPlayer p = volgt == null ? null : sl.getServer().getPlayerList().getPlayer(volgt);
            // The followed player only counts if he is in this same level.
            if (p != null && p.level() == sl) {
                snapTo(p.getX(), p.getY(), p.getZ());
            } else if (thuis != null) {
                BlockPos s = Npcs.staanPlek(sl, thuis);
                snapTo(s.getX() + 0.5, s.getY(), s.getZ() + 0.5);
            } else {
                // No player here and no thuis: nowhere to put him, so he is removed.
                discard();
                return;
            }
            getNavigation().stop();
            resetFallDistance();
            return;
        }
        if (NpcVloer.bevrijd(this)) getNavigation().stop();
    }

    /** Volgt zijn speler; te ver weg wordt hij naast de speler gezet. */
    private final class VolgGoal extends Goal {
        VolgGoal() { setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }

        @Nullable
        private ServerPlayer speler() {
            if (volgt == null || !(level() instanceof ServerLevel sl)) return null;
            return sl.getServer().getPlayerList().getPlayer(volgt) instanceof ServerPlayer p
                    && p.level() == level() ? p : null;
        }

        @Override
        public boolean canUse() { return speler() != null; }

        @Override
        public void tick() {
            ServerPlayer p = speler();
            if (p == null) return;
            getLookControl().setLookAt(p);
            double d = distanceTo(p);
            // More than 24 blocks away he is placed next to the player. Between 3.2 and 24 he
            // walks there at speed 1.15. Within 3.2 he stops.
            if (d > 24.0) {
                // Verder dan 24 blokken: op een vrije plek vlak bij de speler zetten.
                Vec3 v = NpcVloer.vrijBij((ServerLevel) level(), p.position(), p.position().add(
                        (getRandom().nextDouble() - 0.5) * 2.0, 0, (getRandom().nextDouble() - 0.5) * 2.0));
                // The target is the player's position plus a random offset of up to 1 block on x
                // and z.
                snapTo(v.x, v.y, v.z);
                getNavigation().stop();
            } else if (d > 3.2) {
                getNavigation().moveTo(p, 1.15);
            } else {
                getNavigation().stop();
            }
        }
    }

    /** Loopt terug naar zijn plek, of slentert er bij SLENTER willekeurig omheen. */
    private final class SlenterGoal extends Goal {
        private int pauze = 40;

        SlenterGoal() { setFlags(EnumSet.of(Goal.Flag.MOVE)); }

        @Override
        public boolean canUse() {
            if (thuis == null || volgt != null || isInSittingPose() || STIL.test(RijkGuh.this)) return false;
            // Counts down on every canUse call. The first move comes after 40 calls, after that
            // every 120 to 319.
            if (--pauze > 0) return false;
            pauze = 120 + getRandom().nextInt(200);
            // While resting, the rest spot takes the place of thuis for the distance check.
            BlockPos h = rust() ? rustPlek : thuis;
            // Niet-slenteraars bewegen alleen als ze meer dan 2 blokken van hun plek staan.
            return gedrag == NpcDef.Gedrag.SLENTER
                    || distanceToSqr(h.getX() + 0.5, getY(), h.getZ() + 0.5) > 2.0 * 2.0;
        }

        @Override
        public void start() {
            BlockPos doel = rust() ? rustPlek : thuis;
            if (gedrag == NpcDef.Gedrag.SLENTER) {
                // SLENTER picks a point within ±4 blocks of thuis (nextInt(9) - 4 gives -4 to 4),
                // even while resting.
                doel = thuis.offset(getRandom().nextInt(9) - 4, 0, getRandom().nextInt(9) - 4);
            }
            getNavigation().moveTo(doel.getX() + 0.5, doel.getY(), doel.getZ() + 0.5, 0.6);
        }

        @Override
        public boolean canContinueToUse() {
            // Stops when the path is done or when he starts following a player.
            return !getNavigation().isDone() && volgt == null;
        }
    }
}
