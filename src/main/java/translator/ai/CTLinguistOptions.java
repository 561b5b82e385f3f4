/*
 * Fills three tab panels (services, prompts, options) from the AppPreferences fields when built,
 * and writes them back only in save, which OK runs before closing; Cancel and the close box simply
 * dispose. Several boxes store a value other than their index or label: the auto-transfer box
 * stores "" for its first item, the glossary box stores "None", and the selection action is stored
 * as 0 or 2. The selected tab is copied into CTLinguist.selectedOptionsTab on every change, so the
 * constructor used from the AI tab reopens at the tab last viewed.
 */
package translator.ai;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import translator.AppPreferences;
import translator.MainView;
import translator.Options;

/**
 * Modal dialog with the AI tab's preferences: the service keys, the prompts and the default
 * prompt, the glossary for the terms, what a selection in the chat pane does, whether all
 * services answer a translation, which one is transferred automatically, and the speech model
 * and voice. OK saves them and refreshes the tab's prompts and buttons.
 */
public class CTLinguistOptions extends JDialog {

    /**
     * Order matters: the index of the chosen voice is what gets stored, and a stored index outside
     * 0 to 5 opens at index 4.
     */
    private static final String[] VOICES = {"alloy", "echo", "fable", "onyx", "nova", "shimmer"};
    /**
     * Same order as the keys array and as the auto-transfer items after the first, so keys[1]
     * holds the Claude key.
     */
    private static final String[] SERVICES = {"ChatGPT", "Claude", "Gemini"};

    private final CTLinguist linguist;
    private final JTabbedPane tabs = new JTabbedPane();
    private final JTextField[] keys = new JTextField[3];
    /**
     * Index 0 is the translate prompt, 1 the check prompt, and 2 to 11 are M1 to M10; the index of
     * the default prompt box refers to this same order.
     */
    final JTextField[] prompts = new JTextField[12];
    private final JComboBox<String> defaultPrompt = new JComboBox<>();
    private final JComboBox<String> glossary = new JComboBox<>();
    /**
     * It is made the root pane's default button, so Enter in any field also saves and closes.
     */
    final JButton okButton = new JButton(text("OK"));
    private final JComboBox<String> action = new JComboBox<>();
    private final JCheckBox integrateAll = new JCheckBox();
    private final JComboBox<String> autoTransfer = new JComboBox<>();
    private final JComboBox<String> ttsModel = new JComboBox<>(new String[] {"tts-1", "tts-1-hd"});
    private final JComboBox<String> ttsVoice = new JComboBox<>(VOICES);

    /**
     * Opened from the program options, at the given tab of this dialog.
     */
    public CTLinguistOptions(Options frame, CTLinguist linguist, int tab) {
        // The owner is the window holding the options component; mainView may find no MainView
        // above it and pass null, which leaves the glossary box with only its first item and any
        // stored glossary.
        super(owner(frame), text("AI OPTIONS"), ModalityType.APPLICATION_MODAL);
        this.linguist = linguist;
        build(mainView(owner(frame)), tab);
    }

    /**
     * Opened from the AI tab, at the tab chosen last time.
     */
    public CTLinguistOptions(MainView frame, CTLinguist linguist) {
        super(frame, text("AI OPTIONS"), ModalityType.APPLICATION_MODAL);
        this.linguist = linguist;
        build(frame, CTLinguist.selectedOptionsTab);
    }

