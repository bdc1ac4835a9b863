/*
 * Shows one machine's details as a stack of child card fragments, with subclasses deciding how
 * machines are loaded and how edits are saved. onCreate sets the mUsingTksa71 flag from the
 * ongoing measurement's device unit name and then adds the cards. onStart connects each card's
 * listener, so card events reach the abstract hooks or the host activity listener taken in
 * onAttach. The update methods copy values from a Machine into the matching card, and
 * toggleActiveViewContent switches between the form and the no-machine placeholder. Cards are
 * found by their class simple name, which is also the tag they are added under.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.view.cards.DistancesCard;
import com.soltador.common.view.cards.GapCard;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.ToleranceCard;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.common.widget.MySnackbar;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.File;

/**
 * Fragment containing the machine information
 */
public abstract class CommonMachineDetailsFragment<T extends Machine> extends CommonMachineLibraryFragment{

    public static final String TAG = CommonMachineDetailsFragment.class.getSimpleName();

    /**
     * Machine held for the subclass, read and written only through getMachine and setMachine.
     */
    private T machine;
    private ScrollView mContentViews;
    private TextView mNoMachineSelected;
    /**
     * Host activity cast in onAttach; the QR and add-photo callbacks call it without a null check,
     * so they rely on onAttach having run.
     */
    private IMachineInfoFragment.IMachineInformationFragmentListener mFragmentListener;
    /**
     * Snackbar for the latest photo removal; its hide listener does the actual file deletion
     * unless undo clears it.
     */
    private MySnackbar mUndoDeleteSnackbar;

    /**
     * Set in onCreate before addCards so DistancesCard is created with the right flag; stays false
     * when there is no ongoing measurement or device unit name.
     */
    protected boolean mUsingTksa71;

    protected enum ContentType {
        FORM,
        PLACEHOLDER
    }

    public abstract void loadArguments(Bundle arguments);
    public abstract void loadMachine(T machine);

