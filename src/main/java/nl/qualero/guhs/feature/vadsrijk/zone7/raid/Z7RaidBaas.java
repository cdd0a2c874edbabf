package nl.qualero.guhs.feature.vadsrijk.zone7.raid;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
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

public abstract class Z7RaidBaas extends Z3Baas {

    public static final int LEVEL = 70;
    public static final int KOPER = 0xE08A4A, MESSING = 0xF2C25A, STOOM = 0xFF9AD8, GRAUW = 0x9A9AA6, STIL = 0x6A6A80;

    /** Test-modus (testN > 0): baas los van de raid, schaal via Z7Schaal.n(testN).
     *  0 = gewoon in de raid. */
    public int testN;
    /** Laatst opgebouwde schaal-nummer. */
    private int geschaaldN = -1;

    /** Lopende cast: actie bij voltooien, actie bij onderbreken, voortgang en
     *  breukdrempel (schade). */
    @Nullable private Runnable gietKlaar, gietBreuk;
    private int gietT, gietDuur;
    private double gietSchade, gietNodig;
    /** Aantal keer dat een cast van deze baas onderbroken is. */
    public int onderbroken;

    protected Z7RaidBaas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Verdieping van de raid waar deze baas staat. */
    public abstract int verdieping();
    /** Basis-hp op Lv 70. */
    protected abstract double basisHp();
    /** Basis-klap op Lv 70. */
    protected abstract double basisKlap();

    /** Echte baas: krijgt xp, kist, beloning, muziek en telt mee voor de raid. */
    public boolean echteBaas() { return true; }

    /** Raid-nummer n voor deze baas: in de test via Z7Schaal.n(testN),
     *  anders het echte raid-nummer. */
    public int n() {
        // In test mode the number comes from Z7Schaal.n(testN), not from the running raid.
        return testN > 0 ? Z7Schaal.n(testN) : Z7Raid.n();
    }
    /** Mechaniek-graad bij dit raid-nummer. */
    public int m() { return Z7Schaal.mech(n()); }

    @Override
    public String titelKey() { return "vadsrijk.z7raid." + baasId(); }

    @Override
    protected double hp(int level) { return basisHp() * (1 + 0.02 * (level - LEVEL)); }

    @Override
    protected double klap(int level) {
        // Klap geschaald met het raid-nummer.
        return basisKlap() * (1 + 0.02 * (level - LEVEL)) * Z7Schaal.schadeFactor(n());
    }

    /** XP uit Levels.beloningXp x raid-deel (eindbaas 0.5, anders 0.25).
     *  Geen xp voor bazen die geen echte baas zijn. */
    @Override
    public int xp() {
        if (!echteBaas()) return 0;
        // Level is clamped to 1..99 before the lookup, and at least 1 xp is given.
        int l = Math.max(1, Math.min(99, mobLevel()));
        return (int) Math.max(1, Math.round(Levels.beloningXp(l) * (raidEindbaas() ? 0.5 : 0.25)));
    }

    /** 'wijsneus' is de eindbaas van de raid. */
    protected boolean raidEindbaas() { return baasId().equals("wijsneus"); }

    /** Herhaaldeel: eindbaas hoger dan de andere bazen. */
    @Override
    protected double herhaalDeel() { return raidEindbaas() ? 0.5 : 0.2; }

    @Override
    public Element standaardElement() { return Element.ROZE; }

    @Override
    public void schaal(int spelers) {
        // Alleen herschalen als het raid-nummer veranderd is, en nooit na de plof.
        int nu = n();
        // geschaaldN starts at -1, so the first call always scales unless n() is -1. After that it
        // rescales only when the raid number changes. max vads are never changed once the boss has
        // burst.
        if (nu == geschaaldN || geplofd()) {
            return;
        }
        geschaaldN = nu;
        zetMaxVads(vadsOp(mobLevel()) * hpFactor(nu), true);
    }

    /** Hp-factor per raid-nummer. */
    protected double hpFactor(int n) { return Z7Schaal.factor(n); }

    @Override
    public int losseStraal() { return 0; } // geen losse bel — zie zDoetMee

    @Override
    public boolean zDoetMee(Player p) {
        if (p.isSpectator() || !p.isAlive()) return false;
        if (testN > 0) {
            // Test: straal van 24 rond het midden.
            Vec3 m = zMidden();
            double dx = p.getX() - m.x, dz = p.getZ() - m.z;
            // 576 is 24 squared, so this is a horizontal radius of 24 without a square root.
            // Height must also be within 10 blocks of the middle.
            return dx * dx + dz * dz <= 576.0
                    && Math.abs(p.getY() - m.y) < 10;
        }
        return p instanceof ServerPlayer sp && Z7Raid.doetMee(sp, verdieping());
    }

    @Override
    public boolean inGevecht(Player p) { return zDoetMee(p); }

    @Override
    public boolean magIntro(ServerPlayer p) {
        // Test: iedereen. Raid: alleen de groep (of creative).
        return testN > 0 || Z7Raid.inGroep(p) || p.isCreative();
    }

