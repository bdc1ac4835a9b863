package com.soltador.common.fragment;

/**
 * A fragment showing a machine's information.
 */
public interface IMachineInfoFragment {

    /**
     * Implemented by the activity hosting the fragment; the fragment casts its activity to it
     * when attached. onPhotoRequest has the name the app's own photo requesters use, so one
     * activity method answers both.
     */
    interface IMachineInformationFragmentListener {
        /** The user asked to add a photo of the machine. */
        void onPhotoRequest();

        /**
         * The user asked to scan the machine's QR code.
         *
         * @param hasTag true when the machine already has a tag
         */
        void onLaunchQrReader(boolean hasTag);
    }
}
