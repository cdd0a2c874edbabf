/*
 * Runs a boss fight around four fire bowls that the boss spawns at the corners of its zone, where
 * bowl stand 1 means burning and 0 means out. The boss puts bowls out through doof, and players
 * relight them through doelGebruikt with two uses per bowl. The boss is immune once all four bowls
 * are out. kiesAanval places the bowls on its first call and then tries its attacks in a fixed
 * order: extinguish, smoke bomb, doverklap. vecht counts down the attack cooldowns and keeps up
 * the darkness and flame effects. All of these share the schalen UUID list, and remove discards
 * the bowls with the boss.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;

/**
 * Glimmertje: vier vuurschalen in de zaal die hij dooft en spelers weer
 * aansteken. Zijn alle vier gedoofd, dan is hij immuun. Fase 2 (50%) roept
 * lampendovers op.
 */
public class Glimmertje extends Z6Baas {

    /**
     * Attack cooldowns in calls to vecht, reset by kiesAanval when the attack fires. Because of
     * these start values, doverklap becomes ready first (after 60), then rookbom (140), then doof
     * (200).
     */
    private int doofCd = 200;
    private int klapCd = 60;
    private int rookCd = 140;
    /**
     * Only UUIDs are stored, and each lookup goes through the level, so a bowl that no longer
     * exists simply drops out of schalen() and uit().
     */
    private final List<UUID> schalen = new ArrayList<>();
    /**
     * Running totals: gedoofd goes up in doof's delayed step and aangestoken goes up in
     * doelGebruikt when a bowl is lit.
     */
    public int gedoofd;
    public int aangestoken;

    public Glimmertje(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override protected boolean isMika() { return true; }
    @Override public String baasId() { return "glimmertje"; }
    @Override protected String[] actieAnimaties() { return new String[]{"aanval", "doof", "gooi", "fluit"}; }
    /**
     * Health and hit both scale linearly with level; at level 10 that gives 11500 + 3900 = 15400
     * health and 21 + 24 = 45 per hit.
     */
    @Override protected double hp(int level) { return 11500 + 390 * level; }
    @Override protected double klap(int level) { return 21 + 2.4 * level; }
    @Override public Element standaardElement() { return Element.VUUR; }
    /**
     * A single threshold at half health; opFase ignores its fase argument, so it does the same
     * whatever phase it gets.
     */
    @Override protected double[] fases() { return new double[]{0.5}; }

    /** Hoeveel schalen al gedoofd zijn. */
    public int uit() {
        // A bowl missing from the level counts as neither out nor burning, so the result can be
        // below four even when every remaining bowl is dark.
        int n = 0;
        for (Z3Doel d : schalen()) if (d.stand() == 0) n++;
        return n;
    }

    public List<Z3Doel> schalen() {
        List<Z3Doel> l = new ArrayList<>();
        if (level() instanceof ServerLevel sl)
            for (UUID u : schalen)
                if (sl.getEntity(u) instanceof Z3Doel d) l.add(d);
        return l;
    }

    /** Immuun zodra alle vier schalen gedoofd zijn. */
    @Override
    protected boolean immuun() {
        // Before zetSchalen has run the list is empty and there is no immunity; immunity also
        // needs four live bowls with stand 0, so with a bowl gone it cannot trigger.
        return !schalen.isEmpty() && uit() >= 4;
    }

    @Override
    protected String immuunKey() { return "vadsrijk.z6wezens.gl.donker"; }

    private static final int GRIJS_TELEGRAAF = 6974066;

    /**
     * Telegraph circles turn grey once three or more bowls are out, so kleur(0xFF2A2A) yields
     * GRIJS_TELEGRAAF when uit() is 3.
     */
    private int kleur(int k) {
        return uit() >= 3 ? GRIJS_TELEGRAAF : k;
    }

    // --- Setup --------------------------------------------------------------------------

    private void zetSchalen(ServerLevel sl) {
        // kiesAanval calls this on every pass, so this guard limits placement to one run as long
        // as at least one UUID was stored.
        if (!schalen.isEmpty()) return;
        // The corner offset is the zone radius minus 3, truncated and never below 3; a radius of
        // 10 gives 7, and a radius of 5 gives 2, which is raised to 3.
        int o = Math.max(3, (int) zStraal() - 3);
        int[][] hoeken = {{-o, -o}, {o, -o}, {o, o}, {-o, o}};
        for (int i = 0; i < 4; i++) {
            Vec3 v = voetVan(zMidden().add(hoeken[i][0], 0, hoeken[i][1]));
            // Only a result that is a Z3Doel is spawned and recorded; otherwise that corner stays
            // empty.
            if (Z6WezensRegistry.VUURSCHAAL.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Z3Doel d) {
                d.koppel(this, i, 1000.0, v);
                d.zetRaakbaar(false);
                d.zetStand(1);                 // al branden in het duister
                sl.addFreshEntity(d);
                schalen.add(d.getUUID());
            }
        }
    }

    /** Doof een schaal, na ticks vertraging (of meteen bij 0). */
    public void doof(ServerLevel sl, Z3Doel d, int ticks) {
        // The beam from the boss to the bowl is drawn only for a delayed extinguish and lasts
        // exactly as long as the delay.
        if (ticks > 0) Z6Vfx.lijn(sl, voetVan(position()), d.position(), 1.2, ticks,
                10502399);
        speel("doof");
        Runnable r = () -> {
            // Checked when the step runs, not when it is queued: a bowl that was removed or is
            // already out in the meantime is skipped, so one bowl is never counted twice.
            if (!d.isAlive() || d.stand() != 1) return;
            d.zetStand(0);
            gedoofd++;
            sl.playSound(null, d.blockPosition(), SoundEvents.CANDLE_EXTINGUISH,
                    SoundSource.HOSTILE, 2f, 0.6f);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, d.getX(), d.getY() + 1.2,
                    d.getZ(), 20, 0.3, 0.4, 0.3, 0.02);
            zeg("vadsrijk.z6wezens.gl.gedoofd", ChatFormatting.GRAY, uit());
        };
        if (ticks > 0) later(ticks, r); else r.run();
    }

