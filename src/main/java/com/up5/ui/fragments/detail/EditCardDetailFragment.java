/*
 * Lets the user edit a card's name, info, card photo, userpic and contact entries, then saves the
 * card. Text watchers on the shown fields set changesMade. Photo and contact counters feed
 * syncVisibility and isEnoughData, which decide whether the add-contact button and the second menu
 * item are shown. Each image choice is written into the saved imageFile, cropped, and returned to
 * onActivityResult as a file URL in photoValue or userpicValue. On confirm, updateCard copies the
 * views into the card, the card is persisted, and an upload command is queued only when the card
 * has a name, one photo and at least one contact.
 */
package com.up5.ui.fragments.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.up5.R;
import com.up5.Up5Application;
import com.up5.data.db.entity.Command;
import com.up5.ui.activities.CardDetailsActivity;
import com.up5.ui.activities.TemplatesListActivity_;
import com.up5.ui.adapters.binder.CardItemViewBinder;
import com.up5.ui.adapters.masterdata.ContactEntry;
import com.up5.ui.common.EditableActivity;
import com.up5.ui.fragments.CardEntriesDialogFragment;
import com.up5.ui.fragments.NicknameDialogFragment;
import com.up5.ui.widgets.HintTextView;
import com.up5.util.LogUtils;
import com.up5.util.PicassoUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_edit_card_detail)
public class EditCardDetailFragment extends CardDetailFragment implements
        CardEntriesDialogFragment.EntriesClickListener {

    /**
     * Serves both as the log tag and as the fragment tag of the entries dialog.
     */
    public static final String TAG = LogUtils.makeLogTag(EditCardDetailFragment.class.getSimpleName());

    /**
     * Passed to takePhoto, pickPhoto and pickTemplate to choose the request code, so the result is
     * routed to the userpic crop or the card photo crop.
     */
    public static final int MODE_PICK_USERPIC = 0;
    public static final int MODE_PICK_PHOTO = 1;

    /**
     * Userpic requests use 1001 to 1004 and photo requests 2001 to 2004, and the last digit names
     * the step: 1 camera, 2 gallery, 3 template, 4 crop.
     */
    public static final int REQUEST_CODE_TAKE_USERPIC = 1001;
    public static final int REQUEST_CODE_PICK_USERPIC = 1002;
    public static final int REQUEST_CODE_PICK_USERPIC_TEMPLATE = 1003;
    public static final int REQUEST_CODE_CROP_USERPIC = 1004;

    public static final int REQUEST_CODE_TAKE_PHOTO = 2001;
    public static final int REQUEST_CODE_PICK_PHOTO = 2002;
    public static final int REQUEST_CODE_PICK_PHOTO_TEMPLATE = 2003;
    public static final int REQUEST_CODE_CROP_PHOTO = 2004;

    /**
     * Request code of the nickname dialog, whose result reaches onActivityResult through
     * setTargetFragment.
     */
    public static final int NICKNAME_REQUEST_CODE = 3;

    /**
     * Set by text watchers and image results and cleared after saving; it gates both the save and
     * the second menu item.
     */
    private boolean changesMade;
    /**
     * Becomes 1 when the card has a stored photo or a photo crop succeeds; isEnoughData needs
     * exactly 1.
     */
    private int photoCount;
    /**
     * Contacts counted on the card; the add button hides at 5 and isEnoughData needs at least 1.
     */
    private int contactsCount;
    private Menu menu;
    /**
     * Kept in the saved state, so a camera, picker or template result that returns to a re-created
     * fragment still finds the file.
     */
    @InstanceState
    protected File imageFile;

    /**
     * Shown while fewer than 5 contacts are counted, and registered for a context menu in
     * initViews.
     */
    @ViewById protected Button addContactEntry;

    /**
     * Builds the generated subclass with the card id and mode in its arguments; constructing this
     * class directly would skip the injected views and click bindings.
     */
    public static EditCardDetailFragment newInstance(int cardId, int modeValue) {
        EditCardDetailFragment f = new EditCardDetailFragment_();

        Bundle args = new Bundle();
        args.putInt("com.up5.CARD_ID", cardId);
        args.putInt("com.up5.MODE_VALUE", modeValue);
        f.setArguments(args);

        return f;
    }

    public boolean isChangesMade() {
        return changesMade;
    }

    /**
     * Every change reruns syncVisibility, which invalidates the options menu so the confirm item
     * is evaluated again.
     */
    public void setChangesMade(boolean changesMade) {
        this.changesMade = changesMade;
        syncVisibility();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops the items the parent added before inflating this menu, so only the edit menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.menu_edit_detail, menu);
        this.menu = menu;
        syncVisibility();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The second item of the inflated menu shows only when there is something to save and the
        // card is complete, e.g. a name, photoCount 1 and contactsCount 2.
        boolean isOkEnabled = isChangesMade() && isEnoughData();
        menu.getItem(1).setVisible(isOkEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Order matters: updateCard copies the views into card before it is persisted, and the
            // flag is cleared before exit. An incomplete card is still stored locally but not
            // uploaded. With no changes, confirm just exits.
            case R.id.action_ok:
                if (isChangesMade()) {
                    updateCard();
                    persistenceFacade.persistCard(card);

                    setChangesMade(false);
                    if (isEnoughData()) {
                        commandHelper.pushCommand(Command.CommandType.TYPE_UPLOAD, card);
                    }
                }
                exit();
                result = true;
                break;
            case R.id.action_cancel:
                exit();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * In edit-detail mode the host activity switches back to viewing the same card instead of
     * closing; the host must be an EditableActivity, or the cast throws.
     */
    @Override
    protected void exit() {
        if (mode == CardDetailsActivity.Mode.EDIT_DETAIL)
            ((EditableActivity) getActivity()).onModeChange(CardDetailsActivity.Mode.VIEW_DETAIL);
        else super.exit();
    }

    @Override
    protected void initViews() {
        super.initViews();
        registerForContextMenu(addContactEntry);
        // Name is single-line, so Enter hides the keyboard. Both fields are always shown, so
        // neither gets a focus-to-hide listener, and their labels mirror the typed text.
        handleChanges(editName, name_label, true, true);
        handleChanges(editInfo, info_label, true, false);
        // Resets the flag after the watchers are attached and runs the first syncVisibility pass.
        setChangesMade(false);
    }

    @Override
    protected void updateControls() {
        super.updateControls();

        editName.setReadOnly(false);
        editInfo.setReadOnly(false);

        // A card with a stored photo starts with photoCount 1; without one the count stays at its
        // default 0 until a photo crop result arrives.
        if (card.getPhoto() != null)
            setPhotoCount(1);

        // The contact counter starts from the contacts stored on the card: its actions and, shown
        // by the same rule as in the parent, its address, which is kept apart from them.
        setContactsCount(card.getActionsArray().size()
                + (card.getAddress() != null && !"".equals(card.getAddress()) ? 1 : 0));
    }

    private void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
        syncVisibility();
    }

    private void setContactsCount(int contactsCount) {
        this.contactsCount = contactsCount;
        syncVisibility();
    }

    /**
     * cardLink is hidden for a new card, where cardId is 0. The add button hides once
     * contactsCount reaches 5, e.g. 4 contacts plus one more shown. invalidateOptionsMenu makes
     * onPrepareOptionsMenu run again.
     */
    private void syncVisibility() {
        cardLink.setVisibility(cardId == 0 ? View.GONE : View.VISIBLE);

        int visibility = contactsCount < 5 ? View.VISIBLE : View.GONE;
        addContactEntry.setVisibility(visibility);

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Reveals a contact's linked view and its field. A linked ImageView marks a counted contact,
     * so the count grows by one; a linked TextView only mirrors the value.
     */
    @Override
    protected void showContact(ContactEntry contactEntry, String value) {
        View linkedView = getView().findViewById(contactEntry.getLinkedViewId());
        if (linkedView != null) {
            linkedView.setVisibility(View.VISIBLE);
            if (linkedView instanceof ImageView) {
                setContactsCount(contactsCount + 1);
            } else if (linkedView instanceof TextView) {
                ((TextView) linkedView).setText(value);
            }
        }

        View view = getView().findViewById(contactEntry.getViewId());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // The value is set before handleChanges adds the watcher, so filling in a stored value
            // does not by itself mark the card changed.
            if (view instanceof HintTextView) {
                ((HintTextView) view).setText(value);
                ((HintTextView) view).setReadOnly(false);
            } else if (view instanceof TextView) {
                ((EditText) view).setText(value);
            }

            // Attaches the watcher, focus-to-hide and delete listeners to this field. Each call
            // adds a new watcher, which hideContact later removes through the view tag.
            handleChanges(contactEntry, null, false, false);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open so the new field can be typed into at once.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Undoes showContact. Each branch runs only while its view is still visible, so a second call
     * for the same entry neither lowers the count twice nor touches the field again.
     */
    @Override
    protected void hideContact(ContactEntry contactEntry) {
        View linkedView = getView().findViewById(contactEntry.getLinkedViewId());
        if (linkedView != null && linkedView.getVisibility() == View.VISIBLE) {
            linkedView.setVisibility(View.GONE);
            if (linkedView instanceof ImageView) {
                setContactsCount(contactsCount - 1);
            } else if (linkedView instanceof TextView) {
                ((TextView) linkedView).setText(null);
            }
        }

        View view = getView().findViewById(contactEntry.getViewId());
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // The view is hidden and its watcher removed before the text is cleared, so clearing
            // does not set changesMade.
            view.setVisibility(View.GONE);
            if (view instanceof HintTextView) {
                ((HintTextView) view).removeTextChangedListener((TextWatcher) view.getTag());
                ((HintTextView) view).setText(null);
            } else if (view instanceof TextView) {
                ((EditText) view).removeTextChangedListener((TextWatcher) view.getTag());
                ((EditText) view).setText(null);
            }
        }
    }

    /**
     * Used for the name and info fields, which have no ContactEntry. With alwaysShown false the
     * focus listener would get a null entry and never hide anything.
     */
    private void handleChanges(View text, TextView label, boolean alwaysShown, boolean singleLine) {
        if (text instanceof HintTextView) {
            ((HintTextView) text).setAlwaysShown(alwaysShown);
        }
        addTextWatcher(text, label);
        if (!alwaysShown) {
            addFocusListener(null, text);
        }
        if (singleLine) {
            addActionListener(text);
        }
    }

    /**
     * Used for contact fields. A field that is not always shown is hidden again when it loses
     * focus while empty, or when its delete control is clicked.
     */
    private void handleChanges(final ContactEntry contactEntry, TextView label, boolean alwaysShown, boolean singleLine) {
        View view = getView().findViewById(contactEntry.getViewId());
        if (view instanceof HintTextView) {
            ((HintTextView) view).setAlwaysShown(alwaysShown);
        }

        addTextWatcher(view, label);
        if (!alwaysShown) {
            addFocusListener(contactEntry, view);
            if (view instanceof HintTextView)
                addOnDeleteClickListener(contactEntry, (HintTextView) view);
        }

        if (singleLine) {
            addActionListener(view);
        }
    }

    private void addActionListener(final View view) {
        final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An Enter key event hides the keyboard and consumes the event. IME actions that
                // arrive with a null event return false, so the default handling runs.
                if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // handle events on phone
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                } else {
                    return false;
                }
            }
        };

        if (view instanceof HintTextView)
            ((HintTextView) view).setOnEditorActionListener(editorActionListener);
        else if (view instanceof EditText)
            ((EditText) view).setOnEditorActionListener(editorActionListener);
    }

    /**
     * Marks changes only while the view is visible, so text set on hidden fields does not count.
     * The watcher is stored as the view's tag so hideContact can remove it.
     */
    private void addTextWatcher(final View view, final TextView label) {
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (view.getVisibility() == View.VISIBLE) {
                    setChangesMade(true);
                    // When a label is given, it mirrors the field text.
                    if (label != null)
                        label.setText(s.toString());
                }
            }
        };

        if (view instanceof HintTextView)
            ((HintTextView) view).addTextChangedListener(textWatcher);
        else if (view instanceof EditText)
            ((EditText) view).addTextChangedListener(textWatcher);

        view.setTag(textWatcher);
    }

    private void addFocusListener(final ContactEntry contactEntry, View view) {
        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TextView textView = (TextView) v;
                    String value = "" + textView.getText();
                    // Only an empty field that loses focus is hidden, and only for contact fields,
                    // where contactEntry is non-null.
                    if ((value == null || "".equals(value)) && contactEntry != null) {
                        hideContact(contactEntry);
                    }
                }
            }
        };

        if (view instanceof HintTextView) {
            ((HintTextView) view).setOnFocusChangeListener(focusChangeListener);
        } else if (view instanceof EditText) {
            ((EditText) view).setOnFocusChangeListener(focusChangeListener);
        }
    }

    /**
     * Clears the field, then hides the contact; hiding removes the field's watcher and lowers the
     * count when its linked view is an ImageView.
     */
    private void addOnDeleteClickListener(final ContactEntry contactEntry, final HintTextView hintTextView) {
        View.OnClickListener onDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintTextView.setText(null);
                hideContact(contactEntry);
            }
        };
        hintTextView.setOnDeleteClickListener(onDeleteClickListener);
    }

    /**
     * Offers only entries whose field exists and is hidden, meaning not yet on the card; with none
     * left, no dialog appears. The dialog reports the choice to addContactEntrySelected.
     */
    @Click
    protected void addContactEntryClicked(View sender) {
        List<ContactEntry> entries = new ArrayList<ContactEntry>();
        for (ContactEntry cardEntry : ContactEntry.values()) {
            View targetView = getView().findViewById(cardEntry.getViewId());
            if (targetView != null && targetView.getVisibility() == View.GONE) {
                entries.add(cardEntry);
            }
        }
        if (entries.size() > 0) {
            CardEntriesDialogFragment entriesDialog = CardEntriesDialogFragment.newInstance();
            entriesDialog.setEntriesClickListener(this);
            entriesDialog.setDataToShow(entries.toArray(new ContactEntry[entries.size()]));
            entriesDialog.show(getFragmentManager(), TAG);
        }
    }

    /**
     * E.g. name set, photoCount 1 and contactsCount 0 give false, so there is no upload and no
     * confirm item.
     */
    private boolean isEnoughData() {
        return !TextUtils.isEmpty(editName.getText())
                && photoCount == 1 // allow just one photo
                && contactsCount >= 1;
    }

    /**
     * When the photo or userpic URL has changed, the old image is invalidated in Picasso so the
     * cache does not hide the new one.
     */
    protected void updateCard() {
        if (!CardItemViewBinder.comparePhotoUrl(card.getPhoto(), photoValue) && card.getPhoto() != null)
            Picasso.with(Up5Application.getApplication()).invalidate(CardItemViewBinder.getPhotoUrl(card.getPhoto()));
        if (!CardItemViewBinder.comparePhotoUrl(card.getUserpic(), userpicValue) && card.getUserpic() != null)
            Picasso.with(Up5Application.getApplication()).invalidate(CardItemViewBinder.getPhotoUrl(card.getUserpic()));

        card.setPhoto(photoValue);
        card.setUserpic(userpicValue);
        card.setName(editName.getText());
        card.setInfo(editInfo.getText());
        card.setAddress(editAddress.getText());

        // form actions
        String actions = "";

        // Serialises every visible, non-empty contact field except the address as ordinal:text;
        // pairs. E.g. fields with ordinals 0 and 3 holding "a" and "b" give "0:a;3:b;". The
        // address is stored separately above.
        View editCardView = getView();
        for (ContactEntry cardContactEntry : ContactEntry.values()) {
            if (!cardContactEntry.equals(ContactEntry.ADDRESS)) {
                View view = editCardView.findViewById(cardContactEntry.getViewId());
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    String text = null;

                    if (view instanceof HintTextView) {
                        text = ((HintTextView) view).getText();
                    } else if (view instanceof TextView) {
                        text = ((EditText) view).getText().toString();
                    }

                    if (text != null && !"".equals(text)) {
                        actions += String.format("%s:%s;", cardContactEntry.ordinal(), text);
                    }
                }
            }
        }

        card.setActions(actions);
    }

    @Click
    protected void cardLinkClicked() {
        // Without a uid the link cannot be edited yet. A logged-out user is sent to log in, and a
        // logged-in user is asked to save first, with a listener that does nothing more. With a
        // uid, the nickname dialog opens and its result refreshes the link text.
        if (card.isUidEmpty()) {
            if (!Up5Application.getApplication().isLoggedIn())
                loginFirst();
            else saveFirst(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        } else {
            NicknameDialogFragment nicknameDialogFragment = NicknameDialogFragment.newInstance(card);
            nicknameDialogFragment.setTargetFragment(this, NICKNAME_REQUEST_CODE);
            nicknameDialogFragment.show(getActivity().getSupportFragmentManager(), NicknameDialogFragment.TAG);
        }
    }

    @Click
    protected void btnUserpicClicked() {
        // A fresh target file is chosen before each choice, so camera, picker and template results
        // all write into it and the crop reads it back.
        imageFile = Up5Application.getApplication().getRandomPhoto();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.hint_photo)
                .setItems(R.array.chooseUserpicValues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cases treat position 0 as camera and 1 as gallery. Position 2 clears
                        // userpicValue, loads null into the userpic view and marks the change.
                        switch (which) {
                            case 0: // photo
                                takePhoto(MODE_PICK_USERPIC);
                                break;
                            case 1: // picture
                                pickPhoto(MODE_PICK_USERPIC);
                                break;
                            case 2: // delete
                                setChangesMade(true);
                                userpicValue = null;
                                PicassoUtils.loadUserpic(null, userpic);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Click
    protected void btnPhotoClicked() {
        imageFile = Up5Application.getApplication().getRandomPhoto();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.hint_photo)
                .setItems(R.array.choosePhotoValues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here position 2 picks a built-in template instead of removing anything,
                        // so the card photo cannot be cleared from this dialog.
                        switch (which) {
                            case 0: // photo
                                takePhoto(MODE_PICK_PHOTO);
                                break;
                            case 1: // picture
                                pickPhoto(MODE_PICK_PHOTO);
                                break;
                            case 2: // template
                                pickTemplate(MODE_PICK_PHOTO);
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void takePhoto(int mode) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image into imageFile, so the result needs no data and the
        // crop reads that file.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

        switch (mode) {
            case MODE_PICK_USERPIC:
                startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_USERPIC);
                break;
            case MODE_PICK_PHOTO:
                startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
                break;
        }
    }

    private void pickPhoto(int mode) {
        // The chosen URI is copied into imageFile in onActivityResult.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true); // local content only

        switch (mode) {
            case MODE_PICK_USERPIC:
                startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_USERPIC);
                break;
            case MODE_PICK_PHOTO:
                startActivityForResult(photoPickerIntent, REQUEST_CODE_PICK_PHOTO);
                break;
        }
    }

    private void pickTemplate(int mode) {
        switch (mode) {
            case MODE_PICK_USERPIC:
                startActivityForResult(TemplatesListActivity_.intent(getActivity()).get(), REQUEST_CODE_PICK_USERPIC_TEMPLATE);
                break;
            case MODE_PICK_PHOTO:
                startActivityForResult(TemplatesListActivity_.intent(getActivity()).get(), REQUEST_CODE_PICK_PHOTO_TEMPLATE);
                break;
        }
        // The chosen template's drawable id comes back in the resource_id extra.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, leaving the card unchanged. Each image path ends in a
        // crop, whose image-path result becomes a file URL.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_TAKE_USERPIC:
                    startCropUserpic();
                    break;
                case REQUEST_CODE_TAKE_PHOTO:
                    startCropPhoto();
                    break;
                case REQUEST_CODE_PICK_USERPIC:
                    // The gallery URI is copied into imageFile so the crop screen gets a plain
                    // file path. Any failure is logged and no crop starts.
                    try {
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();

                        startCropUserpic();
                    } catch (Exception e) {
                        Log.e(TAG, "Error while creating temp file", e);
                    }
                    break;
                case REQUEST_CODE_PICK_PHOTO:
                    try {
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();

                        startCropPhoto();
                    } catch (Exception e) {
                        Log.e(TAG, "Error while creating temp file", e);
                    }
                    break;
                case REQUEST_CODE_PICK_USERPIC_TEMPLATE:
                    // The template id arrives as a string and is parsed into a resource id. The
                    // drawable is re-encoded as PNG into imageFile; the quality argument has no
                    // effect for PNG.
                    try {
                        String photo = data.getStringExtra("resource_id");
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), Integer.parseInt(photo));
                        FileOutputStream outStream = new FileOutputStream(imageFile);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        outStream.flush();
                        outStream.close();

                        startCropUserpic();
                    } catch (Exception e) {
                        Log.e(TAG, "Error while picking template", e);
                    }
                    break;
                case REQUEST_CODE_PICK_PHOTO_TEMPLATE:
                    try {
                        String photo = data.getStringExtra("resource_id");
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), Integer.parseInt(photo));
                        FileOutputStream outStream = new FileOutputStream(imageFile);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        outStream.flush();
                        outStream.close();

                        startCropPhoto();
                    } catch (Exception e) {
                        Log.e(TAG, "Error while picking template", e);
                    }
                    break;
                case REQUEST_CODE_CROP_USERPIC:
                    // The cropped file path becomes the userpic URL, which is shown at once and
                    // marked as a change; a missing path is ignored.
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        userpicValue = "file:///" + path;
                        PicassoUtils.loadUserpic(userpicValue, userpic);

                        setChangesMade(true);
                    }
                    break;
                case REQUEST_CODE_CROP_PHOTO:
                    path = data.getStringExtra("image-path");
                    if (path != null) {
                        // A cropped card photo also sets photoCount to 1, which isEnoughData
                        // needs.
                        photoValue = "file:///" + path;
                        PicassoUtils.loadCard(photoValue, photo);
                        setPhotoCount(1);

                        setChangesMade(true);
                    }
                    break;
                case NICKNAME_REQUEST_CODE:
                    // The nickname dialog changes the card link, so the shown text is refreshed
                    // from the card.
                    cardLink.setText(card.getLink());
                    break;
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so callers
     * close both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Both crop starters hand imageFile to the crop screen and differ only in the output size and
     * aspect read from integer resources.
     */
    private void startCropUserpic() {
        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path", imageFile.getPath());
        intent.putExtra("outputX", getResources().getInteger(R.integer.crop_userpic_width));
        intent.putExtra("outputY", getResources().getInteger(R.integer.crop_userpic_height));
        intent.putExtra("aspectX", getResources().getInteger(R.integer.crop_userpic_aspect_x));
        intent.putExtra("aspectY", getResources().getInteger(R.integer.crop_userpic_aspect_y));
        startActivityForResult(intent, REQUEST_CODE_CROP_USERPIC);
    }

    private void startCropPhoto() {
        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path", imageFile.getPath());
        intent.putExtra("outputX", getResources().getInteger(R.integer.crop_width));
        intent.putExtra("outputY", getResources().getInteger(R.integer.crop_height));
        intent.putExtra("aspectX", getResources().getInteger(R.integer.crop_aspect_x));
        intent.putExtra("aspectY", getResources().getInteger(R.integer.crop_aspect_y));
        startActivityForResult(intent, REQUEST_CODE_CROP_PHOTO);
    }

    @Override
    public void addContactEntrySelected(ContactEntry contactEntry) {
        String value = contactEntry.getValue();
        showContact(contactEntry, value);
        if (value != null && !"".equals(value)) {
            setChangesMade(true);
        }

        View view = getView().findViewById(contactEntry.getViewId());
        if (view != null) {
            view.setVisibility(View.VISIBLE);

            EditText edit = null;
            if (view instanceof HintTextView) {
                edit = ((HintTextView) view).getEdit();
            } else if (view instanceof TextView) {
                edit = (EditText) view;
            }

            if (edit != null) {
                edit.setFocusable(true);
                edit.requestFocus();
            }
        }
    }
}
