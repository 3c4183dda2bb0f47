/*
 * Builds a settings-style screen in code: a fixed 56dp bar with a centered title and a back
 * control sits over a ScrollView whose single column, body, receives all content. The builder
 * methods append to body, so the screen reads top to bottom in the order callers invoke group,
 * note, input and primary. Rows go into the box that group returns. line, detail and arrow fill
 * one row left to right, and item chains all three.
 */
package com.org.aksm;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class AccountScreen extends LinearLayout {
  static final int PANEL = 0xff1b1b20;
  static final int LINE = 0xff303038;
  static final int DIM = 0xffb2b0bb;
  final MainActivity activity;

  /**
   * Column inside the ScrollView that every builder appends to. Its padding leaves 16dp at the
   * sides and 32dp below the last element.
   */
  final LinearLayout body;

  AccountScreen(MainActivity host, String title) {
    super(host);
    activity = host;
    setOrientation(VERTICAL);
    setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{0xff15202d, 0xff111116, 0xff0d0d10}));
    FrameLayout top = new FrameLayout(host);
    TextView head = host.text(title, 20, Color.WHITE, true);
    head.setGravity(Gravity.CENTER);
    top.addView(head, new FrameLayout.LayoutParams(-1, -1));
    TextView back = host.text("‹", 33, Color.WHITE, false);
    back.setGravity(Gravity.CENTER);
    back.setContentDescription("返回");
    // Routes the on-screen arrow through the activity's back handling, so it behaves the same as
    // the system back action.
    back.setOnClickListener(v -> activity.onBackPressed());
    top.addView(back, new FrameLayout.LayoutParams(host.dp(54), -1, Gravity.START));
    addView(top, new LayoutParams(-1, host.dp(56)));

    ScrollView scroll = new ScrollView(host);
    scroll.setVerticalScrollBarEnabled(false);
    body = host.column();
    body.setFocusableInTouchMode(true);
    body.setPadding(host.dp(16), 0, host.dp(16), host.dp(32));
    scroll.addView(body);
    // A height of 0 with weight 1 gives the scroll area all the height left under the header.
    addView(scroll, new LayoutParams(-1, 0, 1));
  }

  GradientDrawable shape(int color, int radius, boolean stroke) {
    GradientDrawable value = activity.shape(color, radius);
    // The stroke is 1dp in LINE, the same color used for the separators between rows.
    if (stroke) value.setStroke(activity.dp(1), LINE);
    return value;
  }

  RippleDrawable ripple(int color, int radius) {
    return new RippleDrawable(ColorStateList.valueOf(0x44777784), shape(color, radius, false), null);
  }

  LinearLayout group(String title) {
    // An empty title adds no header, but the panel box is still appended to body.
    if (!title.isEmpty()) {
      TextView header = activity.text(title, 15, Color.WHITE, true);
      header.setPadding(activity.dp(2), activity.dp(17), 0, activity.dp(9));
      body.addView(header);
    }
    LinearLayout box = activity.column();
    box.setBackground(shape(PANEL, 13, true));
    // Clipping to the rounded outline keeps row ripples and separators inside the 13-radius
    // corners.
    box.setClipToOutline(true);
    body.addView(box, new LayoutParams(-1, -2));
    return box;
  }

  LinearLayout line(LinearLayout group, String label, Runnable action) {
    // Only rows after the first get a separator, so a box of three rows has two dividers. The
    // divider is 1 raw pixel tall, not 1dp, and is inset 14dp to line up with the row padding.
    if (group.getChildCount() > 0) {
      View separator = new View(activity);
      separator.setBackgroundColor(LINE);
      LayoutParams divider = new LayoutParams(-1, 1);
      divider.leftMargin = activity.dp(14);
      group.addView(separator, divider);
    }
    LinearLayout row = activity.row();
    row.setMinimumHeight(activity.dp(53));
    activity.pad(row, 14, 7);
    // A null action leaves the row unclickable, with no ripple and no focus.
    if (action != null) {
      row.setOnClickListener(v -> action.run());
      // Color 0 makes the ripple base transparent, so the panel color shows through and only the
      // press feedback is drawn.
      row.setBackground(ripple(0, 0));
      row.setFocusable(true);
    }
    row.addView(activity.text(label, 15, Color.WHITE, false), new LayoutParams(-2, -2));
    group.addView(row, new LayoutParams(-1, -2));
    return row;
  }

  TextView detail(LinearLayout row, String value) {
    TextView result = activity.text(value, 13, DIM, false);
    result.setSingleLine(true);
    result.setEllipsize(TextUtils.TruncateAt.END);
    result.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    activity.pad(result, 5, 0);
    // Width 0 with weight 1 puts the value in the space between the label and the arrow. It is
    // right-aligned and ellipsized when too long.
    row.addView(result, new LayoutParams(0, -2, 1));
    return result;
  }

  void arrow(LinearLayout row) {
    TextView value = activity.text("›", 22, DIM, false);
    // The arrow is decoration only and is hidden from accessibility services.
    value.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(value);
  }

  /**
   * Returns the value view so the caller can change the shown value later without rebuilding the
   * row.
   */
  TextView item(LinearLayout group, String label, String value, Runnable action) {
    LinearLayout row = line(group, label, action);
    TextView result = detail(row, value);
    arrow(row);
    return result;
  }

  TextView note(String value) {
    TextView result = activity.text(value, 14, DIM, false);
    result.setLineSpacing(activity.dp(3), 1);
    activity.pad(result, 2, 10);
    body.addView(result);
    return result;
  }

  TextView primary(String label, Runnable action) {
    TextView button = activity.text(label, 16, 0xff342510, true);
    button.setGravity(Gravity.CENTER);
    button.setBackground(ripple(0xffffca39, 12));
    button.setOnClickListener(v -> action.run());
    button.setFocusable(true);
    LayoutParams params = new LayoutParams(-1, activity.dp(48));
    params.topMargin = activity.dp(14);
    body.addView(button, params);
    return button;
  }

  EditText input(String label, String hint, boolean protect) {
    TextView heading = activity.text(label, 15, Color.WHITE, true);
    heading.setPadding(activity.dp(2), activity.dp(13), 0, activity.dp(7));
    body.addView(heading);
    LinearLayout field = activity.row();
    field.setBackground(shape(PANEL, 10, true));
    activity.pad(field, 12, 0);
    EditText value = new EditText(activity);
    value.setSingleLine();
    value.setTextColor(Color.WHITE);
    value.setTextSize(15);
    value.setHintTextColor(DIM);
    value.setInputType((protect ? InputType.TYPE_TEXT_VARIATION_PASSWORD
        : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT);
    value.setBackgroundColor(0);
    value.setHint(hint);
    value.setPadding(0, activity.dp(11), 0, activity.dp(11));
    // The generated id lets setLabelFor tie the heading to the field, so accessibility services
    // announce the label.
    value.setId(generateViewId());
    heading.setLabelFor(value.getId());
    field.addView(value, new LayoutParams(0, -2, 1));
    field.setMinimumHeight(activity.dp(48));
    body.addView(field);
    if (protect) {
      TextView show = activity.text("显示", 13, DIM, true);
      show.setGravity(Gravity.CENTER);
      show.setContentDescription("显示" + label);
      field.addView(show, new LayoutParams(activity.dp(48), activity.dp(48)));
      // Toggles between masked and plain text, keeping the caret position
      show.setOnClickListener(v -> {
        // The password input type starts the field masked, so the first tap finds a non-null
        // transformation. It then sets null, shows the text and relabels the button 隐藏. A null
        // method means the text is currently plain.
        boolean visible = value.getTransformationMethod() == null;
        int caret = value.getSelectionEnd();
        value.setTransformationMethod(visible ? PasswordTransformationMethod.getInstance() : null);
        // When there is no selection, getSelectionEnd gives -1, and Math.max clamps it to position
        // 0.
        value.setSelection(Math.max(0, caret));
        show.setText(visible ? "显示" : "隐藏");
        show.setContentDescription((visible ? "显示" : "隐藏") + label);
      });
    }
    return value;
  }
}
