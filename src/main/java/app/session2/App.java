package app.session2;

/** The app's Application, as the manifest names it. */
public class App extends BaseApplication {
}
