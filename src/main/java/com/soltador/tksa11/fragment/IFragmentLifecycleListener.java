package com.soltador.tksa11.fragment;

import androidx.fragment.app.Fragment;

/**
 * Status update listener interface using a fragment as its delivery method.
 * <br/>
 * Its main purpose is to signal special moments in a fragment lifecycle.
 */
public interface IFragmentLifecycleListener
{
    /**
     * Method invoked when the fragment creates its options menu.
     * @param fragment The fragment that creates its options menu.
     */
    void onFragmentOnCreateOptionsMenu(Fragment fragment);
}
