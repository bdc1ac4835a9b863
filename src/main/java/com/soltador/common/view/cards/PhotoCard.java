/*
 * Keeps the machine photo's file name and thumbnail, shows the thumbnail, and shows the delete
 * button only while a thumbnail is held. Tapping the image or the add button asks the listener for
 * a photo, and the delete button asks it to delete one. The card never changes its own photo on
 * these taps: the host answers them and then calls setPhoto or removePhoto, whose refresh updates
 * the view.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.soltador.common.R;
import com.soltador.utilities.Log;

/**
 * The machine's photo: its file name in the private files and its thumbnail, with add and delete
 * buttons (delete shown only when there is a photo).
 */
public class PhotoCard extends CardFragment<PhotoCard, PhotoCard.OnPhotoCardChangedInterface> {

    public static final String TAG = PhotoCard.class.getSimpleName();

    public interface OnPhotoCardChangedInterface extends CardFragment.OnCardClickedListener<PhotoCard> {
        void onAddPhoto();

        void onDeletePhoto();
    }

    private String mFullPath;
    private Bitmap mThumbnail;

    public static PhotoCard newInstance() {
        return new PhotoCard();
    }

    @Override
    protected int getLayout() {
        return R.layout.card_photo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // One listener serves both the image and the add button, so either tap asks for a photo
        // the same way.
        View.OnClickListener addPhoto = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAddPhoto();
                }
            }
        };
        view.findViewById(R.id.machine_photo).setOnClickListener(addPhoto);
        view.findViewById(R.id.add_photo_button).setOnClickListener(addPhoto);
        view.findViewById(R.id.delete_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDeletePhoto();
                }
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void showValues(View view) {
        ((ImageView) view.findViewById(R.id.machine_photo)).setImageBitmap(mThumbnail);
        // Visibility follows the thumbnail, not the path: a path with a null thumbnail shows no
        // delete button.
        view.findViewById(R.id.delete_photo_button).setVisibility(mThumbnail != null ? View.VISIBLE : View.GONE);
    }

    /** @param fullPath the photo's file name in the private files */
    public void setPhoto(String fullPath, Bitmap thumbnail) {
        Log.d(TAG, "setPhoto(" + fullPath + ")");
        mFullPath = fullPath;
        mThumbnail = thumbnail;
        refresh();
    }

    public void removePhoto() {
        // Clears path and thumbnail together; refresh then empties the image and hides the delete
        // button.
        setPhoto(null, null);
    }

    public String getFullPath() {
        return mFullPath;
    }

    public Bitmap getThumbnail() {
        return mThumbnail;
    }
}
