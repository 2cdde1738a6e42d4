package com.zalnoren.profiler.launcher.dialogs;

import com.zalnoren.certificate.LicenseCertificate;
import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ProfilerUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * A dialog for displaying the registration information to the user.
 */
public final class RegistrationInfoDialog extends TitleAreaDialog {
  private final String title;
  private final String message;
  private final KeyedCertificate registrationInfo;

  /** The widget which contains the registration information about profiler. */
  private Text infoText;

  /**
   * @param parentShell the parent shell on which to open this dialog
   * @param title the title to use for this dialog
   * @param message the message to use for this dialog
   * @param registrationInfo the registration information to display in the
   *  text field on this dialog
   */
  public RegistrationInfoDialog(
    Shell parentShell, String title, String message,
    KeyedCertificate registrationInfo) {
    super(parentShell);

    this.title = title;
    this.message = message;
    this.registrationInfo = registrationInfo;
  }

  /**
   * Overidden to set the title of the parent shell.
   */
  protected Control createContents(Composite parent) {
    PlatformUI.getWorkbench().getHelpSystem().setHelp(
      parent, "com.zalnoren.mbs.mbprofiler.registration_info_dialog"); //$NON-NLS-1$

    // The title area exists only after super.createContents, so the title and message are set
    // afterwards.
    Control contents = super.createContents(parent);
    getShell().setText(NLSMessages.messageTitle);
    setTitle(title);
    setMessage(message, IMessageProvider.WARNING);

    return contents;
  }

  /**
   * Fills the main dialog area with the registration information.
   */
  protected Control createDialogArea(Composite parent) {
    Composite mainComposite =
      new Composite((Composite)super.createDialogArea(parent), SWT.NONE);
    GridLayout mainLayout = new GridLayout();
    mainComposite.setLayout(mainLayout);
    mainLayout.marginHeight = 0;
    mainComposite.setLayoutData(
      new GridData(GridData.FILL, GridData.FILL, true, true));

    Group infoGroup = new Group(mainComposite, SWT.NONE);
    infoGroup.setLayout(new FillLayout());
    infoGroup.setLayoutData(
      new GridData(GridData.FILL, GridData.FILL, true, true));

    // Read-only keeps the text selectable for copying but not editable.
    infoText = new Text(infoGroup, SWT.READ_ONLY | SWT.WRAP);
    infoText.setText(buildInfoText(registrationInfo));

    return mainComposite;
  }

  /**
   * Called from base class (super.createContents) to initialize the contents
   * of the button bar.
   */
  protected void createButtonsForButtonBar(Composite parent) {
    // The button bar grid needs one more column for each added button, or the buttons wrap onto a
    // new row.
    GridLayout parentLayout = (GridLayout)parent.getLayout();
    parentLayout.makeColumnsEqualWidth = false;
    
    Button copyButton = new Button(parent, SWT.PUSH);
    parentLayout.numColumns++;
    copyButton.setLayoutData(
      new GridData(GridData.BEGINNING, GridData.FILL, false, false));
    // The image is looked up by a workbench image id string.
    copyButton.setImage(UIImage.getImage("org.eclipse.ui.IMG_TOOL_COPY"));
    copyButton.setText(NLSMessages.registrationInfoDialogBtnCopy);
    copyButton.addSelectionListener(new CopyButtonListener(this, parent));
    
    Button closeButton = new Button(parent, SWT.PUSH);
    parentLayout.numColumns++;
    GridData gridData =
      new GridData(GridData.END, GridData.FILL, false, false);
    // Fixed width of 72 pixels for the Close button.
    gridData.widthHint = 72;
    closeButton.setLayoutData(gridData);
    closeButton.setText(IDialogConstants.CLOSE_LABEL);
    closeButton.addSelectionListener(new CloseButtonListener(this));

    Shell shell = parent.getShell();
    if (shell != null) {
      // Pressing Enter closes the dialog.
      shell.setDefaultButton(closeButton);
    }

    // Focus goes to Close, not Copy.
    closeButton.setFocus();
  }

  /**
   * Builds information about profiler's serial number and registration key
   *  which will be displayed in this dialog.
   */
  private static String buildInfoText(KeyedCertificate registrationInfo) {
    StringBuffer infoText = new StringBuffer();

    String productName = registrationInfo.getProductName();

    // Keep only the text before the first colon. For example, "Name:extra" becomes "Name", and a
    // name with no colon is kept whole. A null product name throws a NullPointerException here.
    int separatorIndex = productName.indexOf(':');
    if (separatorIndex != -1) {
      // extract the product name from the certificate's product name
      productName = productName.substring(0, separatorIndex);
    }

    infoText.append(NLSMessages.registrationInfoDialogCertProductName);
    infoText.append(productName);
    // Every line, including the last, ends with the separator.
    infoText.append(ProfilerUtils.lineSeparator);

    infoText.append(NLSMessages.registrationInfoDialogCertProductVer);
    infoText.append(registrationInfo.getProductVersion());
    infoText.append(ProfilerUtils.lineSeparator);

    infoText.append(NLSMessages.registrationInfoDialogCertSerialNum);
    infoText.append(registrationInfo.getSerialNumber());
    infoText.append(ProfilerUtils.lineSeparator);

    infoText.append(NLSMessages.registrationInfoDialogCertRegKey);
    infoText.append(LicenseCertificate.formatKey());
    infoText.append(ProfilerUtils.lineSeparator);

    return infoText.toString();
  }

  /* access to the info text widget for other classes of this package */

  static Text getInfoText(RegistrationInfoDialog registrationInfoDialog) {
    return registrationInfoDialog.infoText;
  }
}
