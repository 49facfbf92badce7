package tw.com.evvelio.ikvm.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import tw.com.evvelio.util.Global;

/**
 * The second window of the options dialog: the QoS values (outgoing bandwidth, incoming
 * bandwidth, sensitiveness) that OK sends with RemoteVideo.setQosEvent. It is shown as a dialog
 * over the options dialog, or in full screen (RemoteVideo.screnMode) as an internal frame on the
 * video panel; one content panel moves between the two.
 */
public class SettingPane {

    private final OptionFrame owner;
    private final RemoteVideo rv;
    private final JDialog dialog;
    private final JInternalFrame inFrame;
    private final JPanel contentPanel = new JPanel(new BorderLayout());

    private final JSpinner outgoSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 1000, 1));
    private final JSpinner incomeSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 1000, 1));
    private final JSlider sensiSlider = new JSlider(1, 10, 5);
    private final JLabel outgoLabel = new JLabel();
    private final JLabel incomeLabel = new JLabel();
    private final JLabel sensiLabel = new JLabel();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();

    /** The values last sent to the device; the controls start from them. */
    private int outgo = 100, income = 100, sensi = 5;

    /**
     * @param owner the options dialog, owner of the stand-alone dialog
     * @param rv    the video panel: receives the QoS values and, in full screen, the internal frame
     */
    public SettingPane(OptionFrame owner, RemoteVideo rv) {
        this.owner = owner;
        this.rv = rv;
        dialog = new JDialog(owner, false);
        dialog.setResizable(false);
        inFrame = new JInternalFrame("", false, true, false, false);
        inFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        sensiSlider.setMajorTickSpacing(1);
        sensiSlider.setPaintTicks(true);
        sensiSlider.setPaintLabels(true);
        sensiSlider.setSnapToTicks(true);
        JPanel fields = new JPanel(new GridBagLayout());
        addRow(fields, 0, outgoLabel, outgoSpinner);
        addRow(fields, 1, incomeLabel, incomeSpinner);
        addRow(fields, 2, sensiLabel, sensiSlider);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        contentPanel.add(fields, BorderLayout.CENTER);
        contentPanel.add(buttons, BorderLayout.SOUTH);

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                outgo = (Integer) outgoSpinner.getValue();
                income = (Integer) incomeSpinner.getValue();
                sensi = sensiSlider.getValue();
                SettingPane.this.rv.setQosEvent(outgo, income, sensi);
                hideUI();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hideUI();
            }
        });
        dialog.add(contentPanel);
        changeUILanguage();
    }

    /**
     * Whether the pane is showing, as a dialog or as an internal frame.
     */
    public boolean isFrameVisible() {
        return dialog.isVisible() || inFrame.isVisible();
    }

    /**
     * Shows the pane in the form that suits the current mode: an internal frame on the video panel
     * in full screen, else the dialog; the other form is hidden. The controls are reset to the
     * last sent values only when the pane was not showing yet.
     */
    public void showProperUI() {
        if (!isFrameVisible()) {
            outgoSpinner.setValue(outgo);
            incomeSpinner.setValue(income);
            sensiSlider.setValue(sensi);
        }
        if (RemoteVideo.screnMode) {
            dialog.setVisible(false);
            inFrame.add(contentPanel);
            boolean wasVisible = inFrame.isVisible();
            if (inFrame.getParent() != rv) {
                rv.add(inFrame);
            }
            rv.setComponentZOrder(inFrame, 0);
            inFrame.pack();
            if (!wasVisible) {
                placeInFrame();
            }
            inFrame.setVisible(true);
            try {
                inFrame.setSelected(true);
            } catch (PropertyVetoException e) {
                e.printStackTrace();
            }
        } else {
            inFrame.setVisible(false);
            dialog.add(contentPanel);
            dialog.pack();
            dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
        }
    }

    /**
     * Puts the internal frame beside the options internal frame, or below it, where it fits: the
     * video panel paints its children as if they did not overlap.
     */
    private void placeInFrame() {
        Component options = SwingUtilities.getAncestorOfClass(JInternalFrame.class, owner.getTabbedPane());
        int x = 40, y = 40;
        if (options != null && options.isVisible()) {
            if (options.getX() + options.getWidth() + 10 + inFrame.getWidth() <= rv.getWidth()) {
                x = options.getX() + options.getWidth() + 10;
                y = options.getY();
            } else if (options.getY() + options.getHeight() + 10 + inFrame.getHeight() <= rv.getHeight()) {
                x = options.getX();
                y = options.getY() + options.getHeight() + 10;
            }
        }
        inFrame.setLocation(x, y);
    }

    /**
     * Hides the pane in either form.
     */
    public void hideUI() {
        dialog.setVisible(false);
        inFrame.setVisible(false);
    }

    public void changeUILanguage() {
        String title = Global.resUIString.getString("opt.qos.title");
        dialog.setTitle(title);
        inFrame.setTitle(title);
        outgoLabel.setText(Global.resUIString.getString("opt.qos.outgoing"));
        incomeLabel.setText(Global.resUIString.getString("opt.qos.incoming"));
        sensiLabel.setText(Global.resUIString.getString("opt.qos.sensitiveness"));
        okButton.setText(Global.resUIString.getString("ui.ok"));
        cancelButton.setText(Global.resUIString.getString("ui.cancel"));
    }

    private static void addRow(JPanel panel, int row, JLabel label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 8, 4, 8);
        panel.add(label, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        panel.add(field, c);
    }
}
