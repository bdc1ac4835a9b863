package com.soltador.common.fragment;

/**
 * Base of the library's machine screens, which the apps subclass.
 */
public abstract class CommonMachineLibraryFragment extends FontHandlingFragment {

    /**
     * Adds no members to FontHandlingFragment; subclasses get setFont through it.
     */
    private static final String TAG = CommonMachineLibraryFragment.class.getSimpleName();
}