    private static String text(String key) {
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    /**
     * A component that is already a window is its own owner.
     */
    private static Window owner(Component c) {
        return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    /**
     * The main window above the options dialog, whose loaded glossaries the glossary box lists.
     */
    private static MainView mainView(Window w) {
        // Climbs the owner chain and ends with null when no window in it is a MainView.
        while (w != null && !(w instanceof MainView)) {
            w = w.getOwner();
        }
        return (MainView) w;
    }

    private void build(MainView topui, int tab) {
        JPanel services = form();
        for (int i = 0; i < 3; i++) {
            keys[i] = new JTextField(32);
            row(services, SERVICES[i] + " " + text("AI API KEY"), keys[i]);
        }
        keys[0].setText(AppPreferences.chatGPTAPIKey);
        keys[1].setText(AppPreferences.claudeGPTAPIKey);
        keys[2].setText(AppPreferences.geminiGPTAPIKey);
        integrateAll.setText(text("AI INTEGRATE ALL"));
        integrateAll.setSelected(AppPreferences.integrateALLAIs);
        row(services, "", integrateAll);
        autoTransfer.addItem(text("AI NONE"));
        for (String s : SERVICES) {
            autoTransfer.addItem(s);
        }
        // An empty stored value means no service is transferred, which is the first item.
        if (AppPreferences.autoTransferMT.length() == 0) {
            autoTransfer.setSelectedIndex(0);
        } else {
            // another machine translation may be the one transferred; it stays selectable
            select(autoTransfer, AppPreferences.autoTransferMT);
        }
        row(services, text("AI AUTO TRANSFER"), autoTransfer);

        JPanel promptsPanel = form();
        String[] values = {AppPreferences.chatGPTPromptTranslate, AppPreferences.chatGPTPromptCheck,
            AppPreferences.chatGPTPromptM1, AppPreferences.chatGPTPromptM2, AppPreferences.chatGPTPromptM3,
            AppPreferences.chatGPTPromptM4, AppPreferences.chatGPTPromptM5, AppPreferences.chatGPTPromptM6,
            AppPreferences.chatGPTPromptM7, AppPreferences.chatGPTPromptM8, AppPreferences.chatGPTPromptM9,
            AppPreferences.chatGPTPromptM10};
        for (int i = 0; i < prompts.length; i++) {
            // For example, i = 2 gives "M1" and i = 11 gives "M10"; the same label is added to the
            // default prompt box, keeping both lists aligned.
            String label = i == 0 ? text("TRANSLATE") : i == 1 ? text("CHECK") : "M" + (i - 1);
            prompts[i] = new JTextField(values[i], 48);
            row(promptsPanel, label, prompts[i]);
            defaultPrompt.addItem(label);
        }
        // A stored index outside the twelve prompts is clamped, so -1 shows the translate prompt
        // and 15 shows M10.
        defaultPrompt.setSelectedIndex(Math.max(0, Math.min(11, AppPreferences.chatGPTDefaultPrompt)));
        row(promptsPanel, text("AI DEFAULT PROMPT"), defaultPrompt);

        JPanel general = form();
        // item 0 stands for "None", the value that sends no terms
        glossary.addItem(text("AI NONE"));
        if (topui != null) {
            List<?> list = topui.getResourceLoader().getLastGlossaries();
            for (Object o : list) {
                glossary.addItem(o.toString());
            }
        }
        String g = AppPreferences.chatGPTGlossary;
        // "None" is what save stores for the first item, so it keeps the first item selected
        // instead of adding a second entry.
        if (g.length() > 0 && !g.equals("None")) {
            select(glossary, g);
        }
        row(general, text("AI GLOSSARY"), glossary);
        action.addItem(text("AI SELECTION TO TARGET"));
        action.addItem(text("AI SELECTION TO AI"));
        // Only a stored 2 selects the second action; any other value shows the first.
        action.setSelectedIndex(AppPreferences.chatGPTAction == 2 ? 1 : 0);
        row(general, text("AI SELECTION ACTION"), action);
        // A stored 0 selects "tts-1"; any other value selects "tts-1-hd".
        ttsModel.setSelectedIndex(AppPreferences.chatGPTModelTTS == 0 ? 0 : 1);
        row(general, text("AI SPEECH MODEL"), ttsModel);
        int v = AppPreferences.chatGPTVoiceTTS;
        ttsVoice.setSelectedIndex(v >= 0 && v < VOICES.length ? v : 4);
        row(general, text("AI SPEECH VOICE"), ttsVoice);

        tabs.addTab(text("AI SERVICES"), services);
        tabs.addTab(text("AI PROMPTS"), promptsPanel);
        tabs.addTab(text("OPTIONS"), general);
        // The listener is attached after this, so opening the dialog does not itself change the
        // remembered tab.
        tabs.setSelectedIndex(tab >= 0 && tab < tabs.getTabCount() ? tab : 0);
        tabs.addChangeListener(e -> CTLinguist.selectedOptionsTab = tabs.getSelectedIndex());

        okButton.addActionListener(e -> {
            save();
            dispose();
        });
        JButton cancel = new JButton(text("CANCEL"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancel);
        getRootPane().setDefaultButton(okButton);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * Selects the value, adding it first when the box does not list it.
     */
    private static void select(JComboBox<String> box, String value) {
        // Relies on both boxes passed here having a DefaultComboBoxModel, which the no-argument
        // JComboBox constructor creates.
        if (((DefaultComboBoxModel<String>) box.getModel()).getIndexOf(value) == -1) {
            box.addItem(value);
        }
        box.setSelectedItem(value);
    }

    private static JPanel form() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        return p;
    }

    private static void row(JPanel p, String label, Component c) {
        GridBagConstraints g = new GridBagConstraints();
        // Each row adds a label and a component, so the row number is half the count: after three
        // rows, six components put the next row at 3.
        g.gridy = p.getComponentCount() / 2;
        g.insets = new Insets(2, 4, 2, 4);
        g.anchor = GridBagConstraints.WEST;
        p.add(new JLabel(label), g);
        g.gridx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1;
        p.add(c, g);
    }

    /**
     * Stores the fields in the preferences, saves them and refreshes the AI tab.
     */
    void save() {
        AppPreferences.chatGPTAPIKey = keys[0].getText().trim();
        AppPreferences.claudeGPTAPIKey = keys[1].getText().trim();
        AppPreferences.geminiGPTAPIKey = keys[2].getText().trim();
        AppPreferences.integrateALLAIs = integrateAll.isSelected();
        // A value added by select for another machine translation is saved as its own text.
        AppPreferences.autoTransferMT = autoTransfer.getSelectedIndex() == 0 ? "" : (String) autoTransfer.getSelectedItem();
        AppPreferences.chatGPTPromptTranslate = prompts[0].getText();
        AppPreferences.chatGPTPromptCheck = prompts[1].getText();
        AppPreferences.chatGPTPromptM1 = prompts[2].getText();
        AppPreferences.chatGPTPromptM2 = prompts[3].getText();
        AppPreferences.chatGPTPromptM3 = prompts[4].getText();
        AppPreferences.chatGPTPromptM4 = prompts[5].getText();
        AppPreferences.chatGPTPromptM5 = prompts[6].getText();
        AppPreferences.chatGPTPromptM6 = prompts[7].getText();
        AppPreferences.chatGPTPromptM7 = prompts[8].getText();
        AppPreferences.chatGPTPromptM8 = prompts[9].getText();
        AppPreferences.chatGPTPromptM9 = prompts[10].getText();
        AppPreferences.chatGPTPromptM10 = prompts[11].getText();
        AppPreferences.chatGPTDefaultPrompt = defaultPrompt.getSelectedIndex();
        // The first item is stored as "None", not its translated label, which build compares
        // against when reopening.
        AppPreferences.chatGPTGlossary = glossary.getSelectedIndex() == 0 ? "None" : (String) glossary.getSelectedItem();
        // Maps the second item back to the stored value 2 and the first to 0, the inverse of
        // build.
        AppPreferences.chatGPTAction = action.getSelectedIndex() == 1 ? 2 : 0;
        AppPreferences.chatGPTModelTTS = ttsModel.getSelectedIndex();
        AppPreferences.chatGPTVoiceTTS = ttsVoice.getSelectedIndex();
        // Preferences are saved before the AI tab is refreshed, so its prompts and buttons read
        // the new values.
        AppPreferences.save();
        linguist.setPrompts();
        linguist.setButtonsText();
    }
}
