import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	public static Midlet instance;
	public static Game game;

	public Midlet() {
		instance = this;
	}

	@Override
	public void startApp() {
		// startApp runs again after every resume, so the game and its thread are created only
		// once.
		if (game == null) {
			game = new Game();
			com.a.a.e.j.a(this).b(game);
			(new Thread(game)).start();
		}
	}

	@Override
	public void pauseApp() {
		jK();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		// Registering null detaches the game before the reference is dropped.
		com.a.a.e.j.a(this).b(null);
		jJ();
		game = null;
	}

}
