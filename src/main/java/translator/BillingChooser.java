package translator;

import java.awt.GridLayout;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import translator.ui.UITools;

/*
 * Rate dialog
 */
public class BillingChooser extends JDialog {

    /**
     * The translator's rate: a price per word and its currency (an ISO 4217 code), kept in
     * AppPreferences.rate and AppPreferences.rateCurrency.
     */
    private final MainView topui;
    final JTextField rateField;
    final JComboBox<String> currencyBox;
    final JButton okButton;

    /**
     * owner is the dialog's owner, or null for the main window.
     */
    public BillingChooser(MainView topui, Window owner, String title, boolean modal) {
        // A null owner falls back to the main window. Modal means every window of the application
        // is blocked.
        super(owner != null ? owner : topui, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        this.topui = topui;
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());

        rateField = new JTextField(AppPreferences.rate, 8);
        currencyBox = new JComboBox<>(new String[] { "EUR", "USD", "GBP", "CHF", "CAD", "AUD", "JPY" });
        // Editable, so a currency code that is not in the list can be typed in.
        currencyBox.setEditable(true);
        // A saved code that is not in the list still shows, because the box is editable.
        currencyBox.setSelectedItem(AppPreferences.rateCurrency);

        JPanel form = new JPanel(new GridLayout(2, 2, 8, 8));
        form.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
        form.add(new JLabel(bundle.getString("RATE PER WORD")));
        form.add(rateField);
        form.add(new JLabel(bundle.getString("CURRENCY")));
        form.add(currencyBox);

        okButton = new JButton(bundle.getString("OK"));
        okButton.addActionListener(e -> {
            if (save()) {
                dispose();
            }
        });
        UITools.layoutDialog(this, form, okButton, new JButton(bundle.getString("CANCEL")));
        pack();
    }

    /**
     * Saves the rate (a number; a decimal comma is accepted) and the currency code. False (after
     * a message) when the rate is not a number.
     */
    boolean save() {
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
        // "1,5" becomes "1.5". "1.234,5" becomes "1.234.5", which is rejected below.
        String r = rateField.getText().trim().replace(',', '.');
        BigDecimal rate;
        try {
            // Empty text throws too, so an empty rate also gets the message.
            rate = new BigDecimal(r);
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, bundle.getString("INVALID VALUE") + " " + bundle.getString("RATE PER WORD") + ": " + r);
            return false;
        }
        // The editor's text is read rather than the selected item, so a code typed but not yet
        // committed still counts.
        Object item = currencyBox.getEditor().getItem();
        // The code is not checked against ISO 4217; an empty box saves an empty currency.
        String c = (item == null ? "" : item.toString()).trim().toUpperCase();
        // Exponents are written out: "1E+1" is saved as "10".
        AppPreferences.rate = rate.toPlainString();
        AppPreferences.rateCurrency = c;
        topui.savePrefs(false);
        return true;
    }
}
