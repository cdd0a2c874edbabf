package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.vfx.Aanval;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * Een kerker-baas van de Vadsrijk-grotten. Aanvallen, thema, element en animaties komen uit de
 * grot-definitie ({@link GrotBazen}); de vechtkamer komt uit z'n kerker ({@link Kerkers}).
 */
public class GrotBaas extends VadsrijkBaas implements GeoEntity {

    /** De triggerbare animaties van de GeckoLib-controller "actie". */
    static final String[] ANIMS = {"aanval", "spreuk", "spuug", "klap", "hef", "uithaal", "schelp", "speciaal"};

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Vast aantal spelers voor de schaling — 0 = schalen met het opgegeven aantal. */
    int vasteSpelers = 0;
    private long volgendeAanval = -1;
    /** Id naar gametick dat 'm klaar is — per techniek z'n eigen wachttijd. */
    private final java.util.Map<String, Long> klaarOp = new java.util.HashMap<>();
    private int leegT, terugT;
    private boolean ingesteldNiveau;
    /** Stevigheidsfactor van de grotten in zone 2 en 3. */
    public static final double LEVEN_Z23 = 2.0;

    public GrotBaas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** De grot-definitie van dit baastype. */
    @Nullable public GrotBazen.Def def() {
        return GrotBazen.van(getType());
    }

    /** Id van z'n grot — voor de kerker-lookup en logica per grot. */
    public String grot() {
        GrotBazen.Def d = def();
        return d == null ? "zwamgrot" : d.grot();
    }

    /** Z'n kerker, opgezocht via de grot-id. */
    @Nullable KerkerData.Kerker kerker() {
        return Kerkers.van(grot());
    }

    /** Zone van z'n grot — bepaalt de stevigheidsfactor eronder. */
    @Override public int baasZone() {
        KerkerData.Kerker k = kerker();
        return k == null ? 0 : k.zone();
    }

    /** Z'n vechtkamer: de baaskamer van z'n kerker ({@link KerkerData.Kerker#baas()}). */
    @Nullable KerkerData.Kamer kamer() {
        KerkerData.Kerker k = kerker();
        return k == null ? null : k.baas();
    }

    /** Vaste stevigheidsfactor van z'n grot: zone 2 en 3 2×, anders 1×. */
    private double grotLeven() {
        int z = baasZone();
        return (z == 2 || z == 3) ? 2.0 : 1.0;
    }

    /** Baas-leven: de gewone factor van het niveau, vermenigvuldigd met de grot-stevigheid. */
    @Override
    protected double levenFactor(int level) {
        // The same grotLeven factor is divided out again in maxVadsZonderZone. In zone 2 or 3,
        // life doubles here and halves there.
        return super.levenFactor(level) * grotLeven();
    }
    /** Zonder zone-factor: de grot-stevigheid gaat er weer af. */
    @Override
    public double maxVadsZonderZone() {
        return super.maxVadsZonderZone() / grotLeven();
    }

    /** Baas-vads: basis 40 met 30% per niveau, maal 14. */
    @Override
    protected double basisVads(int level) {
        // Level 1 gives 40 × 14 = 560; level 2 gives 40 × 1.3 × 14 = 728.
        return 40.0 * (1.0 + 0.3 * (level - 1)) * 14.0;
    }

    /** Aanvalskracht: basis 9 met 22% per niveau, maal 1.4. */
    @Override
    protected double basisSchade(int level) {
        // Level 1 gives 9 × 1.4 = 12.6; level 11 gives 9 × 3.0 × 1.4 = 37.8.
        return 9.0 * (1.0 + 0.22 * (level - 1)) * 1.4;
    }

    /** XP voor een grot-baas-kill: de beloning van z'n niveau maal {@link #xpFactor}, minstens 150. */
    @Override
    public int xp() {
        // The level is clamped to 1..99 before the reward lookup.
        int l = Math.max(1, Math.min(99, mobLevel())); // mob_level = z'n grot-tier
        KerkerData.Kerker k = kerker();
        return (int) Math.max(150, Math.round(Levels.beloningXp(l) * xpFactor(k == null ? 1 : k.zone())));
    }

