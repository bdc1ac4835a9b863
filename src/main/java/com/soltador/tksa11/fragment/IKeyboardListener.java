package com.soltador.tksa11.fragment;

/**
 * Status update listener interface to signal the keyboard state.
 * <br/>
 * Its main purpose is to provide a way for other components to detect the state of the device soft keyboard.
 */
public interface IKeyboardListener
{
    /**
     * Values passed to onKeyboardChange; implementations compare against these two constants, so
     * they must stay distinct.
     */
    int KEYB_STATE_HIDDEN  = 0;
    int KEYB_STATE_SHOWING = 1;

    /**
     * Method invoked when the device's soft keyboard state changes.
     * @param state One of the following values:<br/>
     * {@value KEYB_STATE_HIDDEN}:  Keyboard not on screen.<br/>
     * {@value KEYB_STATE_SHOWING}: Keyboard showing on screen.<br/>
     */
    void onKeyboardChange(int state);
}
