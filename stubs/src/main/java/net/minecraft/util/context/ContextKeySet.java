// Stand-in for Minecraft's ContextKeySet: only the members that the mod calls.
package net.minecraft.util.context;

/** The keys a context must have, and those it may have. */
public class ContextKeySet {
    private final java.util.Set<ContextKey<?>> required;
    private final java.util.Set<ContextKey<?>> allowed;

    public ContextKeySet(java.util.Set<ContextKey<?>> required, java.util.Set<ContextKey<?>> allowed) {
        this.required = java.util.Set.copyOf(required);
        java.util.Set<ContextKey<?>> all = new java.util.LinkedHashSet<>(required);
        all.addAll(allowed);
        this.allowed = java.util.Set.copyOf(all);
    }

    public java.util.Set<ContextKey<?>> required() { return required; }
    public java.util.Set<ContextKey<?>> allowed() { return allowed; }
}
