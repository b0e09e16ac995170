/*
 * Checks the view-related DispatchTask cases under Robolectric: settling a swipe-dismiss drag one
 * frame at a time, setting layout params, and removing the text watchers of text field icon
 * delegates. A last case turns the dropdown arrow when the popup closes. attached puts a view into
 * a live Activity and idles the main looper, so layout and posted work finish before a test
 * asserts.
 */
package app.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import com.google.android.material.behavior.SwipeDismissBehavior;
import dragging.DragHelper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import textfield.*;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * setup() takes the activity through create, start and resume, so it can host views.
     */
    final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    <T extends View> T attached(T view) {
        context.setContentView(view);
        // Idling runs the layout pass that setContentView schedules.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test public void kind24SettlesTheViewFrameByFrame() {
        View view = attached(new View(context));
        SwipeDismissBehavior behavior = new SwipeDismissBehavior();
        // With no drag helper set, kind 24 is run once before one is attached and is expected to
        // run without error.
        new DispatchTask(behavior, view, false).run();
        behavior.dragHelper = new DragHelper(view);
        behavior.dragHelper.settleAt(100);
        new DispatchTask(behavior, view, false).run();
        // Kind 24 does not move the view at once; it posts frames on the main looper, and after a
        // second of looper time the view sits at left 100 with nothing left posted.
        assertEquals(0, view.getLeft());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(100, view.getLeft());
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test public void kind25SetsLayoutParams() {
        View view = new View(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(3, 4);
        new DispatchTask(25, view, params).run();
        assertSame(params, view.getLayoutParams());
    }

    @Test public void kinds26And28AndDefaultRemoveTheWatchers() {
        EditText clearField = new EditText(context), passwordField = new EditText(context);
        View icon = new View(context);
        ClearTextIconDelegate clear = new ClearTextIconDelegate(icon);
        clearField.addTextChangedListener(clear.textWatcher);
        clearField.setText("a");
        // The clear icon shows while the field has text and hides when it is empty.
        assertEquals(View.VISIBLE, icon.getVisibility());
        clearField.setText("");
        assertEquals(View.GONE, icon.getVisibility());
        new DispatchTask(26, clearField, new DelegateHolder(clear)).run();
        // With the watcher removed by kind 26, new text no longer shows the icon.
        clearField.setText("b");
        assertEquals(View.GONE, icon.getVisibility());

        CheckBox toggle = new CheckBox(context);
        PasswordIconDelegate password = new PasswordIconDelegate(passwordField, toggle);
        passwordField.addTextChangedListener(password.textWatcher);
        passwordField.setText("a");
        // The toggle is checked while no password transformation is set and unchecked once one is.
        assertTrue(toggle.isChecked());
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setText("b");
        assertFalse(toggle.isChecked());
        // Kind 29 also removes the watcher: clearing the transformation and typing leave the
        // toggle unchanged.
        new DispatchTask(29, passwordField, new DelegateHolder(password)).run();
        passwordField.setTransformationMethod(null);
        passwordField.setText("c");
        assertFalse(toggle.isChecked());

        AutoCompleteTextView dropdownField = attached(new AutoCompleteTextView(context));
        DropdownIconDelegate dropdown = new DropdownIconDelegate(dropdownField, icon);
        dropdownField.addTextChangedListener(dropdown.textWatcher);
        dropdownField.setText("a");
        // The dropdown watcher posts work to the main looper on each change; after kind 28 removes
        // it, a change posts nothing.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        new DispatchTask(28, dropdownField, new DelegateHolder(dropdown)).run();
        dropdownField.setText("b");
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test public void kind27TurnsTheArrowWithThePopup() {
        AutoCompleteTextView field = attached(new AutoCompleteTextView(context));
        View arrow = new View(context);
        arrow.setRotation(180);
        DropdownIconDelegate dropdown = new DropdownIconDelegate(field, arrow);
        // Popup marked showing with the arrow at 180: the change posts a task that, once run,
        // turns the arrow to 0 and marks the popup closed.
        dropdown.popupShowing = true;
        field.addTextChangedListener(dropdown.textWatcher);
        field.setText("a");
        assertEquals(180, arrow.getRotation(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, arrow.getRotation(), 0);
        assertFalse(dropdown.popupShowing);
    }
}