    protected abstract void onMachineIdChanged(String machineId);
    protected abstract void onGapDiameterChanged(double diameter);
    protected abstract void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod adjustmentMethod);
    protected abstract void onRequestEditTolerance(String rpm);
    protected abstract void onDeletePhoto();

    /**
     * Finds an added card by its class simple name, the same tag addCardFragments uses, and
     * returns null when that card was never added; the unchecked cast lets callers assign straight
     * to the card type.
     */
    protected <T> T getCard(Class<? extends Fragment> cardFragment) {
        return (T) getChildFragmentManager().findFragmentByTag(cardFragment.getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String mTksa71DeviceNameKey = getResources().getString(R.string.DeviceNameTksa71Key);

        // Both the measurement and its unit name are checked first so startsWith is never called
        // on null; a unit name beginning with the key string sets the flag to true.
        if (((TksaApplication)getActivity().getApplication()).getOngoingMeasurement()!=null
                && ((TksaApplication)getActivity().getApplication()).getOngoingMeasurement().getSerialDeviceUnitM() != null) {

            mUsingTksa71 = ((TksaApplication)getActivity().getApplication())
                    .getOngoingMeasurement()
                    .getSerialDeviceUnitM()
                    .startsWith(mTksa71DeviceNameKey);
        }

        // Cards are added once per fragment instance here; on a recreated fragment the restored
        // children already hold their tags and are skipped.
        addCards();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_machine_library, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These two views are the ones toggleActiveViewContent switches between, so it must not be
        // called before this point.
        mContentViews = view.findViewById(R.id.scroll_view);
        mNoMachineSelected = view.findViewById(R.id.no_machine_text);
    }

    /**
     * Adds cards to be displayed.
     */
    protected void addCards() {
        //create the machine id, distances, gap and photo cards and add them in
        addCardFragments(MachineIdCard.newInstance(), DistancesCard.newInstance(mUsingTksa71),
                GapCard.newInstance(), PhotoCard.newInstance());
    }

    /**
     * Adds every card in one transaction to card_container under its class simple name, skipping
     * any whose tag is already present, so a repeated call or a state restore adds no duplicates.
     * The lookup only sees committed fragments, so two cards of one class in a single call would
     * both be added.
     */
    protected void addCardFragments(final Fragment... cards) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < cards.length; i++) {
            Fragment f = getChildFragmentManager().findFragmentByTag(cards[i].getClass().getSimpleName());
            if (f == null) {
                ft.add(R.id.card_container, cards[i], cards[i].getClass().getSimpleName());
            }
        }
        // commit schedules the transaction instead of running it at once, so getCard can return
        // null until it has run.
        ft.commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every card is optional and gets its listener only when getCard finds it; addCards here
        // adds no tolerance or vertical adjustment card, so those listeners are set only when an
        // overriding addCards adds them.
        MachineIdCard mMachineIdCard = getCard(MachineIdCard.class);
        if (mMachineIdCard!=null) {
            mMachineIdCard.hideDropDown();
            mMachineIdCard.setListener(new MachineIdCard.OnMachineIdCardChangedInterface() {
                @Override
                public void onMachineIdChanged(final String machineId, boolean manual) {
                    // Only changes flagged manual reach the subclass; all others are dropped.
                    if (manual) {
                        CommonMachineDetailsFragment.this.onMachineIdChanged(machineId);
                    }
                }

                @Override
                public void onCardClicked(MachineIdCard card) {

                }

                @Override
                public void onSelectedMachine(String machineNumber) {
                }

                @Override
                public void onQrCodeClicked(final String machineIdTag) {
                    // Passes true to the host when the card already has a non-empty tag, false
                    // otherwise.
                    mFragmentListener.onLaunchQrReader(!TextUtils.isEmpty(machineIdTag));
                }
            });
        }

        GapCard mGapCard = getCard(GapCard.class);
        if(mGapCard!=null) {
            mGapCard.setListener(new GapCard.OnGapCardChangedListener() {
                @Override
                public void onDiameterChanged(double diameter) {
                    CommonMachineDetailsFragment.this.onGapDiameterChanged(diameter);
                }

                @Override
                public void onCardClicked(GapCard card) {

                }
            });
        }

        PhotoCard mPhotoCard = getCard(PhotoCard.class);
        if(mPhotoCard !=null) {
            mPhotoCard.setListener(new PhotoCard.OnPhotoCardChangedInterface() {
                @Override
                public void onAddPhoto() {
                    mFragmentListener.onPhotoRequest();
                }

                @Override
                public void onDeletePhoto() {
                    // The photo is not deleted here; attemptDeletePhotoFile defers the file
                    // deletion until the undo snackbar hides.
                    attemptDeletePhotoFile();
                }

                @Override
                public void onCardClicked(PhotoCard card) {

                }
            });
        }

        ToleranceCard mToleranceCard = getCard(ToleranceCard.class);
        if(mToleranceCard!=null) {
            mToleranceCard.setListener(new ToleranceCard.OnToleranceCardChangedListener() {
                @Override
                public void onCardClicked(ToleranceCard card) {
                    // The card's rpm tells the subclass which tolerance entry to edit.
                    String rpm = card.getRpm();
                    onRequestEditTolerance(rpm);
                }
            });
        }

        VerticalAdjustmentCard verticalAdjustmentCard = getCard(VerticalAdjustmentCard.class);
        if(verticalAdjustmentCard!=null) {
            verticalAdjustmentCard.setListener(new VerticalAdjustmentCard.OnVerticalAdjustmentCardChangedListener() {
                @Override
                public void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod adjustmentMethod) {
                    CommonMachineDetailsFragment.this.onAdjustmentMethodChanged(adjustmentMethod);
                }

                @Override
                public void onCardClicked(VerticalAdjustmentCard card) {

                }
            });
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach()");
        // This makes sure that the container activity has implemented
        // the IMachineInformationFragmentListener interface. If not, it throws an exception
        try {
            // A host that does not implement the listener fails at once with a clear message
            // instead of later in a card callback.
            mFragmentListener = (IMachineInfoFragment.IMachineInformationFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IMachineInformationFragmentListener");
        }
    }

    /**
     * Any other type leaves both views as they are.
     */
    protected void toggleActiveViewContent(final ContentType type) {
        if (type==ContentType.FORM) {
            mContentViews.setVisibility(View.VISIBLE);
            mNoMachineSelected.setVisibility(View.GONE);
        } else if (type==ContentType.PLACEHOLDER) {
            mContentViews.setVisibility(View.GONE);
            mNoMachineSelected.setVisibility(View.VISIBLE);
        }
    }

    // Machine Number and changes
    public String getMachineUuid() {
        // As a side effect the card's UUID is also written to GlobalValues.MachineUUID; without
        // the card, null is returned and the global is left unchanged.
        MachineIdCard machineIdCard = (MachineIdCard) getChildFragmentManager().findFragmentByTag(MachineIdCard.TAG);
        if (machineIdCard != null) {
            GlobalValues.MachineUUID = machineIdCard.getMachineUuid();
            return machineIdCard.getMachineUuid();

        }
        return null;
    }

    /**
     * Clears the photo from the card at once but deletes the file only when the snackbar hides
     * without undo. For a card with an empty path no file is built, so hiding neither deletes
     * anything nor calls onDeletePhoto.
     */
    private void attemptDeletePhotoFile() {
        Log.d(TAG, "deletePhoto()");
        PhotoCard photoCard = (PhotoCard) getChildFragmentManager().findFragmentByTag(PhotoCard.TAG);

        if (photoCard != null) {
            File photoFile = null;

            if (!TextUtils.isEmpty(photoCard.getFullPath())) {
                String photoPath = ImageHelper.generateFullPath(getActivity(), photoCard.getFullPath());
                photoFile = new File(photoPath);
            }

            // Path and thumbnail are captured before removePhoto so the undo handler can put them
            // back.
            final String fullPath = photoCard.getFullPath();
            final Bitmap thumbnail = photoCard.getThumbnail();

            mUndoDeleteSnackbar = new MySnackbar(getActivity(),
                    getResources().getString(R.string.ImageRemovedKey),
                    getResources().getString(R.string.UndoKey),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the hide listener first keeps the hide that follows undo
                            // from deleting the file.
                            mUndoDeleteSnackbar.setOnhideListener(null);
                            PhotoCard photo = (PhotoCard) getChildFragmentManager()
                                    .findFragmentByTag(PhotoCard.TAG);
                            if (photo != null) {
                                photo.setPhoto(fullPath, thumbnail);
                            }
                        }
                    });

            final File file = photoFile;
            mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {
                @Override
                public void onHide() {
                    if (file != null) {
                        if (!file.delete()) {
                            android.util.Log.w(TAG, "Unable to delete " + fullPath);
                        }

                        // The subclass hook runs after the delete attempt, whether or not delete
                        // succeeded.
                        onDeletePhoto();
                    }
                }
            });

            // Cleared from the card before the snackbar shows, so the user sees the removal while
            // undo is still possible.
            photoCard.removePhoto();

            mUndoDeleteSnackbar.show();
        }
    }

    protected void updateMachineIdCard(final Machine machine) {
        MachineIdCard card = getCard(MachineIdCard.class);
        if(card!=null) {
            card.setMachineId(machine.getMachineId(), machine.getMachineUuid());
            card.setQrCode(machine.getRawTag());
        }
    }

    protected void updateDistancesCard(final Machine machine) {
        Log.d(TAG, "updateDistancesCard()");
        DistancesCard card = getCard(DistancesCard.class);
        if (card!=null){
            card.setLengthStoC(machine.getLengthSToC());
            card.setLengthCtoM(machine.getLengthCToM());
            card.setLengthMtoF1(machine.getLengthMToF1());
            card.setLengthF1toF2(machine.getLengthF1ToF2());
            card.setUsesTksa71(mUsingTksa71);
        }
    }

    protected void updateGapCard(final Machine machine) {
        Log.d(TAG, "updateGapCard()");
        // A machine with an empty UUID takes the gap setting from the angular_error_gap
        // preference, defaulting to false; a machine with a UUID uses its own usesGap.
        boolean usesGap = TextUtils.isEmpty(machine.getMachineUuid())
                ? PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("angular_error_gap", false)
                : machine.usesGap();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        GapCard card = getCard(GapCard.class);
        if (usesGap) {
            // The card is shown if hidden and always gets this machine's diameter.
            if(card!=null) {
                if (card.isHidden()) ft.show(card);
                card.setDiameter(machine.getCouplingDiameter());
            }
        } else {
            // Only a visible card is hidden; if nothing changes, an empty transaction is
            // committed.
            if(card!=null && card.isVisible()) {
                ft.hide(card);
            }
        }
        ft.commit();
    }

    protected void updatePhotoCard(final Machine machine) {
        Log.d(TAG, "updatePhotoCard() " + machine);
        PhotoCard card = getCard(PhotoCard.class);


        if (card != null) {
            // A missing thumbnail clears the card even when photo data is present.
            if (machine.getThumbnail() == null) {
                Log.d(TAG, "Machine Photo not null");
                card.removePhoto();
            } else {
                card.setPhoto(machine.getPhotoData(), machine.getThumbnail());
                Log.d(TAG, "Machine Photo null");

            }
        }
    }

    protected void updateVerticalAdjustmentCard(final Machine machine) {
        Log.d(TAG, "updateVerticalAdjustmentCard()");
        VerticalAdjustmentCard card = getCard(VerticalAdjustmentCard.class);
        if(card!=null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The method comes only from the selected_adjustment_chocks preference, where the
            // default false gives SHIMS; the machine argument is not read.
            boolean selectedChocks = preferences.getBoolean("selected_adjustment_chocks", false);
            if (selectedChocks) {
                card.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.CHOCKS);
            } else {
                card.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.SHIMS);

            }
        }
    }

    /**
     * Null until a subclass calls setMachine.
     */
    protected T getMachine() {
        return machine;
    }

    protected void setMachine(T machine) {
        this.machine = machine;
    }
}
