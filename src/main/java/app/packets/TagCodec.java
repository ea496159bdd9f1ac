package app.packets;

/** Registry id 14, known by its id only. */
public final class TagCodec extends IdOnlyCodec {
}
