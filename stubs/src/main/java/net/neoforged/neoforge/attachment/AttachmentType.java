// Stand-in for NeoForge's AttachmentType: only the members that the mod calls.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
