/*
 * Puts a multiple-choice question for a park zone in a player's chat and checks the answer when
 * one of its three clickable answers runs /safariquiz with the question's random code and the
 * chosen slot. vraag stores the question in OPEN under the player's UUID, replacing any earlier
 * one, so each player has at most one open question. antwoord removes that question once it is
 * answered in time, so each question pays out once. A correct answer earns coins through
 * SafariMunten.verdienDagelijks, which also gets the daily cap.
 */
package nl.qualero.guhs.feature.safari.rit;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.safari.kern.SafariMunten;

/**
 * De quiz: meerkeuzevragen per zone, met munten als beloning
 * ({@value #MUNTEN} per goed antwoord, max {@value #DAG_MAX} per dag).
 */
public final class SafariQuiz {

    /** Aantal vragen per zone. */
    public static final int VRAGEN = 3;
    /**
     * Both values go unchanged to verdienDagelijks under the key "quiz", together with the daily
     * cap below.
     */
    public static final int MUNTEN = 5;
    public static final int DAG_MAX = 40;
    /** Een minuut om te antwoorden. */
    public static final int GELDIG = 1200;

    /** De openstaande vraag per speler. */
    private static final Map<UUID, Vraag> OPEN = new HashMap<>();

    /**
     * code is a random number that the click command must send back, goed is the slot (0 to 2)
     * where the right answer is shown, nummer picks one of three questions of the zone, and tot is
     * the game tick after which an answer no longer counts.
     */
    public record Vraag(int code, int goed, String zone, int nummer, long tot) {
        /** De vertaalsleutel van antwoord i; de foute antwoorden vullen de plekken rond de goede. */
        public String antwoord(int i) {
            String basis = "gui.guhs.safari.quiz." + zone + "." + nummer + ".";
            if (i == goed) return basis + "goed";
            // With goed = 1, slot 0 gives fout1, slot 1 goed and slot 2 fout2. With goed = 0,
            // slots 1 and 2 give fout1 and fout2. Both wrong keys therefore appear once whichever
            // slot holds the right answer.
            return basis + (i < goed ? "fout" + (i + 1) : "fout" + i);
        }
    }

    /** Stuurt de vraag met klikbare antwoorden. */
    static Vraag vraag(ServerPlayer p, String zone, long t, RandomSource rnd) {
        // The code is in the range 0 to 999999, so it always passes the command's integer(0)
        // argument. Storing the question replaces the player's previous one, so clicks on an older
        // message carry a code that no longer matches.
        Vraag v = new Vraag(rnd.nextInt(1_000_000), rnd.nextInt(3), zone, rnd.nextInt(3), t + GELDIG);
        OPEN.put(p.getUUID(), v);
        MutableComponent m = Component.translatable("gui.guhs.safari.quiz.vraag",
                Component.translatable("gui.guhs.safari.quiz." + zone + "." + v.nummer() + ".vraag"))
                .withStyle(ChatFormatting.YELLOW);
        for (int i = 0; i < 3; i++) {
            final int keuze = i;
            // Each answer is labelled A, B or C by its slot, and clicking it runs "/safariquiz
            // <code> <slot>".
            m.append(Component.literal("\n  [" + "ABC".charAt(i) + "] ").withStyle(ChatFormatting.GOLD))
                    .append(Component.translatable(v.antwoord(i)).withStyle(s -> s
                            .withColor(ChatFormatting.WHITE).withUnderlined(true)
                            .withClickEvent(new ClickEvent.RunCommand("/safariquiz " + v.code() + " " + keuze))));
        }
        p.sendSystemMessage(m);
        return v;
    }

    static int antwoord(ServerPlayer p, int code, int keuze) {
        Vraag v = OPEN.get(p.getUUID());
        long t = p.level().getGameTime();
        // A missing question, a code from an older message or a tick past tot all get the te_laat
        // message. The stored question is not removed here, so after a code mismatch the current
        // question can still be answered.
        if (v == null || v.code() != code || t > v.tot()) {
            p.sendSystemMessage(Component.translatable("gui.guhs.safari.quiz.te_laat").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // The question is removed before any payout, so a second click on the same message finds
        // nothing and gets te_laat.
        OPEN.remove(p.getUUID());
        if (keuze == v.goed()) {
            // n is the amount voted back by verdienDagelijks. When it is 0, the goed_vol message
            // is shown instead of goed.
            int n = SafariMunten.verdienDagelijks(p, "quiz", MUNTEN, DAG_MAX, "quiz");
            p.sendSystemMessage(Component.translatable(n > 0 ? "gui.guhs.safari.quiz.goed" : "gui.guhs.safari.quiz.goed_vol", n)
                    .withStyle(ChatFormatting.GREEN));
            return 1;
        }
        // A wrong answer reveals the text of the right one and pays nothing.
        p.sendSystemMessage(Component.translatable("gui.guhs.safari.quiz.fout", Component.translatable(v.antwoord(v.goed())))
                .withStyle(ChatFormatting.RED));
        return 0;
    }

    /** De openstaande vraag van een speler. */
    @Nullable
    public static Vraag open(UUID speler) {
        return OPEN.get(speler);
    }

    /**
     * Brigadier already rejects a negative code and a keuze outside 0 to 2. A source that is not a
     * player gets 0.
     */
    static void commando(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("safariquiz")
                .then(Commands.argument("code", IntegerArgumentType.integer(0))
                        .then(Commands.argument("keuze", IntegerArgumentType.integer(0, 2)).executes(ctx -> {
                            var src = ctx.getSource();
                            if (src.getEntity() instanceof ServerPlayer p) {
                                return antwoord(p, IntegerArgumentType.getInteger(ctx, "code"),
                                        IntegerArgumentType.getInteger(ctx, "keuze"));
                            }
                            return 0;
                        })))
        );
    }

    private SafariQuiz() {}
}