    @Override
    public void intro(ServerPlayer p, boolean eersteKeer) {
        super.intro(p, eersteKeer);
        Tips.toon(p, "vadsrijk.z7raid.tip." + baasId());
    }

    // ---- enrage ----

    /** Enrage-tijd in seconden. */
    public int enrageSeconden() { return enrageTijd() / 20; }

    @Override
    public int baasZone() { return 7; }

    /** Extra regels voor de HUD. Standaard leeg. */
    public java.util.List<Object[]> hudExtra() { return java.util.List.of(); }

    /**
     * At enrage factor 1 this is 9600 ticks, which at 20 ticks per second is 480 seconds.
     */
    @Override
    protected int enrageTicks() { return (int) (9_600 * Z7Schaal.enrageFactor(n())); }
    @Override
    protected void enrage(ServerLevel sl) {
        kaart("vadsrijk.z7raid.enrage", 0xFF2A2A);
        Z7RaidBouw.lampen(sl, verdieping(), true);
    }

    // ---- muziek + raider-buit ----

    /** Muziek per baas en fase; geen muziek als dit geen echte baas is. */
    @Override
    @Nullable
    public net.minecraft.resources.Identifier muziek() {
        return echteBaas() ? Z7RaidMuziek.id(baasId(), fase()) : null;
    }

    /** De baas-kist (zie {@link Z7RaidLoot}); geen echte baas = lege kist. */
    @Override
    protected LootTabel.Resultaat kistInhoud(ServerPlayer p, boolean eersteKill) {
        // A boss that is not a real boss gets an empty result with 0 as the second value.
        return echteBaas() ? Z7RaidLoot.baasKist(baasId(), p, getRandom())
                : new LootTabel.Resultaat(java.util.List.of(), 0);
    }

