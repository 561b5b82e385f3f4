package translator.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.json.JSONObject;

/**
 * A JavaFX WebView with its engine, history and event handlers. The view is built on the JavaFX
 * thread, so getWebView() and getEngine() are for code that runs there (e.g. in a task queued
 * with Platform.runLater after the Browser was made). The other methods may be called from any
 * thread; they queue their work on the JavaFX thread in call order.
 */
public class Browser 
{
	private WebView webView;
	private WebEngine engine;
	private final History history = new History(this);
	private volatile String location = "";
	private volatile Callback.EDT<Throwable> errorHandler;
	private volatile Callback.EDT<String> statusHandler;
	private final List<Callback.EDT<String>> titleListeners = new CopyOnWriteArrayList<>();
	
	public Browser()
	{
		this(null);
	}
	
	/**
	 * Starts loading url (when not null) as soon as the view exists.
	 */
	public Browser(final String url)
	{
		startToolkit();
		runFX(new Runnable() {
			@Override
			public void run() {
				create();
				if (url != null)
					engine.load(url);
			}
		});
	}
	
	/**
	 * Starts the JavaFX toolkit unless it runs already (Platform.startup then throws
	 * IllegalStateException, which only tells it is up). A toolkit started here stays up when
	 * its last view closes, so later browsers can still be made.
	 */
	private static void startToolkit()
	{
		try {
			Platform.startup(new Runnable() {
				@Override
				public void run() {
				}
			});
			Platform.setImplicitExit(false);
		} catch (IllegalStateException alreadyRunning) {
			// the toolkit was started before: nothing to do
		}
	}
	
	private void create()
	{
		webView = new WebView();
		engine = webView.getEngine();
		// the first request already goes out without the " JavaFX/..." token
		String userAgent = engine.getUserAgent();
		if (userAgent != null)
			engine.setUserAgent(userAgent.replaceFirst(" JavaFX/\\S*", ""));
		engine.locationProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> obs, String old, String loc) {
				location = loc == null ? "" : loc;
			}
		});
		engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> obs, Worker.State old, Worker.State state) {
				if (state == Worker.State.FAILED)
					fireError(engine.getLoadWorker().getException());
			}
		});
		// the engine's own errors (e.g. its data folder in use by another running copy) leave the
		// page loadable: they are logged, not shown as a loading error
		engine.setOnError(e -> Logger.getLogger(Browser.class.getName()).log(Level.WARNING, e.getMessage(), e.getException()));
		engine.setOnStatusChanged(e -> {
			Callback.EDT<String> handler = statusHandler;
			if (handler != null)
				handler.call(e.getData(), isHTML());
		});
		engine.titleProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> obs, String old, String title) {
				for (Callback.EDT<String> listener : titleListeners)
					listener.call(title, isHTML());
			}
		});
	}
	
	private void fireError(Throwable error)
	{
		Callback.EDT<Throwable> handler = errorHandler;
		if (handler != null)
			handler.call(error, isHTML());
	}
	
	/**
	 * True when the page on show came from HTML text (WebEngine.loadContent) and not from a URL.
	 */
	private boolean isHTML()
	{
		return location.isEmpty() || location.equals("about:blank");
	}
	
	/**
	 * Runs task now when on the JavaFX thread, otherwise queues it there.
	 */
	void runFX(Runnable task)
	{
		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
	}
	
	public WebView getWebView()
	{
		return webView;
	}
	
	public WebEngine getEngine()
	{
		return engine;
	}
	
	public History getHistory()
	{
		return history;
	}
	
	public void load(final String url)
	{
		runFX(new Runnable() {
			@Override
			public void run() {
				engine.load(url);
			}
		});
	}
	
	/**
	 * The address of the page on show, or "" before any page.
	 */
	public String getLocation()
	{
		return location;
	}
	
	/**
	 * Finds the next (back: the previous) occurrence of text, ignoring case and wrapping around
	 * the page, selects it and scrolls it into view. While a page is loading, the search waits
	 * until it has loaded.
	 */
	public void findInPage(String text, boolean back)
	{
		find(text, back, false);
	}
	
	/**
	 * Like findInPage, and then scrolls the occurrence to the middle of the view.
	 */
	public void findAndFrame(String text, boolean back)
	{
		find(text, back, true);
	}
	
	private void find(String text, boolean back, boolean frame)
	{
		final String script = "(function(){var found = window.find(" + JSONObject.quote(text) + ", false, " + back + ", true, false, true, false);"
			+ (frame ? "var s = window.getSelection();"
				+ "if (found && s.rangeCount > 0) window.scrollBy(0, s.getRangeAt(0).getBoundingClientRect().top - window.innerHeight/2);" : "")
			+ "return found;})()";
		runFX(new Runnable() {
			@Override
			public void run() {
				final Worker<Void> worker = engine.getLoadWorker();
				if (worker.getState() != Worker.State.RUNNING && worker.getState() != Worker.State.SCHEDULED)
				{
					engine.executeScript(script);
					return;
				}
				worker.stateProperty().addListener(new ChangeListener<Worker.State>() {
					@Override
					public void changed(ObservableValue<? extends Worker.State> obs, Worker.State old, Worker.State state) {
						if (state == Worker.State.RUNNING || state == Worker.State.SCHEDULED)
							return;
						worker.stateProperty().removeListener(this);
						if (state == Worker.State.SUCCEEDED)
							engine.executeScript(script);
					}
				});
			}
		});
	}
	
	public void setErrorHandler(Callback.EDT<Throwable> handler)
	{
		errorHandler = handler;
	}
	
	public void setStatusHandler(Callback.EDT<String> handler)
	{
		statusHandler = handler;
	}
	
	public void addTitleChangeListener(Callback.EDT<String> listener)
	{
		titleListeners.add(listener);
	}
	
	/**
	 * Drops the error and status handlers and the title listeners; the page's events then reach
	 * no one.
	 */
	public void removeAllHandlers()
	{
		errorHandler = null;
		statusHandler = null;
		titleListeners.clear();
	}
}
