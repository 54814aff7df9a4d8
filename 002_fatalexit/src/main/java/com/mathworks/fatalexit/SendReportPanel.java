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

/**
 * Class that displays the Panel that gathers user inputs
 * and the progress dialog until the report is uploaded.
 */
public class SendReportPanel
{
    private final String INTERNET_E_MAIL_PREF = "InternetE_mail";

    private final JTextField emailAddressField;
    private final JTextArea  reproStepsArea;
    private final JOptionPane sendPane;
    private final ResourceBundleIntf bundle;
    private final String filename;
    private final String serviceUrl;
    private final Component parent;
    private final ReportSegvIntf segv;
    private final ReportSegvListener listener;

    /**
     * Constructor for the SendReportPanel
     * @param parent  The parent Window or Dialog for the created dialog.  This can be null
     *                in which case  a default Frame is used as a parent for
     *                the dialog.
     * @param listener  Means that we are assuming this is going to send a construct
     *                  that implements this interface
     *
     * @param bundle  Means that we are assuming this is going to send a construct
     *                that implements this interface.  Used to request localized
     *                strings for the panel and dialogs.
     * @param segv    Means that we are assuming this is going to send a construct
     *                that implements this interface.  Used to send the report
     *                during the "send" action.
     * @param filename The name of the file that we are going to send to the clientHost.
     * @param serviceUrl The URL of the clientHost that we are sending the reports to.
     */

    public SendReportPanel(Component parent, ReportSegvListener listener, ResourceBundleIntf bundle,
                           ReportSegvIntf segv, String filename, String serviceUrl)
    {
        final JPanel sendPanel = new JPanel(new GridBagLayout());

        this.bundle     = bundle;
        this.filename   = filename;
        this.serviceUrl = serviceUrl;
        this.parent     = parent;
        this.segv       = segv;
        this.listener   = listener;

        GridBagConstraints constraints = new GridBagConstraints();
        sendPanel.setPreferredSize(new Dimension(600,400));

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        addMultilineLabelToPanel(sendPanel, constraints,
                                bundle.getString("prompt.EmailAddress"),
                                ComponentName.PROMPT_EMAIL_ADDRESS);

        // The default is empty, so with no saved address the field starts blank and takes focus
        // below.
        String savedEmailAddress = Prefs.getStringPref(INTERNET_E_MAIL_PREF, "");
        // The rows are stacked by gridy. The first label uses the default gridy, and row 2 holds a
        // blank label as a spacer.
        constraints.gridy = 1;
        emailAddressField = new JTextField (savedEmailAddress);
        emailAddressField.setName(ComponentName.EMAIL_ADDRESS_TEXT_FIELD.toString());
        sendPanel.add(emailAddressField, constraints);

        constraints.gridy = 2;
        sendPanel.add(new JLabel(" "), constraints);

        constraints.gridy = 3;
        addMultilineLabelToPanel(sendPanel, constraints,
                                bundle.getString("label.enterReproductionSteps"),
                                ComponentName.REPRO_STEPS);

        constraints.gridy = 4;
        // Only the text area row grows vertically. The constraints object is shared, so these
        // settings stay for any later add.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1;
        reproStepsArea = new JTextArea();
        reproStepsArea.setName(ComponentName.REPRO_STEPS_TEXT_AREA.toString());
        sendPanel.add(new JScrollPane(reproStepsArea), constraints);

        // if there is a saved email address then the user will
        // most likely have to enter the reproduction steps. If no
        // saved email address then give focus to that so user can enter.
        //
        if (null != savedEmailAddress && savedEmailAddress.length() != 0) {
            reproStepsArea.requestFocusInWindow();
        } else {
            emailAddressField.requestFocusInWindow();
        }

        final JButton sendButton =   new JButton();
        final JButton cancelButton = new JButton();
        // The pane's initial value is the send button, so it starts as the default choice.
        final Object[] buttons = {sendButton, cancelButton};

        sendPane = new JOptionPane(sendPanel,
                                   JOptionPane.PLAIN_MESSAGE,
                                   JOptionPane.OK_CANCEL_OPTION,
                                   null,
                                   buttons,
                                   sendButton);

        cancelButton.setName(ComponentName.SEND_EMAIL_CANCEL.toString());
        cancelButton.setAction(new AbstractAction(){
            public void actionPerformed(ActionEvent ev){
                // With custom option buttons the pane has no built-in result. Setting an Integer
                // lets show() read the choice, and setting any value closes the dialog made by
                // createDialog.
                sendPane.setValue(JOptionPane.CANCEL_OPTION);
            }
        });
        // Set after setAction, because setAction replaces the button text with the action's name,
        // which is unset here.
        cancelButton.setText("Cancel");

        sendButton.setName(ComponentName.SEND_EMAIL_OK.toString());
        sendButton.setAction(new AbstractAction(){
            public void actionPerformed(ActionEvent ev){
                sendPane.setValue(JOptionPane.OK_OPTION);
            }
        });
        sendButton.setText("OK");
    }

