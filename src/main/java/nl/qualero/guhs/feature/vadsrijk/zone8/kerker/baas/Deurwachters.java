/*
 * Runs a kerker boss that mixes three timed attacks with a door mechanic triggered at each phase
 * change. vecht counts down the attack cooldowns each call, and kiesAanval fires the first ready
 * attack. opFase calls samenDoor, which sets the synced DEUR flag, making the boss busy and
 * immune, and places two numbered push spots. A player using a spot reaches duw, which records
 * that spot's game time. When the other spot was pushed within venster(players) ticks, door ends
 * the door phase, stuns the boss and starts 160 ticks of extra damage taken. If deurT reaches
 * OPGEVEN first, the door ends without that reward.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8KerkerRegistry;

/**
 * De Deurwachters: een kerkerbaas met hakken, een buiging en een dans. Bij elke fase gaan ze aan de
 * deur staan; pas als beide duwplekken kort na elkaar gebruikt worden, gaan ze door en zijn ze even
 * kwetsbaar.
 */
public class Deurwachters extends Z8KerkerBaas {

    /**
     * Synced entity data, so the door state is also available on the client side through
     * aanDeDeur().
     */
    private static final EntityDataAccessor<Boolean> DEUR =
            SynchedEntityData.defineId(Deurwachters.class, EntityDataSerializers.BOOLEAN);

    /** Ticks aan de deur voordat ze het opgeven. */
    public static final int OPGEVEN = 600;

    /** Hoeveel ticks er tussen de twee duwen mag zitten, naar het aantal spelers. */
    public static int venster(int spelers) {
        // One or zero players get 160 ticks, two players 60, and three or more only 40.
        return spelers <= 1 ? 160 : spelers == 2 ? 60 : 40;
    }

    /**
     * Maps push-spot number 0 or 1 to the game time of its latest push. It is cleared when a door
     * phase starts and when it ends, so pushes never pair across phases.
     */
    private final Map<Integer, Long> duw = new HashMap<>();
    /**
     * deurT counts ticks spent at the door. klap counts down the vulnerability window that door()
     * starts at 160.
     */
    private int deurT, klap;
    /**
     * Decremented once per vecht call, so the first hak, buig and dans become ready after 50, 110
     * and 160 calls respectively.
     */
    private int hakCd = 50, buigCd = 110, dansCd = 160;

    /**
     * Counters raised on each hak, buiging, dans and successful joint push.
     */
    public int hakken, buigingen, dansen, samen;

