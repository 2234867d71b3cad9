package com.calvabex.activity;

import android.app.DialogFragment;

/**
 * Base of the app's dialog fragments (the rating prompts).
 */
public class MFDialogFragment extends DialogFragment
{
}