    /** XP-weegfactor per zone: 0.75 in zone 2, 0.86 in zone 3 en 4, anders 0.5. */
    public static double xpFactor(int zone) {
        // Example: zone 3 gives 0.86, while zone 0 and zone 6 both give 0.5.
        return zone <= 1 || zone >= 5 ? 0.5 : (zone == 2 ? 0.75 : 0.86);
    }

    /** XP-factor voor herhaalde kills per zone: 0.60 in zone 2 en 3, 0.55 in zone 4, 0.45 in
     *  zone 5, anders 0.50. */
    public static double herhaalFactor(int zone) {
        return switch (zone) {
            case 2, 3 -> 0.60;
            case 4    -> 0.55;
            case 5    -> 0.45;
            default   -> 0.50;
        };
    }

    @Override @Nullable public String lootTabel() { return null; }

    @Override public Element standaardElement() {
        GrotBazen.Def d = def();
        // Zonder grot-definitie valt het element terug op water.
        return d == null ? Element.WATER : d.element();
    }

    @Override protected double[] fases() { return new double[] { 0.5 }; }

    @Override public String titelKey() { return "vadsrijk.grotkerker.baas." + grot(); }

    /** Baas-muziek volgens het thema uit de grot-definitie; zonder definitie of bij een onbekend
     *  thema klinkt de algemene baas-track. */
    @Override @Nullable public Identifier muziek() {
        GrotBazen.Def d = def();
        String t = d == null ? "algemeen" : d.thema();
        if (!GeluidPlan.BAAS_THEMAS.contains(t)) t = "algemeen"; // onbekend thema → algemene baas-track
        return Guhs.id(GeluidPlan.baasId(t));
    }

    /** Losmaak-straal: de kamerstraal plus 8 blokken, zonder kamer 18. */
    @Override public int losseStraal() {
        KerkerData.Kamer k = kamer();
        // Example: a room with r = 10 gives 18, the same value as the fallback.
        return k == null ? 18 : k.r() + 8;
    }

    @Override public net.minecraft.world.phys.Vec3 gevechtsMidden() {
        KerkerData.Kamer k = kamer();
        return k == null ? super.gevechtsMidden() : net.minecraft.world.phys.Vec3.atBottomCenterOf(k.pos());
    }

    /** Straal = straal van z'n vechtkamer. */
    @Override
    public double gevechtsStraal() {
        KerkerData.Kamer k = kamer();
        return k == null ? super.gevechtsStraal() : k.r();
    }

    /** Wie binnen z'n kamer staat (met 3 blokken speling) vecht mee. Zonder kamerdata valt 't
     *  terug op de generieke straal. */
    @Override
    public boolean inGevecht(net.minecraft.world.entity.player.Player p) {
        KerkerData.Kamer k = kamer();
        if (k == null) return super.inGevecht(p);
        // Spectators never count, and the room check allows 3 blocks of margin.
        return !p.isSpectator() && k.binnen(p.getX(), p.getY(), p.getZ(), 3);
    }

    /** De kist landt in het midden van z'n vechtkamer. */
    @Override
    protected net.minecraft.world.phys.Vec3 kistMidden() { return gevechtsMidden(); }

    /** Schaalt naar het vaste aantal spelers als dat gezet is. */
    @Override
    public void schaal(int spelers) {
        // A vasteSpelers above 0 replaces the given player count.
        super.schaal(vasteSpelers > 0 ? vasteSpelers : spelers);
    }

