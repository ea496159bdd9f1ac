package app.packets;

/** Registry id 52, known by its id only. */
public final class ReportCodecC extends IdOnlyCodec {
}