    @Override
    protected void beloon(ServerLevel sl, java.util.Set<ServerPlayer> helpers) {
        // Alleen echte bazen belonen.
        if (!echteBaas()) return;
        super.beloon(sl, helpers);
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // geplofd() is read before and after super.verslagen. The raid is told only on the call
        // where the boss actually goes from not burst to burst, so repeated calls do not report it
        // twice.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd() && echteBaas() && level() instanceof ServerLevel sl) {
            Z7RaidBouw.lampen(sl, verdieping(), true); // lampen weer aan
            Z7Raid.baasVerslagen(sl, this);
        }
    }

    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Rook, confetti en hartjes, geschaald met de baasgrootte.
        Vec3 v = position().add(0, getBbHeight() / 2, 0);
        // Width is at least 1, so small bosses still get particles. A boss 2 wide gives 40 smoke
        // and 36 confetti.
        double r = Math.max(1, getBbWidth());
        Vfx.deeltjes(sl, Deeltje.ROOK, v, (int) (20 * r), STOOM, r * 0.7, 0.08);
        Vfx.deeltjes(sl, Deeltje.CONFETTI, v, (int) (18 * r), 0xFF8AD0, r * 0.7, 0.15);
        Vfx.deeltjes(sl, Deeltje.HART, v.add(0, r * 0.5, 0), 6, 0xFF6AB0, r * 0.4, 0.05);
        Vfx.flits(sl, v, r * 1.2, 0xFFE0F0);
        // Didgeridoo + levelup-geluid
        sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.NEUTRAL, 1.5f, 1.6f);
        sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1.0f, 1.5f);
    }

    /** Vloer-lampen van deze verdieping. Test: geen. */
    public void licht(boolean aan) {
        if (level() instanceof ServerLevel sl && testN == 0) Z7RaidBouw.lampen(sl, verdieping(), aan);
    }

    /** Lampen-sector in de richting van naar. Test: geen. */
    public void sector(net.minecraft.world.phys.Vec3 naar, double breedte) {
        if (level() instanceof ServerLevel sl && testN == 0) {
            Vec3 m = zMidden();
            // Angle in the x-z plane from the floor middle toward naar, in radians as given by
            // atan2.
            Z7RaidBouw.sector(sl, verdieping(), Math.atan2(naar.z - m.z, naar.x - m.x), breedte);
        }
    }

    /** Regel-posters van deze verdieping; "rust" zet de rust-posters.
     *  Test: geen. */
    public void regel(String id, int achtergrond) {
        // In test mode no posters are placed, and laatsteRegel is not updated either.
        if (!(level() instanceof ServerLevel sl) || testN > 0) return;
        // "rust" returns early, so laatsteRegel keeps the last real rule and never becomes "rust".
        if ("rust".equals(id)) { Z7RaidBouw.rustPosters(sl, verdieping()); return; }
        Z7RaidBouw.posters(sl, verdieping(),
                Component.translatable("vadsrijk.z7raid.regel." + id)
                        .withStyle(s -> s.withBold(true).withColor(0x2A1A2A)), achtergrond);
        laatsteRegel = id;
    }
    /** Laatst getoonde regel. */
    public String laatsteRegel = "";

    // ---- eigen cast: een wind-up die met genoeg schade onderbroken kan worden ----

    public void giet(int ticks, double breek, Runnable klaar, @Nullable Runnable bijBreuk) {
        gietT = 0;
        // A cast lasts at least 10 ticks, even if a shorter time is asked for.
        gietDuur = Math.max(10, ticks);
        gietSchade = 0;
        // Threshold is a fraction of max vads, at least 1. For example, 20000 max vads with breek
        // 0.05 needs 1000 damage to break.
        gietNodig = Math.max(1, maxVadsZonderZone() * breek);
        gietKlaar = klaar;
        gietBreuk = bijBreuk;
        // Cast-balk + windup
        Vfx.cast(this, "vadsrijk.z7raid.cast.stil", gietDuur, true);
        BaasVfx.windup(this, gietDuur);
        // The boss stops moving at the start of the cast. Its navigation is not resumed here.
        getNavigation().stop(); // hij staat stil tijdens de cast
        regel("onderbreek", 0xF0FFC8E8);
    }

    public boolean giet() { return gietKlaar != null; }

    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // Alleen echt afgetrokken vads tellen voor de onderbreek-drempel.
        double voor = vads();
        super.krijgSchade(n, bron);
        double echt = voor - vads();
        // Only damage taken while a cast is running counts. gietKlaar is null when no cast is
        // running.
        if (gietKlaar != null && echt > 0) {
            gietSchade += echt;
            Vfx.castBreuk(this, (float) Math.min(1, gietSchade / gietNodig));
            if (gietSchade >= gietNodig) {
                // The break callback is taken before the fields are cleared. Clearing first ends
                // the cast at once, so later damage cannot break it twice, and a new giet()
                // started from inside the callback is not wiped out.
                Runnable b = gietBreuk;
                gietKlaar = null;
                gietBreuk = null;
                onderbroken++;
                Vfx.castStop(this, true);
                Statussen.geef(this, Status.VERDOOFD, 40, 1, null);
                if (level() instanceof ServerLevel sl) {
                    Vfx.deeltjes(sl, Deeltje.STER, position().add(0, getBbHeight() + 0.3, 0),
                            12, MESSING, 0.6, 0.05);
                }
                licht(false);
                regel("rust", 0);
                zeg("vadsrijk.z7raid.onderbroken", ChatFormatting.LIGHT_PURPLE);
                if (b != null) b.run();
            }
        }
    }

    protected boolean gietTick() {
        // Returns true only while a cast is still running.
        if (gietKlaar == null) return false;
        gietT++;
        // Lampen knipperen om de 8 ticks. Test: geen.
        if (gietT % 8 == 0 && level() instanceof ServerLevel sl && testN == 0) {
            // Lamps switch every 8 ticks and alternate. At tick 8 (8/8)%2 is 1, so off; at tick 16
            // they are on; and so on.
            Z7RaidBouw.om(sl, verdieping(), (gietT / 8) % 2 == 0);
        }
        // A cast ends after exactly gietDuur ticks unless the damage threshold is reached first.
        // After that, gietTick returns false and bezig() is false.
        if (gietT >= gietDuur) {
            // Same order as a break: take the callback, clear the cast, then run it. A cast
            // started inside k stays active.
            Runnable k = gietKlaar;
            gietKlaar = null;
            gietBreuk = null;
            Vfx.castStop(this, false);
            licht(false);
            regel("rust", 0);
            k.run();
            return false;
        }
        return true;
    }

    @Override
    protected boolean bezig() { return giet(); }

    // ---- berichten ----

    /** Spreek tot de groep. */
    public void zegGroep(String key, Object... args) { spreek(key, args); }

    /** Kaart naar alle raiders. */
    public void kaartAlle(String key, int kleur) { kaart(key, kleur); }

    /** Overlay-melding voor één raider. */
    public static void meld(ServerPlayer p, String key, ChatFormatting kleur, Object... args) {
        p.sendOverlayMessage(Component.translatable(key, args).withStyle(kleur));
    }

    // ---- GeckoLib: idle/walk + acties ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation idle = RawAnimation.begin().thenLoop("idle");
        RawAnimation walk = RawAnimation.begin().thenLoop("walk");
        controllers.add(new AnimationController<>("beweeg", 4,
                state -> state.setAndContinue(state.isMoving() ? walk : idle)));
        // Actie-controller met triggerbare animaties; speel() vuurt ze.
        var actie = new AnimationController<Z7RaidBaas>("actie", 2, state -> PlayState.STOP);
        // Each name from actieAnimaties() becomes a one-shot animation that can be triggered. The
        // controller stops by itself when nothing is triggered.
        for (String a : actieAnimaties()) actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        controllers.add(actie);
        BaasAnims.controllers(controllers);
    }

    /** Speel een one-shot actie-animatie. */
    public void anim(String a) { speel(a); }
}
