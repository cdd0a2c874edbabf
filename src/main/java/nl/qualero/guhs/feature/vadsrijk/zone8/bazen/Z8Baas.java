package nl.qualero.guhs.feature.vadsrijk.zone8.bazen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;

/**
 * De gemeenschappelijke basis van Zone 8-bazen, bovenop {@link Z3Baas}.
 *
 * <p>Wat er bijkomt:</p>
 * <ul>
 *   <li>een <b>slaaptoestand</b>: een slapende baas is immuun en stil tot
 *       {@link #maakWakker} hem wekt;</li>
 *   <li>een <b>doelenbeheer</b> voor de doelen die de baas erbij oproept, met
 *       voor-, links- en plekhulpjes om ze te positioneren;</li>
 *   <li>een gezamenlijke afhandeling bij het opvrolijken (verslaan).</li>
 * </ul>
 *
 * <p>Taal-sleutels: {@code vadsrijk.<taal>.baas.<id>}, {@code vadsrijk.<taal>.immuun.<id>}
 * en {@code vadsrijk.<taal>.slaapt}.</p>
 */
public abstract class Z8Baas extends Z3Baas {

    /** Goudkleur. */
    public static final int GOUD = 0xFFD24A;
    /** Roestkleur. */
    public static final int ROEST = 0xC8703A;
    /** Lila. */
    public static final int LILA = 0xB890F0;

    /** Is de baas wakker? */
    private boolean wakker = !beginSlapend();

    /** Doelen die deze baas heeft opgeroepen. */
    protected final List<Z3Doel> doelen = new ArrayList<>();

