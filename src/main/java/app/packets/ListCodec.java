package app.packets;

/** Registry id 27, known by its id only. */
public final class ListCodec extends IdOnlyCodec {
}
