/*
 * Builds a modal form that collects an email address and reproduction steps for a crash report,
 * then passes them to a report service. The constructor lays out a grid-bag panel, prefills the
 * email from a stored preference, and wraps the panel in one option pane whose OK and Cancel
 * buttons store their choice as the pane's value. show opens a fresh dialog from that pane until
 * the user picks something other than OK or enters an address that passes the pattern check. On OK
 * it saves the address, calls reportFile with the listener, file name and service URL, then shows
 * a modal indeterminate progress dialog.
 */
package com.mathworks.fatalexit;

import com.mathworks.mlwebservices.segv.V1.ws.ReportSegvListener;
import com.mathworks.mwswing.MJMultilineLabel;
import com.mathworks.services.Prefs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SendReportPanel
{
    private static final String INTERNET_E_MAIL_PREF = "InternetE_mail";
    /**
     * An empty options array makes showOptionDialog render the progress dialog with no buttons.
     */
    private static final Object[] OPTIONS = new Object[0];

    private final JTextField emailAddressField;
    private final JTextArea reproStepsArea;
    private final JOptionPane sendPane;
    private final ResourceBundleIntf bundle;
    private final String filename;
    private final String serviceUrl;
    private final Component parent;
    private final ReportSegvIntf segv;
    private final ReportSegvListener listener;

    public SendReportPanel(final Component parent, ReportSegvListener listener, ResourceBundleIntf bundle, ReportSegvIntf segv, String filename, String serviceUrl)
    {
        JPanel sendPanel = new JPanel(new GridBagLayout());
        this.bundle = bundle;
        this.filename = filename;
        this.serviceUrl = serviceUrl;
        this.parent = parent;
        this.segv = segv;
        this.listener = listener;

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        sendPanel.setPreferredSize(new Dimension(600, 400));
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        addMultilineLabelToPanel(sendPanel, gridBagConstraints, this.bundle.getString("prompt.EmailAddress"), ComponentName.PROMPT_EMAIL_ADDRESS);
        // Defaults to an empty string when the preference is unset, so the field starts blank and
        // gets focus below.
        String email = Prefs.getStringPref(INTERNET_E_MAIL_PREF, "");

        gridBagConstraints.gridy = 1;
        emailAddressField = new JTextField(email);
        emailAddressField.setName(ComponentName.EMAIL_ADDRESS_TEXT_FIELD.toString());
        sendPanel.add(emailAddressField, gridBagConstraints);

        gridBagConstraints.gridy = 2;
        //Add a blank spacer to force a vertical space between the email address text field and the repro prompt
        sendPanel.add(new JLabel(" "), gridBagConstraints);
        gridBagConstraints.gridy = 3;
        addMultilineLabelToPanel(sendPanel, gridBagConstraints, this.bundle.getString("label.enterReproductionSteps"), ComponentName.REPRO_STEPS);

        gridBagConstraints.gridy = 4;
        // From this row on, fill BOTH and weighty 1.0 give the text area all spare height; the
        // earlier rows keep weighty 0 and only stretch sideways.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        reproStepsArea = new JTextArea();
        reproStepsArea.setName(ComponentName.REPRO_STEPS_TEXT_AREA.toString());
        sendPanel.add(new JScrollPane(reproStepsArea), gridBagConstraints);
        if (null == email || email.length() == 0) {
            emailAddressField.requestFocusInWindow();
        }
        else {
            reproStepsArea.requestFocusInWindow();
        }

        JButton okButton = new JButton();
        JButton cancelButton = new JButton();
        // Both buttons are passed as the pane's options, so the pane's value is whatever their
        // actions set, which show reads back as an Integer.
        sendPane = new JOptionPane(sendPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new Object[] {okButton, cancelButton}, okButton);
        cancelButton.setName(ComponentName.SEND_EMAIL_CANCEL.toString());
        cancelButton.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent event)
            {
                sendPane.setValue(JOptionPane.CANCEL_OPTION);
            }
        });
        // The text is set after setAction because setAction reconfigures the button from its
        // action, which has no name here.
        cancelButton.setText("Cancel");

        okButton.setName(ComponentName.SEND_EMAIL_OK.toString());
        okButton.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent event)
            {
                sendPane.setValue(JOptionPane.OK_OPTION);
            }
        });
        okButton.setText("OK");
    }

    public void show()
    {
        Integer selectedValue;
        // Each pass builds a new dialog from the same pane, so the typed text survives a retry;
        // the value is read only after the modal dialog closes.
        do {
            JDialog dialog = sendPane.createDialog(parent, bundle.getString("label.EmailAddress"));
            dialog.setVisible(true);
            dialog.dispose();
            selectedValue = (Integer) sendPane.getValue();
        } while (Integer.valueOf(JOptionPane.OK_OPTION).equals(selectedValue) && !(validateUserEmailAddress(getEmailAddress())));
        if (Integer.valueOf(JOptionPane.OK_OPTION).equals(selectedValue)) {
            String email = getEmailAddress();
            String reproSteps = getReproSteps();
            // Stores the accepted address so the next form is prefilled with it.
            Prefs.setStringPref(INTERNET_E_MAIL_PREF, email);
            segv.reportFile(listener, filename, email, reproSteps, serviceUrl);

            // Report service awaits a response. Show a busy indicator.
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            JOptionPane.showOptionDialog(parent, bar, bundle.getString("progressDialog.title"),
                        JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, OPTIONS, null);
        }
    }

    public JOptionPane getSendPane()
    {
        return sendPane;
    }

    boolean validateUserEmailAddress(String emailAddress)
    {
        final String EMAIL_REGEX = ".+@.+\\.[a-zA-Z]+";

        boolean validEmailAddress = false;

        // Null or empty input skips the pattern and shows the empty-address error; either error
        // path returns false.
        if (null != emailAddress && emailAddress.length() != 0) {
            Pattern emailAddressPattern = Pattern.compile(EMAIL_REGEX);
            Matcher matcher = emailAddressPattern.matcher(emailAddress);
            validEmailAddress =  matcher.matches();
            if (!validEmailAddress) {
                    // MessageFormat places the rejected address into the bundle's message pattern.
                    JOptionPane.showMessageDialog(null, MessageFormat.format(bundle.getString("error.InvalidEmailAddress"), emailAddress), "Invalid Email Address", JOptionPane.ERROR_MESSAGE);
            }
        }
        else {
                JOptionPane.showMessageDialog(null, bundle.getString("error.EmptyEmailAddress"), "Empty Email Address", JOptionPane.ERROR_MESSAGE);
        }
        return validEmailAddress;
    }

    String getEmailAddress()
    {
        return emailAddressField.getText();
    }

    String getReproSteps()
    {
        return reproStepsArea.getText();
    }

    void addMultilineLabelToPanel(final JPanel panel, final GridBagConstraints gridBagConstraints, final String labelText,
            final ComponentName componentToLabel)
    {
        // The label's name comes from the enum constant, matching how the other components are
        // named in the constructor.
        MJMultilineLabel label = new MJMultilineLabel(labelText, true);
        label.setName(componentToLabel.toString());
        // Derives a plain style from the label's existing font, keeping its family and size.
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        panel.add(label, gridBagConstraints);
    }
}