    /**
     * The field wakker is set from beginSlapend() after this super call returns but before
     * subclass fields are set. An override must therefore not read subclass fields. During the
     * Z3Baas constructor itself wakker is still false, so slaapt() and immuun() report sleeping.
     */
    protected Z8Baas(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** De taal-map onder {@code vadsrijk.}. Zone 8: "z8bazen". */
    protected String taal() {
        return "z8bazen";
    }

    protected String key(String k) {
        return "vadsrijk." + taal() + "." + k;
    }

    /**
     * De melding die na de overwinning aan elke deelnemer wordt gestuurd,
     * of {@code null} als deze baas er geen heeft.
     */
    @Nullable
    protected String melding() {
        return null;
    }

    /** Slaapt de baas bij binnenkomst? Dan is hij onraakbaar tot hij gewekt wordt. */
    protected boolean beginSlapend() {
        return false;
    }

    /** Is de baas wakker, en dus vechtbaar? */
    public boolean wakker() {
        return wakker;
    }

    /** Wekt de baas, tenzij hij al wakker of al verslagen is. */
    public void maakWakker(@Nullable ServerPlayer wek) {
        // A defeated boss stays as it is. opWakker runs only on an actual change from sleeping to
        // awake, after rustT is set to 60.
        if (wakker || geplofd()) {
            return;
        }
        wakker = true;
        rustT = 60;
        opWakker(wek);
    }

    /** Sub-hook: direct na het wekken. */
    protected void opWakker(@Nullable ServerPlayer wek) {
    }

    protected String slaapKey() {
        return key("slaapt");
    }

    @Override
    protected boolean slaapt() {
        return !wakker;
    }

    @Override
    public boolean stil() {
        // Slapend telt als stil.
        return super.stil() || !wakker;
    }

    @Override
    public boolean magIntro(ServerPlayer p) {
        // Een slapende baas krijgt nog geen intro.
        return wakker && super.magIntro(p);
    }

    @Override
    protected boolean immuun() {
        // Slapend is de baas immuun; de melding komt dan uit slaapKey().
        return !wakker;
    }

    @Override
    protected String immuunKey() {
        // Awake, each boss has its own immune key by baasId; asleep, all share the slaapt key.
        return wakker ? key("immuun." + baasId()) : slaapKey();
    }

    @Override
    public String titelKey() {
        return key("baas." + baasId());
    }

    @Override
    public int baasZone() {
        return 8;
    }

    @Override
    protected boolean hogeZone() {
        return true;
    }

    @Override
    public void intro(ServerPlayer p, boolean eersteKeer) {
        super.intro(p, eersteKeer);
        Tips.toon(p, key("tip.baas_" + baasId()));
    }

    @Override
    public int xp() {
        // The level is clamped to 1..99 before the lookup, and the result is at least 1. If
        // beloningXp gives 1000, the default share of 0.35 yields 350.
        int lvl = Math.max(1, Math.min(99, mobLevel()));
        return (int) Math.max(1, Math.round(Levels.beloningXp(lvl) * xpDeel()));
    }

    /** Fractie van de beloning-XP die deze baas oplevert. */
    protected double xpDeel() {
        return 0.35;
    }

    /** Na zoveel ticks raakt de baas in enrage. */
    @Override
    protected int enrageTicks() {
        // 200 * 54 = 10800 ticks, nine minutes at 20 ticks per second.
        return 200 * 54;
    }

    /** Het thema als er geen eigen baasthema is. */
    protected String standInThema() {
        return "algemeen";
    }

    @Nullable
    @Override
    public Identifier muziek() {
        // Theme choice: the boss's own id, else standInThema(), else "algemeen". The last is used
        // even if it is not in BAAS_THEMAS.
        String thema = GeluidPlan.BAAS_THEMAS.contains(baasId())
                ? baasId()
                : GeluidPlan.BAAS_THEMAS.contains(standInThema()) ? standInThema() : "algemeen";
        return Guhs.id(GeluidPlan.baasId(thema));
    }

    @Override
    protected LootTabel.Resultaat kistInhoud(ServerPlayer p, boolean eersteKill) {
        return Z8BazenLoot.kist(baasId(), p, mobLevel(), eersteKill, getRandom());
    }

    /** Korte spreekregel uit de taaltabel, in woorden van deze baas. */
    public void praat(String k, Object... args) {
        spreek(key(k), args);
    }

    @Override
    public boolean shouldBeSaved() {
        // De baas wordt niet opgeslagen.
        return false;
    }

    // --- doelenbeheer ----------------------------------------------------

    /**
     * Roept een doel bij deze baas op en houdt het bij. Geeft het nieuwe doel
     * terug, of {@code null} als het niet gemaakt kon worden.
     */
    @Nullable
    protected Z3Doel zetDoel(ServerLevel sl, EntityType<? extends Z3Doel> soort, int nummer, double hp, Vec3 plek) {
        // create can return null; the caller then gets null and nothing is tracked.
        Z3Doel d = soort.create(sl, EntitySpawnReason.MOB_SUMMONED);
        if (d == null) {
            return null;
        }
        // Minstens 1 hp; alleen raakbaar met hp boven nul.
        d.koppel(this, nummer, Math.max(1, hp), plek);
        d.zetRaakbaar(hp > 0);
        sl.addFreshEntity(d);
        doelen.add(d);
        return d;
    }

    /** Haalt een doel weg (discard) en vergeet het. */
    protected void doelWeg(Z3Doel d) {
        doelen.remove(d);
        d.discard();
    }

    /** De levende doelen van deze soort, als nieuwe lijst. Verwijderde doelen worden vergeten. */
    public List<Z3Doel> doelen(EntityType<?> soort) {
        // Removed doelen stay in the list until this call drops them.
        doelen.removeIf(Entity::isRemoved);
        List<Z3Doel> resultaat = new ArrayList<>();
        for (Z3Doel d : doelen) {
            if (d.getType() == soort) {
                resultaat.add(d);
            }
        }
        return resultaat;
    }

    protected void ruim(EntityType<?> soort) {
        // doelen(soort) returns a new list, so doelWeg can shrink the field while this loop runs.
        for (Z3Doel d : doelen(soort)) {
            doelWeg(d);
        }
    }

    protected void ruimAlles() {
        // Each doel is discarded from a copy, then the list is emptied at once.
        for (Z3Doel d : new ArrayList<>(doelen)) {
            d.discard();
        }
        doelen.clear();
    }

    @Override
    public void remove(Entity.RemovalReason reden) {
        // Met de baas verdwijnen ook zijn doelen.
        ruimAlles();
        super.remove(reden);
    }

    // --- statussen -------------------------------------------------------

    /** Haalt de verdoving van de baas weg. */
    protected void ontwaak() {
        Statussen.wis(this, Status.VERDOOFD);
    }

    // --- positioneren ----------------------------------------------------

    /** Vooruit (het gezicht) in het horizontale vlak. */
    public Vec3 voor() {
        // At yaw 0 forward is +Z; at yaw 90 it is -X.
        double hoek = Math.toRadians(yBodyRot);
        return new Vec3(-Math.sin(hoek), 0, Math.cos(hoek));
    }

    /** Links van de baas &mdash; rechts is de minus. */
    public Vec3 links() {
        double hoek = Math.toRadians(yBodyRot);
        // At yaw 0 this is +X; it is voor() turned a quarter to the left.
        return new Vec3(Math.cos(hoek), 0, Math.sin(hoek));
    }

    /**
     * Een plek ten opzichte van de baas: {@code links} naar links (negatief is rechts),
     * {@code op} omhoog en {@code voor} naar voren.
     */
    public Vec3 plek(double links, double op, double voor) {
        // Example: at yaw 0, plek(2, 1, 3) is position plus (2, 1, 3).
        return position().add(links().scale(links)).add(0, op, 0).add(voor().scale(voor));
    }

    /** Draai het hele lijf en het hoofd naar {@code blik} (alléén horizontaal). */
    protected void kijkNaar(Vec3 blik) {
        // The inverse of voor(): a target straight along +Z gives yaw 0, along -X gives 90. Height
        // difference is ignored.
        float hoek = (float) Math.toDegrees(Math.atan2(-(blik.x - getX()), blik.z - getZ()));
        setYRot(hoek);
        setYBodyRot(hoek);
        setYHeadRot(hoek);
    }

    // --- meeleven --------------------------------------------------------

    /** Wie meetelt bij het verslaan: bijdragers binnen 96 blokken, of wie in de zone meedoet. */
    protected Set<ServerPlayer> deelnemers(ServerLevel sl) {
        Set<ServerPlayer> wie = new LinkedHashSet<>();
        for (ServerPlayer p : sl.players()) {
            // A contributor counts only within 96 blocks. Zone participants who pass testFilter
            // count at any distance. The set has no duplicates and keeps player order.
            boolean nabij = bijdragen().spelers().contains(p.getUUID()) && p.distanceTo(this) <= 96;
            if (nabij || (zDoetMee(p) && testFilter.test(p))) {
                wie.add(p);
            }
        }
        return wie;
    }

    @Override
    public void verslagen(@Nullable LivingEntity doder) {
        // The earlier state is taken before super.verslagen. Only the call that turns geplofd from
        // false to true hands out the rewards; repeated calls return early.
        boolean waseer = geplofd();
        super.verslagen(doder);
        if (waseer || !geplofd() || !(level() instanceof ServerLevel sl)) {
            return;
        }
        // Alleen op het moment van verslaan: doelen opruimen, dan elke deelnemer afhandelen.
        Set<ServerPlayer> wie = deelnemers(sl);
        ruimAlles();
        for (ServerPlayer p : wie) {
            String heldRegel = melding();
            if (heldRegel != null) {
                NpcApi.meld(p, "z8", heldRegel);
            }
            opgevrolijkt(p);
        }
        opgevrolijktAlle(sl, wie);
    }

    /** Sub-hook: per deelnemer na het opvrolijken. */
    protected void opgevrolijkt(ServerPlayer p) {
    }

    /** Sub-hook: eenmaal voor alle deelnemers samen. */
    protected void opgevrolijktAlle(ServerLevel sl, Set<ServerPlayer> wie) {
    }

    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        // The effect size is the bounding-box width clamped to 1.5..4. A width of 6 gives 4.
        Z7Vfx.feest(sl, position().add(0, getBbHeight() / 2.0, 0), Math.max(1.5, Math.min(4, getBbWidth())));
        sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1.0F, 1.4F);
    }

    /** Horizontale afstand van de speler tot {@code plek}. */
    public static double vlak(Player p, Vec3 plek) {
        // Only x and z count; height is ignored.
        double dx = p.getX() - plek.x;
        double dz = p.getZ() - plek.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