    public Deurwachters(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DEUR, false);
    }

    public boolean aanDeDeur() {
        return entityData.get(DEUR);
    }

    @Override
    public String baasId() {
        return "deurwachters";
    }

    @Override
    protected String arenaNaam() {
        return "z8kerker:deurwachters";
    }

    @Override
    protected String standInThema() {
        return "ketelsmoor";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"aanval", "hak_l", "hak_r", "buig", "dans", "val"};
    }

    @Override
    protected double hp(int level) {
        // Example: level 10 gives 7500 + 2650 = 10150.
        return 7500 + 265 * level;
    }

    @Override
    protected double klap(int level) {
        // Example: level 10 gives 18 + 21 = 39.
        return 18 + 2.1 * level;
    }

    @Override
    public Element standaardElement() {
        return Element.GEEN;
    }

    @Override
    protected double[] fases() {
        return new double[]{0.5, 0.2};
    }

    @Override
    protected double jaagSnelheid() {
        return 0.7;
    }

    /**
     * While the flag is set, the boss counts as busy and also as immune.
     */
    @Override
    protected boolean bezig() {
        return aanDeDeur();
    }

    @Override
    protected boolean immuun() {
        return aanDeDeur();
    }

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // Damage taken is multiplied by 1.4 while a door breakthrough's klap window is still
        // running.
        return klap > 0 ? 1.4 : 1.0;
    }

    @Override
    protected void opFase(int fase) {
        // Every phase transition sends the boss back to the door, but only on the server level.
        if (level() instanceof ServerLevel sl) samenDoor(sl);
    }

    /** Zet de duwplekken neer en brengt de wachters aan de deur. */
    public void samenDoor(ServerLevel sl) {
        // Old push spots and recorded push times are cleared first, so a new door phase never
        // inherits spots or pushes from the previous one.
        ruim(Z8KerkerRegistry.DUWPLEK.get());
        duw.clear();
        deurT = 0;
        ontwaak();
        entityData.set(DEUR, true);
        getNavigation().stop();
        // The z offset is min(8, zStraal() - 5). For example, a radius of 20 gives 8 and a radius
        // of 10 gives 5.
        Vec3 m = zMidden().add(0, 0, Math.min(8, zStraal() - 5));
        setPos(m.x, m.y, m.z);
        setYRot(0);
        setYBodyRot(0);
        setYHeadRot(0);
        // The index i passed to zetDoel is the number doelGebruikt later hands to duw, which pairs
        // spot i with spot 1 - i.
        for (int i = 0; i < 2; i++) // de twee duwplekken, links en rechts
            zetDoel(sl, Z8KerkerRegistry.DUWPLEK.get(), i, 0, plek(i == 0 ? -1.7 : 1.7, 0.4, -1.4));
        // Spots are turned to yaw 180, facing opposite the boss, whose rotations were just set to
        // 0.
        for (Z3Doel d : doelen(Z8KerkerRegistry.DUWPLEK.get())) d.kijk(180f);
        kaart(key("deur.samen"), 0xA040FF);
        praat("deur.na_u.1");
        later(24, () -> praat("deur.na_u.2"));
        zegAlle(key("deur.duw"), ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Uses of other target types, and pushes made while the boss is not at the door, are
        // ignored.
        if (d.getType() == Z8KerkerRegistry.DUWPLEK.get() && aanDeDeur()) duw(sl, d.nummer, p);
    }

    /**
     * Records this spot's time and plays effects; the sound pitch is 0.7 for spot 0 and 1.0 for
     * spot 1. Example: with two fighters, spot 0 at tick 1000 and spot 1 at tick 1050 give 50 ≤
     * 60, so door follows. Pushing the same spot twice only refreshes its own time.
     */
    public void duw(ServerLevel sl, int i, @Nullable ServerPlayer p) {
        long nu = sl.getGameTime();
        duw.put(i, nu);
        Vec3 v = plek(i == 0 ? -1.7 : 1.7, 1.2, -0.8);
        sl.sendParticles(ParticleTypes.POOF, v.x, v.y, v.z, 8, 0.3, 0.3, 0.3, 0.03);
        sl.playSound(null, blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.PLAYERS, 1.4f, 0.7f + 0.3f * i);
        Long ander = duw.get(1 - i);
        // The window uses the number of fighters at the moment of the second push.
        if (ander != null && nu - ander <= venster(strijders().size())) door(sl);
        else zegAlle(key("deur.een"), ChatFormatting.GOLD);
    }

    private void door(ServerLevel sl) {
        samen++;
        eindeDeur();
        klap = 160;
        speel("val");
        // The boss is stunned for 100 ticks right after the breakthrough.
        Statussen.geef(this, Status.VERDOOFD, 100, 1, null); // verdoofd na de doorbraak
        List<ServerPlayer> l = strijders();
        // The total of 5% of maxVadsZonderZone() is split evenly as true damage. With 4 fighters,
        // each takes 1.25%.
        for (ServerPlayer p : l)
            Schade.doe(new Schade.Klap(p, this, maxVadsZonderZone() * 0.05 / Math.max(1, l.size()),
                    Element.GEEN, Schade.Soort.WAAR, false, "z8kerker_deur"));
        kaart(key("deur.door"), 0xFFD24A);
        praat("deur.door.zin");
        sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.4f, 1.2f);
        Z7Vfx.golf(sl, position(), 5, 0xFFD24A);
    }

    private void eindeDeur() {
        entityData.set(DEUR, false);
        ruim(Z8KerkerRegistry.DUWPLEK.get());
        duw.clear();
        // Guarantees at least 30 ticks of rustT after the door ends, whether the wachters broke
        // through or gave up.
        rustT = Math.max(rustT, 30);
    }

    // ---- aanvallen ----

    public void hak(ServerLevel sl, boolean linkse) {
        hakken++;
        Vec3 van = plek(linkse ? 1.6 : -1.6, 0, 0.5);
        Vec3 naar = plek(linkse ? 1.6 : -1.6, 0, 10);
        Z7Vfx.lijn(sl, van, naar, 2.6, tg(24), 0xFF2A2A);
        speel(linkse ? "hak_l" : "hak_r");
        Z6Vfx.cast(this, "deur_hak", tg(24));
        // The hit check uses player positions at the end of the tg(24) telegraph. Only players
        // within 1.3 of the telegraphed strip and within 3 blocks vertically are hit.
        later(tg(24), () -> {
            sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1, 0.8f);
            Z6Vfx.zand(sl, naar, 1);
            for (ServerPlayer p : strijders())
                if (inStrook(p.position(), van, naar, 1.3) && Math.abs(p.getY() - van.y) < 3)
                    mech(p, 0.22, "deur_hak");
        });
    }

    public void buig(ServerLevel sl) {
        buigingen++;
        Vec3 c = plek(0, 0, 3.2);
        speel("buig");
        praat("deur.buig");
        inslag(c, 4, 30, 0.2, "deur_buig", null, ParticleTypes.CRIT);
    }

    public void dans(ServerLevel sl, @Nullable ServerPlayer op) {
        // An explicit target takes precedence over zDoel(). With neither, nothing happens and
        // dansen is not counted.
        ServerPlayer d = op != null ? op : zDoel();
        if (d == null) return;
        dansen++;
        kijkNaar(d.position());
        Vec3 van = position();
        // The end point, 13 blocks ahead, is fixed before the telegraph, so the dash follows the
        // shown line even if the target moves.
        Vec3 naar = voetVan(van.add(voor().scale(13)));
        Z7Vfx.lijn(sl, van, naar, 4.6, tg(30), 0xFF2A2A);
        speel("dans");
        Z6Vfx.cast(this, "deur_dans", tg(30));
        later(tg(30), () -> {
            Set<UUID> geraakt = new HashSet<>();
            // f rises by 1/12 per step, so at t = 6 the boss is halfway. The task ends by
            // returning true once f reaches 1. The geraakt set limits each player to one hit per
            // dash.
            taak(t -> {
                double f = Math.min(1, t / 12.0);
                Vec3 v = van.lerp(naar, f);
                setPos(v.x, getY(), v.z);
                setDeltaMovement(Vec3.ZERO);
                for (ServerPlayer p : strijders())
                    if (!geraakt.contains(p.getUUID())
                            && vlak(p, v) < 2.6 && Math.abs(p.getY() - v.y) < 3) {
                        geraakt.add(p.getUUID());
                        mech(p, 0.24, "deur_dans");
                        duw(p, v, 0.9);
                    }
                return f >= 1;
            });
        });
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Priority is dans, then buig, then hak, so a ready dans always wins over the other two.
        if (l.isEmpty()) return;
        if (dansCd <= 0) {
            dans(sl, null);
            dansCd = 240;
            rustT = tg(30) + 30;
            laatsteAanval = "dans";
        } else if (buigCd <= 0) {
            buig(sl);
            buigCd = 170;
            rustT = tg(30) + 12;
            laatsteAanval = "buig";
        } else if (hakCd <= 0) {
            ServerPlayer d = zDoel();
            // The first hak goes to the target's side along links(), or to linkse when there is no
            // target. The follow-up 18 ticks later hits the other side, unless the boss has gone
            // to the door in between.
            boolean li = d == null
                    || d.position().subtract(position()).dot(links()) > 0;
            hak(sl, li);
            later(tg(18), () -> {
                if (!aanDeDeur()) hak(sl, !li); // tweede hak aan de andere kant
            });
            hakCd = 110;
            rustT = tg(44) + 10;
            laatsteAanval = "hak";
        } else rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns keep counting down during a door phase, so attacks can be ready as soon as it
        // ends.
        hakCd--;
        buigCd--;
        dansCd--;
        if (klap > 0) klap--;
        if (aanDeDeur()) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            deurT++;
            // Fires at deurT 70, 160, 250 and so on. After tg(26), players between 3.2 and 8
            // blocks horizontally from the captured centre are hit.
            if (deurT % 90 == 70) { // elke 90 ticks een ring rond de deur
                Vec3 c = position();
                Z7Vfx.donut(sl, c, 3.2, 8, tg(26), 0xFF2A2A);
                praat("deur.na_u." + (1 + deurT / 90 % 2));
                later(tg(26), () -> {
                    Z7Vfx.golf(sl, c, 8, 0xB890F0);
                    for (ServerPlayer p : strijders()) {
                        double q = vlak(p, c);
                        if (q >= 3.2 && q <= 8 && Math.abs(p.getY() - c.y) < 3)
                            mech(p, 0.16, "deur_na_u");
                    }
                });
            }
            // Giving up at 600 ticks ends the door phase without the stun, damage share or klap
            // window that door() grants.
            if (deurT >= OPGEVEN) {
                zegAlle(key("deur.opgeven"), ChatFormatting.GRAY);
                eindeDeur();
            }
        }
    }

    @Override
    protected void opPlof() {
        // The door flag is dropped before the base handling, so the boss is no longer immune or
        // busy from that point on.
        entityData.set(DEUR, false);
        super.opPlof();
        praat("deur.blij");
    }

    @Override
    protected void opgevrolijktAlle(ServerLevel sl, Set<ServerPlayer> wie) {
        super.opgevrolijktAlle(sl, wie);
        zegAlle(key("deur.open"), ChatFormatting.GREEN);
    }
}
