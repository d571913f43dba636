package beldetia.marvin.common.swing.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * A panel with an optional read-only message and one radio button per item. It tracks the index of
 * the selected button.
 */
public class MessagePanel extends JPanel {
	/**
	 * Stays -1 until an item equal to the default is found or the user picks one.
	 */
	private int selectedIndex = -1;

	/**
	 * Returns the selected item's index.
	 * @return <code>-1</code> if no item is selected.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	private void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Creates a panel containing a message and radio buttons.
	 * @param message the message text.
	 * @param items radio button labels.
	 * @param selected the default selected item.
	 * @return a MessagePanel instance.
	 */
	public static MessagePanel createMessagePanel(String message, Object[] items, Object selected) {
		final MessagePanel panel = new MessagePanel();
		panel.setBorder(new EmptyBorder(5, 0, 0, 15));
		panel.setLayout(new BorderLayout());

		if (message != null) {
			JTextArea messageArea = new JTextArea(message);
			messageArea.setBackground(panel.getBackground());
			messageArea.setEditable(false);
			panel.add(messageArea, BorderLayout.NORTH);
		}

		JPanel centerPanel = new JPanel();
		panel.add(centerPanel, BorderLayout.CENTER);

		Box optionPanel = Box.createVerticalBox();
		centerPanel.add(optionPanel);

		final ButtonGroup group = new ButtonGroup();

		// items and each element must be non-null. If several items equal the default, the last
		// one ends up selected.
		for (int i = 0; i < items.length; ++i) {
			JRadioButton b = new JRadioButton(items[i].toString());
			group.add(b);
			optionPanel.add(b);
			if (items[i].equals(selected)) {
				b.setSelected(true);
				panel.setSelectedIndex(i);
			}
			b.addItemListener(new ItemListener() {

								  public void itemStateChanged(ItemEvent e) {
									  // Only SELECTED events count, so the deselect event of the
									  // previously chosen button is ignored.
									  if (e.getStateChange() == ItemEvent.SELECTED) {
										  // Group order matches items order because buttons are
										  // added in the same loop, so the position found is the
										  // item index.
										  Enumeration e1 = group.getElements();
										  int i = 0;

										  while (e1.hasMoreElements()) {
											  if (((JRadioButton) e1.nextElement()).isSelected()) {
												  panel.setSelectedIndex(i);
												  break;
											  }
											  ++i;
										  }
									  }
								  }
							  });
		}

		return panel;
	}

	/**
	 * Shows a dialog containing a message and radio buttons.
	 * @param parent the parent component.
	 * @param title the dialog title.
	 * @param message the message text.
	 * @param items radio button labels.
	 * @param selected the default selected item.
	 * @return the selected item's index if the user clicks on OK
	 * or <code>-1</code> if the use clicks on Cancel.
	 */
	public static int showOptionDialog(Component parent, String title, String message, Object[] items, Object selected) {
		MessagePanel panel = createMessagePanel(message, items, selected);
		// With null options the standard OK/Cancel buttons are shown. Closing the window also
		// yields -1.
		int option = JOptionPane.
				showOptionDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		int index = panel.getSelectedIndex();

		// OK with no button selected also returns -1.
		return option == JOptionPane.OK_OPTION ? index : -1;
	}
}
