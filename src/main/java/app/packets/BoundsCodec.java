package app.packets;

/** Registry id 88, known by its id only. */
public final class BoundsCodec extends IdOnlyCodec {
}
