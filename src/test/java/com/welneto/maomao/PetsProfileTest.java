/*
 * Drives the pet screens and the user information screens end to end under Robolectric: it logs in
 * as seeded users and then acts on real views, menu items, dialogs and activity results. Small
 * helpers open a screen and wait for its data (myPets, myInfo), fetch the fragment on top of a
 * container (top), and press save or set a date on the pet editor, so each test reads as a series
 * of user steps. Each refused input is checked through its toast. A change is then proven by
 * refreshing, reopening the screen or logging in again. Login, start, waitFor, idle, texts and
 * lastToast come from AppTestBase.
 */
package com.welneto.maomao;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.support.v7.widget.Toolbar;

import com.welneto.maomao.common.ui.DatePickerFragment;
import com.welneto.maomao.model.BreedVO;
import com.welneto.maomao.model.PetVO;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;
import com.welneto.maomao.ui.ItemPickerActivity;
import com.welneto.maomao.ui.MainActivity;
import com.welneto.maomao.ui.ModifyMobileFragment;
import com.welneto.maomao.ui.PetDetailFragment;
import com.welneto.maomao.ui.PetEditFragment;
import com.welneto.maomao.ui.PetInfoActivity;
import com.welneto.maomao.ui.UserInfoActivity;
import com.welneto.maomao.ui.UserInfoEditFragment;
import com.welneto.maomao.ui.UserInfoFragment;
import com.welneto.maomao.ui.UserPetListFragment;
import com.welneto.maomao.view.BPRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pets (list, detail, add, edit, delete) and the user's own information (fields, edits and the
 * mobile number change).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PetsProfileTest extends AppTestBase {

    /**
     * Idles the main looper first so that a fragment transaction committed by the preceding click
     * has been applied; a commit is queued rather than run at once, so the lookup could otherwise
     * still find the previous fragment.
     */
    private static Fragment top(PetInfoActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Returns only once the seeded pet "Mimi" is on screen, so callers can click list rows and the
     * add button right away.
     */
    private static PetInfoActivity myPets() throws Exception {
        final PetInfoActivity pets = start(PetInfoActivity.class);
        waitFor(() -> texts(pets).contains("Mimi"));
        return pets;
    }

    /**
     * Clicks the given view (the add button or a list row) and returns the PetEditFragment this
     * puts on top. It waits until the pet-type spinner's adapter has entries, which the editor
     * fills after it opens, so the fields are ready before the test reads or saves them.
     */
    private static PetEditFragment openEditor(PetInfoActivity pets, View clicked) throws Exception {
        clicked.performClick();
        final PetEditFragment editor = (PetEditFragment) top(pets);
        waitFor(() -> ((Spinner) editor.getView().findViewById(R.id.spinner_pet_type)).getAdapter().getCount() > 0);
        return editor;
    }

    /**
     * Sets the date through the DatePickerFragment the editor shows under tag "datePicker",
     * calling onDateSet directly with month 0 and day 15. Android counts months from 0, so
     * pickDate(editor, R.id.edittxt_pet_birthday, 2019) sets the 15th of January 2019. Dismissing
     * and idling leaves the editor on top for the next step.
     */
    private static void pickDate(PetEditFragment editor, int fieldId, int year) {
        editor.getView().findViewById(fieldId).performClick();
        idle();
        DatePickerFragment picker = (DatePickerFragment) editor.getFragmentManager().findFragmentByTag("datePicker");
        picker.onDateSet(null, year, 0, 15);
        picker.dismiss();
        idle();
    }

    /**
     * Presses save by passing a fake menu item straight to the editor, without going through the
     * toolbar.
     */
    private static void save(PetEditFragment editor) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_save_pet));
    }

    /**
     * Takes the add form through its checks in order: empty nick name, then no breed, then a bad
     * birthday, then a birthday after the adoption date. Only once all of them pass does the
     * editor close back to the list.
     */
    @Test
    public void addingAPetChecksItsFieldsAndTheNewPetIsListed() throws Exception {
        login("13800000002", "cat12345");
        PetInfoActivity pets = myPets();
        PetEditFragment editor = openEditor(pets, pets.findViewById(R.id.fab));
        save(editor);
        assertEquals(app().getString(R.string.toast_nick_name_empty), lastToast());
        ((EditText) editor.getView().findViewById(R.id.edittxt_pet_nick_name)).setText("Tiger");
        save(editor);
        assertEquals(app().getString(R.string.toast_breed_not_picked), lastToast());

        editor.getView().findViewById(R.id.txtview_pet_breed).performClick();
        // The breed row starts ItemPickerActivity for a result. Robolectric does not run a started
        // activity, so the test takes that intent, starts the picker itself and later hands the
        // picker's result intent back to the pet activity with receiveResult.
        Intent pickerIntent = shadowOf(pets).getNextStartedActivity();
        final ItemPickerActivity picker = start(ItemPickerActivity.class, pickerIntent);
        final ListView breeds = (ListView) picker.findViewById(R.id.item_picker_list);
        waitFor(() -> breeds.getAdapter().getCount() > 0);
        ((EditText) picker.findViewById(R.id.item_search)).setText("Cor");
        idle();
        assertEquals(1, breeds.getAdapter().getCount());
        breeds.performItemClick(null, 0, 0);
        shadowOf(pets).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Corgi", ((android.widget.TextView) editor.getView().findViewById(R.id.txtview_pet_breed)).getText().toString());

        // With adoption in 2020, a 2099 birthday is refused as a wrong birthday. A 2021 birthday
        // is refused because it falls after adoption. 2019 passes.
        pickDate(editor, R.id.edittxt_pet_birthday, 2099);
        pickDate(editor, R.id.edittxt_pet_adopted_dt, 2020);
        save(editor);
        assertEquals(app().getString(R.string.toast_incorrect_birthday_dt), lastToast());
        pickDate(editor, R.id.edittxt_pet_birthday, 2021);
        save(editor);
        assertEquals(app().getString(R.string.toast_incorrect_birthday_adopt_dt), lastToast());
        pickDate(editor, R.id.edittxt_pet_birthday, 2019);
        save(editor);
        // A save that succeeds pops the editor, leaving UserPetListFragment on top.
        waitFor(() -> top(pets) instanceof UserPetListFragment);

        final UserPetListFragment list = (UserPetListFragment) top(pets);
        // The list is refreshed explicitly so it fetches again. Tiger appearing and a pet count of
        // 2 (Mimi plus Tiger) show that the save reached the server.
        list.onRefresh();
        waitFor(() -> texts(pets).contains("Tiger"));
        assertEquals(2, MaoMaoApplication.getInstance().getCurrentUser().getPetCount());
    }

    /**
     * Opens the first row, the seeded cat, and checks that the editor shows the pet's own type and
     * breed. It then renames the pet and afterwards deletes it through the menu.
     */
    @Test
    public void editingKeepsThePetsTypeAndDeletingAsksFirst() throws Exception {
        login("13800000002", "cat12345");
        final PetInfoActivity pets = myPets();
        BPRecyclerView list = (BPRecyclerView) pets.findViewById(R.id.recyclerview);
        PetEditFragment editor = openEditor(pets, list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("Cat", ((Spinner) editor.getView().findViewById(R.id.spinner_pet_type)).getSelectedItem());
        assertEquals("British Shorthair", ((android.widget.TextView) editor.getView().findViewById(R.id.txtview_pet_breed)).getText().toString());
        ((EditText) editor.getView().findViewById(R.id.edittxt_pet_nick_name)).setText("Mimi II");
        save(editor);
        waitFor(() -> top(pets) instanceof UserPetListFragment);
        ((UserPetListFragment) top(pets)).onRefresh();
        waitFor(() -> texts(pets).contains("Mimi II"));

        // Delete asks first: only the dialog's positive button removes the pet, after which this
        // user has 0 pets.
        editor = openEditor(pets, list.findViewHolderForAdapterPosition(0).itemView);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_del_pet));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> top(pets) instanceof UserPetListFragment);
        assertEquals(0, MaoMaoApplication.getInstance().getCurrentUser().getPetCount());
    }

    /**
     * NATIVE graphics mode lets Bitmap.createBitmap return a usable bitmap for the avatar. The
     * test checks that the breed, avatar and birthday set before a failed save are still held by
     * the editor and go out with the next save.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFailedSaveKeepsTheNewAvatarAndALoneBirthdayIsSaved() throws Exception {
        login("13800000002", "cat12345");
        // Built with an ActivityController instead of start() so the activity can be paused and
        // resumed while the editor is open.
        ActivityController<PetInfoActivity> controller = Robolectric.buildActivity(PetInfoActivity.class).setup();
        final PetInfoActivity pets = controller.get();
        waitFor(() -> texts(pets).contains("Mimi"));
        PetEditFragment editor = openEditor(pets, pets.findViewById(R.id.fab));
        controller.pause().resume(); // as on coming back from the gallery
        // After the pause and resume, the save item must still be visible in the toolbar.
        assertTrue(((Toolbar) pets.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuitem_save_pet).isVisible());

        BreedVO corgi = new BreedVO();
        corgi.setId("102");
        // Results go straight to the editor instead of through the picker and gallery: request
        // code 14 carries a BreedVO with id "102", and request code 13 carries a 40x40 bitmap
        // under the "data" extra.
        editor.onActivityResult(14, Activity.RESULT_OK, new Intent().putExtra("com.welneto.maomao.extra_pet_breedvo", corgi));
        editor.onActivityResult(13, Activity.RESULT_OK,
                new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)));
        pickDate(editor, R.id.edittxt_pet_birthday, 2019);
        EditText name = editor.getView().findViewById(R.id.edittxt_pet_nick_name);
        // A single space is not reported as an empty name; that save fails with
        // toast_save_pet_failed, which arrives later, hence waitFor.
        name.setText(" ");
        save(editor);
        waitFor(() -> app().getString(R.string.toast_save_pet_failed).equals(lastToast()));
        name.setText("Tiger");
        save(editor);
        waitFor(() -> top(pets) instanceof UserPetListFragment);
        // Reads the private "pet" field of the editor by reflection, so the assertions check the
        // object the editor saved rather than what a screen shows.
        java.lang.reflect.Field saved = PetEditFragment.class.getDeclaredField("pet");
        saved.setAccessible(true);
        PetVO tiger = (PetVO) saved.get(editor);
        assertTrue(tiger.getAvatar() != null);
        assertTrue(tiger.getBirthday().startsWith("2019"));
    }

    /**
     * With user id "3" in the extra, the activity lists that user's pets ("Buddy") and hides the
     * add button. A row click then opens PetDetailFragment instead of the editor.
     */
    @Test
    public void anotherUsersPetsOpenTheirDetailAndCannotBeAdded() throws Exception {
        login("13800000002", "cat12345");
        UserVO dan = new UserVO();
        dan.setId("3");
        final PetInfoActivity pets = start(PetInfoActivity.class,
                new Intent(app(), PetInfoActivity.class).putExtra("com.welneto.maomao.extra_uservo", dan));
        waitFor(() -> texts(pets).contains("Buddy"));
        assertEquals(View.GONE, pets.findViewById(R.id.fab).getVisibility());
        ((BPRecyclerView) pets.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(top(pets) instanceof PetDetailFragment);
        assertTrue(texts(pets).contains("Buddy"));
    }

    /**
     * The verified-status text appears only once the user's data has been bound, so callers find
     * every row filled.
     */
    private static UserInfoActivity myInfo() throws Exception {
        final UserInfoActivity info = start(UserInfoActivity.class);
        waitFor(() -> texts(info).contains(app().getString(R.string.user_status_verified_true)));
        return info;
    }

    /**
     * Searches only the rows currently laid out (getChildCount counts visible children), matching
     * by the UserInfoItem tag's title resource. A row off screen is reported as missing with an
     * AssertionError naming the title; the tall w360dp-h1200dp qualifier keeps the rows in view.
     * Idling after the click lets the fragment the row opens take the container.
     */
    private static void clickRow(UserInfoActivity info, int titleResId) {
        ListView rows = (ListView) info.findViewById(R.id.user_info_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTag() instanceof com.welneto.maomao.adapter.UserInfoAdapter.UserInfoItem
                    && ((com.welneto.maomao.adapter.UserInfoAdapter.UserInfoItem) row.getTag()).getTitleResId() == titleResId) {
                rows.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + app().getString(titleResId));
    }

    @Test
    public void myInfoShowsItsFieldsAndSavesAnEditedGender() throws Exception {
        login("13800000002", "cat12345");
        // Counts UserInfoFragment instances after a recreate: exactly 1 shows that the restored
        // fragment was reused and not joined by a second one.
        int infos = 0;
        for (Fragment f : Robolectric.buildActivity(UserInfoActivity.class).setup().recreate().get()
                .getSupportFragmentManager().getFragments()) {
            infos += f instanceof UserInfoFragment ? 1 : 0;
        }
        assertEquals(1, infos);
        UserInfoActivity info = myInfo();
        assertTrue(texts(info).contains("13800000002"));
        clickRow(info, R.string.user_gender);
        UserInfoEditFragment edit = (UserInfoEditFragment) info.getSupportFragmentManager()
                .findFragmentById(R.id.user_info_container);
        ((Spinner) edit.getView().findViewById(R.id.spinner_user_info_chooser)).setSelection(1);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_save_userinfo));
        idle();
        Fragment list = info.getSupportFragmentManager().findFragmentById(R.id.user_info_container);
        // Saving the row only updates the list; the list's own save-all item sends the change,
        // which is confirmed by the success toast.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_save_userinfo_all));
        waitFor(() -> app().getString(R.string.toast_user_info_upd_successful).equals(lastToast()));

        // Clearing the current user makes the next login set a new user object, so the gender
        // checked below comes from that login and not from the edited copy.
        MaoMaoApplication.getInstance().setCurrentUser(null);
        login("13800000002", "cat12345");
        assertEquals("male", MaoMaoApplication.getInstance().getCurrentUser().getGender());
    }

    /**
     * Clicks the row for the title, types the value and presses the row's save item. It returns
     * the edit fragment so that a refused value can be corrected and saved again.
     */
    private static UserInfoEditFragment editRow(UserInfoActivity info, int titleResId, String value) {
        clickRow(info, titleResId);
        UserInfoEditFragment edit = (UserInfoEditFragment) info.getSupportFragmentManager()
                .findFragmentById(R.id.user_info_container);
        ((EditText) edit.getView().findViewById(R.id.edittxt_user_info_text)).setText(value);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_save_userinfo));
        return edit;
    }

    /**
     * The null check keeps this false while the edit fragment still fills the container, and true
     * only once the list is back and shows the value.
     */
    private static boolean listed(UserInfoActivity info, String value) {
        return info.findViewById(R.id.user_info_list) != null && texts(info).contains(value);
    }

    @Test
    public void myRealNameAndIdNumberAreSavedAndAWrongIdIsRefused() throws Exception {
        login("13800000002", "cat12345");
        final UserInfoActivity info = myInfo();
        assertTrue(texts(info).contains("Wang Fang"));
        editRow(info, R.string.user_real_name, "Wang Li");
        waitFor(() -> listed(info, "Wang Li"));

        // "12345" is refused with the ID-format toast, and the fragment stays open for the
        // corrected 18-character value.
        UserInfoEditFragment edit = editRow(info, R.string.user_id_num, "12345");
        assertEquals(app().getString(R.string.toast_id_num_format_incorrect), lastToast());
        ((EditText) edit.getView().findViewById(R.id.edittxt_user_info_text)).setText("11010519900307123X");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_save_userinfo));
        waitFor(() -> listed(info, "11010519900307123X"));

        // myInfo() starts the screen anew, so both values are read from a fresh load.
        List<String> again = texts(myInfo());
        assertTrue(again.contains("Wang Li"));
        assertTrue(again.contains("11010519900307123X"));
    }

    /**
     * A wrong captcha stops the SMS request before any code is sent. A code of the wrong length
     * stops completion. Only the captcha and SMS code that were actually issued change the number.
     */
    @Test
    public void changingTheMobileNumberChecksCaptchaAndSmsCode() throws Exception {
        login("13800000002", "cat12345");
        UserInfoActivity info = myInfo();
        clickRow(info, R.string.user_mobile_num);
        ModifyMobileFragment change = (ModifyMobileFragment) info.getSupportFragmentManager()
                .findFragmentById(R.id.user_info_container);
        View root = change.getView();
        ((EditText) root.findViewById(R.id.edittxt_new_mobile_num)).setText("13700000007");
        ((EditText) root.findViewById(R.id.edittxt_random_code)).setText("?");
        root.findViewById(R.id.btn_request_auth_code).performClick();
        assertEquals(app().getString(R.string.toast_random_code_incorrect), lastToast());

        // The expected captcha is read from the fragment's private randomCode field by reflection
        // and typed in, so the second request passes the check.
        java.lang.reflect.Field captcha = ModifyMobileFragment.class.getDeclaredField("randomCode");
        captcha.setAccessible(true);
        ((EditText) root.findViewById(R.id.edittxt_random_code)).setText((String) captcha.get(change));
        root.findViewById(R.id.btn_request_auth_code).performClick();
        // The server's store records the last SMS code per number; a non-null value means the
        // request went through.
        waitFor(() -> server.store().lastAuthCode("13700000007") != null);

        ((EditText) root.findViewById(R.id.edittxt_auth_code)).setText("12345");
        root.findViewById(R.id.btn_complete).performClick();
        // A 5-digit code is refused before any request, and the toast is formatted with 6 as the
        // required length.
        assertEquals(app().getString(R.string.toast_wrong_auth_code_format, 6), lastToast());
        ((EditText) root.findViewById(R.id.edittxt_auth_code)).setText(server.store().lastAuthCode("13700000007"));
        root.findViewById(R.id.btn_complete).performClick();
        waitFor(() -> "13700000007".equals(MaoMaoApplication.getInstance().getCurrentUser().getMobile()));

        // Logging in with the new number and the old password proves the change was stored on the
        // server.
        login("13700000007", "cat12345");
        assertFalse(MaoMaoApplication.getInstance().getCurrentUser().getMobile().equals("13800000002"));
    }

    /**
     * NATIVE graphics mode lets the 50x50 bitmap be compressed into a real JPEG. The photo is
     * registered with FakeMediaStore and a gallery ResolveInfo is added for the app's picker
     * intent, so the avatar menu can start a gallery.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewAvatarIsUploadedAndShownOnThePersonalTab() throws Exception {
        MainActivity main = login("13800000003", "dog12345");
        tab(main, 2);
        java.io.File photo = new java.io.File(app().getCacheDir(), "me.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(50, 50, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        FakeMediaStore.add(photo);
        Intent pick = AppUtils.newImagePickerIntent(null);
        android.content.pm.ResolveInfo gallery = new android.content.pm.ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery.app";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(pick, gallery);

        main.findViewById(R.id.imgview_user_avatar).performClick();
        // The popup menu's item click is passed to ProfileFragment by hand, and the gallery's
        // answer is returned with the photo's uri through receiveResult.
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag("ProfileFragment");
        ((android.widget.PopupMenu.OnMenuItemClickListener) profile).onMenuItemClick(
                org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.btn_avatar_picker_img));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(FakeMediaStore.uriOf(photo)));
        // The upload is done once the current user has an avatar, and the image must also have
        // been written to user_avatar.jpg in the files directory.
        waitFor(() -> MaoMaoApplication.getInstance().getCurrentUser().getAvatar() != null);
        assertTrue(new java.io.File(app().getFilesDir(), "user_avatar.jpg").exists());
    }
}
