package app.packets;

/** Registry id 58, known by its id only. */
public final class CursorCodec extends IdOnlyCodec {
}
