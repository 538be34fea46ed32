/*
 * Stand-in for DialogInterface of the MaterialDialog library (com.shreyaspatil.MaterialDialog), served only under
 * another package (dev.shreyaspatil): the dialog handed to a button's OnClickListener.
 */
package com.shreyaspatil.MaterialDialog.interfaces;

public interface DialogInterface {

    void dismiss();
}
