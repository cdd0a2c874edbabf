/*
 * Implements an NPC whose identity is a Kind, synced to clients as its lowercase id. What it does
 * on a click or a tick comes from the NpcRole that Features gives for that kind, and decoration
 * copies skip the tick work. Animations run in three GeckoLib layers: movement, actions that speel
 * starts and speelt ends when their time is up, and cutscene animations read from Cutscenes with a
 * one-shot restart signal. Trading follows the Merchant contract with offers built once per
 * customer from the role and dropped when the customer leaves. The kind, a free role data tag and
 * the travel name are saved with the entity.
 */
package nl.qualero.guhs.entity;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.Features;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.taal.Tekst;

/**
 * Een guh-NPC. Zijn {@link Kind} bepaalt wie hij is; wat hij doet als een speler hem aanklikt komt
 * van de rol die de feature van dat kind levert ({@link Features#role}). Een NPC kan losse
 * animaties spelen (zie {@link #speel}), en handelen als zijn rol een aanbod heeft.
 */
public class GuhNpcEntity extends PathfinderMob implements GeoEntity, Merchant {

    /** Wie de NPC is. De volgorde telt: de cast-tabellen vormen elk één aaneengesloten blok. */
    public enum Kind {
        /**
         * Only the id string is synced and saved, so renaming a constant makes saved NPCs of that
         * kind unreadable as that kind; the first constant is the fallback for unknown ids.
         */
        SHOWGUH,
        RACEGUH,
        MEPGUH,
        DJGUH,
        GOLFGUH,
        SMULGUH,
        VISGUH,
        MIJNGUH,
        BIBLIOTHECARIS,
        ZEEMEERGUH,
        BOSWACHTERGUH,
        KNABBELPLUKKER,
        GRILLGUH,
        BURGEMEESTERGUH,
        COCOTJE,
        BAKKERGUH,
        JUF_KNUFFEL,
        THEEGUH,
        KAPPERGUH,
        BOERINNEGUH,
        STERRENKIJKERGUH,
        BALLONGUH,
        OPA_GUH,
        BADMEESTERGUH,
        SJOELGUH,
        DOOLHOFGUH,
        KATAPULTGUH,
        SPELLEIDERGUH,
        SCHAATSMEESTERGUH,
        STEMPELGUH,
        CIRCUITGUH,
        BRANDWEERGUH,
        POLITIEGUH,
        APOTHEKERGUH,
        BOUWVAKKERGUH,
        BEVERBEEK_RANGER,
        SNOES,
        SNOES_BLIJ,
        ZANDGUH,
        WEKKERGUH,
        ROMMELGUH,
        DROOM_OMAGUH,
        KUSSENGEVECHT_GUH,
        TIMMERGUH,
        GURU_PATHIK_GUH,
        PAKGUH_ECHO,
        BUMI_GUH_ECHO,
        PIANDAO_GUH_ECHO,
        JEONG_JEONG_GUH_ECHO,
        OOM_MIROH_ECHO,
        LOTUS_STICHTER_ECHO,
        LOTUS_LID_ECHO,
        THEEGEEST_GUH,
        BESTELGUH,
        KURUK_GUH,
        YANGCHEN_GUH,
        SZETO_GUH,
        KNABBELKLOON,
        GUHDALF,
        GUHRRIT_VAKANTIE,
        MAKELAAR_GUHRRIT,
        KNABBELHAMER,
        MORRIS_MIKA,
        PIM_MIKA,
        SHERLOCK_GUH,
        DOKTER_VADSON,
        OEHOE,
        STALKNECHTGUH,
        SCHATGRAAFGUH,
        GLIMWORMGUH,
        LAMPJESGUH,
        SNUFFELHULPJE,
        KUSSENBAAS_GUH,
        WIEISHET_GUH,
        OPEENRIJ_GUH,
        REISGUH,
        KERMIS_GUH,
        WISSELGUH,
        KEGELGUH,
        MIJNWERKERGUH,
        OMAGUH,
        HANAMI_BLOESEMGUH,
        BOTENHUISJE_VISSERGUH,
        KRAAMGUH,
        ARCHEOLOOGGUH,
        PEPERTELERGUH,
        KAMPBAASGUH,
        WACHTERGUH,
        KNUFFELMAKERGUH,
        STERRENWACHT_RUINE_STERRENKIJKER,
        GUHKINDJE,
        PARKWACHTERGUH,
        KOOIVERZORGERGUH,
        MOKMIKA,
        PIPPGUH,
        MERRIE,
        GIMGUH,
        ARAGUH,
        LEGUHLAS,
        BOROMIKA,
        SAFARI_CHAUFFEUR,
        SAFARI_VERKOPER,
        SAFARI_AUSSIE_HANGMAT,
        SAFARI_AUSSIE_POST,
        SAFARI_AUSSIE_KAMP,
        SAFARI_VERTELLER,
        SAFARI_HOOFDRANGER,
        SAFARI_FOTOGRAAF,
        SAFARI_VERZORGER,
        SAFARI_LODGEBEHEERDER,
        SAFARI_IJSVERKOPER,
        SAFARI_KRIEBELHUIS_BALIE,
        SAFARI_KRIEBELHUIS_WINKEL,
        SAFARI_EXPERT_KRIEBELHUIS,
        SNACKBARGUH,
        UITVINDERGUH,
        BUBBELBADGUH,
        AANG_GUH,
        KATARA_GUH,
        SOKKA_GUH,
        TOPH_GUH,
        ZUKA,
        ZUKA_PRINS,
        ZUKA_VUURHEER,
        ZUKA_BALLING,
        ZUKA_BLAUWE_GEEST,
        ZUKA_TEAM,
        OOM_MIROH,
        OOM_MIROH_GEVANGENE,
        OOM_MIROH_LOTUS,
        SUKI_GUH,
        SUKI_GUH_GEVANGENE,
        YUE_GUH,
        YUE_GUH_MAAN,
        VEERGUH,
        SCHEEPSBOUWERGUH,
        KROEGBAASGUH,
        KAPITEINGUH,
        RINGENRACEGUH,
        GUHATSO,
        PAKGUH,
        BUMI_GUH,
        AARDEKONING_GUH,
        ARNOOK_GUH,
        PIANDAO_GUH,
        WERKTUIGGUH,
        ROKU_GUH,
        ROKU_GUH_BEELD,
        KYOSHI_GUH,
        KYOSHI_GUH_BEELD,
        JOO_DEE_GUH,
        KOOLMAN,
        LOKETGUH,
        KEI_GUH,
        AARDROMMEL_OMROEPER,
        FANGUH,
        LUCHTNON_GUH,
        POSTGUH,
        PROFESSOR_ZEI_GUH,
        KYOSHI_DORPSOUDSTE,
        KYOSHI_KRIJGSTERGUH,
        WATERSTAM_GUH,
        WATERSTAM_WACHTER,
        BA_SING_GUH_BURGER,
        OMASHGUH_BURGER,
        KYOSHI_DORPSGUH,
        GEVANGENE_GUH,
        ZONNEKRIJGER_GUH,
        VUURWIJZE_MIKA,
        VUURWIJZE_SHYU,
        VUURNATIE_BURGER_MIKA,
        VUURNATIE_JUF,
        VUURNATIE_LEERLING,
        TONEELSPELER_GUH,
        TONEELSPELER_GUH_KATARA,
        TONEELSPELER_GUH_SOKKA,
        TONEELSPELER_GUH_TOPH,
        TONEELSPELER_GUH_ZUKA,
        VUURHEER_MIKAI,
        VUURHEER_MIKAI_KOMEET,
        VUURHEER_MIKAI_VADSIG,
        AZULA_MIKA,
        TY_LEE_MIKA,
        ZHAO_MIKA,
        LONG_FENG_MIKA,
        DAI_LI_MIKA,
        VUURNATIE_MIKA,
        GEVANGENIS_DIRECTEUR_MIKA,
        MIKA_KOK,
        VESTINGKAPITEIN_MIKA,
        KROEG_BARMAN_MIKA,
        KROEG_UITSMIJTER_MIKA,
        STOERE_MIKA,
        STOERE_MIKA_2,
        SLAPENDE_MIKA,
        SAFARI_EXPERT_SAVANNE,
        SAFARI_EXPERT_DELTA,
        SAFARI_EXPERT_REGENWOUD,
        SAFARI_EXPERT_BAMBOE,
        SAFARI_EXPERT_IJSKUST,
        SAFARI_EXPERT_OERTIJD,
        SAFARI_EXPERT_EUROPA,
        SAFARI_EXPERT_AUSTRALIE;

