package nl.qualero.guhs.feature.vadsrijk.zone6.raid;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasAnims;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;

/**
 * Gedeelde basis voor alle Zone 6-raidbazen: schaal naar de groepsgrootte
 * ({@link Z6Schaal}), alleen zichtbaar voor deelnemers ({@link #magIntro} /
 * {@link #zDoetMee}) en onderbreekbare aanvallen (giet).
 */
public abstract class Z6RaidBaas extends Z3Baas {

    // Gedeelde kleurcodes.
    public static final int STERGOUD = 0xFFD86A;
    public static final int STERWIT  = 0xE8F0FF;
    public static final int ZAND     = 0xF2B48C;
    public static final int SPIEGEL  = 0xBFEAFF;

    /** Basislevel van de raidbazen. */
    public static final int LEVEL = 66;

    /** N voor de schaal bij tests; 0 = de groepsgrootte van de echte raid. */
    public int testN = 0;

    protected Z6RaidBaas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Verdieping van de raid waar deze baas bij hoort. */
    public abstract int verdieping();

    /** Of dit een echte raidbaas is (met beloning en muziek). */
    public boolean echteBaas() { return true; }

    /** N waarvoor de schaal op dit moment staat. */
    public int n() { return testN > 0 ? Z6Schaal.n(testN) : Z6Raid.n(); }

    /** Aantal mechs bij die N. */
    public int m() { return Z6Schaal.mech(n()); }

    @Override public String titelKey() { return "vadsrijk.z6raid." + baasId(); }

    private int geschaaldN = -1;

    /** HP en klap groeien met 2% per level boven {@link #LEVEL}; de klap schaalt ook met N. */
    @Override protected double hp(int level) {
        // Each level above LEVEL adds 2% of the base, e.g. level 71 gives basisHp() × 1.10. Below
        // LEVEL the factor shrinks, and it reaches zero at level 16.
        return basisHp() * (1.0 + 0.02 * (level - LEVEL));
    }

    @Override protected double klap(int level) {
        // Same level curve as hp, times the damage factor for the current N. n() is read on every
        // call, so damage follows group changes without going through schaal.
        return basisKlap() * (1.0 + 0.02 * (level - LEVEL)) * Z6Schaal.schadeFactor(n());
    }

    protected abstract double basisHp();
    protected abstract double basisKlap();

    /**
     * XP: 25% van de levelbeloning, voor de eindbaas Ringeling 50%.
     * Geen XP als dit geen echte baas is.
     */
    @Override public int xp() {
        if (!echteBaas()) return 0;
        // Clamp to 1–99 before the reward lookup.
        int level = Math.max(1, Math.min(99, mobLevel()));
        // Rounded, then floored at 1, so a real boss always gives at least 1 XP.
        return (int) Math.max(1L, Math.round(Levels.beloningXp(level) * (raidEindbaas() ? 0.50 : 0.25)));
    }
    protected boolean raidEindbaas() { return baasId().equals("ringeling"); }

    @Override protected double herhaalDeel() { return raidEindbaas() ? 0.50 : 0.20; }
    @Override public Element standaardElement() { return Element.ROZE; }

    /** Een baas schaalt naar de live groepsgrootte van de raid, niet naar het meegegeven aantal. */
    @Override public void schaal(int _groepsgrootte) {
        int n = n();
        // Alleen opnieuw schalen als de groep echt veranderde, en niet meer na de plof.
        if (n == geschaaldN || geplofd()) return;
        geschaaldN = n;
        // The second argument is passed as true on every rescale.
        zetMaxVads(vadsOp(mobLevel()) * Z6Schaal.factor(n), true);
    }

    /**
     * Een raid-baas heeft geen losse straal: wie meedoet, bepaalt de raid.
     * Op test-N telt elke speler binnen de arena rond het midden.
     */
    @Override public int losseStraal() { return 0; }

    @Override public boolean zDoetMee(Player speler) {
        if (speler.isSpectator() || !speler.isAlive()) return false;
        if (testN > 0) {
            Vec3 mid = zMidden();
            double dx = speler.getX() - mid.x;
            double dz = speler.getZ() - mid.z;
            // Test-N participation: within 24 blocks horizontally of the middle (compared squared)
            // and under 10 blocks above or below it.
            return (dx * dx + dz * dz) <= 24 * 24 && Math.abs(speler.getY() - mid.y) < 10;
        }
        // Outside test-N, only server players registered for this floor take part.
        return speler instanceof ServerPlayer sp && Z6Raid.doetMee(sp, verdieping());
    }

