package translator.browser;

import javafx.scene.web.WebHistory;

/**
 * Back and forward through the pages a Browser has shown.
 */
public class History 
{
	private final Browser browser;
	
	History(Browser browser)
	{
		this.browser = browser;
	}
	
	/**
	 * Moves step entries through the history: -1 one page back, 1 one page forward. A step past
	 * either end of the history is ignored. Runs on the JavaFX thread.
	 */
	public void set(final int step)
	{
		browser.runFX(new Runnable() {
			@Override
			public void run() {
				WebHistory history = browser.getEngine().getHistory();
				int target = history.getCurrentIndex() + step;
				if (target >= 0 && target < history.getEntries().size())
					history.go(step);
			}
		});
	}
}
