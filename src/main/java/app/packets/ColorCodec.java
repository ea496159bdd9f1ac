package app.packets;

/** Registry id 3, known by its id only. */
public final class ColorCodec extends IdOnlyCodec {
}
