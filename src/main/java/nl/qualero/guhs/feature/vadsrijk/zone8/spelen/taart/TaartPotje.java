/*
 * Runs one round of a four-team pie-throwing game on a tiered cake map around a central point.
 * Setup puts each participant in a team and fills every team up to three fighters with bots. Each
 * fighter is a Vechter that links a participant or a bot entity to its pies, hits, shield timers
 * and score. Each tick updates players (freezing, refilling, shielding, fall hits, grabbing the
 * wedding cake), steers bots along map edges, then scores control of the top layer. Throws become
 * Schoten projectiles whose callbacks feed raak, spat and klodder. These add hits, freeze a
 * fighter on the fifth and award points, which teamPunten sums with the top-layer points.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.taart;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.vadsrijk.klassen.schot.Schoten;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Deelnemer;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.LeenItem;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelProp;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelSoort;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Spelinvoer;

public class TaartPotje extends Potje {
    /**
     * Round length in ticks; also the bound for spawning the wedding cake and for the das bots'
     * end-of-round check in botGooi.
     */
    public static final int DUUR = 3600;
    /**
     * Pies a fighter holds when full; refills and the reset after being frozen set the count back
     * to this.
     */
    public static final int TAARTEN = 6;
    /**
     * Hits a fighter can take; the fifth one freezes them for INGETAART ticks.
     */
    public static final int KLODDERS = 5;
    public static final int INGETAART = 80;
    /**
     * Consecutive ticks a player must stand on the dish to refill; stepping off resets the count.
     */
    public static final int BIJVUL = 30;
    /**
     * The shield lasts SCHAAL ticks and can be raised again SCHAAL_WACHT ticks after it ends:
     * raised at tick 200, it blocks until 220 and is ready again at 300.
     */
    public static final int SCHAAL = 20;
    public static final int SCHAAL_WACHT = 80;
    /**
     * Ticks one team must hold the top layer alone to earn a point there.
     */
    public static final int KERS = 100;
    /**
     * Interval in ticks between wedding-cake spawns, checked in kers.
     */
    public static final int BRUID = 900;

    /**
     * A team's index is its position in this list, also used for KLEUR and translation keys.
     */
    public static final List<String> TEAMS = List.of("beer", "zwaan", "hert", "das");
    /**
     * Index of the das team in TEAMS; overflow placement, hidden bots and the end-of-round misses
     * single it out.
     */
    public static final int DAS = 3;
    /**
     * Gravity given to every pie projectile; the 0.0225 in botGooi is half of it.
     */
    static final double ZWAARTE = 0.045;
    /**
     * Team colours by index, masked to the low 24 bits before use as text colour.
     */
    private static final int[] KLEUR = {-5224150, -11895856, -12608950, -7697772};

    /**
     * A bot's role is its slot index in the team, so slot 0 attacks, slot 1 guards and slot 2
     * snacks.
     */
    enum Soort { AANVALLER, BEWAKER, SNOEPER }

    /**
     * Per-fighter state shared by players and bots; bots are created with a null deelnemer.
     */
    static final class Vechter {
        final int team;
        final @Nullable Deelnemer deelnemer;
        @Nullable Taartridder bot;
        /**
         * Alternate model shown to players with the reveal flag; only das bots get one, and zet
         * moves it with the bot.
         */
        @Nullable SpelProp blij;
        Soort soort = Soort.AANVALLER;
        int klodders;
        int punten;
        int taarten = TAARTEN;
        /**
         * Tick until which the fighter stays frozen; the default 0 leaves a fighter unfrozen from
         * the start.
         */
        int ingetaartTot;
        /**
         * The shield is up while t < schildTot; a new one is allowed once t >= schildKlaar.
         */
        int schildTot;
        int schildKlaar;
        /**
         * Ticks a player has spent on the dish in a row.
         */
        int vult;
        int keerIngetaart;
        boolean bruid;
        /**
         * Air tracking for fall hits: hoogst is the highest height above midden since leaving the
         * ground.
         */
        boolean inLucht;
        double hoogst;
        // bot
        int punt;
        /**
         * Ticks to idle before picking a new destination.
         */
        int wacht;
        /**
         * Earliest tick for the next throw; for players it starts at 0, for bots zetBot sets 60 to
         * 119.
         */
        int gooi;
        int stil;
        /**
         * Remaining edges of the bot's path; the first one is being walked and is removed on
         * arrival.
         */
        List<TaartKaart.Kant> weg = new ArrayList<>();
        /**
         * Fraction of the current edge already walked, from 0 up to 1.
         */
        double langs;
        /**
         * Bot position each tick, and for any fighter the spot it is held at while frozen.
         */
        Vec3 plek = Vec3.ZERO;

        Vechter(int team, @Nullable Deelnemer d) {
            this.team = team;
            this.deelnemer = d;
        }

        /**
         * True while the fighter is frozen at tick t.
         */
        boolean ingetaart(int t) {
            return t < ingetaartTot;
        }
    }

    /**
     * List order matters: plaats uses it to number a player's slot within its team.
     */
    final List<Vechter> vechters = new ArrayList<>();
    /**
     * Top-layer points per team, indexed like TEAMS.
     */
    final int[] kers = new int[4];
    /**
     * Projectiles fired in this round, kept so tik can drop expired ones and opgeruimd can stop
     * the rest.
     */
    private final List<Schoten.Schot> schoten = new ArrayList<>();
    /**
     * Every random choice in this class draws from this generator, seeded with the round seed.
     */
    private final Random rnd;
    final Vec3 midden;
    /**
     * Whether the first participant has the reveal flag; this decides das dialogue, hidden-das
     * delays and the end-of-round misses.
     */
    private boolean onthuld;
    /**
     * Set with a 2 in 3 chance at setup; lets das bots throw wide near the end while leading.
     */
    private boolean dasVerliest;
    /**
     * Team that held the top alone on the previous tick (-1 none, -2 contested), with kersTijd
     * counting how long it has held it.
     */
    private int kersTeam = -1;
    private int kersTijd;
    /**
     * Wedding cake prop lying on the map, or null when none is there.
     */
    private @Nullable SpelProp bruidstaart;

    public TaartPotje(SpelSoort soort, ServerLevel level, long seed) {
        super(soort, level, seed);
        this.rnd = new Random(seed);
        this.midden = SpelPlekken.taart();
    }

    @Override
    protected int duur() {
        return DUUR;
    }

    /**
     * Fixes the reveal state and the das roll, assigns players to teams, then fills every team
     * with bots; vechters ends up holding players first, then bots by team.
     */
    @Override
    protected void klaarzetten() {
        // The reveal state for the whole round comes from the first participant only; an empty
        // round counts as not revealed.
        ServerPlayer eerste = deelnemers().isEmpty() ? null : speler(deelnemers().get(0));
        this.onthuld = eerste != null && Questlog.vlag(eerste, "z8_onthuld");
        this.dasVerliest = rnd.nextInt(3) != 0;
        // Players per team so far, updated as teams are chosen so later choices see earlier ones.
        int[] n = new int[4];

        for (Deelnemer d : deelnemers()) {
            ServerPlayer p = speler(d);
            // A participant without an online player goes to team 0.
            int team = p == null ? 0 : teamVoor(p, n);
            n[team]++;
            vechters.add(new Vechter(team, d));
        }

        // Tops each team up to three with bots; because slot k picks the role, a team with one
        // player gets a guard and a snacker.
        for (int team = 0; team < 4; team++) {
            for (int k = n[team]; k < 3; k++) {
                Vechter v = new Vechter(team, null);
                v.soort = Soort.values()[k];
                zetBot(v, k);
                vechters.add(v);
            }
        }
    }

    /**
     * Honours the team stored in the player's Lintjes tag if it is 0 to 3 and has room. Otherwise
     * it picks the emptiest of teams 0 to 2, lowest index on ties, and uses das only when those
     * three are full. Example: counts {2,1,1,0} give team 1.
     */
    private int teamVoor(ServerPlayer p, int[] n) {
        int wil = Lintjes.tag(p).getIntOr("team", -1);
        if (wil >= 0 && wil < 4 && n[wil] < 3) return wil;
        int beste = 0;
        for (int t = 1; t < 3; t++) {
            if (n[t] < n[beste]) beste = t;
        }
        return n[beste] < 3 ? beste : DAS;
    }

    private void zetBot(Vechter v, int k) {
        // The start node is the bottom-layer node nearest the team's diagonal: π/4 plus a quarter
        // turn per team, shifted 0.3 rad per slot so the three bots spread out.
        v.punt = TaartKaart.dichtst(0, Math.PI / 4 + v.team * Math.PI / 2 + (k - 1) * 0.3);
        v.plek = TaartKaart.PUNT.get(v.punt).bij(midden);
        // The first idle lasts 10 to 39 ticks; a das bot waits 100 more while the round is not
        // revealed.
        v.wacht = 10 + rnd.nextInt(30) + (v.team == DAS && !onthuld ? 100 : 0);
        v.gooi = 60 + rnd.nextInt(60);

        Taartridder g = Z8SpelenRegistry.TAARTRIDDER.get().create(level, EntitySpawnReason.EVENT);
        // If creation fails the fighter keeps a null bot, and bot() skips it every tick.
        if (g == null) return;
        g.snapTo(v.plek.x, v.plek.y, v.plek.z, rnd.nextFloat() * 360f, 0f);
        g.setVariant(v.team == 0 ? GuhVariant.CHOCO : v.team == 1 ? GuhVariant.SNOW
                : v.team == 2 ? GuhVariant.MINT : GuhVariant.NORMAL);
        g.wear(v.team == DAS ? GuhClothes.KNIGHT_HELMET : GuhClothes.VR_ITEM_RIDDERHELMPJE);
        g.wear(v.team == DAS ? GuhClothes.KNIGHT_ARMOUR : GuhClothes.VR_ITEM_RIDDERCAPE);
        g.setCustomName(Component.translatable("vadsrijk.z8spelen.taart.bot."
                + TEAMS.get(v.team) + "." + k).withColor(KLEUR[v.team] & 0xFFFFFF));
        g.setCustomNameVisible(true);
        // Das bots exist twice: the rider is visible only without the reveal flag and the prop
        // only with it, so each player sees one of them at the same spot.
        if (v.team == DAS) {
            g.ziet = p -> !Questlog.vlag(p, "z8_onthuld");
            SpelProp b = maak(SpelProp.nieuw(level, v.plek, 0f,
                    "vr_z8_spel_mika", "textures/vadsrijk/z8spelen/mika.png", "idle", 1f));
            if (b != null) {
                b.ziet = p -> Questlog.vlag(p, "z8_onthuld");
                b.setCustomName(Component.translatable("vadsrijk.z8spelen.onthuld.taart.bot." + k)
                        .withColor(KLEUR[DAS] & 0xFFFFFF));
                b.setCustomNameVisible(true);
            }
            v.blij = b;
        }
        v.bot = maak(g);
    }

    /**
     * Places a player at its team start slot, where k is its index among its team in vechters
     * order. It then faces the player toward the centre, announces the team and returns whether
     * the pie item was lent.
     */
    @Override
    protected boolean plaats(Deelnemer d, ServerPlayer p) {
        Vechter v = van(d);
        if (v == null) return false;
        int k = 0;
        for (Vechter x : vechters) {
            if (x == v) break;
            k += x.team == v.team ? 1 : 0;
        }
        Vec3 s = TaartKaart.start(v.team, k, midden);
        // Yaw toward the centre in the game's convention, where yaw 0 looks toward +z: atan2(-dx,
        // dz).
        float yaw = (float) Math.toDegrees(Math.atan2(-(midden.x - s.x), midden.z - s.z));
        naar(d, p, s, yaw, 0f);
        p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.taart.team",
                        Component.translatable("vadsrijk.z8spelen.orde." + TEAMS.get(v.team))
                                .withColor(KLEUR[v.team] & 0xFFFFFF))
                .withStyle(ChatFormatting.GOLD));
        return leen(d, p, Z8SpelenRegistry.TAART.get());
    }

    /**
     * Sends the rules to everyone; in revealed rounds flagged players also get a das greeting.
     */
    @Override
    protected void start() {
        elk((d, p) -> p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.taart.uitleg")
                .withStyle(ChatFormatting.YELLOW)));
        if (onthuld) elk((d, p) -> dasZegt(p, "voor"));
    }

    /**
     * Sends a das line only to players with the reveal flag; others get nothing.
     */
    private void dasZegt(ServerPlayer p, String wat) {
        if (Questlog.vlag(p, "z8_onthuld")) {
            p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.onthuld.das." + wat)
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Finds the fighter by identity of its participant, or null if none matches.
     */
    @Nullable
    Vechter van(Deelnemer d) {
        for (Vechter v : vechters) {
            if (v.deelnemer == d) return v;
        }
        return null;
    }

    /**
     * Returns the player entity for participants and the bot entity otherwise; null when the
     * player is offline or the bot failed to spawn.
     */
    private @Nullable LivingEntity lijf(Vechter v) {
        return v.deelnemer != null ? speler(v.deelnemer) : v.bot;
    }

    /**
     * Offline players are skipped for the tick while bots always run; top-layer scoring and
     * pruning of expired projectiles follow.
     */
    @Override
    protected void tik(int t) {
        for (Vechter v : vechters) {
            if (v.deelnemer != null) {
                ServerPlayer p = speler(v.deelnemer);
                if (p != null) speler(v, v.deelnemer, p, t);
            } else {
                bot(v, t);
            }
        }
        kers(t);
        // A projectile counts as expired once its age exceeds maxLeeftijd, which is 80 for every
        // pie here.
        schoten.removeIf(s -> s.leeftijd > s.maxLeeftijd);
    }

    /**
     * Per-tick player rules, with positions taken relative to midden: frozen handling, refill on
     * the dish, shield, fall hits, wedding cake pickup and keeping the right item in hand.
     */
    private void speler(Vechter v, Deelnemer d, ServerPlayer p, int t) {
        double dx = p.getX() - midden.x;
        double dy = p.getY() - midden.y;
        double dz = p.getZ() - midden.z;

        // While frozen, the player is held still and pulled back if more than about 0.55 blocks
        // from the freeze spot (distance squared 0.3).
        if (v.ingetaart(t)) {
            p.setDeltaMovement(Vec3.ZERO);
            if (p.position().distanceToSqr(v.plek) > 0.3) {
                naar(d, p, v.plek, p.getYRot(), p.getXRot());
            }
            if (t == v.ingetaartTot - 1) terug(v, d, p);
            return;
        }

        // bijvullen op de schotel
        if (v.taarten < TAARTEN && TaartKaart.schotel(dx, dy, dz)) {
            // Thirty ticks on the dish refill all pies; the hint shows on ticks 1, 11 and 21 of a
            // stay.
            if (++v.vult >= BIJVUL) {
                v.vult = 0;
                v.taarten = TAARTEN;
                p.sendOverlayMessage(Component.translatable(
                        "vadsrijk.z8spelen.taart.bijgevuld").withStyle(ChatFormatting.GREEN));
                geluid(p, net.minecraft.core.Holder.direct(SoundEvents.ITEM_PICKUP), 0.8f, 1.2f);
            } else if (v.vult % 10 == 1) {
                p.sendOverlayMessage(Component.translatable(
                        "vadsrijk.z8spelen.taart.bijvullen").withStyle(ChatFormatting.YELLOW));
            }
        } else {
            v.vult = 0;
        }

        // Held sneak tries to raise the shield every tick; schild ignores calls during cooldown.
        if (Spelinvoer.van(p).shift()) schild(v, t);

        // van hoog gevallen: een klodder
        if (!p.onGround()) {
            // The first airborne tick starts from the current height, and later ticks keep the
            // maximum.
            v.hoogst = v.inLucht ? Math.max(v.hoogst, dy) : dy;
            v.inLucht = true;
        } else if (v.inLucht) {
            v.inLucht = false;
            // A drop of 3 or more blocks from the peak costs one klodder with no thrower, so
            // nobody scores; the fall distance is reset.
            if (v.hoogst - dy >= 3.0) {
                p.resetFallDistance();
                p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.taart.gevallen")
                        .withStyle(ChatFormatting.WHITE));
                klodder(v, null, t, p);
            }
        }

        // Pickup range is about 1.6 blocks (distance squared 2.6).
        if (bruidstaart != null && !v.bruid && p.distanceToSqr(bruidstaart) < 2.6) {
            pakBruid(v, p);
        }

        LeenItem hoort = v.bruid ? Z8SpelenRegistry.BRUIDSTAART.get() : Z8SpelenRegistry.TAART.get();
        // Every 20 ticks the expected item, wedding cake or pie, is lent again if the player lost
        // it.
        if (t % 20 == 0 && !LeenItem.heeft(p, hoort)) leen(d, p, hoort);
    }

    /**
     * Removes the prop and gives v the wedding cake; bots pass a null player and only get the
     * flag.
     */
    private void pakBruid(Vechter v, @Nullable ServerPlayer p) {
        weg(bruidstaart);
        bruidstaart = null;
        v.bruid = true;
        if (p != null && v.deelnemer != null) {
            leen(v.deelnemer, p, Z8SpelenRegistry.BRUIDSTAART.get());
            p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.taart.bruid")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Returns false while cooling down or frozen; otherwise starts the shield and returns true.
     */
    boolean schild(Vechter v, int t) {
        if (t < v.schildKlaar || v.ingetaart(t)) return false;
        v.schildTot = t + SCHAAL;
        v.schildKlaar = t + SCHAAL + SCHAAL_WACHT;
        LivingEntity e = lijf(v);
        if (e != null) {
            level.playSound(null, e.getX(), e.getY(), e.getZ(),
                    SoundEvents.ARMOR_EQUIP_GENERIC.value(), SoundSource.PLAYERS, 0.8f, 1.5f);
            if (e instanceof ServerPlayer p) {
                p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.taart.schaal")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
        return true;
    }

    /**
     * Clears hits, refills, then sends the player to team slot 1's start rather than their own
     * slot.
     */
    private void terug(Vechter v, Deelnemer d, ServerPlayer p) {
        v.klodders = 0;
        v.taarten = TAARTEN;
        Vec3 s = TaartKaart.start(v.team, 1, midden);
        naar(d, p, s, p.getYRot(), 0f);
    }

    /**
     * Receives how many ticks the item was held; frozen players and players with an active shield
     * cannot throw.
     */
    @Override
    protected void losgelaten(Deelnemer d, ServerPlayer p, LeenItem item, int ticks) {
        Vechter v = van(d);
        int t = tikken();
        if (v == null || v.ingetaart(t) || t < v.schildTot) return;

        // Charge scales speed from 0.75 at once to 1.9 after 20 ticks: 10 ticks gives 0.75 +
        // 1.15·0.5 = 1.325.
        double kracht = 0.75 + 1.15 * Math.min(1, ticks / 20.0);
        // The pie starts half a block ahead of the eyes and slightly lower.
        Vec3 van = p.getEyePosition().add(p.getLookAngle().scale(0.5)).add(0, -0.1, 0);

        // The wedding cake throw ignores the pie count and throw cooldown, removes the item and
        // hands a pie back.
        if (item == Z8SpelenRegistry.BRUIDSTAART.get()) {
            if (v.bruid) {
                v.bruid = false;
                p.getInventory().clearOrCountMatchingItems(
                        s -> s.is(item), -1, p.inventoryMenu.getCraftSlots());
                gooi(v, p, van, p.getLookAngle().scale(kracht), true);
                leen(d, p, Z8SpelenRegistry.TAART.get());
            }
            return;
        }

        // Running out is reported before the cooldown check, so the message shows on every
        // release.
        if (v.taarten <= 0) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z8spelen.taart.op")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // At most one pie per 8 ticks.
        if (t < v.gooi) return;
        v.gooi = t + 8;
        v.taarten--;
        gooi(v, p, van, p.getLookAngle().scale(kracht), false);
    }

    /** Alle lijven die niet in jouw team staan en niet ingetaart zijn. */
    private List<LivingEntity> doelen(Vechter van) {
        // Queried through the projectile's supplier, so the list reflects the state at each check.
        List<LivingEntity> l = new ArrayList<>();
        for (Vechter x : vechters) {
            if (x.team == van.team || x.ingetaart(tikken())) continue;
            LivingEntity e = lijf(x);
            if (e != null && !e.isRemoved()) l.add(e);
        }
        return l;
    }

    /**
     * Fires one pie from van with the given velocity. The wedding cake gets a larger hit radius,
     * bigger image and deeper sound. Hits go to raak with the projectile's velocity as direction,
     * and spat runs wherever it ends.
     */
    void gooi(Vechter v, LivingEntity wie, Vec3 van, Vec3 snelheid, boolean bruid) {
        Schoten.Schot s = Schoten.vuur(level, wie.getUUID(), van, snelheid);
        s.spel = true;
        s.zwaartekracht = ZWAARTE;
        s.straal = bruid ? 0.5 : 0.3;
        // Limits flight to 80 ticks; after that tik drops it from schoten.
        s.maxLeeftijd = 80;
        s.doelen = () -> doelen(v);
        s.opRaak = (x, e) -> {
            raak(v, e, x.snelheid);
            return false;
        };
        s.opEinde = (x, waar, blok) -> spat(v, waar, bruid);
        s.spoor = (sl, a, b, leeftijd) -> {
            // Snowflake trail on every second tick of age.
            if (leeftijd % 2 == 0) {
                sl.sendParticles(ParticleTypes.SNOWFLAKE, b.x, b.y, b.z, 1, 0.05, 0.05, 0.05, 0);
            }
        };
        Schoten.metBeeld(s, bruid ? "guhs:vr_z8_bruidstaart" : "guhs:vr_z8_taart",
                bruid ? 1.4f : 0.8f, false);
        schoten.add(s);
        level.playSound(null, van.x, van.y, van.z, SoundEvents.SNOWBALL_THROW,
                SoundSource.PLAYERS, 0.6f, bruid ? 0.6f : 0.9f);
    }

    /**
     * Splash effects at the end point. A wedding cake also gives a klodder, credited to v, to
     * every enemy of v whose position half a block up is within 4 blocks, with no shield check.
     */
    void spat(Vechter v, Vec3 waar, boolean bruid) {
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.SNOWBALL),
                waar.x, waar.y, waar.z, bruid ? 60 : 12, 0.3, 0.2, 0.3, 0.12);
        level.playSound(null, waar.x, waar.y, waar.z, SoundEvents.SLIME_BLOCK_PLACE,
                SoundSource.PLAYERS, 0.7f, bruid ? 0.7f : 1.3f);
        if (bruid) {
            for (LivingEntity e : doelen(v)) {
                if (e.position().add(0, 0.5, 0).distanceToSqr(waar) < 16) {
                    Vechter x = vind(e);
                    if (x != null) klodder(x, v, tikken(), e);
                }
            }
        }
    }

    /**
     * Maps an entity back to its fighter by identity; null for entities outside this round.
     */
    private @Nullable Vechter vind(LivingEntity e) {
        for (Vechter x : vechters) {
            if (lijf(x) == e) return x;
        }
        return null;
    }

    /** Een treffer: een schild van voren houdt hem tegen, anders wordt het een klodder. */
    void raak(Vechter v, LivingEntity e, Vec3 richting) {
        // Hits on unknown or frozen targets are ignored.
        Vechter x = vind(e);
        int t = tikken();
        if (x == null || x.ingetaart(t)) return;
        // An active shield only helps when the throw comes from in front, see vanVoren.
        if (t < x.schildTot && vanVoren(e.getLookAngle(), richting)) {
            level.playSound(null, e.getX(), e.getY(), e.getZ(),
                    SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 0.8f, 1.4f);
            return;
        }
        klodder(x, v, t, e);

        // Flavour lines: a player hitting das in a revealed round hears das 1 in 4 times, and a
        // player hitting team 0's snacker bot gets a message 1 in 3 times.
        if (x.team == DAS && onthuld && v.deelnemer != null) {
            ServerPlayer p = speler(v.deelnemer);
            if (p != null && rnd.nextInt(4) == 0) dasZegt(p, "geraakt");
        } else if (x.team == 0 && x.deelnemer == null
                && x.soort == Soort.SNOEPER && v.deelnemer != null) {
            ServerPlayer p = speler(v.deelnemer);
            if (p != null && rnd.nextInt(3) == 0) {
                p.sendSystemMessage(Component.translatable(
                        "vadsrijk.z8spelen.taart.bram").withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** Of de worp van voren komt, tegen de kijkrichting in. */
    static boolean vanVoren(Vec3 kijk, Vec3 richting) {
        // Only horizontal directions count; a near-vertical look or throw never counts as frontal.
        Vec3 k = new Vec3(kijk.x, 0, kijk.z);
        Vec3 r = new Vec3(richting.x, 0, richting.z);
        // A dot product below -0.35 means the throw comes within about 70° of head-on. A look of
        // (0,0,1) against a throw of (0,0,-1) gives -1 and is blocked; a side throw of (1,0,0)
        // gives 0 and is not.
        return k.lengthSqr() > 1.0e-6 && r.lengthSqr() > 1.0e-6
                && k.normalize().dot(r.normalize()) < -0.35;
    }

    /**
     * Adds one hit to x, with v the thrower or null for a fall. Each hit earns the thrower one
     * point and the fifth three more, so a finishing hit is worth 4. Hits on a frozen fighter are
     * dropped, and klodders stays at five until the unfreeze resets it.
     */
    void klodder(Vechter x, @Nullable Vechter v, int t, LivingEntity lijf) {
        if (x.ingetaart(t)) return;
        x.klodders++;
        if (v != null) punten(v, 1);
        ServerPlayer px = x.deelnemer == null ? null : speler(x.deelnemer);
        if (px != null) slagroom(px, 24);

        if (x.klodders >= KLODDERS) {
            x.ingetaartTot = t + INGETAART;
            x.keerIngetaart++;
            // Freeze spot: players are held here and bots stand here.
            x.plek = lijf.position();
            // A frozen fighter loses a carried wedding cake.
            x.bruid = false;
            if (v != null) {
                punten(v, 3);
                ServerPlayer pv = v.deelnemer == null ? null : speler(v.deelnemer);
                if (pv != null) pv.sendOverlayMessage(Component.translatable(
                                "vadsrijk.z8spelen.taart.ingemaakt", lijf.getDisplayName())
                        .withStyle(ChatFormatting.GOLD));
            }
            if (px != null) {
                slagroom(px, INGETAART);
                px.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.taart.ingetaart")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                Taart.telIngetaart(px);
            } else if (x.bot != null) {
                x.bot.emotes.start(Emote.SMAKKEN, false, GuhEmotes.Source.SELF);
            }
            level.sendParticles(ParticleTypes.HEART, lijf.getX(), lijf.getY() + 1, lijf.getZ(),
                    4, 0.3, 0.3, 0.3, 0);
        }
    }

    /**
     * Points count toward the team total and, for players, also toward the participant score.
     */
    private void punten(Vechter v, int n) {
        v.punten += n;
        if (v.deelnemer != null) v.deelnemer.score += n;
    }

    /** Slagroom op het scherm, met de sterkte uit de lintjes van de speler. */
    private void slagroom(ServerPlayer p, int ticks) {
        // The payload value combines duration and strength as ticks·4 + strength, so 24 ticks at
        // strength 2 gives 98. Strength 0 or below sends no overlay, but the sound still plays.
        int groot = Lintjes.tag(p).getIntOr("slagroom", 2);
        if (groot > 0) {
            SpelPayloads.stuur(p, new SpelPayloads.Slagroom(ticks * 4 + groot));
        }
        geluid(p, net.minecraft.core.Holder.direct(SoundEvents.SLIME_BLOCK_BREAK), 0.7f, 1.2f);
    }

    /**
     * Layer index from TaartKaart for the fighter's position, or -1 when frozen or without an
     * entity.
     */
    private int laag(Vechter v) {
        LivingEntity e = lijf(v);
        return e == null || v.ingetaart(tikken()) ? -1
                : TaartKaart.laag(e.getX() - midden.x, e.getY() - midden.y, e.getZ() - midden.z);
    }

    /**
     * team ends as the one team with fighters on layer 3: -1 if none, -2 if several. An unchanged
     * holder continues the count, and any change restarts it. Example: team 1 alone on top from
     * tick 500 is recorded at 500, scores at 600, then every 100 ticks.
     */
    private void kers(int t) {
        int team = -1;
        for (Vechter v : vechters) {
            if (laag(v) == 3) {
                team = team == -1 || team == v.team ? v.team : -2;
            }
        }
        if (team >= 0 && team == kersTeam) {
            if (++kersTijd >= KERS) {
                kersTijd = 0;
                kers[team]++;
                // Only players of the holding team standing on top at that tick get a participant
                // score point; bots add nothing beyond the team's kers.
                for (Vechter v : vechters) {
                    if (v.team == team && laag(v) == 3 && v.deelnemer != null) {
                        v.deelnemer.score++;
                        ServerPlayer p = speler(v.deelnemer);
                        if (p != null) p.sendOverlayMessage(Component.translatable(
                                        "vadsrijk.z8spelen.taart.kers").withStyle(ChatFormatting.RED));
                    }
                }
            }
        } else {
            kersTeam = team;
            kersTijd = 0;
        }

        // A new wedding cake appears on the top layer at each multiple of 900 below DUUR, but only
        // if the previous one was picked up.
        if (t % BRUID == 0 && t < DUUR && bruidstaart == null) {
            bruidstaart = maak(SpelProp.nieuw(level, midden.add(-2.5, TaartKaart.HOOGTE[3], -1),
                    0f, "vr_z8_spel_bruidstaart",
                    "textures/vadsrijk/z8spelen/bruidstaart.png", "", 1f));
            zeg(Component.translatable("vadsrijk.z8spelen.taart.bruidstaart")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Per-tick bot behaviour: frozen handling, path walking, refilling, wedding cake pickup,
     * throwing and random shields, then a single position and facing update through zet.
     */
    private void bot(Vechter v, int t) {
        if (v.bot == null) return;
        if (v.ingetaart(t)) {
            // Frozen bots are pinned to the freeze spot.
            zet(v, v.plek, null);
            if (t == v.ingetaartTot - 1) {
                // terug naar je kant, eerst even kalmeren
                v.klodders = 0;
                v.taarten = TAARTEN;
                v.weg = new ArrayList<>();
                // Unfrozen bots reappear at the bottom node on their team's diagonal and idle 10
                // ticks.
                v.punt = TaartKaart.dichtst(0, Math.PI / 4 + v.team * Math.PI / 2);
                v.plek = TaartKaart.PUNT.get(v.punt).bij(midden);
                zet(v, v.plek, null);
                v.wacht = 10;
            }
            return;
        }
        Vec3 was = v.plek;

        // lopen
        if (v.weg.isEmpty()) {
            // With no path the bot idles out wacht, then kiesDoel builds a new path.
            if (--v.wacht <= 0) kiesDoel(v, t);
            else if (v.team == DAS && !onthuld && t < 100 && t % 20 == 0) {
                // wolkjes bij de nog niet onthulde das
                level.sendParticles(ParticleTypes.CLOUD, v.plek.x, v.plek.y + 0.2, v.plek.z,
                        3, 0.4, 0.05, 0.4, 0.01);
            }
        } else {
            TaartKaart.Kant k = v.weg.get(0);
            // Speed in blocks per tick is divided by edge length (floored at 0.1) to advance the
            // fraction: an attacker on a 3.4-block edge adds 0.05 a tick and arrives in 20 ticks.
            double v0 = v.soort == Soort.AANVALLER ? 0.17 : 0.14;
            v.langs += v0 / Math.max(0.1, k.lengte());
            if (v.langs >= 1) {
                v.langs = 0;
                v.punt = k.naar();
                v.weg.remove(0);
                v.plek = TaartKaart.PUNT.get(v.punt).bij(midden);
                // Guards linger 50 to 89 ticks at their destination, others 15 to 54.
                if (v.weg.isEmpty()) v.wacht = v.soort == Soort.BEWAKER ? 50 + rnd.nextInt(40) : 15 + rnd.nextInt(40);
            } else {
                v.plek = TaartKaart.op(k, v.langs, midden);
            }
        }
        v.stil = v.plek.distanceToSqr(was) < 1.0e-6 ? v.stil + 1 : 0;

        // bijvullen op de onderste laag
        if (v.taarten <= 0 && TaartKaart.PUNT.get(v.punt).laag() == 0 && v.weg.isEmpty()) {
            v.taarten = TAARTEN;
        }

        // Bots pick the cake up within about 3.5 blocks (distance squared 12), wider than players.
        if (bruidstaart != null && v.plek.distanceToSqr(bruidstaart.position()) < 12) {
            pakBruid(v, null);
        }

        Vec3 kijk = null;
        // No throws in the first 40 ticks; without a visible target the bot retries in 10 ticks.
        if (t >= v.gooi && (v.taarten > 0 || v.bruid) && t > 40) {
            Vechter doel = doelwit(v, t);
            if (doel != null) {
                LivingEntity e = lijf(doel);
                // The target's position becomes the facing for this tick.
                kijk = e.position();
                botGooi(v, e, t);
            } else {
                v.gooi = t + 10;
            }
        }

        // About one chance in 160 per ready tick to raise a shield.
        if (t >= v.schildKlaar && rnd.nextInt(160) == 0) schild(v, t);
        zet(v, v.plek, kijk);
    }

    /**
     * Faces kijk when given, else the walking direction from where the entity stands. Moves
     * shorter than 0.01 blocks horizontally leave the facing unchanged, so a standing bot keeps
     * its rotation. The reveal prop copies position and yaw.
     */
    private void zet(Vechter v, Vec3 waar, @Nullable Vec3 kijk) {
        Taartridder b = v.bot;
        Vec3 d = kijk != null ? kijk.subtract(waar) : waar.subtract(b.position());
        if (d.horizontalDistanceSqr() > 1.0e-4) {
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            b.setYRot(yaw);
            b.setYHeadRot(yaw);
            b.setYBodyRot(yaw);
        }
        b.setPos(waar.x, waar.y, waar.z);
        if (v.blij != null) {
            v.blij.setYRot(b.getYRot());
            v.blij.setPos(waar.x, waar.y, waar.z);
        }
    }

    /**
     * Picks a destination node on a layer chosen by role and pie count, then replaces the path
     * with TaartKaart's route from the current node.
     */
    private void kiesDoel(Vechter v, int t) {
        // zonder taarten terug naar de onderste laag om bij te vullen
        // aanvaller: laag 1 tot 3; bewaker: meestal de top, anders laag 2
        // snoeper: de lagere lagen, en eet soms zelf twee taarten op
        int laag = v.taarten <= 0 && !v.bruid ? 0 : switch (v.soort) {
            case AANVALLER -> 1 + rnd.nextInt(3);
            case BEWAKER -> rnd.nextInt(10) < 6 ? 3 : 2;
            case SNOEPER -> {
                if (v.taarten > 3 && rnd.nextInt(3) == 0) {
                    v.taarten -= 2;
                    v.bot.emotes.start(Emote.SMAKKEN, false, GuhEmotes.Source.SELF);
                }
                yield rnd.nextInt(3);
            }
        };
        List<Integer> punten = TaartKaart.RINGPUNTEN.get(laag);
        // The bot's angle around the centre, used to head straight down to the nearest bottom
        // node.
        double a = Math.atan2(v.plek.z - midden.z, v.plek.x - midden.x);
        int doel = laag == 0 ? TaartKaart.dichtst(0, a)
                : punten.get(rnd.nextInt(punten.size()));
        // The bot never picks the node it stands on; it takes the next one in the ring list
        // instead.
        if (doel == v.punt) doel = punten.get((punten.indexOf(doel) + 1) % punten.size());
        // Copied into a fresh list because bot() removes edges from it as they are walked.
        v.weg = new ArrayList<>(TaartKaart.weg(v.punt, doel));
        v.langs = 0;
    }

    private @Nullable Vechter doelwit(Vechter v, int t) {
        // dichtstbijzijnde vijand die je kan zien, niet door de muur heen
        Vechter beste = null;
        double bd = 17 * 17;
        // Sight is checked from 0.8 above the bot's feet to 60% up the target's height.
        Vec3 oog = v.plek.add(0, 0.8, 0);
        for (Vechter x : vechters) {
            LivingEntity e = lijf(x);
            if (x.team == v.team || x.ingetaart(t) || e == null) continue;
            // A random factor of 0.6 to 1.6 on the squared distance makes the 17-block limit act
            // as roughly 13 to 22 blocks, and a slightly farther enemy is sometimes picked.
            double d = e.position().distanceToSqr(v.plek) * (0.6 + rnd.nextDouble());
            if (d < bd && vrijZicht(oog, e.position().add(0, e.getBbHeight() * 0.6, 0))) {
                bd = d;
                beste = x;
            }
        }
        return beste;
    }

    /**
     * True when the segment hits no block collision shape; fluids are ignored.
     */
    private boolean vrijZicht(Vec3 a, Vec3 b) {
        return level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    /**
     * Aims a lobbed throw at e with a fixed horizontal speed of 0.95 blocks per tick.
     */
    private void botGooi(Vechter v, LivingEntity e, int t) {
        Vec3 van = v.plek.add(0, 0.85, 0);
        Vec3 naar = e.position().add(0, e.getBbHeight() * 0.5, 0);
        Vec3 d = naar.subtract(van);
        double h = Math.max(0.5, d.horizontalDistance());
        double hs = 0.95;
        // Flight time in ticks; the horizontal distance is floored at 0.5 so close targets don't
        // divide by near zero.
        double tijd = h / hs;
        // Vertical speed covers the height difference plus the gravity drop over the flight, with
        // 0.0225 half of ZWAARTE: a level target 9.5 blocks away takes 10 ticks and gets vy =
        // 0.0225·11 ≈ 0.25.
        double vy = d.y / tijd + 0.0225 * (tijd + 1);

        // de das gooit in de laatste tikken expres mis als hij anders zou winnen
        double fout = v.soort == Soort.AANVALLER ? 0.085 : 0.12;
        // The wide spread needs a revealed round, a das bot, dasVerliest, under 200 ticks left and
        // das strictly leading per wint.
        if (onthuld && v.team == DAS && dasVerliest && DUUR - t < 200
                && wint(DAS)) fout = 0.9;

        // Gaussian error in radians on the heading, and half as much on vertical speed.
        double yaw = Math.atan2(d.z, d.x) + rnd.nextGaussian() * fout;
        gooi(v, v.bot, van, new Vec3(Math.cos(yaw) * hs,
                vy + rnd.nextGaussian() * fout * 0.5,
                Math.sin(yaw) * hs), v.bruid);
        // A carried wedding cake is thrown first and costs no pie.
        if (v.bruid) v.bruid = false;
        else v.taarten--;
        // The next throw comes 44 to 85 ticks later, 20 more for snackers.
        v.gooi = t + 44 + rnd.nextInt(42) + (v.soort == Soort.SNOEPER ? 20 : 0);
    }

    /** Punten van een team: kersen plus de punten van zijn vechters. */
    int teamPunten(int team) {
        // Recomputed on each call by scanning all fighters.
        int n = kers[team];
        for (Vechter v : vechters) n += v.team == team ? v.punten : 0;
        return n;
    }

    /**
     * True only if the team has strictly more points than every other; a tie means no team wins.
     */
    boolean wint(int team) {
        for (int x = 0; x < 4; x++) {
            if (x != team && teamPunten(x) >= teamPunten(team)) return false;
        }
        return true;
    }

    /**
     * Builds two HUD lines: all four team totals in team colours, then the player's pies (1 while
     * carrying the wedding cake), hits and the hit limit.
     */
    @Override
    protected void hud(Deelnemer d, CompoundTag tag) {
        Vechter v = van(d);
        if (v == null) return;
        MutableComponent c = Component.empty();
        for (int x = 0; x < 4; x++) {
            c.append(Component.literal(x > 0 ? "  " : "")
                    .append(Component.translatable("vadsrijk.z8spelen.orde." + TEAMS.get(x))
                            .withColor(KLEUR[x] & 0xFFFFFF))
                    .append(" " + teamPunten(x)));
        }
        regel(tag, c);
        regel(tag, Component.translatable("vadsrijk.z8spelen.taart.hud",
                v.bruid ? "1" : String.valueOf(v.taarten), v.klodders, KLODDERS));
    }

    /**
     * Names the leading team, ties going to the lowest index, with its total and the player's own
     * team total. In a revealed round flagged players get a das line: wint if das leads, verliest
     * if the player's team leads, otherwise meedoen.
     */
    @Override
    protected void naUitslag(Deelnemer d, @Nullable ServerPlayer p, @Nullable Uitslag u) {
        Vechter v = van(d);
        if (p == null || v == null) return;
        int beste = 0;
        for (int x = 1; x < 4; x++) {
            if (teamPunten(x) > teamPunten(beste)) beste = x;
        }
        p.sendSystemMessage(Component.translatable("vadsrijk.z8spelen.taart.einde",
                        Component.translatable("vadsrijk.z8spelen.orde." + TEAMS.get(beste)),
                        teamPunten(beste), teamPunten(v.team))
                .withStyle(ChatFormatting.YELLOW));
        if (onthuld) {
            dasZegt(p, beste == DAS ? "wint" : beste == v.team ? "verliest" : "meedoen");
        }
    }

    /**
     * Callbacks are cleared before each stop, so no projectile can still reach raak or spat on
     * this finished round.
     */
    @Override
    protected void opgeruimd() {
        for (Schoten.Schot s : schoten) {
            s.opRaak = null;
            s.opEinde = null;
            s.stop();
        }
        schoten.clear();
        bruidstaart = null;
    }

    /**
     * Snapshot of the four team totals in TEAMS order.
     */
    int[] stand() {
        return new int[] {teamPunten(0), teamPunten(1), teamPunten(2), teamPunten(3)};
    }

}