        /** De grootte van dit kind tegenover een gewone NPC (1). */
        public final float scale = 1.0F;

        /** Het id: de naam in kleine letters, zo ook in de opslag ("Kind"). */
        public String id() {
            // Root locale so the lowercase form does not depend on the system language; for
            // example, JUF_KNUFFEL gives juf_knuffel.
            return name().toLowerCase(Locale.ROOT);
        }

        /** Het kind met dit id, of null. */
        @Nullable
        public static Kind byId(String id) {
            // Scans all constants in order; an unknown or empty id gives null.
            for (Kind k : values()) {
                if (k.id().equals(id)) return k;
            }
            return null;
        }
    }

    /**
     * Per kind de duur (in ticks) van zijn animaties: -1 als het kind een animatie niet heeft,
     * 0 voor een houding die blijft tot de volgende. Gevuld door de features van die kinds.
     */
    public static final Map<Kind, ToIntFunction<String>> ANIMATIE_DUUR = new EnumMap<>(Kind.class);

    /**
     * The kind as its id string, which setKind also puts into the translation key for the name.
     */
    private static final EntityDataAccessor<String> DATA_KIND =
            SynchedEntityData.defineId(GuhNpcEntity.class, EntityDataSerializers.STRING);
    /**
     * Name of the action animation, or "" for none; synced so the client controllers can play it.
     */
    private static final EntityDataAccessor<String> DATA_SPEELT =
            SynchedEntityData.defineId(GuhNpcEntity.class, EntityDataSerializers.STRING);

