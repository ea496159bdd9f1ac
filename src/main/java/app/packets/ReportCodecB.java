package app.packets;

/** Registry id 39, known by its id only. */
public final class ReportCodecB extends IdOnlyCodec {
}