    /**
     * Display the panel where the user will get to input the
     * email address and reproduction steps and upload the report.
     */
    public void show() {

        Integer selectedValue;
        // Each pass builds and shows a fresh modal dialog from the same pane. OK with an invalid
        // address reopens it with the typed text kept; cancel or close ends the loop.
        do {
            final JDialog dialog = sendPane.createDialog(parent, bundle.getString("label.EmailAddress"));
            dialog.setVisible(true);
            dialog.dispose();
            // Closing the dialog leaves no Integer value; treat that as a cancel.
            final Object selected = sendPane.getValue();
            // A non-OK result, including CLOSED_OPTION, fails the loop test at once, so validation
            // runs only after OK.
            selectedValue = selected instanceof Integer ? (Integer)selected : Integer.valueOf(JOptionPane.CLOSED_OPTION);
        } while (selectedValue.intValue() == JOptionPane.OK_OPTION &&
                  false == validateUserEmailAddress(getEmailAddress()));

        // Reached with OK only once the address has passed validation.
        if (JOptionPane.OK_OPTION == selectedValue.intValue()) {

            final String emailAddress = getEmailAddress();
            final String reproSteps = getReproSteps();

            // The constructor reads this preference to prefill the field and to choose where focus
            // starts next time.
            Prefs.setStringPref(INTERNET_E_MAIL_PREF, emailAddress);

            // And submit the report
            segv.reportFile(listener, filename, emailAddress, reproSteps, serviceUrl);

            // Show the progress dialog while the report uploads.
            final JProgressBar progressBar = new JProgressBar();

            // Indeterminate because the upload reports no amount of progress here.
            progressBar.setIndeterminate(true);
            // The empty options array leaves the dialog with no buttons. This modal call blocks
            // show() until the dialog is closed.
            JOptionPane.showOptionDialog(
                    parent,
                    progressBar,
                    bundle.getString("progressDialog.title"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    new Object[]{},
                    null);
        }
    }

    /**
     * Validate the e-mail address that is sent in from the caller.
     * Shows an error dialog if the address is empty or invalid.
     * @param emailAddress  The e-mail address to check.
     * @return true if the email address is valid false if empty or invalid.
     */
    boolean validateUserEmailAddress(String emailAddress) {
        boolean isValid    = false;

        if (null == emailAddress || emailAddress.length() == 0)
        {
            // A null parent makes JOptionPane use its default frame.
            JOptionPane.showMessageDialog(null, bundle.getString("error.EmptyEmailAddress"), "Empty Email Address", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            Pattern emailPattern = Pattern.compile(".+@.+\\.[a-zA-Z]+");
            Matcher m = emailPattern.matcher(emailAddress);
            if (m.matches())
            {
                isValid = true;
            }
            else
            {
                // The typed address is passed as argument 0 to the localized message.
                JOptionPane.showMessageDialog(null,
                        MessageFormat.format(bundle.getString("error.InvalidEmailAddress"), emailAddress),
                        "Invalid Email Address",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        return isValid;
    }

    /**
     * Returns the text in the e-mail address text field.
     * @return String
     */
    String getEmailAddress()
    {
        return emailAddressField.getText();
    }

    /**
     * Returns the text in the reproduction steps text area.
     * @return String
     */
    String getReproSteps()
    {
        return reproStepsArea.getText();
    }

    void addMultilineLabelToPanel(JPanel panel,
                                         GridBagConstraints constraints,
                                         String promptText,
                                         ComponentName promptName)
    {
        final MJMultilineLabel label = new MJMultilineLabel(promptText, true);
        label.setName(promptName.toString());
        Font font = label.getFont();
        // Keeps the label's font but forces a plain style.
        label.setFont(font.deriveFont(Font.PLAIN));
        panel.add(label, constraints);
    }

    /**
     * Expose the internal JOptionPane instance.
     *
     * @return The internal JOptionPane instance.
     */
    public JOptionPane getSendPane()
    {
        return sendPane;
    }

}
