package com.soltador.tksa11.fragment;

/**
 * Implemented by the component able to start a photo capture, so fragments can ask for one without
 * knowing who takes it.
 */
public interface IPhotoRequester
{
    /**
     * Routes a request to take a photo to the component that handles it.
     */
    void onPhotoRequest();
}