    /** Vrije opslag voor de rol van deze NPC; wordt mee opgeslagen. */
    public CompoundTag roleData = new CompoundTag();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Tot welke tick de eenmalige animatie speelt; 0 = een houding die blijft. */
    private long speeltTot;
    /** De naam die de reisguh op zijn bordje draagt. */
    private Component reisName = Component.empty();
    /**
     * The player trading right now, or null.
     */
    @Nullable
    private Player handelaar;
    /**
     * Offers cached for the current customer; null means getOffers must build them again.
     */
    @Nullable
    private MerchantOffers aanbod;

    /* Cutscene-stand: welke scene-animatie nu speelt en hoeveel ticks erin. */
    private String sceneGezien = "";
    /**
     * Ticks into the scene at the last check; a smaller number next time means the same scene
     * started over.
     */
    private int sceneTicks;
    /**
     * One-shot flag that sceneAnimatie sets and sceneBegonnen clears.
     */
    private boolean sceneOpnieuw;

    public GuhNpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * 20 health and speed 0.25 on top of the plain mob attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new NPC is the first kind until setKind or loading changes it.
        builder.define(DATA_KIND, Kind.values()[0].id());
        builder.define(DATA_SPEELT, "");
    }

    @Override
    protected void registerGoals() {
        // No movement goals: it floats, looks at players within 8 blocks and looks around, but
        // never strolls by itself.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    public Kind getKind() {
        // An id that no constant has falls back to the first kind.
        Kind k = Kind.byId(entityData.get(DATA_KIND));
        return k != null ? k : Kind.values()[0];
    }

    /** Zet het kind; de naam wordt de vertaalsleutel van dat kind. */
    public void setKind(Kind kind) {
        entityData.set(DATA_KIND, kind.id());
        // Replaces any custom name with the translation key of this kind.
        setCustomName(Component.translatable("entity.guhs.guh_npc." + kind.id()));
    }

    /** De rol van dit kind, of null als niemand er een levert. */
    @Nullable
    public NpcRole role() {
        // Looked up on every call, so it always follows the current kind.
        return Features.role(getKind());
    }

    /** Alleen versiering (een kopie voor de erfenis-vormen of Sherlock): geen eigen rol-werk. */
    public boolean alleenDecor() {
        // Either tag is enough; tick then skips the role's work for this NPC.
        return entityTags().contains("guhs_erfenis_deco") || entityTags().contains("guhs_sherlock");
    }

    public Component getReisName() {
        return reisName;
    }

    public void setReisName(Component naam) {
        this.reisName = naam;
    }

    // ---- animaties ----

    /** De duur van een animatie van dit kind: -1 als hij die niet heeft. */
    public int duur(String naam) {
        // A kind without a table has no animations at all, so every name gives -1.
        ToIntFunction<String> tabel = ANIMATIE_DUUR.get(getKind());
        return tabel == null ? -1 : tabel.applyAsInt(naam);
    }

    /**
     * Speelt een animatie: met een duur een keer, met duur 0 als houding tot de volgende.
     * Een naam die het kind niet heeft doet niets; "" stopt wat er speelt.
     */
    public void speel(String naam) {
        // An empty name clears both the synced name and the end tick.
        if (naam.isEmpty()) {
            entityData.set(DATA_SPEELT, "");
            speeltTot = 0;
            return;
        }
        int duur = duur(naam);
        // A name that the table does not know leaves whatever is playing untouched.
        if (duur < 0) return;
        entityData.set(DATA_SPEELT, naam);
        // For example, a duration of 40 at game time 1000 gives an end of 1040; a duration of 0
        // keeps 0, a pose with no end.
        speeltTot = duur == 0 ? 0 : level().getGameTime() + duur;
    }

    /** De animatie die nu speelt, of "". */
    public String speelt() {
        String naam = entityData.get(DATA_SPEELT);
        // The animation ends here, when read: once the game time reaches the end tick, the synced
        // name is cleared. speeltTot is a plain field, so this only happens on the side where
        // speel set it.
        if (!naam.isEmpty() && speeltTot > 0 && level().getGameTime() >= speeltTot) {
            entityData.set(DATA_SPEELT, "");
            speeltTot = 0;
            return "";
        }
        return naam;
    }

    /**
     * De scene-animatie die nu op deze NPC speelt (uit {@link Cutscenes}). Houdt ook bij of er een
     * nieuwe scene begon ({@link #sceneBegonnen}).
     */
    public String sceneAnimatie() {
        // Tijdens een pauze blijft de laatst geziene scene staan.
        if (Cutscenes.gepauzeerd()) return sceneGezien;
        String scene = Cutscenes.animatie(this);
        int ticks = Cutscenes.animatieTicks(this);
        // Een andere scene, of dezelfde opnieuw begonnen: de scene-laag moet herstarten.
        if (!scene.equals(sceneGezien) || (!scene.isEmpty() && ticks < sceneTicks)) {
            // For example, ticks 30 and then 5 under the same name count as a restart; an empty
            // scene never raises the flag.
            sceneGezien = scene;
            sceneOpnieuw = !scene.isEmpty();
        }
        // Updated on every call outside a pause, so the next call can spot a restart.
        sceneTicks = ticks;
        return scene;
    }

    /** Moet de scene-laag herstarten? Geeft het signaal een keer terug en wist het dan. */
    public boolean sceneBegonnen() {
        // Read and clear, so only the first caller after a start sees true.
        boolean b = sceneOpnieuw;
        sceneOpnieuw = false;
        return b;
    }

    // ---- spel ----

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            // Called for its side effect: an animation whose time is up is cleared even when
            // nothing else reads it.
            speelt();
            NpcRole rol = role();
            // A decoration NPC only stands there: its role does nothing for it.
            if (rol != null && !alleenDecor()) rol.tick(this);
        }
    }

    /** Een klik: de NPC stopt, kijkt de speler aan, zegt iets en geeft de klik aan zijn rol. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand, so one click is not handled twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!level().isClientSide() && player instanceof ServerPlayer sp) {
            // On the server it stops walking, faces the player, starts the talk animation (a no-op
            // if the kind has none) and hands the click to the role; the client only returns
            // SUCCESS.
            getNavigation().stop();
            getLookControl().setLookAt(sp);
            speel("praat");
            NpcRole rol = role();
            if (rol != null) rol.talk(this, sp);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns because of distance.
        return false;
    }

    /** Een NPC is lief en veilig: hij raakt niet gewond en laat zich niet wegduwen. */
    @Override
    public boolean hurtServer(ServerLevel level,
                              net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Refuses every hit, so no damage is applied on the server.
        return false;
    }

    @Override
    public boolean isPushable() {
        // Other entities cannot push it.
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Null means no ambient sound.
        return null;
    }

    // ---- handel ----

    /** Opent het handelsscherm als de rol van deze NPC een aanbod heeft. */
    public void openShop(ServerPlayer speler) {
        // Nothing opens when there are no offers; the trader is set before the screen opens, and 1
        // is the level passed to the screen.
        MerchantOffers o = getOffers();
        if (o.isEmpty()) return;
        setTradingPlayer(speler);
        openTradingScreen(speler, getDisplayName(), 1);
    }

    @Override
    public MerchantOffers getOffers() {
        // Built lazily from the role's offers, or as an empty list when there is no role or the
        // role gives null; kept until setTradingPlayer(null).
        if (aanbod == null) {
            NpcRole rol = role();
            MerchantOffers o = rol == null ? null : rol.offers(this);
            aanbod = o != null ? o : new MerchantOffers();
        }
        return aanbod;
    }

    @Override
    public void setTradingPlayer(@Nullable Player p) {
        this.handelaar = p;
        // A new customer gets the role's offers fresh.
        if (p == null) aanbod = null;
    }

    @Nullable
    @Override
    public Player getTradingPlayer() {
        return handelaar;
    }

    @Override
    public void overrideOffers(MerchantOffers offers) {
        // Replaces the cached offers with the given list.
        this.aanbod = offers;
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        // Only counts the use; no XP follows, as getVillagerXp stays 0.
        offer.increaseUses();
    }

    @Override
    public void notifyTradeUpdated(ItemStack stack) {
    }

    @Override
    public int getVillagerXp() {
        // No trade XP, and overrideXp ignores any value it gets.
        return 0;
    }

    @Override
    public void overrideXp(int xp) {
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        // Played when a trade goes through.
        return SoundEvents.VILLAGER_YES;
    }

    @Override
    public boolean isClientSide() {
        return level().isClientSide();
    }

    @Override
    public boolean stillValid(Player p) {
        // 64 is 8 squared: the screen stays valid only while the NPC is alive and the player is
        // within 8 blocks.
        return isAlive() && p.distanceToSqr(this) < 64.0;
    }

    // ---- opslaan ----

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putString("Kind", getKind().id());
        // RoleData is always written, even when the tag is empty.
        out.store("RoleData", CompoundTag.CODEC, roleData);
        // Written only when the name has text; an empty name leaves no key.
        if (!reisName.getString().isEmpty()) {
            Tekst.put(out, "ReisName", reisName);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // An unknown or missing kind keeps the current one, and setKind is not used here because
        // it would replace the name with the translation key.
        Kind k = Kind.byId(in.getStringOr("Kind", ""));
        // Only the kind: the saved name (maybe an own one) was read already.
        if (k != null) entityData.set(DATA_KIND, k.id());
        // Missing RoleData gives a new empty tag, so roleData is never null after loading.
        roleData = in.read("RoleData", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        reisName = Tekst.get(in, "ReisName");
    }

    // ---- geckolib ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Base layer: loop while moving, idle while standing still.
        controllers.add(new AnimationController<GuhNpcEntity>("beweeg", 4, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop(state.isMoving() ? "loop" : "idle"))));
        // Action layer: a pose with end tick 0 loops, a timed animation plays once, and an empty
        // name stops the layer.
        controllers.add(new AnimationController<GuhNpcEntity>("actie", 2, state -> {
            String naam = speelt();
            if (naam.isEmpty()) return PlayState.STOP;
            return state.setAndContinue(speeltTot == 0
                    ? RawAnimation.begin().thenLoop(naam) : RawAnimation.begin().thenPlay(naam));
        }));
        // Scene layer: on a new or restarted scene the controller is reset, so thenPlay starts
        // from the beginning instead of carrying on from the old state.
        controllers.add(new AnimationController<GuhNpcEntity>("scene", 2, state -> {
            String naam = sceneAnimatie();
            if (naam.isEmpty()) return PlayState.STOP;
            if (sceneBegonnen()) state.controller().reset();
            return state.setAndContinue(RawAnimation.begin().thenPlay(naam));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