    /** Vuur op een schaal zetten: twee keer gebruiken steekt hem aan. */
    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        // Bowls that do not belong to this boss are ignored.
        if (!(level() instanceof ServerLevel sl) || !schalen.contains(d.getUUID())) return;
        if (d.stand() == 1) return;             // al aan
        // The use count is kept on the bowl itself: the first use stores 1 and shows a hint, and
        // the second reaches 2, resets to 0 and lights the bowl, so every relight takes two uses.
        int klik = d.getPersistentData().getIntOr("klik", 0) + 1;
        if (klik < 2) {
            d.getPersistentData().putInt("klik", klik);
            p.sendOverlayMessage(Component.translatable("vadsrijk.z6wezens.gl.blaas")
                    .withStyle(ChatFormatting.GOLD));
            sl.playSound(null, d.blockPosition(), SoundEvents.FLINTANDSTEEL_USE,
                    SoundSource.PLAYERS, 1f, 1f);
            return;
        }
        d.getPersistentData().putInt("klik", 0);
        d.zetStand(1);
        aangestoken++;
        sl.playSound(null, d.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1f, 1.4f);
        sl.sendParticles(ParticleTypes.FLAME, d.getX(), d.getY() + 1.2, d.getZ(),
                20, 0.3, 0.3, 0.3, 0.02);
        zeg("vadsrijk.z6wezens.gl.aan", ChatFormatting.GREEN, uit());
    }

    // --- Fase ---------------------------------------------------------------------------

    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        kaart("vadsrijk.z6wezens.gl.fase2", 0xFF2A2A);
        speel("fluit");
        // Hoogstens twee brandende schalen gaan uit.
        int n = 0;
        // At most two burning bowls are put out, each 30 ticks later through tg; the loop skips
        // bowls instead of stopping early.
        for (Z3Doel d : schalen()) {
            if (d.stand() != 1 || n >= 2) continue;
            doof(sl, d, tg(30));
            n++;
        }
        // Lampendovers oproepen.
        for (int i = 0; i < adds(2); i++) {
            if (Z6WezensRegistry.MIKA_LAMPENDOVER.get().create(sl, EntitySpawnReason.MOB_SUMMONED)
                    instanceof VadsrijkMob m) {
                // The first add appears 2 blocks to +x and every other add 2 blocks to -x.
                m.snapTo(getX() + (i == 0 ? 2 : -2), getY(), getZ(), 0, 0);
                m.stelIn(66, null, false, Set.of());
                sl.addFreshEntity(m);
                List<ServerPlayer> l = strijders();
                // Targets are handed out in turn; with three fighters, add 1 targets the second
                // player.
                if (!l.isEmpty()) m.setTarget(l.get(i % l.size()));
            }
        }
    }

    // --- Aanval -------------------------------------------------------------------------

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Placing the bowls here means they only appear once the fight has started.
        zetSchalen(sl);
        if (l.isEmpty()) return;

        // 1. Doof een brandende schaal.
        if (doofCd <= 0) {
            // Doof de eerste die aan is.
            for (Z3Doel d : schalen()) {
                if (d.stand() == 1) { doof(sl, d, tg(30)); break; }
            }
            // The cooldown resets even when no bowl was burning, so the attack slot is used up
            // anyway.
            doofCd = 300;
            rustT = 40;
            laatsteAanval = "doof";
            return;
        }
        // 2. Rookbom op een willekeurige speler.
        if (rookCd <= 0) {
            ServerPlayer d = l.get(getRandom().nextInt(l.size()));
            // The position is taken now, so the smoke lands where the player stood when it was
            // thrown, not where they are after the delay.
            Vec3 v = voetVan(d);
            Z6Vfx.cirkel(sl, v, 3.5, tg(24), kleur(0x8A8A8A));
            speel("gooi");
            later(tg(24), () -> {
                rook(sl, v, 3.0);
                for (ServerPlayer p : inCirkel(v, 3.5)) {
                    mech(p, 0.10, "rookbom");
                    // 40 ticks (two seconds) of blindness, amplifier 0, with the ambient and
                    // visible flags both off.
                    p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0,
                            false, false));
                }
            });
            rookCd = 220;
            rustT = 30;
            laatsteAanval = "rookbom";
            return;
        }
        // 3. Doverklap.
        if (klapCd <= 0) {
            // Aims at zDoel if it is set, and otherwise at the first fighter in the list.
            ServerPlayer d = zDoel() != null ? zDoel() : l.get(0);
            Vec3 v = voetVan(d);
            Z6Vfx.cirkel(sl, v, 3.0, tg(20), kleur(0xFF2A2A));
            Z6Vfx.windup(this, tg(20));
            Z6Vfx.cast(this, "doverklap", tg(20));
            later(tg(20), () -> {
                speel("aanval");
                Z6Vfx.treffer(this, v, 3.0, 0xFF2A2A);
                for (ServerPlayer p : inCirkel(v, 3.0)) mech(p, 0.25, "doverklap");
            });
            klapCd = 140;
            rustT = 30;
            laatsteAanval = "doverklap";
            return;
        }
        // No attack was ready, so the pause before the next choice is short.
        rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Counts down on every call and may go below zero; only whether a value is at most 0
        // matters.
        doofCd--;
        klapCd--;
        rookCd--;

        // Duisternis op alle strijders zolang 2+ schalen uit zijn.
        if (tickCount % 20 == 0 && uit() >= 2)
            for (ServerPlayer p : l)
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0,
                        false, false));

        // Brandende schalen flakkeren zodat je ze vindt in het donker.
        for (Z3Doel d : schalen())
            if (d.stand() == 1 && tickCount % 8 == 0)
                sl.sendParticles(ParticleTypes.FLAME, d.getX(), d.getY() + 1.1, d.getZ(),
                        2, 0.2, 0.1, 0.2, 0.01);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Bowls are discarded before the boss itself goes, so none are left behind in the zone.
        if (level() instanceof ServerLevel sl)
            for (UUID u : schalen)
                if (sl.getEntity(u) instanceof Z3Doel d) d.discard();
        super.remove(reason);
    }

    @Override
    protected void opPlof() {
        super.opPlof();
        zegAlle("vadsrijk.z6wezens.gl.weg", ChatFormatting.GRAY);
    }

    // --- Zaal ---------------------------------------------------------------------------

    /** Ligt v binnen 12 blokken van de vuurschalenzaal? */
    static boolean inZaal(Vec3 v) {
        return v.distanceTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(
                Z6WezensPlekken.VUURSCHALENZAAL)) < 12;
    }
}
