/*
 * Holds the machine id, its uuid and the raw QR tag, shows the id and the tag, and tells the
 * listener about every change of the id field. Unlike the other cards, the id watcher does not
 * skip code's own writes: it passes !mUpdating as the manual flag so the listener can tell typing
 * from setting. The QR button hands the current tag to the listener, and the uuid is only stored
 * for getMachineUuid.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.utilities.Log;

/**
 * The machine's id (typed or set), its uuid and its scanned QR tag.
 */
public class MachineIdCard extends CardFragment<MachineIdCard, MachineIdCard.OnMachineIdCardChangedInterface> {

    public static final String TAG = MachineIdCard.class.getSimpleName();

    public interface OnMachineIdCardChangedInterface extends CardFragment.OnCardClickedListener<MachineIdCard> {
        /** @param manual true when the user typed the change, false when code set it */
        void onMachineIdChanged(String machineId, boolean manual);

        void onSelectedMachine(String machineNumber);

        void onQrCodeClicked(String machineIdTag);
    }

    private String mMachineId;
    private String mMachineUuid;
    private String mRawTag;

    public static MachineIdCard newInstance() {
        return new MachineIdCard();
    }

    @Override
    protected int getLayout() {
        return R.layout.card_machine_id;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.machine_id_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // mMachineId follows the field on every change, including writes from showValues,
                // so it always matches what the field holds.
                mMachineId = s.toString();
                if (mListener != null) {
                    // Example: setMachineId("P-12", uuid) with the view present runs refresh,
                    // which writes the field with mUpdating true, so the listener gets ("P-12",
                    // false); typing a letter gives manual true.
                    mListener.onMachineIdChanged(mMachineId, !mUpdating);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        view.findViewById(R.id.qr_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The tag is passed as it is, null or empty when none has been set.
                    mListener.onQrCodeClicked(mRawTag);
                }
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void showValues(View view) {
        ((TextView) view.findViewById(R.id.machine_id_text)).setText(mMachineId);
        TextView tag = view.findViewById(R.id.qr_tag_text);
        tag.setText(mRawTag);
        // An empty or null tag hides the tag text, so no blank line is left.
        tag.setVisibility(TextUtils.isEmpty(mRawTag) ? View.GONE : View.VISIBLE);
    }

    /**
     * Before the view exists the values are only stored; they are shown by the refresh in
     * onViewCreated, which then reports the id to the listener with manual false.
     */
    public void setMachineId(String machineId, String machineUuid) {
        Log.d(TAG, "setMachineId(" + machineId + ", " + machineUuid + ")");
        mMachineId = machineId;
        mMachineUuid = machineUuid;
        refresh();
    }

    public void setQrCode(String rawTag) {
        mRawTag = rawTag;
        refresh();
    }

    public String getMachineUuid() {
        return mMachineUuid;
    }

    /** Closes the id field's suggestion list. */
    public void hideDropDown() {
        // Does nothing while there is no view; the cast rests on the layout's id field being an
        // AutoCompleteTextView.
        if (getView() != null) {
            ((AutoCompleteTextView) getView().findViewById(R.id.machine_id_text)).dismissDropDown();
        }
    }
}
