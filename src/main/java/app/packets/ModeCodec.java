package app.packets;

/** Registry id 86, known by its id only. */
public final class ModeCodec extends IdOnlyCodec {
}