    /** Elke 10 ticks: terugspringen als 'ie te ver uit z'n kamer staat, herstellen zonder vechters,
     *  en de volgende techniek kiezen. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel sl) || geplofd()) return;
        // The name is set once per entity instance, and only when no custom name exists yet.
        if (!ingesteldNiveau) {
            ingesteldNiveau = true;
            if (getCustomName() == null) setCustomName(Component.translatable(titelKey()));
        }
        // The check runs once every 10 ticks, so terugT and leegT grow by 10 per pass and count
        // game ticks. The 40-tick limit is four passes in a row outside the room, and the 600-tick
        // limit is sixty passes without fighters.
        if (tickCount % 10 != 0) return;
        List<ServerPlayer> vechters = vechters();
        long nu = sl.getGameTime();
        Vec3 m = gevechtsMidden();
        // Distance is compared squared against (straal + 2)², which avoids a square root. With
        // straal 12, anything beyond 196 squared blocks counts as outside.
        double dx = getX() - m.x, dz = getZ() - m.z;
        // Buiten z'n kamer (en niet al in een sprong): na 40 ticks terugspringen naar het midden.
        terugT = dx * dx + dz * dz > Math.pow(gevechtsStraal() + 2, 2) && !inSprong() ? terugT + 10 : 0;
        if (terugT >= 40) {
            terugT = 0;
            springNaar(m, 20, 5.0);
        }
        // 600 ticks zonder vechters: volledig herstellen en de bijdragen wissen.
        leegT = vechters.isEmpty() ? leegT + 10 : 0;
        // Healing happens only when not already full, and only then is the counter reset.
        if (leegT >= 600 && vads() < maxVads()) {
            leegT = 0;
            BaasVfx.stop(this, sl);
            heal(maxVads());
            bijdragen.wis();
            Vfx.deeltjes(sl, Deeltje.PLUIS, position().add(0, getBbHeight() * 0.5, 0),
                    30, 0xFFC0E0, getBbWidth() * 0.6, 0.1);
        }
        // No technique starts without fighters, during the intro, or while an effect is still
        // running.
        if (vechters.isEmpty() || inIntro() || BaasVfx.loopt(this)) return;
        // A negative value marks that no attack has been planned yet. The first one comes 80 ticks
        // after fighters are first seen.
        if (volgendeAanval < 0) volgendeAanval = nu + 80;
        if (nu < volgendeAanval) return;
        GrotBazen.Def d = def();
        if (d == null) return;
        List<Aanval> klaar = new ArrayList<>();
        for (Aanval a : d.aanvallen())
            if (fase() >= minFase(a) && nu >= klaarOp.getOrDefault(a.id(), 0L)) klaar.add(a);
        if (klaar.isEmpty()) {
            // If nothing is ready, the next check comes 40 ticks later instead of on every pass.
            volgendeAanval = nu + 40;
            return;
        }
        // De laatste klare techniek gaat voor als die pas vanaf fase 2 mag; anders een willekeurige.
        Aanval a = klaar.get(klaar.size() - 1);
        if (minFase(a) < 2) a = klaar.get(getRandom().nextInt(klaar.size()));
        int duur = BaasVfx.start(this, sl, a);
        klaarOp.put(a.id(), nu + wacht(a));
        // The next choice waits for the effect's duration plus 60–119 ticks.
        volgendeAanval = nu + duur + 60 + getRandom().nextInt(60);
    }

    private static final Field MIN_FASE = veld("minFase");

    /** null als 't veld niet te lezen is — dan valt minFase/wacht terug op het standaard. */
    @Nullable private static Field veld(String naam) {
        try {
            Field f = Aanval.class.getDeclaredField(naam);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Aanval-velden worden via reflectie gelezen. */
    static int minFase(Aanval a) {
        // Without a readable field the fallback is phase 1, meaning usable from the start. wacht
        // falls back to 400 ticks.
        try { return MIN_FASE == null ? 1 : MIN_FASE.getInt(a); }
        catch (ReflectiveOperationException e) { return 1; }
    }

    private static final Field WACHT = veld("wacht");

    static int wacht(Aanval a) {
        try { return WACHT == null ? 400 : WACHT.getInt(a); }
        catch (ReflectiveOperationException e) { return 400; }
    }

    /** Heelt de baas een fractie van z'n maximum, met deeltjes, een zuil en een melding aan
     *  spelers binnen 40 blokken. */
    static void heel(VadsrijkBaas b, ServerLevel sl, double fractie) {
        b.heal(b.maxVads() * fractie);
        Vfx.deeltjes(sl, Deeltje.PLUIS, b.position().add(0, b.getBbHeight() * 0.5, 0),
                30, 0x8AF0A0, b.getBbWidth() * 0.6, 0.12);
        Vfx.zuil(sl, b.position(), b.getBbHeight() + 4, 0x8AF0A0, 30);
        for (ServerPlayer p : sl.players()) {
            // 40 × 40 = 1600 is the squared distance for 40 blocks.
            if (p.distanceToSqr(b) > 40 * 40) continue;
            p.sendOverlayMessage(Component.translatable("vadsrijk.vfx.geheeld",
                    Component.translatable(b.titelKey())).withStyle(ChatFormatting.RED));
        }
    }

    /** In fase 2 roept 'ie hulp op ({@link GrotKerker#hulp}). */
    @Override
    protected void opFase(int fase) {
        if (fase == 2 && level() instanceof ServerLevel sl) GrotKerker.hulp(sl, this);
    }

    /** Per aanval de techniek-animatie uit de grot-definitie triggeren ({@link #ANIMS}). */
    @Override
    public void aanval(net.minecraft.world.entity.LivingEntity doel) {
        GrotBazen.Def d = def();
        if (d != null) triggerAnim("actie", d.aanval());
        super.aanval(doel);
    }

    /** Kist-inhoud uit de kerker-loot ({@link KerkerLoot#kist}). */
    @Override
    protected nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Resultaat kistInhoud(net.minecraft.server.level.ServerPlayer p, boolean eersteKill) {
        return KerkerLoot.kist(this, p);
    }

    /** Legt vóór de gewone beloning vast wie een kist verdient, en meldt daarna de overwinning
     *  aan {@link GrotKerker#baasVerslagen}. */
    @Override
    protected void beloon(ServerLevel sl, java.util.Set<net.minecraft.server.level.ServerPlayer> helpers) {
        // Alleen wie volgens de bijdragen een kist verdient.
        java.util.Set<java.util.UUID> kist = new java.util.HashSet<>();
        // The kist set is built before super.beloon runs, so it reflects the contributions as they
        // stood before the reward step.
        for (java.util.UUID id : bijdragen.spelers()) if (bijdragen.verdientKist(id)) kist.add(id);
        super.beloon(sl, helpers);
        GrotKerker.baasVerslagen(sl, this, helpers, kist);
    }

    @Override protected String killSleutel() { return "grotbaas:" + grot(); }

    /** Herhaalde kills vanaf zone 2 leveren minder XP op ({@link #herhaalFactor}); de eerste kill
     *  geeft de volle {@link #xp()}. */
    @Override
    public long baasXp(boolean eerste) {
        KerkerData.Kerker k = kerker();
        // Full xp() is given for a first kill, without a kerker, or below zone 2. Otherwise the
        // herhaalFactor applies, with a floor of 1 instead of 150.
        if (eerste || k == null || k.zone() < 2) return xp();
        int l = Math.max(1, Math.min(99, mobLevel()));
        return Math.max(1, Math.round(Levels.beloningXp(l) * herhaalFactor(k.zone())));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("beweeg", 4, state -> {
            GrotBaas b = (GrotBaas) state.animatable();
            nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotBazen.Def d = b.def();
            if (b.geplofd()) return state.setAndContinue(RawAnimation.begin().thenLoop("blij"));
            return state.setAndContinue(RawAnimation.begin().thenLoop(
                    state.isMoving() && d != null ? d.loop() : "idle"));
        }));

        // This controller returns STOP on its own and only plays what is triggered.
        AnimationController<GrotBaas> actie = new AnimationController<>("actie", 2, state -> PlayState.STOP);
        // Every name in ANIMS is registered as a trigger, so d.aanval() must be one of these to
        // play.
        for (String a : ANIMS) actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        controllers.add(actie);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
