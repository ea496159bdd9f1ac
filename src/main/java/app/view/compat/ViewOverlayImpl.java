package app.view.compat;

/** The overlay drawn over a view. */
interface ViewOverlayImpl {
}
