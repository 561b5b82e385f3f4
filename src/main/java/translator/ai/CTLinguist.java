/*
 * Provides a tab in which translation prompts and custom prompts go to one of three AI chat
 * services, with the replies shown in a styled chat pane. setMainView builds the panel: service
 * radio buttons on top, the chat pane in the center and a grid of prompt buttons below. Each
 * button collects text through getPrompt and hands it to translate or chat. Both run prompt() on a
 * background worker; prompt() queries the selected service and, for non-chat requests with all
 * services integrated, the other services too, leaving the replies in shared result fields that
 * the worker reads when it finishes. A finished request shows its reply, feeds the match board and
 * can fill the target pane through applyResult. canLook and the 200 ms timer tie the requests
 * together: a new request is ignored while prompt() runs, and the timer animates dots on the new
 * chat button.
 */
package translator.ai;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DefaultResource;
import translator.GlossaryResource;
import translator.LanguageCodes;
import translator.MainView;
import translator.MatchBoard;
import translator.MySwingWorker;
import translator.Options;
import translator.Prompter;
import translator.ScrollPaneWatermark;
import translator.SourceView;
import translator.TabView;
import translator.TargetView;
import translator.XMLHelper;
import translator.ui.Colors;
import translator.ui.GridPanel;
import translator.ui.HighlightCaret;
import translator.ui.UITools;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Extends DefaultResource and overrides its setMainView, search, closeResource, minusResource and
 * plusResource hooks; setMainView must run before any method that touches chatPane or the buttons.
 */
public class CTLinguist extends DefaultResource {
        
    /**
     * Tab title used by addTab in setMainView and by removeTab in closeResource, so both calls
     * must see the same string.
     */
    private String resourceName = "CT-L1 Linguist";
    /**
     * Service clients. setAPI creates only the selected one, and prompt() creates the others on
     * demand for integrated queries, so any of them may be null at any time.
     */
    private ChatGPTAPI chatGPTAPI;
    private ClaudeAPI claudeAPI;
    private GeminiAPI geminiAPI;

    private MainView topui;
    /**
     * Context menu built once by setPopup inside setMainView and shown from the chat pane's mouse
     * handler on a popup trigger.
     */
    private JPopupMenu pop;

    private TabView tview;
    private SourceView sourceview;

    /**
     * Tab content: service buttons in NORTH, chat pane in CENTER and the prompt button grid in
     * SOUTH unless the buttons are hidden.
     */
    private GridPanel mainPanel;
    private JPanel panelPrompts;
    private JPanel panelAPIs;

    /**
     * Transcript and input line in one pane: the user types after the last newline, and Enter
     * sends only that last line.
     */
    private JTextPane chatPane;
    private JRadioButton chatGPTButton = null;
    private JRadioButton claudeButton = null;
    private JRadioButton geminiButton = null;

    /**
     * Titles of these buttons and of mButton1 to mButton10 come from getButtonTitle applied to
     * their prompt preferences; newChatButton also shows the progress dots while a request runs.
     */
    private JButton translateButton;
    private JButton correctButton;
    private JButton newChatButton;

    private JButton mButton1;
    private JButton mButton2;
    private JButton mButton3;
    private JButton mButton4;
    private JButton mButton5;

    /**
     * Third-row buttons, placed in the grid only when at least one of the M6 to M10 prompts is
     * non-empty.
     */
    private JButton mButton6;
    private JButton mButton7;
    private JButton mButton8;
    private JButton mButton9;
    private JButton mButton10;

    /**
     * Worker of the latest translate() call; chat() and talk() use local SwingWorker instances
     * instead.
     */
    private MySwingWorker worker;
    /**
     * Reply of the selected service for the last request. prompt() sets it only for a non-empty
     * reply, the Transfer button applies it, and it is reset to empty before each request.
     */
    private String result;
    /**
     * Replies of the non-selected services. They are filled only outside chat mode with
     * integrateALLAIs on, are cleared before every request and go only to the match board.
     */
    private String resultChatGPT;
    private String resultClaude;
    private String resultGemini;

    /**
     * Repeating 200 ms timer that runs timerAction; prompt() and talk() start it and stop it when
     * their work ends.
     */
    private Timer timer;
    /**
     * False while prompt() runs. translate() and chat() check it and silently drop a request made
     * in that window.
     */
    private boolean canLook = true;
    /**
     * Label of the selected service, set by setAPI. It names the source of match board entries and
     * is compared with autoTransferMT to decide on automatic transfer.
     */
    private String name = "ChatGPT";
    /**
     * Localized label put back on newChatButton after the progress dots.
     */
    private String newChatString;

    /**
     * Templates indexed by chatGPTDefaultPrompt in message(): slot 0 translate, 1 check, 2 to 11
     * M1 to M10, filled by setPrompts.
     */
    private String[] prompts;
    /**
     * Phrase, template and chat flag of the last request. The service radio buttons resend them
     * through chat() after a switch.
     */
    private String source;
    private String prompt;
    private boolean chatMode;
    /**
     * Recent prompt/reply pairs passed with every service call, kept in insertion order and
     * bounded by maxContextsSize.
     */
    private LinkedHashMap<String, String> contexts;
    /**
     * Lines sent from the chat pane, oldest first and without duplicates. Up and Down move
     * promptIndex between -1 (empty line before the oldest) and size (empty line after the
     * newest).
     */
    private List<String> promptHistory;
    private int promptIndex = 0;
    /**
     * Caret blink rate captured in createScrollPane and restored after a request has set it to
     * 200.
     */
    private int blinkRate;

    public static int selectedOptionsTab = 0;
    /**
     * How many prompt/reply pairs contexts keeps; removeEldestEntry reads it on every put.
     */
    private int maxContextsSize = 2;
    /**
     * Successful talk() calls made through this instance; the trial check stops at 15.
     */
    private int speakCount;


