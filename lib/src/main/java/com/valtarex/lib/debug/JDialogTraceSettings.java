/*
 * A modal-capable Swing dialog for editing trace settings held in one static Properties object
 * shared by every instance. The constructor builds the widgets through initComponents, then reads
 * each stored property, or a fallback when it is absent, to set the check boxes, the filter combo
 * and the text fields. saveSettings does the reverse: it writes each control's state back into the
 * same Properties, passes them to Trace.startLogging and disposes the dialog. closeDialog disposes
 * without writing, so the shared properties keep their earlier values. Every key, value and
 * resource id comes from one static string table, rebuilt at class load by running each literal
 * through encodeChars and then decodeString.
 */
package com.valtarex.lib.debug;

import com.valtarex.lib.util.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class JDialogTraceSettings extends JDialog
{
   /**
    * Built in a static initializer by the same encode-then-decode pipeline as the table below;
    * this is legal because both helpers are static and touch no static fields.
    */
   public final static String CNAME = decodeString(encodeChars("")); //$NON-NLS-1$

   /**
    * Holds every property key, stored value and resource id the dialog uses, addressed only by
    * index throughout the class. Reordering or removing an entry silently shifts every index that
    * follows it, so new entries belong at the end.
    */
   private static final String[] strings =
   {
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
      decodeString(encodeChars("")), //$NON-NLS-1$
   };

	/**
	 * Resource lookup for visible text; most labels, titles and combo items are fetched with
	 * res.getString(strings[n]) rather than shown straight from the table.
	 */
	static ResourceManager res =
		ResourceManager.getManager(decodeString(encodeChars("")));

   GridBagLayout gridBagLayout5 = new GridBagLayout();
   GridBagLayout gridBagLayout4 = new GridBagLayout();
   GridBagLayout gridBagLayout3 = new GridBagLayout();
   GridBagLayout gridBagLayout2 = new GridBagLayout();
   GridBagLayout gridBagLayout1 = new GridBagLayout();
   JPanel jPanelButtons = new JPanel();
   JPanel jPanelFilters = new JPanel();
   JPanel jPanelOutputFields = new JPanel();
   JPanel jPanelDestination = new JPanel();
   JButton jButtonCancel = new JButton();
   JButton jButtonOK = new JButton();
   JCheckBox jCheckBoxContext = new JCheckBox();
   JCheckBox jCheckBoxTime = new JCheckBox();
   JPanel panel1 = new JPanel();
   JCheckBox jCheckBoxDate = new JCheckBox();
   JCheckBox jCheckBoxAppendFile = new JCheckBox();
   JCheckBox jCheckBoxOutputFile = new JCheckBox();
   JCheckBox jCheckBoxOutputConsole = new JCheckBox();
   JTextField jTextFieldMessage = new JTextField();
   JTextField jTextFieldContext = new JTextField();
   JTextField jTextFieldContextWidth = new JTextField();
   JLabel jLabelMessage = new JLabel();
   JLabel jLabelContext = new JLabel();
   JLabel jLabelFilter = new JLabel();
   JLabel jLabelContextWidth = new JLabel();
   JComboBox jComboBoxFilter = new JComboBox();
   JPanel jPanelDebugLevel = new JPanel();
   GridBagLayout gridBagLayout6 = new GridBagLayout();
   TitledBorder titledBorder1;
   TitledBorder titledBorder2;
   TitledBorder titledBorder3;
   TitledBorder titledBorder4;
   JCheckBox jCheckBoxInfo = new JCheckBox();
   JCheckBox jCheckBoxError = new JCheckBox();
   JCheckBox jCheckBoxStack = new JCheckBox();

   /**
    * Static, so one Properties object is shared by every dialog in the JVM; a new dialog therefore
    * opens showing whatever the last saveSettings wrote.
    */
   static Properties m_propertiesTrace = new Properties();

	  /**
	   * Construction order matters: initComponents must run before the stored values are applied,
	   * because it creates the combo listener and sets default texts that the lines below
	   * overwrite.
	   */
	  public JDialogTraceSettings(Frame parent, String title, boolean modal)
	  {
	    super(parent, title, modal);

	    try { 
				// Builds borders, texts, listeners and the grid layout; any exception it throws
				// skips all of the state loading below.
				initComponents();

				// Three items are added in a fixed order, so indexes 0, 1 and 2 are what the
				// filter block further down selects by number.
				jComboBoxFilter.addItem(res.getString(strings[13])); 
        jComboBoxFilter.addItem(res.getString(strings[14])); 
        jComboBoxFilter.addItem(res.getString(strings[3]));
	      
				//get last output setting
				Boolean bb = new Boolean(
					m_propertiesTrace.getProperty(strings[2],strings[10]).trim() );
				// new Boolean(String) is true only for a case-insensitive match of "true", so any
				// other stored text leaves the box cleared. The trim lets a value padded with
				// spaces still match, and getProperty never returns null here because each
				// fallback is a table entry.
				jCheckBoxOutputConsole.setSelected(bb.booleanValue());
				//get last output-file setting
				bb = new Boolean(
					m_propertiesTrace.getProperty(strings[8],strings[21]).trim());
				jCheckBoxOutputFile.setSelected(bb.booleanValue());
				//get last append-file setting
				bb = new Boolean(
					m_propertiesTrace.getProperty(strings[4],strings[1]).trim());
				jCheckBoxAppendFile.setSelected(bb.booleanValue());
				//get last info setting
				bb = new Boolean(
					m_propertiesTrace.getProperty(strings[12],strings[20]).trim());
				jCheckBoxInfo.setSelected(bb.booleanValue());
				//get last error setting
				bb = new Boolean(
					m_propertiesTrace.getProperty(strings[11],strings[17]).trim());
				jCheckBoxError.setSelected(bb.booleanValue());
				//get last stack setting
				bb = new Boolean(
					m_propertiesTrace.getProperty(strings[24],strings[6]).trim());
				jCheckBoxStack.setSelected(bb.booleanValue());
				// Reused below, first for the context width and later for the filter mode.
				String s;
				//get last context-width setting
				s = m_propertiesTrace.getProperty(strings[18], "").trim(); //$NON-NLS-1$
				//get last fields order setting
				String sFieldsOrder = 
					m_propertiesTrace.getProperty(strings[26], strings[23]).trim();
				// Replaces the text initComponents put in this field; with no stored width the
				// fallback is the literal "", so the field starts empty.
				jTextFieldContextWidth.setText(s);
					
				//date, time and context respectively
				date: {
					// Each labelled block acts as an if/else: a box is ticked when its token
					// appears anywhere in the stored fields-order string. Because indexOf is a
					// substring search, the tokens' order does not matter when reading them back.
					if ( sFieldsOrder.indexOf(strings[19]) != -1  ) {
						jCheckBoxDate.setSelected(true);
						break date;
					}
					jCheckBoxDate.setSelected(false);
				}
				time: {
					if ( sFieldsOrder.indexOf(strings[15]) != -1  ) {
						jCheckBoxTime.setSelected(true);
						break time;
					}
					jCheckBoxTime.setSelected(false);
				}
				context: {
					if ( sFieldsOrder.indexOf(strings[0]) != -1  ) {
						jCheckBoxContext.setSelected(true);
						break context;
					}
					jCheckBoxContext.setSelected(false);
				}

				//get last filter mode setting
				s = m_propertiesTrace.getProperty(strings[9], strings[7]).trim();
				// Maps the stored filter mode to a combo index with a case-insensitive match: the
				// first value gives 1, the second gives 2, and anything else, the fallback
				// included, gives 0.
				filter: {
					if (s.equalsIgnoreCase(strings[5])) {
						// Changing the selection fires the FilterListener that initComponents
						// registered.
						jComboBoxFilter.setSelectedIndex(1);
						break filter;
					}
					if (s.equalsIgnoreCase(strings[25])) {
						jComboBoxFilter.setSelectedIndex(2);
						break filter;
					}
					jComboBoxFilter.setSelectedIndex(0);
				}
				//context and message filters respectively
				jTextFieldContext.setText(
					m_propertiesTrace.getProperty(strings[22],"").trim());  //$NON-NLS-1$
				// The context and message filter texts are restored trimmed, with an empty field
				// when no value is stored.
				jTextFieldMessage.setText(
					m_propertiesTrace.getProperty(strings[16],"").trim());  //$NON-NLS-1$

			// Sizes the dialog to the preferred sizes of the grid; it sits inside the try, so a
			// failure above leaves the dialog unpacked.
			pack();
		
		} catch(Exception e) { 
			// The failure is only printed; the caller still receives a dialog, possibly with some
			// controls unset.
			e.printStackTrace(); 
	    }

	}

  /**
   * No owner, an empty title and a non-modal dialog.
   */
  public JDialogTraceSettings() { this(null, "", false); }

  /**
   * Creates the titled borders, sets every visible text from resources, attaches listeners and
   * lays the sub-panels out in panel1. Declared to throw Exception so that the constructor's catch
   * handles any failure.
   */
  void initComponents() throws Exception
  {
      // Three of the four borders share one etched style with a white highlight and a grey shadow;
      // the fourth is plain and gets its title later.
      titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),res.getString(strings[64]));
      titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),res.getString(strings[67]));
      titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),res.getString(strings[73]));
      // Created with an empty title; setTitle below fills it in after the border has been assigned
      // to the debug-level panel.
      titledBorder4 = new TitledBorder("");
      jPanelButtons.setLayout(gridBagLayout1);
      jPanelFilters.setLayout(gridBagLayout2);
      jPanelFilters.setBorder(titledBorder3);
      jPanelOutputFields.setBorder(titledBorder2);
      jPanelOutputFields.setLayout(gridBagLayout4);
      jPanelDestination.setBorder(titledBorder1);
      jPanelDestination.setLayout(gridBagLayout3);
      jButtonCancel.setText(res.getString(strings[81]));
      jButtonCancel.addActionListener(new CancelListener(this)); 
      jButtonOK.setText(res.getString(strings[61]));
      jButtonOK.addActionListener(new OkListener(this));
      jCheckBoxContext.setText(res.getString(strings[70]));
      jCheckBoxTime.setText(res.getString(strings[80]));
      // Of the check boxes, only the time box gets a listener here; the others are read only when
      // saving.
      jCheckBoxTime.addActionListener(new TimeCheckListener(this));
      panel1.setLayout(gridBagLayout5);
      jCheckBoxDate.setText(res.getString(strings[65]));
      jCheckBoxAppendFile.setText(res.getString(strings[75]));
      jCheckBoxOutputFile.setText(res.getString(strings[82]));
      jCheckBoxOutputConsole.setText(res.getString(strings[69]));
      jLabelMessage.setText(res.getString(strings[62]));
      jLabelContext.setText(res.getString(strings[66]));
      jLabelFilter.setText(res.getString(strings[79]));
      jLabelContextWidth.setText(res.getString(strings[68]));
      // Registered before the constructor selects an index, so that first programmatic selection
      // already reaches the listener.
      jComboBoxFilter.addActionListener(new FilterListener(this));  
	  jPanelDebugLevel.setLayout(gridBagLayout6);
      // A fixed size means pack alone determines the dialog's size.
      setResizable(false);
      setTitle(res.getString(strings[63]));
      // A fixed preferred size keeps the width field narrow inside the fields panel.
      jTextFieldContextWidth.setPreferredSize(new Dimension(25, 21));
      // Only a provisional value: the constructor always overwrites it with the stored width or an
      // empty string.
      jTextFieldContextWidth.setText(strings[77]);
      jPanelDebugLevel.setBorder(titledBorder4);
      titledBorder4.setTitle(res.getString(strings[76]));
      jCheckBoxInfo.setText(res.getString(strings[78]));
      jCheckBoxError.setText(res.getString(strings[74]));
      jCheckBoxStack.setText(res.getString(strings[72]));
      // Filters panel grid: column 0 holds the labels and column 1 the combo and the two text
      // fields, in rows 0, 1 and 2. Only the message field has a non-zero x weight, which lets
      // column 1 take any extra width.
      jPanelFilters.add(jTextFieldMessage, new GridBagConstraints(1, 2, 1, 1, 0.5, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 7, 11), 0, 0));
      jPanelFilters.add(jLabelFilter, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 12, 0, 0), 0, 0));
      jPanelFilters.add(jComboBoxFilter, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(7, 12, 0, 11), 0, 0));
      jPanelFilters.add(jTextFieldContext, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 0, 11), 0, 0));
      jPanelFilters.add(jLabelContext, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
      jPanelFilters.add(jLabelMessage, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 7, 0), 0, 0));
      // panel1 grid: row 0 pairs destination with output fields, row 1 is the debug-level panel,
      // row 2 the filters and row 3 the buttons; rows 1 to 3 span both columns.
      panel1.add(jPanelDestination, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 0, 0), 0, 0));
      panel1.add(jPanelOutputFields, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 0, 11), 0, 0));
      // Spans both columns so the three level check boxes sit in one row under the two top panels.
      panel1.add(jPanelDebugLevel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(12, 12, 0, 11), 0, 0));
      jPanelDebugLevel.add(jCheckBoxInfo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
      jPanelDebugLevel.add(jCheckBoxError, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
      jPanelDebugLevel.add(jCheckBoxStack, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
      // Date, time and context occupy rows 0 to 2 across both columns; row 3 pairs the width label
      // with its field. The larger left inset on the label (24) indents it under the context box.
      jPanelOutputFields.add(jCheckBoxDate, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 0, 0), 0, 0));
      jPanelOutputFields.add(jCheckBoxTime, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
      jPanelOutputFields.add(jTextFieldContextWidth, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 11, 11), 0, 0));
      jPanelOutputFields.add(jLabelContextWidth, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 24, 11, 0), 10, 0));
      jPanelOutputFields.add(jCheckBoxContext, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
      jPanelDestination.add(jCheckBoxOutputConsole, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 0, 0), 0, 0));
      jPanelDestination.add(jCheckBoxOutputFile, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
      // The 24-pixel left inset indents the append option under the file option, and its 0.5 y
      // weight takes the panel's spare height.
      jPanelDestination.add(jCheckBoxAppendFile, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.5
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 24, 7, 0), 0, 0));
      jPanelButtons.add(jButtonOK, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      jPanelButtons.add(jButtonCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
      // The y weight of 0.5 gives the filters panel the spare vertical space in panel1.
      panel1.add(jPanelFilters, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.5
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 12, 0, 11), 0, 0));
      panel1.add(jPanelButtons, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 11, 11), 0, 0));
      // The content pane of a JDialog uses BorderLayout by default, so the table entry is passed
      // as that layout's constraint.
      getContentPane().add(panel1,strings[71]); 
  } 

  /**
   * Runs the dialog alone for manual testing.
   */
  public static void main(String[] args)
  {
    // Modal with no owner, so setVisible blocks until the dialog is disposed.
    JDialogTraceSettings dialog = new JDialogTraceSettings(null, strings[27], true);
    dialog.setVisible(true);
    // Exits explicitly once the modal dialog returns, ending the JVM even if AWT threads remain.
    System.exit(0);
  }

  void onCancel(ActionEvent e) {}

  void onOk(ActionEvent e) {}
  

  /**
   * Writes every control into the shared Properties, hands the whole set to Trace.startLogging and
   * disposes the dialog. A later dialog sees these values because the Properties object is static.
   */
  void saveSettings(ActionEvent e) {
	
	String s;

	//output settings
	m_propertiesTrace.setProperty(strings[30],
		jCheckBoxOutputConsole.isSelected() ? strings[42] : strings[41]);
	m_propertiesTrace.setProperty(strings[43],
		jCheckBoxOutputFile.isSelected() ? strings[29] : strings[39]);
	m_propertiesTrace.setProperty(strings[37],
		jCheckBoxAppendFile.isSelected() ? strings[47] : strings[54]);

	//message type flags
	m_propertiesTrace.setProperty(strings[32],
		jCheckBoxInfo.isSelected() ? strings[51] : strings[58]);
	m_propertiesTrace.setProperty(strings[56],
		jCheckBoxError.isSelected() ? strings[49] : strings[57]);
	m_propertiesTrace.setProperty(strings[59],
		jCheckBoxStack.isSelected() ? strings[44] : strings[46]);

	// Builds the fields-order value by appending one token per ticked box, always in the order
	// time, date, context. With time and context ticked but date clear, s becomes the time token
	// followed by the context token; trim then removes any spaces at the ends.
	s = ""; //$NON-NLS-1$
	if (jCheckBoxTime.isSelected())
		s = s + strings[48];
	if (jCheckBoxDate.isSelected())
		s = s + strings[38];
	if (jCheckBoxContext.isSelected())
		s = s + strings[33];
	//fields order
	m_propertiesTrace.setProperty(strings[36],
		s.trim()
	);
	//context width
	m_propertiesTrace.setProperty(strings[45],
		jTextFieldContextWidth
			.getText()
	);
	//filter type
	String sTypeFilterDesired = (String) jComboBoxFilter.getSelectedItem();
	// Compares the combo's visible text with resource strings rather than its index; the first
	// match stores its mode and leaves the block, and any text that matches neither falls to the
	// else branch.
	filter: {
		if (sTypeFilterDesired.equalsIgnoreCase(res.getString(strings[34]))) {
			m_propertiesTrace.setProperty(strings[28],
				strings[53]
			);
			break filter;
		}
		if (sTypeFilterDesired
			.equalsIgnoreCase(res.getString(strings[55]))) {
			m_propertiesTrace.setProperty(strings[60],
				strings[40]);
		} else { //default
			m_propertiesTrace.setProperty(strings[35],
				strings[50]
			);
		}
	}

	//Context filter
	m_propertiesTrace.setProperty(strings[31], jTextFieldContext.getText());

	//Message filter
	m_propertiesTrace.setProperty(strings[52], jTextFieldMessage.getText());
	// Called before dispose, so the properties reach Trace even though the dialog is about to
	// close.
	Trace.startLogging(m_propertiesTrace);	

	dispose();
  } //saveSettings()
    

  /**
   * Closes without touching the shared Properties, so any edits in the controls are discarded.
   */
  void closeDialog(ActionEvent e)
  {
    dispose();
  }
  
  // string obfuscation
  private static char[] encodeChars(String sClear)
  {
  	// toCharArray returns a fresh array, so decodeString can change it in place without touching
  	// the literal.
  	char chars[] = sClear.toCharArray();
  	// Only a single-character input is changed, by XOR with 0x71; any other length comes back
  	// unchanged.
  	if(chars.length == 1) chars[0] ^= 0x71;
  	return chars;
  }
  
  private static String decodeString(char[] chars)
  {
  	// XOR with a key that repeats every five positions; index 6, for example, gives 6 % 5 = 1 and
  	// so uses 0x08. Applying the same pass twice restores the input because XOR is its own
  	// inverse.
  	int len = chars.length;
  	for(int i = 0; i < len; i++)
  	{
  		int shift = 0;
  		switch(i % 5)
  		{
  		case 0: shift = 0x76; break;
  		case 1: shift = 0x08; break;
  		case 2: shift = 0x1B; break;
  		case 3: shift = 0x7B; break;
  		default: shift = 0x71; break;
  		}
  		// The caller's array is overwritten here; each caller passes a fresh array from
  		// encodeChars.
  		chars[i] = (char)(chars[i] ^ shift);
  	}
  	// intern returns the canonical pooled instance, so equal table entries share one String
  	// object.
  	return new String(chars).intern();
  }  

}//JDialogTraceSettings
