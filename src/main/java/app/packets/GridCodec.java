package app.packets;

/** Registry id 60, known by its id only. */
public final class GridCodec extends IdOnlyCodec {
}
