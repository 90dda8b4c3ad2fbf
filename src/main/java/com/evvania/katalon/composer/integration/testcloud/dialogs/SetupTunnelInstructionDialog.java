/*
 * A JFace dialog that lists the tunnel setup steps as one label each, titled in configureShell,
 * with a single OK button as the default. STEPS is shown in its own order. The last step points
 * back to the Refresh button of the environment dialog, so the two texts must stay in step.
 */
package com.evvania.katalon.composer.integration.testcloud.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The steps to set up and start the tunnel that a run for private domain testing goes through.
 */
public class SetupTunnelInstructionDialog extends Dialog {

    /**
     * Each step is plain text in a Label, so the angle brackets show as typed.
     */
    private static final String[] STEPS = { "1. Download the tunnel client for your OS from the cloud service's Tunnel page.",
            "2. Start it with your API key: tunnel start --key <your API key>",
            "3. Wait until the client says that the tunnel is ready.",
            "4. Press Refresh in the cloud test environment dialog: the tunnel shows as available." };

    public SetupTunnelInstructionDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Set up the tunnel");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        for (String step : STEPS) {
            new Label(area, SWT.NONE).setText(step);
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only OK is offered, so the dialog closes through OK or through its window's close.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
}
