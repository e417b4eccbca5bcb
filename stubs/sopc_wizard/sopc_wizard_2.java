// Host stand-in: the host's wizard frame, and its modal dialogs over a data store. Not the host's
// code; a plain replacement written from the project's calls.
package sopc_wizard;

import java.awt.BorderLayout;

import javax.swing.JDialog;

import jptf.jptf_2;

public class sopc_wizard_2 extends sopc_ui_frame
{
    /** What new_guinevere_dialog returns when the dialog is closed by its OK button. */
    public static final int DIALOG_OK = 4;
    public static final int DIALOG_CANCEL = 2;

    /** Shows a built dialog and returns its result; the default is a modal Swing dialog. */
    public interface dialog_presenter
    {
        int present(sopc_wizard_2 dialog);
    }

    public static dialog_presenter presenter = sopc_wizard_2::show_modal;

    private int result = DIALOG_CANCEL;
    private JDialog dialog;
    private sopc_wizard_2 owner;

    /**
     * A modal dialog built from section over data (its data store). A BUTTON with action "ok"
     * closes it with 4, one with "cancel" with 2; the data keeps what the user chose.
     */
    public static int new_guinevere_dialog(sopc_wizard_2 frame, jptf_2 section, jptf_2 data)
    {
        sopc_wizard_2 d = new sopc_wizard_2();
        d.owner = frame;
        d.dataStore = data;
        d.build_ui(section);
        return presenter.present(d);
    }

    private static int show_modal(sopc_wizard_2 d)
    {
        d.dialog = new JDialog(d.owner == null ? null : d.owner.get_window(), d.root.section.get_data("title"), true);
        d.dialog.getContentPane().add(d.get_root_component(), BorderLayout.CENTER);
        d.dialog.pack();
        d.dialog.setLocationRelativeTo(d.dialog.getOwner());
        d.dialog.setVisible(true);
        return d.result;
    }

    public void process_event(sopc_event event)
    {
        if (owner == null) return;
        if ("ok".equals(event.get_action())) close(DIALOG_OK);
        else if ("cancel".equals(event.get_action())) close(DIALOG_CANCEL);
    }

    private void close(int code)
    {
        result = code;
        if (dialog != null) dialog.dispose();
    }
}
