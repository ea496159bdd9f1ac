package app.view.compat;

/** A ghost: a drawing that stands in for a view while a transition moves it. */
interface GhostViewImpl {
}
