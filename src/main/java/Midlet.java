import com.solravia.midp.lcdui.Display;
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
			// 更多精彩: the main menu shows its link entry only when the system property
			// moreGames.url gives the address; none is built in.
			Game.firstLinkUrl = System.getProperty("moreGames.url", "");
			if (!Game.firstLinkUrl.equals("")) {
				Game.modeNone = 1;
			}
			game = new Game();
			Display.getInstance(this).showDisplayable(game);
			(new Thread(game)).start();
		}
	}

	@Override
	public void pauseApp() {
		notifyPaused();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		// Registering null detaches the game before the reference is dropped.
		Display.getInstance(this).showDisplayable(null);
		notifyDestroyed();
		game = null;
	}

}
