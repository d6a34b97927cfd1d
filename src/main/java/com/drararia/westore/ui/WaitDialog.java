package com.drararia.westore.ui;

/**
 * Placeholder type of DoActivity's unused fragmentHost field; the loading dialog is LoadingDialog.
 */
public class WaitDialog {
}