    /** Alleen deelnemers zijn in gevecht met de baas. */
    @Override public boolean inGevecht(Player p) { return zDoetMee(p); }

    /** De intro is voor de groep, op test-N voor iedereen, en altijd voor creative-spelers. */
    @Override public boolean magIntro(ServerPlayer speler) {
        // Test-N lets every player see the intro, not only those who zDoetMee accepts.
        return testN > 0 || Z6Raid.inGroep(speler) || speler.isCreative();
    }

    /** Intro plus de tip voor deze baas. */
    @Override public void intro(ServerPlayer speler, boolean eerste) {
        super.intro(speler, eerste);
        Tips.toon(speler, "vadsrijk.z6raid.tip." + baasId());
    }

    /** Enrage na 480 s (8 min). */
    @Override protected int enrageTicks() { return 20 * 480; }

    /** Rest seconden voor de enrage-countdown, afgeleid van {@code enrageTijd()}. */
    public int enrageSeconden() { return enrageTijd() / 20; }

    @Override public int baasZone() { return 6; }

    /** Baas-specifieke HUD-regels als {label,waarde}-paren. Standaard geen. */
    public List<Object[]> hudExtra() { return List.of(); }

    /** Enrage-melding aan iedereen. */
    @Override protected void enrage(ServerLevel level) {
        kaart("vadsrijk.z6raid.enrage", 0xFF2A2A);
    }

    /** Muziek per baas en fase; alleen bij echte bazen. */
    @Override public @Nullable Identifier muziek() {
        return echteBaas() ? Z6RaidMuziek.id(baasId(), fase()) : null;
    }

    /** Kistinhoud van de raid-loot; leeg als dit geen echte baas is. */
    @Override protected LootTabel.Resultaat kistInhoud(ServerPlayer kampioen, boolean eersteKeer) {
        return echteBaas() ? Z6RaidLoot.baasKist(baasId(), kampioen, getRandom())
                           : new LootTabel.Resultaat(java.util.List.of(), 0L);
    }

    /* ---------------- beloning ---------------- */

    @Override protected void beloon(ServerLevel level, Set<ServerPlayer> schade) {
        if (!echteBaas()) return; // Geen echte baas: geen beloning.
        super.beloon(level, schade);
    }

    /** Meldt een echte baas bij de raid zodra hij voor het eerst geplofd is. */
    @Override public void verslagen(@Nullable LivingEntity laatste) {
        // Captured before super.verslagen, so the raid is notified only on the call that makes the
        // boss geplofd. Later calls do not report again.
        boolean kersvers = !geplofd();
        super.verslagen(laatste);
        if (kersvers && geplofd() && echteBaas() && level() instanceof ServerLevel sl) {
            Z6Raid.baasVerslagen(sl, this);
        }
    }