    /**
     * Prepares the service client, labels, timer, context map and prompt templates; the UI comes
     * later from setMainView.
     */
    public CTLinguist() {
	setAPI();
        newChatString = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW CHAT");
	// timerAction is a field initializer, so it is already assigned when this constructor body
	// runs and the Timer gets a non-null listener.
	timer = new Timer(200, timerAction);
	timer.setRepeats(true);
        // Evicts the oldest pair once a put pushes the size past maxContextsSize. With 2, putting
        // a third prompt drops the first, so only the last two exchanges travel as context.
        contexts = new LinkedHashMap<String, String>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxContextsSize;
            }
        };
        promptHistory = new ArrayList<>();
        // Twelve slots, one per template that setPrompts copies in.
        prompts = new String[12];
        setPrompts();
    }

    /**
     * Picks the service from the preference flags in the order ChatGPT, Claude, Gemini, falls back
     * to ChatGPT when no flag is set, and creates that client if it is missing.
     */
    private void setAPI() {
        // Without integration of all services the old clients are dropped, so afterwards only the
        // selected one exists. With integration, clients already created are kept for the extra
        // queries in prompt().
        if (!AppPreferences.integrateALLAIs) {
            chatGPTAPI = null;
            claudeAPI = null;
            geminiAPI = null;
        }
        if (AppPreferences.aiServiceChatGPT) {
            name = "ChatGPT";
            if (chatGPTAPI == null) {
                chatGPTAPI = new ChatGPTAPI();
            }
        } else if (AppPreferences.aiServiceClaude) {
            name = "Claude";
            if (claudeAPI == null) {
                claudeAPI = new ClaudeAPI();
            }
        } else if (AppPreferences.aiServiceGemini) {
            name = "Gemini";
            if (geminiAPI == null) {
                geminiAPI = new GeminiAPI();
            }
        } else {
            name = "ChatGPT";
            if (chatGPTAPI == null) {
                chatGPTAPI = new ChatGPTAPI();
            }
        }
    }

    /**
     * Copies the current prompt preferences into prompts. Call it again after they change, because
     * message() reads this array and not the preferences.
     */
    void setPrompts() {
        prompts[0] = AppPreferences.chatGPTPromptTranslate;
        prompts[1] = AppPreferences.chatGPTPromptCheck;
        prompts[2] = AppPreferences.chatGPTPromptM1;
        prompts[3] = AppPreferences.chatGPTPromptM2;
        prompts[4] = AppPreferences.chatGPTPromptM3;
        prompts[5] = AppPreferences.chatGPTPromptM4;
        prompts[6] = AppPreferences.chatGPTPromptM5;
        prompts[7] = AppPreferences.chatGPTPromptM6;
        prompts[8] = AppPreferences.chatGPTPromptM7;
        prompts[9] = AppPreferences.chatGPTPromptM8;
        prompts[10] = AppPreferences.chatGPTPromptM9;
        prompts[11] = AppPreferences.chatGPTPromptM10;
    }

    /**
     * Refreshes button titles, tooltips and the grid's row count after the prompts change.
     */
    void setButtonsText() {
        
        // The buttons exist only after setMainView, so a call before it does nothing.
        if (mButton1 == null) {
            return;
        }
        String title = getButtonTitle(AppPreferences.chatGPTPromptTranslate, 
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE"));
        translateButton.setText(title);
        translateButton.setToolTipText(AppPreferences.chatGPTPromptTranslate);

        title = getButtonTitle(AppPreferences.chatGPTPromptCheck, 
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK"));
        correctButton.setText(title);
        correctButton.setToolTipText(AppPreferences.chatGPTPromptCheck);
        
        title = getButtonTitle(AppPreferences.chatGPTPromptM1, "M1");
        mButton1.setText(title);
        mButton1.setToolTipText(AppPreferences.chatGPTPromptM1);
        
        title = getButtonTitle(AppPreferences.chatGPTPromptM2, "M2");
        mButton2.setText(title);
        mButton2.setToolTipText(AppPreferences.chatGPTPromptM2);
        
        title = getButtonTitle(AppPreferences.chatGPTPromptM3, "M3");
        mButton3.setText(title);
        mButton3.setToolTipText(AppPreferences.chatGPTPromptM3);
        
        title = getButtonTitle(AppPreferences.chatGPTPromptM4, "M4");
        mButton4.setText(title);
        mButton4.setToolTipText(AppPreferences.chatGPTPromptM4);
        
        title = getButtonTitle(AppPreferences.chatGPTPromptM5, "M5");
        mButton5.setText(title);
        mButton5.setToolTipText(AppPreferences.chatGPTPromptM5);

        // A third row is needed when any of M6 to M10 has text; otherwise the grid keeps two rows
        // of five.
        int rows = 2;
        if (AppPreferences.chatGPTPromptM6.length() > 0 || AppPreferences.chatGPTPromptM7.length() > 0 ||
            AppPreferences.chatGPTPromptM8.length() > 0 || AppPreferences.chatGPTPromptM9.length() > 0 ||
            AppPreferences.chatGPTPromptM10.length() > 0) {
            rows = 3;
        }
        
        title = getButtonTitle(AppPreferences.chatGPTPromptM6, "M6");
        mButton6.setText(title);
        mButton6.setToolTipText(AppPreferences.chatGPTPromptM6);
        
        title = getButtonTitle(AppPreferences.chatGPTPromptM7, "M7");
        mButton7.setText(title);
        mButton7.setToolTipText(AppPreferences.chatGPTPromptM7);
        
        title = getButtonTitle(AppPreferences.chatGPTPromptM8, "M8");
        mButton8.setText(title);
        mButton8.setToolTipText(AppPreferences.chatGPTPromptM8);
        
        title = getButtonTitle(AppPreferences.chatGPTPromptM9, "M9");
        mButton9.setText(title);
        mButton9.setToolTipText(AppPreferences.chatGPTPromptM9);

        title = getButtonTitle(AppPreferences.chatGPTPromptM10, "M10");
        mButton10.setText(title);
        mButton10.setToolTipText(AppPreferences.chatGPTPromptM10);
        
        // The third-row buttons are taken out first and added back only for three rows, so
        // repeated calls never add them twice and the first ten buttons keep their places.
        panelPrompts.remove(mButton6);
        panelPrompts.remove(mButton7);
        panelPrompts.remove(mButton8);
        panelPrompts.remove(mButton9);
        panelPrompts.remove(mButton10);

        // Five columns with 1 pixel gaps. GridLayout fills the grid row by row in the order the
        // buttons were added.
        panelPrompts.setLayout(new GridLayout(rows, 5, 1, 1));

        if (rows == 3) {
            panelPrompts.add(mButton6);
            panelPrompts.add(mButton7);
            panelPrompts.add(mButton8);
            panelPrompts.add(mButton9);
            panelPrompts.add(mButton10);
        }
        panelPrompts.revalidate();
        panelPrompts.repaint();
    }

    /**
     * Name of the selected service as last set by setAPI.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Builds the chat pane's context menu with Clear, Hide buttons and Pause. The two check items
     * start from their preferences and write changes back to them.
     */
    private void setPopup() {
        pop = new JPopupMenu();
        JCheckBoxMenuItem item1 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIDE BUTTONS"));
        item1.setSelected(AppPreferences.chatGPTHideButtons);
        item1.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Hiding removes the button grid from the SOUTH slot and showing puts it back
                // there; revalidate and repaint make the layout change visible at once.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.chatGPTHideButtons = true;
                    mainPanel.remove(panelPrompts);
                } else {
                    AppPreferences.chatGPTHideButtons = false;
                    mainPanel.add(panelPrompts, BorderLayout.SOUTH);
                }
                mainPanel.revalidate();
                mainPanel.repaint();
            }
        });
        JCheckBoxMenuItem item2 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PAUSE AI SERVICE"));
        item2.setSelected(AppPreferences.chatGPTPause);
        item2.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Only the flag changes here; translate() and chat() test it before each
                    // request, so a request made while paused is dropped.
                    AppPreferences.chatGPTPause = true;
                } else {
                    AppPreferences.chatGPTPause = false;
                }
            }
        });
        JMenuItem item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLEAR"));
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty non-append message clears the pane but keeps contexts, unlike newChat.
                showMessage("", false);
            }
        });
        pop.add(item);
        pop.add(item1);
        pop.add(item2);   
    }

    private void showPopUp(Component comp, int x, int y) {
        pop.show(comp, x, y);
    }
    
    /**
     * Builds the whole tab from the main view's tab, source and target views and adds it as a tab
     * named resourceName.
     */
    @Override
    public void setMainView(MainView topui) {
             
	this.topui = topui;
	tview = topui.getTabView();
	sourceview = topui.getSourceView();
	
	mainPanel = new GridPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);
        // With alpha -1 and a background image, the panel is painted opaque in the main background
        // color darkened by the factor 0.92.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            mainPanel.setOpaque(true);
            mainPanel.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
        }
                
        setPopup();

        panelAPIs = new JPanel();
        panelAPIs.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        panelAPIs.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panelAPIs.setOpaque(false);
        
        // Each radio button is selected before its listener is added, so the initial selection
        // does not start a request.
        chatGPTButton = new JRadioButton("ChatGPT");
        chatGPTButton.setOpaque(false);
        chatGPTButton.setForeground(new Color(AppPreferences.toolBarsForeground));
		if (AppPreferences.aiServiceChatGPT) {
			chatGPTButton.setSelected(true);
		}
        // Selecting a service sets its flag, clears the other two, rebuilds the client through
        // setAPI and, if any request was made before, sends the same template and phrase to the
        // new service through chat().
        chatGPTButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Deselection events from the other buttons are ignored, so one switch triggers
                // only one request.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.aiServiceChatGPT = true;
                    AppPreferences.aiServiceClaude = false;
                    AppPreferences.aiServiceGemini = false;
                    setAPI();
                    if (prompt != null) {
                        chat(prompt, source, chatMode, chatPane);
                    }
				}
            }
        });
        claudeButton = new JRadioButton("Claude");
        claudeButton.setOpaque(false);
        claudeButton.setForeground(new Color(AppPreferences.toolBarsForeground));
		if (AppPreferences.aiServiceClaude) {
			claudeButton.setSelected(true);
		}
        claudeButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.aiServiceClaude = true;
                    AppPreferences.aiServiceChatGPT = false;
                    AppPreferences.aiServiceGemini = false;
                    setAPI();
                    if (prompt != null) {
                        chat(prompt, source, chatMode, chatPane);
                    }
				}
            }
        });
        geminiButton = new JRadioButton("Gemini");
        geminiButton.setOpaque(false);
        geminiButton.setForeground(new Color(AppPreferences.toolBarsForeground));
		if (AppPreferences.aiServiceGemini) {
			geminiButton.setSelected(true);
		}
        geminiButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.aiServiceGemini = true;
                    AppPreferences.aiServiceClaude = false;
                    AppPreferences.aiServiceChatGPT = false;
                    setAPI();
                    if (prompt != null) {
                        chat(prompt, source, chatMode, chatPane);
                    }
				}
            }
        });
        // The group keeps only one of the three services selected at a time.
        ButtonGroup bgr = new ButtonGroup();
        bgr.add(chatGPTButton);
        bgr.add(claudeButton);
        bgr.add(geminiButton);
        panelAPIs.add(chatGPTButton);
        panelAPIs.add(claudeButton);
        panelAPIs.add(geminiButton);
        
        panelPrompts = new JPanel();
        panelPrompts.setOpaque(false);
        // A non-zero tbackground2 gives the button panel the main background color, darkened by
        // the factor 0.92 when the grid background is on.
        if (AppPreferences.tbackground2 != 0) {
            if (!AppPreferences.backGrid) {
                panelPrompts.setBackground(topui.getMainPanelBackgroundColor());
            } else {
                panelPrompts.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
            }
        }
        panelPrompts.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
        // Under Nimbus the buttons keep that look and feel's painting; under any other look and
        // feel they are made opaque.
        boolean nimbuslaf = false;
        if (AppPreferences.laf.equals("Nimbus")) {
            nimbuslaf = true;
        }
        translateButton = new JButton();
        translateButton.setHorizontalAlignment(SwingConstants.LEFT);
        String title = getButtonTitle(AppPreferences.chatGPTPromptTranslate, 
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE"));
        translateButton.setText(title);
        translateButton.setToolTipText(AppPreferences.chatGPTPromptTranslate);
        if (!nimbuslaf) {
            translateButton.setOpaque(true);
        }
        translateButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            translateButton.setBackground(topui.getMainPanelBackgroundColor());
        }
        // Horizontal padding is twice the vertical padding taken from borderSize.
        translateButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        // Icon size is the button font size plus 4.
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_TRANSLATE, translateButton.getFont().getSize() + 4, Colors.getIconsColor());
        translateButton.setIcon(ficon);
        translateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Translate takes the source text (or a chat-pane selection), adds glossary terms
                // and runs in replace mode, so the reply replaces the pane content instead of
                // being appended.
                String s = getPrompt(true, false);
                if (s != null) {
                    chatPane.requestFocusInWindow();
                    translate(s, true, false);
                }
            }
        });
        correctButton = new JButton();
        correctButton.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptCheck, 
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK"));
        correctButton.setText(title);
        correctButton.setToolTipText(AppPreferences.chatGPTPromptCheck);
        if (!nimbuslaf) {
            correctButton.setOpaque(true);
        }
        correctButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            correctButton.setBackground(topui.getMainPanelBackgroundColor());
        }
        correctButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_CHECK_ALL, correctButton.getFont().getSize() + 4, Colors.getIconsColor());
        correctButton.setIcon(ficon);
        correctButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptCheck;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    // The template decides which text getPrompt gathers: a template containing
                    // {source} asks for source text, {target} for target text, and both give
                    // labelled source and target blocks. An empty template does nothing.
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        mButton1 = new JButton();
        mButton1.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM1, "M1");
        mButton1.setText(title);
        mButton1.setToolTipText(AppPreferences.chatGPTPromptM1);
        if (!nimbuslaf) {
            mButton1.setOpaque(true);
        }
        mButton1.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton1.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton1.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton1.getFont().getSize() + 4, Colors.getIconsColor());
        mButton1.setIcon(ficon);
        // Same flow as the check button with the M1 template: the flags come from the placeholders
        // and the text goes out in chat mode, so the reply is appended.
        mButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM1;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        mButton2 = new JButton();
        mButton2.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM2, "M2");
        mButton2.setText(title);
        mButton2.setToolTipText(AppPreferences.chatGPTPromptM2);
        if (!nimbuslaf) {
            mButton2.setOpaque(true);
        }
        mButton2.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton2.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton2.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton2.getFont().getSize() + 4, Colors.getIconsColor());
        mButton2.setIcon(ficon);
        mButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM2;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        mButton3 = new JButton();
        mButton3.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM3, "M3");
        mButton3.setText(title);
        mButton3.setToolTipText(AppPreferences.chatGPTPromptM3);
        if (!nimbuslaf) {
            mButton3.setOpaque(true);
        }
        mButton3.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton3.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton3.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton3.getFont().getSize() + 4, Colors.getIconsColor());
        mButton3.setIcon(ficon);
        mButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM3;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        mButton4 = new JButton();
        mButton4.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM4, "M4");
        mButton4.setText(title);
        mButton4.setToolTipText(AppPreferences.chatGPTPromptM4);
        if (!nimbuslaf) {
            mButton4.setOpaque(true);
        }
        mButton4.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton4.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton4.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton4.getFont().getSize() + 4, Colors.getIconsColor());
        mButton4.setIcon(ficon);
        mButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM4;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        mButton5 = new JButton();
        mButton5.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM5, "M5");
        mButton5.setText(title);
        // M5 to M10 set a tooltip only for a non-empty prompt; an empty one leaves the button
        // without a tooltip.
        if (AppPreferences.chatGPTPromptM5.length() > 0) {
            mButton5.setToolTipText(AppPreferences.chatGPTPromptM5);
        }
        if (!nimbuslaf) {
            mButton5.setOpaque(true);
        }
        mButton5.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton5.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton5.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton5.getFont().getSize() + 4, Colors.getIconsColor());
        mButton5.setIcon(ficon);
        mButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM5;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        // Rows start at two and become three as soon as any of M6 to M10 has text, the same rule
        // setButtonsText applies.
        int rows = 2;
        mButton6 = new JButton();
        mButton6.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM6, "M6");
        mButton6.setText(title);
        if (AppPreferences.chatGPTPromptM6.length() > 0) {
            mButton6.setToolTipText(AppPreferences.chatGPTPromptM6);
            rows = 3;
        }
        if (!nimbuslaf) {
            mButton6.setOpaque(true);
        }
        mButton6.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton6.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton6.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton6.getFont().getSize() + 4, Colors.getIconsColor());
        mButton6.setIcon(ficon);
        mButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM6;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        mButton7 = new JButton();
        mButton7.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM7, "M7");
        mButton7.setText(title);
        if (AppPreferences.chatGPTPromptM7.length() > 0) {
            mButton7.setToolTipText(AppPreferences.chatGPTPromptM7);
            rows = 3;
        }
        if (!nimbuslaf) {
            mButton7.setOpaque(true);
        }
        mButton7.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton7.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton7.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton7.getFont().getSize() + 4, Colors.getIconsColor());
        mButton7.setIcon(ficon);
        mButton7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM7;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        mButton8 = new JButton();
        mButton8.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM8, "M8");
        mButton8.setText(title);
        if (AppPreferences.chatGPTPromptM8.length() > 0) {
            mButton8.setToolTipText(AppPreferences.chatGPTPromptM8);
            rows = 3;
        }
        if (!nimbuslaf) {
            mButton8.setOpaque(true);
        }
        mButton8.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton8.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton8.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton8.getFont().getSize() + 4, Colors.getIconsColor());
        mButton8.setIcon(ficon);
        mButton8.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM8;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        mButton9 = new JButton();
        mButton9.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM9, "M9");
        mButton9.setText(title);
        if (AppPreferences.chatGPTPromptM9.length() > 0) {
            mButton9.setToolTipText(AppPreferences.chatGPTPromptM9);
            rows = 3;
        }
        if (!nimbuslaf) {
            mButton9.setOpaque(true);
        }
        mButton9.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton9.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton9.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton9.getFont().getSize() + 4, Colors.getIconsColor());
        mButton9.setIcon(ficon);
        mButton9.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM9;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        mButton10 = new JButton();
        mButton10.setHorizontalAlignment(SwingConstants.LEFT);
        title = getButtonTitle(AppPreferences.chatGPTPromptM10, "M10");
        mButton10.setText(title);
        if (AppPreferences.chatGPTPromptM10.length() > 0) {
            mButton10.setToolTipText(AppPreferences.chatGPTPromptM10);
            rows = 3;
        }
        if (!nimbuslaf) {
            mButton10.setOpaque(true);
        }
        mButton10.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            mButton10.setBackground(topui.getMainPanelBackgroundColor());
        }
        mButton10.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, mButton10.getFont().getSize() + 4, Colors.getIconsColor());
        mButton10.setIcon(ficon);
        mButton10.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String startPrompt = AppPreferences.chatGPTPromptM10;
                if (startPrompt.length() > 0) {
                    boolean sourceLang = false;
                    if (startPrompt.indexOf("{source}") != -1) {
                        sourceLang = true;
                    }
                    boolean targetLang = false;
                    if (startPrompt.indexOf("{target}") != -1) {
                        targetLang = true;
                    }
                    String s = getPrompt(sourceLang, targetLang);
                    if (s != null) {
                        chat(startPrompt, s, true, chatPane);       
                    }
                }
            }
        });
        JButton transferButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER"));
        transferButton.setHorizontalAlignment(SwingConstants.LEFT);
        if (!nimbuslaf) {
            transferButton.setOpaque(true);
        }
        transferButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            transferButton.setBackground(topui.getMainPanelBackgroundColor());
        }
        transferButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_UP_BOLD, transferButton.getFont().getSize() + 4, Colors.getIconsColor());
        transferButton.setIcon(ficon);
        transferButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Writes the last reply into the target pane and replaces any existing text there;
                // a null result does nothing.
                applyResult(result, false);
            }
        });
        newChatButton = new JButton(newChatString);
        newChatButton.setHorizontalAlignment(SwingConstants.LEFT);
        if (!nimbuslaf) {
            newChatButton.setOpaque(true);
        }
        newChatButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            newChatButton.setBackground(topui.getMainPanelBackgroundColor());
        }
        newChatButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_OUTLINE, newChatButton.getFont().getSize() + 4, Colors.getIconsColor());
        newChatButton.setIcon(ficon);
        newChatButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Drops the conversation context and clears the pane; prompt history is kept.
                newChat();
            }
        });
        JButton optionsButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS"));
        optionsButton.setHorizontalAlignment(SwingConstants.LEFT);
        if (!nimbuslaf) {
            optionsButton.setOpaque(true);
        }
        optionsButton.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            optionsButton.setBackground(topui.getMainPanelBackgroundColor());
        }
        optionsButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, 
            AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_SETTINGS, optionsButton.getFont().getSize() + 4, Colors.getIconsColor());
        optionsButton.setIcon(ficon);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setOptions(topui);
            }
        });

        // Row by row: Translate, Check, Transfer, New chat, Options, then M1 to M5, then M6 to M10
        // when a third row exists.
        panelPrompts.setLayout(new GridLayout(rows, 5, 1, 1));
        panelPrompts.add(translateButton);
        panelPrompts.add(correctButton);
        panelPrompts.add(transferButton);
        panelPrompts.add(newChatButton);
        panelPrompts.add(optionsButton);
        panelPrompts.add(mButton1);
        panelPrompts.add(mButton2);
        panelPrompts.add(mButton3);
        panelPrompts.add(mButton4);
        panelPrompts.add(mButton5);
        if (rows == 3) {
            panelPrompts.add(mButton6);
            panelPrompts.add(mButton7);
            panelPrompts.add(mButton8);
            panelPrompts.add(mButton9);
            panelPrompts.add(mButton10);
        }
        
        mainPanel.add(panelAPIs, BorderLayout.NORTH);
        // Hidden buttons are left out here; the popup's Hide buttons item can add or remove them
        // later.
        if (!AppPreferences.chatGPTHideButtons) {
            mainPanel.add(panelPrompts, BorderLayout.SOUTH);
        }
        mainPanel.add(createScrollPane(), BorderLayout.CENTER);

	tview.addTab(this, resourceName, mainPanel);
    }

    /**
     * Creates and styles chatPane, wires its listeners and text styles, and wraps it in the scroll
     * pane (or a watermark viewport) that setMainView places in the center.
     */
    private JScrollPane createScrollPane() {
        chatPane = new JTextPane();
	chatPane.putClientProperty("type", "memory");
        
        Graphics g = chatPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, 
               RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
        Color background = null;
        // Custom colors apply when a background color or image is set. Over the grid or a target
        // image the selection color gets alpha 127, so the background stays visible through it.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
                selection = topui.toAlphaColor(selection, 127);
            }
            chatPane.setCaretColor(foreground);
            chatPane.setBackground(background);
            chatPane.setForeground(foreground);
            chatPane.setSelectionColor(selection);
            chatPane.setSelectedTextColor(foreground);
        }
        if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
            chatPane.setCaret(new HighlightCaret()); 
        }
        // The pane font is bold at the target font size; replies then get the non-bold chat style
        // added below.
        chatPane.setFont(new Font(AppPreferences.tfontname, Font.BOLD, AppPreferences.tfontsize));
        chatPane.setMargin(new Insets(8, 32, 16, 32));
        chatPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Reports the pane to the main view as the focused text component each time it
                // gains focus.
                topui.setFocusedTextComponent((JTextComponent)e.getComponent());
            }
        });
        chatPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                // Popup triggers are checked on both press and release because platforms differ on
                // which event carries them.
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
            @Override
            public void mouseReleased(MouseEvent evt) {
                boolean ctrl = UITools.isShortcutDown(evt);
                // Only a plain left-button release without the shortcut modifier acts on the
                // selection.
                if (!ctrl && evt.getButton() == MouseEvent.BUTTON1) {
                    int cc = evt.getClickCount(); // click count 
                    // Widening runs only for single clicks: a drag over 'ansl' inside 'translate'
                    // becomes the whole word. The end uses selectionEnd - 1 so that a selection
                    // ending exactly at a word's end does not stretch into the next word.
                    if (cc < 2) {
                        String sel = chatPane.getSelectedText();
                        // Smart selection 
                        if (sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
                            try {
                                int spos = javax.swing.text.Utilities.getWordStart(chatPane, chatPane.getSelectionStart());
                                int epos = javax.swing.text.Utilities.getWordEnd(chatPane, chatPane.getSelectionEnd() - 1);
                                chatPane.setSelectionStart(spos);
                                chatPane.setSelectionEnd(epos);
                            } catch (BadLocationException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Double clicks skip the widening but still pass their selection on below.
                    String sel = chatPane.getSelectedText();
                    if (sel != null) {
                        if (AppPreferences.chatGPTAction == 2) { // send the selection to the AI service
                            message(sel, true);
                        } else { // pass the selection to the target view
                            TargetView pview = topui.getTargetView();
                            pview.grabSelection(sel);
                        }
                        // With ttsSpeak 2 the selection is also spoken.
                        if (AppPreferences.ttsSpeak == 2) {
                            topui.getResourceView().speak(sel);
                        }
                        // The selection is recorded only when both recording preferences are on.
                        if (AppPreferences.selectionRecording && AppPreferences.autoSelectionRecording) {
                            topui.getSourceView().addSelectedWord(sel, true);
                        }
                    }
                }
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        });
        chatPane.addKeyListener(new KeyAdapter() {
            @Override
                public void keyPressed(KeyEvent e) {
                int keycode = e.getKeyCode();
                // Enter never inserts a newline; it sends the current last line through
                // promptChat.
                if (keycode == KeyEvent.VK_ENTER) { // Enter
                    e.consume();
                    promptChat();
                } else if (keycode == KeyEvent.VK_BACK_SPACE) { // Backspace
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if (p > 0) {
                        char c = t.charAt(p - 1);
                        if (c == '\n') {
                            e.consume();
                        }
                    } 
                } else if (keycode == KeyEvent.VK_UP && promptHistory.size() > 0) { // Up Arrow
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if (p == t.length()) {
                        // Moving past the oldest entry clamps promptIndex to -1 and shows an empty
                        // line.
                        promptIndex--;
                        String s;
                        if (promptIndex < 0) {
                            promptIndex = -1;
                            s = "";
                        } else if (promptIndex >= promptHistory.size()) {
                            promptIndex = promptHistory.size();
                            s = promptHistory.get(promptIndex);
                        } else {
                            s = promptHistory.get(promptIndex);
                        }
                        StyledDocument doc = chatPane.getStyledDocument();
                        if (t.length() == 0) {
                            try {
                                doc.insertString(0, s, null);
                            } catch (BadLocationException ex) {
                                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else {
                            // Only the text after the last newline is replaced. For 'Reply\n\nhel'
                            // the last newline is at 6; removing from 6 and inserting '\n' plus
                            // the entry keeps 'Reply\n\n' in front of it.
                            int i = t.lastIndexOf("\n");
                            // With no newline the whole text is the input line and is replaced
                            // from 0.
                            if (i == -1) {
                                i = 0;
                            } else {
                                s = "\n" + s;
                            }
                            if (i < t.length()) {
                                try {
                                    doc.remove(i, t.length() - i);
                                    doc.insertString(i, s, null);
                                } catch (BadLocationException ex) {
                                    Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }   
                        }
                        // Consumed so the key does not also move the caret in the pane.
                        e.consume();
                    }
                } else if (keycode == KeyEvent.VK_DOWN && promptHistory.size() > 0) { // Down Arrow
                    String t = chatPane.getText();
                    int p = chatPane.getCaretPosition();
                    if (p == t.length()) {
                        // Moving past the newest entry clamps promptIndex to size and shows an
                        // empty line, ready for new input.
                        promptIndex++;
                        String s;
                        if (promptIndex < 0) {
                            promptIndex = 0;
                            s = promptHistory.get(promptIndex);
                        } else if (promptIndex >= promptHistory.size()) {
                            promptIndex = promptHistory.size();
                            s = "";
                        } else {
                            s = promptHistory.get(promptIndex);
                        }
                        StyledDocument doc = chatPane.getStyledDocument();
                        if (t.length() == 0) {
                            try {
                                doc.insertString(0, s, null);
                            } catch (BadLocationException ex) {
                                Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else {
                            int i = t.lastIndexOf("\n");
                            if (i == -1) {
                                i = 0;
                            } else {
                                s = "\n" + s;
                            }
                            if (i < t.length()) {
                                try {
                                    doc.remove(i, t.length() - i);
                                    doc.insertString(i, s, null);
                                } catch (BadLocationException ex) {
                                    Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }   
                        }
                        e.consume();
                    }
                }
            }
        }); 
        
        chatPane.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                // scroll viewport only when needed
                int dot = e.getDot();
                // The check is deferred with invokeLater and runs after the current event has
                // finished.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Rectangle r = chatPane.getVisibleRect();
                            Rectangle2D r0 =  chatPane.modelToView2D(dot);
                            int w = (int) r.getWidth();
                            int h = (int) r.getHeight();
                            int x = (int) r.getX();
                            int y = (int) r.getY();
                            // Example: a view with top y=100 and height 300 and a caret at y0=370
                            // gives 370-100+40=310 >= 300, so the view scrolls to start at the
                            // caret line. A caret above y0=40 scrolls back to the top, and
                            // anything in between leaves the view alone.
                            int y0 = (int) r0.getY();
                            // Scroll down if the caret is below or within 40 pixels of the bottom
                            if (y0 - y + 40 >= h) {
                                // scroll down
                                r = new Rectangle(x, y0, w, h);
                                chatPane.scrollRectToVisible(r);
                            } else if (y0 < 40) {
                                // scroll up
                                r = new Rectangle(0, 0, w, h);
                                chatPane.scrollRectToVisible(r);
                            } 
                        } catch (BadLocationException ex) {
                        }
                    }
                });
            }
        }); 
        
	// 'chat' (not bold) is used for replies and 'default' (bold) at the position for new input;
	// showMessage looks both up by these names.
	StyledDocument document = chatPane.getStyledDocument();
	Style style = document.addStyle("chat", null);
	StyleConstants.setBold(style, false);
	style = document.addStyle("default", null);
	StyleConstants.setBold(style, true);
	document.addStyle("Tags", null);
        JScrollPane jScrollPane = new JScrollPane();
        if (background != null) {
            jScrollPane.setBackground(background);
        }
        jScrollPane.setOpaque(false);
	jScrollPane.setBorder(new EmptyBorder(0,0,0,0));
	jScrollPane.setViewportBorder(new EmptyBorder(0,0,0,0));
        // With the grid background, the viewport and the pane become transparent so the panel grid
        // shows through.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            chatPane.setOpaque(false);
            chatPane.setBackground(new Color(0, 0, 0, 0));
        }
	jScrollPane.getViewport().add(chatPane, null);
		// With alpha -1 and an existing image file, the standard viewport is swapped for a
		// ScrollPaneWatermark holding the pane. The casts hold because the pane was just added to
		// this scroll pane's viewport.
		if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
			File file = new File(AppPreferences.pBackgroundIm);
			if (file.exists()) {
				JViewport vp = (JViewport) chatPane.getParent();
				JScrollPane scroll = (JScrollPane) vp.getParent();
				ScrollPaneWatermark viewport = new ScrollPaneWatermark();
				try {
					URL url = file.toURI().toURL();
					viewport.setView(chatPane);
					viewport.setOpaque(false);
					scroll.setViewport(viewport);
					topui.setBackgroundImage(url, viewport);
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
				}
			}
		}
        // Read before any request changes the rate, so this is the pane's normal rate.
        blinkRate = chatPane.getCaret().getBlinkRate();
	return jScrollPane;
    }
    
    
    /**
     * Collapses any selection by moving the caret to its end.
     */
    public void clearSelection() {
        int i = chatPane.getSelectionEnd();
        if (i != -1) {
            chatPane.setCaretPosition(i);
        }
    }
    
    public JTextComponent getChatPane() {
        return chatPane;
    }
    
    /**
     * Opens the options dialog at the given tab, centered on frame. A 400x300 dialog over an
     * 800x600 frame at (100, 50) is placed at (300, 200); it is shown only after positioning.
     */
    public void setOptions(Options frame, int tab) {
        CTLinguistOptions dlg = new CTLinguistOptions(frame, this, tab);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    /**
     * Same centering as the tab variant, for the dialog opened from the main view without a chosen
     * tab.
     */
    public void setOptions(MainView frame) {
        CTLinguistOptions dlg = new CTLinguistOptions(frame, this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }
    
    /**
     * Forgets the context pairs, so the next request carries no earlier exchanges, then clears the
     * pane.
     */
    public void newChat() {
        contexts.clear();
	showMessage("", false);
    }

    /**
     * Writes to the chat pane: replace mode clears it first, append mode adds at the end, and each
     * message is followed by a blank line. Does nothing before createScrollPane has created the
     * pane.
     */
    private void showMessage(String mes, boolean append) {
		if (chatPane != null) {
			StyledDocument doc = chatPane.getStyledDocument();
			int len = doc.getLength();
			try {
				Style chatStyle = doc.getStyle("chat");
				Style defaultStyle = doc.getStyle("default");
				// Replace with null or empty text just clears the pane and focuses it.
				if (!append) {
					if (len > 0) {
						doc.remove(0, len);
						len = 0;
					}
					if (mes != null && mes.length() > 0) {
						doc.insertString(len, mes + "\n\n", chatStyle);
						// The reply carries the non-bold chat style, and the bold default style is
						// applied from the document end onward.
						doc.setCharacterAttributes(doc.getLength(), 1, defaultStyle, true);
					} else {
						chatPane.requestFocusInWindow();
					}
				} else {
					// Append mode adds even an empty string, which yields only the blank line;
					// null adds nothing.
					if (mes != null) {
						doc.insertString(len, mes + "\n\n", chatStyle);
						doc.setCharacterAttributes(doc.getLength(), 1, defaultStyle, true);
					}
				}
				// An editable pane ends with the caret after the reply, ready for input; a
				// read-only one shows its start.
				if (chatPane.isEditable()) {
					chatPane.setCaretPosition(doc.getLength());
				} else {
					chatPane.setCaretPosition(0);
				}
                // Tags highlight
                if (doc.getLength() > 1) {
                    // Tags are re-marked over the whole document after every write once it holds
                    // more than one character, using a bold font at the tags font size.
                    Font font = chatPane.getFont();
                    font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                    XMLHelper.markTags(doc, font);
                }

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * After text goes into the target, marks the workflow's current unit as unedited, removes its
     * match and sets match -1 with 0. The match is stored only when the XLIFF object's format flag
     * is set, and nothing happens without a project XLIFF or a current unit.
     */
    private void setMatchStatus() {
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();	
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) { 
				topui.getTargetView().setEdited(false);
				tu.removeMatch(false);
				boolean storeMatch = false;
				if (xliff.isCafeTranXLIFF) {
                    storeMatch = true;
				}
				tu.setMatch(-1, 0, storeMatch);
            }
        }
    }
    
    /**
     * Public entry for applying the last reply; with auto true a non-empty target stays untouched.
     */
    public void apply(boolean auto) {
        applyResult(result, auto);
    }
    
    /**
     * Puts r into the target pane and then updates the match status; null does nothing. With
     * target 'abc', a manual transfer removes 'abc' and inserts r, while an automatic one returns
     * at once and leaves 'abc'.
     */
    private void applyResult(String r, boolean auto) {
		if (r != null) {
			Document tdoc = topui.getTargetPane().getDocument();
			try {
				int len = tdoc.getLength();
				if (len > 0) {
					if (auto) { // don't replace non-empty target with an automatic translation
						return;
					}
					tdoc.remove(0, len);
				}
				tdoc.insertString(0, r, null);
				// An automatic fill is left fully selected; a manual one puts the caret at the
				// start.
				if (auto) {
					topui.getTargetPane().selectAll();
				} else {
					topui.getTargetPane().setCaretPosition(0);
				}
				setMatchStatus();
			} catch (BadLocationException ex) {
				Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
    }

    /**
     * Sends text according to chatGPTDefaultPrompt. 0 translates it with glossary terms; any other
     * value uses that prompt slot (1 check, 2 to 11 M1 to M10) and gathers the text through
     * getPrompt like the buttons do. A null or empty template sends nothing.
     */
    public void message(String source, boolean chatMode) {
        if (AppPreferences.chatGPTDefaultPrompt == 0) {
            translate(source, true, chatMode);
        } else {
            String startPrompt = prompts[AppPreferences.chatGPTDefaultPrompt];
            if (startPrompt != null && startPrompt.length() > 0) {
                boolean sourceLang = false;
                if (startPrompt.indexOf("{source}") != -1) {
                    sourceLang = true;
                }
                boolean targetLang = false;
                if (startPrompt.indexOf("{target}") != -1) {
                    targetLang = true;
                }
                String s = getPrompt(sourceLang, targetLang);
                if (s != null) {
                    chat(startPrompt, s, chatMode, chatPane);
                }
            }
        }
    }

    /**
     * Runs a translation request in the background. When it is done the reply is shown and routed
     * to the match board, the autotext and, if configured, automatic transfer.
     */
    private void translate(String source, boolean glossary, boolean chatMode) {
		// Trial builds stop after 10 prompts per session, and the notice is appended to the pane.
		if (AppPreferences.isTrialVersion && AppPreferences.countAIPrompts >= 10) {
			String s = "CT-L1 Linguist trial version limit in one session has been reached.";
			showMessage(s, true);
			return;
		}
        // A request is dropped silently while prompt() is running or while the service is paused.
        if (canLook && !AppPreferences.chatGPTPause) {
            // The template and the original text are kept so that a service switch can resend them
            // through chat().
            prompt = AppPreferences.chatGPTPromptTranslate;
            this.source = source;
            this.chatMode = chatMode;
			// Whitespace runs collapse to one space: 'Hello\n  world' is sent as 'Hello world'.
			source = source.replaceAll("\\s+", " ");
			final String key = source;
            newChatButton.setText("."); // processing prompt
            // Fast caret blinking signals the running request; finished() restores blinkRate.
            chatPane.getCaret().setBlinkRate(200);
            worker = new MySwingWorker() {     
                @Override
                public Object construct() { 
                    // Language names are derived lazily and shared through LanguageCodes; close()
                    // resets them to null so that the next request derives them again.
                    if (LanguageCodes.sourceLanguage == null) {
                        LanguageCodes.setSourceLanguage();
                    }
                    if (LanguageCodes.targetLanguage == null) {
                        LanguageCodes.setTargetLanguage();
                    }
                    String myPrompt = AppPreferences.chatGPTPromptTranslate.replace("{source}", LanguageCodes.sourceLanguage);
                    myPrompt = myPrompt.replace("{target}", LanguageCodes.targetLanguage);
                    myPrompt = myPrompt.replace("*", ""); // strip the button title markup
                    myPrompt = myPrompt + "\n" + key;
                    String terms = null;
                    // Glossary terms are attached only when asked for; search() passes false.
                    if (glossary) {
                        terms = getGlossaryPrompt();
                    }
                    // Results are cleared before the call so a reply from the previous request is
                    // never posted again.
                    result = "";
                    resultChatGPT = "";
                    resultClaude = "";
                    resultGemini = "";
                    prompt(myPrompt, terms, chatMode);
					// Counted after prompt() returns, whether or not the call failed, because
					// prompt() catches its own exceptions.
					AppPreferences.countAIPrompts++;
                    return null;
                }
                @Override
                public void finished() {
                    chatPane.getCaret().setBlinkRate(blinkRate);
                    newChatButton.setText(newChatString);
                    MatchBoard mb = topui.getMatchBoard();
                    // Replies replace the pane content unless chatMode is true, in which case they
                    // are appended.
                    if (result != null && result.length() > 0) {
                        showMessage(result, chatMode);
                        if (AppPreferences.ttsSpeak == 3) {
                            topui.getResourceView().speak(result);     
                        }
                        if (mb != null) {
                            mb.setMTMatch(result, name, "AI");
                        }
                        setAutotext(result);
                        // Automatic transfer happens only when autoTransferMT names the selected
                        // service, and applyResult then still keeps a non-empty target.
                        if (AppPreferences.autoTransferMT.equals(name)) {
                            applyResult(result, true);
                        }
                    }
                    // The other services' replies go only to the match board, each under its own
                    // service name.
                    if (mb != null) {
                        if (resultChatGPT != null && resultChatGPT.length() > 0) {
                            mb.setMTMatch(resultChatGPT, "ChatGPT", "AI");
                        }
                        if (resultClaude != null && resultClaude.length() > 0) {
                            mb.setMTMatch(resultClaude, "Claude", "AI");
                        }
                        if (resultGemini != null && resultGemini.length() > 0) {
                            mb.setMTMatch(resultGemini, "Gemini", "AI");
                        }
                    }
                }
            };
            worker.start();
        }
    }
    
    /**
     * Sends one prompt synchronously on the calling worker thread and leaves the replies in result
     * and the per-service fields. While it runs it keeps the progress timer going and canLook
     * false.
     */
    private void prompt(String prompt, String terms, boolean chatMode) {
        if (timer.isRunning()) {
            timer.stop();
        }
        timer.start();
        canLook = false;
        try {
            String response = null;
            // Both the flag and a non-null client must match. When no branch matches, response
            // stays null and result keeps the empty string the caller set.
            if (AppPreferences.aiServiceChatGPT && chatGPTAPI != null) {
                response = chatGPTAPI.chat(prompt, terms, chatMode, contexts);
                // Outside chat mode with integration on, each other service that has a non-empty
                // API key is queried in turn after the main one, with the same prompt, terms and
                // context, and its client is created if needed.
                if (!chatMode && AppPreferences.integrateALLAIs) {
                    if (AppPreferences.claudeGPTAPIKey.length() > 0) {
                        if (claudeAPI == null) {
                            claudeAPI = new ClaudeAPI();
                        }
                        resultClaude = claudeAPI.chat(prompt, terms, chatMode, contexts);
                    }
                    if (AppPreferences.geminiGPTAPIKey.length() > 0) {
                        if (geminiAPI == null) {
                            geminiAPI = new GeminiAPI();
                        }
                        resultGemini = geminiAPI.chat(prompt, terms, chatMode, contexts);
                    }
                }
            } else if (AppPreferences.aiServiceClaude && claudeAPI != null) {
                response = claudeAPI.chat(prompt, terms, chatMode, contexts);
                if (!chatMode && AppPreferences.integrateALLAIs) {
                    if (AppPreferences.chatGPTAPIKey.length() > 0) {
                        if (chatGPTAPI == null) {
                            chatGPTAPI = new ChatGPTAPI();
                        }
                        resultChatGPT = chatGPTAPI.chat(prompt, terms, chatMode, contexts);
                    }
                    if (AppPreferences.geminiGPTAPIKey.length() > 0) {
                        if (geminiAPI == null) {
                            geminiAPI = new GeminiAPI();
                        }
                        resultGemini = geminiAPI.chat(prompt, terms, chatMode, contexts);
                    }
                }
            } else if (AppPreferences.aiServiceGemini && geminiAPI != null) {
                response = geminiAPI.chat(prompt, terms, chatMode, contexts);
                if (!chatMode && AppPreferences.integrateALLAIs) {
                    if (AppPreferences.chatGPTAPIKey.length() > 0) {
                        if (chatGPTAPI == null) {
                            chatGPTAPI = new ChatGPTAPI();
                        }
                        resultChatGPT = chatGPTAPI.chat(prompt, terms, chatMode, contexts);
                    }
                    if (AppPreferences.claudeGPTAPIKey.length() > 0) {
                        if (claudeAPI == null) {
                            claudeAPI = new ClaudeAPI();
                        }
                        resultClaude = claudeAPI.chat(prompt, terms, chatMode, contexts);
                    }
                }
            }
            // Only a non-empty reply becomes the result and a context pair keyed by the prompt; a
            // later identical prompt overwrites the value of its pair.
            if (response != null && response.length() > 0) {
				result = response;
                contexts.put(prompt, response);
            }
        } catch (Exception ex) {
            // The first error reported by a client, in the order ChatGPT, Claude, Gemini, is shown
            // instead of the exception message when there is one.
            Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
            String e = getErrorDescription();
            if (e == null) {
                e = ex.getMessage();
            }
            final String message = e;
            // This runs on the worker thread; the pane is changed on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showMessage(message, false);
                }
            });
        } finally {
            // Runs in every case: requests are accepted again, the timer stops and each client
            // created so far closes its connection.
            canLook = true;
            if (timer.isRunning()) {
                timer.stop();
            }
            if (chatGPTAPI != null) {
                chatGPTAPI.closeConnection();
            }
            if (claudeAPI != null) {
                claudeAPI.closeConnection();
            }
            if (geminiAPI != null) {
                geminiAPI.closeConnection();
            }
        }
    }

    /**
     * Sends the line typed after the last newline as a free chat prompt. For 'Reply\n\nWhat about
     * x?' it sends 'What about x?'; substring keeps the newline and trim removes it. A blank line
     * sends nothing.
     */
    private void promptChat() {
        StyledDocument doc = chatPane.getStyledDocument();
        try {
            int len = doc.getLength();
            chatPane.setCaretPosition(len);
            String s = doc.getText(0, len);
            int i = s.lastIndexOf('\n');
            if (i != -1) {
                s = s.substring(i).trim();
            }
            if (s.length() > 0) {
                Style chatStyle = doc.getStyle("chat");
                // Two newlines separate the typed line from the reply that showMessage appends.
                doc.insertString(len, "\n\n", chatStyle);
                chat(s, null, true, chatPane);
                // Removing before adding moves a repeated prompt to the end, so history holds no
                // duplicates, and setting promptIndex to size makes the first Up show the newest
                // entry.
                promptHistory.remove(s);
                promptHistory.add(s);
                promptIndex = promptHistory.size();
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(CTLinguist.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Public variant that sends s as a chat prompt into the given pane and records the history in
     * the same way.
     */
    public void promptChat(String s, JTextPane pane) {
        chat(s, null, true, pane);
        promptHistory.remove(s);
        promptHistory.add(s);
        promptIndex = promptHistory.size();
    }


    
    /**
     * Sends a template plus an optional phrase in the background. In chat mode the reply is
     * appended to the pane; otherwise it replaces the pane and also goes to the match board, the
     * autotext and optional automatic transfer.
     */
    private void chat(final String myPrompt, final String phrase, final boolean chatMode, final JTextPane pane) {
		if (AppPreferences.isTrialVersion && AppPreferences.countAIPrompts >= 10) {
			String s = "CT-L1 Linguist trial version limit in one session has been reached.";
			showMessage(s, true);
			return;
		}
        if (canLook && !AppPreferences.chatGPTPause) {
            // The raw template with its placeholders is stored, not the substituted text, so a
            // resend after a service switch substitutes the language names again. The local prompt
            // declared below shadows this field.
            prompt = myPrompt;
            source = phrase;
            this.chatMode = chatMode;
            if (LanguageCodes.sourceLanguage == null) {
                LanguageCodes.setSourceLanguage();
            }
            if (LanguageCodes.targetLanguage == null) {
                LanguageCodes.setTargetLanguage();
            }
            String prompt = myPrompt.replace("{source}", LanguageCodes.sourceLanguage);
            prompt = prompt.replace("{target}", LanguageCodes.targetLanguage);
            prompt = prompt.replace("*", ""); // strip the button title markup
            final String text;
            // phrase is null for typed chat lines; otherwise it follows the prompt on a new line,
            // as in 'Check grammar\nThe text'.
            if (phrase != null) {
                text = prompt + "\n" + phrase;
            } else {
                text = prompt;
            }
            result = "";
            resultChatGPT = "";
            resultClaude = "";
            resultGemini = "";
            pane.requestFocusInWindow();
            pane.setCaretPosition(pane.getDocument().getLength());
            newChatButton.setText("."); // processing prompt
            pane.getCaret().setBlinkRate(200);
            SwingWorker worker = new SwingWorker() {
                @Override
                public String doInBackground() { 
                    // Chat requests never send glossary terms.
                    prompt(text, null, chatMode);
					AppPreferences.countAIPrompts++;
                    return null;
                }     
                @Override
                protected void done() {
                    pane.getCaret().setBlinkRate(blinkRate);
                    newChatButton.setText(newChatString);
                    MatchBoard mb = topui.getMatchBoard();
                    if (result != null && result.length() > 0) {
                        // Only non-chat replies feed the match board, the autotext and automatic
                        // transfer.
                        if (!chatMode) {
                            if (mb != null) {
								mb.setMTMatch(result, name, "AI");
                            }
                            setAutotext(result);
                            if (AppPreferences.autoTransferMT.equals(name)) {
                                applyResult(result, true);
                            }
                        }
                        showMessage(result, chatMode);
                        if (AppPreferences.ttsSpeak == 3) {
                            topui.getResourceView().speak(result);     
                        }
                    } 
                    if (mb != null) {
                       if (resultChatGPT != null && resultChatGPT.length() > 0) {
                            mb.setMTMatch(resultChatGPT, "ChatGPT", "AI");
                        }
                        if (resultClaude != null && resultClaude.length() > 0) {
                            mb.setMTMatch(resultClaude, "Claude", "AI");
                        }
                        if (resultGemini != null && resultGemini.length() > 0) {
                            mb.setMTMatch(resultGemini, "Gemini", "AI");
                        }
                    }
                }
            };
            worker.execute();
        }
    }
    
    /**
     * Speaks text through the ChatGPT client in the background and does nothing without that
     * client. Trial builds stop after 15 spoken segments and replace the pane content with a
     * notice.
     */
    public void talk(final String text) {
		if (AppPreferences.isTrialVersion && speakCount >= 15) {
			String s = "CafeTran trial version limit of 15 spoken segments has been reached.";
			showMessage(s, false);
			return;
		}
        if (chatGPTAPI == null) {
            return;
        }
        // The timer animates the dots on the new chat button while the audio is produced; done()
        // stops it and restores the label.
        if (timer.isRunning()) {
            timer.stop();
        }
        timer.start();
        newChatButton.setText("."); // processing 
        SwingWorker worker = new SwingWorker() {
            String exception = null;
            
            @Override
            public String doInBackground() { 
                try {
                    String model;
                    // chatGPTModelTTS 0 picks the first model name and any other value picks the
                    // second.
                    if (AppPreferences.chatGPTModelTTS == 0) {
                        model = "tts-1";
                    } else {
                        model = "tts-1-hd";
                    }
                    String voice;
                    // chatGPTVoiceTTS 0 to 5 select the six voice names in order; any other value
                    // falls back to 'nova'.
                    if (AppPreferences.chatGPTVoiceTTS == 0) {
                        voice = "alloy";
                    } else if (AppPreferences.chatGPTVoiceTTS == 1) {
                        voice = "echo";
                    } else if (AppPreferences.chatGPTVoiceTTS == 2) {
                        voice = "fable";
                    } else if (AppPreferences.chatGPTVoiceTTS == 3) {
                        voice = "onyx";
                    } else if (AppPreferences.chatGPTVoiceTTS == 4) {
                        voice = "nova";
                    } else if (AppPreferences.chatGPTVoiceTTS == 5) {
                        voice = "shimmer";
                    } else {
                        voice = "nova";
                    }
                    chatGPTAPI.speak(text, voice, model);
                    // Counted only when speak returns without an exception.
                    speakCount++;
                } catch (Exception ex) {
                    // The message is kept for done(), which runs on the event thread and appends
                    // it to the pane.
                    exception = ex.getMessage();
                    return null;
                } finally {
                    // The audio connection is closed whether speaking succeeded or failed.
                    if (chatGPTAPI != null) {
                        chatGPTAPI.closeAudioConnection();
                    }
                }
                return null;
            }
            @Override
            protected void done() {
                if (timer.isRunning()) {
                    timer.stop();
                }
                newChatButton.setText(newChatString);
                if (exception != null) {
                    showMessage(exception, true);
                }
            }
        };
        worker.execute();
    }
    
    /**
     * Hands the reply to the source view's prompter for its machine translation phrases, when a
     * prompter exists.
     */
    private void setAutotext(String entry) {
	Prompter auto = sourceview.getPrompter();
        if (auto != null) {
            auto.getMTPhrases(entry);
        }
    }
    
    /**
     * Lists the target terms of the glossary named in chatGPTGlossary as comma-separated quoted
     * strings in the set's iteration order, so terms a and b give "a", "b". Returns an empty
     * string when the setting is empty or 'None' or names no loaded glossary.
     */
    private String getGlossaryPrompt() {
        StringBuffer sb = new StringBuffer();
        if (AppPreferences.chatGPTGlossary.length() > 0 && !AppPreferences.chatGPTGlossary.equals("None")) {
            GlossaryResource gr = topui.getResourceView().getGlossary(AppPreferences.chatGPTGlossary);
            if (gr != null) { 
                Set targetSet = gr.getTargetSet();
                Iterator iterator = targetSet.iterator();
                while(iterator.hasNext()) {
                    String next = (String) iterator.next();
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append("\"");
                    sb.append(next);
                    sb.append("\"");
                }
            }
        }
        return sb.toString();
    }
        
    private String getContextForPrompt(String prompt) {
        String s;
        if (prompt.indexOf("{target}") != -1) {
            JTextPane targetPane = topui.getTargetPane();
            s = targetPane.getText();
            if (s.trim().length() == 0) {
                JTextPane sourcePane = topui.getSourcePane();
                s = sourcePane.getText();
            }
        } else {
            JTextPane sourcePane = topui.getSourcePane();
            s = sourcePane.getText();
        }
        if (s != null && s.length() > 0) {
            s = XMLHelper.parseTags(s);
            s = "In the following context:\n" + s;
            return s;
        }
        return null;
    }
    
    private String getSelectionContext() {
        String s = null;
        if (AppPreferences.selectionRecordingContext) {
            s = topui.getSourceView().getRecordedSelectionContext();
        }
        if (s != null && s.length() > 0) {
            s = "In the following context:\n" + s;
            return s;
        }
        return null;
    }
    
    /**
     * Gathers the text to send. A chat-pane selection wins as it is; otherwise the source and
     * target panes are read, each using its selection if there is one and its full text if not.
     * Returns null when no non-blank text is found.
     */
    private String getPrompt(boolean source, boolean target) {
        String c = chatPane.getSelectedText();
        if (c != null) {
            return c;
        }
        if (LanguageCodes.sourceLanguage == null) {
            LanguageCodes.setSourceLanguage();
        }
        if (LanguageCodes.targetLanguage == null) {
            LanguageCodes.setTargetLanguage();
        }
        JTextPane sourcePane = topui.getSourcePane();
        JTextPane targetPane = topui.getTargetPane();
        String s = sourcePane.getSelectedText();
        String t = targetPane.getSelectedText();
        StringBuffer sb = new StringBuffer();
        // With both flags the parts are labelled with the language names, as in '\nGerman
        // text:\nHallo\nEnglish text:\nHello'; a blank side is left out.
        if (source && target) {
            if (s == null) {
                s = sourcePane.getText();
            }
            if (s.trim().length() > 0) {
                sb.append("\n" + LanguageCodes.sourceLanguage + " text:\n");
                sb.append(s);
            }
            if (t == null) {
                t = targetPane.getText();
            }
            if (t.trim().length() > 0) {
                sb.append("\n" + LanguageCodes.targetLanguage + " text:\n");
                sb.append(t);
            }
        } else if (source) {
            if (s == null) {
                s = sourcePane.getText();
            }
            if (s.trim().length() > 0) {
                sb.append(s);
            }
        } else if (target) {
            if (t == null) {
                t = targetPane.getText();
            }
            if (t.trim().length() > 0) {
                sb.append(t);
            }
        } else {
            s = sourcePane.getText();
            if (s.trim().length() > 0) {
                sb.append(s);
            }
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Derives a button title from a prompt: the text between pairs of '*' marks, joined and
     * capitalised, or else the first word, or else def. 'Please *check* grammar' gives 'Check',
     * 'Summarize this text' gives 'Summarize', and an empty prompt or a prompt with no space gives
     * def.
     */
    private String getButtonTitle(String s, String def) {
        int j = -1;
        int k = s.indexOf("*");
        StringBuilder sb = new StringBuilder();
        while (k != -1) {
            // An opening '*' sets j to the start of the marked text and the next '*' closes it; k
            // > 0 keeps a '*' at index 0 from closing a pair. For 'Please *check* grammar' the
            // marks at 7 and 13 give substring(8, 13), which is 'check'.
            if (k > 0 && j != -1) {
                String t= s.substring(j, k);
                sb.append(t);
                j = -1;
            } else {
                j = k + 1;
            }
            k = s.indexOf("*", k + 1);
        }
        String t;
        if (sb.length() == 0) {
            int i = s.indexOf(" ");
            if (i != -1) {
                t = s.substring(0, i);
            } else {
                t = def;
            }
        } else {
            // Only the first character is upper-cased; the rest keeps its case.
            char lower = sb.charAt(0);
            if (Character.isLowerCase(lower)) {
                char upper = Character.toUpperCase(lower);
                sb.setCharAt(0, upper);
            }
            t = sb.toString();
        }
        return t;
    }
    
    /**
     * Resource search hook: translates key without glossary terms in replace mode.
     */
    @Override
    public void search(String key, String rep) {
        translate(key, false, false);
    }
            
    /**
     * Clears the conversation context and the pane, and resets the shared language names so that
     * the next request derives them again.
     */
    public void close() {
        contexts.clear();
        LanguageCodes.sourceLanguage = null;
        LanguageCodes.targetLanguage = null;
        if (chatPane != null) {
            chatPane.setText("");
        }
    } 

    /**
     * Passes -1 to the resource view's setCTLinguist and removes the tab by the same name it was
     * added with.
     */
    @Override
    public void closeResource() {
        topui.getResourceView().setCTLinguist(-1);
	tview.removeTab(resourceName);
    }
    
    /**
     * Shrinks the pane font by one point and applies the new family and size to the whole document
     * without replacing other attributes, so bold and non-bold runs keep their weight.
     */
    @Override
    public void minusResource() {
	Font font = chatPane.getFont();
	float size = font.getSize();
	size--;
	font = font.deriveFont(size);
	chatPane.setFont(font);
	MutableAttributeSet attr = chatPane.getInputAttributes();
	StyleConstants.setFontFamily(attr, font.getFamily());
	StyleConstants.setFontSize(attr, font.getSize());
	StyledDocument doc = chatPane.getStyledDocument();
	doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }

    /**
     * Grows the font by one point and applies it the same way as minusResource.
     */
    @Override
    public void plusResource() {
	Font font = chatPane.getFont();
	float size = font.getSize();
	size++;
	font = font.deriveFont(size);
	chatPane.setFont(font);
	MutableAttributeSet attr = chatPane.getInputAttributes();
	StyleConstants.setFontFamily(attr, font.getFamily());
	StyleConstants.setFontSize(attr, font.getSize());
	StyledDocument doc = chatPane.getStyledDocument();
	doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }

    /**
     * Returns the first non-null error from the existing clients in the order ChatGPT, Claude,
     * Gemini, or null when none reports one.
     */
    private String getErrorDescription() {
        String e = null;
        if (chatGPTAPI != null) {
            e = chatGPTAPI.getError();
            if (e != null) {
                return e;
            }
        }
        if (claudeAPI != null) {
            e = claudeAPI.getError();
            if (e != null) {
                return e;
            }
        }
        if (geminiAPI != null) {
            e = geminiAPI.getError();
            if (e != null) {
                return e;
            }
        }
        return e;
    }
    
    
    /**
     * Runs on the event thread every 200 ms while a request is in flight. It cycles the button
     * text from one dot to ten and then back to one.
     */
    ActionListener timerAction = new ActionListener() {
	@Override
	public void actionPerformed(ActionEvent e) {
                // Continues from the label's current text, which translate, chat and talk set to a
                // single dot when they start.
                String s = newChatButton.getText();
                if (s.length() == 10) { // cycle the progress dots on the new chat button
                    s = ".";
                } else {
                    s = s + ".";
                }
                newChatButton.setText(s);
	}
    };
    
}
