/*
 * Embeds a JavaFX web view from a Browser into a Swing panel, and forwards page loads, text
 * searches, history moves, zoom and focus requests to it. The JFXPanel is added to the Swing
 * layout at once. The scene that holds the web view is built later on the JavaFX application
 * thread, which also applies the saved font scale and trims the user agent. Work on the web view
 * itself is posted with Platform.runLater, while load, search and history calls go straight to the
 * Browser or History on the caller's thread. disposeComponent takes apart the handler and scene
 * setup that the constructor made.
 */
package translator.browser;

import java.awt.BorderLayout;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import translator.AppPreferences;

public class WebPane extends JPanel 
{
    private final Browser browser;
    /**
     * Creating a JFXPanel starts the JavaFX runtime, and field initializers run before the
     * constructor body, so the runtime is up by the time Platform.runLater is called below.
     */
    private final JFXPanel jfxPanel = new JFXPanel();
    /**
     * Taken from the Browser once, in the constructor, and used only by goBack and goForward.
     */
    private History history;
 
    public WebPane() {
        this(new Browser());
    }
 
    public WebPane(String url) {
        this(new Browser(url));
    }
 
    public WebPane(Browser browser) {
     	super(new BorderLayout());
 
        this.browser = browser;
        history = browser.getHistory();
        initBrowserHandlers();
 
        // The scene graph has to be built on the JavaFX application thread, so this task runs
        // later, and the constructor returns before the web view is in place.
        Platform.runLater(new Runnable() {
        	@Override
            public void run() {
		        BorderPane pane = new BorderPane();
		        Scene scene = new Scene(pane);
		        pane.setCenter(getBrowser().getWebView());
		        jfxPanel.setScene(scene);
		        // When the preference is exactly 1.0, the web view keeps its default scale and no
		        // call is made.
		        if (AppPreferences.fontScaleWebsites != 1.0)
		        	browser.getWebView().setFontScale(AppPreferences.fontScaleWebsites); 
		        // strip the " JavaFX/..." token from the user agent
		        String userAgent = browser.getEngine().getUserAgent();
            	if (userAgent != null)
            	{
	            	int index = userAgent.indexOf(" JavaFX");
	            	if (index != -1)
	            	{
	            		// Given the user agent "A JavaFX/x B", index is 1 and the next space after
	            		// index+1 is at 10, so "A" plus " B" gives "A B". When the JavaFX token
	            		// comes last, end falls back to the length and only "A" remains.
	            		int end = userAgent.indexOf(" ", index + 1);
	            		if (end == -1)
	            			end = userAgent.length();
	            		String newUserAgent = userAgent.substring(0, index) + userAgent.substring(end);
	            		browser.getEngine().setUserAgent(newUserAgent);
	            	}
	            }
            }
           });
        
		// Added right away on the calling thread; the panel shows nothing until the runLater task
		// above has set its scene.
		add(BorderLayout.CENTER, jfxPanel);
    }
    
    public void load(String url)
    {    	
        getBrowser().load(url);
    }
    
    public void findAndFrame(String text, boolean back)
    {    	
       getBrowser().findAndFrame(text, back);
    }   

	/**
	 * Search for text and highlight
	 */
	public void findInPage(String text, boolean back) 
	{
		getBrowser().findInPage(text, back);
	}

    public Browser getBrowser() 
    {
        return browser;
    }
 
    public JFXPanel getJFXPanel() 
    {
        return jfxPanel;
    }
    
    /**
     * Handler removal and scene release are posted to the JavaFX thread, so this returns before
     * they run, and the JFXPanel stays inside this Swing panel.
     */
    public void disposeComponent()
    {
	    Platform.runLater(new Runnable() {
	      	@Override
	           public void run() {
	      	getBrowser().removeAllHandlers();
	      	jfxPanel.setScene(null);
	      	}
	         });
    }
 
    /**
     * Unlike zoom and focus, this calls History directly on the caller's thread; goBack passes -1
     * and goForward passes 1.
     */
    void goBack()
    {
    	history.set(-1);
    }
    
    void goForward()
    {
    	history.set(1);
    }
    
    void zoomUp()
    {
		// Each call moves the font scale by 0.1 with no bound, so three calls from 1.0 give about
		// 1.3, and zoomDown steps it back the same way.
		Platform.runLater(new Runnable() {
        	@Override
            public void run() {
			double scale = browser.getWebView().getFontScale();
			browser.getWebView().setFontScale(scale+.1);}});
    }
    
    public void takeFocus()
    {
		Platform.runLater(new Runnable() {
        	@Override
            public void run() {
			browser.getWebView().requestFocus();}});
    }
    
    void zoomDown()
    {
		Platform.runLater(new Runnable() {
        	@Override
            public void run() {
			double scale = browser.getWebView().getFontScale();
			browser.getWebView().setFontScale(scale-.1);}});
    }
 
    /**
     * Both error callbacks show the same modal dialog, with the browser location on the first line
     * and the throwable's message, or "Unexpected error." when it is null, on the second. The
     * status and title callbacks do nothing.
     */
    private void initBrowserHandlers() 
    {
        // handle exceptions during loading    	
        getBrowser().setErrorHandler(new Callback.EDT<Throwable>() 
        {
            @Override
            protected void callImpl(final Throwable arg) 
		    {	                 	                                                
                    JOptionPane.showMessageDialog(
		                            WebPane.this,
		                            arg != null
		                                ? getBrowser().getLocation() + "\n" + arg.getMessage()
		                                : getBrowser().getLocation() + "\n" + "Unexpected error.",
		                                    "Loading error...",
		                                    JOptionPane.ERROR_MESSAGE
		                           );
            }
 
			@Override
			protected void callImplHTML(Throwable arg) 
		    {	                 	                                                
	                    JOptionPane.showMessageDialog(
			                            WebPane.this,
			                            arg != null
			                                ? getBrowser().getLocation() + "\n" + arg.getMessage()
			                                : getBrowser().getLocation() + "\n" + "Unexpected error.",
			                                    "Loading error...",
			                                    JOptionPane.ERROR_MESSAGE
			                           );
			}
        });
 
        // status changes are ignored
        getBrowser().setStatusHandler(new Callback.EDT<String>() {
            @Override
            protected void callImpl(String arg) 
		    {                        
            }

			@Override
			protected void callImplHTML(String arg) 
		    {                        
			}
        });
 
        // title changes are ignored
        getBrowser().addTitleChangeListener(new Callback.EDT<String>() {
 
            @Override
            protected void callImpl(String arg) 
		    {                            
            }

			@Override
			protected void callImplHTML(String arg) 
		    {                        
			}
        });
    }
    
}
