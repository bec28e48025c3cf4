package com.valtarex.lib.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// The dialog has no handler for this event: the selection is read when OK saves the settings.
class FilterListener implements ActionListener
{
  FilterListener(JDialogTraceSettings dialog)
  {
  }

  public void actionPerformed(ActionEvent e)
  {
  }
}
