package translator.browser;

import java.awt.BorderLayout;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.MainView;

/**
 * A web dictionary or search site in a tab. Its info file names the address with a {query}
 * placeholder; each search puts the segment, URL-encoded, in its place and loads the page.
 */
public class WebResource extends DefaultResource {

    private final String name;
    private final String url;
    private MainView topui;
    private WebPane webPane;

    public WebResource(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * The address for a search: "https://example.org/?q={query}" and "big cat" give
     * "https://example.org/?q=big+cat".
     */
    String getSearchURL(String key) {
        return url.replace("{query}", URLEncoder.encode(key.trim(), StandardCharsets.UTF_8));
    }

    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        webPane = new WebPane();
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        JButton back = new JButton(FontIcon.of(MaterialDesign.MDI_ARROW_LEFT, 16));
        back.setToolTipText(bundle.getString("BACK"));
        back.addActionListener(e -> webPane.goBack());
        JButton forward = new JButton(FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT, 16));
        forward.setToolTipText(bundle.getString("FORWARD"));
        forward.addActionListener(e -> webPane.goForward());
        bar.add(back);
        bar.add(forward);
        // find in page: Enter or the down arrow finds the next match, the up arrow the one before
        JTextField find = new JTextField(12);
        find.setToolTipText(bundle.getString("FIND IN PAGE"));
        find.setMaximumSize(find.getPreferredSize());
        find.addActionListener(e -> webPane.findInPage(find.getText(), false));
        JButton previous = new JButton(FontIcon.of(MaterialDesign.MDI_CHEVRON_UP, 16));
        previous.addActionListener(e -> webPane.findInPage(find.getText(), true));
        JButton next = new JButton(FontIcon.of(MaterialDesign.MDI_CHEVRON_DOWN, 16));
        next.addActionListener(e -> webPane.findInPage(find.getText(), false));
        bar.addSeparator();
        bar.add(find);
        bar.add(previous);
        bar.add(next);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(bar, BorderLayout.NORTH);
        panel.add(webPane, BorderLayout.CENTER);
        topui.getTabView().addTab(this, name, panel);
    }

    @Override
    public void search(String key, String rep) {
        if (key.trim().length() > 0) {
            webPane.load(getSearchURL(key));
        }
    }

    @Override
    public void closeResource() {
        removeTab(topui, name);
        webPane.disposeComponent();
    }

    @Override
    public void minusResource() {
        webPane.zoomDown();
    }

    @Override
    public void plusResource() {
        webPane.zoomUp();
    }
}
