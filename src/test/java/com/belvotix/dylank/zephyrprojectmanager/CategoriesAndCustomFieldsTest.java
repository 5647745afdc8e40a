package com.belvotix.dylank.zephyrprojectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belvotix.dylank.zephyrprojectmanager.activities.CategoriesPage;
import com.belvotix.dylank.zephyrprojectmanager.activities.CategorySingleActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.CustomFieldSingleActivity;
import com.belvotix.dylank.zephyrprojectmanager.activities.CustomFieldsActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Categories and custom fields (pro). */
public class CategoriesAndCustomFieldsTest extends AppTestBase {

    /** Opens a page from the navigation drawer of the tasks page. */
    private void openFromDrawer(String login, int item) {
        // signIn restarts the app at its launcher and returns the tasks page it landed on; only
        // that page's drawer is used here, and the caller must pick up the page it opens with
        // expectStarted.
        TasksPage page = signIn(login);
        NavigationView navigation = page.findViewById(R.id.navigation_view);
        // Runs the item as a tap would; the page it starts stays queued in the application shadow
        // until expectStarted takes it.
        navigation.getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Both checks matter: the adapter is set only once a reply has filled the list, and the count
     * must match exactly, so an extra row keeps the wait going until waitFor's 15 s timeout fails
     * the test.
     */
    private void waitForRows(ListView list, int count) {
        waitFor(count + " rows", () -> list.getAdapter() != null && list.getCount() == count);
    }

    /** The popup the menu opened, checked to be shown in the activity's window (a device refuses a popup without one). */
    private static PopupWindow shownPopup() {
        // The forms open as popup windows, not activities, so they are found through the
        // application shadow's latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The token comes from the layout params of the popup content's root view; it is null when
        // the popup was not shown in an activity window.
        assertNotNull(((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).token);
        return popup;
    }

    /**
     * Confirms the latest dialog, which must be an AppCompat AlertDialog or the cast throws;
     * idling the main looper then runs the work the click posted.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void categoriesAreListedCreatedEditedAndDeleted() throws Exception {
        // Seeded through the site's route as alice before the app loads the list, so the list
        // starts with exactly one row.
        seed("alice", "categories/create", "name", "Design", "description", "Look and feel");
        openFromDrawer("alice", R.id.nav_item_cats);
        CategoriesPage page = expectStarted(CategoriesPage.class);
        ListView list = page.findViewById(R.id.category_list);
        waitForRows(list, 1);
        // Lets the list's own request finish, so its reply cannot land after the create and redraw
        // the list.
        settle();

        clickMenu(page, R.id.action_new_category);
        View form = shownPopup().getContentView();
        ((EditText) form.findViewById(R.id.category_name)).setText("Backend");
        ((EditText) form.findViewById(R.id.category_description)).setText("APIs");
        form.findViewById(R.id.create_category).performClick();
        waitForRows(list, 2);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Id "2": the seeded category took the first id, so the one made through the form is the
        // second.
        assertEquals("APIs", stored("categories", "2", "description"));

        // Position 1, id 1 is the second row, the category just created; no view is passed.
        list.performItemClick(null, 1, 1);
        CategorySingleActivity single = expectStarted(CategorySingleActivity.class);
        assertEquals("Backend", String.valueOf(single.getSupportActionBar().getTitle()));
        EditText name = single.findViewById(R.id.categoryName);
        assertEquals("Backend", name.getText().toString());
        // There is no save button: the field saves as its text changes, so the test polls the
        // store until the new name appears.
        name.setText("Back end");
        waitFor("the name saved", () -> "Back end".equals(stored("categories", "2", "name")));
        ((EditText) single.findViewById(R.id.categoryDescription)).setText("APIs and jobs");
        waitFor("the description saved", () -> "APIs and jobs".equals(stored("categories", "2", "description")));
        // The toolbar title follows the edited name, not the name the screen opened with.
        assertEquals("Back end", String.valueOf(((Toolbar) single.findViewById(R.id.toolbar)).getTitle()));

        clickMenu(single, R.id.deleteCategory);
        // The menu action only asks; the row stays stored until the dialog is confirmed.
        assertNotNull(site.store().get("categories", "2"));
        ok();
        waitFor("the category deleted", () -> site.store().get("categories", "2") == null);
        waitFor("the screen closed", single::isFinishing);
    }

    @Test
    public void customFieldsAreListedCreatedEditedAndDeleted() throws Exception {
        // Custom fields are a pro page; a non-pro user only gets a toast from the drawer.
        site.store().pro = true;
        // field_values is sent as a JSON array in a string, the same form the store keeps after
        // options are added later.
        seed("alice", "custom_fields/create", "name", "Priority", "type", "select_field", "field_values", "[\"Low\",\"High\"]", "default_value", "High");
        // The field list's reply is still on its way when the user creates a field
        NavigationView navigation = signIn("alice").findViewById(R.id.navigation_view);
        // With the store's lock held the site cannot answer the list request, so cancelling it
        // drops that reply as one still on its way.
        CustomFieldsActivity page;
        synchronized (site.store()) {
            navigation.getMenu().performIdentifierAction(R.id.nav_custom_fields, 0);
            page = expectStarted(CustomFieldsActivity.class);
            dropReplies("/custom_fields");
        }
        ListView list = page.findViewById(R.id.customFieldListView);

        clickMenu(page, R.id.action_new_custom_field);
        View form = shownPopup().getContentView();
        ((EditText) form.findViewById(R.id.field_name)).setText("Budget");
        ((Spinner) form.findViewById(R.id.field_type)).setSelection(2);
        ((EditText) form.findViewById(R.id.field_default_value)).setText("100");
        ((CheckBox) form.findViewById(R.id.field_required)).setChecked(true);
        form.findViewById(R.id.create_field_btn).performClick();
        // Two rows even though the first list reply was dropped: creating a field fills the list
        // with both the seeded and the new field.
        waitForRows(list, 2);
        // Type spinner position 2 is stored as number_field; position 3, used below, as
        // select_field.
        assertEquals("number_field", stored("custom_fields", "2", "type"));
        assertEquals("100", stored("custom_fields", "2", "default_value"));
        // The checked required box is stored as "1".
        assertEquals("1", stored("custom_fields", "2", "required"));

        list.performItemClick(null, 1, 1);
        CustomFieldSingleActivity single = expectStarted(CustomFieldSingleActivity.class);
        assertEquals("Budget", String.valueOf(single.getSupportActionBar().getTitle()));
        // Waits for the field's own load, so loaded values cannot overwrite the edits that follow.
        settle();
        EditText name = single.findViewById(R.id.field_name);
        assertEquals("Budget", name.getText().toString());
        name.setText("Budget cap");
        waitFor("the name saved", () -> "Budget cap".equals(stored("custom_fields", "2", "name")));
        ((EditText) single.findViewById(R.id.field_default_value)).setText("250");
        waitFor("the default saved", () -> "250".equals(stored("custom_fields", "2", "default_value")));
        // A click toggles the box from checked to unchecked, stored as "0".
        single.findViewById(R.id.field_required).performClick();
        waitFor("required cleared", () -> "0".equals(stored("custom_fields", "2", "required")));

        ((Spinner) single.findViewById(R.id.field_type)).setSelection(3);
        waitFor("the type saved", () -> "select_field".equals(stored("custom_fields", "2", "type")));
        settle();
        // Switching the type to select keeps required at "0" and shows the options section.
        assertEquals("0", stored("custom_fields", "2", "required"));
        assertEquals(View.VISIBLE, single.findViewById(R.id.selectFieldSection).getVisibility());
        // Each option is typed into the dialog the add button opens and confirmed with ok().
        for (String option : new String[] {"Low", "High"}) {
            single.findViewById(R.id.addSelectOption).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(option);
            ok();
        }
        waitFor("the options saved", () -> "[\"Low\",\"High\"]".equals(stored("custom_fields", "2", "field_values")));
        // Once options exist the default becomes the first one, "Low".
        assertEquals("Low", stored("custom_fields", "2", "default_value"));
        ((Spinner) single.findViewById(R.id.selectFieldValues)).setSelection(1);
        // Spinner position 1 of ["Low","High"] is "High", saved as the default.
        waitFor("the chosen option saved", () -> "High".equals(stored("custom_fields", "2", "default_value")));
        // Adding an option keeps the chosen one as the default
        single.findViewById(R.id.addSelectOption).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Urgent");
        ok();
        waitFor("the new option saved", () -> "[\"Low\",\"High\",\"Urgent\"]".equals(stored("custom_fields", "2", "field_values")));
        settle();
        assertEquals("High", stored("custom_fields", "2", "default_value"));

        clickMenu(single, R.id.deleteCustomField);
        ok();
        waitFor("the field deleted", () -> site.store().get("custom_fields", "2") == null);
        assertNull(site.store().get("custom_fields", "2"));
        // Deleting from the single screen also closes it, back to the list.
        waitFor("the screen closed", single::isFinishing);

        // Opening a select field shows its stored default and keeps it
        list.performItemClick(null, 0, 0);
        // Position 0 is the seeded Priority field, which was created with default "High".
        CustomFieldSingleActivity priority = expectStarted(CustomFieldSingleActivity.class);
        settle();
        // The spinner shows the stored default, not the first option, and opening the screen does
        // not save over it.
        assertEquals("High", ((Spinner) priority.findViewById(R.id.selectFieldValues)).getSelectedItem());
        assertEquals("High", stored("custom_fields", "1", "default_value"));
    }
}