    @Override protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        Vec3 c = position().add(0, getBbHeight() / 2.0, 0);
        // A width of at least 1.2 keeps particle counts and spread visible on narrow bosses.
        double g = Math.max(1.2, getBbWidth());
        // Sterren, confetti, hartjes en een flits, geschaald naar de breedte van de baas.
        Vfx.deeltjes(sl, Deeltje.STER, c, (int) (24 * g), STERGOUD, g * 0.7, 0.12);
        Vfx.deeltjes(sl, Deeltje.CONFETTI, c, (int) (18 * g), 0xFF8AD0, g * 0.7, 0.15);
        Vfx.deeltjes(sl, Deeltje.HART, c.add(0, g * 0.5, 0), 6, 0xFF6AB0, g * 0.4, 0.05);
        Vfx.flits(sl, c, g * 1.4, 0xFFE8B0);
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.NEUTRAL, 2.0f, 1.3f);
        sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP,
            SoundSource.NEUTRAL, 1.0f, 1.5f);
    }

    /* ---------------- wind-up: de baas giet een aanval ------------- */

    @Nullable
    private Runnable gietKlaar;
    @Nullable
    private Runnable gietBreuk;   // bij onderbreking
    private int gietT, gietDuur;
    private double gietSchade, gietNodig;

    /** Aantal keren dat een giet is onderbroken. */
    public int onderbroken;

    /** Tijdens een giet is de baas bezig. */
    @Override protected boolean bezig() { return giet(); }

    /**
     * Giet een aanval: cast-balk en wind-up, en pas na {@code ticks} ticks
     * (minstens 10) landt {@code klaar}. Wie in die tijd {@code breek} maal de
     * max-VADS (zonder zone) aan schade doet, onderbreekt de giet; dan loopt
     * {@code bijBreuk}.
     */
    public void giet(String aanval, int ticks, double breek, Runnable klaar, @Nullable Runnable bijBreuk) {
        // Starting a new giet while one runs replaces it. The old klaar and bijBreuk are dropped
        // without running.
        gietT = 0; gietDuur = Math.max(10, ticks); gietSchade = 0;
        // Breekdrempel als fractie van de max-VADS zonder zone.
        gietNodig = Math.max(1, maxVadsZonderZone() * breek);
        gietKlaar = klaar; gietBreuk = bijBreuk;
        Vfx.cast(this, "vadsrijk.vfx.aanval." + aanval, gietDuur, true);
        BaasVfx.windup(this, gietDuur);
        getNavigation().stop();
    }

    public boolean giet() { return gietKlaar != null; }

    @Override public void krijgSchade(double v, @Nullable LivingEntity bron) {
        // Only the VADS actually lost counts toward the break. Damage that never lands, or a net
        // gain, adds nothing.
        double voor = vads();
        super.krijgSchade(v, bron);
        double geleden = voor - vads(); // de schade die echt aankwam
        if (gietKlaar != null && geleden > 0) {
            gietSchade += geleden;
            // De breukbalk volgt de opgetelde schade.
            Vfx.castBreuk(this, (float) Math.min(1.0, gietSchade / gietNodig));
            if (gietSchade >= gietNodig) {
                // Both callbacks are cleared before bijBreuk runs. This stops gietTick from still
                // firing klaar, and lets bijBreuk start a new giet without it being wiped.
                Runnable b = gietBreuk;
                gietKlaar = null; gietBreuk = null;
                onderbroken++;
                Vfx.castStop(this, true);
                // Stun for 40 ticks after an interruption.
                Statussen.geef(this, Status.VERDOOFD, 40, 1.0, null);
                if (level() instanceof ServerLevel sl) {
                    Vfx.deeltjes(sl, Deeltje.STER, position().add(0, getBbHeight() + 0.3, 0), 12, 0xFFF0A0, 0.6, 0.05);
                }
                zeg("vadsrijk.z6raid.onderbroken", ChatFormatting.LIGHT_PURPLE);
                if (b != null) b.run();
            }
        }
    }

    /** Tikt een giet; {@code true} = nog bezig, neem over. */
    protected boolean gietTick() {
        if (gietKlaar == null) return false;
        // Pre-increment means that with gietDuur 10, calls 1–9 return true and the 10th lands
        // klaar.
        if (++gietT < gietDuur) return true;
        Runnable k = gietKlaar;
        // Cleared before k.run() so klaar can chain a follow-up giet.
        gietKlaar = null; gietBreuk = null;
        Vfx.castStop(this, false);
        k.run();
        return false;
    }

    /** Zeg iets tegen de groep. */
    public void zegGroep(String key, Object... args) {
        spreek(key, args);
    }

    /** Kaart voor alle deelnemers. */
    public void kaartAlle(String key, int kleur) {
        kaart(key, kleur);
    }

    /** Stuur de speler een korte overlay-melding in de gegeven kleur. */
    public static void meld(ServerPlayer speler, String key, ChatFormatting kleur, Object... args) {
        speler.sendOverlayMessage(Component.translatable(key, args).withStyle(kleur));
    }

    /* ============================================================ */
    /*  Animaties (GeckoLib)                                        */
    /* ============================================================ */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation idle  = RawAnimation.begin().thenLoop("idle");
        RawAnimation walk  = RawAnimation.begin().thenLoop("walk");

        controllers.add(new AnimationController<>("beweeg", 4, state ->
            state.setAndContinue(state.isMoving() ? walk : idle)));

        // Actie-controller: speelt alleen getriggerde animaties.
        AnimationController<Z6RaidBaas> actie = new AnimationController<>("actie", 2,
            state -> PlayState.STOP);
        // Each name is registered under itself, so anim() only plays names returned by
        // actieAnimaties().
        for (String animatie : actieAnimaties())
            actie.triggerableAnim(animatie, RawAnimation.begin().thenPlay(animatie));
        controllers.add(actie);

        BaasAnims.controllers(controllers);
    }

    /** Speel een actie-animatie op de actie-controller. */
    public void anim(String animNaam) { speel(animNaam); }

}
