// Stand-in for Minecraft's TicketType: only the members that the mod calls.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long a ticket of it lasts (0: until removed) and its flags. */
public class TicketType {
    /** The ticket a portal sets: it lasts 300 ticks. */
    public static final TicketType PORTAL = new TicketType(300L, 0);

    private final long timeout;
    /**
     * PORTAL gets no flags here, unlike Minecraft's portal ticket.
     */
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public long timeout() { return timeout; }

    public int flags() { return flags; }
}
