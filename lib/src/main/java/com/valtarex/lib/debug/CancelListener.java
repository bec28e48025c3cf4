/*
 * Forwards every action event it receives, unchanged, to the dialog's closeDialog method.
 */
package com.valtarex.lib.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener
{
  private final JDialogTraceSettings dialog;

  CancelListener(JDialogTraceSettings dialog)
  {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e)
  {
    dialog.closeDialog(e);
  }
}
