/*
 * Forwards every action event it receives, unchanged, to the dialog's saveSettings method.
 */
package com.valtarex.lib.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkListener implements ActionListener
{
  private final JDialogTraceSettings dialog;

  OkListener(JDialogTraceSettings dialog)
  {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e)
  {
    dialog.saveSettings(e);
  }
}
